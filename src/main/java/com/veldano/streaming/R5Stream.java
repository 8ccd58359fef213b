/*
 * Wraps a native streaming library, loaded when the class initialises, to publish or play a named
 * stream over an R5Connection. publish stores the record type and name, starts the publisher
 * preview and launches a MetaDataSender thread. play starts audio playback and a native stream
 * built without a session description. onConfigurationStatus and onRPCCallback take status codes
 * and named remote calls and turn them into listener events, the network-ready flag and reflective
 * calls on client. write packs media into an interleaved frame for the native queue, and stop
 * tears everything down and returns the stream to Idle so it can be reused.
 */
package com.veldano.streaming;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.SurfaceView;

import com.veldano.streaming.config.R5Configuration;
import com.veldano.streaming.core.SDPTrack;
import com.veldano.streaming.core.SessionDescription;
import com.veldano.streaming.core.io.object.AmfEncoder;
import com.veldano.streaming.core.io.object.AmfNumber;
import com.veldano.streaming.core.io.object.AmfObject;
import com.veldano.streaming.core.RtmpMessage;
import com.veldano.streaming.event.R5ConnectionEvent;
import com.veldano.streaming.event.R5ConnectionListener;
import com.veldano.streaming.event.R5RemoteCallContainer;
import com.veldano.streaming.media.IDataSource;
import com.veldano.streaming.media.R5AudioController;
import com.veldano.streaming.source.R5Microphone;
import com.veldano.streaming.source.R5Publisher;
import com.veldano.streaming.source.R5VideoSource;

import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.IntBuffer;

public class R5Stream {

    /**
     * Values for the native setLogLevel; they are public and not final, so any caller can reassign
     * them.
     */
    public static int LOG_LEVEL_DEBUG = 0;
    public static int LOG_LEVEL_INFO = 1;
    public static int LOG_LEVEL_WARN = 2;
    public static int LOG_LEVEL_ERROR = 3;

    /**
     * Starts as Idle, publish and play switch it, and stop resets it; getStreamImage and stop both
     * branch on it.
     */
    public enum StreamMode {
        Idle,
        Susbscribe,
        Publish
    }

    /**
     * publish maps Record and Append to "record" and "append", and any other value, null included,
     * to "live".
     */
    public enum RecordType {
        Record,
        Append,
        Live
    }

    /**
     * Snapshot of the connection's configuration plus one RTSP SETUP request per session track,
     * handed to the native configureConnection and startStream.
     */
    public static class StreamConfiguration {

        public String domain;
        public int port;
        public String context_path;
        public String stream_name;
        public double buffer_time;
        public String[] setups;
        public String sdp_body;
        public String record_type;
        public String parameters;

        public int sample_rate;

        public StreamConfiguration(SessionDescription sdp, R5Stream stream) {
            R5Configuration configuration = stream.connection.getConfiguration();
            this.domain = configuration.getHost();
            this.port = configuration.getPort();
            this.context_path = configuration.getContextName();
            this.stream_name = configuration.getStreamName();
            this.buffer_time = configuration.getBufferTime();
            this.parameters = configuration.getParameters();
            this.sample_rate = R5AudioController.SAMPLE_RATE;

            // Keeps the field non-null when the configuration has no parameters.
            if (parameters == null) {
                parameters = "";
            }

            // On this path record_type stays null, since only the else branch sets it.
            if (sdp != null) {
                Log.d("R5Stream", "Setting sdp");
                setups = new String[sdp.tracks.size()];

                this.sdp_body = sdp.toString();

                int index = 0;
                int channel = 0;
                // Each track takes two interleaved channels (RTP and RTCP)
                for (SDPTrack track: sdp.tracks) {
                    // Example: with two tracks, the first gets channels 0-1 and the second 2-3.
                    track.rtpChannel = channel++;
                    track.rtcpChannel = channel++;
                    // Only the first control entry is used, and a track with no controls throws
                    // here.
                    String control = track.controls.get(0);
                    // The URL joins host, context path, stream name and control with slashes, for
                    // example "interleaved=0-1" for the first track.
                    setups[index++] = "SETUP rtsp://" + this.domain + "/" + this.context_path + "/" + this.stream_name + "/" + control + " RTSP/1.0\r\nTransport: rtp/avp/tcp; interleaved=" + track.rtpChannel + "-" + track.rtcpChannel + "\r\n\r\n";
                }
            }
            else {
                // No session description, so there are no tracks to set up
                this.record_type = "live";
                this.sdp_body = "";
                this.setups = new String[0];
            }
        }
    }

    /**
     * Kept for getVideoSource, which getStreamImage uses to read preview frames outside subscribe
     * mode.
     */
    private R5VideoSource videoSource;

    protected long nativeHandle;
    protected R5Microphone mic;

    protected R5Publisher publisher;
    public R5Connection connection;
    public Object client;

    private StreamMode streamMode = StreamMode.Idle;

    protected R5ConnectionListener listener;

    /**
     * Blocks a second publish or play, keeps the MetaDataSender loop alive, and is cleared by
     * stop.
     */
    protected boolean _streamInUse = false;
    /**
     * Set true on CONNECTED and false on DISCONNECTED by onConfigurationStatus; metadata is only
     * sent while it is true.
     */
    protected boolean _networkIsReady;

    public native void configureConnection(StreamConfiguration stream_config, String sessionId);
    protected native void startStream(StreamConfiguration stream_config);
    protected native void startPublish(String record_type);
    private native void stopStream();
    public native void setLogLevel(int log_level);
    public native void send(R5RemoteCallContainer container);
    public native int getScaleMode();
    public native void setScaleMode(int scaleType);

    protected native void getR5Stats(R5Stats stats);
    protected native byte[] getStreamImageBytes(BitmapInfo image_info);
    public native double getBufferedTime();
    public native String getDebugInfo();

    public native void queue_payload(byte[] data, int type);

    public native int getAudioSamples(short[] buffer, int start_index);
    public native void on_surface_created();
    public native void on_surface_changed(int width, int height);
    public native void on_draw_frame();

    static {
        // If the library cannot be loaded, the class fails to initialise and none of the native
        // methods can be used.
        System.loadLibrary("red5streaming");
    }

    /**
     * Links the connection back to this stream, so a second stream built on the same connection
     * replaces that link.
     */
    public R5Stream(R5Connection connection) {
        this.connection = connection;
        this.connection.stream = this;
        this.publisher = new R5Publisher(this);
    }

    /**
     * Maps a status code to an event and updates the network flag before the listener sees it. The
     * listener is told even if the code above fails.
     */
    protected void onConfigurationStatus(int status, String connMessage) {

        R5ConnectionEvent connectionEvent = R5ConnectionEvent.getEventFromCode(status);
        try {
            if (connectionEvent == R5ConnectionEvent.CONNECTED) {
                _networkIsReady = true;
            }
            else if (connectionEvent == R5ConnectionEvent.DISCONNECTED) {
                _networkIsReady = false;
            }
            else if (connectionEvent == null) {
                // Codes with no matching event fall back to ERROR, the event for code 4. The
                // message is then attached to that event.
                connectionEvent = R5ConnectionEvent.ERROR;
            }
            connectionEvent.message = connMessage;
        }
        catch (Exception ex) {
            Log.d("R5Stream", "Connection event error");
        }

        if (this.listener != null) {
            this.listener.onConnectionEvent(connectionEvent);
        }
    }
    protected void onStreamEvent(int status) {
        if (this.listener != null) {

        }
    }

    /**
     * Looks up a public method on client that has this name and one String parameter, then calls
     * it with params. A missing method, or one that throws, ends up in the catch and is only
     * logged.
     */
    protected void onRPCCallback(String method, String params) {
        if (this.client == null) {
            Log.d("R5Stream", "No client set for callback " + method);
            return;
        }
        Log.d("R5Stream", "Received callback from JNI - " + method + " | " + params);
        try {
            Method m = this.client.getClass().getMethod(method, String.class);
            if (m != null) {
                m.invoke(this.client, params);
            }
            else {
                Log.d("R5Stream", "Unable to find method with name " + method + " with 1 string param on client");
            }

        }
        catch (Exception ex){
            Log.d("R5Stream", "Failed to call method with error: " + ex.getMessage());
        }
    }


    /**
     * The record type and name are stored before the preview starts. The flag is set before the
     * thread starts so that MetaDataSender's loop sees true and does not exit at once.
     */
    public void publish(String name, RecordType recordType) {

        if (_streamInUse) {
            Log.d("R5Stream", "Stream already in use");
            return;
        }

        streamMode = StreamMode.Publish;

        if (recordType == RecordType.Record) {
            publisher.record_type = "record";
        }
        else if (recordType == RecordType.Append) {
            publisher.record_type = "append";
        }
        else {
            publisher.record_type = "live";
        }
        connection.getConfiguration().setStreamName(name);
        publisher.startPreview(this);
        _streamInUse = true;
        // Each publish starts a new thread, which ends after stop clears the flag.
        Thread msg_thread = new Thread(new MetaDataSender(this));
        msg_thread.start();

    }

    /**
     * Starts audio playback first, then builds a configuration with no session description, so it
     * has no SETUP requests and uses "live", and starts the native stream with it.
     */
    public void play(String name) {
        Log.d("R5Stream", ">> play()");
        if (_streamInUse) {
            Log.d("R5Stream", "Stream already in use");
            return;
        }
        R5AudioController.getInstance().StartPlayback(this);
        streamMode = StreamMode.Susbscribe;
        Log.d("R5Stream", "Setting config");
        connection.getConfiguration().setStreamName(name);
        Log.d("R5Stream", "setup the configuration");

        _streamInUse = true;

        StreamConfiguration config = new StreamConfiguration(null, this);
        this.startStream(config);

    }

    public R5Microphone getAudioSource() {
        return this.mic;
    }

    public void attachMic(R5Microphone mic) {
        this.mic = mic;
        publisher.attachStream(this);
    }

    /**
     * Copies the camera's bitrate, frame rate and key-frame rate into the publisher's encoder
     * settings.
     */
    public void attachCamera(R5VideoSource source) {
        this.videoSource = source;
        publisher.attachCamera(source);
        publisher.setBitsPerSecond(source.getBitrate());
        publisher.setFrameRate(source.getFramerate());
        publisher.setKeyFrameInterval(source.getKeyFramerate());
    }

    public R5VideoSource getVideoSource() {
        return this.videoSource;
    }


    public boolean getNetworkIsReady() {
        return this._networkIsReady;
    }

    /**
     * Always returns an object; if the native fill throws, its fields keep their default zeros.
     */
    public R5Stats getStats() {
        R5Stats stats = new R5Stats();
        try {
            getR5Stats(stats);
        }
        catch (Exception ex) {
            Log.e("R5Stream", "Failed to get stats");
        }
        return stats;
    }

    public StreamMode getStreamMode() {
        return this.streamMode;
    }

    /**
     * In subscribe mode it pulls the current frame from native code. Otherwise it converts the
     * attached camera's last preview frame. It returns null when neither applies.
     */
    public Bitmap getStreamImage() {
        Bitmap image = null;
        if (this.streamMode == StreamMode.Susbscribe) {

            BitmapInfo image_info = new BitmapInfo();
            byte[] rgb = getStreamImageBytes(image_info);

            // Example: a 640x480 frame arrives as 1,228,800 bytes and becomes 307,200 pixels;
            // createBitmap throws if this is fewer than width*height.
            int[] pixels = new int[rgb.length / 4];

           // Convert from 4-byte pixels, ignoring the fourth byte
           for (int i = 0; i < rgb.length / 4; i++) {
             int red = rgb[i * 4] & 0xFF;
             int green = rgb[i * 4 + 1] & 0xFF;
             int blue = rgb[i * 4 + 2] & 0xFF;

             pixels[i] = Color.rgb(red, green, blue);
           }

           image = Bitmap.createBitmap(pixels, image_info.width, image_info.height, Bitmap.Config.ARGB_8888);
        }
        else if (this.getVideoSource() != null) {
            int w = this.getVideoSource().getWidth();
            int h = this.getVideoSource().getHeight();

            // The converted frame has the same length as the source, w*h*3/2 bytes for 4:2:0 data.
            byte[] yuv = new byte[this.getVideoSource().lastFrame.length];
            R5VideoSource.YV12toYUV420PackedSemiPlanar(this.getVideoSource().lastFrame, yuv, w, h);

            image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

            // Chroma starts after the w*h luma bytes, and each w-byte chroma row serves two luma
            // rows and two columns per byte pair.
            int uv_offset = w * h;
            int r = 0, g = 0, b = 0;
            float y1192 = 0;
            int y_value, u_value, v_value;

            IntBuffer dst = IntBuffer.allocate(w * h);
            dst.position(0);

            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    y_value = (yuv[y * w + x] & 0xFF);

                    int uv_x = (x / 2);
                    int uv_y = (y / 2);

                    // Example: x=5, y=3 gives uv_x=2 and uv_y=1, so the pair sits at uv_offset+w+4
                    // and uv_offset+w+5. Both bytes are centred by subtracting 128.
                    v_value = (yuv[uv_offset + uv_x * 2 + (uv_y * w)] & 0xFF) - 128;
                    u_value = (yuv[uv_offset + uv_x * 2 + 1 + (uv_y * w)] & 0xFF) - 128;

                    y1192 = 1.164f * y_value - 16;

                    r = (int) (y1192 + 1.596f * u_value);
                    g = (int) (y1192 - 0.813f * u_value - 0.391f * v_value);
                    b = (int) (y1192 + 2.018f * v_value);

                    // The weighted sums can fall outside 0..255, so each channel is clamped before
                    // packing.
                    if (b < 0) b = 0;
                    else if (b > 255) b = 255;

                    if (g < 0) g = 0;
                    else if (g > 255) g = 255;

                    if (r < 0) r = 0;
                    else if (r > 255) r = 255;

                    // Alpha is fixed at 255, red goes in the low byte and blue in bits 16-23.
                    dst.put(0xff << 24 | b << 16 | g << 8 | r);
                }
            }
            // Resets the position to 0 with the limit at w*h, so the copy reads every value from
            // the start instead of from the end.
            dst.flip();
            image.copyPixelsFromBuffer(dst);
        }
        return image;
    }

    /**
     * Only one listener is kept, and setting another replaces it.
     */
    public void setListener(R5ConnectionListener listener) {
        this.listener = listener;
    }

    public void removeListener() {
        this.listener = null;
    }

    public void setView(SurfaceView view) {
        publisher.setSurfaceView(view);
    }

    /**
     * Closes the codec, stops playback or recording to match the mode, then stops the native
     * stream. Mode and flag are reset even if the native stop throws, so publish or play can run
     * again and MetaDataSender exits after its next sleep.
     */
    public void stop() {

        if (this.publisher != null) {
            this.publisher.closeCodec();
        }

        if (this.streamMode == StreamMode.Susbscribe) {
            R5AudioController.getInstance().StopPlayback();
        }
        else if (this.streamMode == StreamMode.Publish) {
            R5AudioController.getInstance().StopRecording();
        }

        try {
            this.stopStream();
        }
        catch (Exception ex) {
            Log.e("R5Stream", "Failed to stop cleanly");
            ex.printStackTrace();
        }

        this.streamMode = StreamMode.Idle;
        _streamInUse = false;
    }

    /**
     * Synchronized so that writes from different sources are built and queued one at a time.
     */
    public synchronized void write(IDataSource src, byte[] data, int startPos, int endPos, long rtpTime, int guessedSize) {
        RtmpMessage msg = new RtmpMessage();
        SDPTrack track = src.getSDPTrack();
        msg.csrcCount = 0;
        msg.padding = false;
        msg.extension = false;
        msg.marker = false;
        msg.payloadType = AmfEncoder.forValue(track.media.format);
        msg.profile = 0;

        // Sequence, source and source id are fixed for every message; only the timestamp comes
        // from the caller.
        msg.sequence = new AmfObject(0x0);
        msg.source = new AmfNumber(0x0);
        msg.sourceId = "12345678";
        msg.timestamp = new AmfNumber(rtpTime);
        // Bytes startPos through endPos-1 are copied. An end below startPos makes the array size
        // negative and throws.
        msg.payload = new byte[endPos - startPos];

        System.arraycopy(data, startPos, msg.payload, 0, msg.payload.length);

        // Uses the whole backing array of the encoded buffer.
        byte[] payload = msg.toBuffer().array();
        // Interleaved frame header: '$', channel, 16-bit length
        byte[] rtpFrame = new byte[4+payload.length];
        rtpFrame[0] = 0x24;
        // The channel is the one given to this track when the StreamConfiguration was built.
        rtpFrame[1] = (byte) track.rtpChannel;
        // Big-endian length of the payload plus 12. Example: a 1000-byte payload gives 1012, which
        // is 0x03 then 0xF4; only the low 16 bits fit.
        rtpFrame[2] = (byte) (((msg.payload.length + 12) >> 8) & 0xff);
        rtpFrame[3] = (byte) ((msg.payload.length + 12) & 0xff);
        System.arraycopy(payload, 0, rtpFrame, 4, payload.length);
        try {
            // guessedSize is passed as queue_payload's type argument, and a failure drops the
            // frame with only a log.
            this.queue_payload(rtpFrame, guessedSize);
        }
        catch (Exception ex) {
            Log.e("R5Stream", "Failed to queue payload");
            ex.printStackTrace();
        }
    }

    /**
     * Filled in place by the native getR5Stats.
     */
    public static class R5Stats {

        public long pkts_received;
        public long pkts_sent;
        public long socket_queue_size;
        public float bitrate_received_smoothed;
        public float bitrate_sent_smoothed;
        public float buffered_time;
        public int nb_audio_frames;
        public int nb_video_frames;
        public int subscribe_queue_size;
        public float subscribe_bitrate;
        public float subscribe_latency;
        public long publish_pkts_dropped;
        public float publish_bitrate;
        public long total_bytes_received;
        public long total_bytes_sent;

        public long pkts_audio_dropped;
        public long pkts_video_dropped;
    }


    /**
     * Width and height are set by the native getStreamImageBytes and used to size the
     * subscribe-mode bitmap.
     */
    protected static class BitmapInfo {

        protected int width;
        protected int height;

    }

}
