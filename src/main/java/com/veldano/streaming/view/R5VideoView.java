package com.veldano.streaming.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.veldano.streaming.R5Stream;

import java.util.Timer;

/** This class extends a <code>FrameLayout</code> and contains a <code>SurfaceView</code> that is handed to
 * the attached stream for display.
 * 
 * <p>
 * R5VideoView can also have a debug view on top of the video view that provides detailed info about 
 * the current playback.
 * 
 */
public class R5VideoView extends FrameLayout {
	private static final String LOG_TAG = "R5VideoView";
	TextView debugTextView;
	R5Stream stream;
	private Timer timer;
	private SurfaceView surfaceView;
	/**
	 * When showing a subscribed stream, glView is used for rendering.
	 */
	GLSurfaceView glView;

	private RendererWrapper renderer;
	boolean debugEnabled = false;

	public R5VideoView(Context context) {
        super(context);
        initSurfaceView();
    }
	
    public R5VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSurfaceView();
    }

	
	private void initSurfaceView()
    {
		// surface view that is handed to the attached stream
		surfaceView = new SurfaceView(getContext());
        addView(surfaceView, 
        		FrameLayout.LayoutParams.MATCH_PARENT);		
    }
	
    /**
     * Called from DebugRefreshRunnable only for a subscribing stream while glView is null, so it
     * runs at most once per view. The GL view is added after the surface view, so it is drawn on
     * top of it.
     */
    final void initGLView()
    {
    	glView = new GLSurfaceView(getContext());
    	glView.setEGLContextClientVersion(2);
    	// GLES 2 context with 8-bit red, green, blue and alpha, and no depth or stencil buffer.
    	glView.setEGLConfigChooser(8, 8, 8, 8, 0, 0);
    	
    	renderer = new RendererWrapper();
    	
      	// The renderer is set before attachStream, so the stream's surface callbacks fire with
      	// width and height still 0. The real size arrives later through onSurfaceChanged.
      	glView.setRenderer(renderer);
      	//pass reference to stream to renderer
      	renderer.attachStream(stream);
      	
        addView(glView, 
        		FrameLayout.LayoutParams.MATCH_PARENT);		

    }
    
    /**
     * Timer runs its task on its own thread. Cancelling the old timer first keeps a single refresh
     * task running per view.
     */
    private void startDebugTimer()
    {
    	// if we have a timer, we always cancel it and set a new one.
    	if (timer != null) {
    		timer.cancel();
    	}
        timer = new Timer();
 
        // Schedule ViewRefreshTask here. The interval is 250ms.
        timer.scheduleAtFixedRate(new ViewRefreshTask(this, this), 250, 250);
    }
	
	/**
	 * Attaches an {@link R5Stream} instance to this view and hands it the surface view
	 * of this R5VideoView. To remove the instance, call with null.
	 * 
	 * @param who
	 *            The stream instance for the view.
	 */
	public void attachStream(R5Stream who)
    {
    	stream = who;
    	
    	// renderer stays null until initGLView has run.
    	if (renderer != null) {
    		renderer.attachStream(stream);
    	}
    	
    	if (stream != null) {
    		//assign the surface view so stream can publish to this view
    		stream.setView(surfaceView);
    		// The timer starts on every non-null attach, even with debug off, because the refresh
    		// task also creates the GL view for subscribers.
    		startDebugTimer();
    	}
    	else {
    		if (timer != null) {
        		timer.cancel();
        	}
    		
    		// Cleared so the next attach starts a fresh timer.
    		this.timer = null; 
    	}
    	
    }
	
	/**
	 * If set to true, view will periodically update debug info while a stream
	 * is attached.
	 * 
	 * @param debugEnabled
	 *           Boolean ON or OFF
	 */
	public void showDebugView(boolean debugEnabled) {
		// Only read by the refresh task, so a change shows on the next 250 ms tick.
		this.debugEnabled = debugEnabled;
	}
}
