/*
 * Keeps the controller's playback ring buffer topped up on its own thread by pulling samples from
 * the playback stream, and exits when the controller's running flag clears.
 */
package com.veldano.streaming.media;

/**
 * For playing stream back reassures we attempt to read some amount of data for feed.
 */
class PlaybackFeeder implements Runnable {

  final R5AudioController controller;
  final short[] samples;
  
  PlaybackFeeder(R5AudioController controller, short[] samples) {
    this.controller = controller;
    this.samples = samples;
  }
  
  public void run() {
    while (R5AudioController.running) {
      // With the default 160-sample frame, a refill happens below 320 queued samples. Any
      // exception is ignored and the loop tries again.
      if (R5AudioController.playing && controller.buffer.available() < R5AudioController.frameSize * 2) {
        try {
          int amt = controller.playbackStream.getAudioSamples(samples, samples.length);
          if (amt > 0) controller.buffer.write(samples, amt);
          Thread.sleep(5);
        } catch (Exception e) {
        }
      } else {
        try {
          Thread.sleep(10);
        } catch (Exception e) {
        }
      }
    }   
  }
  
}
