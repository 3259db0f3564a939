/*
 * Receives push messages and routes them by notification action. handleIntent copies every intent
 * extra into a string Bundle, wraps it in a PushMessage and passes it to onMessageReceived. It
 * falls back to the superclass when there are no extras or the copy throws. onMessageReceived
 * handles "check_token" and "GET_PASS" specially and shows any other message with a body through
 * showNotification. showNotification strips brace-delimited fragments, saves, sounds and logs the
 * message, and displays it through the side menu's handler.
 */
package telsanix.driver;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unnamed.PushNotificationParams;
import unnamed.PushMessage;

import telsanix.activity.driverActivity;
import telsanix.driverpm.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	@Override
	public void onMessageReceived(PushMessage message) {
		try {
			// Data-only messages get a notification built from their data fields, and messages
			// with neither are ignored.
			if (message.notification == null && PushNotificationParams.hasNotification(message.data)) {
				message.notification = new PushMessage.Notification(new PushNotificationParams(message.data), null);
			}
			if (message.notification == null) {
				return;
			}
			PushMessage.Notification notification = message.notification;
			String action = notification.action;
			OsmandApplication application = (OsmandApplication) this.getApplication();
			String body = notification.body;
			String title = notification.title;
			if (action != null && action.equals("check_token")) {
				// For example, body "abc" sends "04:check_rnd=abc"; a failed send is only logged.
				boolean sent = application.sendCommand("04:check_rnd=" + body);
				if (!sent) {
					application.log("error send 04:check_rnd ");
				}
			} else if (action != null && action.equals("GET_PASS")) {
				if (body != null && title != null) {
					if (driverActivity.instance != null) {
						// Nothing happens when driverActivity is not open.
						driverActivity.instance.handleCommand("slushat", title, "2", body);
					}
				}
			} else if (body != null ) {
				String payload = notification.payload;
				// Shown when the payload is empty, or is a JSON object whose "id_firm" equals the
				// app's firm (firmId). Any other payload is dropped. A payload starting with "{"
				// that is not valid JSON throws and ends in the catch.
				if (payload == null || payload.equals("") ||
						(payload.startsWith("{") &&(application.firmId.equals((new JSONObject(payload)).getString("id_firm"))))) {
					showNotification(body, title, application);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void handleIntent(Intent intent) {
		try {
			if (intent.getExtras() != null) {
				Bundle target = new Bundle();
				Map<String, String> data = new ArrayMap<>();
				String to="MyFirebaseMessagingService";
				 if (TextUtils.isEmpty(to)) {
						throw new IllegalArgumentException(
								"Invalid to: " + to);
					}
				target.putString("google.to", to);
				// Each value is converted with toString, so a null extra throws and the catch
				// hands the intent to super.handleIntent.
				for (String key : intent.getExtras().keySet()) {
					data.put(key, intent.getExtras().get(key).toString());
				}
				Bundle bundle=new Bundle();
				for (Entry<String, String> entry : data.entrySet()) {
					bundle.putString(entry.getKey(), entry.getValue());
				}
				bundle.putAll(target);
				target.remove("from");
				this.onMessageReceived(new PushMessage(bundle));
			} else {
				super.handleIntent(intent);
			}
		} catch (Exception e) {
			super.handleIntent(intent);
		}
	}

	public final void showNotification(String message, final String title, final OsmandApplication application) {
		// The non-greedy match removes each brace group on its own, so "a{x}b{y}" becomes "ab" and
		// the "b" between the groups is kept.
		Pattern pattern = Pattern.compile("\\{.*?\\}");
		Matcher matcher = pattern.matcher(message);
		while (matcher.find()) {
			message=message.replace(matcher.group(), "");
		}
		if (application != null) {
			application.saveMessage(title, message);
			application.playSound(R.raw.sms_echo);
			application.logEvent("push сообщение", message);
			if (application.sidemenuActivity != null) {
				final String text = message;
				// Posted to the side menu's handler so showMessage runs there. Without a side
				// menu, the message is still saved, sounded and logged but not displayed.
				application.sidemenuActivity.handler.post(new Runnable() {
					public void run() {
						String t = title;
						 // Falls back to the app_name2 string when the push had no title.
						 if (t == null) {
							 t = getResources().getString(R.string.app_name2);
			            }
						application.showMessage(t, text, application.sidemenuActivity);
					}
				});
			}
		}
	}
}
