package com.renvovo.mobile.android.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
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
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** Issue 4: entity tree, search, alarms, acknowledge and favourites, each run from the tab a user touches. */
public class EntityJobsTest extends StandInTest {
    private static final String INTRUSION = "e0000000-0000-0000-0000-000000000001", TAMPER = "e0000000-0000-0000-0000-000000000002";

    @Test
    public void browseEntityTreeWithPagingBackAndRefresh() {
        EntityListGroup tab = openTab(logIn("admin", "admin"), "entities");
        EntityListPage root = page(tab);
        shows(root, "Headquarters", "Warehouse", "Gate Camera", "Gate");
        assertEquals(R.drawable.ic_building_32, item(root, "Headquarters").getIconResource());
        assertEquals(R.drawable.ic_door_closed_40, item(root, "Gate").getIconResource());
        assertEquals(R.drawable.ic_camera_40, item(root, "Gate Camera").getIconResource());
        assertEquals(Color.RED, item(root, "Gate Camera").getMainTextColor());

        tap(root, "Headquarters");
        EntityListPage hq = page(tab);
        shows(hq, "Lobby", "Parking", "Back Door");
        tap(hq, "Parking");
        EntityListPage parking = page(tab);
        shows(parking, cams(1, 20));
        assertEquals(View.VISIBLE, parking.findViewById(R.id.pagingBar).getVisibility());
        assertEquals("Items 1 to 20", ((TextView) parking.findViewById(R.id.labelPaging)).getText().toString());
        parking.findViewById(R.id.buttonNext).performClick();
        shows(parking, cams(21, 25));
        assertFalse(parking.findViewById(R.id.buttonLast).isEnabled());
        parking.findViewById(R.id.buttonFirst).performClick();
        shows(parking, cams(1, 20));
        parking.findViewById(R.id.buttonLast).performClick();
        shows(parking, cams(21, 25));
        parking.findViewById(R.id.buttonPrevious).performClick();
        shows(parking, cams(1, 20));

        back(parking);
        assertTrue(page(tab) == hq);
        shows(hq, "Lobby", "Parking", "Back Door");
        Object before = hq.getListAdapter();
        menu(tab, R.id.default_entity_list_menu_option_refresh);
        Wait.until("list reloaded", () -> hq.getListAdapter() != before);
        shows(hq, "Lobby", "Parking", "Back Door");
    }

    @Test
    public void searchListsMatchesAndClearReturnsToTree() {
        TabHomePage home = logIn("admin", "admin");
        EntityListGroup tab = openTab(home, "entities");
        EntityListPage root = page(tab);
        shows(root, "Headquarters", "Warehouse", "Gate Camera", "Gate");
        menu(tab, R.id.default_entity_list_menu_option_search);
        Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.search_searchfield)).setText("door");
        search.findViewById(R.id.search_areas_button).performClick();
        search.findViewById(R.id.search_cameras_button).performClick();
        search.findViewById(R.id.search_go_button).performClick();
        shows(root, "Front Door", "Back Door");
        assertEquals("\"door\" (127.0.0.1)", root.getTitle().toString());

        assertTrue(root.onSearchRequested()); // the search key
        search = ShadowDialog.getLatestDialog();
        assertTrue(search.isShowing());
        search.findViewById(R.id.search_clear_button).performClick();
        shows(root, "Headquarters", "Warehouse", "Gate Camera", "Gate");
    }

    @Test
    public void unacknowledgedAlarmsListed() {
        EntityListPage alarms = page(openTab(logIn("admin", "admin"), "alarms"));
        shows(alarms, "Intrusion", "Camera Tamper");
        assertEquals(R.drawable.ic_alarm_32, item(alarms, "Intrusion").getIconResource());
    }

    @Test
    public void alarmDetailsOpenAttachedCameraAtPlaybackTime() throws Exception {
        EntityListGroup tab = openTab(logIn("admin", "admin"), "alarms");
        EntityListPage alarms = page(tab);
        shows(alarms, "Intrusion", "Camera Tamper");
        Alarm intrusion = (Alarm) ((EntityListItem) item(alarms, "Intrusion")).entity;
        tap(alarms, "Intrusion");
        EntityListPage details = page(tab);
        Wait.until("details", () -> rows(details).contains("Lobby PTZ"));
        List<String> rows = rows(details);
        assertEquals(List.of("Unacknowledged", "Actions", "Acknowledge", "Trigger entity", "Front Door"), rows.subList(0, 5));
        assertTrue(rows.containsAll(List.of("Door forced open", "101", "Attached entities", "Lobby Entrance")));

        tap(details, "Lobby PTZ");
        Intent video = nextStarted(details);
        assertEquals(CameraVideoPage.class.getName(), video.getComponent().getClassName());
        assertEquals("c0000000-0000-0000-0000-000000000001", ((Entity) video.getSerializableExtra(CameraVideoPage.CAMERA)).getGuid());
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(new Date(utc.parse(intrusion.getTriggerTime()).getTime() - 10_000),
                video.getSerializableExtra(CameraVideoPage.PLAYBACK));
    }

    @Test
    public void acknowledgeFromDetailsRowAndLongPress() {
        EntityListGroup tab = openTab(logIn("admin", "admin"), "alarms");
        EntityListPage alarms = page(tab);
        shows(alarms, "Intrusion", "Camera Tamper");
        tap(alarms, "Intrusion");
        EntityListPage details = page(tab);
        Wait.until("details", () -> rows(details).contains("Acknowledge"));
        tap(details, "Acknowledge");
        Wait.until("shown acknowledged", () -> rows(details).contains("Acknowledged"));
        assertTrue(server.isAcknowledged(INTRUSION));
        back(details);
        shows(alarms, "Camera Tamper");

        longPress(alarms, "Camera Tamper", R.string.ButtonAcknowledge);
        shows(alarms);
        assertTrue(server.isAcknowledged(TAMPER));
    }

    @Test
    public void favouritesAddedListedOpenedAndRemoved() {
        TabHomePage home = logIn("admin", "admin");
        EntityListPage root = page(openTab(home, "entities"));
        shows(root, "Headquarters", "Warehouse", "Gate Camera", "Gate");
        longPress(root, "Gate Camera", R.string.LabelAddToFavorites);
        longPress(root, "Headquarters", R.string.LabelAddToFavorites);

        EntityListGroup tab = openTab(home, "favorites");
        EntityListPage favorites = page(tab);
        shows(favorites, "Gate Camera", "Headquarters");
        tap(favorites, "Headquarters");
        EntityListPage hq = page(tab);
        shows(hq, "Lobby", "Parking", "Back Door");
        back(hq);
        longPress(favorites, "Gate Camera", R.string.LabelRemoveFromFavorites);
        shows(favorites, "Headquarters");

        // another server configuration, picked in the launcher's server list, has its own favourites
        addServer("Other", "guard", "guard");
        ServerConfigurationManager.setCurrent("Other");
        shows(page(openTab(enter(), "favorites")));
        // back on this one, with the app started again: its favourite was kept
        ServerConfigurationManager.setCurrent("Stand-in");
        shows(page(openTab(enter(), "favorites")), "Headquarters");
    }

    // ------------------------------------------------------------------ rules the jobs rest on

    @Test
    public void searchOnAnOldServerShowsTheUpgradeMessage() throws Exception {
        server.stop();
        Path site = Files.createTempFile("site", ".xml");
        Files.writeString(site, Files.readString(Path.of("stubs/server/site.xml")).replace("apiVersion=\"3.2\"", "apiVersion=\"1.0\""));
        System.setProperty("standin.site", site.toString());
        try {
            server = StandInServer.start(0, false);
        } finally {
            System.clearProperty("standin.site");
            Files.delete(site);
        }
        EntityListPage root = page(openTab(logIn("admin", "admin"), "entities"));
        shows(root, "Headquarters", "Warehouse", "Gate Camera", "Gate");
        assertFalse(root.onSearchRequested());
        assertTrue(dialog(root.getString(R.string.MessageUpgradeServerToUseSearchError)).isShowing());
    }

    @Test
    public void acknowledgeAllAfterConfirmation() {
        EntityListGroup tab = openTab(logIn("admin", "admin"), "alarms");
        EntityListPage alarms = page(tab);
        shows(alarms, "Intrusion", "Camera Tamper");
        menu(tab, R.id.unacknowledged_alarm_entity_list_menu_option_acknowledge_all);
        dialog(alarms.getString(R.string.MessageAcknowledgeAllConfirmation)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shows(alarms);
        assertTrue(server.isAcknowledged(INTRUSION) && server.isAcknowledged(TAMPER));
    }

    @Test
    public void detailRowsNotSelectableAreNotClickableAndLiveAlarmOpensCameraLive() {
        EntityListGroup tab = openTab(logIn("admin", "admin"), "alarms");
        EntityListPage alarms = page(tab);
        shows(alarms, "Intrusion", "Camera Tamper");
        tap(alarms, "Camera Tamper");
        EntityListPage details = page(tab);
        Wait.until("details", () -> rows(details).contains("Lobby Entrance"));
        for (int i = 0; i < details.getListAdapter().getCount(); i++) {
            ListItem row = (ListItem) details.getListAdapter().getItem(i);
            assertEquals(row.getMainText(), row.isSelectable(), details.getListView().getAdapter().isEnabled(i));
        }
        tap(details, "Actions");
        tap(details, "Trigger entity");
        assertNull(shadowOf(details).getNextStartedActivity());
        assertTrue(page(tab) == details);
        tap(details, "Lobby Entrance"); // no playback asked: the camera opens live
        assertFalse(nextStarted(details).hasExtra(CameraVideoPage.PLAYBACK));
    }

    // ------------------------------------------------------------------ helpers

    /** Logs in from the launcher with the current server configuration and opens the home tabs. */
    private TabHomePage enter() {
        SecurityCenterMobileApp app = launch();
        app.findViewById(R.id.main_login_button).performClick();
        return Robolectric.buildActivity(TabHomePage.class, nextStarted(app)).setup().get();
    }

    /**
     * Selects a tab. Robolectric's TabHost only records that, so this also does the TabHost's part:
     * starts the content in the tab activity's LocalActivityManager and shows its window in the tab content.
     */
    private boolean embedding;

    private EntityListGroup openTab(TabHomePage home, String tag) {
        if (!embedding) {
            embedding = true;
            embedActivities();
        }
        home.getTabHost().setCurrentTabByTag(tag);
        ViewGroup content = home.findViewById(android.R.id.tabcontent);
        content.removeAllViews();
        content.addView(home.getLocalActivityManager().startActivity(tag,
                shadowOf(shadowOf(home.getTabHost()).getSpecByTag(tag)).getContentAsIntent()).getDecorView());
        return (EntityListGroup) home.getLocalActivityManager().getActivity(tag);
    }

    /**
     * Lets activities be embedded (TabActivity, ActivityGroup) as on a device. The framework asks the system
     * package manager for the SDK sandbox package (there is none); Robolectric's activity shadows keep their
     * own parent and current child, which are kept here as the framework sets them.
     */
    private static void embedActivities() {
        Context system = ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getActivityThread(), "getSystemContext");
        Object pm = ReflectionHelpers.getField(system.getPackageManager(), "mPM");
        ReflectionHelpers.setField(system.getPackageManager(), "mPM", Proxy.newProxyInstance(pm.getClass().getClassLoader(),
                pm.getClass().getInterfaces(), (proxy, m, args) -> {
                    try {
                        return m.getName().equals("getSdkSandboxPackageName") ? null : m.invoke(pm, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityPreCreated(Activity a, Bundle state) {
                shadowOf(a).setParent(ReflectionHelpers.getField(a, "mParent"));
            }
            @Override public void onActivityResumed(Activity a) {
                if (a.getParent() instanceof ActivityGroup) {
                    Shadow.<ShadowActivityGroup>extract(a.getParent()).setCurrentActivity(a);
                }
            }
            @Override public void onActivityCreated(Activity a, Bundle state) { }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle state) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
    }

    /** The group's visible page. */
    private static EntityListPage page(ActivityGroup group) {
        return (EntityListPage) group.getCurrentActivity();
    }

    private static List<String> rows(EntityListPage page) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; page.getListAdapter() != null && i < page.getListAdapter().getCount(); i++) {
            texts.add(((ListItem) page.getListAdapter().getItem(i)).getMainText());
        }
        return texts;
    }

    /** Waits until the page lists exactly these rows, laid out on screen. */
    private static void shows(EntityListPage page, String... expected) {
        try {
            Wait.until("rows " + List.of(expected), () -> page.getListAdapter() != null && rows(page).equals(List.of(expected))
                    && (expected.length == 0 || page.getListView().getChildCount() > 0));
        } catch (AssertionError e) {
            assertEquals(List.of(expected), rows(page));
            throw e;
        }
    }

    private static String[] cams(int from, int to) {
        List<String> names = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            names.add(String.format("Parking Cam %02d", i));
        }
        return names.toArray(new String[0]);
    }

    private static ListItem item(EntityListPage page, String text) {
        return (ListItem) page.getListAdapter().getItem(rows(page).indexOf(text));
    }

    /** The row on screen, scrolled into view. */
    private static View row(EntityListPage page, String text) {
        ListView list = page.getListView();
        int at = rows(page).indexOf(text);
        assertTrue(text, at >= 0);
        if (at < list.getFirstVisiblePosition() || at > list.getLastVisiblePosition()) {
            list.setSelection(at);
        }
        Wait.until("row " + text + " on screen", () -> !list.isLayoutRequested()
                && at >= list.getFirstVisiblePosition() && at <= list.getLastVisiblePosition());
        return list.getChildAt(at - list.getFirstVisiblePosition());
    }

    /**
     * The back key on a page. Robolectric's Activity.finish() only marks the activity finishing, so the
     * framework's part is done here: an embedded activity's finish() goes to its parent's finishFromChild().
     */
    private static void back(EntityListPage page) {
        page.onBackPressed();
        if (page.isFinishing()) {
            page.getParent().finishFromChild(page);
        }
    }

    /** Touches the row as a finger would: down, then up after the tap timeout. */
    private static void tap(EntityListPage page, String text) {
        View row = row(page, text);
        ListView list = page.getListView();
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Long-presses the row and picks the context menu item with that title. */
    private static void longPress(EntityListPage page, String text, int title) {
        row(page, text).performLongClick();
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (page.getString(title).equals(String.valueOf(((MenuItem) items.getAdapter().getItem(i)).getTitle()))) {
                items.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + page.getString(title) + " in the context menu of " + text);
    }

    /** Opens the tab's options menu (the group builds it from its visible page) and picks the item. */
    private static void menu(EntityListGroup group, int id) {
        RoboMenu menu = new RoboMenu(group);
        group.onPrepareOptionsMenu(menu);
        group.onOptionsItemSelected(menu.findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog(String message) {
        Wait.until("dialog \"" + message + "\"", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
