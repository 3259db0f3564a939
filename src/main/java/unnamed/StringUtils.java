package unnamed;

import android.util.Log;

/** String helpers of the app. */
public class StringUtils {

	public static StringBuilder builder(String text) {
		return new StringBuilder(text);
	}

	public static StringBuilder builder(String text, String more) {
		return new StringBuilder(text).append(more);
	}

	public static String concat(String... parts) {
		StringBuilder text = new StringBuilder();
		for (String part : parts) {
			text.append(part);
		}
		return text.toString();
	}

	/** Logs the error under the tag, after the text already in the builder. */
	public static void logException(Exception e, StringBuilder text, String tag) {
		Log.e(tag, text.append(e).toString(), e);
	}
}
