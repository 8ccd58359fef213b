package com.veldano.streaming.media;

import android.util.Log;

/**
 * Sets up the recorder and starts the controller if it is not running.
 */
class RecordingStarter implements Runnable {

  final R5AudioController controller;
  final IDataSink sink;
  
  RecordingStarter(R5AudioController controller, IDataSink dataSink) {
    this.controller = controller;
    this.sink = dataSink;
  }
  
  public void run() {
    Log.d(R5AudioController.logTag, "StartRecording"); 
    // Set before initRecorder, because initRecorder calls audioCodecReady on this sink.
    R5AudioController.dataSink = sink;
    controller.initRecorder();      
    // Set only after initialisation, so the run loop never reads from an unopened recorder.
    R5AudioController.recording = true;
    if (!R5AudioController.isControllerRunning()) controller.StartController();
  }
  
}
