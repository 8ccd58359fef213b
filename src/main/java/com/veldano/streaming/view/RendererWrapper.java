/*
 * Forwards GLSurfaceView rendering callbacks to an attached stream, and only clears the frame
 * while no stream is attached. The last surface size is cached, so attachStream can replay the
 * created and size callbacks to a stream attached after the surface already exists.
 */
package com.veldano.streaming.view;

import android.opengl.GLSurfaceView;

import com.veldano.streaming.R5Stream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class RendererWrapper implements GLSurfaceView.Renderer {
	protected R5Stream stream = null;
	public boolean debugView = false;
	
	// we store width/height in case of stream attached late
	protected int width,height;
	
	public RendererWrapper() {

	}
	
	public void attachStream(R5Stream who)
	{
		stream = who;
		//if stream is present, call onSurfaceChanged/onSurfaceCreated methods
		if (stream != null) {
			stream.on_surface_created();
			// Before the first onSurfaceChanged, width and height are still 0, so a stream
			// attached that early gets a 0 by 0 size until the surface reports its real one.
			stream.on_surface_changed(width, height);
		}
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {
		if (stream != null) {
			stream.on_draw_frame();
		}
		else {
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		this.width = width;
		this.height = height;
		if (stream != null) {
			stream.on_surface_changed(width, height);
		}
        gl.glViewport(0, 0, width, height);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		if (stream != null) {
			stream.on_surface_created();
		}
	}
}
