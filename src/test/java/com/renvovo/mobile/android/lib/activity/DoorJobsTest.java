/*
 * Drives the door detail page through Robolectric and checks both the page and the server's door
 * state. Each test opens the Front Door page, waits for the status icon, title and the server's
 * open streams to reach an expected state, then acts through views. Status is read as the drawable
 * resource id the status frame was created from, so checks compare against R.drawable constants.
 * Child pages are built as separate activities from the intent the door page started: the door
 * page is paused first, and resumed after the child's result is delivered, as Android orders it.
 * The doorPage field must hold the page passed as door before override, chooseCamera or returnTo
 * run.
 */
package com.renvovo.mobile.android.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvovo.mobile.android.lib.R;
import com.renvovo.mobile.android.lib.StandInTest;
import com.renvovo.mobile.android.lib.Wait;
import com.renvovo.mobile.android.lib.ui.custom.NumberPicker;

import java.io.File;
import java.time.Instant;
import java.util.Calendar;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer.DoorState;

/** The door jobs, each started from the Front Door row of the Entities tab. */
public class DoorJobsTest extends StandInTest {
    static final String FRONT = "d0000000-0000-0000-0000-000000000001";
    /**
     * Camera guids are matched against cameraGuid() of the server's open streams. ENTRANCE is
     * expected before any access event and PTZ after one.
     */
    static final String ENTRANCE = "c0000000-0000-0000-0000-000000000002", PTZ = "c0000000-0000-0000-0000-000000000001";

    /**
     * Controller of the door page under test, set by openFrontDoor or by a test that builds its
     * own page. The helpers pause and resume it.
     */
    private ActivityController<DoorDetailPage> doorPage;

    @Test
    public void doorDetailShowsStateEventsAndSideCamera() {
        DoorDetailPage door = openFrontDoor();
        Wait.until("locked and closed", () -> status(door) == R.drawable.door_closed_locked_67);
        // The title joins the door name and the shown camera's name with " | ", and the server
        // must also have a stream of that camera open.
        Wait.until("video of the outside camera", () -> text(door, R.id.door_detail_title).equals("Front Door | Lobby Entrance") && streaming(ENTRANCE));
        Wait.until("a frame shown", () -> door.mLastUtcFrame != null);
        door.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA)); // the hardware camera key saves it
        // listFiles returns null when the folder is missing, so a save that never happened fails
        // here with an exception rather than at the assertion.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/SecurityCenterMobile").listFiles();
        // Exactly one file is required, so a second save or a file left from another run would
        // fail the check.
        assertTrue(saved.length == 1 && saved[0].getName().endsWith(".jpeg"));
        server.doorAccess(FRONT, 1);
        // All three conditions are checked in one poll, so the event bar and the icon must agree
        // at the same moment.
        Wait.until("event bar, open and unlocked", () -> text(door, R.id.door_detail_event_access).equals("Access granted")
                && text(door, R.id.door_detail_event_name).equals("Cardholder at Front Door Inside")
                && status(door) == R.drawable.door_open_unlocked_67);
        // After the access event, both the title and the open stream switch to the PTZ camera.
        Wait.until("video of the inside camera", () -> text(door, R.id.door_detail_title).equals("Front Door | Lobby PTZ") && streaming(PTZ));
    }

    @Test
    public void tappingTheStatusFrameUnlocksThenRelocks() {
        DoorDetailPage door = openFrontDoor();
        // Waits for the frame to be enabled as well as locked before it is clicked.
        Wait.until("locked", () -> status(door) == R.drawable.door_closed_locked_67 && door.findViewById(R.id.door_detail_status_frame).isEnabled());
        door.findViewById(R.id.door_detail_status_frame).performClick();
        Wait.until("shown unlocked", () -> status(door) == R.drawable.door_closed_unlocked_67);
        // The unlock is checked on the server before the relock is awaited.
        assertTrue(server.door(FRONT).events().contains("Door unlocked"));
        // There is no second tap: the page must return to locked without further input.
        Wait.until("shown locked again", () -> status(door) == R.drawable.door_closed_locked_67);
        assertTrue(server.door(FRONT).events().contains("Door relocked"));
    }

    @Test
    public void overridesAppliedAndCancelled() {
        DoorDetailPage door = openFrontDoor();
        Button button = door.findViewById(R.id.door_detail_override_button);
        Wait.until("door status", () -> button.isEnabled() && status(door) == R.drawable.door_closed_locked_67);
        // The first override is maintenance mode, picked on the override page's opening tab.
        override(door, page -> page.findViewById(R.id.door_override_maintenance_mode_button).performClick());
        Wait.until("shown in maintenance", () -> status(door) == R.drawable.door_closed_maintenance_67);
        assertTrue(server.door(FRONT).maintenance());
        server.failWith("Server busy"); // a failed cancel closes the wait and shows the error
        button.performClick();
        // The wait dialog opened by the click is captured before the error dialog replaces it as
        // the latest dialog.
        Dialog wait = ShadowDialog.getLatestDialog();
        dialogSaying("Server busy").dismiss();
        assertFalse(wait.isShowing());
        // Clears the failure so that the next cancel succeeds.
        server.failWith(null);
        cancel(door);
        override(door, page -> {
            // Tab 1 holds the lock and duration controls used for a timed override.
            page.getTabHost().setCurrentTab(1);
            page.findViewById(R.id.door_override_lock_radiogroup_unlocked_button).performClick();
            page.findViewById(R.id.door_override_relative_duration_button).performClick();
            // In the duration dialog, picker value 2 with spinner entry 1 must read "2 <hours>" on
            // the button, so entry 1 is the hours unit.
            AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
            ((NumberPicker) picker.findViewById(R.id.door_override_duration_dialog_picker)).setCurrent(2);
            ((Spinner) picker.findViewById(R.id.door_override_duration_dialog_spinner)).setSelection(1);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Wait.until("2 hours", () -> text(page, R.id.door_override_relative_duration_button).equals("2 " + page.getString(R.string.LabelHours)));
            page.findViewById(R.id.door_override_apply_override_button).performClick();
        });
        Wait.until("unlocked by the override", () -> status(door) == R.drawable.door_closed_unlocked_67);
        DoorState held = server.door(FRONT);
        // The timed override must leave the door unlocked on the server.
        assertTrue(held.override() && !held.locked());
        cancel(door);
        override(door, page -> {
            page.getTabHost().setCurrentTab(1);
            // Both ends fall tomorrow (22:00 to 23:05), so the range lies ahead of now at whatever
            // time the test runs.
            page.findViewById(R.id.door_override_type_radiogroup_absolute_button).performClick();
            pickTomorrowAt(page, R.id.door_override_absolute_from_date_button, R.id.door_override_absolute_from_time_button, 22, 0);
            pickTomorrowAt(page, R.id.door_override_absolute_to_date_button, R.id.door_override_absolute_to_time_button, 23, 5);
            page.findViewById(R.id.door_override_apply_override_button).performClick();
        });
        // By this point override() has already waited for the page to finish and for the button to
        // read cancel.
        assertTrue(server.door(FRONT).override());
        cancel(door);
    }

    @Test
    public void chooseTheDoorCameraOrNoVideo() {
        DoorDetailPage door = openFrontDoor();
        Wait.until("video of the outside camera", () -> streaming(ENTRANCE) && door.findViewById(R.id.door_detail_camera_button).isEnabled());
        chooseCamera(door, "Lobby PTZ");
        Wait.until("video of the PTZ camera", () -> text(door, R.id.door_detail_title).equals("Front Door | Lobby PTZ") && streaming(PTZ));
        // The "no camera" row is found by its localized string, not by a fixed text.
        chooseCamera(door, door.getString(R.string.MessageDoNotDisplayCamera));
        // With no camera, no stream stays open, the title is only the door name, and the video
        // frame shows the closed-door picture.
        Wait.until("no video", () -> server.streams().isEmpty() && text(door, R.id.door_detail_title).equals("Front Door")
                && shadowOf(((ImageView) door.findViewById(R.id.door_detail_video_frame)).getDrawable()).getCreatedFromResId() == R.drawable.door_closed_320x240);
    }

    @Test
    public void doorWithoutCameraShowsItsName() throws Exception {
        // The replacement text ends with the text it replaces, so a Store Door whose only side
        // lists no cameras is inserted just before that area element.
        restartWithSite("<area guid=\"a0000000-0000-0000-0000-000000000003\"", "<door guid=\"d0000000-0000-0000-0000-000000000004\" name=\"Store Door\">"
                + "<side guid=\"b0000000-0000-0000-0000-000000000006\" name=\"Store Door Inside\" cameras=\"\"/></door>"
                + "<area guid=\"a0000000-0000-0000-0000-000000000003\"");
        doorPage = Robolectric.buildActivity(DoorDetailPage.class, openFromEntities("Headquarters", "Store Door")).setup();
        Wait.until("locked", () -> status(doorPage.get()) == R.drawable.door_closed_locked_67);
        // The title is the bare name because there is no camera to append.
        assertEquals("Store Door", text(doorPage.get(), R.id.door_detail_title));
    }

    /** An event from a side whose camera allows playback only plays that camera back from the event's time. */
    @Test
    public void eventFromPlaybackOnlySideStartsPlaybackAtTheEvent() throws Exception {
        // Privileges are narrowed from all to playback only.
        restartWithSite("privileges=\"all\"", "privileges=\"canViewPlayback\"");
        DoorDetailPage door = openFrontDoor();
        Wait.until("video of the outside camera", () -> streaming(ENTRANCE));
        // The mark is one second before the access, so a frame time equal to the access moment, or
        // one truncated to whole seconds, still counts as after it.
        Instant accessed = Instant.now().minusSeconds(1);
        server.doorAccess(FRONT, 1);
        Wait.until("playback of the inside camera from the event", () -> server.streams().stream().anyMatch(
                s -> s.cameraGuid().equals(PTZ) && !s.live() && s.frameTime().isAfter(accessed)));
    }

    /** A door stream answered without streaming, or ending before its next boundary, is opened again and shows what follows. */
    @Test
    public void endedDoorStreamIsOpenedAgain() {
        // Set before the page opens, so the very first door stream already breaks.
        server.breakDoorStreams();
        DoorDetailPage door = openFrontDoor();
        Wait.until("locked", () -> status(door) == R.drawable.door_closed_locked_67);
        server.doorAccess(FRONT, 1);
        Wait.until("open and unlocked", () -> status(door) == R.drawable.door_open_unlocked_67);
        // Reaching locked again requires the reopened stream to deliver the later state.
        Wait.until("locked again", () -> status(door) == R.drawable.door_closed_locked_67);
    }

    /** Picks tomorrow in the date dialog and hour:minute in the time dialog that the two buttons open. */
    private static void pickTomorrowAt(TabDoorOverridePage page, int dateButton, int timeButton, int hour, int minute) {
        Calendar day = Calendar.getInstance();
        // add rolls over months and years, so on the last day of a month tomorrow is the 1st of
        // the next month.
        day.add(Calendar.DAY_OF_MONTH, 1);
        page.findViewById(dateButton).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog takes a 0-based month, as Calendar gives it, so MONTH passes through
        // unchanged.
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        page.findViewById(timeButton).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The expected text adds 1 to the month and pads month, day and minute to two digits. For
        // example, month index 0, day 5, 23 and 5 read as "…/01/05 23:05".
        String shown = String.format("%d/%02d/%02d %d:%02d", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH), hour, minute);
        // The two buttons' texts joined by one space must equal that string.
        Wait.until(shown, () -> (text(page, dateButton) + " " + text(page, timeButton)).equals(shown));
    }

    /** Opens the override page from the button, runs the user's action there, returns as Android would. */
    private void override(DoorDetailPage door, Consumer<TabDoorOverridePage> action) {
        door.findViewById(R.id.door_detail_override_button).performClick();
        // The started intent is used both to build the override activity and to route its result
        // back.
        Intent intent = nextStarted(door);
        doorPage.pause();
        ActivityController<TabDoorOverridePage> page = Robolectric.buildActivity(TabDoorOverridePage.class, intent).setup();
        action.accept(page.get());
        // The action must end by finishing the page, otherwise this wait fails.
        Wait.until("override applied", () -> page.get().isFinishing());
        returnTo(door, intent, page.get());
        // Once an override is in force, the same button reads as a cancel button.
        Wait.until("button reads cancel", () -> text(door, R.id.door_detail_override_button).equals(door.getString(R.string.LabelCancelOverrides)));
    }

    /** Cancels the override from the detail page's button; the door is then as before. */
    private void cancel(DoorDetailPage door) {
        // On an overridden door the button cancels, and its text returns to the override label.
        door.findViewById(R.id.door_detail_override_button).performClick();
        Wait.until("override cancelled", () -> text(door, R.id.door_detail_override_button).equals(door.getString(R.string.ButtonOverride))
                && status(door) == R.drawable.door_closed_locked_67);
        DoorState state = server.door(FRONT);
        // The server must show the door back to its plain state: locked, with no override and no
        // maintenance.
        assertTrue(state.locked() && !state.override() && !state.maintenance());
    }

    /**
     * Opens the camera list from the door page, taps the named row and hands the list's result
     * back. The tap must finish the list at once.
     */
    private void chooseCamera(DoorDetailPage door, String row) {
        door.findViewById(R.id.door_detail_camera_button).performClick();
        Intent intent = nextStarted(door);
        doorPage.pause();
        EntityListPage list = Robolectric.buildActivity(EntityListPage.class, intent).setup().get();
        tap(list, row);
        assertTrue(list.isFinishing());
        returnTo(door, intent, list);
    }

    /** The page on top finished: its result reaches the door page, which resumes. */
    private void returnTo(DoorDetailPage door, Intent request, Activity top) {
        // Delivers the child's result code and data to the door page, then resumes it, in the
        // order Android uses when a child finishes.
        shadowOf(door).receiveResult(request, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
        doorPage.resume();
    }

    private boolean streaming(String camera) {
        // Any open stream of that camera counts, live or playback.
        return server.streams().stream().anyMatch(s -> s.cameraGuid().equals(camera));
    }

    private static int status(DoorDetailPage door) {
        return shadowOf(((ImageView) door.findViewById(R.id.door_detail_status_frame)).getDrawable()).getCreatedFromResId();
    }

    private static String text(Activity page, int id) {
        // String.valueOf turns a null text into "null" instead of throwing.
        return String.valueOf(((TextView) page.findViewById(id)).getText());
    }

    /** Logs in and taps Front Door in the Entities tab's Headquarters / Lobby; returns the started door page. */
    private DoorDetailPage openFrontDoor() {
        // Stores the controller so that later helpers pause and resume this same page.
        doorPage = Robolectric.buildActivity(DoorDetailPage.class, openFromEntities("Headquarters", "Lobby", "Front Door")).setup();
        return doorPage.get();
    }
}
