/*
 * Stand-in for the phone's speaker under Robolectric, whose AudioTrack takes no short[] writes
 * (they return 0 and playback stalls). A write takes as long as its samples play, and what was
 * played is kept for a look at it.
 */
package stubs;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;

@Implements(AudioTrack.class)
public class ShadowSpeaker extends ShadowAudioTrack {

	private static final Object lock = new Object();
	private static short[] played = new short[0];

	@RealObject
	AudioTrack track;

	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
		synchronized (lock) {
			int from = Math.max(0, played.length + size - 8000 * 60);
			short[] kept = Arrays.copyOfRange(played, from, played.length + size);
			System.arraycopy(data, offset, kept, played.length - from, size);
			played = kept;
		}
		try {
			Thread.sleep(size * 1000L / Math.max(1, track.getSampleRate()));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return size;
	}

	/** The samples played since the last call, up to a minute of them. */
	public static short[] takePlayed() {
		synchronized (lock) {
			short[] result = played;
			played = new short[0];
			return result;
		}
	}
}
