/*
 * Shows the detail screen for one door, on top of the camera video page. The screen has a door
 * status panel, override controls, an access-event bar, and live or playback video from a camera
 * attached to one of the door's sides. On resume it opens a door-event stream and, unless no
 * camera is available, looks up the door's sides and cameras on worker threads, caching each
 * camera's permissions. Incoming door events and statuses become small Runnable objects posted to
 * mHandler, which update the views. Pause and resume toggle mPaused under two nested locks: the
 * video lock outside, the event lock inside.
 */
package com.renvovo.mobile.android.lib.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.renvovo.mobile.android.lib.Analytics;
import com.renvovo.mobile.android.lib.R;
import com.renvovo.mobile.android.lib.SCMApplication;
import com.renvovo.mobile.android.lib.application.ServerConfigurationManager;
import com.renvovo.mobile.android.lib.application.list.NullContextMenuContainer;
import com.renvovo.mobile.android.lib.application.list.SelectEntityListHandler;
import com.renvovo.mobile.android.lib.application.rest.CameraInfo;
import com.renvovo.mobile.android.lib.application.rest.DoorChildrenCommand;
import com.renvovo.mobile.android.lib.application.rest.DoorOverrideCancelCommand;
import com.renvovo.mobile.android.lib.application.rest.DoorOverrideUnlockCommand;
import com.renvovo.mobile.android.lib.application.rest.ListDoorChildrenCommand;
import com.renvovo.mobile.android.lib.application.rest.StreamDoorEventCommand;
import com.renvovo.mobile.android.lib.application.streaming.DoorEventStreamListener;
import com.renvovo.mobile.android.lib.application.streaming.PlayerStateEvent;
import com.renvovo.mobile.android.lib.application.streaming.VideoStreamListener;
import com.renvovo.mobile.android.lib.entity.Camera;
import com.renvovo.mobile.android.lib.entity.CameraContent;
import com.renvovo.mobile.android.lib.entity.Door;
import com.renvovo.mobile.android.lib.entity.DoorEvent;
import com.renvovo.mobile.android.lib.entity.DoorSide;
import com.renvovo.mobile.android.lib.entity.Entity;
import com.renvovo.mobile.android.lib.framework.rest.RestException;
import com.renvovo.mobile.android.lib.framework.streaming.GenericEventStreamReceiver;
import com.renvovo.mobile.android.lib.framework.util.CancelListener;
import com.renvovo.mobile.android.lib.framework.util.DialogUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The door, its sides, the last event, the override-button state and the camera permission cache
 * live in fields shared between the UI thread and worker threads. Only the permission map and the
 * event-stream fields are guarded by locks.
 */
public class DoorDetailPage extends CameraVideoPage
{
    // Function members
    @Override
    protected void myOnCreate(Bundle savedInstanceState)
    {
        // Window features have to be requested before setContentView below, or Android rejects the
        // request, so the title bar is switched off first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Playback start and the live-mode jump-back and go-to-date buttons all depend on this
        // flag, which is true only when the connected server reports version 3.2 or later.
        mIsPlaybackEnable = ServerConfigurationManager.getCurrent().versionGreaterOrEqualTo(3, 2);
        // Start building the UI
        ViewGroup root = new RelativeLayout(this);
        root.setId(R.id.door_detail_root_view);
        // The content view is a bare RelativeLayout, and the orientation-specific layout is
        // inflated into it. Both layouts use the same view ids, so initializeUIFields can bind
        // either one.
        setContentView(root);
        // Insert door detail layout
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // In the landscape layout the event bar and playback controls overlay the video frame; in
        // the portrait layout they sit in the root below it. The rebuild in
        // myOnConfigurationChanged mirrors this placement.
        if(mLandscape)
        {
            inflater.inflate(R.layout.door_detail_page_horizontal, root);
        }
        else
        {
            inflater.inflate(R.layout.door_detail_page, root);
        }
        // Without extras, m_entityDoor stays null and mIsLiveStreaming keeps its inherited value,
        // so the door-dependent steps further down are skipped.
        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            m_entityDoor = (Door) extras.getSerializable(DoorDetailPage.DOOR);
            // The page starts in playback only when a playback Date was passed and the server
            // allows playback. For example, opening with a date against a server older than 3.2
            // still starts live.
            mPlaybackFrameOnCreation = (Date) extras.getSerializable("com.renvovo.mobile.android.lib.activity.CameraVideoPage.PLAYBACK");
            if(mPlaybackFrameOnCreation != null && mIsPlaybackEnable)
            {
                mIsLiveStreaming = false;
            }
            else
            {
                mIsLiveStreaming = true;
            }
        }
        // This must follow inflation, because every UI field is found with findViewById on the
        // views just inflated.
        initializeUIFields();
        if(m_entityDoor != null)
        {
            setTitle(m_entityDoor.getName());
        }
        // The actual resize waits for the next layout pass; see the global-layout listener inside
        // applyImageLayoutAdjustment.
        applyImageLayoutAdjustment();
    }

    /**
     * The locks nest video first, then event, the same order as myOnResume, and that shared order
     * avoids a lock-order deadlock. Setting mPaused under the event lock lets the event-stream
     * thread, which checks mPaused under that lock, cancel a receiver that connects after the
     * pause.
     */
    @Override
    protected void myOnPause()
    {
        synchronized(mVideoStreamLock)
        {
            synchronized(m_eventStreamLock)
            {
                mPaused = true;
                // Only the receiver is cancelled and nulled; m_eventStreamListener keeps its last
                // value.
                clearEventStream();
            }
            clearVideoStream();
        }
    }

    /**
     * mPaused is cleared under both locks so that any stream thread finishing at this moment sees
     * the new value. Both streams are restarted outside the locks because each one connects on its
     * own new thread.
     */
    @Override
    public void myOnResume()
    {
        synchronized(mVideoStreamLock)
        {
            synchronized(m_eventStreamLock)
            {
                mPaused = false;
            }
        }
        // The event stream needs a door, because its worker thread reads the door's GUID.
        if(m_entityDoor != null)
            getEventStream(true);
        // The camera lookup is skipped once no-video mode is set, either because an earlier lookup
        // found no camera or because the chooser returned no camera.
        if(!m_noVideoMode)
            GetAttachedCameraAsync();
    }

    /**
     * The base class decides whether a menu exists. This override can only hide camera items: an
     * item the base already hid stays hidden, because each item is touched only while it is
     * visible.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean available = super.onPrepareOptionsMenu(menu);
        if(available)
        {
            // When no camera is selected/available, disable all camera-related features
            boolean enabled = !m_noVideoMode;
            // All seven camera-related items share one flag, which is false while the page is in
            // no-video mode.
            MenuItem menuSnapshot = menu.findItem(R.id.camera_video_menu_option_snapshot);
            if(menuSnapshot != null && menuSnapshot.isVisible())
            {
                menuSnapshot.setVisible(enabled);
            }
            MenuItem menuBookmark = menu.findItem(R.id.camera_video_menu_option_bookmark);
            if(menuBookmark != null && menuBookmark.isVisible())
            {
                menuBookmark.setVisible(enabled);
            }
            MenuItem menuZoomIn = menu.findItem(R.id.camera_video_menu_option_zoom_in);
            if(menuZoomIn != null && menuZoomIn.isVisible())
            {
                menuZoomIn.setVisible(enabled);
            }
            MenuItem menuZoomOut = menu.findItem(R.id.camera_video_menu_option_zoom_out);
            if(menuZoomOut != null && menuZoomOut.isVisible())
            {
                menuZoomOut.setVisible(enabled);
            }
            MenuItem menuHome = menu.findItem(R.id.camera_video_menu_option_home);
            if(menuHome != null && menuHome.isVisible())
            {
                menuHome.setVisible(enabled);
            }
            MenuItem menuFlip = menu.findItem(R.id.camera_video_menu_option_flip);
            if(menuFlip != null && menuFlip.isVisible())
            {
                menuFlip.setVisible(enabled);
            }
            MenuItem menuPresets = menu.findItem(R.id.camera_video_menu_option_presets);
            if(menuPresets != null && menuPresets.isVisible())
            {
                menuPresets.setVisible(enabled);
            }
            // Only show the menu if some items are still visible
            available = menu.hasVisibleItems();
        }
        // hasVisibleItems is re-read after the hiding, so a menu left with only hidden items
        // returns false and is not shown.
        return available;
    }

    /**
     * Rotation is handled in place, by moving views between the current tree and a freshly
     * inflated layout, instead of recreating the activity. Afterwards the UI fields are rebound
     * and the current camera, event and door state are replayed onto the new views.
     */
    @Override
    public void myOnConfigurationChanged(Configuration newConfig)
    {
        // Resetting to null makes the next onDoorStatusReceived take its first-time branch, which
        // always posts the override button text to the freshly inflated button.
        m_cancelOverrides = null;
        // The video frame wrapper survives rotation together with its video views, and its parent
        // serves as the root that receives the portrait pieces.
        ViewGroup frameWrapper = (ViewGroup) findViewById(R.id.door_detail_video_frame_wrapper);
        ViewGroup root = (ViewGroup) frameWrapper.getParent();
        ViewGroup eventBar = (ViewGroup) findViewById(R.id.door_detail_event_bar);
        ViewGroup controlArea = (ViewGroup) findViewById(R.id.door_detail_control_area);
        ImageView eventImage = (ImageView) findViewById(R.id.door_detail_event_image);
        View miniPlayback = findViewById(R.id.door_layout_mini_playback);
        View videoBar = findViewById(R.id.door_video_controls_bar);
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The target layout is inflated into a throwaway RelativeLayout only to collect new copies
        // of the moved views. Each copy is detached from its inflated parent before being added
        // elsewhere, because Android refuses to add a view that already has a parent.
        ViewGroup inflateTarget = new RelativeLayout(this);
        if(mLandscape)
        {
            // Going to landscape, the event bar, control area, mini playback and video bar leave
            // the root, and the old event image leaves the wrapper. The control area is not
            // re-added in landscape.
            root.removeView(eventBar);
            root.removeView(controlArea);
            root.removeView(miniPlayback);
            root.removeView(videoBar);
            frameWrapper.removeView(eventImage);
            ((TextView)findViewById(R.id.door_detail_title)).setVisibility(View.GONE);
            // The title is hidden in landscape and shown again at the end of the portrait branch.
            inflater.inflate(R.layout.door_detail_page_horizontal, inflateTarget);
            eventBar = (ViewGroup) inflateTarget.findViewById(R.id.door_detail_event_bar);
            eventImage = (ImageView) inflateTarget.findViewById(R.id.door_detail_event_image);
            miniPlayback = inflateTarget.findViewById(R.id.door_layout_mini_playback);
            videoBar = inflateTarget.findViewById(R.id.door_video_controls_bar);
            ((ViewGroup) eventImage.getParent()).removeView(eventImage);
            ((ViewGroup) eventBar.getParent()).removeView(eventBar);
            ((ViewGroup) miniPlayback.getParent()).removeView(miniPlayback);
            ((ViewGroup) videoBar.getParent()).removeView(videoBar);
            // Children added later draw above earlier ones, so this order places the bar, mini
            // playback and video controls over the event image inside the video frame.
            frameWrapper.addView(eventImage);
            frameWrapper.addView(eventBar);
            frameWrapper.addView(miniPlayback);
            frameWrapper.addView(videoBar);
        }
        else
        {
            // Going to portrait, the overlay pieces come out of the wrapper. The new event image
            // goes back into the wrapper, while the bar, video controls, control area and mini
            // playback go into the root.
            frameWrapper.removeView(eventBar);
            frameWrapper.removeView(eventImage);
            frameWrapper.removeView(miniPlayback);
            frameWrapper.removeView(videoBar);
            inflater.inflate(R.layout.door_detail_page, inflateTarget);
            ViewGroup eventBar1 = (ViewGroup) inflateTarget.findViewById(R.id.door_detail_event_bar);
            ImageView eventImage1 = (ImageView) inflateTarget.findViewById(R.id.door_detail_event_image);
            ViewGroup controlArea1 = (ViewGroup) inflateTarget.findViewById(R.id.door_detail_control_area);
            miniPlayback = inflateTarget.findViewById(R.id.door_layout_mini_playback);
            videoBar = inflateTarget.findViewById(R.id.door_video_controls_bar);
            ((ViewGroup) eventImage1.getParent()).removeView(eventImage1);
            ((ViewGroup) eventBar1.getParent()).removeView(eventBar1);
            ((ViewGroup) controlArea1.getParent()).removeView(controlArea1);
            ((ViewGroup) miniPlayback.getParent()).removeView(miniPlayback);
            ((ViewGroup) videoBar.getParent()).removeView(videoBar);
            frameWrapper.addView(eventImage1);
            root.addView(eventBar1);
            root.addView(videoBar);
            root.addView(controlArea1);
            root.addView(miniPlayback);
            ((TextView)findViewById(R.id.door_detail_title)).setVisibility(View.VISIBLE);
        }
        // The old field references point at views that were just removed, so every field and
        // listener is rebound. This also resets the buttons to disabled.
        initializeUIFields();
        applyImageLayoutAdjustment();
        // m_listDoorChildren starts as an empty list, so before the camera lookup finishes no
        // camera is found and the cameras button stays disabled.
        Camera attachedCamera = getFirstCamera(m_listDoorChildren);
        if(attachedCamera != null)
        {
            // The cameras button is re-enabled because initializeUIFields has just disabled it on
            // the new views.
            mHandler.post(m_enableCameras);
        }
        // The last event is replayed onto the new event bar without a highlight. If its image
        // fails to load with an IOException, the image stays null and the event image is cleared.
        if(m_eventLast != null)
        {
            boolean hasEvent = false, hasDetails = false;
            Bitmap image = null;
            try
            {
                image = m_eventLast.getImage();
            }
            catch(IOException e)
            {
            }
            hasEvent = m_eventLast.name != null && m_eventLast.name.length() > 0;
            hasDetails = m_eventLast.details != null && m_eventLast.details.length() > 0;
            mHandler.post(new SetEventInfo(
                    m_eventLast.timestamp,
                    m_eventLast.timezoneAbbreviation,
                    m_eventLast.utcOffset,
                    m_eventLast.details,
                    m_eventLast.name,
                    image
                    ));
            mHandler.post(new SetEventBarColor(false, mLandscape, mIsLiveStreaming, hasDetails, hasEvent));
        }
        // Re-applies the status images, enabled states and override button text from the stored
        // door to the new views.
        if(m_entityDoor != null)
            onDoorStatusReceived(m_entityDoor);
        // This is posted rather than called, so it runs after the updates posted above; the
        // handler runs posted Runnables in order.
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                refreshWidgetPlaybackButtons();
            }
        });
    }

    /**
     * The video frame is resized to the image's aspect ratio, as large as the screen below the
     * status bar allows. The size comes from the stream if it reports one, otherwise from the
     * current drawable.
     */
    @Override
    protected void applyImageLayoutAdjustment()
    {
        // Get our IP cameras image dimensions. The stream is more accurate, but may not be available yet.
        int oldImageWidth = -1;
        // -1 marks an unknown size. It is replaced only if the stream listener or the drawable
        // reports a positive size.
        int oldImageHeight = -1;
        if(mVideoStreamListener != null)
        {
            oldImageWidth = mVideoStreamListener.getImageWidth();
            oldImageHeight = mVideoStreamListener.getImageHeight();
        }
        // This falls back to the placeholder drawable's intrinsic size. If getDrawable returns
        // null, the resulting exception is caught and the size stays unknown.
        if(oldImageWidth < 1 || oldImageHeight < 1)
        {
            try
            {
                oldImageWidth = mImageView.getDrawable().getIntrinsicWidth();
                oldImageHeight = mImageView.getDrawable().getIntrinsicHeight();
            }
            catch(Exception e)
            {
                // Resource could not be found/instantiated.
            }
        }
        // With no known size the frame keeps its current layout parameters and no listener is
        // added.
        if(oldImageWidth >= 1 && oldImageHeight >= 1)
        {
            // For example, a 640x480 image gives an aspect ratio of 1.333.
            final double imageAspectRatio = ((float) oldImageWidth) / ((float) oldImageHeight);
            ViewTreeObserver vto = mImageView.getViewTreeObserver();
            m_dispMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(m_dispMetrics);
            // The usable height excludes the status bar, so the screen ratio is width divided by
            // (height minus status bar height).
            final float screenAspectRatio = ((float) m_dispMetrics.widthPixels) / (m_dispMetrics.heightPixels - getStatusBarHeight());
            // The listener runs on the next global layout pass and removes itself at the end, so
            // each call resizes the frame exactly once.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    // Calculate transition values which will resize the image
                    // frame to match the
                    // image aspect ratio while still keeping a maximum width or
                    // height depending on
                    // display aspect ratio.
                    int newHeight = m_dispMetrics.heightPixels - getStatusBarHeight();
                    // For a 1080x1920 screen with a 60 px status bar, the usable area is 1080x1860
                    // (ratio 0.58). A 1.333 image is wider than that, so the width stays 1080 and
                    // the height becomes floor(1080/1.333) = 810. For a 1920x1080 screen the
                    // usable ratio is 1920/1020 = 1.88, so the height stays 1020 and the width
                    // becomes floor(1020*1.333) = 1360.
                    int newWidth = m_dispMetrics.widthPixels;
                    if(screenAspectRatio < imageAspectRatio)
                    {
                        newHeight = (int) Math.floor(((float) newWidth) / imageAspectRatio);
                    }
                    else
                    {
                        newWidth = (int) Math.floor(((float) newHeight) * imageAspectRatio);
                    }
                    // Create transistion parameters to resize the image
                    // container to keep its aspect ratio
                    mImageFrame.setLayoutParams(new android.widget.LinearLayout.LayoutParams(newWidth, newHeight));
                    // Removing the listener here makes the resize a one-shot. Otherwise it would
                    // run on every later layout pass.
                    mImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        }
    }

    /**
     * Opens the door-event stream on a new thread. fromUIThread decides whether a loading dialog
     * is shown and whether connection errors are reported to the user.
     */
    public void getEventStream(final boolean fromUIThread)
    {
        final CancelListener cancelListener = new CancelListener.CancelListenerImpl();
        if(fromUIThread)
        {
            // The cancel listener is passed to the dialog, and the error path checks it. An error
            // that arrives after the user cancelled the dialog produces no error dialog.
            mLoadingDialog.show(this, cancelListener);
        }
        Thread t = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    DoorEventStreamListener eventStreamListener = new DoorEventStreamListener(DoorDetailPage.this);
                    StreamDoorEventCommand command = new StreamDoorEventCommand(
                            SCMApplication.getSession(),
                            m_entityDoor.getGuid(),
                            eventStreamListener
                    );
                    // executeCommand blocks until the stream is connected, which is why the whole
                    // call runs off the UI thread.
                    GenericEventStreamReceiver eventStreamReceiver = command.executeCommand();
                    synchronized(m_eventStreamLock)
                    {
                        // Any earlier receiver is cancelled before the new one is stored, so at
                        // most one stream stays open. If the page paused while this thread was
                        // connecting, the new receiver is cancelled at once.
                        clearEventStream();
                        m_eventStreamReceiver = eventStreamReceiver;
                        m_eventStreamListener = eventStreamListener;
                        if(mPaused)
                            clearEventStream();
                    }
                    // The dialog is dismissed after a successful connection whether or not it was
                    // shown in this call.
                    mLoadingDialog.dismiss(mHandler);
                }
                catch(RestException e)
                {
                    // A failed connection started with fromUIThread false leaves no error dialog
                    // and no dismissal.
                    if(fromUIThread)
                    {
                        if(!cancelListener.isCanceled())
                        {
                            mHandler.post(DialogUtils.getErrorDialogBuilder(e, DoorDetailPage.this));
                            mLoadingDialog.dismiss(mHandler);
                        }
                    }
                }
            }
        };
        t.start();
    }

    /**
     * Turns a door status into posted view updates and stores it as the current door. All view
     * changes go through mHandler, so this can be called from any thread, whether from the event
     * path, from rotation, or from the camera chooser's reset.
     */
    public void onDoorStatusReceived(Door doorstatus)
    {
        // A null status (an event part without its door, or no door set) changes nothing.
        if(doorstatus == null)
            return;
        // The stored door is replaced, so the unlock, override and cancel commands send the most
        // recent status.
        m_entityDoor = doorstatus;
        boolean locked = doorstatus.isLocked();
        boolean open = doorstatus.isOpen();
        boolean override = doorstatus.hasOverride();
        boolean maintenanceMode = doorstatus.inMaintenanceMode();
        // Compute the image resource IDs we'll use
        int imageViewDrawable;
        int statusViewDrawable;
        // The large picture depends only on open or closed. For the small status icon, maintenance
        // beats locked, which beats unlocked; for example, a door that is open, locked and in
        // maintenance shows the open-maintenance icon.
        if(open)
        {
            imageViewDrawable = R.drawable.door_open_320x240;
            statusViewDrawable = R.drawable.door_open_unlocked_67;
            if(locked)
                statusViewDrawable = R.drawable.door_open_locked_67;
            if(maintenanceMode)
                statusViewDrawable = R.drawable.door_open_maintenance_67;
        }
        else
        {
            imageViewDrawable = R.drawable.door_closed_320x240;
            statusViewDrawable = R.drawable.door_closed_unlocked_67;
            if(locked)
                statusViewDrawable = R.drawable.door_closed_locked_67;
            if(maintenanceMode)
                statusViewDrawable = R.drawable.door_closed_maintenance_67;
        }
        // SetStatusImages applies the large picture only in no-video mode; the status icon is
        // always set.
        mHandler.post(new SetStatusImages(imageViewDrawable, statusViewDrawable));
        // Set the enabled/accessible states of the image and override button
        mHandler.post(new SetDoorOptions(doorstatus.isOnline(), doorstatus.isSynchronized()));
        // Prepare status icons for event bar
        int openDrawable;
        // Event-bar icons: open or closed, locked or unlocked, and a third slot that shows
        // maintenance over override. For example, override plus maintenance shows the maintenance
        // icon, and neither gives resource 0, which clears the slot.
        int lockedDrawable;
        int overrideDrawable;
        if(open)
            openDrawable = R.drawable.door_open_16;
        else
            openDrawable = R.drawable.door_closed_16;
        if(locked)
            lockedDrawable = R.drawable.door_locked_16;
        else
            lockedDrawable = R.drawable.door_unlocked_16;
        if(override)
            overrideDrawable = R.drawable.door_override_16;
        else
            overrideDrawable = 0;
        if(maintenanceMode)
            overrideDrawable = R.drawable.door_maintenance_16;
        mHandler.post(new SetEventStatusImages(openDrawable, lockedDrawable, overrideDrawable));
        // Finally set the override button mode
        if(doorstatus.isOffline())
        {
            // Set the event bar to show the door is offline
            Resources res = SCMApplication.getContext().getResources();
            // Uses the short SetEventInfo form: the time " " fails to parse and is shown as is,
            // the details are " ", and the access line shows the offline label. m_doorIsOffline
            // records this so the bar is blanked only once when the door comes back online.
            mHandler.post(new SetEventInfo(" ", " ", res.getString(R.string.LabelDoorOffline), null));
            mHandler.post(new SetEventBarColor(false, mLandscape, mIsLiveStreaming, false, true));
            m_doorIsOffline = true;
        }
        else if(m_doorIsOffline)
        {
            mHandler.post(new SetEventInfo(" ", " ", " ", null));
            mHandler.post(new SetEventBarColor(false, mLandscape, mIsLiveStreaming, false, false));
            m_doorIsOffline = false;
        }
        // m_cancelOverrides has three states: null means the button has not been set yet, TRUE
        // means it offers cancelling, and FALSE means it offers a new override. After the first
        // set, text is posted only when the door's override flag differs from the stored state.
        boolean cancelOverrides = doorstatus.hasOverride();
        if(m_cancelOverrides != null)
        {
            if(cancelOverrides && !m_cancelOverrides)
            {
                m_cancelOverrides = Boolean.TRUE;
                mHandler.post(new SetOverrideButtonText(R.string.LabelCancelOverrides, R.drawable.button_cancel_32));
            }
            if(!cancelOverrides && m_cancelOverrides)
            {
                m_cancelOverrides = Boolean.FALSE;
                mHandler.post(new SetOverrideButtonText(R.string.ButtonOverride, R.drawable.door_schedule_32));
            }
        }
        else
        {
            if(cancelOverrides)
            {
                m_cancelOverrides = Boolean.TRUE;
                mHandler.post(new SetOverrideButtonText(R.string.LabelCancelOverrides, R.drawable.button_cancel_32));
            }
            else
            {
                m_cancelOverrides = Boolean.FALSE;
                mHandler.post(new SetOverrideButtonText(R.string.ButtonOverride,R.drawable.door_schedule_32));
            }
        }
    }

    /**
     * Handles one door event: remembers it, flashes the bar in live mode, shows its details, may
     * switch to a camera on the event's side, and finally applies the door status carried by the
     * event.
     */
    public void onDoorEventReceived(DoorEvent event)
    {
        if(event != null)
            m_eventLast = event;
        boolean hasEvent = false, hasDetails = false;
        // get image associated with the event
        Bitmap image = null;
        try
        {
            image = event.getImage();
        }
        catch(IOException e)
        {
        }
        // flash event pane if in live streaming
        if(mIsLiveStreaming)
        {
            // The flash sets the highlight colour now; a helper thread posts the normal colour 500
            // ms later. mLandscape and mIsLiveStreaming are read again after the sleep, so a
            // rotation in between is respected.
            hasEvent = m_eventLast.name != null && m_eventLast.name.length() > 0;
            hasDetails = m_eventLast.details != null && m_eventLast.details.length() > 0;
            mHandler.post(new SetEventBarColor(true, mLandscape, mIsLiveStreaming, hasDetails, hasEvent));
            // Final copies are needed because the anonymous Runnable can only capture effectively
            // final locals. hasName carries the details flag, matching the parameter order of
            // SetEventBarColor.
            final boolean hasName = hasDetails;
            final boolean hasEventCopy = hasEvent;
            new Thread(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                Thread.sleep(500);
                            }
                            catch(InterruptedException e)
                            {
                            }
                            mHandler.post(new SetEventBarColor(
                                    false,
                                    mLandscape,
                                    mIsLiveStreaming,
                                    hasName,
                                    hasEventCopy));
                        }
                    }).start();
        }
        mHandler.post(new SetEventInfo(
                event.timestamp,
                event.timezoneAbbreviation,
                event.utcOffset,
                event.details,
                event.name,
                image));
        // decide which camera to view events from
        if(!m_noVideoMode && mIsLiveStreaming)
        {
            // -1 means not found. Only the first two sides are inspected, and only when the door
            // has at least two.
            int currentSide = -1;
            int eventSide = -1;
            if(m_listDoorChildren.size() >= 2)
            {
                for(int i = 0; i < 2; i++)
                {
                    DoorSide side = m_listDoorChildren.get(i);
                    // With no current camera, a fixed placeholder string is looked up instead of a
                    // GUID, so contains always receives a non-null argument.
                    if(side.contains(mCamera == null ? "nullGUID" : mCamera.getGuid()))
                    {
                        currentSide = i;
                    }
                    if(side.getGuid().equals(event.doorSideGUID))
                    {
                        eventSide = i;
                    }
                }
                // There is no switch when the event's side is not among the first two or the
                // current camera is already on it. For example, with the camera on side 0 and an
                // event from side 1, the first camera of side 1 is chosen.
                if(eventSide == -1 || currentSide == eventSide)
                {
                    // we're already looking at the proper camera
                }
                else
                {
                    // we're not watching the right camera, switch!
                    List<Camera> cameraList = m_listDoorChildren.get(eventSide).getAttachedCameras();
                    // A side with no attached cameras leaves the current camera and stream as they
                    // are.
                    if(!cameraList.isEmpty())
                    {
                        mCamera = cameraList.get(0);
                        mIsPtz = mCamera.isPtz();
                        m_cameraInfo = getCameraInfo(cameraList.get(0));
                        if(mIsLiveStreaming)
                        {
                            if(!m_cameraInfo.CanViewLive() && m_cameraInfo.CanViewPlayback())
                            {
                                // This camera doesn't have live streaming, but has playback, switch to playback
                                mIsLiveStreaming = false;
                                // determine the current time if we can
                                try
                                {
                                    // Event timestamps carry no zone, so " UTC" is appended to
                                    // match the trailing z in the pattern. A successful parse
                                    // makes playback start at the event's own time.
                                    DateFormat dfm = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss z");
                                    mPlaybackFrameOnCreation = dfm.parse(event.timestamp + " UTC");
                                }
                                catch(ParseException e2)
                                {
                                    // couldn't parse the timestamp, default to 5 seconds back
                                    Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                                    // If the timestamp cannot be parsed, playback starts five
                                    // seconds before the current UTC time instead.
                                    utcCal.add(Calendar.SECOND, -5);
                                    mPlaybackFrameOnCreation = utcCal.getTime();
                                }
                            }
                        }
                        else
                        {
                            if(!m_cameraInfo.CanViewPlayback() && m_cameraInfo.CanViewLive())
                            {
                                // This camera doesn't allow playback streaming, switch to view live.
                                mIsLiveStreaming = true;
                            }
                        }
                        // Leaving no-video mode before getVideoStream lets the buttons and the
                        // status images treat the page as having video again.
                        m_noVideoMode = false;
                        getVideoStream();
                    }
                }
            }
        }
        // A null status is ignored by onDoorStatusReceived, so an event without a door leaves the
        // door state unchanged.
        onDoorStatusReceived(event.doorStatus);
    }

    /**
     * Sends the manual unlock command on a background thread with no loading dialog. Only a
     * failure shows anything, as an error dialog posted to the handler.
     */
    private void OnImageStatusClick(View v)
    {
        Analytics.OnButtonClick("DoorManualUnlock");
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    new DoorOverrideUnlockCommand(SCMApplication.getSession(),
                            m_entityDoor).executeCommand();
                }
                catch(RestException e)
                {
                    mHandler.post(DialogUtils.getErrorDialogBuilder(e,
                            DoorDetailPage.this));
                }
            }
        }).start();
    }

    private void OnButtonOverrideClick(View v)
    {
        Analytics.OnButtonClick("DoorOverride");
        // A null state counts as not cancelling, so a tap before any status has arrived opens the
        // override page.
        if((m_cancelOverrides != null) && m_cancelOverrides)
        {
            DialogInterface.OnCancelListener nullListener = null;
            // Passing a typed null variable selects the show overload that takes a
            // DialogInterface.OnCancelListener, so this dialog has no cancel handling.
            mLoadingDialog.show(this, nullListener);
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        new DoorOverrideCancelCommand(
                                SCMApplication.getSession(), m_entityDoor)
                                .executeCommand();
                        // After a successful cancel, the state and the button are switched to
                        // override mode right away, without waiting for the next door status.
                        m_cancelOverrides = false;
                        mLoadingDialog.dismiss(mHandler);
                        mHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The override control can be either a Button or an ImageView;
                                // only the Button form gets both text and a left-hand icon.
                                if(m_btnOverride instanceof Button)
                                {
                                    Button btnOverride = (Button) m_btnOverride;
                                    btnOverride.setText(R.string.ButtonOverride);
                                    btnOverride.setCompoundDrawablesWithIntrinsicBounds(getResources()
                                            .getDrawable(R.drawable.door_schedule_32),
                                            null, null, null);
                                }
                                else if(m_btnOverride instanceof ImageView)
                                {
                                    ImageView btnOverride = (ImageView) m_btnOverride;
                                    btnOverride.setImageResource(R.drawable.door_schedule_32);
                                }
                            }
                        });
                    }
                    catch(RestException e)
                    {
                        mLoadingDialog.dismiss(mHandler);
                        mHandler.post(DialogUtils.getErrorDialogBuilder(e, DoorDetailPage.this));
                    }
                }
            }).start();
        }
        else
        {
            // Otherwise the override page opens with the current door. Its result code is matched
            // in onActivityResult but not acted on.
            Intent i = new Intent(this, TabDoorOverridePage.class);
            i.putExtra("com.renvovo.mobile.android.lib.activity.TabDoorOverridePage.DOOR", m_entityDoor);
            startActivityForResult(i, OVERRIDE_REQUEST_CODE);
        }
    }

    /**
     * Opens the entity list of the door's sides and cameras so the user can pick another camera.
     * The choice comes back to onActivityResult under CAMERA_CHOOSER_REQUEST_CODE.
     */
    private void OnButtonCamerasClick(View v)
    {
        Analytics.OnButtonClick("DoorChangeCamera");
        // disable ptz
        SetPtzActivated(false);
        // PTZ is switched off before the chooser opens, and the last UTC frame is read into a
        // local so one value is both checked and passed.
        Date lastUtcFrame = mLastUtcFrame;
        // Create Intent
        Intent i = new Intent(this, EntityListPage.class);
        i.putExtra("com.renvovo.mobile.android.lib.activity.EntityListPage.COMMAND",
                new ListDoorChildrenCommand(SCMApplication.getSession(), m_entityDoor, mCamera));
        // In playback with a known frame, the list handler also receives the playback extra key
        // and that frame. onActivityResult reads the same key back to keep the playback position.
        if(!mIsLiveStreaming && lastUtcFrame != null)
        {
            i.putExtra("com.renvovo.mobile.android.lib.activity.EntityListPage.LIST_HANDLER",
                    new SelectEntityListHandler(DoorDetailPage.CAMERA,
                    "com.renvovo.mobile.android.lib.activity.CameraVideoPage.PLAYBACK", lastUtcFrame));
        }
        else
        {
            i.putExtra("com.renvovo.mobile.android.lib.activity.EntityListPage.LIST_HANDLER",
                    new SelectEntityListHandler(DoorDetailPage.CAMERA));
        }
        i.putExtra("com.renvovo.mobile.android.lib.activity.EntityListPage.CONTEXT_MENU", new NullContextMenuContainer());
        // Start Activity
        startActivityForResult(i, CAMERA_CHOOSER_REQUEST_CODE);
    }

    /**
     * Taps on the video area toggle the video toolbar, and are ignored while PTZ is active. Hiding
     * it shows the mini playback widget only in playback mode; showing it hides the mini widget
     * and, when live, makes the event image visible.
     */
    private void OnToolbarToggleClick(View v)
    {
        if(!IsPtzActivated())
        {
            View widgetMiniplayback = findViewById(R.id.door_layout_mini_playback);
            if(IsVideoToolbarVisible())
            {
                SetVideoToolbarVisibility(false);
                // Synchronize the mini playback widget with the full one
                if(mIsLiveStreaming)
                {
                    widgetMiniplayback.setVisibility(View.GONE);
                }
                else
                {
                    widgetMiniplayback.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                SetVideoToolbarVisibility(true);
                if(m_imgEvent != null && mIsLiveStreaming)
                {
                    m_imgEvent.setVisibility(View.VISIBLE);
                }
                widgetMiniplayback.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A tap on the event snapshot clears it; the next event sets a new image.
     */
    private void OnImageEventClick(View v)
    {
        m_imgEvent.setImageBitmap(null);
    }

    /**
     * Before the base switches to live, the event bar is cleared and the last event forgotten. If
     * the door is offline the offline label is shown instead of being blanked.
     */
    @Override
    protected void OnButtonSwitchToLiveClick(View v)
    {
        m_imgEvent.setImageBitmap(null);
        m_txtEventTime.setText("");
        m_txtEventName.setText("");
        if(m_doorIsOffline)
        {
            m_txtEventAccess.setText(R.string.LabelDoorOffline);
            m_txtEventAccess.setVisibility(View.VISIBLE);
        }
        else
        {
            m_txtEventAccess.setText("");
        }
        m_eventLast = null;
        super.OnButtonSwitchToLiveClick(v);
    }

    /**
     * Sets the visibility and enabled state of every playback, PTZ and event-bar control from the
     * current mode, permissions and player state. It touches views directly, so it must run on the
     * UI thread.
     */
    @Override
    protected void refreshWidgetPlaybackButtons()
    {
        VideoStreamListener videoStreamListener = mVideoStreamListener;
        // The stream counts as running while a listener exists and has not reported its end; both
        // are read from one local copy of the field.
        boolean isStreaming = videoStreamListener != null && !videoStreamListener.isStreamEnded();
        int playerState = mPlayerState;
        boolean noCameraSelected = m_noVideoMode;
        boolean isPlaybackAllowed = false;
        boolean isLiveAllowed = false;

        // Without camera permissions both flags stay false, which disables every permission-gated
        // button below.
        if(m_cameraInfo != null)
        {
            isPlaybackAllowed = m_cameraInfo.CanViewPlayback();
            isLiveAllowed = m_cameraInfo.CanViewLive();
        }

        // The live layout also serves when there is no camera, showing the event bar and door
        // icons instead of playback controls.
        if(noCameraSelected || mCamera == null || mIsLiveStreaming)
        {
            m_txtEventTime.setVisibility(View.VISIBLE);
            // Name and access lines are hidden only when there is neither an event nor a door to
            // describe.
            if(m_eventLast == null && m_entityDoor == null)
            {
                m_txtEventName.setVisibility(View.INVISIBLE);
                m_txtEventAccess.setVisibility(View.INVISIBLE);
            }
            View accessControlEventToolbar = findViewById(R.id.door_detail_event_bar);
            accessControlEventToolbar.setVisibility(View.VISIBLE);
            m_imgEvent.setVisibility(accessControlEventToolbar.getVisibility());

            m_imgEventOpen.setVisibility(View.VISIBLE);
            m_imgEventLock.setVisibility(View.VISIBLE);
            m_imgEventOverride.setVisibility(View.VISIBLE);
            buttonPlay.setVisibility(View.GONE);
            buttonPause.setVisibility(View.GONE);
            buttonJumpFoward.setVisibility(View.GONE);
            buttonSwitchToLive.setVisibility(View.GONE);
            // Jump-back is visible whenever a camera is set. It is enabled only with a camera,
            // server playback support, playback permission and a running stream, and only while
            // the player is not starting, waiting for video or buffering.
            buttonJumpBack.setVisibility(noCameraSelected || mCamera == null ? View.GONE : View.VISIBLE);
            buttonJumpBack.setEnabled(mCamera != null && mIsPlaybackEnable && isPlaybackAllowed && isStreaming && !noCameraSelected && playerState != PlayerStateEvent.STATE_STARTING && playerState != PlayerStateEvent.STATE_CONNECTED_WAITING_FOR_VIDEO && playerState != PlayerStateEvent.STATE_BUFFERING);
            buttonGoToDateTime.setVisibility(noCameraSelected || mCamera == null ? View.GONE : View.VISIBLE);
            buttonGoToDateTime.setEnabled(mCamera != null && mIsPlaybackEnable && isPlaybackAllowed && !noCameraSelected);
            // The PTZ toggle is shown only for an online PTZ camera with a camera selected. Its
            // icon reflects whether PTZ is currently on.
            buttonTogglePtz.setVisibility(mCamera == null || !mIsPtz || !mOnline || noCameraSelected ? View.GONE : View.VISIBLE);
            if(IsPtzActivated())
            {
                buttonTogglePtz.setImageResource(R.drawable.ic_video_ptz_off_selector);
            }
            else
            {
                buttonTogglePtz.setImageResource(R.drawable.ic_video_ptz_on);
            }
            boolean isPtzAllowed;
            if(m_cameraInfo != null)
            {
                // PTZ needs both basic-PTZ and live permission. The toggle is enabled only while
                // streaming, not blocked, and in STATE_STREAMING.
                isPtzAllowed = m_cameraInfo.CanExecuteBasicPtz() && isLiveAllowed;
            }
            else
            {
                isPtzAllowed = false;
            }
            buttonTogglePtz.setEnabled(isPtzAllowed && isStreaming && !noCameraSelected && !m_blocked && playerState == PlayerStateEvent.STATE_STREAMING);
            mTimestamp.setVisibility(View.GONE);
            mWidgetMiniplayback.setVisibility(View.GONE);
            // Color event bar according to whether or not live, etc
            boolean hasEvent = false, hasName = false;
            if(m_eventLast != null)
            {
                hasEvent = m_eventLast.name != null && m_eventLast.name.length() > 0;
                hasName = m_eventLast.details != null && m_eventLast.details.length() > 0;
            }
            // run() is called directly rather than posted because this method already runs on the
            // UI thread.
            new SetEventBarColor(false, mLandscape, mIsLiveStreaming, hasName, hasEvent).run();
        }
        else
        {
            // ok we're NOT live streaming, we're in playback mode
            m_txtEventTime.setVisibility(View.GONE);
            // In playback the event bar, its image and door icons are hidden. In portrait the
            // video toolbar is forced open, since it then holds the playback controls.
            m_txtEventName.setVisibility(View.INVISIBLE);
            m_txtEventAccess.setVisibility(View.GONE);
            View toolbar = findViewById(R.id.door_detail_event_bar);
            toolbar.setVisibility(View.GONE);
            m_imgEvent.setVisibility(View.GONE);
            if(!mLandscape)
                SetVideoToolbarVisibility(true);
            m_imgEventOpen.setVisibility(View.GONE);
            m_imgEventLock.setVisibility(View.GONE);
            m_imgEventOverride.setVisibility(View.GONE);

            buttonTogglePtz.setVisibility(View.GONE);
            // Exactly one of play and pause is shown, chosen by whether playback is paused; both
            // are hidden when no camera is selected.
            if(mIsPlaybackPause)
            {
                buttonPause.setVisibility(View.GONE);
                buttonPlay.setVisibility(noCameraSelected ? View.GONE : View.VISIBLE);
            }
            else
            {
                buttonPause.setVisibility(noCameraSelected ? View.GONE : View.VISIBLE);
                buttonPlay.setVisibility(View.GONE);
            }
            buttonPause.setEnabled(isPlaybackAllowed && isStreaming && !noCameraSelected && playerState != PlayerStateEvent.STATE_STARTING && playerState != PlayerStateEvent.STATE_CONNECTED_WAITING_FOR_VIDEO && playerState != PlayerStateEvent.STATE_BUFFERING);
            buttonPlay.setEnabled(isPlaybackAllowed && isStreaming && !noCameraSelected && playerState != PlayerStateEvent.STATE_STARTING && playerState != PlayerStateEvent.STATE_CONNECTED_WAITING_FOR_VIDEO && playerState != PlayerStateEvent.STATE_BUFFERING);
            buttonJumpFoward.setVisibility(noCameraSelected ? View.GONE : View.VISIBLE);
            buttonJumpFoward.setEnabled(isPlaybackAllowed && isStreaming && !noCameraSelected && playerState != PlayerStateEvent.STATE_STARTING && playerState != PlayerStateEvent.STATE_CONNECTED_WAITING_FOR_VIDEO && playerState != PlayerStateEvent.STATE_BUFFERING);
            buttonSwitchToLive.setVisibility(noCameraSelected ? View.GONE : View.VISIBLE);
            // Switching to live needs live permission and a running stream but not a settled
            // player state.
            buttonSwitchToLive.setEnabled(isStreaming && !noCameraSelected && isLiveAllowed);
            buttonJumpBack.setVisibility(noCameraSelected ? View.GONE : View.VISIBLE);
            buttonJumpBack.setEnabled(isPlaybackAllowed && isStreaming && !noCameraSelected && playerState != PlayerStateEvent.STATE_STARTING && playerState != PlayerStateEvent.STATE_CONNECTED_WAITING_FOR_VIDEO && playerState != PlayerStateEvent.STATE_BUFFERING);
            buttonGoToDateTime.setVisibility(noCameraSelected ? View.GONE : View.VISIBLE);
            buttonGoToDateTime.setEnabled(isPlaybackAllowed && isStreaming && !noCameraSelected);
            // The mini playback widget and its timestamp appear only while the full toolbar is
            // collapsed, so the two never show at once.
            if(IsVideoToolbarVisible())
            {
                mWidgetMiniplayback.setVisibility(View.GONE);
            }
            else
            {
                mWidgetMiniplayback.setVisibility(View.VISIBLE);
                mMiniTimestamp.setVisibility(View.VISIBLE);
            }
            // Color event bar
            new SetEventBarColor(false, mLandscape, mIsLiveStreaming, false, true).run();
        }
    }

    /**
     * Binds every view field of the current layout and attaches the click listeners. It runs after
     * each inflation and again after rotation, because the old references become stale.
     */
    private void initializeUIFields()
    {
        m_cameraName = (TextView) findViewById(R.id.door_detail_title);
        mPlayerStateTextView = (TextView) findViewById(R.id.door_detail_videoplayerstate);
        mImageView = (ImageView) findViewById(R.id.door_detail_video_frame);
        mSurface = (VideoView) findViewById(R.id.door_detail_video_surface);
        mImageFrame = (ViewGroup) findViewById(R.id.door_detail_video_frame_wrapper);
        m_eventBar = findViewById(R.id.door_detail_event_bar);
        m_txtEventTime = (TextView) findViewById(R.id.door_detail_event_time);
        m_txtEventName = (TextView) findViewById(R.id.door_detail_event_name);
        m_txtEventAccess = (TextView) findViewById(R.id.door_detail_event_access);
        m_imgEvent = (ImageView) findViewById(R.id.door_detail_event_image);
        m_imgEventOpen = (ImageView) findViewById(R.id.door_detail_event_bar_open);
        m_imgEventLock = (ImageView) findViewById(R.id.door_detail_event_bar_locked);
        m_imgEventOverride = (ImageView) findViewById(R.id.door_detail_event_bar_maintenance);
        m_imgStatus = (ImageView) findViewById(R.id.door_detail_status_frame);
        m_btnOverride = findViewById(R.id.door_detail_override_button);
        m_btnCameras = findViewById(R.id.door_detail_camera_button);
        // In no-video mode the video frame shows the closed-door picture in place of video.
        if(m_noVideoMode)
        {
            mImageView.setImageResource(R.drawable.door_closed_320x240);
        }
        // The status image and override button start disabled and are enabled by SetDoorOptions
        // once a door status arrives.
        m_imgStatus.setImageResource(R.drawable.door_closed_unlocked_67);
        m_imgStatus.setEnabled(false);
        m_imgStatus.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                OnImageStatusClick(v);
            }
        });
        m_btnOverride.setEnabled(false);
        m_btnOverride.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                OnButtonOverrideClick(v);
            }
        });
        // The cameras button starts disabled until m_enableCameras runs. It is hidden in
        // landscape, although m_enableCameras makes it visible again when a camera is found.
        m_btnCameras.setEnabled(false);
        if(mLandscape)
        {
            m_btnCameras.setVisibility(View.GONE);
        }
        m_btnCameras.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                OnButtonCamerasClick(v);
            }
        });
        // The decor view's key listener comes from the base class's snapshot handling.
        getWindow().getDecorView().setOnKeyListener(mSnapshotButtonListener);
        // Setup video tool bar hide/show handling
        View toolbarToggleListener = findViewById(R.id.door_detail_toolbartoggle_listener);
        // The toggle area is optional. In landscape it handles toolbar taps and the event bar is
        // forced visible, with the event image following it; in portrait it is made non-clickable.
        if(toolbarToggleListener != null)
        {
            if(mLandscape)
            {
                toolbarToggleListener.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        OnToolbarToggleClick(v);
                    }
                });
                View toolbar = findViewById(R.id.door_detail_event_bar);
                toolbar.setVisibility(View.VISIBLE);
                if(m_imgEvent != null)
                {
                    m_imgEvent.setVisibility(toolbar.getVisibility());
                }
            }
            else
            {
                toolbarToggleListener.setClickable(false);
            }
        }
        m_imgEvent.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                OnImageEventClick(v);
            }
        });
        // PTZ
        buttonTogglePtz = (ImageView) findViewById(R.id.door_detail_toggle_ptz);
        // Playback and PTZ buttons are bound by view id, shared by both layouts, and routed to the
        // base class's click handlers.
        buttonTogglePtz.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                OnButtonTogglePtzClick(v);
            }
        });
        buttonJumpBack = (ImageView) findViewById(R.id.widget_playback_jumpback);
        buttonJumpBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                OnButtonJumpBackClick(v);
            }
        });
        buttonPlay = (ImageView) findViewById(R.id.widget_playback_play);
        buttonPlay.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                OnButtonPlayClick(v);
            }
        });
        buttonPause = (ImageView) findViewById(R.id.widget_playback_pause);
        buttonPause.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                OnButtonPauseClick(v);
            }
        });
        buttonJumpFoward = (ImageView) findViewById(R.id.widget_playback_jumpfoward);
        buttonJumpFoward.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                OnButtonJumpForwardClick(v);
            }
        });
        buttonSwitchToLive = (ImageView) findViewById(R.id.widget_playback_live);
        buttonSwitchToLive.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                OnButtonSwitchToLiveClick(v);
            }
        });
        buttonGoToDateTime = (ImageView) findViewById(R.id.widget_playback_seek);
        buttonGoToDateTime.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                OnButtonGotoDatetimeClick(v);
            }
        });
        mWidgetMiniplayback = findViewById(R.id.door_layout_mini_playback);
        // Mini Playback widget
        mTimestamp = (TextView) findViewById(R.id.door_playback_timestamp);
        // The timestamp fields come after the buttons because refreshWidgetPlaybackButtons, called
        // next, uses all of them.
        mMiniTimestamp = (TextView) findViewById(R.id.door_mini_playback_timestamp);
        refreshWidgetPlaybackButtons();
        // The initial bar colour is unhighlighted, and the event flag is set only in playback
        // mode.
        new SetEventBarColor(false, mLandscape, mIsLiveStreaming, false, !mIsLiveStreaming).run();
    }

    /**
     * Acts only on a real change. It forwards the state to the stream listener, blocks
     * toolbar-toggle taps while PTZ is active, allows them again only in landscape, and then
     * refreshes the buttons.
     */
    @Override
    protected void SetPtzActivated(boolean isActivated)
    {
        if(mIsPtzActivated != isActivated)
        {
            mIsPtzActivated = isActivated;
            if(mVideoStreamListener != null)
            {
                mVideoStreamListener.SetPtzActivated(isActivated);
            }
            View toolbarToggleListener = findViewById(R.id.door_detail_toolbartoggle_listener);
            if(isActivated)
            {
                toolbarToggleListener.setClickable(false);
            }
            else
            {
                if(mLandscape)
                    toolbarToggleListener.setClickable(true);
            }
            refreshWidgetPlaybackButtons();
        }
    }

    /**
     * When the toolbar should be visible, the normal refresh decides every button. Otherwise all
     * controls are disabled and the timestamps and mini widget become INVISIBLE, so they keep
     * their layout space.
     */
    @Override
    protected void SetToolbarVisibilityAfterStreamTimeout(boolean visible)
    {
        if(visible)
        {
            refreshWidgetPlaybackButtons();
        }
        else
        {
            buttonPlay.setEnabled(false);
            buttonPause.setEnabled(false);
            buttonJumpBack.setEnabled(false);
            buttonJumpFoward.setEnabled(false);
            buttonSwitchToLive.setEnabled(false);
            buttonGoToDateTime.setEnabled(false);
            buttonTogglePtz.setEnabled(false);
            // Synchronize the mini playback widget with the full one
            mTimestamp.setVisibility(View.INVISIBLE);
            // These match the hidden state of the full toolbar, so neither timestamp shows while
            // the stream has timed out.
            mWidgetMiniplayback.setVisibility(View.INVISIBLE);
            mMiniTimestamp.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Visibility is judged by the measured height, because SetVideoToolbarVisibility collapses the
     * bar to zero height instead of using GONE. Before the first layout a height of 0 also counts
     * as hidden.
     */
    private boolean IsVideoToolbarVisible()
    {
        View videoBar = findViewById(R.id.door_video_controls_bar);
        return videoBar != null && videoBar.getHeight() > 0;
    }

    /**
     * Collapsing the height to 0 keeps the view attached and in place, so later finds by id still
     * succeed and WRAP_CONTENT restores its size.
     */
    private void SetVideoToolbarVisibility(boolean visible)
    {
        View videoBar = findViewById(R.id.door_video_controls_bar);
        if(videoBar != null)
        {
            ViewGroup.LayoutParams params = videoBar.getLayoutParams();
            params.height = visible ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
            videoBar.setLayoutParams(params);
        }
    }

    /**
     * Finds a camera for the door on a worker thread, caches permissions, picks live or playback
     * to suit them, and starts the video. When mCamera is already set, for example after the
     * chooser, the lookup is skipped and that camera is used.
     */
    private void GetAttachedCameraAsync()
    {
        // The server version is read once on the calling thread and captured for the worker.
        final boolean isConnectedToGreater3_2 = ServerConfigurationManager.getCurrent().versionGreaterOrEqualTo(3, 2);
        Thread t = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    if(mCamera == null)
                    {
                        // The cache is emptied before refilling, so permissions from an earlier
                        // lookup do not outlive it.
                        clearCameraInfo();
                        DoorChildrenCommand command = new DoorChildrenCommand(SCMApplication.getSession(), m_entityDoor.getGuid());
                        // Replaces the side list that event handling and rotation read from other
                        // threads.
                        m_listDoorChildren = command.executeCommand();
                        if((m_listDoorChildren != null) && (!m_listDoorChildren.isEmpty()))
                        {
                            for(DoorSide side : m_listDoorChildren)
                            {
                                List<Camera> cameras = side.getAttachedCameras();
                                if(cameras != null && !cameras.isEmpty())
                                {
                                    for(Camera cam : cameras)
                                    {
                                        if(isConnectedToGreater3_2)
                                        {
                                            CameraInfo camInfoCmd = new CameraInfo(SCMApplication.getSession(), cam.getGuid());
                                            CameraContent camInfo = camInfoCmd.executeCommand();
                                            putCameraInfo(cam, camInfo);
                                        }
                                        else
                                        {
                                            // Older servers have no per-camera permission query,
                                            // so each camera gets a default-constructed
                                            // CameraContent.
                                            putCameraInfo(cam, new CameraContent());
                                        }
                                    }
                                }
                            }
                        }
                        // The first camera of the first side that has any cameras becomes the
                        // current camera; null if none.
                        mCamera = getFirstCamera(m_listDoorChildren);
                    }

                    if(mCamera != null)
                    {
                        mHandler.post(m_enableCameras);
                        mIsPtz = mCamera.isPtz();
                        m_cameraInfo = getCameraInfo(mCamera);
                        // Missing permissions leave the live or playback choice as it is.
                        if(m_cameraInfo != null)
                        {
                            if(mIsLiveStreaming)
                            {
                                if(!m_cameraInfo.CanViewLive() && m_cameraInfo.CanViewPlayback())
                                {
                                    // This camera doesn't have live streaming, but has playback, switch to playback
                                    mIsLiveStreaming = false;
                                    // start playback 5 seconds back
                                    Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                                    // A camera without live viewing but with playback starts five
                                    // seconds before the current UTC time.
                                    utcCal.add(Calendar.SECOND, -5);
                                    mPlaybackFrameOnCreation = utcCal.getTime();
                                }
                            }
                            else
                            {
                                if(!m_cameraInfo.CanViewPlayback() && m_cameraInfo.CanViewLive())
                                {
                                    // This camera doesn't allow playback streaming, switch to view live.
                                    mIsLiveStreaming = true;
                                }
                            }
                        }
                        mSupportsH264 = mCamera.supportsH264();
                        mSupportsMJPEG = mCamera.supportsMJPEG();
                        Log.e("H264StreamListener", "Creating new listener: getDoorChildren");
                        // Called on this worker thread. getVideoStream posts its UI work and
                        // starts its own stream thread.
                        getVideoStream();
                        mHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                refreshWidgetPlaybackButtons();
                            }
                        });
                    }
                    else
                    {
                        // No attached camera puts the page in no-video mode, and later resumes
                        // skip this lookup.
                        m_noVideoMode = true;
                    }
                }
                catch(RestException e)
                {
                    mHandler.post(DialogUtils.getErrorDialogBuilder(e, DoorDetailPage.this));
                }
            }
        };
        t.start();
    }

    /**
     * Get the CameraInfo(permissions check DTO) if available (version 3.02+)
     *
     * @param cam
     * @return CameraInfo for the given camera or null if not available.
     */
    private CameraContent getCameraInfo(Camera cam)
    {
        // Keys are upper-cased GUIDs, so GUIDs differing only in case share one entry. The map is
        // locked because worker threads fill it while other code reads it. An unknown camera
        // returns null.
        if(cam != null)
        {
            String key = cam.getGuid().toUpperCase();
            synchronized(m_mapCameraInfo)
            {
                if(m_mapCameraInfo.containsKey(key))
                {
                    return m_mapCameraInfo.get(key);
                }
            }
        }
        return null;
    }

    /**
     * Sets the given CameraInfo as the active CameraInfo for the given camera.
     *
     * @param cam
     * @param camInfo
     */
    private void putCameraInfo(Camera cam, CameraContent camInfo)
    {
        // Null arguments are ignored, and a second entry for the same GUID replaces the first.
        if(cam != null && camInfo != null)
        {
            String key = cam.getGuid().toUpperCase();
            synchronized(m_mapCameraInfo)
            {
                m_mapCameraInfo.put(key, camInfo);
            }
        }
    }

    /**
     * Flush the cached CameraInfo(s).
     */
    private void clearCameraInfo()
    {
        // Clearing holds the same lock as reads and writes.
        synchronized(m_mapCameraInfo)
        {
            m_mapCameraInfo.clear();
        }
    }

    /**
     * Scans sides in order and returns the first camera of the first side with a non-empty list;
     * an empty side list returns null. For example, sides [none] and [A, B] give A.
     */
    private Camera getFirstCamera(List<DoorSide> doorsides)
    {
        Camera camera = null;
        boolean searching = true;
        Iterator<DoorSide> itDoorsides = doorsides.iterator();
        while(searching && itDoorsides.hasNext())
        {
            DoorSide side = itDoorsides.next();
            List<Camera> cameras = side.getAttachedCameras();
            if(!cameras.isEmpty())
            {
                camera = cameras.get(0);
                searching = false;
            }
        }
        return camera;
    }

    /**
     * Prepares the video area on the UI thread and then starts the stream on a new thread, but
     * only if the current mode is permitted. It reads m_cameraInfo and mCamera immediately, so
     * both must be set before the call.
     */
    @Override
    protected void getVideoStream()
    {
        final boolean isLiveAllowed = m_cameraInfo.CanViewLive();
        final boolean isPlaybackAllowed = m_cameraInfo.CanViewPlayback();
        m_cameraInfo.CanExecuteBasicPtz();
        final boolean hasPtz = mCamera.isPtz();
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The image view is re-added at its own index. When its parent carries the
                // RESTART_STREAM_TAG tag, that wrapper is removed and the image takes the
                // wrapper's place in the grandparent.
                ViewGroup viewParent = (ViewGroup) mImageView.getParent();
                int viewIndex = viewParent.indexOfChild(mImageView);
                viewParent.removeView(mImageView);
                if(viewParent.getTag() == "RESTART_STREAM_TAG")
                {
                    ViewGroup wrapper = viewParent;
                    viewParent = (ViewGroup) viewParent.getParent();
                    viewIndex = viewParent.indexOfChild(wrapper);
                    viewParent.removeView(wrapper);
                }
                viewParent.addView(mImageView, viewIndex);
                mImageView.setVisibility(View.VISIBLE);
                mImageView.setImageResource(getWaitingForStreamImageResourceId());
                mPlayerStateTextView.setVisibility(View.VISIBLE);
                // A pending playback start date is dropped when playback is not permitted.
                if(mPlaybackFrameOnCreation != null && !isPlaybackAllowed)
                {
                    // Uh-oh, we're missing playback privileges
                    mPlaybackFrameOnCreation = null;
                }
                // For example, live mode without live permission shows the insufficient-live
                // message, and no stream thread is started below.
                if((mIsLiveStreaming && isLiveAllowed) || (!mIsLiveStreaming && isPlaybackAllowed))
                {
                    mPlayerStateTextView.setText(getWaitingForStreamStringResourceId());
                }
                else if(mIsLiveStreaming)
                {
                    mPlayerStateTextView.setText(R.string.MessageInsufficientPrivilegesForLive);
                }
                else
                {
                    mPlayerStateTextView.setText(R.string.MessageInsufficientPrivilegesForPlayback);
                }
                if(hasPtz)
                {
                    buttonTogglePtz.setVisibility(View.VISIBLE);
                }
                else
                {
                    buttonTogglePtz.setVisibility(View.GONE);
                }
                // Setting the title to door name | camera
                if(m_entityDoor != null)
                {
                    // The title becomes the door name plus the camera name, or just the door name
                    // without a camera.
                    if(mCamera != null)
                        setTitle(m_entityDoor.getName() + " | " + mCamera.getName());
                    else
                        setTitle(m_entityDoor.getName());
                }
            }
        });
        // This is the same permission test as in the posted Runnable, but evaluated now on the
        // calling thread with the current value of mIsLiveStreaming.
        if((mIsLiveStreaming && isLiveAllowed) || (!mIsLiveStreaming && isPlaybackAllowed))
        {
            Thread t = new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        actuallyGetVideoStream();
                    }
                    catch(RestException e)
                    {
                        mHandler.post(DialogUtils.getErrorDialogBuilder(e, DoorDetailPage.this));
                    }
                }
            };
            t.start();
        }
    }

    /**
     * Both callers hold m_eventStreamLock. Nulling the receiver after cancelling makes a repeated
     * call a no-op.
     */
    private void clearEventStream()
    {
        if(m_eventStreamReceiver != null)
        {
            m_eventStreamReceiver.cancel();
            m_eventStreamReceiver = null;
        }
    }

    /**
     * Sets the event-bar background. Highlighted uses the orange colour; otherwise landscape uses
     * the translucent colour over the video and portrait uses the solid one.
     */
    private class SetEventBarColor implements Runnable
    {
        private final boolean m_highlighted;
        private final boolean m_landscape;
        private final boolean m_live;
        private final boolean m_hasName;
        private final boolean m_hasEvent;

        public SetEventBarColor(boolean highlighted, boolean landscape, boolean live, boolean hasName, boolean hasEvent)
        {
            m_highlighted = highlighted;
            m_landscape = landscape;
            m_live = live;
            m_hasName = hasName;
            m_hasEvent = hasEvent;
        }

        @Override
        public void run()
        {
            int color;
            // The bar is looked up on every run, so after rotation the colour reaches the current
            // bar and not a removed one.
            View eventBar = findViewById(R.id.door_detail_event_bar);
            // set background
            if(m_highlighted)
            {
                color = getResources().getColor(R.color.event_bar_orange);
            }
            else
            {
                if(m_landscape)
                {
                    color = getResources().getColor(R.color.event_bar_translucent);
                }
                else
                {
                    color = getResources().getColor(R.color.event_bar_solid);
                }
            }
            eventBar.setBackgroundColor(color);
        }
    }

    private class SetStatusImages implements Runnable
    {

        // Function Members
        public SetStatusImages(int imageViewDrawable, int statusViewDrawable)
        {
            // The large picture replaces the video frame only in no-video mode; the status icon is
            // always updated.
            m_imageViewDrawable = imageViewDrawable;
            m_statusViewDrawable = statusViewDrawable;
        }

        @Override
        public void run()
        {
            if(m_noVideoMode)
                mImageView.setImageResource(m_imageViewDrawable);
            m_imgStatus.setImageResource(m_statusViewDrawable);
        }

        // Data Members
        private final int m_imageViewDrawable;
        private final int m_statusViewDrawable;
    }

    private class SetDoorOptions implements Runnable
    {

        // Function Members
        public SetDoorOptions(boolean online, boolean federated)
        {
            // The second flag receives the door's isSynchronized value. The override button is
            // enabled only when the door is online and that flag is false, while the status image
            // needs only online.
            m_online = online;
            m_federated = federated;
        }

        @Override
        public void run()
        {
            m_imgStatus.setEnabled(m_online);
            m_btnOverride.setEnabled(m_online && !m_federated);
        }

        // Data Members
        private final boolean m_online;
        private final boolean m_federated;
    }

    private class SetEventStatusImages implements Runnable
    {

        // Function Methods
        public SetEventStatusImages(int openDr, int lockedDr, int overriddenDr)
        {
            // A resource id of 0 clears the image, which is how the third slot is emptied when
            // there is no override or maintenance.
            m_openDrawable = openDr;
            m_lockedDrawable = lockedDr;
            m_overrideDrawable = overriddenDr;
        }

        @Override
        public void run()
        {
            m_imgEventOpen.setImageResource(m_openDrawable);
            m_imgEventLock.setImageResource(m_lockedDrawable);
            m_imgEventOverride.setImageResource(m_overrideDrawable);
        }

        private final int m_openDrawable;
        private final int m_lockedDrawable;
        private final int m_overrideDrawable;
    }

    private class SetEventInfo implements Runnable
    {

        // Function Methods
        public SetEventInfo(String utcTimestamp, String details, String eventName, Bitmap image)
        {
            // The short form leaves no timezone and a zero offset, which selects the plain H:M:S
            // display in run.
            m_utcTimestamp = utcTimestamp;
            m_tzAbbreviation = null;
            m_utcOffset = 0;
            m_details = details;
            m_eventName = eventName;
            m_image = image;
        }

        public SetEventInfo(String utcTimestamp, String tzAbbreviation, int utcOffset, String details, String eventName, Bitmap image)
        {
            m_utcTimestamp = utcTimestamp;
            m_tzAbbreviation = tzAbbreviation;
            m_utcOffset = utcOffset;
            m_details = details;
            m_eventName = eventName;
            m_image = image;
        }

        @Override
        public void run()
        {
            try
            {
                // Parse in UTC time
                DateFormat dfm = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss z");
                // The timestamp is parsed as UTC by appending " UTC". If parsing fails, for
                // example with the blank " " or "" values used for clearing, the raw string is
                // shown unchanged.
                Date parsedTimestamp = dfm.parse(m_utcTimestamp + " UTC");
                if(m_tzAbbreviation == null)
                {
                    // Leave timestamp alone
                    String seconds;
                    // With no timezone, the deprecated Date getters give the fields in the
                    // device's default time zone, zero-padded: 7 seconds becomes "07".
                    if(parsedTimestamp.getSeconds() < 10)
                    {
                        seconds = 0 + "" + parsedTimestamp.getSeconds();
                    }
                    else
                    {
                        seconds = parsedTimestamp.getSeconds() + "";
                    }
                    String minutes;
                    if(parsedTimestamp.getMinutes() < 10)
                    {
                        minutes = 0 + "" + parsedTimestamp.getMinutes();
                    }
                    else
                    {
                        minutes = parsedTimestamp.getMinutes() + "";
                    }
                    String hours;
                    if(parsedTimestamp.getHours() < 10)
                    {
                        hours = 0 + "" + parsedTimestamp.getHours();
                    }
                    else
                    {
                        hours = parsedTimestamp.getHours() + "";
                    }
                    m_txtEventTime.setText(hours + ":" + minutes + ":" + seconds);
                }
                else
                {
                    // Compute server time using the offset
                    long utcTime = parsedTimestamp.getTime();
                    // The offset is in minutes and is added before formatting in UTC, so the
                    // result is server-local wall time. For example, 14:30:00 UTC with offset -300
                    // shows "09:30:00 (abbr)", or "09:30:00 AM (abbr)" in 12-hour mode.
                    TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
                    Calendar utcCalendar = Calendar.getInstance(utcTimeZone);
                    utcCalendar.setTimeInMillis(utcTime);
                    utcCalendar.add(Calendar.MINUTE, m_utcOffset);
                    // Follow the user's time format preferences
                    String timeFormatSetting = android.provider.Settings.System.getString(
                            getContentResolver(), Settings.System.TIME_12_24);
                    // A missing system setting counts as 12-hour; any value other than "12"
                    // selects 24-hour.
                    boolean is24HourView = timeFormatSetting != null && !timeFormatSetting.equals("12");
                    SimpleDateFormat sdf;
                    if(is24HourView)
                    {
                        sdf = new SimpleDateFormat("HH:mm:ss");
                    }
                    else
                    {
                        sdf = new SimpleDateFormat("hh:mm:ss a");
                    }
                    sdf.setTimeZone(utcTimeZone);
                    String timeString = sdf.format(utcCalendar.getTime());
                    String formattedTimestamp = timeString + " (" + m_tzAbbreviation + ")";
                    m_txtEventTime.setText(formattedTimestamp);
                }
            }
            catch(ParseException e)
            {
                // Unable to parse the timestamp, leave as is
                m_txtEventTime.setText(m_utcTimestamp);
            }
            // Details go to the name line and the event name to the access line, and a null image
            // clears the snapshot.
            m_txtEventName.setText(m_details);
            m_txtEventAccess.setText(m_eventName);
            m_imgEvent.setImageBitmap(m_image);
            // In live mode each line is visible only when non-empty; INVISIBLE keeps its space so
            // the bar layout does not shift.
            if(mIsLiveStreaming)
            {
                if(m_details != null && m_details.length() > 0)
                {
                    m_txtEventName.setVisibility(View.VISIBLE);
                }
                else
                {
                    m_txtEventName.setVisibility(View.INVISIBLE);
                }
                if(m_eventName != null && m_eventName.length() > 0)
                {
                    m_txtEventAccess.setVisibility(View.VISIBLE);
                }
                else
                {
                    m_txtEventAccess.setVisibility(View.INVISIBLE);
                }
            }
        }

        private final String m_utcTimestamp;
        private final String m_tzAbbreviation;
        private final int m_utcOffset;
        private final String m_details;
        private final String m_eventName;
        private final Bitmap m_image;
    }

    private class SetOverrideButtonText implements Runnable
    {

        // Function Members
        public SetOverrideButtonText(int textId, int imageId)
        {
            // The text id is used only when the control is a Button; an ImageView shows only the
            // image.
            m_textId = textId;
            m_imageId = imageId;
        }

        @Override
        public void run()
        {
            if(m_btnOverride instanceof Button)
            {
                Button btnOverride = (Button) m_btnOverride;
                btnOverride.setText(m_textId);
                btnOverride.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(m_imageId), null, null, null);
            }
            else if(m_btnOverride instanceof ImageView)
            {
                ImageView btnOverride = ((ImageView) m_btnOverride);
                btnOverride.setImageResource(m_imageId);
            }
        }

        // Data Members
        private final int m_textId;
        private final int m_imageId;
    }

    /**
     * The override page's result is ignored. A successful camera choice clears the event bar and
     * the current stream, then either adopts the chosen camera and mode or falls back to no-video
     * mode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Bundle extras;
        switch(requestCode)
        {
        case OVERRIDE_REQUEST_CODE:
            break;
        case CAMERA_CHOOSER_REQUEST_CODE:
            if(resultCode == RESULT_OK)
            {
                m_eventLast = null;
                // Blank strings clear the event bar, and the empty timestamp fails to parse and is
                // shown as empty text.
                mHandler.post(new SetEventInfo("", "", 0, "", "", null));
                mHandler.post(new SetEventBarColor(false, mLandscape, mIsLiveStreaming, false, !mIsLiveStreaming));
                clearVideoStream();
                extras = data.getExtras();
                Entity e = (Entity) extras.getSerializable(DoorDetailPage.CAMERA);
                Date playbackCursor = (java.util.Date) extras.getSerializable("com.renvovo.mobile.android.lib.activity.CameraVideoPage.PLAYBACK");
                // Only a Camera entity switches video. No stream starts here:
                // GetAttachedCameraAsync, when it next runs, skips the lookup because mCamera is
                // set and starts the stream.
                if(e != null && e instanceof Camera)
                {
                    Camera newCamera = (Camera) e;
                    m_noVideoMode = false;
                    mCamera = newCamera;
                    mIsPtz = newCamera.isPtz();
                    m_cameraInfo = getCameraInfo(newCamera);
                    // A returned playback cursor means playback only when the server allows it; no
                    // cursor means live with no start date.
                    if(playbackCursor != null)
                    {
                        mPlaybackFrameOnCreation = playbackCursor;
                        if(mPlaybackFrameOnCreation != null && mIsPlaybackEnable)
                        {
                            mIsLiveStreaming = false;
                        }
                        else
                        {
                            mIsLiveStreaming = true;
                        }
                    }
                    else
                    {
                        mPlaybackFrameOnCreation = null;
                        mIsLiveStreaming = true;
                    }
                    // The same permission fallback as the camera lookup: live without live
                    // permission goes to playback five seconds back, and playback without playback
                    // permission goes live.
                    if(m_cameraInfo != null)
                    {
                        if(mIsLiveStreaming)
                        {
                            if(!m_cameraInfo.CanViewLive() && m_cameraInfo.CanViewPlayback())
                            {
                                // This camera doesn't have live streaming, but has playback, switch to playback
                                mIsLiveStreaming = false;
                                Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                                utcCal.add(Calendar.SECOND, -5);
                                mPlaybackFrameOnCreation = utcCal.getTime();
                            }
                        }
                        else
                        {
                            if(!m_cameraInfo.CanViewPlayback() && m_cameraInfo.CanViewLive())
                            {
                                // This camera doesn't allow playback streaming, switch to view live.
                                mIsLiveStreaming = true;
                            }
                        }
                    }

                }
                else
                {
                    // It is possible to return from the EntityListPage with no Camera object, which should reset it to no video mode
                    m_noVideoMode = true;
                    // No camera resets the page to live no-video mode. Re-applying the door status
                    // puts the door picture back in the video frame.
                    mPlaybackFrameOnCreation = null;
                    mIsLiveStreaming = true;
                    mCamera = null;
                    m_cameraInfo = null;
                    if(m_entityDoor != null)
                    {
                        setTitle(m_entityDoor.getName());
                    }
                    // The call does nothing when m_entityDoor is null, because
                    // onDoorStatusReceived returns early on null.
                    onDoorStatusReceived(m_entityDoor);
                    // setFlags with value 0 and the keep-screen-on mask clears only that flag.
                    getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                refreshWidgetPlaybackButtons();
            }
            break;

        default:
        }
    }

	/**
	 * One shared Runnable, posted whenever a camera is known, enables and shows the cameras button
	 * if it has been bound.
	 */
	private final Runnable m_enableCameras = new Runnable()
	{
		@Override
		public void run()
		{
			if(m_btnCameras != null)
			{
				m_btnCameras.setEnabled(true);
				m_btnCameras.setVisibility(View.VISIBLE);
			}
		}
	};

    // Extras
    public static final String DOOR_OFFLINE             = "com.renvovo.mobile.android.lib.activity.DoorDetailPage.DOOR_OFFLINE";
    /**
     * DOOR is read in myOnCreate for the door, and CAMERA is the key under which the chooser
     * returns the selected entity.
     */
    public static final String CHILDREN                 = "com.renvovo.mobile.android.lib.activity.DoorDetailPage.CHILDREN";
    public static final String DOOR                     = "com.renvovo.mobile.android.lib.activity.DoorDetailPage.DOOR";
    public static final String LAST_EVENT               = "com.renvovo.mobile.android.lib.activity.DoorDetailPage.LAST_EVENT";
    public static final String CAMERA                   = "com.renvovo.mobile.android.lib.activity.DoorDetailPage.CAMERA";
    public static final String NO_VIDEO_MODE            = "com.renvovo.mobile.android.lib.activity.DoorDetailPage.NO_VIDEO_MODE";

    /*
     * Data Members
     */
    private static final int OVERRIDE_REQUEST_CODE = 1;
    /**
     * These request codes tell onActivityResult which child page returned.
     */
    private static final int CAMERA_CHOOSER_REQUEST_CODE = 2;
    private Door m_entityDoor;
    /**
     * Starts as an empty list and is replaced by the camera lookup on a worker thread. It is read
     * by event handling and rotation.
     */
    private List<DoorSide> m_listDoorChildren;
    private DoorEvent m_eventLast;
    /**
     * Boolean rather than boolean so that null can mean the override button has not been set yet.
     */
    private Boolean m_cancelOverrides;
    /**
     * Camera permissions keyed by upper-cased GUID; every access locks on the map itself.
     */
    private Map<String, CameraContent> m_mapCameraInfo;

    /**
     * True when no camera is available or selected. The door picture then stands in for video and
     * the camera controls are hidden.
     */
    private boolean m_noVideoMode;
    private boolean m_doorIsOffline;

    private GenericEventStreamReceiver m_eventStreamReceiver;
    private DoorEventStreamListener m_eventStreamListener;
    /**
     * Guards m_eventStreamReceiver and mPaused against the event-stream thread.
     */
    private Object m_eventStreamLock;
    /**
     * Kept in a field so the global-layout listener can read the screen size captured when the
     * resize was set up.
     */
    private DisplayMetrics m_dispMetrics;
	
	// UI fields
	private View m_eventBar;
	/**
	 * Event-bar widgets, rebound by initializeUIFields after every inflation.
	 */
	private TextView m_txtEventTime;
	private TextView m_txtEventName;
	private TextView m_txtEventAccess;
	private ImageView m_imgEvent;
	private ImageView m_imgEventOpen;
	private ImageView m_imgEventLock;
	private ImageView m_imgEventOverride;
	private ImageView m_imgStatus;
	private View m_btnOverride;
	private View m_btnCameras;

    /**
     * Fields are set before onCreate runs. The side list starts empty rather than null so that
     * getFirstCamera during rotation works before the lookup finishes.
     */
    public DoorDetailPage()
    {
        super();
        m_entityDoor = null;
        m_listDoorChildren = new ArrayList<>();
        m_eventLast = null;
        m_cancelOverrides = null;
        m_mapCameraInfo = new HashMap<>();
        m_noVideoMode = false;
        m_doorIsOffline = false;
        m_eventStreamReceiver = null;
        m_eventStreamListener = null;
        m_eventStreamLock = new Object();
		m_eventBar = null;
		m_txtEventTime = null;
		m_txtEventName = null;
		m_txtEventAccess = null;
		m_imgEvent = null;
		m_imgEventOpen = null;
		m_imgEventLock = null;
		m_imgEventOverride = null;
		m_imgStatus = null;
		m_btnOverride = null;
		m_btnCameras = null;
    }

}
