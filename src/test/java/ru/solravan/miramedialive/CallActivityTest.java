/*
 * Drives CallActivity through its Android lifecycle against a MediaServer on an ephemeral loopback
 * port, with the server's live and pairs maps and its console commands playing the remote side.
 * launch sets SERVER_PORT after onCreate but before start, so the rest of the lifecycle uses the
 * test server. until and within advance the screen in 30 ms rounds, sleeping in real time for the
 * server threads, feeding a camera frame and idling the main looper. published waits until the
 * stream named STREAM_UID is live and has relayed a frame. tearDown destroys every launched
 * controller that is still alive and then closes the server.
 */
package ru.solravan.miramedialive;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.veldano.streaming.R5Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.MediaServer;
import stubs.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The call screen's jobs, as Android starts it, against the media server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {

	MediaServer server;
	/**
	 * Every controller that launch creates, so tearDown can destroy the ones a test left running.
	 */
	final List<ActivityController<CallActivity>> started = new ArrayList<>();
	/**
	 * Frame counter for Phone.frame; it keeps growing across the within calls of one test.
	 */
	int frame;

	@Before
	public void setUp() throws Exception {
		Phone.install();
		// Port 0 lets the system choose a free port, and recordings go to a new temporary folder.
		server = new MediaServer(0, Files.createTempDirectory("recordings").toFile());
		// Points the app's server domain preference at the loopback address the test server
		// listens on.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("SERVER_DOMAIN", "127.0.0.1").commit();
	}

	@After
	public void tearDown() throws Exception {
		for (ActivityController<CallActivity> controller : started) {
			// Tests that destroy their own controllers are skipped here rather than destroyed a
			// second time.
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
		server.close();
	}

	/** Starts the screen as Android does, on the test server's port. */
	CallActivity launch() {
		ActivityController<CallActivity> controller = Robolectric.buildActivity(CallActivity.class).create();
		// The port is set once onCreate has run and before start, resume and the later calls.
		controller.get().SERVER_PORT = server.getPort();
		controller.start().postCreate(null).resume().visible();
		started.add(controller);
		return controller.get();
	}

	boolean until(CallActivity activity, BooleanSupplier condition) throws InterruptedException {
		return within(activity, 10000, condition);
	}

	/** Runs the phone (main looper and camera frames) until the condition holds or the time is up. */
	boolean within(CallActivity activity, long millis, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// The condition is checked before each round, so a condition that already holds returns at
		// once without a frame or looper step.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(30);
			Phone.frame(activity.cam, frame++);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
		}
		// The final check is returned, so running out of time yields false, which callers assert
		// on.
		return condition.getAsBoolean();
	}

	MediaServer.Live published(CallActivity activity) throws InterruptedException {
		// frames > 0 requires at least one interleaved RTP packet to have reached the server, not
		// only the RECORD request.
		assertTrue("published", until(activity, () -> server.live.containsKey(activity.STREAM_UID) && server.live.get(activity.STREAM_UID).frames > 0));
		return server.live.get(activity.STREAM_UID);
	}

	void offline(boolean offline) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network reads as offline; otherwise a connected mobile network is
		// installed.
		shadowOf(cm).setActiveNetworkInfo(offline ? null : org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, android.net.NetworkInfo.State.CONNECTED));
	}

	static boolean shows(View view) {
		return view.getVisibility() == View.VISIBLE;
	}

	@Test
	public void callStartOnlinePublishesCameraAndMicrophone() throws Exception {
		CallActivity activity = launch();
		MediaServer.Live live = published(activity);
		assertEquals("record", live.recordType);
		// Splitting on "\nm=" gives one piece more than the number of media sections:
		// "v=0\nm=audio…\nm=video…" gives 3 pieces, so 2 tracks.
		assertEquals(2, live.sdp.split("\nm=").length - 1);
		assertTrue(live.sdp.contains("m=audio") && live.sdp.contains("m=video"));
		assertTrue(shows(activity.frameLayoutConnection));
		assertFalse(shows(activity.frameLayoutCheckInternet));
		assertTrue(shows(activity.btnDoEndCall) && shows(activity.btnDoHideVideoPublisher));
		assertFalse(shows(activity.btnDoCheckInternet));
		assertTrue(activity.mediaPlayer.isPlaying() && activity.mediaPlayer.isLooping());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void callStartWithoutTheFrontCameraPublishesTheMicrophoneAlone() throws Exception {
		// With no camera info registered, no camera can be opened, so cam stays null and only
		// audio is announced.
		ShadowCamera.clearCameraInfo();
		CallActivity activity = launch();
		MediaServer.Live live = published(activity);
		assertNull(activity.cam);
		assertTrue(live.sdp.contains("m=audio") && !live.sdp.contains("m=video"));
	}

	@Test
	public void callStartOfflineWaitsForTheNetworkAndAButton() throws Exception {
		// The same offline start is repeated once for each button that should retry the
		// connection.
		for (int button : new int[] {R.id.btn_do_check_internet, R.id.btn_do_start_publish}) {
			offline(true);
			CallActivity activity = launch();
			assertTrue(until(activity, () -> shows(activity.frameLayoutCheckInternet)));
			assertTrue(shows(activity.btnDoCheckInternet));
			assertFalse(shows(activity.btnDoEndCall) || shows(activity.frameLayoutConnection));
			assertNull(activity.publish);
			offline(false);
			activity.findViewById(button).performClick();
			published(activity);
			assertTrue(shows(activity.frameLayoutConnection) && shows(activity.btnDoEndCall));
			activity.finish();
			// This round's controller is destroyed before the next launch, and tearDown then skips
			// it.
			started.get(started.size() - 1).pause().stop().destroy();
		}
	}

	@Test
	public void operatorAnswersThenLeavesTwoCallsInARow() throws Exception {
		for (int call = 0; call < 2; call++) {
			ShadowToast.reset();
			CallActivity activity = launch();
			published(activity);
			// The condition never holds, so this waits the full 2.5 s; with no pair, getMaster
			// answers defaultOperator, and the call must stay open.
			within(activity, 2500, () -> false);
			assertFalse("defaultOperator keeps the call waiting", activity.isFinishing());
			assertTrue(shows(activity.frameLayoutConnection));

			// The caller is paired with its own stream, which is live, so getMaster returns a real
			// stream that the app can subscribe to.
			server.command("answer " + activity.STREAM_UID + " " + activity.STREAM_UID);
			assertTrue(until(activity, () -> "Соединено с оператором".equals(ShadowToast.getTextOfLatestToast())));
			assertFalse(shows(activity.frameLayoutConnection));
			assertFalse(activity.mediaPlayer.isPlaying());
			// "1 players" in the list output means the subscription's PLAY reached the server and
			// was added to the live stream.
			assertTrue(until(activity, () -> server.command("list").contains("1 players") && activity.r5VideoView.getChildCount() == 2));
			assertEquals(R5Stream.StreamMode.Susbscribe, activity.subscribe.getStreamMode());

			// Removing the pair makes getMaster fall back to defaultOperator, which the screen
			// must treat as the operator leaving.
			server.command("hangup " + activity.STREAM_UID);
			assertTrue(until(activity, activity::isFinishing));
			assertEquals("Оператор завершил соединение", ShadowToast.getTextOfLatestToast());
			started.get(started.size() - 1).pause().stop().destroy();
		}
	}

	@Test
	public void networkDropTearsTheCallDown() throws Exception {
		CallActivity activity = launch();
		MediaServer.Live live = published(activity);
		offline(true);
		assertTrue(until(activity, () -> shows(activity.frameLayoutCheckInternet)));
		assertNull(activity.publish);
		assertFalse(shows(activity.frameLayoutConnection));
		// The server drops a stream from live only when its publishing connection ends, so this
		// waits for the app to close that connection.
		assertTrue(until(activity, () -> !server.live.containsValue(live)));
	}

	@Test
	public void switchCameraRepublishesFromTheOtherCamera() throws Exception {
		CallActivity activity = launch();
		// The first click must open camera 0 and the second camera 1, each republishing under the
		// same name.
		for (int camera : new int[] {0, 1}) {
			MediaServer.Live before = published(activity);
			activity.btnCameraReverse.performClick();
			assertEquals(camera, ShadowCamera.getLastOpenedCameraId());
			// Each RECORD creates a new Live, so the identity check tells a republished stream
			// from the one before the switch.
			assertTrue(until(activity, () -> server.live.get(activity.STREAM_UID) != before && server.live.get(activity.STREAM_UID) != null));
		}
	}

	@Test
	public void hideAndShowOwnCamera() throws Exception {
		CallActivity activity = launch();
		View self = activity.findViewById(R.id.video_publisher);
		// Clicking the video view moves the self view from x 20 to -999 and flips the button text;
		// the button moves it back.
		assertEquals(20f, self.getX(), 0);
		activity.r5VideoView.performClick();
		assertEquals(-999f, self.getX(), 0);
		assertEquals("Показать камеру", activity.btnDoHideVideoPublisher.getText().toString());
		activity.btnDoHideVideoPublisher.performClick();
		assertEquals(20f, self.getX(), 0);
		assertEquals("Скрыть камеру", activity.btnDoHideVideoPublisher.getText().toString());
	}

	@Test
	public void stopPublishingReleasesEverything() throws Exception {
		CallActivity activity = launch();
		MediaServer.Live live = published(activity);
		Camera camera = activity.cam;
		// The polling thread is kept in a local so the test can still check that it ended after
		// the stop.
		Thread polling = activity.subscribeThread;
		activity.btnDoStopPublish.performClick();
		assertTrue(shadowOf(camera).isReleased());
		assertNull(activity.publish);
		assertNull(activity.subscribe);
		assertTrue(until(activity, () -> !server.live.containsValue(live) && !polling.isAlive()));
		// The network check that comes within 4 s leaves the call stopped.
		within(activity, 5000, () -> activity.cam != null || server.live.containsKey(activity.STREAM_UID));
		// Five seconds later, neither the camera nor the stream has come back.
		assertNull(activity.cam);
		assertFalse(server.live.containsKey(activity.STREAM_UID));
	}

	@Test
	public void endCallClosesTheScreenAndTearsDown() throws Exception {
		CallActivity activity = launch();
		MediaServer.Live live = published(activity);
		Camera camera = activity.cam;
		MediaPlayer sound = activity.mediaPlayer;
		activity.btnDoEndCall.performClick();
		assertTrue(activity.isFinishing());
		// This test's only controller is destroyed so the release of the camera and the player can
		// be checked.
		started.get(0).pause().stop().destroy();
		assertTrue(shadowOf(camera).isReleased());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
		assertTrue(until(activity, () -> !server.live.containsValue(live)));
	}

	@Test
	public void leavingBeforeTheNetworkCheckAnswersStartsNothing() throws Exception {
		// The screen is only created and started, never resumed, and keeps the default
		// SERVER_PORT.
		ActivityController<CallActivity> controller = Robolectric.buildActivity(CallActivity.class).create().start();
		// The check's answer is on its way to the main thread when the screen stops.
		ReflectionHelpers.<AsyncTask<?, ?, ?>>getField(controller.get(), "mInitConnectionTask").get();
		// Stopping before the main looper runs means the task's result is delivered to a screen
		// that has already stopped.
		controller.stop();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(controller.get().cam);
		assertNull(controller.get().publish);
		controller.destroy();
	}

	@Test
	public void streamNameIsKeptAcrossLaunches() throws Exception {
		CallActivity first = launch();
		published(first);
		String name = first.STREAM_UID;
		assertTrue(name.startsWith("android-"));
		first.finish();
		started.get(0).pause().stop().destroy();
		CallActivity second = launch();
		// The second launch reuses the first launch's stream name and uses the miramedialive
		// server context.
		assertEquals(name, second.STREAM_UID);
		assertEquals("miramedialive", second.SERVER_CONTEXT);
		published(second);
	}
}
