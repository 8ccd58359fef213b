package com.veldano.streaming.source;

import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.veldano.streaming.R5Stream;
import com.veldano.streaming.core.SDPTrack;
import com.veldano.streaming.core.SessionDescription;
import com.veldano.streaming.core.MediaDescription;
import com.veldano.streaming.core.RtpMap;
import com.veldano.streaming.core.FmtpAttributes;
import com.veldano.streaming.media.IDataSink;
import com.veldano.streaming.media.R5AudioController;

import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * @see IDataSink
 */
public class R5Publisher implements SurfaceHolder.Callback, IDataSink {

	public String record_type = "live";
	public R5Microphone audiosource;
	public R5VideoSource videosource;
	public SurfaceView surfaceView;


	/**
	 * Both queues are filled with offer. Once 256 audio or 16 video groups are waiting, further
	 * groups are dropped rather than blocking the writer.
	 */
	ArrayBlockingQueue
	audioQueue = new ArrayBlockingQueue(256);
	ArrayBlockingQueue
	videoQueue = new ArrayBlockingQueue(16);

	protected SDPTrack audioTrack;

	protected Handler mainHandler;

	public volatile boolean videoCodecReady = false;
	private volatile boolean audioCodecReady = false;
	private Thread muxThread;

	protected int initCount = 0;  // Number of codecs that have reported ready
	protected boolean doRun=true;
	protected R5Stream stream;

	// Options


	private int frameRate=15;
	private int keyFrameInterval=5;
	private int bitsPerSecond=128;
	private int videoWidth;
	private int videoHeight;

	/**
	 * Session description created in startPreview(); its tracks are handed to the
	 * <br>audio and video sources once their codecs are ready.
	 */
	volatile SessionDescription sessionDescription;

	
	/** Determines if activity should pause to let the IO controller catch up */
	private boolean audioRestrained = false;

	/** Determines if activity should pause to let the IO controller catch up */
	private boolean videoRestrained = false;



	public R5Publisher(R5Stream s) {
		stream = s;
		mainHandler = new Handler();
		initCount=0;
		videoQueue.clear();
		audioQueue.clear();
		doRun=true;
	}

	/**
	 * Attach a R5VideoSource
	 */
	public void attachCamera(R5VideoSource camera) {
		videosource = camera;
		videosource.setClient(this);
		this.videoWidth = videosource.getWidth();
		this.videoHeight = videosource.getHeight();
	}
	
	public void attachStream(R5Stream s) {
		audiosource = s.getAudioSource();
	}



	/**
	 * When the audio controller gets audio this method should be invoked if an audio stream is published
	 */
	@Override
	public void audioCodecReady() {
		Log.d("publisher", "Audio Codec Ready");

		// hand the audio track to the audio controller
		for(SDPTrack t : sessionDescription.tracks) {
			if(t.media.mediaType.equals("audio")) {
				Log.d("publisher", "set the sdp track clock");
				R5AudioController.getInstance().setSDPTrack(t);
				break;
			}
		}

		audioCodecReady=true;
		markReady();
	}

	/**
	 * Invoked when a video device is ready to handle encoded video
	 */
	@Override
	public void cameraReady() {
		Log.d("publisher", "camera ready");
	}


	/**
	 * Stop encoding video and stop the audio controller.
	 */
	public void closeCodec() {
		if (videosource!=null) {
			videosource.stopEncoding();
			videosource.close();
		}
		if (audiosource!=null) {		
			R5AudioController.StopController();
		}
		videoCodecReady=false;
		audioCodecReady=false;
		initCount=0;
	}
	/**
	 * Builds the session description with an audio and/or video track for the attached sources.
	 * @return the new session description
	 */
	public SessionDescription createSDP()
	{
		sessionDescription = new SessionDescription();
		Log.d("Publisher", "Creating sdp");
		if(audiosource != null) {

			Log.d("Publisher", "created audio track");
			audioTrack = new SDPTrack();
			audioTrack.mediaTypes.add("audio");
			audioTrack.setSessionDescription(sessionDescription);
			sessionDescription.tracks.add(audioTrack);
			audioTrack.media = new MediaDescription();
			// Payload types are taken in order, so audio, when present, gets the first and video
			// the next.
			audioTrack.media.payloadType = String.valueOf(sessionDescription.nextPayloadType());
			audioTrack.media.mediaType = "audio";
			audioTrack.media.port = "0";
			audioTrack.media.protocol = "RTP/AVP/TCP";
			sessionDescription.addMediaDescription(audioTrack.media);

			audioTrack.rtpMap = new RtpMap();
			audioTrack.rtpMap.payloadType = audioTrack.media.payloadType;
			audioTrack.rtpMap.clockRate = "44100";
			audioTrack.rtpMap.encodingName = "AAC";
			audioTrack.rtpMap.channels = "1"; //only used for audio

			sessionDescription.addRtpMap(audioTrack.rtpMap);

			audioTrack.fmtp = new FmtpAttributes();
			audioTrack.fmtp.payloadType = audioTrack.media.payloadType;
			// These are the RFC 3640 AAC-hbr fields: each access unit header holds a 13-bit size
			// and a 3-bit index.
			audioTrack.fmtp.parameters.put("profile-level-id", "1");
			audioTrack.fmtp.parameters.put("mode", "AAC-hbr");
			audioTrack.fmtp.parameters.put("sizelength", "13");
			audioTrack.fmtp.parameters.put("indexlength", "3");
			audioTrack.fmtp.parameters.put("indexdeltalength", "3");
		}
		if(videosource!=null) {
			Log.d("Publisher", "created video track");
			SDPTrack videoTrack = new SDPTrack();
			videoTrack.mediaTypes.add("video");
			videoTrack.setSessionDescription(sessionDescription);
			sessionDescription.tracks.add(videoTrack);

			videoTrack.media = new MediaDescription();
			videoTrack.media.payloadType = String.valueOf(sessionDescription.nextPayloadType());
			videoTrack.media.mediaType = "video";
			videoTrack.media.port = "0";
			videoTrack.media.protocol = "RTP/AVP";
			sessionDescription.addMediaDescription(videoTrack.media);

			videoTrack.rtpMap = new RtpMap();
			videoTrack.rtpMap.payloadType = videoTrack.media.payloadType;
			videoTrack.rtpMap.clockRate = "90000";
			videoTrack.rtpMap.encodingName = "H264";

			sessionDescription.addRtpMap(videoTrack.rtpMap);

			videoTrack.fmtp = new FmtpAttributes();
			videoTrack.fmtp.payloadType = videoTrack.media.payloadType;
			// Packetization mode 1 is the non-interleaved H.264 mode, which allows fragmented and
			// aggregated NAL units.
			videoTrack.fmtp.parameters.put("packetization-mode", "1");
		}
		return sessionDescription;
	}

	protected SDPTrack getAudioTrack() {
		return audioTrack;
	}

	public int getBitsPerSecond() {
		return bitsPerSecond;
	}

	public int getFrameRate() {
		return frameRate;
	}

	public int getKeyFrameInterval() {
		return keyFrameInterval;
	}

	public boolean isRestrainingAudio() {
		return audioRestrained;
	}

	public boolean isRestrainingVideo() {
		return videoRestrained;
	}

	public boolean isWaitingForKey() {
		return waitingForKey;
	}

	protected void markReady()
	{
		initCount++;
		// start once both codecs are ready, or as soon as the only one is
		if (initCount == 2 ||  (audiosource == null || videosource ==null)) {
		Log.d("Codec","Configuring the connection");
			//Create a thread for configuring/connecting in background
			Thread t = new Thread(new ConnectionStarter(this));
			t.start();	
		}
	}

	/**
	 * Whether this publisher can write data
	 *
	 * @return true if can write data
	 */
	@Override
	public boolean networkIsReady()
	{
		if (stream == null) return false;
		return stream.getNetworkIsReady();
	}


	/**
	 * Reflects external request to restrain writes to audio stream to avoid overflowing the write queue of the IO Controller
	 */
	public void restrainAudio(boolean b) {
		audioRestrained=b;
	}

	/**
	 * Reflects external request to restrain writes to video stream to avoid overflowing the write queue of the IO Controller
	 */
	public void restrainVideo(boolean b) {
		videoRestrained=b;
		// Once video has been restrained, it resumes only from a key frame.
		if(b)
			waitingForKey=true;
	}

	public void setBitsPerSecond(int i) {
		bitsPerSecond=i;
	}

	public void setFrameRate(int i) {
		frameRate=i;
	}

	public void setKeyFrameInterval(int i) {
		keyFrameInterval=i;
	}


	public void setSurfaceView(SurfaceView sv) {
		surfaceView = sv;
		surfaceView.getHolder().addCallback(this);
	}

	// Thread interface methods


	protected void startMuxThread()
	{
		muxThread = new Thread(new PacketMuxer(this));
		muxThread.start();
	}

	/**
	 * Creates the session description, starts audio recording, configures the video source
	 * and starts encoding if the preview surface already exists.
	 * @param stream stream to publish
	 */
	public void startPreview(R5Stream stream) {
		Log.d("Codec","StartPreview");
		this.stream = stream;
		//SDP must be created upon init
		sessionDescription = createSDP();
		if(audiosource != null) {
			R5AudioController.getInstance().StartRecording(stream, this);
		}
		if(videosource != null) {
			// bitsPerSecond is kept in kilobits, so the default 128 is passed as 128000.
			videosource.configureEncoder(videoWidth, videoHeight,frameRate, keyFrameInterval, bitsPerSecond*1000);
			Log.d("Codec"," Camera configured - creating sdp  ");

			videosource.setClient(this);
		}
		// surfaceView must be set before this call. If the surface is still being created,
		// encoding starts later from surfaceChanged instead.
		if (!surfaceView.getHolder().isCreating() && videosource!= null){
			videosource.setPreviewDisplay(surfaceView.getHolder());
			videosource.startEncoding();
		}
	}

	// Surface view callbacks

	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
		Log.d("Codec"," surfaceChanged");
		if(videosource != null) {
			videosource.setPreviewDisplay(surfaceView.getHolder());
			videosource.startEncoding();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) {
		System.out.println(" surfaceCreated");

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		// Losing the surface ends capture: the audio controller is stopped, doRun is cleared and
		// video encoding stops.
		if (R5AudioController.isControllerRunning())
			R5AudioController.StopController();
		doRun=false;
		if(videosource != null) {
			videosource.stopEncoding();
		}
	}

	@Override
	public void videoCodecReady() {

		for(SDPTrack t : sessionDescription.tracks) {
			if(t.media.mediaType.equals("video")) {
				videosource.setSDPTrack(t);
				Log.d("publisher", String.format("session track after sdp, see any set sprop sets?: %s", t.toString()));
				break;
			}
		}

		//Set orientation and width and height parameters
		sessionDescription.setAttributes(new HashMap<String, String>());
		sessionDescription.getAttributes().put("orientation", String.valueOf(videosource.getOrientation()));
		sessionDescription.getAttributes().put("v-width", String.valueOf(videosource.getWidth()));
		sessionDescription.getAttributes().put("v-height", String.valueOf(videosource.getHeight()));


		videoCodecReady = true;
		markReady();
	}
	
	private boolean waitingForKey = true;
	private boolean initialKeyPending = true;
	

	@Override
	public void write(PacketDataGroup t) {
		// Nothing is queued while the network is not ready; those groups are dropped.
		if (stream.getNetworkIsReady()){
			if(t.source.getSDPTrack().media.mediaType.equals("video")) {
				if (!videoRestrained) {  // VRestrained refers to IOController not ready
					// Every video group is dropped until a key frame arrives, so queued video
					// always starts at a key frame.
					if (waitingForKey) {
						if (t.isKeyFrame()) {
							if (initialKeyPending) {
								System.out.println("got initial key");
							}
							// A key frame that finds the queue full is dropped too, and the wait goes on.
							if (videoQueue.offer(t)) {
								initialKeyPending  = false;
								waitingForKey=false;
							}
						}
					} else {
						// A full queue drops this frame, and the frames after it depend on it, so
						// dropping continues until the next key frame.
						if(!videoQueue.offer(t)) {
							waitingForKey = true;
						}
					}
				}
			} else 
				if (!audioRestrained) {
					// With video attached, audio is dropped until the first video key frame has
					// been queued, so both start together.
					if ((videosource == null ) || !initialKeyPending) {
						audioQueue.offer(t);
					}
				} 
		}
	}


	

	

}
