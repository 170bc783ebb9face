/*
 * Hosts one SurfaceView that shows a Camera preview, chooses the preview size, and passes raw
 * preview frames to the hosting Context, which must implement IPreviewFrame. setCamera sorts the
 * camera's sizes and keeps up to three around 352x240. onMeasure then fixes m_previewSize, and
 * onLayout centres the child to that aspect ratio. The surface callbacks and restartPreview run
 * doCameraSettings, which applies size, frame rate and orientation, computes the callback buffer
 * size and restarts the preview. startRecord depends on that buffer size and queues buffers that
 * the frame consumer hands back through addCallbackBuffer until stopRecord.
 */
package com.renvovo.mobile.android.lib.ui.custom;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@TargetApi(10)
public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {
	
  /**
   * Tag for every log line written by this view.
   */
  private final String              TAG	        = "CameraPreview";
  
  // --- The SurfaceView for video preview
  public SurfaceView                m_surfaceView;
  
  private SurfaceHolder             m_holder;
  private Camera                    m_camera;
  /**
   * After setCamera this is the camera's own list, edited in place down to at most three sizes in
   * the order high, mid, low.
   */
  public List<Camera.Size>          m_supportedPreviewSizes;
  /**
   * Read from the camera in doCameraSettings rather than set, and used only to work out bits per
   * pixel for the buffer size.
   */
  private int                       m_previewFormat;
  /**
   * Size used for the camera, layout, buffer size and frames; onMeasure fills it only while it is
   * null, so a size set from outside is kept.
   */
  public Camera.Size                m_previewSize;
  /**
   * Receives every recorded frame; Init fills it by casting the Context.
   */
  private IPreviewFrame             m_previewFrame;
  
  // --- Number of callback buffers
  private static final int          NB_BUFFERS = 2;
  
  // --- Size of that buffer differs depending on each phone !
  private int                       m_bufferSize;
  
  // --- Whether we're currently recording
  private Boolean                   m_isRecording = false;
  
  // --- Handle rotations
  private int                       m_defaultRotation;
  /**
   * Degrees passed to setDisplayOrientation, worked out from the display rotation each time
   * doCameraSettings runs.
   */
  private int                       m_fixDisplayOrientation;
  /**
   * Rotation handed to processFrame with each frame; stays 0 until setRecordingRotation assigns
   * it.
   */
  private int                       m_recordingRotation;
  
  // --- cache resolutions - we support 3 for now
  public Camera.Size                      m_highRes     = null;
  /**
   * Neighbours of m_midRes in the width-sorted list; either stays null when m_midRes sits at that
   * end of the list.
   */
  public Camera.Size                      m_midRes      = null;
  public Camera.Size                      m_lowRes      = null;
  
  // --- Boolean that will turn to TRUE when the SurfaceView is ready
  public Boolean                          m_surfaceCreated = false;
  
  /**
   * Each constructor ends in Init, so every inflation path gets the SurfaceView child and the
   * holder callback.
   */
  public CameraPreview(Context context) {
    super(context);
    Log.d(TAG, "ctor #1");
    
    Init(context);
  }
  
  public CameraPreview(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    Log.d(TAG, "ctor #2");
    
    Init(context);
  }
  
  public CameraPreview(Context context, AttributeSet attrs) {
    super(context, attrs);
    Log.d(TAG, "ctor #3");
    
    Init(context);
  }
  
  private void Init(Context context) {
    Log.d(TAG, "Init");
    // --- Set this boolean here, because we'll "normally" initialize the camera before this
    // --- callback gets called
    m_surfaceCreated = false;
    
    // Throws ClassCastException here if the Context does not implement IPreviewFrame.
    m_previewFrame = (IPreviewFrame)context;
    
    // Install a SurfaceHolder.Callback so we get notified when the
    // underlying surface is created and destroyed.
    m_surfaceView = new SurfaceView(context);
    
    // Added as child 0, the one child onLayout positions.
    addView(m_surfaceView);
    
    m_holder = m_surfaceView.getHolder();
    // Registers this view so surfaceCreated, surfaceChanged and surfaceDestroyed reach it.
    m_holder.addCallback(this);
    // --- Deprecated but required @ least in some phones
    m_holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
  }
  
  /**
   * Does nothing without a camera; otherwise doCameraSettings stops and restarts the preview, then
   * the holder is attached as the display.
   */
  public void restartPreview(Context context) {
    // --- Re-apply the camera settings and attach the preview surface
    if (m_camera == null) {
      return;
    }
    
    try {
      doCameraSettings();
      
      // --- Set the display on the camera
      m_camera.setPreviewDisplay(m_holder);
    } catch (IOException exception) {
    }
  }
  
  public void setCamera(Camera camera) {
    Log.d(TAG, "setCamera: " + (camera == null ? "* NULL *" : "NOT NULL"));
    
    m_camera = camera;
    
    if (m_camera != null) {
      // The returned list is sorted and rebuilt below, so m_supportedPreviewSizes is this same
      // object.
      m_supportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();
      
      // --- Sort the sizes to ease comparison
      Collections.sort(m_supportedPreviewSizes, new Comparator<Camera.Size>() {
        // Ascending width; subtraction cannot overflow for pixel dimensions.
        public int compare(Camera.Size lhs, Camera.Size rhs) {
          return lhs.width - rhs.width;
        }
      });
      
      int bestIndex = 0;
      // Starting at MAX_VALUE makes both differences non-negative for the first size, so index 0
      // is always taken first.
      int bestCompareX = Integer.MAX_VALUE;
      int bestCompareY = Integer.MAX_VALUE;
      
      // --- Find the size closest to 352x240
      for (int i = 0; i < m_supportedPreviewSizes.size(); i++) {
        final Camera.Size size = m_supportedPreviewSizes.get(i);
        
        int compareX = bestCompareX - Math.abs(size.width - 352);
        int compareY = bestCompareY - Math.abs(size.height - 240);
        
        // A size wins if neither distance gets worse, or if the height gain beats the square of
        // the width loss: with best 352x288 (distances 0, 48), 354x240 gives compareX -2 and
        // compareY 48, and 48 > 4 selects it.
        if ((compareX >= 0 && compareY >= 0) || (compareY > (compareX * compareX))) {
          bestIndex = i;
          bestCompareX = Math.abs(size.width - 352);
          bestCompareY = Math.abs(size.height - 240);
        }
      }
      
      // low and high are the width-order neighbours of the best match, not separately searched
      // sizes.
      m_midRes = m_supportedPreviewSizes.get(bestIndex);
      if (bestIndex - 1 >= 0)
        m_lowRes = m_supportedPreviewSizes.get(bestIndex - 1);
      if (bestIndex + 1 < m_supportedPreviewSizes.size())
        m_highRes = m_supportedPreviewSizes.get(bestIndex + 1);
      
      m_supportedPreviewSizes.clear();
      
      if (m_highRes != null)
        m_supportedPreviewSizes.add(m_highRes);
      m_supportedPreviewSizes.add(m_midRes);
      if (m_lowRes != null)
        m_supportedPreviewSizes.add(m_lowRes);

      // Triggers onMeasure, which picks m_previewSize from the new list.
      requestLayout();
    }
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    Log.d(TAG, "onMeasure");
    
    // Takes whatever size the parent allows; the preview size does not affect this view's own
    // measured size.
    final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
    final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
    setMeasuredDimension(width, height);
    
    if (m_supportedPreviewSizes != null) {
      // We'll use the mid resolution by default
      if (m_previewSize == null)
        m_previewSize = m_midRes;
      // Fallback keeps the smallest-area size; the strict comparison keeps the earlier entry on a
      // tie.
      if (m_previewSize == null) {
        // In case all previous fails, always select the smallest
        for (int i = 0; i < m_supportedPreviewSizes.size(); i++) {
          if (m_previewSize == null)
            m_previewSize = m_supportedPreviewSizes.get(i);
          else {
            Camera.Size curPreviewSize = m_supportedPreviewSizes.get(i);
            
            if ((curPreviewSize.width * curPreviewSize.height) < (m_previewSize.width * m_previewSize.height))
              m_previewSize = curPreviewSize;
          }
        }
      }
      Log.d(TAG, "onMeasure - m_previewSize was set to: " + m_previewSize.width + "x" + m_previewSize.height);
    }
  }
  
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    Log.d(TAG, "onLayout");
    // Only relayouts when bounds change; child 0 is the SurfaceView added in Init.
    if (changed && getChildCount() > 0) {
      final View child = getChildAt(0);
      
      final int width = r - l;
      final int height = b - t;
      
      int previewWidth = width;
      int previewHeight = height;
      
      if (m_previewSize != null) {
        previewWidth = m_previewSize.width;
        previewHeight = m_previewSize.height;
        
        // In portrait the shorter side is used as width, so the aspect ratio matches the upright
        // screen.
        int maxSize = Math.max(m_previewSize.width, m_previewSize.height);
        int minSize = Math.min(m_previewSize.width, m_previewSize.height);
        
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            previewWidth = minSize;
            previewHeight = maxSize;
        }
      }
      
      // Center the child SurfaceView within the parent.
      if (width * previewHeight > height * previewWidth) {
        final int scaledChildWidth = previewWidth * height / previewHeight;
        child.layout((width - scaledChildWidth) / 2, 0, (width + scaledChildWidth) / 2, height);
      } else {
        final int scaledChildHeight = previewHeight * width / previewWidth;
        child.layout(0, (height - scaledChildHeight) / 2, width, (height + scaledChildHeight) / 2);
      }
    }
  }
  
  /**
   * Needs a camera and m_bufferSize from doCameraSettings; queues NB_BUFFERS buffers, and frames
   * arrive only while a queued buffer is free.
   */
  public void startRecord() {
    Log.d(TAG, "startRecord");
    
    Log.d(TAG, "addCallbackBuffer of " + m_bufferSize + " bytes");
    for (int i = 0; i < NB_BUFFERS; ++i)
      m_camera.addCallbackBuffer(new byte[m_bufferSize]);
    
    m_camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
      // Starts at 0, so the first logged gap is the current epoch time in milliseconds.
      private long timestamp = 0;
      
      @Override
      public void onPreviewFrame(byte[] data, Camera camera) {
        Log.v(TAG, "Time Gap = " + (System.currentTimeMillis() - timestamp));
        timestamp = System.currentTimeMillis();
        
        // Frames that arrive before the flag is set below, or after stopRecord, are skipped.
        if (!m_isRecording) {
          Log.d(TAG, "onPreviewFrame skip because we don't record anymore !");
          return;
        }

        long start = System.currentTimeMillis();
        // The frame buffer is not requeued here; processFrame's side has to return it through
        // addCallbackBuffer, or delivery stops after NB_BUFFERS frames.
        m_previewFrame.processFrame(data, m_previewSize, m_recordingRotation);
        long end = System.currentTimeMillis();

        Log.d(TAG, "m_previewFrame.processFrame took " + (end - start) + " ms");
      }
    });
    
    m_isRecording = true;
  }
  
  public void addCallbackBuffer(byte[] data) {
    // Buffers returned after stopRecord are dropped instead of requeued.
    if (data != null && m_isRecording == true) {
      if (m_camera != null) {
        Log.d(TAG, "addCallbackBuffer");
        m_camera.addCallbackBuffer(data);
      }
    }
  }
  
  public Boolean isRecording() {
    return m_isRecording;
  }
  
  public void stopRecord() {
    Log.d(TAG, "stopRecord");
    
    if (m_camera != null) {
      // Removing the callback stops new deliveries; the flag below also stops frames already
      // queued.
      m_camera.setPreviewCallbackWithBuffer(null);
    }
    
    // --- Make sure no more callbacks are processed
    m_isRecording = false;
  }
  
  public void test() {
    // doCameraSettings stops the preview again and restarts it with current settings.
    m_camera.stopPreview();
    doCameraSettings();    
  }
  
  public void surfaceCreated(SurfaceHolder holder) {
    Log.d(TAG, "surfaceCreated");
    
    // restartPreview attaches the display when the camera is set after this callback.
    m_surfaceCreated = true;
    
    // --- This is where we'll setup the first display for the camera
    try {
      // When the camera is set after this, restartPreview attaches the display instead.
      if (m_camera != null) {
        // --- Set the display on the camera
        m_camera.setPreviewDisplay(holder);
      }
    } catch (IOException exception) {
      Log.e(TAG, "IOException caused by setPreviewDisplay()", exception);
    }
  }
  
  public void surfaceDestroyed(SurfaceHolder holder) {
    Log.d(TAG, "surfaceDestroyed");
    
    // Cleared so other code can tell the surface is gone; the preview is stopped since it has
    // nothing to draw on.
    m_surfaceCreated = false;
    
    if (m_camera != null) {
      m_camera.stopPreview();
    }    
  }
  
  public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    Log.d(TAG, "surfaceChanged - format: " + format + ", Size: " + w + "x" + h);
    
    if (m_camera != null) {
      // Reapplies size, frame rate and orientation whenever the surface format or size changes.
      doCameraSettings();
    }    
  }
  
  /**
   * Requires m_camera and m_previewSize to be set; the preview is stopped before orientation and
   * parameters change and started again after the buffer size is recomputed.
   */
  private void doCameraSettings() {
    Log.d(TAG, "doCameraSettings");
    Camera.Parameters parameters = m_camera.getParameters();
    
    // The format is read, not chosen, and determines the frame byte size.
    m_previewFormat = parameters.getPreviewFormat();
    Log.d(TAG, "previewFormat: " + m_previewFormat);
    int previewWidh = m_previewSize.width;
    int previewHeight = m_previewSize.height;
    
    parameters.setPreviewSize(previewWidh, previewHeight);
    Log.d(TAG, "setPreviewSize - " + previewWidh + "x" + previewHeight);
    
    // Requests 15 frames per second in the parameters applied below.
    parameters.setPreviewFrameRate(15);
    
    calculateDisplayOrientationFix();
    
    m_camera.stopPreview();
    m_camera.setDisplayOrientation(m_fixDisplayOrientation);
    
    // Lays the child out again with the current preview size.
    requestLayout();
    
    m_camera.setParameters(parameters);

    // --- Get size of that buffer depending on each type of phone
    computeBufferSize();
    
    m_camera.startPreview();
  }
  
  private void computeBufferSize() {
    Log.d(TAG, "computeBufferSize");
    int bits_per_pixel = ImageFormat.getBitsPerPixel(m_previewFormat);
    Log.d(TAG, "getBitsPerPixel for format " + m_previewFormat + " return " + bits_per_pixel);
    
    // Example: a 320x240 format at 12 bits per pixel gives 320*240*12/8 = 115200 bytes.
    m_bufferSize = (m_previewSize.width * m_previewSize.height * bits_per_pixel) / 8;
    Log.d(TAG, "bufferSize was set to " + m_bufferSize);
  }
  
  private void calculateDisplayOrientationFix() {
    WindowManager wMan = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    Display defaultDisplay = wMan.getDefaultDisplay();
    int rotation = defaultDisplay.getRotation();
    int degrees = 0;
    // Unlisted rotation values leave degrees at 0.
    switch (rotation) {
      case Surface.ROTATION_0: degrees = 90; break;
      case Surface.ROTATION_90: degrees = 270; break;
      case Surface.ROTATION_180: degrees = 0; break;
      case Surface.ROTATION_270: degrees = 90; break;
    }
    Log.d(TAG, "getDisplayOrientationFix return " + degrees);
    
    // Kept so setRecordingRotation knows the screen's rotation when settings were last applied.
    m_defaultRotation = rotation;
    m_fixDisplayOrientation = degrees;
  }
  
  /**
   * Maps a degree reading into 90-degree buckets around 90, 180 and 270; for a default ROTATION_0,
   * a reading of 100 gives 180.
   */
  public void setRecordingRotation(int rotation) {
    int controllerRotation = 0;
    
    switch(m_defaultRotation) {
      case Surface.ROTATION_0:
        if (rotation >= 45 && rotation < 135)
          controllerRotation = 180;
        if (rotation >= 135 && rotation < 225)
          controllerRotation = 270;
        if (rotation >= 225 && rotation < 315)
          controllerRotation = 0;
        // Catches 315 to 359 and 0 to 44, plus any value outside 0 to 359.
        if ((rotation >= 45 && rotation < 315) == false)
          controllerRotation = 90;
          
        break;
      // Default rotations other than ROTATION_0 and ROTATION_270 reach no case and leave the
      // result 0.
      case Surface.ROTATION_270:
        if (rotation >= 45 && rotation < 135)
          controllerRotation = 90;
        if (rotation >= 135 && rotation < 225)
          controllerRotation = 180;
        if (rotation >= 225 && rotation < 315)
          controllerRotation = 270;
        if ((rotation >= 45 && rotation < 315) == false)
          controllerRotation = 0;
        
        break;
    }
    
    m_recordingRotation = controllerRotation; 
  }
  
  /**
   * Implemented by the hosting Context; data is one of the buffers queued with the camera, sized
   * by m_bufferSize.
   */
  public interface IPreviewFrame {
    public abstract void processFrame(byte[] data, Camera.Size previewSize, int rotation);
  }
  
}
