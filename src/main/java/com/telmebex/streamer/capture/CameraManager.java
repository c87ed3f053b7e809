/*
 * Wraps one android.hardware.Camera for a streaming preview: it opens the back or front camera,
 * applies either the stream settings or the default preview size, queues buffers for the preview
 * callback, and handles zoom, torch and touch focus. Every direct camera call goes through the
 * private lock, and the camera field is null whenever no device is held. Touch input flows from
 * onTouch through a delayed-message handler into focusAt, whose autofocus result arrives in
 * onAutoFocus and is reset two seconds later by the same handler. The parameters field caches the
 * last Parameters that were applied so that the open and switch paths can apply them again.
 */
package com.telmebex.streamer.capture;

import android.annotation.SuppressLint;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.Area;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.telmebex.util.Log;
import com.telmebex.streamer.CameraPreview;
import com.telmebex.streamer.RtmpStreamer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides camera-related functions and maintains the state of the camera
 */
public class CameraManager implements AutoFocusCallback {
    private static final String TAG = "CameraManager";
    private static final int DEFAULT_PREVIEW_DIMENSION = 300;

    private Camera camera;
    private boolean useFrontCamera = false;
    private boolean torchOn = false;
    /**
     * Stream settings kept by applySettings. The open and switch paths reuse them, and they also
     * serve as the buffered preview callback.
     */
    private RtmpStreamer settings = null;
    /**
     * Last Parameters pushed to the camera by applyDefaultParameters or applySettings, or read
     * back by setBufferedPreviewCallback. It stays null until one of them succeeds, and
     * openAndStartPreview then skips re-applying it.
     */
    private Parameters parameters;
    /**
     * Reused by computeFocusArea for each mapping. setScale replaces the previous transform, so no
     * reset is needed between calls.
     */
    private Matrix matrix;
    private int zoom = 0;
    private FocusUiCallback focusUiCallback;
    
    /**
     * These two codes are the focus handler's message kinds: 0 resets focus, and 1 marks a long
     * press that has ended.
     */
    private static final int PREVIEW_IDLE = 0;
    private static final int PREVIEW_ACTIVE = 1;
    /**
     * RESET_DELAY_MS is how long a focus result stays shown before the reset. LONG_PRESS_DELAY_MS
     * is how long a finger must stay down before the long-press focus fires.
     */
    private static final int RESET_DELAY_MS = 2000;
    private static final int LONG_PRESS_DELAY_MS = 1500;
    
    /**
     * Holds one of the FOCUS_* values below: -1 disabled, 0 idle, 1 autofocusing, 2 success, 3
     * failure. IDLE and ACTIVE reuse the message codes 0 and 1.
     */
    private int focusState = FOCUS_DISABLED;
    public static final int FOCUS_DISABLED = -1; // not available
    public static final int FOCUS_IDLE = PREVIEW_IDLE; // available
    public static final int FOCUS_ACTIVE = PREVIEW_ACTIVE; // in progress (autofocusing)
    public static final int FOCUS_SUCCESS = PREVIEW_ACTIVE + 1; // on success
    public static final int FOCUS_FAILED = PREVIEW_ACTIVE + 2; // on failure
	
	/**
	 * These are static, so every CameraManager instance shares them. touchMoved marks a gesture
	 * cancelled by dragging, and longPressed marks one already handled by the long-press timer.
	 */
	private static boolean touchMoved = false;
	private static boolean longPressed = false;
	
	/**
	 * A copy of the last ACTION_DOWN event, taken with MotionEvent.obtain. The long-press handler
	 * rewrites its action and passes it to focusAt.
	 */
	private static MotionEvent touchDownEvent = null;
	
	/**
	 * Times of the last two ACTION_UP events in milliseconds. They are used to drop a second tap
	 * that arrives within one second.
	 */
	private long previousTapTime = 0, lastTapTime = 0;

	/**
	 * The touch focus enabled/disabled indicator
	 */
	private boolean touchFocusEnabled = false;
	
	/**
	 * The focus handler
	 */
	private Handler focusHandler;
	
	/**
	 * The latest touched x coordinate
	 */
	private int touchX = 0;
	
	/**
	 * The latest touched y coordinate
	 */
	private int touchY = 0;
	
	/**
	 * The recent focus areas
	 */
	private List<Area> focusAreas;

	/**
	 * The recent metering areas
	 */
	private List<Area> meteringAreas;
	
	/**
	 * Synchronization helper
	 */
	private final Object lock = new Object();

	/**
	 * Runs on the Looper of the thread that built the manager. Message 0 ends a shown focus
	 * result. Message 1 fires 1500 ms after ACTION_DOWN unless an UP, a move or a second pointer
	 * removed it, and it then focuses at the stored touch point.
	 */
	private class FocusHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == PREVIEW_IDLE) {
				resetFocus();
			} else if (msg.what == PREVIEW_ACTIVE) {
				// The stored DOWN copy is relabelled as UP before it reaches focusAt, and
				// longPressed is set so that the real UP that follows is ignored by onTouch.
				touchDownEvent.setAction(MotionEvent.ACTION_UP);
				longPressed = true;
				resetFocus();
				focusAt(touchX, touchY, touchDownEvent);
			}
		}
	}
	
	private int backPreviewWidth;
	private int backPreviewHeight;
	private int frontPreviewWidth;
	private int frontPreviewHeight;
	private int displayOrientation = 90;

	/**
	 * Creates a new instance of CameraManager
	 */
	public CameraManager() {
		// Handler() binds to the current thread's Looper, so the constructor must run on a thread
		// that has one, such as the main thread.
		focusHandler = new FocusHandler();
		matrix = new Matrix();
		touchFocusEnabled = true;
		focusState = FOCUS_IDLE;
	}

	/**
	 * Values read by applyDefaultParameters. The width and height pair is picked by
	 * useFrontCamera, and until this is called the sizes are 0 and the orientation is 90.
	 */
	public void setPreviewConfig(int backPreviewWidth, int backPreviewHeight, int frontPreviewWidth, 
			int frontPreviewHeight, int displayOrientation) {
		this.backPreviewWidth = backPreviewWidth;
		this.backPreviewHeight = backPreviewHeight;
		this.frontPreviewWidth = frontPreviewWidth;
		this.frontPreviewHeight = frontPreviewHeight;
		this.displayOrientation = displayOrientation;
	}

	public void setFocusUiCallback(FocusUiCallback focusUiCallback){
		this.focusUiCallback = focusUiCallback;
	}

	/**
	 * Sets the preview display.
	 * 
	 * @param holder The preview surface holder
	 */
	public void setPreviewDisplay(SurfaceHolder holder) {
		// A null camera makes this a no-op. An IOException from the surface is only printed, so
		// callers get no sign of failure.
		if(null != camera) {
			synchronized(lock) {
				try {
					camera.setPreviewDisplay(holder);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns a reference to the camera
	 * 
	 * @return The camera
	 */
	public synchronized Camera getCamera() {
		return camera;
	}
	
	/**
	 * Opens the camera
	 * 
	 * @param front The front camera selector
	 * @return The camera
	 */
	public Camera openCamera(boolean front) {
	    // Opens a camera only when none is held. With a camera already open, the front flag and
	    // the device stay as they are and the current camera is returned.
	    if (camera == null) {
	    	synchronized(lock) {
	    		useFrontCamera = front;
	    		// Camera.open() with no id opens the first back-facing camera. Any exception there
	    		// is logged and yields null, while a front-camera failure throws instead.
	    		if (!front) {
					try {
						camera = Camera.open();
						if(null != camera) {
							camera.setDisplayOrientation(90);
						}
					} catch (Exception e){
						Log.error("StreamDebug","catch exception: failed to open camera");
						return null;
					}
		        } else {
		        	// Also reached when a front camera exists but fails to open, because
		        	// openFrontCamera returns false in that case too.
		        	if (!openFrontCamera()) {
		        		throw new RuntimeException("Device doesn't have a front camera");
		        	}
		        }
	    	}
	    }
	    // Both back-camera failure paths end with a null camera, and this check logs it before
	    // returning null.
	    if(null == camera) {
	    	Log.error("StreamDebug", "camera was null, failed to open camera");
	    }
	    return camera;
	}
	
	/**
	 * Try and open the front camera
	 * 
	 * @return Whether a front camera was opened
	 */
	private boolean openFrontCamera() {
		// Opens the first camera whose CameraInfo reports front facing. It returns false when none
		// is found or when the open throws, and sets a fixed display orientation of 90 on success.
		CameraInfo cameraInfo = new CameraInfo();
	    int cameraCount = Camera.getNumberOfCameras();
	    for (int i = 0; i < cameraCount; i++) {
	        Camera.getCameraInfo(i, cameraInfo);
	        if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT ) {
	        	try{
	        		camera = Camera.open(i);
	        	}catch (Exception e){
	        		Log.error(TAG,"failed to open camera");
	        		return false;
	        	}
	        	camera.setDisplayOrientation(90);
	            return true;
	        }
	    }
	    return false;
	}
	
	private void openCameraById(int i){
		try{
			camera = Camera.open(i);
		}catch (Exception e){
			Log.error(TAG,"failed to open camera");
		}
	}
	
	/**
	 * Returns the index of the first front-facing camera, or -1. For example, with ids 0 back and
	 * 1 front, it returns 1.
	 */
	public int findFrontCameraId() {
	    CameraInfo cameraInfo = new CameraInfo();
	    int cameraCount = Camera.getNumberOfCameras();
	    for (int i = 0; i < cameraCount; i++) {
	        Camera.getCameraInfo(i, cameraInfo);
	        if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT ) {
	            return i;
	        }
	    }
	    return -1;
	}

	/**
	 * Opens the camera and starts the preview
	 * 
	 * @param holder The preview surface holder
	 */
	public void openAndStartPreview(SurfaceHolder holder) throws IOException {

        // Drops any held camera first, so this always reopens the device chosen by useFrontCamera.
        // With no front camera, -1 reaches Camera.open, and the exception it throws ends the
        // method with no preview.
        release();
        synchronized(lock) {
        	try {
	            if (!useFrontCamera){
	            	camera = Camera.open();
	            } else {
	            	// The camera must be open before settings or defaults run, because both return
	            	// at once when camera is null.
	            	int frontCameraId = findFrontCameraId();
	            	camera = Camera.open(frontCameraId);
	            }
	        } catch (Exception e) {
	            Log.error(TAG,"failed to open camera");
	            return;
	        }
        } 
		// With stream settings, the preview size comes from them and the callback buffers are
		// queued. Without them, the setPreviewConfig sizes apply and no preview callback is set.
		if (null != settings) {
			applySettings(settings);
			setBufferedPreviewCallback(settings);
		} else {
			applyDefaultParameters();
		}
		
		// Parameters are applied again and the surface is attached before startPreview, because a
		// preview started without a display surface shows nothing.
		synchronized(lock) {
			if( null != settings) {
				camera.setDisplayOrientation(settings.getDisplayOrientation());
			}
			if(null != parameters) {
				camera.setParameters(parameters);
			}
			camera.setPreviewDisplay(holder);
	        camera.startPreview();
		}
	}
	
	/**
	 * Switches the camera and starts the preview
	 * 
	 * @param cameraPreview The camera preview
	 */
	public void switchCamera(CameraPreview cameraPreview) throws IOException {
		
		// Switching needs a front camera. Without one, the current camera keeps running untouched.
		int frontCameraId = findFrontCameraId();
       
		if(frontCameraId >= 0) {
	        release();
	        synchronized(lock) {
	        	try {
	        		if (useFrontCamera){
	        			camera = Camera.open();
	        		} else {
	        			camera = Camera.open(frontCameraId);
	        		} 
	            } catch (Exception e) {
	                Log.error(TAG,"failed to open camera");
	                return;
	            }
	        }
	        
	        // The flag is flipped only after the new camera opened, so a failed open leaves it
	        // naming the side that was in use before. That side is now released.
	        useFrontCamera = !useFrontCamera;
	        applySettings(settings);
	        setBufferedPreviewCallback(settings);
	        synchronized(lock) {
	        	// Uses settings and parameters directly, so applySettings must have run
	        	// successfully at some earlier point, or this throws.
	        	camera.setDisplayOrientation(settings.getDisplayOrientation());
		        camera.setParameters(parameters);
		        camera.setPreviewDisplay(cameraPreview.getHolder());
		        camera.startPreview();
	        }
		}
	}
	
	/**
	 * Same switch as switchCamera, but it uses the setPreviewConfig sizes and sets no preview
	 * callback, so no frames are delivered through buffers.
	 */
	public void switchCameraWithDefaults(CameraPreview cameraPreview) throws IOException {
		
		int frontCameraId = findFrontCameraId();
       
		if(frontCameraId >= 0) {
	        release();
	        synchronized(lock) {
	        	try {
	        		if (useFrontCamera){
	        			camera = Camera.open();
	        		} else {
	        			camera = Camera.open(frontCameraId);
	        		}    
	            } catch (Exception e) {
	                Log.error(TAG,"failed to open camera");
	                return;
	            }
	        }
	        
	        useFrontCamera = !useFrontCamera;
	        applyDefaultParameters();
	        synchronized(lock) {
		        camera.setPreviewDisplay(cameraPreview.getHolder());
		        camera.startPreview();
	        }
		}
	}
	
	/**
	 * Toggles the flash light
	 */
	public void toggleTorch() throws Exception {
		if(null != camera) {
			synchronized(lock) {
				Parameters p = camera.getParameters();
				// Reads fresh parameters, so the flash change does not touch the cached parameters
				// field. The torchOn flag flips only after setParameters returns, and exceptions
				// propagate to the caller.
				if (!torchOn) {
					p.setFlashMode(Parameters.FLASH_MODE_TORCH);
				} else {
					p.setFlashMode(Parameters.FLASH_MODE_OFF);
				}
				camera.setParameters(p);
				torchOn = !torchOn;
			}
		}
	}
	
	/**
	 * Returns whether the current camera is the front camera.
	 */
	public boolean isFrontCamera() {
		return useFrontCamera;
	}
	
	/**
	 * Returns a list of the supported preview sizes of at least 320x240
	 * 
	 * @return A list of preview sizes
	 */
	public List<Size> getPreviewSizes(boolean isFrontCamera) {
		List<Size> sizes = new ArrayList<Size>();

		// Opens the camera as a side effect when none is held. If one is already open, it lists
		// that camera's sizes whatever isFrontCamera asks for.
		if( null == openCamera(isFrontCamera)){
			return sizes;
		}
		
		if(null != camera) {
			synchronized(lock) {
				for	(Camera.Size size : camera.getParameters().getSupportedPreviewSizes()){
					// Keeps sizes of at least 320 wide and 240 high. For example, 640x480 is kept,
					// but 320x200 is dropped.
					if (size.width >= 320 && size.height >= 240){
						sizes.add(size);
					}
				}
			}
		}
		return sizes;
	}
	
	/**
	 * Applies the default preview parameters
	 */
	@SuppressLint("NewApi")
	public void applyDefaultParameters() {
		if (null != camera) {
    		synchronized(lock) {
    			try {
	        		camera.setDisplayOrientation(displayOrientation);
	
	    			Parameters p = camera.getParameters();
	    			// Parameters are changed and cached only when the camera reports a preview
	    			// size. Any exception is printed and leaves the parameters field unchanged.
	    			if (p.getPreviewSize() != null) {
	    				p.setPreviewSize(useFrontCamera ? frontPreviewWidth : backPreviewWidth, 
								useFrontCamera ? frontPreviewHeight : backPreviewHeight);
	    				p.setRecordingHint(true);
	    				chooseFocusMode(p);
			            p.setPreviewFormat(ImageFormat.NV21);
			            camera.setParameters(p);
			            parameters = p;
		            }
    			}catch (Exception e){
    				e.printStackTrace();
    			}
    		} 
        }
	}
	
	/**
	 * Applies the stream settings
	 * 
	 * @param settings The stream settings
	 */
	@SuppressLint("NewApi")
	public void applySettings(RtmpStreamer settings) {
		// Settings are stored even when no camera is open, so a later openAndStartPreview or
		// switchCamera applies them.
		this.settings = settings;
        if (null != camera) {
    		synchronized(lock) {
    			try {
	        		camera.setDisplayOrientation(settings.getDisplayOrientation());
	
	    			Parameters p = camera.getParameters();
	    			if (p.getPreviewSize() != null) {
	    				p.setPreviewSize(settings.getVideoWidth(), settings.getPreviewHeight());
	    				p.setRecordingHint(true);
	    				chooseFocusMode(p);
			            p.setPreviewFormat(ImageFormat.NV21);
			            // Reads the format currently on the camera, before p is applied. It sets
			            // the reconnect count to 1 for YV12 and to 0 for any other format.
			            switch (camera.getParameters().getPreviewFormat()) {
			                case ImageFormat.YV12:
			                    settings.setReconnectCount(1);
			                    break;
			                default:
			                    settings.setReconnectCount(0);
			                    break;
			            }
			            Log.info("StreamDebug", String.format("Preview format id: %d", p.getPreviewFormat()));
			            camera.setParameters(p);
			            parameters = p;
			            Log.info("StreamDebug", String.format("Camera parameters: %dx%d at %d fps", 
			            		settings.getVideoWidth(), settings.getPreviewHeight(), settings.getVideoFrameRate()));
		            }
    			}catch (Exception e){
    				e.printStackTrace();
    			}
    		} 
        }
    }
 
    /**
     * Starts the camera preview
     */
    public void startPreview(){
    	if(camera != null){
	    	synchronized(lock) {
	    		try {
	    			camera.startPreview();
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    	} 
    	}
    }

    /**
     * Stops the camera preview
     */
    public void stopPreview(){
    	if(camera != null){
    		synchronized(lock) {
    			try {
    				camera.stopPreview();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		} 
    	}
    }
    
    /**
     * Releases the camera
     */
    public void release() {
    	// Stops the preview and detaches the buffered callback before releasing. If any step
    	// throws, the error is logged and camera stays non-null.
    	if (camera != null) {
    		synchronized(lock) {
    			try {
    				Log.info("StreamDebug", String.format("releasing camera"));
    				camera.stopPreview();
    				camera.setPreviewCallbackWithBuffer(null);
    				camera.release();
    				camera = null;
    				Log.info("StreamDebug", String.format("done releasing camera"));
    			} catch (Exception e) {
    				Log.error("CameraManager", "Failed to release camera, error msg: " + e.getMessage());
    			} 
    		}
        }
    }

    /**
     * Sets preview callback
     */
    public void setPreviewCallback(PreviewCallback callback) {
    	if(camera != null) {
    		camera.setPreviewCallback(callback);
    	}
    }

    /**
     * Sets the preview callback with buffers to avoid GC
     * @param callback The callback
     */
    public void setBufferedPreviewCallback(PreviewCallback callback) {
    	if(camera != null) {
			synchronized(lock) {
				if (callback != null) {
					parameters = camera.getParameters();
					// Bytes for one frame are width times height times bits per pixel, divided by
					// 8. For example, 640x480 in NV21 at 12 bits gives 460800.
					int bufferSize = parameters.getPreviewSize().width
							* parameters.getPreviewSize().height
							* ImageFormat.getBitsPerPixel(parameters.getPreviewFormat())
							/ 8;
					// Five buffers are queued up front. The callback must hand each one back
					// through addCallbackBuffer, or frames stop once they run out.
					for (int i = 0; i < 5; i++) {
						camera.addCallbackBuffer(new byte[bufferSize]);
					}
					camera.setPreviewCallbackWithBuffer(callback);
				} else {
					camera.setPreviewCallbackWithBuffer(null);
				}
			}
    	}
    }

    /**
     * Adds a preview callback buffer
     * @param buffer The buffer
     */
    public void addCallbackBuffer(byte[] buffer) {
    	if (null != camera) {
    		synchronized(lock) {
    			camera.addCallbackBuffer(buffer);
    		}
    	}
    }
    
    /**
     * Cancels the focusing reset delay
     */
    public void cancelReset() {
    	// Removes a pending reset, so a shown success or failure stays visible until the next
    	// focus or reset.
    	focusHandler.removeMessages(PREVIEW_IDLE);
    }
    
	@SuppressLint("NewApi")
	private void chooseFocusMode(Parameters p) {
		// The decision rests on the SDK level. On newer levels, a few device models matched by
		// Build.MODEL get continuous-picture focus. The rest take the first supported mode among
		// continuous video, auto and fixed, and if none is listed the mode is left unchanged.
		if (Build.VERSION.SDK_INT > 8) {
			List<String> modes = p.getSupportedFocusModes();
			if (modes != null) {
				Log.debug("StreamDebug", Build.MODEL);
				if ((Build.MODEL.startsWith("GT-I950") || Build.MODEL.endsWith("SCH-I959") || Build.MODEL
						.endsWith("MEIZU MX3")) && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
					p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				} else if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
					p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				} else if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
					p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				} else if (modes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
					p.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
				}
			}
		} else {
			List<String> modes = p.getSupportedFlashModes();
			if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			} else if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			} else if (modes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
				p.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
			}
		}
	}

	/**
	 * Returns whether the camera supports touch focus
	 */
	private boolean supportsFocus() {
		
		if (null != camera) {
			synchronized(lock) {
				try {
					List<String> focusModes = camera.getParameters().getSupportedFocusModes();
					// Any listed focus mode counts as support, and a null or empty list disables
					// touch focus.
					return focusModes != null && focusModes.size() > 0;
				} catch (Exception e) {
					Log.error("CameraManager", "failed to get camera parameters");
					return false;
				}
			}
		}
		return false;
	}
	
	/**
	 * Resets the camera focus state
	 */
	private void resetFocus() {
		// Clearing the areas on the camera and dropping the cached lists makes focusAt build fresh
		// Area objects next time. The pending reset is removed because its work is already done.
		setFocusAreas((List<Area>)null);
		focusAreas = null;
		meteringAreas = null;
		focusState = FOCUS_IDLE;
		if (null != focusUiCallback) {
			Log.info("FocusDebug", "update focus ui in cancelAutoFocus, state: " + focusState);
			focusUiCallback.onFocusUpdate();
		}
		focusHandler.removeMessages(PREVIEW_IDLE);
	}
	
	/**
	 * Sets the focus areas
	 * 
	 * @param focusAreas The focus areas to set
	 */
	@SuppressLint("NewApi")
	private void setFocusAreas(List<Area> focusAreas) {
		if (null != camera) {
			synchronized(lock) {
				try {
					Parameters parameters = camera.getParameters();
					if (parameters != null) {
						parameters.setFocusAreas(focusAreas);
						camera.setParameters(parameters);
					}
				} catch (RuntimeException e) {
					Log.error("CameraManager", e.getMessage());
				} 
			}
		}
	}
	
	/**
	 * Returns the current focus state
	 * 
	 * @return FOCUS_DISABLED, FOCUS_IDLE, FOCUS_ACTIVE, FOCUS_SUCCESS or FOCUS_FAILED
	 */
	public int getFocusState() {
		return focusState;
	}

	/**
	 * Returns the recent focus areas
	 */
	public List<Area> getFocusAreas() {
		return focusAreas;
	}

	private static float touchDownX = 0, touchDownY = 0;

	public void onTouch(int x, int y, MotionEvent event) {
		touchX = x;
		touchY = y;
		
		// A second pointer means a pinch, not a tap, so the pending long press is cancelled.
		if(event.getPointerCount() > 1) {
			focusHandler.removeMessages(PREVIEW_ACTIVE);
			return;
		}
		
		// This runs before the capability checks. Two UP events less than 1000 ms apart cancel the
		// long press, and the second tap triggers no focus.
		if (event.getAction() == MotionEvent.ACTION_UP){ //filter for double tap
			previousTapTime = lastTapTime;
			lastTapTime = System.currentTimeMillis();
			if (lastTapTime - previousTapTime < 1000) {
				focusHandler.removeMessages(PREVIEW_ACTIVE);
				return;
			}
		}

		// Focus is never set to FOCUS_DISABLED here, so in practice this gate rests on
		// touchFocusEnabled and on what the camera supports.
		if (!touchFocusEnabled || focusState == FOCUS_DISABLED || !supportsFocus()) {
			return;
		}
		
		// A new touch while autofocus is running cancels that focus instead of starting another.
		// The touchMoved flag then makes the following UP return early.
		if(focusState == FOCUS_ACTIVE && !longPressed){
			touchMoved = true;
			resetFocus();
			return;
		}
		
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchMoved = false;
				longPressed = false;
				touchDownX = event.getX(); 
				touchDownY = event.getY();
				touchDownEvent = MotionEvent.obtain(event);
				// Starts the long-press timer. If no UP, move or second pointer removes it within
				// 1500 ms, the handler focuses at the touch point.
				focusHandler.sendEmptyMessageDelayed(PREVIEW_ACTIVE, LONG_PRESS_DELAY_MS);
				return;
			case MotionEvent.ACTION_UP:
				focusHandler.removeMessages(PREVIEW_ACTIVE);
				// This UP belongs to a gesture already cancelled by movement or already focused by
				// the long press, so it must not focus again.
				if(touchMoved || longPressed){
					return;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				final float x2 = event.getX(); 
				final float y2 = event.getY(); 		
				// Movement of more than 50 pixels on either axis from the DOWN point cancels the
				// gesture once. For example, a drag from 100 to 160 on x cancels it.
				if ((Math.abs(x2 - touchDownX) > 50 || Math.abs(y2 - touchDownY) > 50 ) && !touchMoved) {
					touchMoved = true;
			    	resetFocus();
			    	focusHandler.removeMessages(PREVIEW_ACTIVE);
			    }
				return;
			default:
				break;
		}
		
		// Only a short, still tap reaches this point, as does any action not listed in the switch.
		focusAt(x, y, event);
	}

	@SuppressLint("NewApi")
	public void focusAt(int x, int y, MotionEvent event) {
		
		// The front camera is excluded first, so touch focus, zoom and autofocus callbacks never
		// run for it.
		if (useFrontCamera){ //no touch focus for front camera
			return;
		}
		
		if (null != camera) {
			synchronized(lock) {
				// Cancels any running autofocus, so the new request replaces it and the old
				// callback does not change the state.
				camera.cancelAutoFocus();
				Camera.Parameters p = camera.getParameters();
				p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				int touchX = Math.round(event.getX()); 
				int touchY = Math.round(event.getY());
				// The first two arguments set the area's width and height before scaling, and the
				// rounded event position is its centre. The cached Area's rect is rewritten in
				// place.
				if (p.getMaxNumFocusAreas() > 0) {
					if(null == focusAreas){
						focusAreas = new ArrayList<Area>();
						focusAreas.add(new Area(new Rect(), 1000));
					}
					computeFocusArea(x, y, 1.f, touchX, touchY, getPreviewSize().width, 
							getPreviewSize().height, focusAreas.get(0).rect);
					p.setFocusAreas(focusAreas);
				}
				if (p.getMaxNumMeteringAreas() > 0) {
					if(null == meteringAreas){
						meteringAreas = new ArrayList<Area>();
						meteringAreas.add(new Area(new Rect(), 1000));
					}
					// The metering area uses the same centre with both sides 20 larger. A device
					// that reports no metering support gets no metering areas.
					computeFocusArea(x + 20, y + 20, 1.f, touchX, touchY, getPreviewSize().width, 
							getPreviewSize().height, meteringAreas.get(0).rect);
					p.setMeteringAreas(meteringAreas);
				}
				
				try {
					Log.info("FocusDebug", "on touch, set focus");
		    		camera.setParameters(p);
		    		camera.autoFocus(this);
		    		// FOCUS_ACTIVE is set only after autoFocus accepted the request, so
		    		// onAutoFocus, which checks for it, ignores results left over from earlier
		    		// requests.
		    		focusState = FOCUS_ACTIVE;
		    		if (null != focusUiCallback) {
		    			Log.info("FocusDebug", "update focus ui in focusEvent, state: " + focusState);
		    			focusUiCallback.onFocusUpdate();
		    		}
		    		focusHandler.removeMessages(PREVIEW_IDLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Gets the current zoom setting or 0
	 * 
	 * @return The current zoom setting or 0
	 */
	public int getZoom() {
		if(null != camera) {
			synchronized(lock) {
				try {	
					Parameters parameters = camera.getParameters();
					return parameters.getZoom();
				} catch (Exception e) {
					Log.error("CameraManager", "Failed to get camera parameters");
					return 0;
				}
			}
		} else {
			return 0;
		}
	}
	
	/**
	 * Returns the maximum zoom level according to the current camera, or 0
	 * 
	 * @return The maximum zoom level according to the current camera, or 0
	 */
	public int getMaxZoom() {
		if(null != camera) {
			synchronized(lock) {
				try {
					Parameters parameters = camera.getParameters();
					return parameters.getMaxZoom();
				} catch (Exception e) {
					Log.error("CameraManager", "Failed to get camera parameters");
					return 0;
				}
			}
		} else {
			return 0;
		}
	}

	/**
	 * Sets the camera zoom level
	 * 
	 * @param zoomLevel The zoom level to set
	 */
	public void setZoom(int zoomLevel) {
		if (useFrontCamera) {
			return;
		}
		if (null != camera) {
			synchronized(lock) {
				Parameters parameters = camera.getParameters();
				int maxZoom = parameters.getMaxZoom();
				// Clamps the request into the range 0 to maxZoom. For example, with maxZoom 30, a
				// request of 45 becomes 30 and -3 becomes 0.
				zoom = zoomLevel;
				if (zoom < 0) {
					zoom = 0;
				} else if (zoom > maxZoom) {
					zoom = maxZoom;
				}
				// Parameters are still pushed when zoom is unsupported, but the zoom value is left
				// unchanged.
				if(parameters.isZoomSupported()) {
					parameters.setZoom(zoom);
				}
				try {
					Log.info("StreamDebug", "on touch, zoom");
					camera.setParameters(parameters);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * Returns the preview size
	 */
	public Size getPreviewSize() {
		// Reads the size the camera holds now, not the cached parameters. The result is null when
		// no camera is open.
		if (null != camera) {
			synchronized(lock) {
				return camera.getParameters().getPreviewSize();
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Clamps a value
	 * 
	 * @param x The value
	 * @param min The lower bound
	 * @param max The upper bound
	 * 
	 * @return The value clamped between min and max
	 */
    private int clamp(int x, int min, int max) {
        // Checks max before min, so when min is greater than max, max wins. This happens in
        // computeFocusArea when the area is wider than the preview.
        if (x > max) return max;
        if (x < min) return min;
        return x;
    }

    /**
     * Converts a RectF to a Rect
     * 
     * @param rectF The original RectF
     * @param rect The new Rect
     */
    private void rectFToRect(RectF rectF, Rect rect) {
        rect.left = Math.round(rectF.left);
        rect.top = Math.round(rectF.top);
        rect.right = Math.round(rectF.right);
        rect.bottom = Math.round(rectF.bottom);
    }

    /**
     * Computes the focus area for autofocus
     * 
     * @param areaWidth The area width
     * @param areaHeight The area height
     * @param coefficient The coefficient
     * @param x The x coordinate
     * @param y The y coordinate
     * @param previewWidth The preview width
     * @param previewHeight The preview height
     * @param rect The rectangle
     */
    private void computeFocusArea(int areaWidth, int areaHeight, float coefficient, int x, int y, int previewWidth, int previewHeight, Rect rect) {
    	// With a 640x480 preview, a 100x100 area and centre 320,240, the box is 270,190 to
    	// 370,290. It scales by 3.125 and 4.1667 and shifts by -1000, which gives -156,-208 to
    	// 156,208.
    	int width = (int) (areaWidth * coefficient);
    	int height = (int) (areaHeight * coefficient);
        // The upper bounds keep the whole box inside the preview, so near an edge the box slides
        // inward instead of shrinking.
        int left = clamp(x - width / 2, 0, previewWidth - width);
        int top = clamp(y - height / 2, 0, previewHeight - height);
        int right = clamp(x + width / 2, width, previewWidth);
        int bottom = clamp(y + height / 2, height, previewHeight);
        RectF rectF = new RectF(left, top, right, bottom);
        // Preview pixels map onto the driver's -1000..1000 range on both axes.
        matrix.setScale(2000f / previewWidth, 2000f / previewHeight);
        matrix.postTranslate(-1000f, -1000f);
        matrix.mapRect(rectF);
        rectFToRect(rectF, rect);
        // After rounding, each edge is clamped again into -1000..1000, the range that camera focus
        // and metering areas accept.
        if (rect.left < -1000) {
        	rect.left = -1000;
        }
        if (rect.left > 1000) {
        	rect.left = 1000;
        }
        if (rect.right < -1000) {
        	rect.right = -1000;
        }
        if (rect.right > 1000) {
        	rect.right = 1000;
        }
        if (rect.top < -1000) {
        	rect.top = -1000;
        }
        if (rect.top > 1000) {
        	rect.top = 1000;
        }
        if (rect.bottom < -1000) {
        	rect.bottom = -1000;
        }
        if (rect.bottom > 1000) {
        	rect.bottom = 1000;
        }
    }
    
	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		// Results that arrive when the state is not ACTIVE are ignored, for example after
		// resetFocus has returned the state to IDLE.
		if (focusState == FOCUS_ACTIVE) {
			if (success) {
				focusState = FOCUS_SUCCESS;
			} else {
				focusState = FOCUS_FAILED;
			}
			if (null != focusUiCallback) {
    			Log.info("FocusDebug", "update focus ui in onAutoFocus, state: " + focusState);
    			focusUiCallback.onFocusUpdate();
    		}
			// Schedules message 0, which runs resetFocus after 2000 ms unless cancelReset or a new
			// focusAt removes it first.
			focusHandler.sendEmptyMessageDelayed(PREVIEW_IDLE, RESET_DELAY_MS);
		}
	}

	/**
	 * Interface that defines callback methods for autofocus status changes
	 */
	public interface FocusUiCallback {
		/**
		 * Called after each change of focus state. The receiver reads the new value through
		 * getFocusState.
		 */
		public void onFocusUpdate();
	}
}
