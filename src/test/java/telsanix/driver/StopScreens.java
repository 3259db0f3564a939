package telsanix.driver;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import dispatch.DispatchServer;

/**
 * The stand-in dispatch server of a test, and after the test a stop to what its screens left
 * running: the timers that the screens keep in their fields, the link to the server and the server.
 * Their threads would otherwise post into the later tests.
 */
public class StopScreens extends ExternalResource {
	final List<Activity> screens = new ArrayList<>();
	DispatchServer server;

	/** The stand-in on a free loopback port, answering HTTP from folder (null: none), with the app pointed at it. */
	public DispatchServer serve(File folder) throws IOException {
		server = new DispatchServer(0, folder);
		((OsmandApplication) RuntimeEnvironment.getApplication()).serverAddress = "127.0.0.1:" + server.port();
		return server;
	}

	@Override
	protected void before() {
		((Application) RuntimeEnvironment.getApplication()).registerActivityLifecycleCallbacks(
				new Application.ActivityLifecycleCallbacks() {
					public void onActivityCreated(Activity activity, Bundle state) {
						screens.add(activity);
					}
					public void onActivityStarted(Activity activity) {}
					public void onActivityResumed(Activity activity) {}
					public void onActivityPaused(Activity activity) {}
					public void onActivityStopped(Activity activity) {}
					public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
					public void onActivityDestroyed(Activity activity) {}
				});
	}

	@Override
	protected void after() {
		((OsmandApplication) RuntimeEnvironment.getApplication()).disconnect();
		try {
			if (server != null)
				server.stop();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		for (Activity screen : screens)
			for (Class<?> c = screen.getClass(); c != Activity.class; c = c.getSuperclass())
				for (Field field : c.getDeclaredFields())
					try {
						field.setAccessible(true);
						Object value = field.get(screen);
						if (value instanceof Timer)
							((Timer) value).cancel();
						else if (value instanceof TimerTask)
							((TimerTask) value).cancel();
					} catch (ReflectiveOperationException e) {
						throw new AssertionError(e);
					}
	}
}
