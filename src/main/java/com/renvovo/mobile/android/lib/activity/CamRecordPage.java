/*
 * Activity that streams camera preview frames to a server as a chunked multipart HTTP POST.
 * Checking the record button asks StreamUploadRequestCommand for an upload URL on a worker thread,
 * starts the POST on a second thread that reads from a CircularByteBuffer, and stores the buffer's
 * write side in m_outputStream. Each preview frame then reaches processFrame and is queued on the
 * UploadThread with that stream, while a watchdog thread stops recording once frames stop for over
 * five seconds. The camera and upload thread are created in onResume and released in onPause;
 * stopRecord tears the stream down for the button, upload errors, the watchdog and onPause.
 */
package com.renvovo.mobile.android.lib.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;

import com.renvovo.mobile.android.lib.Analytics;
import com.renvovo.mobile.android.lib.R;
import com.renvovo.mobile.android.lib.SCMApplication;
import com.renvovo.mobile.android.lib.application.ApplicationConfigurationManager;
import com.renvovo.mobile.android.lib.application.ServerConfiguration;
import com.renvovo.mobile.android.lib.application.ServerConfigurationManager;
import com.renvovo.mobile.android.lib.application.Session;
import com.renvovo.mobile.android.lib.application.rest.StreamUploadRequestCommand;
import com.renvovo.mobile.android.lib.framework.rest.RestErrorCodes;
import com.renvovo.mobile.android.lib.framework.rest.RestException;
import com.renvovo.mobile.android.lib.framework.streaming.CircularByteBuffer;
import com.renvovo.mobile.android.lib.framework.util.CancelListener;
import com.renvovo.mobile.android.lib.framework.util.DialogUtils;
import com.renvovo.mobile.android.lib.framework.util.EnvironmentUtilities;
import com.renvovo.mobile.android.lib.framework.util.UploadTask;
import com.renvovo.mobile.android.lib.framework.util.UploadThread;
import com.renvovo.mobile.android.lib.framework.util.UploadThreadListener;
import com.renvovo.mobile.android.lib.net.WebClient;
import com.renvovo.mobile.android.lib.ui.custom.CameraPreview;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHeader;

/** Page allowing recording / streaming image over http. */
@TargetApi(10)
public class CamRecordPage extends Activity implements CameraPreview.IPreviewFrame, UploadThreadListener {

    static private final String TAG = "CamRecordPage";
    /**
     * SharedPreferences file that keeps the chosen preview size index under RECORD_PREFS_SIZE
     * across restarts.
     */
    private static final String RECORD_PREFS = "com.renvovo.mobile.android.activity.CamRecordPage.RECORD_PREFS";
    private static final String RECORD_PREFS_SIZE = "RECORD_PREFS_SIZE";
    /**
     * Intent extra that carries the torch state across the self-restart done when the resolution
     * changes.
     */
    private static final String LED_STATE = "LED_STATE";
    
    private CameraPreview m_preview;
    private Camera m_camera;
    /**
     * Set in onResume once the camera lists FLASH_MODE_TORCH; decides whether the flash menu item
     * exists.
     */
    private boolean m_isTorchSupportedOnThisDevice = false;
    private CheckBox m_startStopRecordButton;
    /**
     * Loading dialog shown while the upload URL is being requested; its cancel listener aborts the
     * start.
     */
    protected DialogUtils.LoadingDialog m_loadingDialog = DialogUtils.getLoadingDialog();
    private HttpURLConnection m_urlConnection = null;
   
    /**
     * Write side of the ring buffer whose read side is the POST body; passed to every UploadTask,
     * and null when no stream is open.
     */
    private OutputStream m_outputStream = null;
    /**
     * Quality value handed unchanged to every UploadTask.
     */
    private int m_quality = 80;
    /**
     * Created with the activity, so Runnables posted here run on the UI thread; used by worker
     * threads to touch views.
     */
    final Handler m_handler = new Handler();

    private UploadThread m_uploadThread;
    
    /**
     * Boundary declared in the multipart/x-mixed-replace Content-Type of the upload.
     */
    private String BoundaryString = "--jYTmUnGxUKjudOos";
    
    /**
     * Time in ms of the last frame seen by processFrame; 0 means no frame since recording started,
     * which keeps isOutOfRange false. Volatile because frames and the watchdog touch it from
     * different threads.
     */
    private volatile long m_lastProcessFrame = 0;
    /**
     * Watchdog thread; non-null only between startRunner and stopRunner, so at most one is
     * started.
     */
    private volatile Thread m_verificationThread;
    
    /**
     * Wanted torch state; restored from the intent in onCreate, applied in onResume and flipped by
     * toggleFlash.
     */
    private boolean m_ledIsOn = false;
    
    /**
     * Verify run status
     */
    synchronized public void startRunner() {
        // The null check means repeated calls while a runner exists start no second thread.
        if(m_verificationThread == null) {
            m_verificationThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Checks every 5 seconds; an interrupt from stopRunner ends the loop either
                    // through the interrupted flag or through the InterruptedException thrown by
                    // sleep.
                    while(!Thread.interrupted()) {
                        try {
                            Log.d(TAG, "Runner still in action !");
                            Thread.sleep(5000);
                            
                            // stopRecord calls stopRunner, which interrupts this very thread, so
                            // the loop exits at the next check or sleep.
                            if(isOutOfRange()) {
                                stopRecord(getResources().getString(R.string.MessageWriteOperationTimedOut));
                            }
                        } catch (InterruptedException e) {
                            Log.d(TAG, "Runner receive an InterruptedException: " + e.getMessage());
                            break;
                        }                        
                    }
                    Log.d(TAG, "Quit runner properly");
                }
                
            });
            
            m_verificationThread.start();
        }
    }
    
    /**
     * True when no frame has been processed for more than 5 seconds.
     */
    synchronized public boolean isOutOfRange() {
        boolean bRet = false;
        
        // Example: last frame at 10000 ms and now 15001 ms gives 5001 > 5000, so true; a gap of
        // exactly 5000 ms is still in range.
        if(m_lastProcessFrame != 0) {
            long current = System.currentTimeMillis();
            
            if(current-m_lastProcessFrame > 5000) {
                bRet = true;
            }                
        }
        
        return bRet;
    }
    
    /**
     * Stop Runner status
     */
    synchronized public void stopRunner() {
        if(m_verificationThread != null) {
            // The field is cleared before interrupting so a later startRunner can create a fresh
            // thread even while the old one is still exiting.
            Thread moribund = m_verificationThread;
            m_verificationThread = null;
            moribund.interrupt();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        
        // hide title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // keep screen on while recording
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // requestWindowFeature has to run before setContentView, as Android rejects window
        // features requested after content is added.
        setContentView(R.layout.cam_recording_page);

        // Find our Preview view and the record button.
        m_preview = (CameraPreview) findViewById(R.id.camerapreview);
        m_startStopRecordButton = (CheckBox) findViewById(R.id.btn_start_stop_record);
        
        // get states
        Intent intent = getIntent();
        // Present when the activity was restarted by a resolution change with the torch on.
        if(intent.getBooleanExtra(LED_STATE, false)) {
            m_ledIsOn = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        
        // A new upload thread on every resume, because onPause stops and drops the previous one.
        m_uploadThread = new UploadThread(this);
        m_uploadThread.start();
        
        // Open the default i.e. the first rear facing camera.
        m_camera = Camera.open();
        m_preview.setCamera(m_camera);
        
        // retrieve user setting
        retriveUserSettings();
        // The preview restarts here only if its surface already exists; retriveUserSettings runs
        // first so the restored size is the one used.
        if(m_preview.m_surfaceCreated) {
            m_preview.restartPreview(this);
        }

        // Determine if we have torch availability.  Get LED to last settings.
        Camera.Parameters p = m_camera.getParameters();
        // Torch needs both the flash system feature and FLASH_MODE_TORCH among the supported
        // modes; getSupportedFlashModes can return null.
        boolean isSupportFlash = getBaseContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        if(isSupportFlash) {
            List<String> flashModes = p.getSupportedFlashModes();
            if(flashModes != null &&
                flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                m_isTorchSupportedOnThisDevice = true;
                if(m_ledIsOn) {
                    p = m_camera.getParameters();
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    m_camera.setParameters(p);
                }
            }
        }
        
        // Keeps m_currentOrientation up to date; the value is fixed into the preview when
        // recording starts.
        m_orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            
            @Override
            public void onOrientationChanged(int orientation) {
                m_currentOrientation = orientation;
            }
        };
        
        // If orientation cannot be detected the listener stays disabled and m_currentOrientation
        // keeps its last value, 0 by default.
        if (m_orientationEventListener.canDetectOrientation()) {
            m_orientationEventListener.enable();
        }
    }
    
    private void retriveUserSettings() {
        
        // Restore preferences
        SharedPreferences settings = getSharedPreferences(RECORD_PREFS, 0);
        // -1 when nothing was saved, which fails the range check below and leaves the preview's
        // own size.
        int indexResolution = settings.getInt(RECORD_PREFS_SIZE, -1);

        // in case of list has changed and settings are out of sync
        if(0 <= indexResolution && indexResolution < m_preview.m_supportedPreviewSizes.size()) {
            Camera.Size s = m_preview.m_supportedPreviewSizes.get(indexResolution);
            m_preview.m_previewSize = s;
        }

    }

        
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu.
        // This adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.cam_recording_page_menu, menu);
        
        // Items this device or environment cannot use are removed once, at inflation.
        if(m_isTorchSupportedOnThisDevice == false) {
            menu.removeItem(R.id.cam_record_flash);
        }
        
        if (!EnvironmentUtilities.CanLaunchMobileHelp(this)) {
            menu.removeItem(R.id.menuitem_help);
        }

        return true;
    }
    
    /*
     *  (non-Javadoc)
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // set Resolution menu item visible when not recording
        MenuItem menuResolution = menu.findItem(R.id.cam_record_resolution);
        if (menuResolution != null) {
            // Resolution and help are hidden while recording, since picking a resolution restarts
            // the whole activity.
            menuResolution.setVisible(!m_preview.isRecording());
        }
        
        if(m_isTorchSupportedOnThisDevice) {
            // set LED Flash item
            MenuItem toggleLED = menu.findItem(R.id.cam_record_flash);
            if(toggleLED != null) {
                toggleLED.setEnabled(m_isTorchSupportedOnThisDevice);
    
                if (m_isTorchSupportedOnThisDevice) {
                    // Icon and title show what a tap will do: with the torch on, the item offers
                    // to turn it off.
                    if (m_ledIsOn) {
                        toggleLED.setIcon(R.drawable.ic_menu_flash_off_48);
                        toggleLED.setTitle(R.string.ButtonTurnOffLED);
                    }
                    else {
                        toggleLED.setIcon(R.drawable.ic_menu_flash_on_48);
                        toggleLED.setTitle(R.string.ButtonTurnOnLED);
                    }
                }
            }
        }
        
        MenuItem menuHelp = menu.findItem(R.id.menuitem_help);
        if (menuHelp != null) {
            menuHelp.setVisible(!m_preview.isRecording());
        }
        
        // Returning false when no item is visible keeps the menu from being shown.
        return menu.hasVisibleItems();
    }

    /*
     *  (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Treated as handled unless the item falls through to the superclass.
        boolean bHandled = true;

        // send to analytics
        Analytics.OnOptionMenuSelection(item.getTitle().toString());

        // check resolution menu
        if(item.getItemId() == R.id.cam_record_resolution) {
            // set Cam Resolution
            setCamRecordResolution();
        }
        // check the toggle menu
        else if(item.getItemId() == R.id.cam_record_flash) {
            // reverse led
            toggleFlash();
        }
        else if (item.getItemId() == R.id.menuitem_help) {
            // Opens the configured online help URL in whatever app handles ACTION_VIEW.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ApplicationConfigurationManager.GetOnlineHelpUrl()));
            startActivity(intent);
        }
        else {
            bHandled = super.onOptionsItemSelected(item);
        }
        
        return bHandled;
    }
    
    private void toggleFlash() {
        // Camera flash mode and m_ledIsOn are flipped together; the menu item that calls this is
        // removed when the torch is unsupported.
        if(m_ledIsOn) {
            Camera.Parameters p = m_camera.getParameters();
            p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            m_camera.setParameters(p);
            m_ledIsOn = false;
        }
        else {
            Camera.Parameters p = m_camera.getParameters();
            p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            m_camera.setParameters(p);
            m_ledIsOn = true;
        }
    }
    
    private void setCamRecordResolution() {
        SharedPreferences settings = getSharedPreferences(RECORD_PREFS, 0);
        final SharedPreferences.Editor editor = settings.edit();
        
        Resources res = getResources();
        
        // Labels are positional: High only when m_highRes exists, Medium always, Low only when
        // m_lowRes exists, paired by index with m_supportedPreviewSizes.
        List<String> resLabels = new ArrayList<String>();
        if(m_preview.m_highRes != null) {
            resLabels.add(res.getString(R.string.LabelHigh));
        }
        resLabels.add(res.getString(R.string.LabelMedium));
        if(m_preview.m_lowRes != null) {
            resLabels.add(res.getString(R.string.LabelLow));
        }
        
        CharSequence[] items = new CharSequence[m_preview.m_supportedPreviewSizes.size()];
        
        // The entry matching the current preview size is preselected; 0 when none matches.
        int checkedIndex = 0;
        for(int i=0; i < m_preview.m_supportedPreviewSizes.size(); i++) {
            Camera.Size s = m_preview.m_supportedPreviewSizes.get(i);
            // Example entry: Medium (640x480).
            items[i] = resLabels.get(i) + " (" + s.width + "x" + s.height +")";

            if(s.width == m_preview.m_previewSize.width && s.height == m_preview.m_previewSize.height) {
                checkedIndex = i;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.LabelImageResolution);
        builder.setSingleChoiceItems(items, checkedIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                Camera.Size s = m_preview.m_supportedPreviewSizes.get(item);
                Log.d(TAG, "SWITCH preview size to " + s.width + "x" + s.height);

                // The chosen index is committed so retriveUserSettings applies this size when the
                // restarted activity resumes.
                editor.putInt(RECORD_PREFS_SIZE, item);
                editor.commit();

                // reload page completely
                m_orientationEventListener.disable();
                Intent intent = getIntent();
                // Zero transitions around finish and the no-animation flag make the restart look
                // instant; LED_STATE carries the torch state into the new instance's onCreate.
                overridePendingTransition(0, 0);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra(LED_STATE, m_ledIsOn);
                finish();
                overridePendingTransition(0, 0);
                startActivity(intent);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /*
     *  (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        
        if (m_orientationEventListener != null) {
            m_orientationEventListener.disable();
        }
        m_loadingDialog.dismiss(null);
        
        // Any stream is stopped first, while the preview and upload thread it uses still exist.
        stopRecord(null);
        
        // The thread is asked to stop and dropped; onResume creates a new one.
        m_uploadThread.requestStop();
        m_uploadThread = null;
        
        if(m_camera != null) {
            // The preview lets go of the camera before it is released; a null m_camera also keeps
            // a pending startRecord worker from starting the stream.
            m_preview.setCamera(null);
            m_camera.release();
            m_camera = null;
        }
    }

    public void onBtnRecordClick(View v) {
        // The checkbox state after the click decides between starting and stopping.
        Boolean check = ((CheckBox) v).isChecked();
        Log.d(TAG, "onBtnRecordClick: Start Record -> " + check);
        
        if (check) {
            // The orientation at the moment of the tap is used for the whole recording.
            m_preview.setRecordingRotation(m_currentOrientation);
            startRecord();
        } else {
            stopRecord(null);
        }
    }
    
    private void startRecord() {
        Log.d(TAG, "startRecord >>>>>");
        
        // Reset so the watchdog cannot fire until the first frame of this recording arrives.
        m_lastProcessFrame = 0;
        // Cancelling the loading dialog marks this listener; the worker then starts no stream and
        // shows no error.
        final CancelListener cancelListener = new CancelListener.CancelListenerImpl();

        m_loadingDialog.show(this, cancelListener);

        // Network work runs off the UI thread; this method returns while the URL request is still
        // pending.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "execute StreamUploadRequestCommand");

                    Session session = SCMApplication.getSession();
                    String url = new StreamUploadRequestCommand(session).executeCommand();
                    Log.d(TAG, "StreamUploadRequestCommand return " + url);

                    // A null or empty URL starts nothing; only the loading dialog is dismissed. Nor
                    // does a wait that was cancelled, or ended by a stop or a pause.
                    if (url != null && url.length() > 0 && !cancelListener.isCanceled()
                            && m_camera != null && m_startStopRecordButton.isChecked()) {
                        // Session read again to supply the SessionID for the Authorization header.
                        session = SCMApplication.getSession();
                        URL connect;
                        try {
                            Log.d(TAG, "new URL(" + url + ")");
                            connect = new URL(url);
                        } catch (MalformedURLException e) {
                            throw new RestException(e);
                        }

                        // Frames written to this ring buffer, created with size 70000, are read
                        // back as the POST body, so the upload proceeds as frames arrive.
                        CircularByteBuffer cbb = new CircularByteBuffer(70000);
                        InputStream in = cbb.getInputStream();
                        final OutputStream out = cbb.getOutputStream();

                        HttpPost request;
                        try {
                            request = new HttpPost(connect.toURI());
                        } catch (Exception e) {
                            /**
                             * This is a workaround for when the user tries to log in to a server that doesn't exist.
                             */
                            Resources resources = SCMApplication.getContext().getResources();
                            throw new RestException(RestErrorCodes.INTERNAL_ERROR, resources.getString(R.string.MessageServerNotFound));
                        }
                        
                        // Length -1 means unknown, so with chunking on the body is sent in chunks
                        // instead of with a Content-Length.
                        InputStreamEntity ise = new InputStreamEntity(in, -1); 
                        ise.setContentType(new BasicHeader("Content-Type", "multipart/x-mixed-replace;boundary=" + BoundaryString));
                        ise.setChunked(true);
                        request.setEntity(ise);

                        Log.d("WebClient", "headAndExecute(" + request.getURI() + ")");
                        request.addHeader("Authorization", "SessionID " + session.sessionID);
                        request.addHeader("Accept", "application/xml");

                        final HttpPost fRequest = request;
                        final Session fSession = session;
                        
                        // Executing the POST reads its body as it goes, so it runs on its own
                        // thread; failures there are only logged.
                        new Thread(new Runnable() {
                            
                            @Override
                            public void run() {
                                ServerConfiguration configuration = ServerConfigurationManager.getCurrent();
                                try {
                                    // HTTPS only when a current configuration exists and asks for
                                    // it; with no configuration plain HTTP is used.
                                    if (configuration != null ? configuration.useHTTPS : false) {
                                        WebClient.doHttpsRequest(fRequest, WebClient.DEFAULT_CONNECTION_TIMEOUT_SECONDS, fSession);
                                    } else {
                                        WebClient.doHttpRequest(fRequest, WebClient.DEFAULT_CONNECTION_TIMEOUT_SECONDS);
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, e.getMessage() != null ? e.getMessage() : e.toString());
                                }
                            }
                        }).start();

                        // Published only after the POST thread is started; from here on,
                        // processFrame's tasks carry this stream, and the preview and watchdog
                        // start.
                        m_outputStream = out;
                        m_preview.startRecord();
                        startRunner();
                    }
                } catch (RestException e) {
                    Log.d(TAG, "StreamUploadRequestCommand RestException: " + e.getMessage());
                    
                    // Closes and clears any stream and connection so later tasks get a null
                    // stream.
                    cleanUpConnection();
                    
                    // A cancelled wait fails silently; otherwise the error dialog and the
                    // unchecking of the button are posted to the UI thread.
                    if (!cancelListener.isCanceled()) {
                        m_handler.post(DialogUtils.getErrorDialogBuilder(e, CamRecordPage.this));
                        m_handler.post(new Runnable() {
                            public void run() {
                                m_startStopRecordButton.setChecked(false);
                            }
                        });
                    }
                }
                // Reached after a started stream, a skipped start or a handled RestException.
                m_loadingDialog.dismiss(m_handler);
            }
        }).start();
        Log.d(TAG, "startRecord <<<<<");
    }
        
    private void cleanUpConnection() {
        Log.d(TAG, "cleanUpConnection");
        // Closes the write side in place, unlike stopRecord; an IOException is ignored since the
        // field is dropped anyway.
        if (m_outputStream != null) {
            try {
                m_outputStream.close();
            } catch (IOException e) {
                // nothing to do here
            }
            m_outputStream = null;
        }

        if (m_urlConnection != null) {
            m_urlConnection.disconnect();
            m_urlConnection = null;
        }
    }

    /**
     * Synchronized like the runner methods, so calls from the watchdog, upload errors, onPause and
     * the button run one at a time. A non-null errorMessage also shows a non-cancelable
     * connection-lost dialog.
     */
    private synchronized void stopRecord(final String errorMessage) {
        Log.d(TAG, "stopRecord");
        // The watchdog stops first; when called from the watchdog thread this interrupts that
        // thread, which then leaves its loop.
        stopRunner();
                
        if (errorMessage != null) {
            m_handler.post(new Runnable() {
                
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CamRecordPage.this);
                    builder.setMessage(errorMessage).setCancelable(false).setTitle(R.string.TitleConnectionLost).setPositiveButton(R.string.ButtonOk, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }
        
        // The button is unchecked through the handler because this can run on a worker thread.
        m_handler.post(new Runnable() {
            public void run() {
                m_startStopRecordButton.setChecked(false);                
            }
        });
        
        m_preview.stopRecord();

        if (m_outputStream != null) {
            // Held in a local because the field is cleared before the closing thread runs; close
            // errors are only logged.
            final OutputStream toClose = m_outputStream;
            // close the stream off the calling thread
            new Thread(new Runnable() {
                public void run() {
                    try {
                        toClose.close();
                    } catch (Throwable t) {
                        Log.d(TAG, t.toString() + ": Caught an exception while closing output stream");
                    }
                }
            }).start();

            m_outputStream = null;
        }
        if (m_urlConnection != null) {
            m_urlConnection.disconnect();
            m_urlConnection = null;
        }
    }

    @Override
    public void processFrame(byte[] data, Camera.Size previewSize, int outputRotation) {
        // Stamps the frame time for isOutOfRange before the upload is queued.
        m_lastProcessFrame = System.currentTimeMillis();
        
        // Each task takes the stream current at this moment; once stopRecord clears it, tasks get
        // null.
        m_uploadThread.enqueueUpload(
            new UploadTask(data, previewSize, outputRotation, m_outputStream, m_quality));
    }

    @Override
    public void handleUploadThreadError(Throwable t) {
        // Falls back to the generic connection-failed text when the throwable or its message is
        // null.
        String errorMessage = getResources().getString(R.string.TitleConnectionFailed);
        if(t != null && t.getMessage() != null) {
            errorMessage = t.getMessage();
        }
        
        Log.d(TAG, errorMessage);
        
        // Only an active recording is stopped, so errors arriving after a stop open no second
        // dialog.
        if(m_preview.isRecording()) {
            stopRecord(errorMessage);
        }
    }

    @Override
    public void handleUploadThreadUpdate(byte[] data) {
        Log.d(TAG, "handleUploadThreadUpdate");
        // The returned buffer goes back to the preview through addCallbackBuffer only while
        // recording; otherwise it is dropped.
        if(m_preview.isRecording()) {
            m_preview.addCallbackBuffer(data);
        }
    }

    /**
     * Created in each onResume and disabled in onPause or before a resolution restart.
     */
    private OrientationEventListener m_orientationEventListener = null;
    /**
     * Last angle in degrees from the orientation listener, or
     * OrientationEventListener.ORIENTATION_UNKNOWN (-1) when it cannot tell; read when recording
     * starts.
     */
    private int m_currentOrientation = 0;

}
