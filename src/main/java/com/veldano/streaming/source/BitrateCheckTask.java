package com.veldano.streaming.source;

class BitrateCheckTask implements Runnable {

	final R5AdaptiveBitrateController controller;

	BitrateCheckTask(R5AdaptiveBitrateController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.adjustBitrate();
	}
}
