package unnamed;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.ParseError;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import telsanix.driver.OsmandApplication;

/**
 * The app's HTTP client of the driver-form API: a request posts its params as a form to
 * http://<server>/driverService2/<method_name>.php off the UI thread; the JSON reply goes to the
 * listener, a failure (no reply, or one that is not JSON) to the error listener, on the UI thread.
 */
public class ApiClient {
	public final OsmandApplication app;
	final Handler handler = new Handler(Looper.getMainLooper());

	public ApiClient(OsmandApplication app) {
		this.app = app;
	}

	public void sendRequest(final HashMap<String, String> params, final Response.Listener<JSONObject> listener,
			final Response.ErrorListener errorListener) {
		new Thread() {
			@Override
			public void run() {
				Uri.Builder form = new Uri.Builder();
				for (Map.Entry<String, String> param : params.entrySet())
					form.appendQueryParameter(param.getKey(), param.getValue());
				final String reply = app.postRequest("http://" + app.serverAddress + "/driverService2/" + params.get("method_name") + ".php", form);
				handler.post(new Runnable() {
					@Override
					public void run() {
						JSONObject json;
						try {
							json = new JSONObject(reply);
						} catch (JSONException e) {
							app.log("reply: " + reply);
							errorListener.onErrorResponse(new ParseError(e));
							return;
						}
						listener.onResponse(json);
					}
				});
			}
		}.start();
	}
}
