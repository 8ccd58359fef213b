/*
 * Runs on the main looper to attach the playback stream, build the audio track and start the
 * controller thread if it is not running.
 */
package com.veldano.streaming.media;

import com.veldano.streaming.R5Stream;

class PlaybackStarter implements Runnable {

  final R5AudioController controller;
  final R5Stream stream;
  
  PlaybackStarter(R5AudioController controller, R5Stream stream) {
    this.controller = controller;
    this.stream = stream;
  }
  
  public void run() {
    controller.playbackStream = stream;
    controller.initPlayback();
    // Set only after initPlayback, because the controller loop writes to the track whenever
    // playing is true.
    R5AudioController.playing = true;
    if (!R5AudioController.isControllerRunning()) controller.StartController();
  }
  
}
