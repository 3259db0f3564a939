package telsanix.driver;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The link to the dispatch server at app.serverAddress ("host:port"): one UTF-8 text line a message
 * each way. Lines to send go out in order on their own thread (never the UI thread); each line read
 * goes to app.handleLine on the UI thread. Each connect begins with the driver's identity, the line
 * "login:<firm>;<id_bort>;<poz>;<phone>;<pass>". A dropped link is opened again after 5 s until close().
 */
public class ConnectionThread extends Thread {
	public OsmandApplication app;
	public volatile boolean started, connected, closed;
	public volatile Socket socket;
	public volatile Writer out;
	public ExecutorService writer = Executors.newSingleThreadExecutor();
	public Handler ui = new Handler(Looper.getMainLooper());

	public ConnectionThread(OsmandApplication app) {
		this.app = app;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isStarted() {
		return started;
	}

	/** Queues a line for the server; false when the link is not open. */
	public synchronized boolean send(final String line) {
		if (!connected)
			return false;
		writer.execute(() -> {
			try {
				out.write(line + "\n");
				out.flush();
			} catch (Exception e) {
				app.logError(e);
			}
		});
		return true;
	}

	public synchronized void close() {
		closed = true;
		connected = false;
		writer.shutdown();
		interrupt();
		try {
			if (socket != null)
				socket.close();
		} catch (Exception e) {
			app.logError(e);
		}
	}

	public void run() {
		started = true;
		while (!closed) {
			try {
				String[] hostPort = app.serverAddress.split(":");
				socket = new Socket();
				socket.connect(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])), 10000);
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
				synchronized (this) {
					if (closed)
						socket.close();
					connected = !closed;
				}
				app.setConnected(connected);
				app.log("connected to " + app.serverAddress);
				// the driver's identity goes first, then a finish report kept while off line, once
				send("login:" + app.firmId + ";" + app.bortId + ";" + app.callsign + ";" + app.phone + ";" + app.getSetting("pass"));
				String report = app.getSetting("command_buffer");
				if (!report.equals("") && send(report))
					app.setPref("command_buffer", "");
				for (String line; (line = in.readLine()) != null; ) {
					final String received = line;
					ui.post(() -> app.handleLine(received));
				}
			} catch (Exception e) {
				if (!closed)
					app.logError(e);
			}
			connected = false;
			app.setConnected(false);
			try {
				if (socket != null)
					socket.close();
				if (!closed)
					sleep(5000);
			} catch (Exception e) {
				// closed
			}
		}
	}
}
