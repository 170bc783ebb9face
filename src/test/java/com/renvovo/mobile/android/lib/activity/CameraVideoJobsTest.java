/*
 * Drives the camera video page against the server from StandInTest. Each test logs in, opens a
 * camera and waits for its frames before acting. Actions are real clicks, touches and menu
 * selections on the page. Results are read back by polling what the server recorded (stream
 * states, PTZ positions, bookmarks) rather than by fixed sleeps. The helpers showing, stream and
 * ptz wrap Wait.until around page or server state, so each step blocks until its effect is
 * visible, or until Wait's 60 s limit fails the test.
 */
package com.renvovo.mobile.android.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.renvovo.mobile.android.lib.R;
import com.renvovo.mobile.android.lib.StandInTest;
import com.renvovo.mobile.android.lib.Wait;
import com.renvovo.mobile.android.lib.application.streaming.PlayerStateEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Predicate;

import standin.StandInServer;

/** The camera video page against the stand-in (Lobby PTZ camera, all privileges). */
public class CameraVideoJobsTest extends StandInTest {
    /**
     * Key under which the server keeps the Lobby PTZ camera's PTZ position, bookmarks and
     * recording state.
     */
    private static final String PTZ_CAMERA = "c0000000-0000-0000-0000-000000000001";

    @Test
    public void liveVideoShowsFramesAndRestartsAfterTimeout() {
        final CameraVideoPage page = openCamera("Lobby PTZ");
        assertTrue(page.m_cameraInfo.CanAddBookmark());
        assertEquals(320, ((BitmapDrawable) page.mImageView.getDrawable()).getBitmap().getWidth());
        // The last frame's UTC time must be within 5 s of the wall clock, which shows the page
        // opened on live video.
        assertTrue(Math.abs(page.mLastUtcFrame.getTime() - System.currentTimeMillis()) < 5000);
        // What the stream monitor does after 15 s without data, run at once.
        page.mVideoStreamListener.onNotReceiving();
        // On timeout the page moves the image view into a container tagged RESTART_STREAM_TAG, so
        // polling the parent's tag waits for that swap.
        Wait.until("play arrow", () -> ((View) page.mImageView.getParent()).getTag() == CameraVideoPage.RESTART_STREAM_TAG);
        final ViewGroup restart = (ViewGroup) page.mImageView.getParent();
        assertEquals(View.GONE, page.widgetPlaybackBottom.getVisibility());
        // Child index 2 of the restart container is the control that restarts the stream.
        restart.getChildAt(2).performClick();
        // The image view must have left the restart container, and a new listener must be decoding
        // 320-wide frames again.
        Wait.until("frames of a new stream", () -> page.mImageView.getParent() != restart && page.mPlayerState == PlayerStateEvent.STATE_STREAMING
                && page.mVideoStreamListener != null && page.mVideoStreamListener.getImageWidth() == 320);
        // The server names stream instances in order, so a restart shows up as instance-2.
        assertEquals("instance-2", last(server.streams()).instanceId());
    }

    @Test
    public void snapshotSavesTheShownFrameAsJpeg() throws Exception {
        CameraVideoPage page = openCamera("Lobby PTZ");
        select(page, R.id.camera_video_menu_option_snapshot);
        // Snapshots land in this folder under external storage, and exactly one file is expected
        // after the menu item.
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/SecurityCenterMobile");
        File[] saved = dir.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpeg"));
        byte[] jpeg = Files.readAllBytes(saved[0].toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the file holds real JPEG data and not
        // only a .jpeg name.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        // Deleting the first snapshot lets the camera-key check count from zero, so one file again
        // proves the key saved a new one.
        assertTrue(saved[0].delete());
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA)); // the hardware camera key
        assertEquals(1, dir.listFiles().length);
    }

    @Test
    public void playbackControlsReachTheStandInAndEnableByMode() {
        final CameraVideoPage page = openCamera("Lobby PTZ");
        // In live mode only jump back and go-to-date/time are usable; the other playback buttons
        // stay hidden until playback starts.
        assertTrue(page.buttonJumpBack.isEnabled() && page.buttonGoToDateTime.isEnabled());
        for (View hidden : new View[] {page.buttonJumpFoward, page.buttonPlay, page.buttonPause, page.buttonSwitchToLive}) {
            assertEquals(View.GONE, hidden.getVisibility());
        }
        // The shown frame's time anchors the check that the picker's playback starts near it.
        long shown = page.mLastUtcFrame.getTime();
        page.buttonGoToDateTime.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.SetDateTime).performClick();
        // The picker starts 15 s before the frame shown (camera's wall clock + its zone).
        StandInServer.StreamState s = stream(st -> !st.live());
        // Allows 4 s either side of the expected start: the shown time minus 15000 ms.
        assertTrue(Math.abs(s.frameTime().toEpochMilli() - (shown - 15000)) < 4000);
        showing(page);
        assertEquals(View.VISIBLE, page.mTimestamp.getVisibility());
        assertTrue(page.buttonPause.isShown() && page.buttonPause.isEnabled() && page.buttonJumpFoward.isEnabled()
                && page.buttonSwitchToLive.isEnabled() && !page.buttonPlay.isShown());

        // Each click is followed by stream(...), which waits for the server to reflect it, and
        // then by a UI wait, because both sides update asynchronously.
        page.buttonPause.performClick();
        stream(st -> st.paused());
        Wait.until("play shown", () -> page.buttonPlay.isShown() && page.buttonPlay.isEnabled() && !page.buttonPause.isShown());
        page.buttonPlay.performClick();
        stream(st -> !st.paused());
        showing(page);

        // Jumps are measured from the server frame time before each click: back must land more
        // than 10 s earlier and forward more than 10 s later.
        final long before = last(server.streams()).frameTime().toEpochMilli();
        page.buttonJumpBack.performClick();
        stream(st -> st.frameTime().toEpochMilli() < before - 10000);
        showing(page);
        final long back = last(server.streams()).frameTime().toEpochMilli();
        page.buttonJumpFoward.performClick();
        stream(st -> st.frameTime().toEpochMilli() > back + 10000);
        showing(page);

        // Switching to live must hide the switch button and set mIsLiveStreaming once the server
        // stream is live.
        page.buttonSwitchToLive.performClick();
        stream(st -> st.live());
        Wait.until("live buttons", () -> page.mIsLiveStreaming && !page.buttonSwitchToLive.isShown());
        showing(page);
    }

    @Test
    public void ptzGesturesAndMenuMoveTheCamera() {
        final CameraVideoPage page = openCamera("Lobby PTZ");
        assertTrue(page.buttonTogglePtz.isShown() && page.buttonTogglePtz.isEnabled());
        // PTZ mode makes touches on the image view move the camera instead of toggling controls.
        page.buttonTogglePtz.performClick();
        View v = page.mImageView;
        touch(v, MotionEvent.ACTION_DOWN, 100, 100);
        touch(v, MotionEvent.ACTION_MOVE, 200, 100);
        touch(v, MotionEvent.ACTION_UP, 200, 100);
        // Index 0 of the server's PTZ array changes on the drag, index 2 on pinches and menu zoom,
        // and index 1 together with index 0 on the tap.
        ptz("drag pans", p -> p[0] != 0);
        touch(v, MotionEvent.ACTION_DOWN, 100, 100);
        // The second pointer (index 1, encoded into the action above ACTION_POINTER_INDEX_SHIFT)
        // goes down 20 px from the first and up 60 px away, a spread that must set index 2 to 2.
        touch(v, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 120, 100);
        touch(v, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 160, 100);
        touch(v, MotionEvent.ACTION_UP, 100, 100);
        ptz("pinch zooms in", p -> p[2] == 2);
        // The value is read before the tap so that the tap's change can be told apart from the
        // drag's.
        final double pan = server.ptz(PTZ_CAMERA)[0];
        // A tap near the top-left corner, at 5,5, must change both index 0 and index 1.
        touch(v, MotionEvent.ACTION_DOWN, 5, 5);
        touch(v, MotionEvent.ACTION_UP, 5, 5);
        ptz("tap centers", p -> p[0] != pan && p[1] != 0);

        // Menu zoom takes index 2 from 2 to 4, and zoom out brings it back to 2.
        select(page, R.id.camera_video_menu_option_zoom_in);
        ptz("zoom in", p -> p[2] == 4);
        select(page, R.id.camera_video_menu_option_zoom_out);
        ptz("zoom out", p -> p[2] == 2);
        select(page, R.id.camera_video_menu_option_home);
        // Home resets the array to 0, 0, 1.
        ptz("home", p -> p[0] == 0 && p[1] == 0 && p[2] == 1);
        select(page, R.id.camera_video_menu_option_flip);
        ptz("flip", p -> Math.abs(p[0]) == 180);
        select(page, R.id.camera_video_menu_option_presets);
        ShadowDialog.getLatestDialog().findViewById(R.id.preset_3_button).performClick();
        // Preset 3 on the server sits at 108 and -10.
        ptz("preset 3", p -> p[0] == 108 && p[1] == -10);
        // A frame stamped after all the moves shows the stream kept running through them.
        final long moved = System.currentTimeMillis();
        Wait.until("a frame after the move", () -> page.mLastUtcFrame.getTime() > moved);
    }

    @Test
    public void bookmarkStartsRecordingAndKeepsLastFrameTimeAndText() {
        CameraVideoPage page = openCamera("Lobby PTZ");
        select(page, R.id.camera_video_menu_option_bookmark);
        // The frame time is read while the bookmark dialog is open, and the saved bookmark must
        // carry this time.
        long frame = page.mLastUtcFrame.getTime();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        editText(dialog.getWindow().getDecorView()).setText("Suspicious parcel");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until("bookmark kept", () -> !server.bookmarks(PTZ_CAMERA).isEmpty());
        // Saving a bookmark must also start recording on the camera.
        assertTrue(server.isRecording(PTZ_CAMERA));
        StandInServer.Bookmark b = server.bookmarks(PTZ_CAMERA).get(0);
        assertEquals("Suspicious parcel", b.text());
        // The time is compared at whole-second precision, for example 12345 ms frame time becomes
        // 12000.
        assertEquals(frame / 1000 * 1000, b.time().toEpochMilli());
    }

    // ------------------------------------------------------------------ rules the jobs rest on

    @Test
    public void privilegesAndCameraKindDecideTheControls() {
        // On Lobby Entrance the bookmark item shows but stays disabled, and every PTZ menu item
        // and the PTZ toggle are hidden.
        final CameraVideoPage page = openCamera("Lobby Entrance");
        RoboMenu menu = menu(page);
        assertTrue(menu.findItem(R.id.camera_video_menu_option_snapshot).isEnabled());
        MenuItem bookmark = menu.findItem(R.id.camera_video_menu_option_bookmark);
        assertTrue(bookmark.isVisible() && !bookmark.isEnabled()); // no canAddBookmark
        for (int ptz : new int[] {R.id.camera_video_menu_option_zoom_in, R.id.camera_video_menu_option_zoom_out,
                R.id.camera_video_menu_option_home, R.id.camera_video_menu_option_flip, R.id.camera_video_menu_option_presets}) {
            assertFalse(menu.findItem(ptz).isVisible());
        }
        assertEquals(View.GONE, page.buttonTogglePtz.getVisibility());
        // Playback stays available whatever the privileges and camera kind.
        assertTrue(page.buttonJumpBack.isEnabled());
    }

    @Test
    public void timeoutInPlaybackRestartsWhereItStopped() {
        final CameraVideoPage page = openCamera("Lobby PTZ");
        page.buttonGoToDateTime.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.SetDateTime).performClick();
        stream(st -> !st.live());
        showing(page);
        page.mVideoStreamListener.onNotReceiving();
        Wait.until("play arrow", () -> ((View) page.mImageView.getParent()).getTag() == CameraVideoPage.RESTART_STREAM_TAG);
        // The last frame time before the timeout; the restarted stream must resume within 3 s of
        // it.
        long stopped = page.mLastUtcFrame.getTime();
        ((ViewGroup) page.mImageView.getParent()).getChildAt(2).performClick();
        // The restart's stream, instance-2, must stay in playback rather than go live.
        StandInServer.StreamState s = stream(st -> st.instanceId().equals("instance-2"));
        assertFalse(s.live());
        assertTrue(Math.abs(s.frameTime().toEpochMilli() - stopped) < 3000);
    }

    @Test
    public void switchToLiveWorksWhenThePrivilegesCouldNotBeRead() {
        // Reaches the camera through an alarm's details instead of the Entities tree.
        EntityListPage alarms = openTab(logIn("admin", "admin"), "alarms");
        tap(alarms, "Intrusion");
        EntityListPage details = shown(alarms);
        tap(details, "Lobby PTZ");
        Intent video = nextStarted(details);
        // The server fails while the page sets up, so its privilege read fails and a dialog shows
        // the message.
        server.failWith("Server busy");
        CameraVideoPage page = Robolectric.buildActivity(CameraVideoPage.class, video).setup().get();
        dialogSaying("Server busy");
        // Clearing the failure before the switch means only the privilege read sees the error.
        server.failWith(null);
        page.widgetPlaybackListener.performClick(); // a tap on the video shows the controls
        assertTrue(page.buttonSwitchToLive.isShown() && page.buttonSwitchToLive.isEnabled());
        page.buttonSwitchToLive.performClick();
        // Any live stream on the server shows the switch reached it despite the unread privileges.
        Wait.until("live stream", () -> server.streams().stream().anyMatch(st -> st.live()));
    }

    @Test
    public void timeDialogKeepsAmPmWhileSteppingAndOpensAgainAfterBack() {
        CameraVideoPage page = openCamera("Lobby PTZ");
        page.buttonGoToDateTime.performClick();
        Dialog dateTime = ShadowDialog.getLatestDialog();
        dateTime.findViewById(R.id.SwitchToTime).performClick();
        Dialog time = ShadowDialog.getLatestDialog();
        Button amPm = time.findViewById(R.id.picker_am_pm);
        String before = amPm.getText().toString();
        // AM/PM is flipped first and the time is then stepped by one; the flipped value must
        // survive the step.
        amPm.performClick();
        time.findViewById(R.id.time_plus).performClick();
        assertEquals(before.equals("AM") ? "PM" : "AM", amPm.getText().toString());
        time.onBackPressed(); // the back key
        assertFalse(time.isShowing());
        dateTime.findViewById(R.id.SwitchToTime).performClick();
        // After the back key dismissed the time dialog, the switch must show a new dialog
        // instance.
        assertTrue(ShadowDialog.getLatestDialog() != time && ShadowDialog.getLatestDialog().isShowing());
    }

    // ------------------------------------------------------------------ helpers

    /** Logs in and opens the camera from its row in the Entities tab's Headquarters / Lobby; waits until its frames show. */
    private CameraVideoPage openCamera(String name) {
        // openFromEntities gives the Intent the list started, and setup() runs the page through
        // create and resume before frames are awaited.
        CameraVideoPage page = Robolectric.buildActivity(CameraVideoPage.class, openFromEntities("Headquarters", "Lobby", name)).setup().get();
        showing(page);
        return page;
    }

    /** Waits until the page streams and shows a frame as recent as the stand-in's stream time. */
    private void showing(final CameraVideoPage page) {
        // The shown frame must be within 1.5 s of the server's newest stream frame time, so a
        // frame from before a seek or jump does not count.
        Wait.until("frames shown", () -> page.mPlayerState == PlayerStateEvent.STATE_STREAMING && page.mLastUtcFrame != null
                && page.mImageView.getDrawable() instanceof BitmapDrawable
                && Math.abs(page.mLastUtcFrame.getTime() - last(server.streams()).frameTime().toEpochMilli()) < 1500);
    }

    /**
     * The newest state is read again after the wait, so the returned state may be later than the
     * one that passed the check.
     */
    private StandInServer.StreamState stream(final Predicate<StandInServer.StreamState> check) {
        Wait.until("stream state", () -> check.test(last(server.streams())));
        return last(server.streams());
    }

    private void ptz(String what, final Predicate<double[]> check) {
        Wait.until(what, () -> check.test(server.ptz(PTZ_CAMERA)));
    }

    /**
     * An empty list throws IndexOutOfBoundsException; inside Wait.until that ends the wait at once
     * as an AssertionError instead of polling on.
     */
    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    /** A touch with one or two pointers (x, y pairs) dispatched to the view. */
    private static void touch(View view, int action, float... xy) {
        // xy holds x, y pairs, so its halved length is the pointer count; an odd trailing value is
        // dropped. For example, four values make two pointers.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their indexes, so pointer index 1 in the action bits refers to id
            // 1.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Down and event times are 0, metaState, buttonState, deviceId, edgeFlags, source and
        // flags are 0, and x and y precision are 1. The view must consume the event, or the
        // assertion fails.
        assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0)));
    }

    /**
     * Depth-first search for the first EditText in a view tree, returning null when there is none;
     * it finds the bookmark dialog's text field.
     */
    private static EditText editText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        // The instanceof test in the loop condition ends the loop at once for a leaf that is not a
        // ViewGroup.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
