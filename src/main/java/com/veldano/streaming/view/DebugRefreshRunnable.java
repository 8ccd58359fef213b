package com.veldano.streaming.view;

import android.graphics.Color;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.veldano.streaming.R5Stream;

/**
 * Adds and removes child views, so it must run on the view's UI thread.
 */
class DebugRefreshRunnable implements Runnable
{
	final ViewRefreshTask task;
	DebugRefreshRunnable(ViewRefreshTask task)
	{
		this.task = task;
	}
	@Override
	public void run()
	{
		// display debug info
		
		// Check if a stream is attached to this view
	   	if (task.view.stream != null)
    	{
	   		// if we are in subscriber mode, make sure that our GLSurface to display content has been initialized
	   		if (task.view.stream.getStreamMode() == R5Stream.StreamMode.Susbscribe &&
	   			task.view.glView == null)
	   		{
	   			// The GL view is created lazily on the first tick that sees a subscribing stream.
	   			task.view.initGLView();
	   		}
    		
    		if (task.view.debugEnabled)
    		{
	    		// Stays empty if getDebugInfo throws, so the overlay then shows blank text.
	    		String debugInfo = "";
	    		try {
	    			debugInfo = task.view.stream.getDebugInfo();
	    		}
	    		catch (Exception e) {
	    			Log.e("R5VideoView", "Failed to get debug info");
	    			e.printStackTrace();
	    		}
	    		
	    		// check if we have a textview running
	    		if (task.view.debugTextView == null)
	    		{
	        		// Created on the first tick with debug on. It is added last and full size, so
	        		// it covers the video.
	        		task.view.debugTextView = new TextView(task.parent.getContext());
	        		
	        		task.view.debugTextView.setTextColor(Color.WHITE);
	        		
	        		// Alpha 70 of 255 gives a translucent black behind the white text.
	        		task.view.debugTextView.setBackgroundColor(Color.argb(70,0,0,0));  
	        		
	                // add it to the view
	                task.view.addView(task.view.debugTextView,FrameLayout.LayoutParams.MATCH_PARENT);	 
	    		}
	    		
	    		//refresh the view
	    		task.view.debugTextView.setText(debugInfo);
    		}
    		// debug is off..
    		else
    		{
    			// we have the textView up, but no longer want to display
    			if (task.view.debugTextView != null)
    			{
    				task.view.removeView(task.view.debugTextView);
    				// Nulled so that turning debug on again creates and adds a new text view.
    				task.view.debugTextView = null;
    			}
    		}
    	}
	}
}
