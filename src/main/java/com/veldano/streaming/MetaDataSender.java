/*
 * Runs on its own thread while a stream is in use and, every two seconds, sends an "onMetaData"
 * remote call describing the publisher's media mode and video orientation. It reads the shared
 * _streamInUse and _networkIsReady flags that R5Stream sets, and stops looping once _streamInUse
 * is false after a sleep.
 */
package com.veldano.streaming;

import android.util.Log;

import com.veldano.streaming.event.R5RemoteCallContainer;

import java.util.HashMap;
import java.util.Map;

class MetaDataSender implements Runnable {

    final R5Stream stream;

    MetaDataSender(R5Stream stream) {
        this.stream = stream;
    }

    @Override
    public void run() {
        // The flag is tested at the end, so if the stream was stopped before this thread ran, the
        // body does nothing and the thread ends after one pass.
        do {
            if (this.stream._streamInUse) {
                if (this.stream._networkIsReady) {
                    boolean hasAudio = this.stream.publisher.audiosource != null;
                    boolean hasVideo = this.stream.publisher.videosource != null;
                    String mode = "Empty";

                    // Examples: audio only gives "Audio", both sources give "Video/Audio", and
                    // neither gives "Empty".
                    if (!hasVideo && hasAudio) {
                        mode = "Audio";
                    } else if (!hasAudio && hasVideo) {
                        mode = "Video";
                    } else if (!hasAudio && !hasVideo) {
                        mode = "Empty";
                    } else {
                        mode = "Video/Audio";
                    }

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("streamingMode", mode);
                    // Orientation is reported as 0 when no camera is attached.
                    if (hasVideo) params.put("orientation", String.valueOf(this.stream.publisher.videosource.getOrientation()));
                    else params.put("orientation", String.valueOf(0));

                    try {
                        // A failed send is only logged, and the next attempt comes on the
                        // following tick.
                        this.stream.send(new R5RemoteCallContainer("onMetaData", params));
                    } catch (Exception ex) {
                        Log.e("R5Stream", "Failed to send meta data");
                    }
                }
                try {
                    // An interrupted sleep is ignored, so a stop is noticed up to about two
                    // seconds late.
                    Thread.sleep(2000);
                } catch (Exception ex) {
                }
            }
        } while (this.stream._streamInUse);

    }
}
