/*
 * Downloads one named file over HTTP on its own thread, then hands it to the application once it
 * is written. The constructor starts the thread at once. run connects to the server, tries a fixed
 * second server if the connect times out, checks the reported length against free space, and then
 * streams the body into app storage. Every message and progress update is posted through
 * app.sidemenuActivity.handler, so it runs on that handler's thread rather than on the download
 * thread. Errors go to reportError, which logs them through the application.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

import telsanix.driver.OsmandApplication;
import telsanix.driverpm.R;

public class ClientUpdater extends Thread {
	public OsmandApplication app;
	public String fileName = null;
	public Activity activity;

	public ClientUpdater(OsmandApplication app, String fname, Activity activity) {
		this.activity = activity;
		this.app = app;
		fileName = fname;
		// start() runs before the policy below is set. StrictMode thread policies apply only to
		// the calling thread, so this one affects the constructing thread, not run().
		start();
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
	}
	@Override
	public void run() {
		boolean isServerConnect = false ;
		// Without loaded preferences, run returns at once and nothing is logged.
		if(app.prefs != null) {
			String path = URLDecoder.decode(app.getSetting("server_download_adress"));
			String text = "path:" + path;
			// The decoded setting only reaches the log text; the request URL is always built from
			// app.serverAddress.
			path = "http://" + app.serverAddress + "/updclient/";
			if (path.equals("")){
				path = "http://" + app.serverAddress +  "/updclient/";
			};
			URL url = null;
			URLConnection urlConnection = null;
			if(path!= null){
				try {
					// A null fileName skips the request and leaves isServerConnect false, so run
					// returns after logging.
					if(fileName != null)
					{
						url = new URL(path + fileName);
						text += " url:" +url;
						urlConnection = url.openConnection();
						// The connect timeout is five seconds; going over it raises
						// SocketTimeoutException, which selects the fallback server below.
						urlConnection.setConnectTimeout(5000);
						urlConnection.connect();
						text += " connect:" + String.valueOf(true);
						isServerConnect = true ;
					}
				} catch (SocketTimeoutException se) {
					text += " se:" + se.getMessage();
					try {
						// The fallback requests the same file name from a fixed server address;
						// url now points there, so the later download reads from this server.
						url = new URL(("http://192.168.1.100/updclient/") + fileName);
						urlConnection = url.openConnection();
						urlConnection.setConnectTimeout(5000);
						urlConnection.connect();
					} catch (MalformedURLException ex) {
						reportError(ex);
					} catch (java.io.IOException exc) {
						reportError(exc);
					}
					// the download is attempted even when the fallback server failed
					isServerConnect = true ;

				} catch (Exception e) {
					// Any other failure, such as a malformed URL or a refused connection, leaves
					// isServerConnect false and ends run after logging.
					text += " e:"+e.getMessage();
					reportError(e);
				}
			}

			// The accumulated text is logged whether or not a connection was made.
			app.log(text);
			if (!isServerConnect) return;
			long lenghtOfFile = -1;
			boolean succeeded = true;

			final FileOutputStream fos;
			boolean mExternalStorageAvailable = false;
			boolean mExternalStorageWriteable = false;
			try {
				lenghtOfFile = urlConnection.getContentLength();
				// getContentLength returns -1 when the server sends no length; that case posts a
				// missing-file message and stops the download.
				if (lenghtOfFile == -1) {
					if (activity.getClass().getName().endsWith("SampleActivity"))
						app.sidemenuActivity.handler.post(new Runnable() {

							@Override
							public void run() {
								String error = app.getResString(R.string.error);
								String message = app.getResString(R.string.file_missing);
								app.showMessage(error,
										message, activity);
							}
						});
					else
						app.sidemenuActivity.handler.post(new Runnable() {

							@Override
							public void run() {
								String error = app.getResString(R.string.error);
								String message = app.getResString(R.string.file_missing);
								app.showMessage(error,
										message, activity);
							}
						});
					succeeded = false;  // no length: nothing to download
				}
				String state = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(state)) {
					// We can read and write the media
					mExternalStorageAvailable = mExternalStorageWriteable = true;
				} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
					// We can only read the media
					mExternalStorageAvailable = true;
					mExternalStorageWriteable = false;
				} else {
					// Something else is wrong. It may be one of many other
					// states, but all we need
					//  to know is we can neither read nor write
					mExternalStorageAvailable = mExternalStorageWriteable = false;
				}

				StatFs stat ;
				String path_file = "";
				// A mounted, writable external state selects a src/driver subfolder under the
				// internal files directory, created if absent. Free space is measured on the files
				// directory in both branches.
				if (mExternalStorageAvailable && mExternalStorageWriteable) {
					path_file = app.getBaseContext().getFilesDir().getPath();
					stat = new StatFs(path_file);
					path_file += "/src/driver";
					File mediaStorageDir = new File(path_file);
					if (!mediaStorageDir.exists()) {
						mediaStorageDir.mkdirs();
					}

				} else {
					stat = new StatFs(app.getBaseContext().getFilesDir().getPath());
				}
				// The cast widens before multiplying: 4096-byte blocks times 1,000,000 free blocks
				// is 4,096,000,000, which is beyond int range.
				long space =  (long) stat.getBlockSize() * stat.getAvailableBlocks();
				// With an unknown length of -1, any non-negative free space passes this test, so
				// only the earlier flag stops that download.
				if (space <= lenghtOfFile) {
					// The shortfall is in whole mebibytes, rounded down: 5,000,000 missing bytes
					// gives 4.
					final long dif = (lenghtOfFile - space)/1024/1024 ;
					if(activity.getClass().getName().endsWith("SampleActivity")){
						// Copies into effectively final locals so the anonymous Runnable can
						// capture them; the message names flash-card or phone storage depending on
						// the storage flags.
						final boolean fmExternalStorageWriteable = mExternalStorageWriteable;
						final boolean fmExternalStorageAvailable = mExternalStorageAvailable;
						app.sidemenuActivity.handler.post(new Runnable(){
							@Override
							public void run() {
								if(fmExternalStorageAvailable && fmExternalStorageWriteable) {
									app.showMessage(app.getResString(R.string.error),
											app.getResString(R.string.on_the_flash_card_does_not_have_enough_free_space) + " " + String.valueOf(dif) + " " + app.getResString(R.string.by_removing_unnecessary_files), activity);
								}
								else{
									app.showMessage(app.getResString(R.string.error),
											app.getResString(R.string.phone_does_not_have_enough_free_space) + " " + String.valueOf(dif) + " " + app.getResString(R.string.by_removing_unnecessary_files), activity);
								}
							}
						});
					}
					else{
						final boolean fmExternalStorageWriteable = mExternalStorageWriteable;
						final boolean fmExternalStorageAvailable = mExternalStorageAvailable;
						app.sidemenuActivity.handler.post(new Runnable(){
							@Override
							public void run() {
								if(fmExternalStorageAvailable && fmExternalStorageWriteable) {
									app.showMessage(app.getResString(R.string.error),
											app.getResString(R.string.on_the_flash_card_does_not_have_enough_free_space) + " " + String.valueOf(dif) + " " + app.getResString(R.string.by_removing_unnecessary_files), activity);
								}
								else{
									app.showMessage(app.getResString(R.string.error),
											app.getResString(R.string.phone_does_not_have_enough_free_space) + " " + String.valueOf(dif) + " " +  app.getResString(R.string.by_removing_unnecessary_files), activity);
								}
							}
						});
					}
					succeeded = false;
				}
				if (succeeded) {
					File file = null;
					if(activity.getClass().getName().endsWith("SampleActivity"))
						app.sidemenuActivity.handler.post(new Runnable(){

							@Override
							public void run() {
								app.showProgress(app.getResString(R.string.loading2),activity);
							}
						});
					else
						app.sidemenuActivity.handler.post(new Runnable(){

							@Override
							public void run() {
								app.showProgress(app.getResString(R.string.loading2),activity);
							}
						});
					// openStream opens a fresh connection to url, which after a timeout is the
					// fallback address.
					InputStream in = url.openStream();
					if (mExternalStorageAvailable && mExternalStorageWriteable) {
						file = new File(path_file + "/" + fileName);
						file.createNewFile();
						fos = new FileOutputStream(file);
					}
					else fos = app.getApplicationContext().openFileOutput(
							fileName, Context.MODE_PRIVATE);
					if (file == null)
						file = app.getFileStreamPath(fileName);  // the file that openFileOutput writes
					// Copies in chunks of up to 1024 bytes and keeps a running total for progress.
					byte[] data = new byte[1024];
					long total = 0;
					int count;
					while((count = in.read(data)) != -1){
						total += count;

						// Percent comes from the running total: 512 of 2048 bytes gives 25.
						// lenghtOfFile is not -1 here, because that case cleared succeeded.
						final long percent = (total * 100 / lenghtOfFile);
						// Each chunk posts one Runnable. It updates an open progress dialog, or
						// else opens a new one on sidemenuActivity or, in the other branch, on
						// app.currentActivity.
						if(activity.getClass().getName().endsWith("SampleActivity")) {
							app.sidemenuActivity.handler.post(new Runnable(){
								@Override
								public void run() {
									String fname = app.getResString(R.string.uploaded);
									if(app.progressDialog != null && app.progressDialog.isShowing()){
										app.progressDialog.setMessage(fname + " " + percent + "%");
										app.progressDialog.show();
									}
									else
										app.showProgress(fname + " " + percent + "%", app.sidemenuActivity);
								}
							});
						}
						else{
							app.sidemenuActivity.handler.post(new Runnable(){
								@Override
								public void run() {
									String fname = app.getResString(R.string.uploaded);
									if(app.progressDialog != null && app.progressDialog.isShowing()){
										app.progressDialog.setMessage(fname + " " + percent + "%");
										app.progressDialog.show();
									}
									else
										app.showProgress(fname + " " + percent + "%", app.currentActivity);
								}
							});
						}

						fos.write(data, 0, count);
					}
					try{
						if(activity.getClass().getName().endsWith("SampleActivity"))
							app.sidemenuActivity.handler.post(new Runnable(){

								@Override
								public void run() {
									app.closeProgress();
								}
							});
						else
							app.sidemenuActivity.handler.post(new Runnable(){

								@Override
								public void run() {
									app.closeProgress();
								}
							});
						// The streams are closed before openDownloadedFile, so the file is closed
						// when it is handed over. Failures in this block are only printed, not
						// reported.
						in.close();
						fos.close();
						app.openDownloadedFile(file, activity);

					}catch (Exception e){e.printStackTrace();
					}

				}
			} catch (Exception e) {
				// Failures from the length check onward, including storage and stream errors, end
				// up here.
				reportError(e);
			}
		}

	}
	/**
	 * Null exceptions are ignored; all others go to app.logError.
	 */
	public void reportError(final Exception e){
		if(e != null){

			app.logError(e);
		}
	}
}
