/*
 * Runs a video call screen that publishes the camera and microphone under a persisted stream id,
 * while a second stream waits to play whichever stream the server names. onStart checks the
 * network and, once online, builds both streams. The first CONNECTED event starts a thread that
 * asks the server every 2 s for the stream to play; R5GetLiveStreams then starts playback or ends
 * the screen through a main-thread Handler. A second thread posts a network check every 4 s, which
 * tears the call down when offline and rebuilds it when the network returns. onStop stops both
 * streams, the camera, the polling and the looping connection sound.
 */
package ru.solravan.miramedialive;

import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.veldano.streaming.R5Connection;
import com.veldano.streaming.R5Stream;
import com.veldano.streaming.R5StreamProtocol;
import com.veldano.streaming.config.R5Configuration;
import com.veldano.streaming.event.R5ConnectionEvent;
import com.veldano.streaming.event.R5ConnectionListener;
import com.veldano.streaming.event.R5RemoteCallContainer;
import com.veldano.streaming.source.R5Camera;
import com.veldano.streaming.source.R5Microphone;
import com.veldano.streaming.view.R5VideoView;

import java.util.HashMap;
import java.util.UUID;

public class CallActivity extends AppCompatActivity implements View.OnClickListener, R5ConnectionListener {

    FrameLayout frameLayout;
    FrameLayout frameLayoutConnection;
    Button btnCameraReverse;
    Button btnDoCheckInternet;
    Button btnDoEndCall;
    Button btnDoStartPublish;
    Button btnDoStopPublish;
    Button btnDoHideVideoPublisher;

    FrameLayout frameLayoutCheckInternet;

    R5VideoView r5VideoView;
    private SurfaceView videoPublisher;

    private final String TAG = "CallActivity";

    MediaPlayer mediaPlayer;
    Thread subscribeThread;

    String SERVER_DOMAIN;
    String SERVER_CONTEXT;
    String USER_BASE_ID;
    /**
     * RTSP port used by every connection that getNewStream builds.
     */
    int SERVER_PORT = 8554;
    String STREAM_UID;
    int BITRATE_LOW = 128;
    int BITRATE_HI = 756;

    /**
     * Set by getNewStream(1); stopPublish releases and clears it.
     */
    protected Camera cam;
    protected R5Stream publish;
    protected R5Stream subscribe;

    /**
     * Set on the first CONNECTED event of a call, so that events from both streams start only one
     * polling thread; stopPublish clears it.
     */
    boolean hasPublished = false;
    /**
     * True once playback of a reported stream has started, so repeated polling results do not call
     * play again.
     */
    boolean hasSubscribed = false;
    boolean inReconnect = false;
    boolean isHidden = false;
    boolean isConnectInternet = false;
    boolean isStopped = false;
    boolean isFrontCamera = true;

    Handler networkHandler = new Handler();

    /**
     * Keeps the 4-second network polling loop alive; stopPublish turns it off and initPublish
     * turns it back on.
     */
    boolean isNetworkReconnectEnable = true;
    boolean connectionWasClosed = false;

    Thread testInternetThread;

    SharedPreferences sPref;
    /**
     * Message codes that R5GetLiveStreams sends to handler, so the UI work they trigger runs on
     * the handler's thread.
     */
    private static final int CONNECT_TO_OPERATOR = 10;
    private static final int DISCONNECT_TO_OPERATOR = 11;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_call);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must run before any stream is built, since getNewStream and initPublish read the server
        // settings and STREAM_UID it loads.
        initValues();

        videoPublisher = findViewById(R.id.video_publisher);
        r5VideoView = findViewById(R.id.video_operator);
        r5VideoView.setOnClickListener(this);

        btnDoEndCall = findViewById(R.id.btn_do_end_call);
        btnDoEndCall.setOnClickListener(this);

        btnCameraReverse = findViewById(R.id.btn_camera_reverse);
        btnCameraReverse.setOnClickListener(this);
        
        btnDoCheckInternet = findViewById(R.id.btn_do_check_internet);
        btnDoCheckInternet.setOnClickListener(this);

        btnDoStopPublish = findViewById(R.id.btn_do_stop_publish);
        btnDoStopPublish.setOnClickListener(this);

        btnDoStartPublish = findViewById(R.id.btn_do_start_publish);
        btnDoStartPublish.setOnClickListener(this);

        btnDoHideVideoPublisher = findViewById(R.id.btn_do_hide_video_publisher);
        btnDoHideVideoPublisher.setOnClickListener(this);

        frameLayoutConnection = findViewById(R.id.frameLayoutConnection);
        frameLayoutCheckInternet = findViewById(R.id.frameLayoutCheckInternet);

    }

    private TestInternetTask mTestInternetTask = null;

    private void testInternet() {
        // A fresh task each time, since an AsyncTask instance can run only once; the field keeps
        // the latest one so onStop can cancel it.
        mTestInternetTask = new TestInternetTask();
        mTestInternetTask.execute((Void) null);
    }

    private InitConnectionTask mInitConnectionTask = null;

    private void initConnection() {
        // As with testInternet, each call makes a new task; its result decides whether initPublish
        // runs.
        mInitConnectionTask = new InitConnectionTask();
        mInitConnectionTask.execute((Void) null);
    }

    private void initButtons() {

        // Online shows the hide-camera and end-call buttons; offline shows only the check-internet
        // button.
        if (isConnectInternet == true) {
            btnDoHideVideoPublisher.setVisibility(View.VISIBLE);
            btnDoCheckInternet.setVisibility(View.GONE);
            btnDoEndCall.setVisibility(View.VISIBLE);
        } else {
            btnDoHideVideoPublisher.setVisibility(View.GONE);
            btnDoCheckInternet.setVisibility(View.VISIBLE);
            btnDoEndCall.setVisibility(View.GONE);
        }

    }

    public void initPublish() {
        // Acts only when no call is built, so repeated successful network checks do not open a
        // second pair of streams.
        if (publish == null) {
            // Turns network polling back on after stopPublish; a polling thread that has already
            // exited is not restarted here, only onStart starts one.
            isNetworkReconnectEnable = true;
            // Type 0 builds the playing stream, with no camera or microphone attached.
            subscribe = getNewStream(0);
            // Both streams report connection events to this activity, so onConnectionEvent can
            // fire for either of them.
            subscribe.client = this;
            subscribe.setListener(this);
            r5VideoView.attachStream(subscribe);
            // getNewStream(1) also assigns cam, which startPreview below uses when there is one.
            publish = getNewStream(1);
            publish.setView(videoPublisher);
            publish.client = this;
            publish.setListener(this);
            // Publishes under the persisted STREAM_UID, the same id the polling thread sends to
            // the server.
            publish.publish(STREAM_UID, R5Stream.RecordType.Record);
            if (cam != null) {
                cam.startPreview();
            }

            // The looping connection sound plays until handler pauses it on CONNECT_TO_OPERATOR or
            // onStop releases the player.
            playSoundConnection();
        }
    }

    protected R5Stream getNewStream(int type) {
        // Every stream gets its own configuration and connection to the same server, port and
        // context.
        R5Configuration connConfig = new R5Configuration(R5StreamProtocol.RTSP, SERVER_DOMAIN, SERVER_PORT, SERVER_CONTEXT, 0.5f);
        R5Connection connection = new R5Connection(connConfig);
        R5Stream stream = new R5Stream(connection);
        stream.setLogLevel(R5Stream.LOG_LEVEL_DEBUG);
        // Only type 1 opens the camera and attaches media; any other type returns a bare stream.
        if (type == 1) {
            cam = openCamera();
            R5Microphone r5mic = new R5Microphone();
            stream.attachMic(r5mic);
            // Without a camera of the wanted facing, or with it busy, the microphone is published
            // alone.
            if (cam != null) {
                cam.setDisplayOrientation(90);

                // Video is published at 320 by 240 with BITRATE_LOW, which is 128.
                R5Camera r5camera = new R5Camera(cam, 320, 240);
                r5camera.setBitrate(BITRATE_LOW);
                r5camera.setOrientation(-90);
                stream.attachCamera(r5camera);
            }
        }
        return stream;
    }

    private void playSoundConnection() {
        try {
            // If the player is in a state where start is not allowed, the IllegalStateException is
            // printed and the call goes on without sound.
            mediaPlayer.start();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void stopSoundConnection() {
        try {
            mediaPlayer.pause();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {

        // Tapping the operator video and the hide button both toggle the self view; the check and
        // start buttons both rerun the network check.
        switch (v.getId()) {
            case R.id.video_operator:
            case R.id.btn_do_hide_video_publisher:
                toggleUserCamView();
                break;
            case R.id.btn_do_check_internet:
                initConnection();
                break;
            case R.id.btn_do_stop_publish:
                stopPublish();
                break;
            case R.id.btn_do_start_publish:
                initConnection();
                break;
            case R.id.btn_do_end_call:
                // Finishing leads to onStop, which tears the call down.
                finish();
                break;
            case R.id.btn_camera_reverse:
                cameraReverse();
                break;
            default:
                break;
        }
    }

    public void stopPublish() {

        // The camera is released before the streams stop, and cam is cleared so the next call
        // opens it afresh.
        if (cam != null) {
            cam.stopPreview();
            cam.release();
            cam = null;
        }

        if (publish != null) {
            publish.stop();
        }
        if (subscribe != null) {
            subscribe.stop();
        }

        // Clearing publish also ends the polling loop, whose condition reads it on each pass.
        subscribe = null;
        publish = null;

        if (subscribeThread != null) {
            // Interrupting ends the loop, during its sleep as well.
            subscribeThread.interrupt();
        }

        // These resets let the next call start a fresh polling thread on CONNECTED and play a
        // reported stream again, while network polling stays off until initPublish turns it back
        // on.
        hasPublished = false;
        hasSubscribed = false;
        isNetworkReconnectEnable = false;

        Log.d(TAG, "stopPublishing");
    }

    private void runSubscribe() {
        subscribeThread = new Thread(new Runnable() {
            @Override
            public void run() {


                while (!Thread.interrupted() && publish != null) {
                    try {
                        Thread.sleep(2000);
                        HashMap<String, String> message = new HashMap<String, String>();
                        message.put("publisher", STREAM_UID);
                        // Read once: stopPublish may clear publish at any moment.
                        R5Stream stream = publish;
                        if (stream != null) {
                            // The request carries the name getMaster, the callback name
                            // R5GetLiveStreams and a map holding this device's STREAM_UID under
                            // publisher.
                            stream.connection.call(new R5RemoteCallContainer("getMaster", "R5GetLiveStreams", message));
                        }
                        Log.d(TAG, "Send R5RemoteCallContainer");
                    } catch (InterruptedException ie) {
                        break;
                    }
                }
            }
        });
        Log.d(TAG, "Run subscribeThread");
        subscribeThread.start();
    }

    @Override
    public void onConnectionEvent(R5ConnectionEvent r5ConnectionEvent) {

        Log.d(TAG, "//////////////// CONNECTION_EVENT //////////////// " + r5ConnectionEvent.message + " CODE: " + String.valueOf(r5ConnectionEvent.value()));

        if (r5ConnectionEvent == R5ConnectionEvent.CONNECTED) {
            Log.d(TAG, "CONNECTED");

            // Only the first CONNECTED of a call starts polling; a second CONNECTED, such as one
            // from the other stream, only logs.
            if (!hasPublished) {
                runSubscribe();
                hasPublished = true;
            } else {
                Log.d(TAG, "Already Subscribed");
            }

        } else if (r5ConnectionEvent == R5ConnectionEvent.CLOSE) {
            Log.d(TAG, "CLOSE");

            // Only recorded here; InitConnectionTask resets it when its network check succeeds.
            connectionWasClosed = true;

        } else {
            Log.d(TAG, "R5ConnectionEvent is not 0, but is: " + String.valueOf(r5ConnectionEvent.value()));
        }
    }

    /**
     * Handles the stream name reported for this publisher. Example: the results defaultOperator,
     * op1, op1, defaultOperator lead to a log, then play of op1 with CONNECT_TO_OPERATOR, then a
     * log, then DISCONNECT_TO_OPERATOR, which finishes the activity.
     */
    public void R5GetLiveStreams(String result) {

        if (result != null) {
            try {
                if (!result.equals("defaultOperator") && !hasSubscribed) {

                    // Set before play, so if play throws, the catch below logs the error and later
                    // results are treated as already playing.
                    hasSubscribed = true;
                    handler.sendEmptyMessage(CONNECT_TO_OPERATOR);
                    subscribe.play(result);
                    Log.d(TAG, "Prepare play: " + result);

                } else if (!result.equals("defaultOperator") && hasSubscribed) {
                    Log.d(TAG, "Playing: " + result);

                } else if (result.equals("defaultOperator") && hasSubscribed) {
                    hasSubscribed = false;
                    handler.sendEmptyMessage(DISCONNECT_TO_OPERATOR);
                    Log.d(TAG, "Оператор завершил звонок: " + result);
                } else if (result.equals("defaultOperator") && !hasSubscribed) {
                    Log.d(TAG, "defaultOperator");

                } else {
                    Log.d(TAG, "Undefined play: " + result);
                }
            } catch (Exception e) {
                Log.d(TAG, "Recived message cannot be retrieved as a String " + e.getMessage());
            }
        }
    }


    /**
     * Created while the activity is constructed, so it is bound to the main thread's Looper and
     * its cases run there.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Log.d("OnConnectionEvent", String.valueOf(msg));
            switch (msg.what) {
                case CONNECT_TO_OPERATOR:
                    showToast("Соединено с оператором");
                    // Hides the connecting overlay that InitConnectionTask showed and pauses the
                    // waiting sound.
                    frameLayoutConnection.setVisibility(View.GONE);
                    stopSoundConnection();
                    break;
                case DISCONNECT_TO_OPERATOR:
                    cancelConnecting();
                    break;
                default:
                    break;
            }
        }
    };


    private void cancelConnecting() {
        showToast("Оператор завершил соединение");
        // Finishing runs onStop, which stops both streams and releases the player.
        finish();

    }

    public void showToast(String str) {
        Toast toast = Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }


    private void initValues() {
        sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The id is created once, as android- plus a random UUID, and saved so later launches
        // publish under the same id.
        STREAM_UID = sPref.getString("STREAM_UID", "");
        if (STREAM_UID == "") {
            STREAM_UID = "android-" + UUID.randomUUID().toString();
            saveValue("STREAM_UID", STREAM_UID);
        }

        // Missing server settings fall back to built-in defaults.
        SERVER_DOMAIN = sPref.getString("SERVER_DOMAIN", "192.168.1.100");
        SERVER_CONTEXT = sPref.getString("SERVER_CONTEXT", "miramedialive");

        USER_BASE_ID = sPref.getString("USER_BASE_ID", "");
    }
    private void saveValue(String key, String value) {
        sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString(key, value);
        // commit writes synchronously on the calling thread and returns whether it succeeded; that
        // result is ignored here.
        ed.commit();
    }
    private void saveValue(String key, boolean bool) {
        sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean(key, bool);
        ed.commit();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        // Mirrors onStart: everything built there is torn down here, and a new player is created
        // on the next start. A connection check still on its way is cancelled, so its result
        // starts nothing while the screen is stopped.
        if (mInitConnectionTask != null) {
            // cancel(true) makes onCancelled run instead of onPostExecute for a task that has not
            // finished, so a pending result cannot reach initPublish.
            mInitConnectionTask.cancel(true);
        }
        if (mTestInternetTask != null) {
            mTestInternetTask.cancel(true);
        }
        stopPublish();
        // Interrupting wakes the polling thread from its sleep before it posts a check; it then
        // exits because stopPublish above has already cleared isNetworkReconnectEnable.
        testInternetThread.interrupt();
        stopSoundConnection();
        mediaPlayer.release();
        mediaPlayer = null;
        super.onStop();
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        // This check's onPostExecute runs on the main thread after onStart returns, so the
        // mediaPlayer created below exists before initPublish plays it.
        initConnection();

        testInternetThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Every 4 s a network check is posted to the main thread. It stops once
                // isNetworkReconnectEnable turns false; a check posted just before rebuilds nothing.
                while (!Thread.interrupted() && isNetworkReconnectEnable == true) {
                    Log.d(TAG, "networkReconnectEnable");
                    try {
                        Thread.sleep(4000);
                        // AsyncTask.execute must be called on the main thread, so each check is
                        // posted through networkHandler, which is bound to that thread.
                        networkHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                testInternet();
                            }
                        });
                    } catch (Exception ex) {
                    }
                }
            }
        });
        testInternetThread.start();

        mediaPlayer = MediaPlayer.create(this, R.raw.sound_connection);
        // The sound loops until it is paused when the operator connects or released in onStop; 0.4
        // on both channels is 40 percent of full volume.
        mediaPlayer.setLooping(true);
        mediaPlayer.setVolume(0.4f, 0.4f);
    }

    public class InitConnectionTask extends AsyncTask<Void, Void, Boolean> {

        InitConnectionTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // A network that is connected or still connecting counts as online; no active network
            // means offline.
            ConnectivityManager cm = (ConnectivityManager) getSystemService(getApplicationContext().CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mTestInternetTask = null;

            // Offline shows the check-internet panel; online shows the connecting panel and builds
            // the call, which initPublish skips if one already exists.
            if (!success) {
                frameLayoutCheckInternet.setVisibility(View.VISIBLE);
                frameLayoutConnection.setVisibility(View.GONE);
                isConnectInternet = false;

            } else {
                frameLayoutCheckInternet.setVisibility(View.GONE);
                frameLayoutConnection.setVisibility(View.VISIBLE);
                isConnectInternet = true;
                connectionWasClosed = false;
                initPublish();
            }

            initButtons();

        }

        @Override
        protected void onCancelled() {
            mTestInternetTask = null;
            isConnectInternet = false;
            initButtons();
        }
    }

    public class TestInternetTask extends AsyncTask<Void, Void, Boolean> {

        TestInternetTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            ConnectivityManager cm = (ConnectivityManager) getSystemService(getApplicationContext().CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mTestInternetTask = null;

            // Example: the network drops during a call, so the call is torn down, stopPublish also
            // ends the 4-second polling, and initConnection then shows the check-internet panel,
            // whose button starts the call again.
            if (!success) {
                isConnectInternet = false;
                if (publish != null) {
                    stopPublish();
                }
                initConnection();

            } else {
                isConnectInternet = true;
                // The network is back and nothing is publishing, so the call is rebuilt, unless
                // stopPublish has turned network reconnect off since this check was posted.
                if (publish == null && isNetworkReconnectEnable) {
                    initConnection();
                }
            }


        }

        @Override
        protected void onCancelled() {
            mTestInternetTask = null;
            isConnectInternet = false;
            initButtons();
        }
    }

    /**
     * Opens a camera whose facing matches isFrontCamera, or returns null if none matches or
     * Camera.open throws. Example: with camera 0 facing back, camera 1 facing front and
     * isFrontCamera true, index 1 is opened.
     */
    protected Camera openCamera() {
        Camera cam = null;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.getCameraInfo(camIdx, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && isFrontCamera) {
                try {
                    cam = Camera.open(camIdx);
                } catch (RuntimeException e) {
                    Log.e(TAG, "Camera failed to open: " + e.getLocalizedMessage());
                }
            } else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK && isFrontCamera != true) {
                try {
                    cam = Camera.open(camIdx);
                } catch (RuntimeException e) {
                    Log.e(TAG, "Camera failed to open: " + e.getLocalizedMessage());
                }
            }
        }

        return cam;
    }

    /**
     * Switches the facing by rebuilding the whole call: both streams are stopped and recreated,
     * and initPublish turns network polling back on.
     */
    protected void cameraReverse() {
        stopPublish();
        isFrontCamera = (isFrontCamera) ? false : true;
        initPublish();
        initButtons();
    }

    /**
     * Hides the self view by moving it off screen to x = -999 and restores it at x = 20, so the
     * SurfaceView stays in the layout; the button label flips with it.
     */
    private void toggleUserCamView() {
        if (isHidden == true) {
            btnDoHideVideoPublisher.setText("Скрыть камеру");
            videoPublisher.setX(20);
            isHidden = false;
        } else if (isHidden == false) {
            btnDoHideVideoPublisher.setText("Показать камеру");
            videoPublisher.setX(-999);
            isHidden = true;
        }
    }

}
