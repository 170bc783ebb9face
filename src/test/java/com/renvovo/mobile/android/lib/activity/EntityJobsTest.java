/*
 * Runs the Entities, Alarms and Favorites tabs through Robolectric, reaching each by logging in
 * and opening the tab, then driving it with taps, long presses, menu items and dialogs. The shows
 * helper is the shared check: it waits until a page lists exactly the given row texts in order,
 * with the list laid out. If the wait runs out, it reports expected against actual rows. A tap
 * into a row yields the next page through shown, so one test can walk a chain of pages. The tests
 * after the divider each check one rule: search on an old server, acknowledge all, and which
 * detail rows react.
 */
package com.renvovo.mobile.android.lib.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renvovo.mobile.android.lib.R;
import com.renvovo.mobile.android.lib.StandInTest;
import com.renvovo.mobile.android.lib.Wait;
import com.renvovo.mobile.android.lib.application.ServerConfigurationManager;
import com.renvovo.mobile.android.lib.entity.Alarm;
import com.renvovo.mobile.android.lib.entity.Entity;
import com.renvovo.mobile.android.lib.framework.list.EntityListItem;
import com.renvovo.mobile.android.lib.framework.list.ListItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** Entity tree, search, alarms, acknowledge and favourites, each run from the tab a user touches. */
public class EntityJobsTest extends StandInTest {
    /**
     * The top of the tree in display order, since shows compares order as well as content.
     */
    private static final String[] TOP = {"Headquarters", "Warehouse", "Gate Camera", "Gate"};
    /**
     * Alarm guids checked through server.isAcknowledged after acknowledging.
     */
    private static final String INTRUSION = "e0000000-0000-0000-0000-000000000001", TAMPER = "e0000000-0000-0000-0000-000000000002";

    @Test
    public void browseEntityTreeWithPagingBackAndRefresh() {
        EntityListPage root = entitiesTab();
        assertEquals(R.drawable.ic_building_32, item(root, "Headquarters").getIconResource());
        assertEquals(R.drawable.ic_door_closed_40, item(root, "Gate").getIconResource());
        assertEquals(R.drawable.ic_camera_40, item(root, "Gate Camera").getIconResource());
        assertEquals(Color.RED, item(root, "Gate Camera").getMainTextColor());

        tap(root, "Headquarters");
        EntityListPage hq = shown(root);
        shows(hq, "Lobby", "Parking", "Back Door");
        tap(hq, "Parking");
        EntityListPage parking = shown(hq);
        // Parking holds 25 cameras paged 20 at a time: rows 1–20 first, then 21–25.
        shows(parking, cams(1, 20));
        assertEquals(View.VISIBLE, parking.findViewById(R.id.pagingBar).getVisibility());
        assertEquals("Items 1 to 20", ((TextView) parking.findViewById(R.id.labelPaging)).getText().toString());
        parking.findViewById(R.id.buttonNext).performClick();
        shows(parking, cams(21, 25));
        // On the last page the Last button is disabled.
        assertFalse(parking.findViewById(R.id.buttonLast).isEnabled());
        parking.findViewById(R.id.buttonFirst).performClick();
        shows(parking, cams(1, 20));
        parking.findViewById(R.id.buttonLast).performClick();
        shows(parking, cams(21, 25));
        parking.findViewById(R.id.buttonPrevious).performClick();
        shows(parking, cams(1, 20));

        back(parking);
        // Back returns to the same hq page object, not a new one.
        assertTrue(shown(parking) == hq);
        shows(hq, "Lobby", "Parking", "Back Door");
        // Kept so that a new adapter proves the reload even though the rows stay the same.
        Object before = hq.getListAdapter();
        select(hq.getParent(), R.id.default_entity_list_menu_option_refresh);
        Wait.until("list reloaded", () -> hq.getListAdapter() != before);
        shows(hq, "Lobby", "Parking", "Back Door");
    }

    @Test
    public void cancelledPageChangeKeepsThePageShown() {
        EntityListPage root = entitiesTab();
        tap(root, "Headquarters");
        EntityListPage hq = shown(root);
        tap(hq, "Parking");
        EntityListPage parking = shown(hq);
        shows(parking, cams(1, 20));
        // Kept so that a new object proves the held reply to the cancelled request arrived.
        Object before = parking.getEntities();
        // Holds server replies so that the wait dialog is still open when back is pressed.
        server.hold(true);
        parking.findViewById(R.id.buttonNext).performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        wait.onBackPressed(); // the back key
        // Runs pending main-thread work so that the cancel takes effect before the reply is
        // released.
        shadowOf(Looper.getMainLooper()).idle();
        server.hold(false);
        Wait.until("cancelled page answered", () -> parking.getEntities() != before);
        Object shown = parking.getListAdapter();
        select(parking.getParent(), R.id.default_entity_list_menu_option_refresh);
        Wait.until("list reloaded", () -> parking.getListAdapter() != shown);
        // After the reply and a refresh, the first page is still shown, so the cancelled page
        // change was not applied.
        shows(parking, cams(1, 20));
    }

    @Test
    public void searchListsMatchesAndClearReturnsToTree() throws Exception {
        // The name gains a percent sign and an XML-escaped ampersand, which the list must show as
        // a plain "&".
        restartWithSite("name=\"Back Door\"", "name=\"Back Door 50% R&amp;D\"");
        TabHomePage home = logIn("admin", "admin");
        EntityListPage root = openTab(home, "entities");
        shows(root, TOP);
        select(root.getParent(), R.id.default_entity_list_menu_option_search);
        Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.search_searchfield)).setText("door");
        // The areas and cameras buttons are pressed before go. Only the two door rows, and not the
        // cameras, are expected back.
        search.findViewById(R.id.search_areas_button).performClick();
        search.findViewById(R.id.search_cameras_button).performClick();
        search.findViewById(R.id.search_go_button).performClick();
        shows(root, "Front Door", "Back Door 50% R&D");
        // The home title shows the query in quotes, followed by the host in brackets.
        assertEquals("\"door\" (127.0.0.1)", home.getTitle().toString());

        assertTrue(root.onSearchRequested()); // the search key
        search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.search_searchfield)).setText("50% r&d");
        search.findViewById(R.id.search_go_button).performClick();
        shows(root, "Back Door 50% R&D");
        assertEquals("\"50% r&d\" (127.0.0.1)", home.getTitle().toString());

        assertTrue(root.onSearchRequested());
        ShadowDialog.getLatestDialog().findViewById(R.id.search_clear_button).performClick();
        // Clearing restores the tree and the plain host title.
        shows(root, TOP);
        assertEquals("127.0.0.1", home.getTitle().toString());
    }

    @Test
    public void unacknowledgedAlarmsListed() {
        EntityListPage alarms = alarmsTab();
        assertEquals(R.drawable.ic_alarm_32, item(alarms, "Intrusion").getIconResource());
    }

    @Test
    public void alarmDetailsOpenAttachedCameraAtPlaybackTime() throws Exception {
        EntityListPage alarms = alarmsTab();
        // The alarm entity behind the row, kept to read its trigger time.
        Alarm intrusion = (Alarm) ((EntityListItem) item(alarms, "Intrusion")).entity;
        EntityListPage details = details(alarms, "Intrusion", "Lobby PTZ");
        List<String> rows = rows(details);
        // The first five rows are fixed in order. The rest are only checked for presence.
        assertEquals(List.of("Unacknowledged", "Actions", "Acknowledge", "Trigger entity", "Front Door"), rows.subList(0, 5));
        assertTrue(rows.containsAll(List.of("Door forced open", "101", "Attached entities", "Lobby Entrance")));

        tap(details, "Lobby PTZ");
        Intent video = nextStarted(details);
        assertEquals(CameraVideoPage.class.getName(), video.getComponent().getClassName());
        assertEquals("c0000000-0000-0000-0000-000000000001", ((Entity) video.getSerializableExtra(CameraVideoPage.CAMERA)).getGuid());
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Playback must start 10_000 ms (10 s) before the trigger time, which is parsed as UTC in
        // yyyy-MM-dd'T'HH:mm:ss form.
        assertEquals(new Date(utc.parse(intrusion.getTriggerTime()).getTime() - 10_000),
                video.getSerializableExtra(CameraVideoPage.PLAYBACK));
    }

    @Test
    public void acknowledgeFromDetailsRowAndLongPress() {
        EntityListPage alarms = alarmsTab();
        EntityListPage details = details(alarms, "Intrusion", "Acknowledge");
        tap(details, "Acknowledge");
        Wait.until("shown acknowledged", () -> rows(details).contains("Acknowledged"));
        assertTrue(server.isAcknowledged(INTRUSION));
        back(details);
        // Once Intrusion is acknowledged, only the tamper alarm remains in the list.
        shows(alarms, "Camera Tamper");

        longPress(alarms, "Camera Tamper", R.string.ButtonAcknowledge);
        // With no expected rows, shows waits for an empty list.
        shows(alarms);
        assertTrue(server.isAcknowledged(TAMPER));
    }

    @Test
    public void favouritesAddedListedOpenedAndRemoved() {
        TabHomePage home = logIn("admin", "admin");
        EntityListPage root = openTab(home, "entities");
        shows(root, TOP);
        longPress(root, "Gate Camera", R.string.LabelAddToFavorites);
        longPress(root, "Headquarters", R.string.LabelAddToFavorites);

        EntityListPage favorites = openTab(home, "favorites");
        // Favourites are listed in the order they were added.
        shows(favorites, "Gate Camera", "Headquarters");
        tap(favorites, "Headquarters");
        EntityListPage hq = shown(favorites);
        shows(hq, "Lobby", "Parking", "Back Door");
        back(hq);
        longPress(favorites, "Gate Camera", R.string.LabelRemoveFromFavorites);
        shows(favorites, "Headquarters");

        // another server configuration, picked in the launcher's server list, has its own favourites
        addServer("Other", "guard", "guard");
        ServerConfigurationManager.setCurrent("Other");
        // The other configuration's Favorites tab lists nothing.
        shows(openTab(enter(), "favorites"));
        // back on this one, with the app started again: its favourite was kept
        ServerConfigurationManager.setCurrent("Stand-in");
        shows(openTab(enter(), "favorites"), "Headquarters");
    }

    @Test
    public void favouriteWithLongAccentedNameListedWhole() throws Exception {
        String name = "Entrepôts " + "é".repeat(2600); // the stored file passes 5000 bytes inside the name
        restartWithSite("name=\"Warehouse\"", "name=\"" + name + "\"");
        TabHomePage home = logIn("admin", "admin");
        EntityListPage root = openTab(home, "entities");
        // The long name takes Warehouse's place, second in the list, and must be shown whole.
        shows(root, "Headquarters", name, "Gate Camera", "Gate");
        longPress(root, name, R.string.LabelAddToFavorites);
        longPress(root, "Gate", R.string.LabelAddToFavorites);
        shows(openTab(home, "favorites"), name, "Gate");
    }

    @Test
    public void favouritesFileCutShortIsKeptWhenAdding() throws Exception {
        EntityListPage root = entitiesTab();
        longPress(root, "Headquarters", R.string.LabelAddToFavorites);
        // Favourites are kept in a private app file under this name.
        Path file = root.getFileStreamPath("com.renvovo.mobile.android.application.Favorites.FAVORITES_FILENAME").toPath();
        // Keeps the first half of the file's bytes, using integer division by 2.
        byte[] cut = Arrays.copyOf(Files.readAllBytes(file), (int) Files.size(file) / 2); // as a write cut short leaves it
        Files.write(file, cut);
        longPress(root, "Gate", R.string.LabelAddToFavorites);
        // After adding Gate, the cut file must be byte for byte unchanged.
        assertArrayEquals(cut, Files.readAllBytes(file));
    }

    // ------------------------------------------------------------------ rules the jobs rest on

    @Test
    public void searchOnAnOldServerShowsTheUpgradeMessage() throws Exception {
        // With the API version lowered, search is refused and the upgrade message is shown
        // instead.
        restartWithSite("apiVersion=\"3.2\"", "apiVersion=\"1.0\"");
        EntityListPage root = entitiesTab();
        assertFalse(root.onSearchRequested());
        assertTrue(dialogSaying(root.getString(R.string.MessageUpgradeServerToUseSearchError)).isShowing());
    }

    @Test
    public void acknowledgeAllAfterConfirmation() {
        EntityListPage alarms = alarmsTab();
        select(alarms.getParent(), R.id.unacknowledged_alarm_entity_list_menu_option_acknowledge_all);
        press(dialogSaying(alarms.getString(R.string.MessageAcknowledgeAllConfirmation)), DialogInterface.BUTTON_POSITIVE);
        shows(alarms);
        // Confirming once acknowledges both alarms on the server.
        assertTrue(server.isAcknowledged(INTRUSION) && server.isAcknowledged(TAMPER));
    }

    @Test
    public void detailRowsNotSelectableAreNotClickableAndLiveAlarmOpensCameraLive() {
        EntityListPage alarms = alarmsTab();
        EntityListPage details = details(alarms, "Camera Tamper", "Lobby Entrance");
        tap(details, "Actions");
        tap(details, "Trigger entity");
        assertNull(shadowOf(details).getNextStartedActivity());
        // Tapping the Actions and Trigger entity rows starts nothing and leaves the same page on
        // top.
        assertTrue(shown(details) == details);
        tap(details, "Lobby Entrance"); // no playback asked: the camera opens live
        assertFalse(nextStarted(details).hasExtra(CameraVideoPage.PLAYBACK));
    }

    // ------------------------------------------------------------------ helpers

    /** Waits until the page lists exactly these rows, laid out on screen. */
    private static void shows(EntityListPage page, String... expected) {
        // On timeout the comparison runs once more, so a mismatch reports expected against actual
        // rows. If the rows match by then, the original timeout is thrown.
        try {
            // An empty expectation needs no laid-out children, since an empty list has none.
            Wait.until("rows " + List.of(expected), () -> page.getListAdapter() != null && rows(page).equals(List.of(expected))
                    && (expected.length == 0 || page.getListView().getChildCount() > 0));
        } catch (AssertionError e) {
            assertEquals(List.of(expected), rows(page));
            throw e;
        }
    }

    /** Logs in and opens the Entities tab once it lists the top of the tree. */
    private EntityListPage entitiesTab() {
        EntityListPage root = openTab(logIn("admin", "admin"), "entities");
        shows(root, TOP);
        return root;
    }

    /** Logs in and opens the Alarms tab once it lists both alarms. */
    private EntityListPage alarmsTab() {
        EntityListPage alarms = openTab(logIn("admin", "admin"), "alarms");
        shows(alarms, "Intrusion", "Camera Tamper");
        return alarms;
    }

    /** Taps the alarm and returns its details page once it lists the row. */
    private static EntityListPage details(EntityListPage alarms, String alarm, String row) {
        tap(alarms, alarm);
        EntityListPage details = shown(alarms);
        // Detail rows load after the page appears, so this waits for the given row rather than for
        // the page.
        Wait.until("details", () -> rows(details).contains(row));
        return details;
    }

    /**
     * For example, cams(21, 25) gives "Parking Cam 21" to "Parking Cam 25", and two-digit padding
     * makes 1 read as "01".
     */
    private static String[] cams(int from, int to) {
        List<String> names = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            names.add(String.format("Parking Cam %02d", i));
        }
        return names.toArray(new String[0]);
    }

    private static ListItem item(EntityListPage page, String text) {
        // Finds the item by the position of the first row with that text; indexOf gives -1 when no
        // row matches.
        return (ListItem) page.getListAdapter().getItem(rows(page).indexOf(text));
    }
}
