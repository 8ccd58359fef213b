package com.veldano.streaming.view;

import android.view.ViewGroup;

import java.util.TimerTask;

/**
 * Each tick posts a debug refresh to the view's UI thread.
 */
class ViewRefreshTask extends TimerTask {

	final R5VideoView view;
	final ViewGroup parent;

	ViewRefreshTask(R5VideoView view, ViewGroup parent) {
		this.view = view;
		this.parent = parent;
	}

	@Override
	public void run() {
		view.post(new DebugRefreshRunnable(this));
	}
}
