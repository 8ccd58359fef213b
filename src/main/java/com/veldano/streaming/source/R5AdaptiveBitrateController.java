package com.veldano.streaming.source;

import android.os.Handler;
import android.util.Log;

import com.veldano.streaming.R5Stream;

/**
 * Adaptive Bitrate controller for native Android publishing.
 * <br>
 * This class employs a simple measurement of connection viability via observation of the currently buffered timecode and a simple adjustment algorithm
 * that attempt to gradually step down and back up the bitrate up to the originally configured bitrate of the stream's video source. 
 * When the throughput becomes strained, indicated by the buffered time growing beyond the buffer_time set in the stream configuration, the bitrate is stepped down.
 * Once the throughput is restored, this class will then step the bitrate back towards the originally configured max.
 * 
 */
public class R5AdaptiveBitrateController {

	/**  Stream */
	R5Stream stream;
	/**  Default bitrate of video source */
	int bitrate;
	/**  Maximum adaptive step */
	int maxLevel;
	/**  Adaptive ABR step value*/
	int levelStep;
	/**  Current adaptive step */
	int level;
	
	/**  Used for executing tasks periodically. */
	private Handler handler;
	/**  Used for adjusting the bitrate (gradual step down and back up) periodically. */
	private Runnable checkTask;
	/**  Whether the controller is closed */
	private boolean closed = false;
	
	

	
	/**
	 * The level is clamped to 0..maxLevel, so repeated steps past either end change nothing.
	 */
	private void setLevel(int l) {
		l = Math.max(0, Math.min(maxLevel, l));
		int oldLevel = level;
		level = l;
		// The bitrate is linear in the level with a floor of 16. A source bitrate of 1000 gives
		// maxLevel 5, so level 3 sets 600 and level 0 sets 16.
		int currentBitrate = Math.max((int) ((float) bitrate / maxLevel * level), 16);
		// Only a real level change reaches the video source.
		if (oldLevel != level)
			stream.getVideoSource().setBitrate(currentBitrate);
	}
	
	/**
	 * Initialize by pulling the bitrate value from attached source. If there is no source,
	 * returns false; while the bitrate stays zero another attempt is made during each iteration of checkTask.
	 */
	private boolean initFromSource() {
		if (stream == null || stream.getVideoSource() == null) {
			Log.d("R5ABR", "No video source found");
			return false;
		}
		
		bitrate = stream.getVideoSource().getBitrate();
		int divisor = 5;
		// The step is at most 200, so larger bitrates get more levels. 5000 gives a step of 200
		// and 25 levels; 750 gives a step of 150 and 5 levels. It is at least 1, so a bitrate below
		// 5 (zero before the source is configured) divides nothing by zero.
		levelStep = Math.max(1, Math.min(200, bitrate / divisor));
		maxLevel = bitrate / levelStep;
		
		level = maxLevel;
		
		return true;
	}
	
	/**
	 * Observes the currently buffered amount of time and steps up or down the bitrate for the video source 
	 */
	final void adjustBitrate() {
		if (stream == null) 
			return;
		
		if (bitrate == 0)
			initFromSource();
		
        if (bitrate > 0) { // a bitrate of zero means no adapting
        	// This is buffered time over the configured buffer time. Above 1 steps down one level,
        	// below 0.2 steps up one, and anything between holds the level.
        	float bufRatio = (float) stream.getBufferedTime() / stream.connection.getConfiguration().getBufferTime();
        	if (bufRatio > 1 /* full, buffered above threshold for smooth playback */) {
        		// decrease level
        		setLevel(level - 1);
        	} else if (bufRatio < 0.2 /* close to empty, buffered below threshold to allow for smooth playback */) {
        		// increase level
        		setLevel(level + 1);
        	}
        }
        // The task reposts itself every 2000 ms. Close only stops the reposting, so a run already
        // posted still executes once.
        if (!closed)
            handler.postDelayed(checkTask, 2000);
    }
	
	public void AttachStream(R5Stream stream) {
		// The Handler binds to the calling thread's Looper, so this must run on a thread that has
		// one. A check still pending from an earlier attach is dropped, so only one loop runs.
		if (handler != null)
			handler.removeCallbacks(checkTask);
		handler = new Handler();
		this.stream = stream;
		
		initFromSource();
		
		closed = false;
        checkTask = new BitrateCheckTask(this);
        handler.postDelayed(checkTask, 2000);		
	}
	
	public void Close() {
		closed = true;
	}
}
