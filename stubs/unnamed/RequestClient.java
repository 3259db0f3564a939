package unnamed;

/** Stand-in for Volley's Response: the listeners of an HTTP request (unnamed.ApiClient). */
public class RequestClient {
	/** Gets the reply (a JSONObject). */
	public interface ResponseListener {
		void onResponse(Object response);
	}

	/** Gets the failure: no reply, or one that is not JSON. */
	public interface ErrorListener {
		void onErrorResponse(Exception error);
	}
}
