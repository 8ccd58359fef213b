/*
 * Records microphone audio, can cancel speaker echo from it, encodes it to AAC through MediaCodec
 * and passes each encoded frame to a data sink, while also playing samples from a remote stream.
 * StartRecording and StartPlayback post starter tasks to the main looper; these build the recorder
 * or track and launch run on its own thread if it is not already running. run cuts microphone
 * audio into 160-sample frames, plays one queued playback frame per microphone frame, keeps the
 * played audio as the echo reference, and hands each result to encodeAndQueue, while a
 * PlaybackFeeder thread fills the playback buffer. Most state is static and shared by every
 * thread. StopController ends the loop, after which run releases the recorder, the track and the
 * encoder.
 */
package com.veldano.streaming.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.webrtc.audio.MobileAEC;
import com.veldano.streaming.R5Stream;
import com.veldano.streaming.core.SDPTrack;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
* For recording audio and encoding audio. Handles both audio recording, encoding, and playback
*/
public class R5AudioController implements IDataSource, Runnable {
	static String logTag = "R5AudioController";
  public static int SAMPLE_RATE = 8000;
	
	static IDataSink dataSink;
	private  static AudioRecord audioRecord;
	private  static R5AudioController instance;
	private  static AudioTrack audioTrack;
	private static int sampleRate;
	static boolean recording = false;
	static boolean playing = false;
	private R5Stream recordingStream;
	R5Stream playbackStream;
	/**
	 * One frame is 160 16-bit samples, which is 20 ms at 8000 Hz and 320 bytes once packed.
	 */
	static int frameSize = 160;
	static int echoDelay = 100;
	static float minFarEndRatio = .01F;
	/**
	 * Written by the PlaybackFeeder thread and read by the controller thread, which is why
	 * SampleBuffer locks every operation.
	 */
	SampleBuffer buffer = new SampleBuffer(100000);
  public static PlaybackMode mode = PlaybackMode.AEC;
	private SDPTrack sdpTrack;
	private static MobileAEC aec;
	private static boolean hardwareEnabled = false;
	private static Context context;
	private Lock lock = new ReentrantLock();
	
	/**
	 * Volatile so that both loops see StopController's write. run sets it at start.
	 */
	static volatile boolean running = false;
	private static long sampleCount = 0, encodedSamples = 0;
	private static boolean encodedOutput = false;
	private static double streamTime = 0;
	private static boolean stereo = false;
	private static long startTime = 0;
	private static MediaCodec encoder;
	private static int maxFrameBytes = 32;
	private static long audioSampleTime = 0;
	private static byte[] configBytes;
	private static int sdpChannels = 1;
	
	/**
	 * Filled from the codec config bytes in encodeAndQueue.
	 */
	private static int audioObjectType, frequencyIndex, channelConfig;
	
	
	
	/**
	 * Only asks the loop to stop. run finishes its current pass, then stops recording and playback
	 * and releases the encoder.
	 */
	public static void StopController() {
		running = false;
	}

	/**
	 * An IOException from codec creation is rethrown unchecked through sneakyThrow, so
	 * initRecorder needs no throws clause.
	 */
	private void startEncoder(MediaFormat format) {
      try {
        encoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
        encoder.configure(format, null, null,
                MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
      } catch (IOException e) {
        throw sneakyThrow(e);
      }
	}

	/**
	 * Rethrows a checked exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased at run time, so the original checked exception propagates unchanged.
		// The return type only lets callers write throw.
		throw (T) thrown;
	}
	


	/**
	 * Plays one frame only when a whole frame is queued, and starts the track the first time.
	 */
	private void writePlayback(SampleBuffer mirror) {
		short[] temp = new short[frameSize];
		if (buffer.available() >= frameSize) {
			buffer.read(temp);
			if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
				audioTrack.play();
			int amt = audioTrack.write(temp, 0, temp.length);
			// The track may take fewer samples than offered. Rewinding by the shortfall queues the
			// rest again: if 100 of 160 are taken, 60 are rewound.
			if (amt < frameSize) {
				buffer.rewind(frameSize - amt);
			}
			// The played frame becomes the far-end reference that run passes to the echo
			// canceller.
			if (recording && mode == PlaybackMode.AEC) {
				mirror.write(temp, amt);
			}
		}
	}
	
	/**
	 * First drains every ready output buffer without waiting, then copies the PCM bytes into input
	 * buffers, waiting for each one as long as needed.
	 */
	private void encodeAndQueue(byte[] pcmWithEC) {
    int inputBufferIndex, outputBufferIndex;
	  if (encoder != null && running) {
      ByteBuffer[] inputBuffers = encoder.getInputBuffers();
      ByteBuffer[] outputBuffers = encoder.getOutputBuffers();
      MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
      outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, 0);
      while (outputBufferIndex > -1) {
        // The codec config buffer is parsed and kept, and is not sent to the sink.
        if (MediaCodec.BUFFER_FLAG_CODEC_CONFIG == bufferInfo.flags) {
          Log.d(logTag, "Size of config: " + bufferInfo.size);
          configBytes = new byte[bufferInfo.size];
          outputBuffers[outputBufferIndex].get(configBytes, 0, bufferInfo.size);
          // Read as MPEG-4 AudioSpecificConfig bits: five bits of object type, four bits of
          // frequency index split across the first two bytes, then four bits of channel
          // configuration.
          audioObjectType = (configBytes[0] >> 3) & 0x1F;
          frequencyIndex = ((configBytes[0] & 0x07) << 1) | ((configBytes[1] >> 7) & 0x01);
          channelConfig = (configBytes[1] >> 3) & 0x0F;

        } else {
          // 0x1FFF shifted left by three is 0xFFF8, the largest size that fits the two length
          // bytes.
          if (bufferInfo.size > 0x1FFF)
            System.out.println("uhoh!");
          // four byte header carrying the frame length in bits
          int frameLength = bufferInfo.size << 3;
          // A 100-byte frame gives frameLength 800, so dst[2] is 0x03 and dst[3] is 0x20, followed
          // by the 100 payload bytes.
          byte[] dst = new byte[bufferInfo.size + 4];
          dst[0] = (byte) 0x00;
          dst[1] = (byte) 0x10;
          dst[2] = (byte)((frameLength >> 8) & 0xff);
          dst[3] = (byte)(frameLength & 0xff);
          
          outputBuffers[outputBufferIndex].get(dst, 4, bufferInfo.size);
          IDataSink.PacketDataGroup group = new IDataSink.PacketDataGroup();
          group.source = this;
          group.timeUS = bufferInfo.presentationTimeUs;
          IDataSink.PacketData raw = new IDataSink.PacketData();
          raw.outData = dst.clone();
          group.packets.add(raw);
          dataSink.write(group);
        }
        // Each output buffer is handed back to the codec before the next one is dequeued.
        encoder.releaseOutputBuffer(outputBufferIndex, false);
        outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, 0);
      }
      int offset = 0;
      while (offset < pcmWithEC.length) {
        // A timeout of -1 blocks until an input buffer frees, so this call can stall the loop. A
        // negative index returns with the remaining bytes not queued.
        inputBufferIndex = encoder.dequeueInputBuffer(-1);
        if (inputBufferIndex < 0) {
          return;
        }
        int length = 0;
        // A chunk larger than the buffer's limit is spread over several input buffers.
        if (pcmWithEC.length - offset > inputBuffers[inputBufferIndex].limit())
          length = inputBuffers[inputBufferIndex].limit();
        else
          length = pcmWithEC.length - offset;

        inputBuffers[inputBufferIndex].put(pcmWithEC, offset, length);
        offset += length;
        // Bytes become samples at two bytes per mono sample or four per stereo sample.
        encodedSamples += length / (stereo ? 4 : 2);
        
        // Microseconds from the running sample count: 8000 samples at 8000 Hz give 8000 / 8 * 1000
        // = 1,000,000, so audioSampleTime is 1000 ms.
        long pts = (long) ((double)encodedSamples / (sampleRate / 1000f) * 1000);
        audioSampleTime = pts / 1000;
        encoder.queueInputBuffer(inputBufferIndex, 0, length, pts, 0);
      }
    }
  }

	/**
	 * Needs recordingStream and dataSink set first, as StartRecording and RecordingStarter do. It
	 * opens the microphone, starts the encoder at the reported rate and prepares the echo
	 * canceller before telling the sink that the codec is ready.
	 */
	final void initRecorder() {

		Log.d(logTag, "InitRecorder");
		int bufferSize = BufferSize();
		
		// Hardware mode records from the voice communication source; otherwise the plain
		// microphone is used.
		audioRecord = new AudioRecord((hardwareEnabled) ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		// The encoder, the timestamps and the SDP clock all use this reported rate.
		sampleRate = audioRecord.getSampleRate();
		Log.d(logTag, "Sample Rate: " + sampleRate);
		audioRecord.startRecording();

		MediaFormat format = new MediaFormat();
		format.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
		// The stream's audio bit rate is multiplied by 1000 before it goes to the encoder.
		format.setInteger(MediaFormat.KEY_BIT_RATE, recordingStream.getAudioSource().getBitRate() * 1000);
		format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
		format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
		format.setInteger(MediaFormat.KEY_AAC_PROFILE, 3);
		startEncoder(format);
		
		aec = new MobileAEC(null);
		aec.setAecmMode(MobileAEC.AggressiveMode.MOST_AGGRESSIVE).prepare();
		dataSink.audioCodecReady();

		startTime = System.currentTimeMillis();
	}

	/**
	 * Hardware mode routes the mono 16-bit track to the voice call stream; otherwise it goes to
	 * the music stream.
	 */
	final void initPlayback() {
		int bufferSize = BufferSize();
		audioTrack = new AudioTrack((hardwareEnabled) ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				bufferSize, AudioTrack.MODE_STREAM);
		audioTrack.setPlaybackRate(SAMPLE_RATE);
		
		// The speakerphone is turned on whenever a context is set, whether or not hardware mode is
		// on.
		if (context != null) {
			AudioManager audiomanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			audiomanager.setSpeakerphoneOn(true);
			Log.d(logTag, "SETTING SPEAKER PHONE ON FOR HADWARE ENCODING");
	    } else if (hardwareEnabled) {
	      Log.d(logTag, "No context set");
	    }

		Log.d(logTag, "Initilized Playback");
	}
  
	public static long getAudioSampleTime() {
		return audioSampleTime;
	}
	
  public static boolean getHardwareEnabled() {
    return hardwareEnabled;
  }
  
	/**
	 * Creates one shared controller on the first call.
	 */
	public static R5AudioController getInstance() {
    if (instance == null)
      instance = new R5AudioController();
    return instance;
	}

	public static long getStartTime() {
		return startTime;
	}

	public static double getStreamtimeMill() {
		return streamTime;
	}
	
	public static boolean isControllerRunning() {
		return running;
	}
	
	public static boolean isPlaybackRunning() {
		return playing;
	}
	
	/**
	 * Enable hardware mode.
	 * 
	 * @param enabled boolean flag to activate mode or not.
	 * @param ctx Context reference to manage audio mode.
	 */
	public static void setHardwareEnabled(boolean enabled, Context ctx) {
    context = ctx;
		hardwareEnabled = enabled;
	}

	/**
	 * 
	 * @return int minimum buffer size for default initialization.
	 */
	public int BufferSize() {
		int minInternalBufferSizeInBytes = AudioRecord.getMinBufferSize(
				SAMPLE_RATE, AudioFormat.CHANNEL_IN_DEFAULT,
				AudioFormat.ENCODING_PCM_16BIT);
		return minInternalBufferSizeInBytes;
	}
	
	/**
	 * Each call starts a new thread running run, so callers check isControllerRunning first.
	 */
	public void StartController() {
		Log.d(logTag, "STARTING R5AUDIOCONTROLLER");
		new Thread(this, "R5AudioController").start();
	}
	
	/**
	 * 
	 * @param stream R5Stream
	 */
	public void StartPlayback(R5Stream stream) {
		// PlaybackStarter runs later on the main thread, so playback begins after this returns.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new PlaybackStarter(this, stream));
	}

	/**
	 * Begin audio recording and encoding
	 * 
	 * @param stream
	 * @param dataSink
	 */
	public void StartRecording(R5Stream stream, IDataSink dataSink) {
		// Set before posting because initRecorder reads the stream's audio source for the bit
		// rate.
		recordingStream = stream;
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new RecordingStarter(this, dataSink));
	}
	
	public void StopPlayback() {
		playing = false;
    if (audioTrack != null) {
      audioTrack.stop();    
      audioTrack.release();
      audioTrack = null;
    }
	}
	
	public void StopRecording() {
		// Cleared first so that run stops reading from audioRecord. The recorder is nulled even if
		// stop or release throws.
		recording = false; 
	  if (audioRecord != null) {
	    try {
	      if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
	        audioRecord.stop();
	      }
      if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
        audioRecord.release();
      }
      } catch (Exception e) {
	      e.printStackTrace();
	    }
      audioRecord = null;

	  }
	  
	  if (recordingStream != null) {
      if (aec != null) {
        aec.close();
      }
	  }
	}

	@Override
	public String getName() {
		return "AAC Encoder";
	}
	
	/**
	 * @return SDPTrack
	 */
	@Override
	public SDPTrack getSDPTrack() {
    return sdpTrack;
	}
	
	/**
	 * Runnable. Starts the audio process.
	 */
	@Override
	public void run() {
		// Resets the shared counters so that stream time and timestamps start at zero on each
		// controller thread.
		running = true;
		sampleRate = SAMPLE_RATE;
		sampleCount = 0;
		encodedSamples = 0;
		
		int bufferSize = BufferSize();
		// micbuffer queues raw microphone samples, and playbackBuffer queues frames just played
		// for use as the echo reference.
		SampleBuffer micbuffer = new SampleBuffer(bufferSize * 100);
		SampleBuffer playbackBuffer = new SampleBuffer(bufferSize * 100);
		// bufferSize is in bytes, so half of it is the number of 16-bit samples per read.
		short[] samples = new short[bufferSize / 2];
		byte[] totalBytes = new byte[frameSize * 2];
		short[] feederSamples = new short[frameSize * 2];
		byte[] ecAudioData = new byte[frameSize * 2];
		short[] micFrame = new short[frameSize];
		short[] farEndFrame = new short[frameSize];
		short[] cancelledFrame = new short[frameSize];
		Log.d(logTag, "BufferSize: " + bufferSize);
		
		// The feeder shares feederSamples as its scratch array and exits once running becomes
		// false.
		new Thread(new PlaybackFeeder(this, feederSamples)).start();
		
		while (running) { // todo add check to see if either playback or
												// recording enabled
			if (recording) {
				int amt = audioRecord.read(samples, 0, bufferSize / 2);
				sampleCount += amt;
				// In seconds, with their fraction: 12000 samples at 8000 Hz gives 1.5.
				streamTime = (double) sampleCount / sampleRate;

				if (amt > 0) {
					micbuffer.write(samples, amt);
					// Frames are taken only while more than one frame is queued, so up to 160
					// samples wait for the next read.
					while (micbuffer.available() > frameSize) {
						micbuffer.read(micFrame, frameSize);

						if (playing) {
							writePlayback(playbackBuffer);
							if (mode == PlaybackMode.AEC) {
								// 160 * 0.01 = 1.6, so two queued reference samples are enough for
								// the cancellation path. With fewer, the raw microphone frame is
								// sent.
								if (playbackBuffer.available() >= frameSize * minFarEndRatio) {
									playbackBuffer.read(farEndFrame);
									try {
										aec.farendBuffer(farEndFrame, frameSize);
										aec.echoCancellation(micFrame, null, cancelledFrame,
												(short) frameSize,
												(short) echoDelay);
									} catch (Exception e) {
										e.printStackTrace();
									}
									// Packs the 160 samples as little-endian 16-bit PCM into the
									// 320 bytes of ecAudioData.
									ByteBuffer.wrap(ecAudioData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(cancelledFrame);
								} else {
									ByteBuffer.wrap(ecAudioData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(micFrame);
								}
							} else {
								ByteBuffer.wrap(ecAudioData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(micFrame);
							}

						} else {
							ByteBuffer.wrap(ecAudioData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(micFrame);
						}
						try {
							if (encodedOutput) {
							  if (recordingStream.getAudioSource() != null) {
							    recordingStream.getAudioSource().processData(totalBytes, streamTime);
							  }
							  encodeAndQueue(totalBytes);
							} else {
							  if (recordingStream.getAudioSource() != null) {
							    recordingStream.getAudioSource().processData(ecAudioData, streamTime);
							  }
							  encodeAndQueue(ecAudioData);
							}
						} catch (IllegalStateException ise) {
							Log.d(logTag, "Failed to encode");
						}
					}

				}

			} else if (playing) {								
				writePlayback(playbackBuffer);
			}

			// loop occurs every 5ms to try and keep up with audio buffer
			try {
				Thread.sleep(5);
			} catch (Exception e) {
			}

		}
		// Reached only after StopController. It frees the recorder first, then the track, then the
		// encoder.
		StopRecording();
		StopPlayback();
		
		if (encoder != null) {
		  encoder.stop();
		  encoder.release();
	    encoder = null;
		}

	}
	
	/**
	 * Copies the channel count and the current sampleRate into the track clock. sampleRate stays 0
	 * until run or initRecorder sets it.
	 */
	@Override
	public void setSDPTrack(SDPTrack sdpTrack) {
    this.sdpTrack = sdpTrack;
    sdpTrack.clock.channels = String.valueOf(sdpChannels);
    Log.d(logTag, "Setting sample rate for audio track to " + sampleRate + " " + sdpChannels);
    sdpTrack.clock.rate = String.valueOf(sampleRate);
	}
	
	public static enum PlaybackMode {
    AEC,
    STANDARD,
	}

	/**
	 * Ring buffer of 16 bit samples.
	 */
	static class SampleBuffer {
		/**
		 * Fixed-size circular store in which count is the number of unread samples, and writePos
		 * and readPos wrap to 0 at data.length.
		 */
		short[] data;
		int writePos = 0, readPos = 0, count = 0;
		
		public SampleBuffer() {
			data = new short[8192];
		}
		
		public SampleBuffer(int length) {
			data = new short[length];
		}
		
		public int available() {
			synchronized (this) {
				return count;
			}
		}

		/**
		 * Moves the read position back so that samples already read become readable again,
		 * wrapping below 0 to the array end. With length 10 and readPos 2, rewinding 5 sets
		 * readPos to 7 and adds 5 to count. This works only while those slots have not been
		 * overwritten.
		 */
		int rewind(int sampleCount) {
			synchronized (this) {
				Log.d("SampleBuffer", "Rewinding shorts: " + sampleCount + " " + freeSpace());
				if (sampleCount > freeSpace()) {
					Log.d("SampleBuffer", "not enough size to rewind! " + sampleCount + " " + freeSpace());
					return -1;
				} else {			
					int head = Math.min(sampleCount, readPos);
					int tail = sampleCount - head;
	
					if (head > 0) {
						readPos -= head;
						count += head;
					}
					
					if (tail > 0) {
						readPos = data.length - tail;
						count += tail;
					}
				}
				
				return sampleCount;				
			}
		}

		int write(short[] inData) {
			return write(inData, inData.length);
		}
		
		/**
		 * A write that does not fully fit is refused with -1 and copies nothing. Otherwise it
		 * fills to the array end and wraps: with length 10 and writePos 8, writing 5 copies 2 then
		 * 3 and leaves writePos at 3.
		 */
		int write(short[] inData, int sampleCount) {
			synchronized (this) {
				if (sampleCount > freeSpace()) {
					Log.d("SampleBuffer", "No room in buffer!");
					return -1;
				} else {			
					int head = Math.min(sampleCount, data.length - writePos);
					int tail = sampleCount - head;
	
					if (head > 0) {
						System.arraycopy(inData, 0, data, writePos, head);
						writePos += head;
						count += head;
					}
					
					if (tail > 0) {
						System.arraycopy(inData, head, data, 0, tail);
						writePos = tail;
						count += tail;
					}
				}			
				return sampleCount;
			}
		}

		int freeSpace() {
			synchronized (this) {
				return data.length - count;
			}
		}

		int read(short[] outData) {
			return read(outData, outData.length);
		}
		
		/**
		 * Asking for more than count returns -1 and leaves outData untouched. Otherwise it copies
		 * up to the array end and continues from index 0.
		 */
		int read(short[] outData, int sampleCount) {
			synchronized (this) {
				if (sampleCount > count) {
					Log.d("SampleBuffer", "unable to read this many shorts!");
					return -1;
				} else {
					int head = Math.min(sampleCount, data.length - readPos);
					int tail = sampleCount - head;
	
					if (head > 0) {
						System.arraycopy(data, readPos, outData, 0, head);
						count -= head;
						readPos += head;
					}
					
					if (tail > 0) {
						System.arraycopy(data, 0, outData, head, tail);
						count -= tail;
						readPos = tail;
					}
				}			
				return sampleCount;
			}
		}
	}

}
