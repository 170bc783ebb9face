/*
 * Shows one camera's video, either full-screen or in a 4:3 frame, and lets the user switch between
 * live viewing and recorded playback, jump, pause, seek to a date, use PTZ, save snapshots and add
 * bookmarks. myOnCreate builds all views in code. onResume restores any saved playback position
 * and fetches camera privileges on a worker thread. Then getVideoStream has actuallyGetVideoStream
 * open a StreamVideoCommand with an MjpegStreamListener. That listener reports back through
 * UICallbacks, whose Runnables are posted to mHandler so that player state, timestamps, blocked
 * frames and timeouts reach the UI thread. REST commands run on worker threads and post results or
 * error dialogs back through mHandler, while mVideoStreamLock guards mPaused, mGettingStream and
 * the current receiver and listener.
 */
package com.renvovo.mobile.android.lib.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.renvovo.mobile.android.lib.Analytics;
import com.renvovo.mobile.android.lib.R;
import com.renvovo.mobile.android.lib.SCMApplication;
import com.renvovo.mobile.android.lib.application.ApplicationConfigurationManager;
import com.renvovo.mobile.android.lib.application.ServerConfiguration;
import com.renvovo.mobile.android.lib.application.ServerConfigurationManager;
import com.renvovo.mobile.android.lib.application.rest.AddBookmarkCommand;
import com.renvovo.mobile.android.lib.application.rest.CameraInfo;
import com.renvovo.mobile.android.lib.application.rest.StartCameraRecordingCommand;
import com.renvovo.mobile.android.lib.application.rest.StreamVideoCommand;
import com.renvovo.mobile.android.lib.application.rest.playback.PlaybackJumpBackCommand;
import com.renvovo.mobile.android.lib.application.rest.playback.PlaybackJumpForwardCommand;
import com.renvovo.mobile.android.lib.application.rest.playback.PlaybackPauseCommand;
import com.renvovo.mobile.android.lib.application.rest.playback.PlaybackPlayCommand;
import com.renvovo.mobile.android.lib.application.rest.playback.PlaybackSeekCommand;
import com.renvovo.mobile.android.lib.application.rest.playback.PlaybackSwitchToLiveCommand;
import com.renvovo.mobile.android.lib.application.rest.ptz.PTZCommand;
import com.renvovo.mobile.android.lib.application.rest.ptz.PTZFlipCommand;
import com.renvovo.mobile.android.lib.application.rest.ptz.PTZHomeCommand;
import com.renvovo.mobile.android.lib.application.rest.ptz.PTZPresetCommand;
import com.renvovo.mobile.android.lib.application.rest.ptz.PTZZoomCommand;
import com.renvovo.mobile.android.lib.application.streaming.MjpegStreamListener;
import com.renvovo.mobile.android.lib.application.streaming.PlayerStateEvent;
import com.renvovo.mobile.android.lib.application.streaming.VideoStreamListener;
import com.renvovo.mobile.android.lib.entity.Camera;
import com.renvovo.mobile.android.lib.entity.CameraContent;
import com.renvovo.mobile.android.lib.framework.rest.RestException;
import com.renvovo.mobile.android.lib.framework.streaming.GenericEventStreamReceiver;
import com.renvovo.mobile.android.lib.framework.streaming.HttpStreamingConnectionListener;
import com.renvovo.mobile.android.lib.framework.streaming.StreamEvent;
import com.renvovo.mobile.android.lib.framework.util.CancelListener;
import com.renvovo.mobile.android.lib.framework.util.DialogUtils;
import com.renvovo.mobile.android.lib.framework.util.EnvironmentUtilities;
import com.renvovo.mobile.android.lib.net.WebClient;
import com.renvovo.mobile.android.lib.ui.custom.DateTimePicker;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Subclasses can hook in through the my* methods, which the lifecycle overrides call, and through
 * the protected getters for the placeholder image, connecting text and snapshot path.
 */
public class CameraVideoPage extends Activity {
    /**
     * Intent extra key for the Camera to show, read as a Serializable in myOnCreate; without it no
     * stream is ever requested in myOnResume.
     */
    public static final String CAMERA = "com.renvovo.mobile.android.lib.activity.CameraVideoPage.CAMERA";
    /**
     * Intent extra key for a Date at which to start playback. It is ignored when the server is
     * older than 3.2, so such a page always shows live.
     */
    public static final String PLAYBACK = "com.renvovo.mobile.android.lib.activity.CameraVideoPage.PLAYBACK";

    /**
     * Tag put on the restart frame built by showContinuePlayingImage. getVideoStream compares it
     * with ==, which matches because the same constant object is both set and read.
     */
    protected static final String RESTART_STREAM_TAG = "RESTART_STREAM_TAG";

    /**
     * Path handed to the stream listener's saveSnapshot through getSnapshotPath, which subclasses
     * can override.
     */
    private static final String SNAPSHOT_SAVE_PATH = "/DCIM/SecurityCenterMobile/";

    /**
     * Ids of the managed dialogs built in onCreateDialog and opened with showDialog.
     */
    private static final int DIALOG_ID_PRESETS = 1;
    private static final int DIALOG_ID_BOOKMARK = 2;

    /**
     * Keys under getPreferences(MODE_PRIVATE) for the saved playback position. SaveStreamingState
     * writes both, RestoreStreamingState needs both present, and ResetStreamingState removes both.
     */
    private static final String SAVEDSTATE_KEY_PLAYBACK_UTC_TIMESTAMP = "com.renvovo.mobile.android.lib.activity.CameraVideoPage.SAVEDSTATE_KEY_PLAYBACK_UTC_TIMESTAMP";
    private static final String SAVEDSTATE_KEY_CAMERA = "com.renvovo.mobile.android.lib.activity.CameraVideoPage.SAVEDSTATE_KEY_CAMERA";
    /**
     * Key in the application-wide value store that carries the bookmark time from
     * prepareToAddBookmark to sendAddBookmarkCommand on another thread.
     */
    private static final String BOOKMARK_TIMESTAMP = "com.renvovo.mobile.android.lib.activity.CameraVideoPage.BOOKMARK_TIMESTAMP";

    /**
     * Created during construction on the UI thread, so everything posted to it runs on the UI
     * thread; worker threads make all their view changes through it.
     */
    protected final Handler mHandler = new Handler();

    /**
     * Handed to the stream listener inside UICallbacks as its timeout action; it leads to
     * OnStreamTimeout and the restart frame.
     */
    protected final Runnable mTimeoutResults = new Runnable() {
        @Override
        public void run() {
            OnStreamTimeout();
        }
    };

    /**
     * Posted after a new stream is open so the screen stays on while video plays;
     * showContinuePlayingImage clears the same flag.
     */
    protected final Runnable mPreventScreenDimming = new Runnable() {
        @Override
        public void run() {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    };

    protected final Runnable mShowDialog = new Runnable() {
        @Override
        public void run() {
            // A post that arrives after onPause finds mPaused set and shows nothing, so no loading
            // dialog is left over a stopped page.
            if(!mPaused) {
                mLoadingDialog.show(CameraVideoPage.this, null);
            }
        }
    };

    protected final Runnable mDismissDialog = new Runnable() {
        @Override
        public void run() {
            mLoadingDialog.dismiss(null);
        }
    };

    /**
     * Lets the stream listener ask, through UICallbacks, for the frame to be fitted to the image
     * ratio.
     */
    protected final Runnable mResizeImage = new Runnable() {
        @Override
        public void run() {
            resizeImage();
        }
    };


    /**
     * Saves a snapshot on the down event of the hardware camera key and consumes it. Any other
     * key, and the up event, return false so normal key handling goes on. It is attached to
     * mImageView and also called from onKeyDown.
     */
    protected View.OnKeyListener mSnapshotButtonListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if(event.getAction() == KeyEvent.ACTION_DOWN)
            {
                switch(keyCode)
                {
                    case KeyEvent.KEYCODE_CAMERA:
                        saveSnapshot();
                        return true;
                }
            }
            return false;
        }
    };

    /**
     * Placeholder listener swapped into a receiver just before it is cancelled, so late callbacks
     * from the old stream go to these empty methods instead of the page. Its getCheckInterval
     * returns -1.
     */
    protected final HttpStreamingConnectionListener dummyListener = new HttpStreamingConnectionListener() {

        @Override
        public void onStreamEnded() {
        }

        @Override
        public void onNotReceiving() {
        }

        @Override
        public void onDataReceived(StreamEvent streamInfo) {
        }

        @Override
        public int getCheckInterval() {
            return -1;
        }
    };

    protected boolean		mIsLiveStreaming;								// True if streaming an active camera, false for playback and I-frame

    protected LinearLayout  m_titleLayout			= null;
    protected TextView      m_cameraName			= null;

    protected ViewGroup 	mImageFrame			    = null;
    protected ImageView 	mImageView				= null;
    protected SurfaceView 	mSurface				= null;
    protected TextView      mTimestamp				= null;
    protected TextView      mMiniTimestamp			= null;
    protected TextView      mPlayerStateTextView    = null;
    protected RelativeLayout widgetPlaybackControl	= null;
    protected RelativeLayout widgetPlaybackListener	= null;
    protected LinearLayout   widgetPlaybackBottom	= null;
    protected View         	mWidgetMiniplayback     = null;
    protected ImageView		buttonJumpBack			= null;
    protected ImageView		buttonJumpFoward		= null;
    protected ImageView		buttonPlay				= null;
    protected ImageView		buttonPause				= null;
    protected ImageView		buttonSwitchToLive		= null;
    protected ImageView		buttonGoToDateTime		= null;
    protected ImageView		buttonTogglePtz			= null;
    protected boolean		mIsPlaybackEnable		= false;						// True if playback mode exist
    protected boolean		mIsWaitingForStream		= false;                    // True is we receive the player state sent before obtained the first frame
    protected boolean		mIsStreaming			= false;                    // True when video streaming, assume SCGateway receive the real playback sequence
    protected boolean		mIsPlaybackPause		= false;					// True if streaming is paused
    protected boolean		mIsPtzActivated			= false;					// True if TogglePTZ mode is activate and PTZ command can be sent
    private boolean 			m_isLastFrameBlocked	= false;				// True if last frame was blocked

    /**
     * Camera online flag set by onCameraInfoChanged. onCreate forces it true for servers older
     * than 3.2. In live mode it gates the PTZ toggle and the menu items.
     */
    protected boolean       mOnline				    = false;
    private String          mTimezoneCamera			= null;
    /**
     * Latest player state. It is reset to STATE_STARTING on pause, on timeout and before each jump
     * or seek, which keeps jump, play and seek disabled until the listener reports again.
     */
    protected int           mPlayerState			= PlayerStateEvent.STATE_STARTING;
    private String          mPlayerExtraInfo		= null;
    /**
     * Set by a blocked-video frame and cleared by the next normal timestamp; while set, the PTZ
     * toggle, snapshot and PTZ menu items are disabled.
     */
    protected boolean       m_blocked				= false;

    protected boolean       mLandscape				= false;

    /**
     * Set when applyImageLayoutAdjustment runs before streaming has begun. TimestampCallback then
     * applies the adjustment on the next frame and clears this flag.
     */
    protected boolean 		mAdjustApplyImageLayoutOnNextFrame = false;

    /**
     * The current receiver and listener are assigned together in actuallyGetVideoStream and
     * cleared together by clearVideoStream.
     */
    protected GenericEventStreamReceiver mVideoStreamReceiver = null;
    protected VideoStreamListener mVideoStreamListener = null;
    protected Object mVideoStreamLock = new Object();
    /**
     * True while actuallyGetVideoStream is opening a stream. A second call returns at once, and
     * taps on the playback area are ignored meanwhile.
     */
    protected boolean mGettingStream = false;

    /**
     * UTC time of the last frame shown, blocked frames included. Bookmarks and the saved playback
     * position use it; it is cleared after each jump or seek until a new frame arrives.
     */
    protected Date mLastUtcFrame			= null;
    protected Date mPlaybackFrameOnCreation = null;	// Only used if user wants to view an old frame
    protected Camera mCamera				= null;
    /**
     * Privileges from the CameraInfo request, null until that returns. While null, live and PTZ
     * count as allowed and playback and bookmarks as not.
     */
    protected CameraContent m_cameraInfo	= null;

    protected boolean mIsPtz	= false;
    protected boolean mSupportsH264	= false;
    protected boolean mSupportsMJPEG = false;

    protected DialogUtils.LoadingDialog mLoadingDialog = DialogUtils.getLoadingDialog();
    /**
     * Starts true, so nothing shows a dialog before the first onResume; it is flipped only under
     * mVideoStreamLock.
     */
    protected boolean mPaused				= true;
    protected AlertDialog mTimeoutDialog = null;
    /**
     * Display size captured in applyImageLayoutAdjustment and read later by the global-layout
     * listener it registers.
     */
    private DisplayMetrics metrics;

    /**
     * Playback needs server 3.2 or later. Older servers get only live viewing, so mOnline is
     * forced true for them and never depends on camera reports for the button rules. The view
     * building lives in myOnCreate so subclasses can replace it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int orientation = getResources().getConfiguration().orientation;
        mLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);

        if(ServerConfigurationManager.getCurrent().versionGreaterOrEqualTo(3, 2)) {
            mIsPlaybackEnable = true;											// Playback mode is allowed
        } else {
            mIsPlaybackEnable = false;											// Playback mode not allowed
            mOnline = true;														// JumpBack+Live capability, so we are always handling a live
        }

        myOnCreate(savedInstanceState);
    }

    /**
     * Builds the whole view tree in code: a top title row, then a centred image frame holding the
     * SurfaceView, the ImageView and a state-text overlay, then the inflated playback widget with
     * its buttons. The mode flags are read from the intent extras first, because setTitle and the
     * button refresh at the end depend on them.
     */
    protected void myOnCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            mCamera = (Camera)extras.getSerializable(CAMERA);
            if(mCamera != null) {
                mIsPtz = mCamera.isPtz();
                mSupportsH264 = mCamera.supportsH264();
                mSupportsMJPEG = mCamera.supportsMJPEG();
            }

            mPlaybackFrameOnCreation = (Date)extras.getSerializable(PLAYBACK);
            // Playback is chosen only when a start date was passed and the server supports it. For
            // example, a PLAYBACK date sent to a 3.1 server still gives live.
            if((mPlaybackFrameOnCreation != null) && mIsPlaybackEnable) {			// Without playback support, always display a live
                mIsLiveStreaming = false;											// Streaming a recorded data sequence
            } else {
                mIsLiveStreaming = true;											// Streaming active camera
            }
        }

        // A local copy used for sizing here; the field with the same name is set later in
        // applyImageLayoutAdjustment.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        RelativeLayout root = new RelativeLayout(this);
        root.setLayoutParams(new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setContentView(root);

        // Add a layout to show the name of the camera.
        m_titleLayout = new LinearLayout(this);
        RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // 10 dp in pixels; on a density of 2.0 this gives 20 px on each side.
        int titleMargins = (int)(10f * metrics.density);

        titleLayoutParams.setMargins(titleMargins, titleMargins,
                titleMargins, titleMargins);
        titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        m_titleLayout.setLayoutParams(titleLayoutParams);

        // Set its orientation to horizontal.
        m_titleLayout.setOrientation(LinearLayout.HORIZONTAL);

        root.addView(m_titleLayout);

        // Add the camera name to the title layout.
        m_cameraName = new TextView(this);
        LinearLayout.LayoutParams cameraNameLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        cameraNameLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        m_cameraName.setLayoutParams(cameraNameLayoutParams);
        m_cameraName.setGravity(Gravity.RIGHT);

        m_titleLayout.addView(m_cameraName);

        // In case we receive camera information before we've initialized.
        if (mCamera != null) {
            // setTitle is overridden to write into m_cameraName, so this works only after that
            // view was created just above.
            setTitle(mCamera.getName());
        }
        RelativeLayout.LayoutParams imgFrameParams;

        // The big image frame displaying the video.
        mImageFrame = new RelativeLayout(this);

        // Landscape fills the screen at first; the frame is resized to the real image ratio once
        // frames arrive.
        if(mLandscape) {			//fill screen
            imgFrameParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        } else {
            // Portrait starts with a 4:3 frame at full screen width. For example, 1080 px wide
            // gives (1080 * 240) / 320 = 810 px high. resizeImage and applyImageLayoutAdjustment
            // later replace this with the stream's own ratio.
            int height = (metrics.widthPixels * 240) / 320;
            imgFrameParams = new RelativeLayout.LayoutParams(
                    metrics.widthPixels, height);
        }

        imgFrameParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        mImageFrame.setLayoutParams(imgFrameParams);

        root.addView(mImageFrame);

        // The surface view needs to be added, to work with the WindowManager (it's a magical feature)
        // But if we add it to the list, it is covering all our widgets in the same window.
        // To work around that, we add it to the mImageFrame element.
        mSurface = new VideoView(this);
        mSurface.setLayoutParams(new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mImageFrame.addView(mSurface);

        mImageView = new ImageView(this);
        mImageView.setLayoutParams(new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The image view carries the snapshot key listener, so the camera key works when it has
        // focus.
        mImageView.setOnKeyListener(mSnapshotButtonListener);
        mImageView.setImageResource(R.drawable.door_transparent_320x240);
        mImageFrame.addView(mImageView);

        mPlayerStateTextView = new TextView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        mPlayerStateTextView.setLayoutParams(params);
        // Integer.MIN_VALUE is 0x80000000, which is black with alpha 0x80, so the state text sits
        // on a half-transparent band.
        mPlayerStateTextView.setBackgroundColor(Integer.MIN_VALUE);
        mPlayerStateTextView.setTextColor(Color.WHITE);
        mPlayerStateTextView.setTextSize(20);
        mPlayerStateTextView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        mPlayerStateTextView.setTypeface(null, Typeface.BOLD);
        // Added after the image view, so it is drawn on top of it.
        mImageFrame.addView(mPlayerStateTextView);

        // Add the playback widget, containing the minimal controls.
        widgetPlaybackControl = (RelativeLayout)getLayoutInflater().inflate(R.layout.widget_playback_control, null);

        mTimestamp = (TextView)widgetPlaybackControl.findViewById(R.id.widget_playback_timestamp);
        mMiniTimestamp = (TextView)widgetPlaybackControl.findViewById(R.id.widget_miniplayback_timestamp);
        widgetPlaybackListener = (RelativeLayout)widgetPlaybackControl.findViewById(R.id.widget_playback_listener);
        widgetPlaybackBottom = (LinearLayout)widgetPlaybackControl.findViewById(R.id.widget_playback_bottom);

        // Landscape uses the translucent bar colour and portrait the solid one;
        // myOnConfigurationChanged repeats this choice on rotation.
        if(mLandscape) {
            widgetPlaybackBottom.setBackgroundColor(getResources().getColor(R.color.event_bar_translucent));
        } else {
            widgetPlaybackBottom.setBackgroundColor(getResources().getColor(R.color.event_bar_solid));
        }

        // Both bars start hidden. getVideoStream shows the bottom bar in portrait once a stream is
        // requested.
        widgetPlaybackBottom.setVisibility(View.GONE);

        mWidgetMiniplayback = widgetPlaybackControl.findViewById(R.id.widget_miniplayback);
        mWidgetMiniplayback.setVisibility(View.GONE);

        root.addView(widgetPlaybackControl);

        // Add a listener to the buttons bar, to hide/show the playback controls when tapping on the image.
        widgetPlaybackListener.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // if video is being initialized, do not allow touch to reveal video controls
                if(mGettingStream)
                    return;
                // A tap on a visible bar does nothing in portrait. In landscape it hides the bar
                // and, in playback only, brings up the mini timestamp bar in its place. A tap on a
                // hidden bar refreshes the buttons first, so they are shown with the current
                // state.
                int currentVisibility = widgetPlaybackBottom.getVisibility();

                // If the widget is visible in landscape, hide it, and show the miniplayback mode in playback.
                if(currentVisibility == View.VISIBLE) {
                    if(mLandscape){
                        widgetPlaybackBottom.setVisibility(View.GONE);
                        if(!mIsLiveStreaming){
                            mWidgetMiniplayback.setVisibility(View.VISIBLE);
                        }
                    }
                }
                // Otherwise, show the widget in its full state.
                else {
                    refreshWidgetPlaybackButtons();
                    widgetPlaybackBottom.setVisibility(View.VISIBLE);
                    mWidgetMiniplayback.setVisibility(View.GONE);
                }

            }
        });

        // Assign each button to its click handler
        buttonJumpBack = (ImageView)widgetPlaybackControl.findViewById(R.id.widget_playback_jumpback);
        buttonJumpBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OnButtonJumpBackClick(v);
            }
        });

        buttonJumpFoward = (ImageView)widgetPlaybackControl.findViewById(R.id.widget_playback_jumpfoward);
        buttonJumpFoward.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OnButtonJumpForwardClick(v);
            }
        });

        buttonPlay = (ImageView)widgetPlaybackControl.findViewById(R.id.widget_playback_play);
        buttonPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OnButtonPlayClick(v);
            }
        });

        buttonPause = (ImageView)widgetPlaybackControl.findViewById(R.id.widget_playback_pause);
        buttonPause.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OnButtonPauseClick(v);
            }
        });

        buttonSwitchToLive = (ImageView)widgetPlaybackControl.findViewById(R.id.widget_playback_live);
        buttonSwitchToLive.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OnButtonSwitchToLiveClick(v);
            }
        });

        buttonGoToDateTime = (ImageView)widgetPlaybackControl.findViewById(R.id.widget_playback_seek);
        buttonGoToDateTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OnButtonGotoDatetimeClick(v);
            }
        });

        buttonTogglePtz = (ImageView)widgetPlaybackControl.findViewById(R.id.widget_toggle_ptz);
        buttonTogglePtz.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OnButtonTogglePtzClick(v);
            }
        });

        // Start in disabled mode while initializing
        refreshWidgetPlaybackButtons();
    }

    /**
     * Asks the server to jump back within the current stream instance. The UI goes into a waiting
     * state at once, but only if an instance exists. The command runs on a worker thread, and on
     * success the page switches to playback with no known frame time. From live, this is the
     * button that moves into playback.
     */
    protected void OnButtonJumpBackClick(View v) {
        Analytics.OnButtonClick("JumpBack");

        if(mVideoStreamListener != null && mVideoStreamListener.getInstanceId() != null) {
            suspendWhileContactingServer();
            mImageView.setImageResource(getWaitingForStreamImageResourceId());
            mPlayerStateTextView.setVisibility(View.VISIBLE);
            mPlayerStateTextView.setText(getWaitingForStreamStringResourceId());
            mMiniTimestamp.setVisibility(View.GONE);
            mTimestamp.setVisibility(View.INVISIBLE);
        }

        new Thread(new Runnable() {
            public void run() {
                // The field is read once into a local, so a stream swap on the UI thread can't
                // change it between the null check and its use.
                VideoStreamListener streamListener = mVideoStreamListener;
                if (streamListener == null || streamListener.getInstanceId() == null)
                    return;
                String instanceId = streamListener.getInstanceId();
                String serverId = streamListener.getServerId();
                try {
                    // A RestException leaves the flags unchanged and posts an error dialog; the
                    // waiting overlay set above stays until the player state changes again.
                    new PlaybackJumpBackCommand(SCMApplication.getSession(), instanceId, serverId).executeCommand();
                    mHandler.post(new Runnable() {
                        public void run() {
                            // Update the state of the widget.
                            // The video stream will stop by itself.
                            mIsLiveStreaming = false;
                            // Cleared so a bookmark or saved position can't use a frame time from
                            // before the jump; the next frame sets it again.
                            mLastUtcFrame = null;
                            refreshWidgetPlaybackButtons();
                        }
                    });
                }
                catch(RestException e)
                {
                    mHandler.post(DialogUtils.getErrorDialogBuilder(e, CameraVideoPage.this));
                }
            }
        }).start();
    }

    /**
     * Same flow as OnButtonJumpBackClick but with the forward command, and it also ends in
     * playback mode.
     */
    protected void OnButtonJumpForwardClick(View v) {
        Analytics.OnButtonClick("JumpForward");

        // The waiting state is shown only when a stream instance exists; otherwise the worker
        // below returns without sending anything.
        if(mVideoStreamListener != null && mVideoStreamListener.getInstanceId() != null) {
            suspendWhileContactingServer();
            mImageView.setImageResource(getWaitingForStreamImageResourceId());

            mPlayerStateTextView.setVisibility(View.VISIBLE);
            mPlayerStateTextView.setText(getWaitingForStreamStringResourceId());

            mMiniTimestamp.setVisibility(View.GONE);
            mTimestamp.setVisibility(View.INVISIBLE);
        }

        new Thread(new Runnable() {
            public void run() {
                VideoStreamListener streamListener = mVideoStreamListener;
                if (streamListener == null || streamListener.getInstanceId() == null)
                    return;
                String instanceId = streamListener.getInstanceId();
                String serverId = streamListener.getServerId();
                try {
                    new PlaybackJumpForwardCommand(SCMApplication.getSession(), instanceId, serverId).executeCommand();
                    mHandler.post(new Runnable() {
                        public void run() {
                            // Update the state of the widget.
                            // The video stream will stop by itself.
                            mIsLiveStreaming = false;
                            mLastUtcFrame = null;
                            refreshWidgetPlaybackButtons();
                        }
                    });
                }
                catch(RestException e)
                {
                    mHandler.post(DialogUtils.getErrorDialogBuilder(e, CameraVideoPage.this));
                }
            }
        }).start();
    }

    /**
     * Resumes playback on the current instance. The pause flag is cleared right after the command
     * is issued, without checking its outcome here. The refresh then swaps Pause back in for Play.
     */
    protected void OnButtonPlayClick(View v) {
        Analytics.OnButtonClick("Play");

        new Thread(new Runnable() {
            public void run() {
                VideoStreamListener streamListener = mVideoStreamListener;
                if (streamListener == null || streamListener.getInstanceId() == null)
                    return;
                String instanceId = streamListener.getInstanceId();
                String serverId = streamListener.getServerId();
                new PlaybackPlayCommand(SCMApplication.getSession(), instanceId, serverId).executeCommandInNewThreadLoseResult(false);
                mIsPlaybackPause = false;
                mHandler.post(new Runnable() {
                    public void run() {
                        // Update the state of the widget.
                        refreshWidgetPlaybackButtons();
                    }
                });
            }
        }).start();
    }

    /**
     * Pauses playback on the current instance. The pause flag is set right after the command is
     * issued, and the refresh then shows Play in place of Pause.
     */
    protected void OnButtonPauseClick(View v) {
        Analytics.OnButtonClick("Pause");

        new Thread(new Runnable() {
            public void run() {
                VideoStreamListener streamListener = mVideoStreamListener;
                if (streamListener == null || streamListener.getInstanceId() == null)
                    return;
                String instanceId = streamListener.getInstanceId();
                String serverId = streamListener.getServerId();
                new PlaybackPauseCommand(SCMApplication.getSession(), instanceId, serverId).executeCommandInNewThreadLoseResult(false);
                mIsPlaybackPause = true;
                mHandler.post(new Runnable() {
                    public void run() {
                        // Update the state of the widget.
                        refreshWidgetPlaybackButtons();
                    }
                });
            }
        }).start();
    }

    /**
     * With a stream instance, this tells the server to switch that instance to live and updates
     * the flags. With no listener at all there is nothing to switch, so it sets live mode and
     * opens a new live stream from the UI thread. A listener without an instance id leads to no
     * change.
     */
    protected void OnButtonSwitchToLiveClick(View v) {
        Analytics.OnButtonClick("SwitchToLive");

        new Thread(new Runnable() {
            public void run() {
                VideoStreamListener streamListener = mVideoStreamListener;
                if(streamListener != null && streamListener.getInstanceId() != null) {
                    String instanceId = streamListener.getInstanceId();
                    String serverId = streamListener.getServerId();
                    new PlaybackSwitchToLiveCommand(SCMApplication.getSession(), instanceId, serverId).executeCommandInNewThreadLoseResult(false);
                    mIsLiveStreaming = true;
                    mIsPlaybackPause = false;
                    mHandler.post(new Runnable() {
                        public void run() {
                            // Update the state of the widget.
                            refreshWidgetPlaybackButtons();
                        }
                    });
                } else if(streamListener == null) {
                    mIsLiveStreaming = true;
                    mIsPlaybackPause = false;
                    mHandler.post(new Runnable() {
                        public void run() {
                            refreshWidgetPlaybackButtons();

                            getVideoStream();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Only opens the date picker; the seek itself is sent by the picker's Set button.
     */
    protected void OnButtonGotoDatetimeClick(View v) {
        Analytics.OnButtonClick("GotoDateTime");

        showDateTimeDialog();

        mHandler.post(new Runnable() {
            public void run() {
                // Refresh because we disable all buttons during a jump/seek in particular.

                refreshWidgetPlaybackButtons();
            }
        });
    }

    protected void OnButtonTogglePtzClick(View v) {
        Analytics.OnButtonClick("TogglePtz");

        // Flips PTZ mode. SetPtzActivated hides or shows the tap overlay and swaps the toggle
        // image.
        SetPtzActivated(!IsPtzActivated());

        mHandler.post(new Runnable() {
            public void run() {
                // Refresh because we disable all buttons during a jump/seek in particular.

                refreshWidgetPlaybackButtons();
            }
        });
    }

    /**
     * Sets the visibility and enabled state of each playback button from the mode, player state,
     * privileges and PTZ flags. Jump and play are disabled while the player is starting, waiting
     * for video or buffering, and Pause needs STATE_STREAMING. Live shows only jump back,
     * go-to-date and, for an online PTZ camera, the PTZ toggle. Playback shows every button except
     * the PTZ toggle.
     */
    protected void refreshWidgetPlaybackButtons() {
        int playerState = mPlayerState;

        boolean isPlaybackAllowed = false;
        boolean isLiveAllowed = true;
        boolean isPtzAllowed = true;

        // Without camera info, playback is off and live and PTZ are on. For example, on resume
        // before CameraInfo returns, jump back and go-to-date are disabled.
        if(m_cameraInfo != null) {
            isPlaybackAllowed = m_cameraInfo.CanViewPlayback();
            isLiveAllowed = m_cameraInfo.CanViewLive();
            isPtzAllowed = m_cameraInfo.CanExecuteBasicPtz();
        }

        if(mIsLiveStreaming) {
            mTimestamp.setVisibility(View.GONE);
            buttonJumpBack.setVisibility(View.VISIBLE);
            // In live mode, jump back and go-to-date also need server playback support; in
            // playback mode that support is already implied.
            buttonJumpBack.setEnabled(mIsPlaybackEnable && isPlaybackAllowed && playerState != PlayerStateEvent.STATE_STARTING && playerState != PlayerStateEvent.STATE_CONNECTED_WAITING_FOR_VIDEO && playerState != PlayerStateEvent.STATE_BUFFERING);
            buttonJumpFoward.setVisibility(View.GONE);
            buttonPlay.setVisibility(View.GONE);
            buttonPause.setVisibility(View.GONE);
            buttonSwitchToLive.setVisibility(View.GONE);
            buttonGoToDateTime.setVisibility(View.VISIBLE);
            buttonGoToDateTime.setEnabled(mIsPlaybackEnable && isPlaybackAllowed);
            if(mIsPtz && mOnline) {
                buttonTogglePtz.setVisibility(View.VISIBLE);
                // The PTZ toggle needs the privilege, an unblocked image and a running stream.
                buttonTogglePtz.setEnabled(isPtzAllowed && !m_blocked && playerState == PlayerStateEvent.STATE_STREAMING);
            } else {
                buttonTogglePtz.setVisibility(View.GONE);
            }
        } else {
            buttonJumpBack.setVisibility(View.VISIBLE);
            buttonJumpBack.setEnabled(isPlaybackAllowed && playerState != PlayerStateEvent.STATE_STARTING && playerState != PlayerStateEvent.STATE_CONNECTED_WAITING_FOR_VIDEO && playerState != PlayerStateEvent.STATE_BUFFERING);
            buttonJumpFoward.setVisibility(View.VISIBLE);
            buttonJumpFoward.setEnabled(isPlaybackAllowed && playerState != PlayerStateEvent.STATE_STARTING && playerState != PlayerStateEvent.STATE_CONNECTED_WAITING_FOR_VIDEO && playerState != PlayerStateEvent.STATE_BUFFERING);
            buttonPlay.setEnabled(isPlaybackAllowed && playerState != PlayerStateEvent.STATE_STARTING && playerState != PlayerStateEvent.STATE_CONNECTED_WAITING_FOR_VIDEO && playerState != PlayerStateEvent.STATE_BUFFERING);
            buttonPause.setEnabled(isPlaybackAllowed && playerState == PlayerStateEvent.STATE_STREAMING);
            // Play and Pause share one slot: exactly one of them is visible, chosen by
            // mIsPlaybackPause.
            if(mIsPlaybackPause) {
                buttonPlay.setVisibility(View.VISIBLE);
                buttonPause.setVisibility(View.GONE);
            }
            else {
                buttonPlay.setVisibility(View.GONE);
                buttonPause.setVisibility(View.VISIBLE);
            }
            buttonSwitchToLive.setVisibility(View.VISIBLE);
            buttonSwitchToLive.setEnabled(isLiveAllowed);
            buttonGoToDateTime.setVisibility(View.VISIBLE);
            buttonGoToDateTime.setEnabled(isPlaybackAllowed);
            buttonTogglePtz.setVisibility(View.GONE);
        }
    }

    /**
     * mLandscape is updated before myOnConfigurationChanged, so the subclass hook sees the new
     * orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;

        myOnConfigurationChanged(newConfig);
    }

    /**
     * Rearranges the bars for the new orientation, but only while a stream is open and not ended;
     * otherwise they keep their state, such as hidden after a timeout. Landscape live keeps the
     * bottom bar up only while PTZ is active. Landscape playback replaces it with the mini bar,
     * and portrait always shows the full bar. The title row follows orientation in every case.
     */
    protected void myOnConfigurationChanged(Configuration newConfig)
    {

        // Runs first; if the player isn't streaming yet it is only deferred to the next frame.
        applyImageLayoutAdjustment();

        boolean isStreamActive = mVideoStreamReceiver != null && mVideoStreamListener != null && !mVideoStreamReceiver.isCancelled() && !mVideoStreamListener.isStreamEnded();

        if(isStreamActive) {
            if(mLandscape) {
                widgetPlaybackBottom.setBackgroundColor(getResources().getColor(R.color.event_bar_translucent));
                if(mIsLiveStreaming) {
                    mWidgetMiniplayback.setVisibility(View.GONE);
                    if(IsPtzActivated()) {
                        widgetPlaybackBottom.setVisibility(View.VISIBLE);
                    } else {
                        widgetPlaybackBottom.setVisibility(View.GONE);
                    }
                } else {
                    widgetPlaybackBottom.setVisibility(View.GONE);
                    mWidgetMiniplayback.setVisibility(View.VISIBLE);
                }
            } else { // PORTRAIT
                widgetPlaybackBottom.setBackgroundColor(getResources().getColor(R.color.event_bar_solid));
                widgetPlaybackBottom.setVisibility(View.VISIBLE);
                mWidgetMiniplayback.setVisibility(View.GONE);

            }
        }

        m_titleLayout.setVisibility(mLandscape ? View.GONE : View.VISIBLE);

    }

    /**
     * Fits the image frame to the whole screen below the status bar while keeping the image's
     * aspect ratio. The image size comes from the stream listener, or from the current drawable if
     * the listener gives none. With neither, nothing changes. The new size is applied inside a
     * one-shot global-layout listener.
     */
    protected void applyImageLayoutAdjustment() {
        // Before streaming there is no reliable image size, so the adjustment is flagged for the
        // next frame instead.
        if(mPlayerState != PlayerStateEvent.STATE_STREAMING) {
            mAdjustApplyImageLayoutOnNextFrame = true;	// Can't adjust layout now, but adjust it on the next frame
            return;
        }

        int imageWidth = -1;
        int imageHeight = -1;

        if (mVideoStreamListener != null) {
            imageWidth = mVideoStreamListener.getImageWidth();
            imageHeight = mVideoStreamListener.getImageHeight();
        }

        if (imageWidth < 1 || imageHeight < 1) {
            // Any failure here, such as no drawable being set, leaves the sizes at -1, so the
            // fitting below is skipped.
            try {
                imageWidth = mImageView.getDrawable().getIntrinsicWidth();
                imageHeight = mImageView.getDrawable().getIntrinsicHeight();
            } catch (Exception e) {
            }
        }

        if (imageWidth >= 1 && imageHeight >= 1)
        {
            final float imageAspectRatio = (float) imageWidth / (float) imageHeight;

            ViewTreeObserver vto = mImageView.getViewTreeObserver();
            metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // Example: 1920 x 1080 px with a 63 px status bar gives 1920 / 1017, about 1.89. A 640
            // x 480 image gives about 1.33.
            final float screenAspectRatio = (float) metrics.widthPixels/(float)(metrics.heightPixels - getStatusBarHeight());

            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    int newHeight = metrics.heightPixels - getStatusBarHeight();
                    int newWidth = metrics.widthPixels;

                    // Fit the frame to the screen while keeping the image ratio.

                    if(screenAspectRatio < imageAspectRatio) {
                        // When the screen is relatively narrower than the image, full width is
                        // kept and the height shrinks to match.
                        newHeight = (int) Math.floor(newWidth / imageAspectRatio);
                    } else {
                        // Otherwise full height is kept. With the example above, 1017 * 1.333
                        // floors to 1356, so the frame becomes 1356 x 1017, centred.
                        newWidth = (int) Math.floor(newHeight * imageAspectRatio);
                    }

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(newWidth, newHeight);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);

                    mImageFrame.setLayoutParams(params);

                    // Removes itself so later layout passes don't keep resetting the frame size.
                    mImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });

        }
    }

    /**
     * Adjusts one side of the current frame to the stream's image ratio: the width in landscape,
     * the height in portrait. It does nothing without a listener or a valid image size. Example:
     * with a 640 x 480 image, a landscape frame 800 px high becomes floor(800 * 1.333) = 1066 px
     * wide, and a portrait frame 1080 px wide becomes 810 px high.
     */
    private void resizeImage()
    {
        if(mVideoStreamListener != null) {

            int imageWidth = mVideoStreamListener.getImageWidth();
            int imageHeight = mVideoStreamListener.getImageHeight();

            if(imageWidth < 1 || imageHeight < 1) {
                return;
            }

            // calculate ratio at which to resize the image to avoid distortion.
            float width_to_height_ratio = (float) imageWidth / (float) imageHeight;

            if(mLandscape) { //adjust image (frame) width while maintaining height

                int height = mImageFrame.getHeight();

                int matchingWidth = (int)Math.floor((float)height * width_to_height_ratio);

                // The existing layout params are changed in place, so requestLayout is needed for
                // the new size to take effect.
                ViewGroup.LayoutParams params = mImageFrame.getLayoutParams();
                params.width = matchingWidth;
                mImageFrame.requestLayout();
            }
            else { //PORTRAIT adjust image (frame) height while maintaining width

                int width = mImageFrame.getWidth();

                int matchingHeight = (int) Math.floor((float) width / width_to_height_ratio);

                ViewGroup.LayoutParams params = mImageFrame.getLayoutParams();
                params.height = matchingHeight;
                mImageFrame.requestLayout();
            }
        }
    }

    /**
     * RestoreStreamingState runs first so that a saved position sets mIsLiveStreaming and
     * mPlaybackFrameOnCreation before myOnResume opens the stream.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Restore the saved playback position
        RestoreStreamingState();

        myOnResume();
    }

    /**
     * Marks the page active, shows the connecting placeholder and starts the stream. On 3.2+
     * servers the camera privileges are fetched first on a worker thread, and the mode may be
     * flipped to whichever of live or playback is allowed. Older servers get a new CameraContent
     * and go straight to the stream. Nothing is started when no camera was passed.
     */
    protected void myOnResume()
    {
        synchronized (mVideoStreamLock) {
            // Set under the lock so a concurrent actuallyGetVideoStream reads a consistent value
            // when it decides whether to keep its new stream.
            mPaused = false;
        }

        // Hide layout at first startup if we are in landscape mode
        // onConfigurationChanged() will not be fired to hide it.
        m_titleLayout.setVisibility(mLandscape ? View.GONE : View.VISIBLE);

        if (mCamera != null) {
            mImageView.setVisibility(View.VISIBLE);
            mImageView.setImageResource(getWaitingForStreamImageResourceId());

            mPlayerStateTextView.setVisibility(View.VISIBLE);
            mPlayerStateTextView.setText(getWaitingForStreamStringResourceId());

            if (ServerConfigurationManager.getCurrent().versionGreaterOrEqualTo(3, 2)) {
                Thread t = new Thread() {
                    public void run() {
                        try {
                            CameraInfo cameraInfoRequest = new CameraInfo(SCMApplication.getSession(), mCamera.getGuid());
                            m_cameraInfo = cameraInfoRequest.executeCommand();

                            // When live is requested without the live privilege but with the
                            // playback privilege, the page falls back to playback from 5 seconds
                            // before now in UTC. For example, at 12:00:05 UTC the stream starts at
                            // 12:00:00.
                            if (mIsLiveStreaming) {
                                if (!m_cameraInfo.CanViewLive() && m_cameraInfo.CanViewPlayback()) {
                                    mIsLiveStreaming = false;

                                    Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                                    utcCal.add(Calendar.SECOND, -5);

                                    mPlaybackFrameOnCreation = utcCal.getTime();
                                }
                            } else {
                                // When playback is requested without the playback privilege but
                                // with live, the page falls back to live. If neither privilege
                                // holds the mode is unchanged, and getVideoStream shows the
                                // insufficient-privilege message.
                                if (!m_cameraInfo.CanViewPlayback() && m_cameraInfo.CanViewLive())
                                    mIsLiveStreaming = true;
                            }

                            // getVideoStream touches views and starts its own worker, so it is
                            // posted to the UI thread.
                            mHandler.post(new Runnable() {
                                public void run() {
                                    refreshWidgetPlaybackButtons();
                                    getVideoStream();
                                }
                            });

                        } catch (RestException e) {
                            mHandler.post(DialogUtils.getErrorDialogBuilder(e, CameraVideoPage.this));
                        }
                    }
                };
                t.start();
            } else {
                // Older servers have no CameraInfo request; a default CameraContent answers the
                // privilege checks instead.
                m_cameraInfo = new CameraContent();
                getVideoStream();
            }
        }
    }

    /**
     * The order matters. The stream is torn down first. Then the snapshots taken since the last
     * pause go to the media scanner in one batch, and then the playback position is saved, or
     * cleared if the activity is finishing. PTZ mode and player state are reset so the next resume
     * starts with a fresh toolbar.
     */
    @Override
    protected void onPause() {
        myOnPause();

        if(!m_listSnapshots.isEmpty()) {
            String[] paths = new String[m_listSnapshots.size()];
            m_listSnapshots.toArray(paths);
            // Paths are handed to the media scanner so the saved files get indexed; the list is
            // cleared so each path is scanned only once.
            MediaScannerConnection.scanFile(this, paths, null, null);
            m_listSnapshots.clear();
        }

        // Save the playback position in the preferences, or clear it when finishing
        if(isFinishing())
            ResetStreamingState();
        else
            SaveStreamingState();

        mIsPtzActivated = false;
        buttonTogglePtz.setImageResource(R.drawable.ic_video_ptz_on);

        mPlayerState = PlayerStateEvent.STATE_STARTING;

        super.onPause();
    }

    protected void myOnPause()
    {
        synchronized (mVideoStreamLock) {
            // Under the lock, an actuallyGetVideoStream in flight either sees mPaused and clears
            // its own new stream, or has already installed that stream and it is cleared here.
            mPaused = true;
            clearVideoStream();
            mLoadingDialog.dismiss(null);
        }
    }

    /**
     * The title goes into the in-layout camera name view, because the window has no title bar.
     * Calls made before that view exists are dropped.
     */
    @Override
    public void setTitle(CharSequence title) {
        if(m_cameraName != null)
            m_cameraName.setText(title);
    }

    /**
     * Starts (or restarts) the stream for the current mode on the UI thread. m_cameraInfo decides
     * whether live or playback is allowed; without it only live is, as in
     * refreshWidgetPlaybackButtons.
     */
    protected void getVideoStream() {
        // Example: in playback with m_cameraInfo still null, this is false, so the privilege
        // message is shown instead of a stream being requested.
        boolean isAllowedByPrivilege = true;

        if(mIsLiveStreaming) {
            isAllowedByPrivilege = m_cameraInfo == null || m_cameraInfo.CanViewLive();
        } else {
            isAllowedByPrivilege = m_cameraInfo != null && m_cameraInfo.CanViewPlayback();
        }

        // Puts mImageView back in place. If showContinuePlayingImage wrapped it in the restart
        // frame, the frame is removed and the image view goes into the grandparent at the frame's
        // index. Otherwise it is just removed and re-added at its own index.
        ViewGroup viewParent = (ViewGroup)mImageView.getParent();
        int viewIndex = viewParent.indexOfChild(mImageView);

        viewParent.removeView(mImageView);

        if(viewParent.getTag() == RESTART_STREAM_TAG)
        {
            // The image view was wrapped in the restart frame; remove the frame and put the image view back in its place.
            ViewGroup streamFrame = viewParent;
            viewParent = (ViewGroup)viewParent.getParent();
            //in case there's another item in front of us, get our current position
            viewIndex = viewParent.indexOfChild(streamFrame);
            // Remove the frame
            viewParent.removeView(streamFrame);
        }

        viewParent.addView(mImageView, viewIndex);

        if(isAllowedByPrivilege) {
            mImageView.setVisibility(View.VISIBLE);
            mImageView.setImageResource(getWaitingForStreamImageResourceId());

            mPlayerStateTextView.setVisibility(View.VISIBLE);
            mPlayerStateTextView.setText(getWaitingForStreamStringResourceId());

            final CancelListener cancelListener = new CancelListener.CancelListenerImpl();
            Thread t = new Thread() {
                public void run() {
                    try {
                        // Blocks on the network in this worker. Afterwards the tap overlay returns
                        // unless PTZ is active, and the bottom bar is shown in portrait.
                        actuallyGetVideoStream();
                        mHandler.post(new Runnable() {
                            public void run() {
                                if (!IsPtzActivated() && widgetPlaybackListener != null)
                                    widgetPlaybackListener.setVisibility(View.VISIBLE);
                                if(!mLandscape && widgetPlaybackBottom != null)
                                    widgetPlaybackBottom.setVisibility(View.VISIBLE);
                            }
                        });
                    } catch (final RestException e) {
                        if(!cancelListener.isCanceled()) {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    DialogUtils.getErrorDialogBuilder(e, CameraVideoPage.this).run();
                                    // On failure the error dialog is followed by the restart
                                    // frame, so the user can retry with the play arrow.
                                    showContinuePlayingImage();
                                }
                            });
                        }
                    }
                }
            };
            t.start();
        } else {
            // Without the needed privilege no stream is requested. The placeholder stays, with a
            // message specific to live or playback.
            mImageView.setVisibility(View.VISIBLE);
            mImageView.setImageResource(getWaitingForStreamImageResourceId());

            mPlayerStateTextView.setVisibility(View.VISIBLE);
            mPlayerStateTextView.setText(mIsLiveStreaming ? R.string.MessageInsufficientPrivilegesForLive : R.string.MessageInsufficientPrivilegesForPlayback);

            refreshWidgetPlaybackButtons();

            if(!mLandscape && widgetPlaybackBottom != null)
                widgetPlaybackBottom.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens a new stream on the calling worker thread and installs it as the current receiver and
     * listener. mGettingStream makes this single-entry: a second call while one is in flight
     * returns at once without opening anything. The old listener is cancelled before the request,
     * and the old receiver is cancelled after the new one is obtained, through clearVideoStream.
     */
    protected void actuallyGetVideoStream() throws RestException {
        // Reset so the first blocked frame of the new stream counts as a change and runs
        // OnVideoBlockLive.
        m_isLastFrameBlocked = false;


        synchronized(mVideoStreamLock) {
            if(mGettingStream) {
                return;
            }
            mGettingStream = true;
        }


        // Cancel the previous stream
        if(mVideoStreamListener != null) {
            // The old receiver is given the dummy listener first, so the cancelled listener gets
            // no further callbacks.
            mVideoStreamReceiver.setNewListener(dummyListener);
            mVideoStreamListener.cancel();
        }

        // A missing server configuration counts as older than 3.2.
        boolean isServerAtLeast_3_2 = false;
        ServerConfiguration current = ServerConfigurationManager.getCurrent();
        if (current != null) {
            isServerAtLeast_3_2 = current.versionGreaterOrEqualTo(3, 2);
        }

        // The page's Runnables and handler go to the listener, which is how timeouts, dialogs and
        // resizes come back to the UI thread.
        UICallbacks uiCallbacks = new UICallbacks(mTimeoutResults, mShowDialog, mDismissDialog, mResizeImage);
        VideoStreamListener myVideoStreamListener =
                new MjpegStreamListener(mCamera, isServerAtLeast_3_2, mImageView, uiCallbacks);

        GenericEventStreamReceiver videoStreamReceiver = null;

        try {
            if (mIsLiveStreaming) {
                videoStreamReceiver = new StreamVideoCommand(SCMApplication.getSession(), mCamera.getGuid(), myVideoStreamListener).executeCommand();
            } else {
                // Playback starts at mPlaybackFrameOnCreation, which comes from the intent, the
                // privilege fallback or a restored position.
                videoStreamReceiver = new StreamVideoCommand(SCMApplication.getSession(), mCamera.getGuid(), mPlaybackFrameOnCreation, myVideoStreamListener).executeCommand();
            }
        }
        catch(RestException e)
        {
            // mGettingStream is released before rethrowing; otherwise no later call could ever
            // open a stream.
            synchronized(mVideoStreamLock) {
                mGettingStream = false;
            }
            throw e;
        }

        mHandler.post(mPreventScreenDimming);

        synchronized(mVideoStreamLock) {
            clearVideoStream();
            mVideoStreamReceiver = videoStreamReceiver;
            mVideoStreamListener = myVideoStreamListener;
            // mIsPtz is read from the camera again because clearVideoStream just reset it to
            // false.
            mIsPtz = mCamera.isPtz();

            // If onPause ran while the request was in flight, the stream installed just above is
            // torn down at once.
            if(this.mPaused)
                clearVideoStream();
            mGettingStream = false;
        }

    }

    /**
     * The dummy listener is swapped into the receiver before cancelling, so late data doesn't
     * reach the old listener; then both are cancelled and dropped. With nothing open it only
     * resets mIsPtz. That reset hides the PTZ menu items until the next stream.
     */
    protected void clearVideoStream() {
        if(mVideoStreamReceiver != null) {
            mVideoStreamReceiver.setNewListener(dummyListener);
            mVideoStreamReceiver.cancel();
            mVideoStreamReceiver = null;
        }
        if(mVideoStreamListener != null) {
            mVideoStreamListener.cancel();
            mVideoStreamListener = null;
        }
        mIsPtz = false;
    }

    /**
     * Reached through mTimeoutResults from the stream listener. The position is saved first, so
     * the play arrow can resume playback at the last frame time through RestoreStreamingState.
     */
    private void OnStreamTimeout() {

        SaveStreamingState();


        SetPtzActivated(false);

        showContinuePlayingImage();
    }

    /**
     * Stops the stream and replaces the video with a restart frame. The image view is moved into a
     * new RelativeLayout tagged RESTART_STREAM_TAG, with a dimming layer and a centred play arrow
     * on top, and that layout takes the image view's old index. Tapping the arrow reads the
     * privileges again and restarts the stream, and getVideoStream later unwraps the frame.
     */
    protected void showContinuePlayingImage() {

        mPlayerState = PlayerStateEvent.STATE_STARTING;

        if(mVideoStreamReceiver != null) {
            // The method returns without touching views when the receiver is already cancelled.
            // With no receiver at all, the frame is still built.
            if(mVideoStreamReceiver.isCancelled()) {
                return;
            }
            mVideoStreamReceiver.cancel();
        }
        clearVideoStream();

        mSurface.setVisibility(View.GONE);

        mImageView.setImageDrawable(null);
        mImageView.setVisibility(View.INVISIBLE);
        mPlayerStateTextView.setVisibility(View.INVISIBLE);

        if (widgetPlaybackListener != null)
            widgetPlaybackListener.setVisibility(View.GONE);

        SetToolbarVisibilityAfterStreamTimeout(false);

        mLoadingDialog.dismiss(null);

        // setFlags with value 0 and the keep-screen-on mask clears that flag, undoing
        // mPreventScreenDimming.
        getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        RelativeLayout relativeLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        relativeLayout.setLayoutParams(rlp);

        ViewGroup viewParent = (ViewGroup)mImageView.getParent();
        int viewIndex = viewParent.indexOfChild(mImageView);

        viewParent.removeView(mImageView);

        // Move the image view into the restart frame
        relativeLayout.addView(mImageView);

        View dimBack = new View(this);
        // Color.BLACK is 0xFF000000; subtracting 0x7f000000 leaves 0x80000000, which is black at
        // about half opacity.
        dimBack.setBackgroundColor(Color.BLACK - 0x7f000000);
        dimBack.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        relativeLayout.addView(dimBack);

        // make this scale and respect screen density.
        ImageView arrow = new ImageView(CameraVideoPage.this);
        arrow.setImageResource(R.drawable.ic_video_play_64);
        arrow.setScaleType(ImageView.ScaleType.CENTER);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        arrow.setLayoutParams(lp);

        arrow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Restores any saved position, such as the one OnStreamTimeout wrote, so the
                // restart resumes playback where it stopped.
                RestoreStreamingState();

                try {
                    // Runs on the UI thread before the worker starts. Its RestException shows the
                    // error dialog directly, and no restart is attempted.
                    WebClient.verifyConnectivity(SCMApplication.getSession());

                    Thread t = new Thread() {
                        public void run() {
                            try {

                                CameraInfo cameraInfoRequest = new CameraInfo(SCMApplication.getSession(), mCamera.getGuid());
                                m_cameraInfo = cameraInfoRequest.executeCommand();

                                // Same privilege fallback as in myOnResume: live without live
                                // rights moves to playback 5 seconds back, and playback without
                                // playback rights moves to live.
                                if (mIsLiveStreaming) {
                                    if (!m_cameraInfo.CanViewLive() && m_cameraInfo.CanViewPlayback()) {
                                        mIsLiveStreaming = false;

                                        Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                                        utcCal.add(Calendar.SECOND, -5);

                                        mPlaybackFrameOnCreation = utcCal.getTime();
                                    }
                                } else {

                                    if (!m_cameraInfo.CanViewPlayback() && m_cameraInfo.CanViewLive())
                                        mIsLiveStreaming = true;
                                }


                                mHandler.post(new Runnable() {
                                    public void run() {
                                        refreshWidgetPlaybackButtons();

                                        CameraVideoPage.this.getVideoStream();
                                        // The bottom bar comes back once the new stream has been
                                        // requested.
                                        SetToolbarVisibilityAfterStreamTimeout(true);
                                    }
                                });

                            } catch (RestException e) {
                                mHandler.post(DialogUtils.getErrorDialogBuilder(e, CameraVideoPage.this));
                            }
                        }
                    };
                    t.start();

                } catch (RestException e) {
                    DialogUtils.getErrorDialogBuilder(e, CameraVideoPage.this).run();
                }
            }
        });

        relativeLayout.addView(arrow);
        relativeLayout.setTag(RESTART_STREAM_TAG);

        // Inserted at the image view's old index so the stacking order inside the frame stays the
        // same.
        viewParent.addView(relativeLayout, viewIndex);
    }

    /**
     * false hides both the bottom bar and the mini bar; true shows only the bottom bar.
     */
    protected void SetToolbarVisibilityAfterStreamTimeout(boolean isStreamResumed) {

        if(isStreamResumed) {
            if(widgetPlaybackBottom != null)
                widgetPlaybackBottom.setVisibility(View.VISIBLE);
        } else {
            if(widgetPlaybackBottom != null)
                widgetPlaybackBottom.setVisibility(View.GONE);

            if (mWidgetMiniplayback != null)
                mWidgetMiniplayback.setVisibility(View.GONE);
        }

    }

    /**
     * Reached on the UI thread through CameraInfoCallback. It re-renders the current player state
     * with the new online flag. For example, a live stream waiting for video switches its message
     * to camera-offline.
     */
    public void onCameraInfoChanged(String timezoneCamera, boolean cameraOnline) {
        mTimezoneCamera = timezoneCamera;
        mOnline = cameraOnline;

        updatePlayerState(mPlayerState, mPlayerExtraInfo, cameraOnline);

        refreshWidgetPlaybackButtons();
    }

    /**
     * Reached through PlayerStateCallback. The state and extra text are stored so
     * onCameraInfoChanged can render them again later.
     */
    public void onPlayerStateChanged(int playerState, String extraInfo) {

        mPlayerState = playerState;
        mPlayerExtraInfo = extraInfo;

        updatePlayerState(playerState, extraInfo, mOnline);
    }

    /**
     * isSeek picks the no-video-at-seek-time message; otherwise the missing-recording message is
     * shown.
     */
    public void onVideoSequenceSkipped(boolean isSeek) {

        Toast toast = Toast.makeText(CameraVideoPage.this,
                (isSeek ? getResources().getString(R.string.MessageNoVideoSkippedToClosest) : getResources().getString(R.string.MessageMissingRecordingSkippedToClosest)),
                Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Runs for each normal frame through TimestampCallback. A normal frame ends any blocked state:
     * if the previous frame was blocked, the buttons are refreshed and the blocked text hidden.
     * The timestamp text is shown only in playback.
     */
    public void onNewTimestamp(String formattedTimestamp, long timeStampUtc, long utcOffset) {
        m_blocked = false;

        if(m_isLastFrameBlocked && mPlayerState == PlayerStateEvent.STATE_STREAMING) {
            m_isLastFrameBlocked = false;

            refreshWidgetPlaybackButtons();
            mPlayerStateTextView.setVisibility(View.INVISIBLE);
        }

        mLastUtcFrame = new Date(timeStampUtc);

        if(!mIsLiveStreaming) {
            mTimestamp.setText(formattedTimestamp);
            mTimestamp.setVisibility(View.VISIBLE);
            mMiniTimestamp.setText(formattedTimestamp);
            mMiniTimestamp.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.ptz_camera_video_page_menu, menu);
        // The help item is removed when help can't be launched on this device.
        if(!EnvironmentUtilities.CanLaunchMobileHelp(this))
            menu.removeItem(R.id.menuitem_help);
        return true;
    }

    /**
     * Recomputes the items each time the menu opens. isStreamingNow needs STATE_STREAMING plus a
     * receiver and listener that are neither cancelled nor ended. The term (online && isLive) ||
     * !isLive equals online || !isLive: playback ignores the online flag, while live needs it. PTZ
     * items need privilege, streaming, online, live and not blocked together. Returns false when
     * no item is visible, so no menu shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        boolean isStreamingNow = mPlayerState == PlayerStateEvent.STATE_STREAMING && mVideoStreamReceiver != null && !mVideoStreamReceiver.isCancelled() && mVideoStreamListener != null && !mVideoStreamListener.isStreamEnded();
        boolean blocked = m_blocked;
        boolean online = mOnline;
        boolean isLive = mIsLiveStreaming;
        boolean hasPtz = mIsPtz;

        boolean isServerAtLeast_3_2 = false;
        ServerConfiguration current = ServerConfigurationManager.getCurrent();
        if (current != null) {
            isServerAtLeast_3_2 = current.versionGreaterOrEqualTo(3, 2);
        }

        boolean supportsSnapshot = false;
        VideoStreamListener currentVideoListener = mVideoStreamListener;
        if(currentVideoListener != null) {
            supportsSnapshot = currentVideoListener.supportsSnapshot();
        }

        // Without camera info PTZ counts as allowed and bookmarks as not, as in
        // refreshWidgetPlaybackButtons.
        boolean isPtzAllowed = true;
        boolean isBookmarkAllowed = false;
        if(m_cameraInfo != null) {
            isPtzAllowed = m_cameraInfo.CanExecuteBasicPtz();
            isBookmarkAllowed = m_cameraInfo.CanAddBookmark();
        }

        MenuItem menuSnapshot = menu.findItem(R.id.camera_video_menu_option_snapshot);
        if (menuSnapshot != null) {
            menuSnapshot.setVisible(supportsSnapshot);
            menuSnapshot.setEnabled(isStreamingNow && !blocked && ((online && isLive) || !isLive));
        }

        MenuItem menuBookmark = menu.findItem(R.id.camera_video_menu_option_bookmark);
        if (menuBookmark != null) {
            menuBookmark.setVisible(isServerAtLeast_3_2);
            menuBookmark.setEnabled(isStreamingNow && isBookmarkAllowed && ((online && isLive) || !isLive));
        }

        MenuItem menuZoomIn = menu.findItem(R.id.camera_video_menu_option_zoom_in);
        if (menuZoomIn != null) {
            menuZoomIn.setVisible(hasPtz);
            menuZoomIn.setEnabled(isPtzAllowed && isStreamingNow && online && isLive && !blocked);
        }

        MenuItem menuZoomOut = menu.findItem(R.id.camera_video_menu_option_zoom_out);
        if (menuZoomOut != null) {
            menuZoomOut.setVisible(hasPtz);
            menuZoomOut.setEnabled(isPtzAllowed && isStreamingNow && online && isLive && !blocked);
        }

        MenuItem menuHome = menu.findItem(R.id.camera_video_menu_option_home);
        if (menuHome != null) {
            menuHome.setVisible(hasPtz);
            menuHome.setEnabled(isPtzAllowed && isStreamingNow && online && isLive && !blocked);
        }

        MenuItem menuFlip = menu.findItem(R.id.camera_video_menu_option_flip);
        if (menuFlip != null) {
            menuFlip.setVisible(hasPtz);
            menuFlip.setEnabled(isPtzAllowed && isStreamingNow && online && isLive && !blocked);
        }

        MenuItem menuPresets = menu.findItem(R.id.camera_video_menu_option_presets);
        if (menuPresets != null) {
            menuPresets.setVisible(hasPtz);
            menuPresets.setEnabled(isPtzAllowed && isStreamingNow && online && isLive && !blocked);
        }

        return menu.hasVisibleItems();
    }

    /**
     * Snapshot is handled at once and consumes the event. PTZ items build a command that runs on a
     * worker thread and also consume it. Presets, bookmark and help open their own UI and then
     * fall through to the superclass, because command stays null.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        PTZCommand command = null;
        Analytics.OnOptionMenuSelection(item.getTitle().toString());

        String serverId = null;
        // serverId stays null when no stream is open, and the PTZ command is still built with it.
        if (mVideoStreamListener != null)
            serverId = mVideoStreamListener.getServerId();


        int itemId = item.getItemId();
        if (itemId == R.id.camera_video_menu_option_snapshot) {
            // Handle snapshot here
            saveSnapshot();
            return true;
        }

        if (itemId == R.id.camera_video_menu_option_zoom_in) {
            // The zoom value is +100 here and -100 for zoom out.
            command = new PTZZoomCommand(SCMApplication.getSession(), mCamera.getGuid(), serverId, 100);
        } else if (itemId == R.id.camera_video_menu_option_zoom_out) {
            command = new PTZZoomCommand(SCMApplication.getSession(), mCamera.getGuid(), serverId, -100);
        } else if (itemId == R.id.camera_video_menu_option_home) {
            // Handle home here
            command = new PTZHomeCommand(SCMApplication.getSession(), mCamera.getGuid(), serverId);
        } else if (itemId == R.id.camera_video_menu_option_flip) {
            // Handle flip here
            command = new PTZFlipCommand(SCMApplication.getSession(), mCamera.getGuid(), serverId);
        } else if (itemId == R.id.camera_video_menu_option_presets) {
            showDialog(DIALOG_ID_PRESETS);
        } else if (itemId == R.id.camera_video_menu_option_bookmark) {
            prepareToAddBookmark();
        } else if (itemId == R.id.menuitem_help) {
            Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse( ApplicationConfigurationManager.GetOnlineHelpUrl() ));
            startActivity(browserIntent);
        }

        if(command != null) {
            final PTZCommand finalCommand = command;
            new Thread(
                    new Runnable() {
                        public void run() {
                            try {
                                finalCommand.executeCommand();
                            }
                            catch(RestException e)
                            {
                                mHandler.post(DialogUtils.getErrorDialogBuilder(e, CameraVideoPage.this));
                            }
                        }
                    }
            ).start();
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Managed dialogs are built once and reused by showDialog, so the bookmark dialog's EditText
     * persists; its buttons empty it after each use.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case DIALOG_ID_PRESETS:
                dialog = new PresetsDialog();
                break;

            case DIALOG_ID_BOOKMARK:
                dialog = createBookmarkDialog();
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }



	///// BOOKMARKS /////

    private void prepareToAddBookmark() {
        // Does nothing until a frame time is known. The time is stored now, so the bookmark gets
        // the frame time of the menu tap and not of the later OK tap. In live mode a
        // start-recording command is also sent, on its own thread.
        Date lastUtcFrame = mLastUtcFrame;
        if (lastUtcFrame != null) {
            SCMApplication.getInstance().setValue(BOOKMARK_TIMESTAMP, lastUtcFrame);

            if(mIsLiveStreaming) { // Live without REC
                // Start recording the camera.
                new Thread(
                        new Runnable() {
                            public void run() {
                                try {
                                    new StartCameraRecordingCommand(SCMApplication.getSession(), mCamera.getGuid(), true).executeCommand();
                                }
                                catch(RestException e)
                                {
                                    mHandler.post(DialogUtils.getErrorDialogBuilder(e, CameraVideoPage.this));
                                }
                            }
                        }).start();
            }

            // Need to call on UI thread.
            showDialog(DIALOG_ID_BOOKMARK);
        }
    }

    /**
     * Both buttons empty the text field and hide the soft keyboard. Only OK sends the bookmark,
     * with the typed text, which may be empty.
     */
    private AlertDialog createBookmarkDialog() {
        final EditText text = new EditText(this);
        text.setInputType(InputType.TYPE_CLASS_TEXT);

        AlertDialog bookmarkDialog =
                new AlertDialog.Builder(this)
                        .setTitle(R.string.TitleAddBookmark)
                        .setMessage(R.string.MessageEnterBookmarkMessage)
                        .setView(text)
                        .setPositiveButton(R.string.ButtonOk, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String message = text.getText().toString();
                                text.setText("");
                                sendAddBookmarkCommand(message);
                                // Hide software keyboard
                                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputManager.hideSoftInputFromWindow(text.getWindowToken(), 0);
                            }
                        })
                        .setNegativeButton(R.string.ButtonCancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                text.setText("");
                                // Hide software keyboard
                                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputManager.hideSoftInputFromWindow(text.getWindowToken(), 0);
                            }
                        }).create();


        return bookmarkDialog;
    }

    /**
     * The timestamp stored by prepareToAddBookmark is read back on the worker thread and sent with
     * the message for this camera.
     */
    private void sendAddBookmarkCommand(final String message) {
        new Thread(
                new Runnable() {
                    public void run() {
                        try {
                            Date timestamp = (Date) SCMApplication.getInstance().getValue(BOOKMARK_TIMESTAMP);
                            new AddBookmarkCommand(SCMApplication.getSession(), mCamera.getGuid(), message, timestamp).executeCommand();
                        }
                        catch(RestException e)
                        {
                            mHandler.post(DialogUtils.getErrorDialogBuilder(e, CameraVideoPage.this));
                        }
                    }
                }).start();
    }


    /**
     * Delegates to the stream listener. A non-empty returned path counts as success and is queued
     * for the media scan in onPause. A null or empty path shows nothing, and an IOException shows
     * the error toast.
     */
    private void saveSnapshot() {
        if(mVideoStreamListener != null) {
            try {
                String absoluteFilePath = mVideoStreamListener.saveSnapshot(getSnapshotPath());
                if (absoluteFilePath != null && absoluteFilePath.length() > 0) {
                    m_listSnapshots.add(absoluteFilePath);

                    Toast confirm = Toast.makeText(this, R.string.MessageSnapshotSaved, Toast.LENGTH_SHORT);
                    confirm.setGravity(Gravity.CENTER, 0, 0);
                    confirm.show();
                }
            }
            catch(IOException e)
            {
                Toast error = Toast.makeText(this, R.string.MessageErrorSavingSnapshot, Toast.LENGTH_LONG);
                error.setGravity(Gravity.CENTER, 0, 0);
                error.show();
            }
        }
    }

    /**
     * Override point for the snapshot directory.
     */
    protected String getSnapshotPath() {
        return SNAPSHOT_SAVE_PATH;
    }

    /**
     * Override point for the placeholder image shown while waiting, blocked or in error.
     */
    protected int getWaitingForStreamImageResourceId() {
        return R.drawable.door_transparent_320x240;
    }

    /**
     * Override point for the text shown while connecting.
     */
    protected int getWaitingForStreamStringResourceId() {
        return R.string.LabelStateConnecting;
    }

    @Override
    public boolean onSearchRequested() {
        // Returns false so the search key opens nothing on this page.
        return false;
    }

    /**
     * A key no view takes, such as the hardware camera key, goes to the snapshot listener.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mSnapshotButtonListener.onKey(mImageView, keyCode, event) || super.onKeyDown(keyCode, event);
    }

    /**
     * Ten preset buttons from the layout, tagged 0 to 9 in list order. A tap sends that preset
     * number for this camera on a worker thread and closes the dialog at once, without waiting for
     * the result.
     */
    protected class PresetsDialog extends Dialog {

        public PresetsDialog() {
            // Translucent is required to display the video in the background
            super(CameraVideoPage.this, android.R.style.Theme_Translucent_NoTitleBar);

            setContentView(R.layout.ptz_presets_dialog);

            // Create a list of all 10 buttons
            List<Button> presets = new ArrayList<Button>();
            presets.add((Button)findViewById(R.id.preset_0_button));
            presets.add((Button)findViewById(R.id.preset_1_button));
            presets.add((Button)findViewById(R.id.preset_2_button));
            presets.add((Button)findViewById(R.id.preset_3_button));
            presets.add((Button)findViewById(R.id.preset_4_button));
            presets.add((Button)findViewById(R.id.preset_5_button));
            presets.add((Button)findViewById(R.id.preset_6_button));
            presets.add((Button)findViewById(R.id.preset_7_button));
            presets.add((Button)findViewById(R.id.preset_8_button));
            presets.add((Button)findViewById(R.id.preset_9_button));

            View.OnClickListener listener = new View.OnClickListener() {
                public void onClick(View v) {
                    // Reads back the number stored on the button by the loop below.
                    int presetNumber = ((Integer)v.getTag()).intValue();

                    String serverId = null;
                    if(mVideoStreamListener != null)
                        serverId = mVideoStreamListener.getServerId();

                    // Create the command
                    final PTZCommand command = new PTZPresetCommand(SCMApplication.getSession(), mCamera.getGuid(), serverId, presetNumber);

                    new Thread(
                            new Runnable() {
                                public void run() {
                                    try {
                                        command.executeCommand();
                                    }
                                    catch(RestException e)
                                    {
                                        mHandler.post(DialogUtils.getErrorDialogBuilder(e, CameraVideoPage.this));
                                    }
                                }
                            } ).start();

                    dismissDialog(DIALOG_ID_PRESETS);
                }
            };

            int presetNumber = 0;

            // Example: the fourth button in the list gets tag 3 and sends preset 3.
            for (Button preset : presets)
            {
                // We need the preset number in the on-click event.
                preset.setTag(new Integer(presetNumber++));
                preset.setOnClickListener(listener);
            }
        }

        @Override
        public boolean onSearchRequested() {
            // Also blocks the search key while the dialog is up.
            return false;
        }
    }

    /**
     * Builds and shows a new date-time dialog on each call, but only when a stream listener
     * exists; with none, nothing appears. The picker starts at the last frame time when that is
     * complete and, for live, the camera is online. Otherwise it starts at the current time, using
     * the camera's offset or else the device's.
     */
    protected void showDateTimeDialog()
    {
        final Dialog mDateTimeDialog = new Dialog(this);

        LinearLayout mDateTimeDialogView = (LinearLayout)getLayoutInflater().inflate(R.layout.dialog_date_time,null);

        final DateTimePicker mDateTimePicker = (DateTimePicker)mDateTimeDialogView.findViewById(R.id.DateTimePicker);

        // Creates the calender for input the date and time
        // Get the last frame timestamp
        VideoStreamListener streamListener = mVideoStreamListener;
        if (streamListener != null) {
            final VideoStreamListener.LastTimeStampReceived lastFrameTimestamp = streamListener.GetLastTimeStampReceived();

            if(lastFrameTimestamp != null && lastFrameTimestamp.IsComplete() && (mOnline || !mIsLiveStreaming))
            {// USE IT!
                mDateTimePicker.InitializeCalendar(lastFrameTimestamp, mIsLiveStreaming);
            }
            else
            {// TRY TO GET A TIME FOR ACTIVATING ACTIONS ON THE DIALOG
                VideoStreamListener.LastTimeStampReceived t = streamListener.new LastTimeStampReceived();
                long utcTime = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();

                if(streamListener.getUtcOffsetMinutes() != null)
                    t.UpdateValues(utcTime, streamListener.getUtcOffsetMinutes(), streamListener.getTimeZoneAbbreviation());
                else
                {
                    // getOffset returns milliseconds; dividing by 60,000 gives minutes, so
                    // -18,000,000 ms becomes -300.
                    int utcOffset = TimeZone.getDefault().getOffset(utcTime) / (60*1000);
                    t.UpdateValues(utcTime, utcOffset, "");
                }

                mDateTimePicker.InitializeCalendar(t, mIsLiveStreaming);
            }


            Button mSetDateTime = (Button)mDateTimeDialogView.findViewById(R.id.SetDateTime);
            mSetDateTime.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v)
                {
                    mDateTimePicker.clearFocus();
                    mDateTimeDialog.dismiss();

                    // The waiting state is entered only when an instance exists; the worker below
                    // checks again before sending.
                    if(mVideoStreamListener != null && mVideoStreamListener.getInstanceId() != null) {
                        suspendWhileContactingServer();
                        mMiniTimestamp.setVisibility(View.GONE);
                        mTimestamp.setVisibility(View.INVISIBLE);
                    }

                    new Thread(new Runnable() {
                        public void run() {
                            VideoStreamListener streamListener = mVideoStreamListener;

                            // A missing or ended stream can't be sought, so a connection-lost
                            // notice is shown and no command is sent.
                            if (streamListener == null || streamListener.isStreamEnded()) {
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        new AlertDialog.Builder(CameraVideoPage.this)
                                                .setMessage(R.string.TitleConnectionLost)
                                                .setPositiveButton(R.string.ButtonOk, new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                }).show();
                                    }
                                });
                                return;
                            }

                            if (streamListener != null && streamListener.getInstanceId() != null) {
                                // Mark that we start the streaming
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        mImageView.setVisibility(View.VISIBLE);
                                        mImageView.setImageResource(getWaitingForStreamImageResourceId());

                                        mPlayerStateTextView.setVisibility(View.VISIBLE);
                                        mPlayerStateTextView.setText(getWaitingForStreamStringResourceId());
                                    }
                                });

                                String instanceId = streamListener.getInstanceId();
                                String serverId = streamListener.getServerId();

                                // The picker's fields are copied into a UTC calendar, and the
                                // listener's time zone id is sent along with the seek command.
                                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                                cal.set(Calendar.AM_PM, mDateTimePicker.get(Calendar.AM_PM));
                                cal.set(mDateTimePicker.get(Calendar.YEAR), mDateTimePicker.get(Calendar.MONTH), mDateTimePicker.get(Calendar.DAY_OF_MONTH), mDateTimePicker.get(Calendar.HOUR_OF_DAY), mDateTimePicker.get(Calendar.MINUTE), mDateTimePicker.get(Calendar.SECOND));
                                try {
                                    new PlaybackSeekCommand(SCMApplication.getSession(), instanceId, serverId, cal.getTime(), streamListener.getTimeZoneId()).executeCommand();

                                    mHandler.post(new Runnable() {
                                        public void run() {
                                            // Update the state of the widget.
                                            // The video stream will stop by itself.
                                            mIsLiveStreaming = false;
                                            mLastUtcFrame = null;
                                            refreshWidgetPlaybackButtons();
                                        }
                                    });
                                }
                                catch(RestException e)
                                {
                                    mHandler.post(DialogUtils.getErrorDialogBuilder(e, CameraVideoPage.this));
                                }
                            }
                        }
                    }).start();
                }
            });

            Button mCancelButton = (Button)mDateTimeDialogView.findViewById(R.id.CancelDialog);
            mCancelButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    mDateTimeDialog.cancel();
                }
            });

            mDateTimeDialog.setTitle(R.string.TitlePlaybackGoToDateTime);
            mDateTimeDialog.setContentView(mDateTimeDialogView);
            mDateTimeDialog.show();
        }
    }

    /**
     * Resetting mPlayerState to STARTING means any refresh before the next state report keeps
     * jump, play and seek disabled.
     */
    private void suspendWhileContactingServer() {
        mPlayerState = PlayerStateEvent.STATE_STARTING;

        if(mVideoStreamListener != null)
            mVideoStreamListener.suspendWhileContactingServer();

        buttonJumpBack.setEnabled(false);
        buttonJumpFoward.setEnabled(false);
        buttonPause.setEnabled(false);
        buttonPlay.setEnabled(false);
        buttonGoToDateTime.setEnabled(false);
    }

    /**
     * Maps a player state to an overlay message and flags. A non-null msg shows the placeholder
     * image with the message, and null hides the message. STATE_ERROR also tears down the stream
     * and hides both bars, while STATE_CLOSED sets no message and so just hides it. mIsStreaming
     * becomes true for the streaming, no-sequence and buffering states.
     */
    protected void updatePlayerState(int playerState, String playerExtraInfo, boolean isOnline) {
        String msg = null;
        Resources res = getResources();

        switch(playerState) {
            case PlayerStateEvent.STATE_STARTING :
                Log.d("onPlayerStateChanged", "STATE_STARTING, CAMERA " + (mOnline ? "ONLINE" : "OFFLINE"));
                mIsWaitingForStream = true;
                msg = res.getString(R.string.LabelPleaseWait);
                break;
            case PlayerStateEvent.STATE_CONNECTED_WAITING_FOR_VIDEO :
                Log.d("onPlayerStateChanged", "STATE_CONNECTED_WAITING_FOR_VIDEO, CAMERA " + (mOnline ? "ONLINE" : "OFFLINE"));
                // The offline message is only used for live; playback of recordings goes on
                // showing the wait message.
                if(!isOnline && mIsLiveStreaming) {
                    mIsWaitingForStream = true;
                    msg = res.getString(R.string.LabelCameraIsOffline);
                }
                else {
                    mIsWaitingForStream = true;
                    msg = res.getString(R.string.LabelPleaseWait);
                }
                break;
            case PlayerStateEvent.STATE_STREAMING :
                Log.d("onPlayerStateChanged", "STATE_STREAMING, CAMERA " + (mOnline ? "ONLINE" : "OFFLINE"));
                mIsWaitingForStream = false;
                mPlayerStateTextView.setVisibility(View.INVISIBLE);
                break;
            case PlayerStateEvent.STATE_CLOSED :
                Log.d("onPlayerStateChanged", "STATE_CLOSED, CAMERA " + (mOnline ? "ONLINE" : "OFFLINE"));
                break;
            case PlayerStateEvent.STATE_ERROR :
                Log.d("onPlayerStateChanged", "STATE_ERROR, CAMERA " + (mOnline ? "ONLINE" : "OFFLINE"));
                msg = res.getString(R.string.LabelStateError);
                if(playerExtraInfo != null && !"".equals(playerExtraInfo))
                    msg = msg + " " + playerExtraInfo;
                mIsWaitingForStream = false;

                clearVideoStream();
                widgetPlaybackListener.setVisibility(View.GONE);
                widgetPlaybackBottom.setVisibility(View.GONE);
                break;
            case PlayerStateEvent.STATE_NO_VIDEO_SEQUENCE_AVAILABLE :
                Log.d("onPlayerStateChanged", "STATE_NO_VIDEO_SEQUENCE_AVAILABLE, CAMERA " + (mOnline ? "ONLINE" : "OFFLINE"));
                mIsWaitingForStream = false;
                msg = res.getString(R.string.LabelVideoStateNoSequence);
                break;
            case PlayerStateEvent.STATE_BUFFERING :
                Log.d("onPlayerStateChanged", "STATE_BUFFERING, CAMERA " + (mOnline ? "ONLINE" : "OFFLINE"));
                msg = res.getString(R.string.LabelBuffering);
                // Extra info is added as a percentage; for example, "45" gives the buffering label
                // followed by " 45%".
                if(playerExtraInfo != null && !"".equals(playerExtraInfo))
                    msg = msg + " " + playerExtraInfo + "%";
                mIsWaitingForStream = true;
                break;
            case PlayerStateEvent.STATE_ENDREACHED :
                // The end-reached message appears after 500 ms, and only if the state is still
                // end-reached then. A quick move to another state never shows it.
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        // Checked again when the delay ends, since the state may have changed
                        // during the 500 ms.
                        if(mPlayerState == PlayerStateEvent.STATE_ENDREACHED) {

                            mImageView.setImageResource(getWaitingForStreamImageResourceId());
                            mPlayerStateTextView.setVisibility(View.VISIBLE);
                            mPlayerStateTextView.setText(getResources().getString(R.string.LabelEndReached));
                        }
                    }
                }, 500);
                break;
            default:
                Log.d("onPlayerStateChanged", "Unhandle player state event here !");
                break;
        }

        // States that keep waiting also keep the placeholder image in place of the last frame.
        if(mIsWaitingForStream) {
            mImageView.setImageResource(getWaitingForStreamImageResourceId());
        }

        // Streaming, no video sequence available or buffering
        mIsStreaming = (playerState == PlayerStateEvent.STATE_STREAMING
                || playerState == PlayerStateEvent.STATE_NO_VIDEO_SEQUENCE_AVAILABLE
                || playerState == PlayerStateEvent.STATE_BUFFERING);

        if(msg != null) {
            mImageView.setImageResource(getWaitingForStreamImageResourceId());

            mPlayerStateTextView.setVisibility(View.VISIBLE);
            mPlayerStateTextView.setText(msg);
        }
        else {
            mPlayerStateTextView.setVisibility(View.INVISIBLE);
        }

        refreshWidgetPlaybackButtons();
    }

    /**
     * Bundle handed to MjpegStreamListener: the page's handler plus its four Runnables. Its
     * methods and nested Runnables forward stream events to the page's methods, and posting them
     * through handler puts that work on the UI thread.
     */
    public class UICallbacks {
        public final Handler handler;
        public final Runnable onTimeout;
        public final Runnable showWaitDialog;
        public final Runnable dismissWaitDialog;
        public final Runnable resizeImage;

        public UICallbacks(Runnable timeoutHandler, Runnable showWaitDialog, Runnable dismissWaitDialog, Runnable resizeImage) {
            this.handler = mHandler;
            this.onTimeout = timeoutHandler;
            this.showWaitDialog = showWaitDialog;
            this.dismissWaitDialog = dismissWaitDialog;
            this.resizeImage = resizeImage;
        }

        /**
         * Each call posts a new Runnable holding its own copy of the values, so a later frame
         * doesn't overwrite an earlier one before it runs.
         */
        public void UpdateVideoTimestamp (String formattedTimestamp, long timeStampUtc, long utcOffset) {
            handler.post(new TimestampCallback(formattedTimestamp, timeStampUtc, utcOffset));
        }

        public void OnVideoBlockReceived(long utcTimestamp, int utcOffset, String tzAbbreviation) {
            handler.post(new VideoBlockCallback(utcTimestamp, utcOffset, tzAbbreviation));
        }

        public class VideoBlockCallback implements Runnable {

            private final long m_utcTimestamp;
            private final int m_utcOffset;
            private final String m_tzAbbreviation;

            public VideoBlockCallback(long utcTimestamp, int utcOffset, String tzAbbreviation) {
                m_utcTimestamp = utcTimestamp;
                m_utcOffset = utcOffset;
                m_tzAbbreviation = tzAbbreviation;
            }

            public void run() {
                CameraVideoPage.this.OnVideoBlockReceived(m_utcTimestamp, m_utcOffset, m_tzAbbreviation);
            }
        }

        public class TimestampCallback implements Runnable {

            private String mFormattedTimestamp;
            private long mTimeStampUtc;
            private long mUtcOffset;

            public TimestampCallback (String formattedTimestamp, long timeStampUtc, long utcOffset) {
                mFormattedTimestamp = formattedTimestamp;
                mTimeStampUtc = timeStampUtc;
                mUtcOffset = utcOffset;
            }

            public void run() {

                // Apply video layout adjustment. This needs to be done now because of onConfigurationChanged method being called before video stream has started
                // and therefore before we have access to it.
                if(CameraVideoPage.this.mAdjustApplyImageLayoutOnNextFrame) {
                    CameraVideoPage.this.applyImageLayoutAdjustment();
                    CameraVideoPage.this.mAdjustApplyImageLayoutOnNextFrame = false;
                    ViewTreeObserver vto = mImageView.getViewTreeObserver();
                    vto.dispatchOnGlobalLayout();
                }

                CameraVideoPage.this.onNewTimestamp(mFormattedTimestamp, mTimeStampUtc, mUtcOffset);
            }
        }

        public class VideoSequenceSkippedCallback implements Runnable {

            private boolean mIsFromSeek;

            public VideoSequenceSkippedCallback (boolean isFromSeek) {
                mIsFromSeek = isFromSeek;
            }

            public void run() {
                CameraVideoPage.this.onVideoSequenceSkipped(mIsFromSeek);
            }
        }

        public class CameraInfoCallback implements Runnable {

            private final String mTimezone;
            private final boolean mOnline;

            public CameraInfoCallback(String cameraTz, boolean online) {
                mTimezone = cameraTz;
                mOnline = online;
            }

            public void run() {
                CameraVideoPage.this.onCameraInfoChanged(mTimezone, mOnline);
            }
        }

        public class PlayerStateCallback implements Runnable {
            private final int mPlayerState;
            private final String mExtraInfo;

            /**
             * A state without extra text.
             */
            public PlayerStateCallback(int playerState) {
                this(playerState, null);
            }

            public PlayerStateCallback(int playerState, String extraInfo) {
                mPlayerState = playerState;
                mExtraInfo = extraInfo;
            }

            public void run() {
                CameraVideoPage.this.onPlayerStateChanged(mPlayerState, mExtraInfo);
            }
        }
    }

    /*
     * Height of the system status bar, or 0 if it is unknown.
     */
    protected int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status bar dimension by name; an id of 0 means it was not found.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Saves the playback time and camera guid only when the server supports playback, the page is
     * not live, and both the frame time and the camera are known. Every other case removes any
     * saved position, so the next RestoreStreamingState finds nothing.
     */
    private void SaveStreamingState() {
        if(mIsPlaybackEnable) {
            Date lastUtcFrame = mLastUtcFrame;
            Camera currentCamera = mCamera;

            if (mIsLiveStreaming || lastUtcFrame == null || currentCamera == null) {
                // If we are live, we do not need to rewind, so we do not save
                // previous state.
                // If we do not yet know the date, we do not know which frame to
                // restore.
                ResetStreamingState();
            } else {
                // Use private preferences
                SharedPreferences savedState = getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor savedStateEditor = savedState.edit();

                savedStateEditor.putLong(SAVEDSTATE_KEY_PLAYBACK_UTC_TIMESTAMP, lastUtcFrame.getTime());
                savedStateEditor.putString(SAVEDSTATE_KEY_CAMERA, currentCamera.getGuid());
                // apply writes the values in the background without blocking onPause.
                savedStateEditor.apply();
            }
        } else {
            ResetStreamingState();
        }
    }

    /**
     * Switches to unpaused playback at the saved time, but only when both keys exist and the saved
     * guid matches this camera, ignoring case. A position saved for another camera is left in
     * place and ignored.
     */
    private void RestoreStreamingState() {
        if(mIsPlaybackEnable) {
            Camera currentCamera = mCamera;
            if (currentCamera != null) {
                // Use private preferences
                SharedPreferences savedState = getPreferences(MODE_PRIVATE);
                if (savedState
                        .contains(SAVEDSTATE_KEY_PLAYBACK_UTC_TIMESTAMP)
                        && savedState.contains(SAVEDSTATE_KEY_CAMERA)) {
                    String savedCameraGuid = savedState.getString(
                            SAVEDSTATE_KEY_CAMERA, "");

                    if (currentCamera.getGuid().equalsIgnoreCase(
                            savedCameraGuid)) {
                        long savedUtcTimestamp = savedState.getLong(
                                SAVEDSTATE_KEY_PLAYBACK_UTC_TIMESTAMP, 0);

                        mIsLiveStreaming = false;
                        mPlaybackFrameOnCreation = new Date(savedUtcTimestamp);
                        mIsPlaybackPause = false;
                    }
                }
            }
        }
    }

    /**
     * Removes both keys together, so a partial saved state is never left behind.
     */
    private void ResetStreamingState() {
        // Use private preferences
        SharedPreferences savedState = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor savedStateEditor = savedState.edit();

        savedStateEditor.remove(SAVEDSTATE_KEY_PLAYBACK_UTC_TIMESTAMP);
        savedStateEditor.remove(SAVEDSTATE_KEY_CAMERA);
        savedStateEditor.apply();
    }

    /**
     * Blocked frames still count as streaming, so mPlayerState is set to STATE_STREAMING while the
     * blocked label covers the image. OnVideoBlockLive runs only on the change from unblocked to
     * blocked in live mode. In playback, each blocked frame updates the timestamp through
     * OnVideoBlockPlayback.
     */
    protected void OnVideoBlockReceived(long utcTimestamp, int utcOffset, String tzAbbreviation) {
        m_blocked = true;
        // The frame time is kept, so bookmarks and saved positions still work while the image is
        // blocked.
        mLastUtcFrame = new Date(utcTimestamp);

        // Make sure the image view is not displayed and the black screen with the text over it appear.
        mImageView.setImageResource(getWaitingForStreamImageResourceId());

        mPlayerStateTextView.setVisibility(View.VISIBLE);
        mPlayerStateTextView.setText(R.string.LabelVideoBlocked);
        mPlayerState = PlayerStateEvent.STATE_STREAMING;

        // Live only feature
        if(!m_isLastFrameBlocked && mIsLiveStreaming)
            OnVideoBlockLive();

        m_isLastFrameBlocked = true;

        if(!mIsLiveStreaming)
            OnVideoBlockPlayback(utcTimestamp, utcOffset, tzAbbreviation);

    }

    /**
     * Formats the camera-local time of a blocked frame. The UTC time is shifted by utcOffset
     * minutes and then formatted as GMT, so the printed clock is the camera's. Example: 12:00:00
     * UTC with an offset of -300 prints 07:00:00, followed by the abbreviation in brackets.
     */
    protected void OnVideoBlockPlayback(long utcTimestamp, int utcOffset, String tzAbbreviation)
    {
        TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");
        Calendar gmtCalendar = Calendar.getInstance(gmtTimeZone);
        gmtCalendar.setTimeInMillis(utcTimestamp);
        gmtCalendar.add(Calendar.MINUTE, utcOffset);

        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
        dateFormat.setTimeZone(gmtTimeZone);
        String dateString = dateFormat.format(gmtCalendar.getTime());

        String timeS = Settings.System.getString(getContentResolver(), Settings.System.TIME_12_24);
        // An unset setting (null) gives the 12-hour format, and any value other than "12" gives
        // 24-hour.
        boolean is24HourView = timeS != null && !timeS.equals("12");


        SimpleDateFormat sdf;

        if(is24HourView)
            sdf = new SimpleDateFormat("HH:mm:ss");
        else
            sdf = new SimpleDateFormat("hh:mm:ss a");

        sdf.setTimeZone(gmtTimeZone);

        String timeString = sdf.format(gmtCalendar.getTime());

        String formattedTimestamp = dateString + " " + timeString + " (" + tzAbbreviation + ")";

        mTimestamp.setText(formattedTimestamp);
        mTimestamp.setVisibility(View.VISIBLE);

        mMiniTimestamp.setText(formattedTimestamp);
        mMiniTimestamp.setVisibility(View.VISIBLE);

        refreshWidgetPlaybackButtons();
    }

    /**
     * PTZ is switched off when live video becomes blocked, and the buttons are refreshed so the
     * toggle shows as disabled.
     */
    protected void OnVideoBlockLive() {
        // If we detect "Block Video" and the PTZ is activated, we suppose that we are
        // PTZing and if we are, we can't anymore because it is the last frame and the stream
        // Will be block anyway.
        SetPtzActivated(false);

        refreshWidgetPlaybackButtons();
    }

    /**
     * Acts only when the value changes. While PTZ is active the tap overlay is hidden and the
     * toggle shows its off image; turning it off brings both back. The stream listener is told of
     * the change in both directions.
     */
    protected void SetPtzActivated(boolean ptzActivated) {
        if(mIsPtzActivated != ptzActivated)
        {
            mIsPtzActivated = ptzActivated;

            if (mVideoStreamListener != null) {
                mVideoStreamListener.SetPtzActivated(ptzActivated);
            }

            if(ptzActivated)
            {
                if(widgetPlaybackListener != null)
                    widgetPlaybackListener.setVisibility(View.GONE);

                if(buttonTogglePtz != null)
                {
                    buttonTogglePtz.setImageResource(R.drawable.ic_video_ptz_off_selector);
                }
            }
            else
            {
                if(widgetPlaybackListener != null)
                    widgetPlaybackListener.setVisibility(View.VISIBLE);

                if(buttonTogglePtz != null)
                {
                    buttonTogglePtz.setImageResource(R.drawable.ic_video_ptz_on);
                }
            }
        }
    }

    protected boolean IsPtzActivated() {
        return mIsPtzActivated;
    }


    /**
     * Paths of snapshots saved since the last onPause, which scans and then clears them.
     */
    private ArrayList<String> m_listSnapshots = new ArrayList<String>();

}
