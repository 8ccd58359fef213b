package ru.solravan.miramedialive;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Clock;
import java.time.Duration;

import stubs.Phone;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone does, with Robolectric as its host: CallActivity against the media
 * server at -Dserver.domain (127.0.0.1), for -Dlaunch.seconds (600) or until the screen closes,
 * printing what the screen shows whenever it changes. Not a test: run it with
 * mvn -q test -Dtest=PhoneLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneLauncher {

	@Test
	public void launch() throws Exception {
		Phone.install();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("SERVER_DOMAIN", System.getProperty("server.domain", "127.0.0.1")).commit();
		ActivityController<CallActivity> controller = Robolectric.buildActivity(CallActivity.class).setup();
		CallActivity activity = controller.get();
		System.out.println("publishing as " + activity.STREAM_UID);
		// Robolectric's System.currentTimeMillis is its own clock, which this loop moves on by the
		// real time that has passed.
		Clock clock = Clock.systemUTC();
		long last = clock.millis();
		long end = last + Long.getLong("launch.seconds", 600) * 1000;
		String shown = "";
		Toast toast = null;
		for (int frame = 0; last < end && !activity.isFinishing(); frame++) {
			Thread.sleep(66);
			Phone.frame(activity.cam, frame);
			long now = clock.millis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			if (ShadowToast.getLatestToast() != toast) {
				toast = ShadowToast.getLatestToast();
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
			String screen = screen(activity);
			if (!screen.equals(shown)) {
				System.out.println("screen: " + screen);
				shown = screen;
			}
		}
		System.out.println(activity.isFinishing() ? "screen closed" : "time is up");
		controller.pause().stop().destroy();
	}

	/** The panels and the buttons that show, with their words. */
	static String screen(CallActivity activity) {
		StringBuilder screen = new StringBuilder();
		if (activity.frameLayoutConnection.getVisibility() == View.VISIBLE) {
			screen.append("[connecting] ");
		}
		if (activity.frameLayoutCheckInternet.getVisibility() == View.VISIBLE) {
			screen.append("[no internet] ");
		}
		buttons((ViewGroup) activity.findViewById(android.R.id.content), screen);
		return screen.toString().trim();
	}

	private static void buttons(ViewGroup group, StringBuilder screen) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child.getVisibility() != View.VISIBLE) {
				continue;
			}
			if (child instanceof Button) {
				screen.append("(").append(((Button) child).getText()).append(") ");
			} else if (child instanceof ViewGroup) {
				buttons((ViewGroup) child, screen);
			}
		}
	}
}
