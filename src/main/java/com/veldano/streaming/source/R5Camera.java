/*
 * Feeds camera preview frames to the encoder. initSource picks YV12 when the camera offers it,
 * chooses the largest supported preview size within the requested width and height, and allocates
 * two callback buffers plus one frame buffer sized for that frame. While encoding is on,
 * onPreviewFrame gives the camera back one buffer per frame, alternating between the two, then
 * converts the frame into frameBuffer and encodes it. The buffers exist only after initSource has
 * found a fitting size, so startEncoding and setCamera depend on it having run first.
 */
package com.veldano.streaming.source;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import com.veldano.streaming.media.R5AudioController;

import java.io.IOException;
import java.util.List;

/**
 * @see R5VideoSource
 */
@SuppressWarnings("deprecation")
public class R5Camera extends R5VideoSource implements Camera.PreviewCallback {
	private Camera camera;
	private byte[] callbackBufferA;
	private byte[] callbackBufferB;
	private byte[] frameBuffer;
	private SurfaceHolder previewHolder;
	private int frameCount = 0;
	private boolean encoding = false;
	Camera.Parameters parameters = null;
	
	public R5Camera(Camera cam, int preferedWidth, int preferedHeight) {
		super();
		camera = cam;
		this.width = preferedWidth;
		this.height = preferedHeight;
	}
	
	// Returns the largest supported preview size that fits within the given bounds
	public static Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters)
	{
		// Ties on area keep the size seen first, and null is returned when no size fits. For
		// example, bounds 700x500 with sizes 640x480 and 800x600 give 640x480.
		Camera.Size result = null;

		for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
			if (size.width <= width && size.height <= height) {
				if (result == null) {
					result = size;
				} 
				else {
					int resultArea = result.width * result.height;
					int newArea = size.width * size.height;

					if (newArea > resultArea) result = size;
				}
			}
		}
		if(result!=null){
			Log.d("Codec",result.width+"  X<->X  "+result.height);
		}
		return result;
	}

	public Camera getCamera() {
		return camera;
	}

	/** {@inheritDoc} */
	@Override
	protected void initSource() {
		if (camera != null) {
			camera.setPreviewCallbackWithBuffer(this);
			Camera.Parameters parameters = camera.getParameters();
			this.parameters = parameters;
			List < Integer > allFormats = parameters.getSupportedPreviewFormats();
			
			for (Integer ite : allFormats) {
				System.out.println("Format "+Integer.toString( ite, 16));
				if (ImageFormat.YV12 == ite) {
					setFrameType(ImageFormat.YV12);
					parameters.setPreviewFormat(ImageFormat.YV12);
					break;
				}
			}
			Camera.Size size = getBestPreviewSize(width, height, parameters);
			// When no size fits, nothing is applied, no buffers are allocated and width and height
			// keep the requested values.
			if (size != null) {
				Log.d("Codec","setting size from camera negotiation "+size.width+"  <->  "+size.height);
				parameters.setPreviewSize(size.width, size.height);
				camera.setParameters(parameters);
				// Re-reading keeps the stored parameters matching what the camera accepted.
				this.parameters = camera.getParameters();
				
				final int bitsPerPixel= ImageFormat.getBitsPerPixel(camera.getParameters().getPreviewFormat());
				// getBitsPerPixel returns bits, so each buffer holds frameBits/8 bytes. For
				// example, 640x480 at 12 bits per pixel gives 3686400 bits, or 460800 bytes.
				final int frameBits = size.width*size.height*bitsPerPixel;
				Log.d("Codec","bpp "+bitsPerPixel+" k "+frameBits+" vv"+frameBits/8);
				
				this.width = size.width;
				this.height = size.height;
				callbackBufferA = new byte[frameBits/8]; //camera frame byte size 
				callbackBufferB = new byte[frameBits/8]; //camera frame byte size 
				frameBuffer = new byte[frameBits/8]; // frame byte size  
				Log.d("Codec","Camera Configured with frame byte size of "+frameBits);
			}
		}
	}

	/**
	 * Called when a new video frame is available from the capture device.
	 */
	@Override
	public void onPreviewFrame(byte[] imageData, Camera cam) {
		// When not encoding, no buffer is handed back, so with buffered callbacks the camera stops
		// delivering frames until startEncoding queues buffer A again.
		if (encoding) {
			frameCount++;
			// Odd counts return B and even counts return A, starting with B on the first frame, so
			// the camera fills one buffer while the other is read here.
			if(frameCount%2==0)
			cam.addCallbackBuffer(callbackBufferA);
			else
				cam.addCallbackBuffer(callbackBufferB);
				lastFrame = imageData;
				prepareFrame(imageData, frameBuffer);		
				long ts = System.currentTimeMillis();
				// The audio controller's sample time is used while it runs so video shares the
				// audio clock; either value is multiplied by 1000 when encoded.
				if (R5AudioController.isControllerRunning())
					ts = R5AudioController.getAudioSampleTime();
				encode(frameBuffer, ts*1000L, false);
		}
	}

	public void setCamera(Camera cam) {
		camera = cam;
		initSource();
		// A camera swapped in mid-encode gets its first buffer here, since the old camera's queued
		// buffers do not carry over.
		if (encoding){
			frameCount = 0;
			camera.addCallbackBuffer(callbackBufferA);
		}
		if (previewHolder != null) {
			try {
				cam.setPreviewDisplay(previewHolder);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Update surface holder
	 * 
	 * @param surface
	 */
	@Override
	public void setPreviewDisplay(SurfaceHolder surface) {
		try {
			previewHolder = surface;
			if (camera != null){
				camera.setPreviewDisplay(surface);
			}
		} catch (IOException e) {
			Log.e("R5Camera",
					"Failed to start the camera preview: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Switch on capture
	 */
	@Override
	public void startEncoding() {
		try {
			if (!encoding && camera != null) {
				encoding = true;
				frameCount = 0;
				camera.addCallbackBuffer(callbackBufferA);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stop capture
	 */
	@Override
	public void stopEncoding() {
		if (encoding) {
			encoding = false;
		}
	}
}
