/*
 * Tests the Options tab, push alarm registration, received push alarms and the debug push page
 * against a local StandInServer under Robolectric. The app reacts to its settings by starting
 * services; nextService() takes the next one it started, and runService() plays the host creating
 * that service and handing it the intent. registration() and alarmMessage() build the intents the
 * push receiver service gets, and server.push("admin") shows what the server recorded.
 * Notifications are read from the shadow NotificationManager, and tap() runs a notification's
 * content intent to find the activity it opens. The static Debug flags outlive a test, so
 * releaseBuildDebugFlags resets them after each one.
 */
package com.renvovo.mobile.android.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.renvovo.mobile.android.lib.Analytics;
import com.renvovo.mobile.android.lib.R;
import com.renvovo.mobile.android.lib.SCMApplication;
import com.renvovo.mobile.android.lib.StandInTest;
import com.renvovo.mobile.android.lib.Wait;
import com.renvovo.mobile.android.lib.application.Debug;
import com.renvovo.mobile.android.lib.application.ServerConfigurationManager;
import com.renvovo.mobile.android.lib.application.push.DefaultNavigationService;
import com.renvovo.mobile.android.lib.application.push.PushManager;
import com.renvovo.mobile.android.lib.application.push.PushNavigationService;
import com.renvovo.mobile.android.lib.application.rest.AlarmAcknowledgeCommand;
import com.renvovo.mobile.android.lib.application.rest.ListUnacknowledgedAlarmsCommand;
import com.renvovo.mobile.android.lib.framework.rest.RestException;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

/** The Options tab, push registration, a push alarm received, the debug push page. */
public class OptionsPushJobsTest extends StandInTest {

    /**
     * The Robolectric application; its shadow records the activities and services the app starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void optionsTabShowsAndSavesSettingsAndCellularOffRefusesMobileNetwork() throws Exception {
        OptionsPage page = openTab(logIn("admin", "admin"), "options");
        CompoundButton push = page.findViewById(R.id.options_push_alarms_button);
        CompoundButton cellular = page.findViewById(R.id.options_cellular_data_button);
        CompoundButton analytics = page.findViewById(R.id.options_allow_analytics);
        // Defaults for a new configuration: push off, cellular data allowed, analytics allowed.
        assertFalse(push.isChecked());
        assertTrue(cellular.isChecked());
        assertTrue(analytics.isChecked());

        // Turns cellular data and analytics off, then saves both.
        cellular.performClick();
        analytics.performClick();
        page.findViewById(R.id.options_save).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.options_save_confirmation).getVisibility());
        assertFalse(ServerConfigurationManager.getCurrent().allowCellular);
        assertFalse(Analytics.IsEnabled());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network a connected mobile network, so the cellular setting applies to
        // the next request.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        try {
            // Any REST command will do; with cellular data off it must fail with the no-Wi-Fi
            // message instead of reaching the server.
            new ListUnacknowledgedAlarmsCommand(SCMApplication.getSession()).executeCommand();
            fail("request on a mobile network");
        } catch (RestException e) {
            assertEquals(app.getString(R.string.MessageNoWifiError), e.getMessage());
        }
    }

    @Test
    public void pushOnRegistersAndTellsServerOffUnregisters() throws Exception {
        OptionsPage page = openTab(logIn("admin", "admin"), "options");
        pushOn(page);
        assertNotNull(PushManager.getGCMRegistrationId());
        assertEquals(PushManager.getGCMRegistrationId(), server.push("admin").gcmToken());
        assertTrue(ServerConfigurationManager.getCurrent().pushAlarms);

        switchPush(page);
        // Switching push off starts a service, and running it tells the server to turn push off.
        runService(nextService());
        Wait.until("push off at the server", () -> !server.push("admin").enabled());
        assertNull(PushManager.getGCMRegistrationId());
        assertFalse(ServerConfigurationManager.getCurrent().pushAlarms);
    }

    @Test
    public void registrationErrorEndsOnTheFailurePath() throws Exception {
        OptionsPage page = openTab(logIn("admin", "admin"), "options");
        switchPush(page);
        // The service started for registration is taken and never run; an error answer is run in
        // its place.
        nextService();
        // The push service answers the registration with an error.
        runService(registration(C2DMBaseReceiver.EXTRA_ERROR, "SERVICE_NOT_AVAILABLE"));
        refused(page, "SERVICE_NOT_AVAILABLE");
    }

    @Test
    public void unsolicitedRegistrationRegistersAgainOrNotifiesAndTapOpensApp() throws Exception {
        OptionsPage page = openTab(logIn("admin", "admin"), "options");
        pushOn(page);
        String told = server.push("admin").gcmToken();

        // A registration id arrives without being asked for; the app starts a service to pass it
        // on, and running that service updates the server's token.
        runService(registration(C2DMBaseReceiver.EXTRA_REGISTRATION_ID, "renewed"));
        runService(nextService());
        Wait.until("server told the new token", () -> !told.equals(server.push("admin").gcmToken()));
        assertEquals(PushManager.getGCMRegistrationId(), server.push("admin").gcmToken());

        runService(registration(C2DMBaseReceiver.EXTRA_REGISTRATION_ID, "renewed again"));
        // This time the service that would tell the server is dropped, and an error follows, which
        // turns push off and posts the push-disabled notification.
        nextService();
        runService(registration(C2DMBaseReceiver.EXTRA_ERROR, "SERVICE_NOT_AVAILABLE"));
        Notification disabled = notification(DefaultNavigationService.PUSH_DISABLED_NOTIFICATION_ID);
        assertEquals(app.getString(R.string.TitlePushAlarmsDisabled), shadowOf(disabled).getContentTitle().toString());
        assertFalse(ServerConfigurationManager.getCurrent().pushAlarms);
        // Tapping the notification opens the home page and clears the notification.
        assertEquals(TabHomePage.class.getName(), tap(disabled).getComponent().getClassName());
        assertNull(notifications().getNotification(DefaultNavigationService.PUSH_DISABLED_NOTIFICATION_ID));
    }

    @Test
    public void pushAlarmNotifiesOpensAlarmsTabAndRefreshesIt() throws Exception {
        // Only a server configuration exists; no one is logged in when the push arrives.
        addServer("Stand-in", "admin", "admin");
        runService(alarmMessage());
        Notification alarm = notification(PushNavigationService.ALARM_NOTIFICATION_ID);
        assertEquals("Intrusion", shadowOf(alarm).getContentTitle().toString());
        // The badge value 2 from the payload becomes "2 " followed by the unacknowledged alarms
        // title.
        assertEquals("2 " + app.getString(R.string.TitleUnacknowledgedAlarms), shadowOf(alarm).getContentText().toString());
        Intent login = tap(alarm);
        assertEquals(SecurityCenterMobileApp.class.getName(), login.getComponent().getClassName());
        // Without a session, the tap leads to the login activity, which then starts the home page
        // on its alarms tab.
        SecurityCenterMobileApp launcher = Robolectric.buildActivity(SecurityCenterMobileApp.class, login).setup().get();
        TabHomePage home = Robolectric.buildActivity(TabHomePage.class, nextStarted(launcher)).setup().get();
        assertEquals("alarms", home.getTabHost().getCurrentTabTag());

        EntityListPage alarms = openTab(home, "alarms");
        Wait.until("two alarms listed", () -> alarms.getListAdapter() != null && alarms.getListAdapter().getCount() == 2);
        // Acknowledges one of the two alarms directly at the server; the next push message should
        // make the open list reload to a single alarm.
        new AlarmAcknowledgeCommand(SCMApplication.getSession(), "e0000000-0000-0000-0000-000000000001", "101").executeCommand();
        runService(alarmMessage());
        Wait.until("alarm list reloaded", () -> alarms.getListAdapter().getCount() == 1);
        // Now that a session exists, tapping goes straight to the home page, with the alarms tab
        // number as an extra.
        Intent tab = tap(notification(PushNavigationService.ALARM_NOTIFICATION_ID));
        assertEquals(TabHomePage.class.getName(), tab.getComponent().getClassName());
        assertEquals(TabHomePage.ALARMS_TAB, tab.getIntExtra(TabHomePage.TAB_NUMBER, -1));
    }

    @Test
    public void debugPageSimulatedInvalidationRegistersAgainAndDeniedServerAsksForLogin() throws Exception {
        OptionsPage page = openTab(logIn("admin", "admin"), "options");
        pushOn(page);
        String told = server.push("admin").gcmToken();

        DebugPushPage debug = debugPage().get();
        // Denying the server comes before the simulated invalidation, so the new registration
        // stays on the device and the server keeps the old token.
        debug.findViewById(R.id.debug_push_deny_server).performClick();
        debug.findViewById(R.id.debug_push_simulate_invalidation).performClick();
        runService(nextService());
        Notification login = notification(DefaultNavigationService.LOGIN_REQUIRED_NOTIFICATION_ID);
        assertEquals(app.getString(R.string.TitleLoginToReEnablePush), shadowOf(login).getContentTitle().toString());
        assertNotEquals(told, PushManager.getGCMRegistrationId());
        assertEquals(told, server.push("admin").gcmToken());
    }

    @Test
    public void debugPageDenyServerMakesTurningPushOnFail() throws Exception {
        TabHomePage home = logIn("admin", "admin");
        ActivityController<DebugPushPage> debug = debugPage();
        debug.get().findViewById(R.id.debug_push_deny_server).performClick();
        // The debug page is paused before the test moves on to the Options tab.
        debug.pause();
        OptionsPage page = openTab(home, "options");
        switchPush(page);
        runService(nextService());
        refused(page, "GSCM server notification suppressed by debug functionality");
    }

    @After
    public void releaseBuildDebugFlags() {
        // The Debug flags are static and outlive this test, so each one is turned off again for
        // later tests.
        Debug.setDebugMode(false);
        Debug.setActive(false);
        Debug.setDenyMobileServerNotification(false);
    }

    /** Turns push on and waits until the stand-in has it. */
    private void pushOn(OptionsPage page) throws Exception {
        switchPush(page);
        runService(nextService());
        // The server's record changes only after a wait, so the test polls for it.
        Wait.until("push on at the server", () -> server.push("admin").enabled());
    }

    /** Turning push on failed: the message shows, the toggle goes back off, and push stays off here and at the server. */
    private void refused(OptionsPage page, String message) {
        dialogSaying(message);
        CompoundButton push = page.findViewById(R.id.options_push_alarms_button);
        // The toggle returns to off only after a wait, so the test polls for it.
        Wait.until("push unchecked", () -> !push.isChecked());
        assertFalse(ServerConfigurationManager.getCurrent().pushAlarms);
        assertFalse(server.push("admin").enabled());
    }

    /** Ticks the push alarms toggle and saves. */
    private static void switchPush(OptionsPage page) {
        page.findViewById(R.id.options_push_alarms_button).performClick();
        // Saving is what applies the toggle.
        page.findViewById(R.id.options_save).performClick();
    }

    /** In a debuggable build, saving the configuration name LoginOptionsPage checks opens DebugPushPage. */
    private ActivityController<DebugPushPage> debugPage() {
        // The host marks a debug build's application debuggable; Debug reads that when its class loads
        // (once per process, but the class outlives this test's application here).
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Debug.setDebugMode(Debug.isDebugBuild());
        LoginOptionsPage options = options(launch());
        ((EditText) options.findViewById(R.id.login_options_name)).setText("Beowulff's sword of debug");
        options.findViewById(R.id.login_options_save).performClick();
        Intent debug = nextStarted(options);
        assertEquals(DebugPushPage.class.getName(), debug.getComponent().getClassName());
        return Robolectric.buildActivity(DebugPushPage.class, debug).setup();
    }

    private Intent registration(String extra, String value) {
        // Setting the package limits resolution to the app's own services.
        return new Intent(C2DMBaseReceiver.REGISTRATION_ACTION).setPackage(app.getPackageName()).putExtra(extra, value);
    }

    private Intent alarmMessage() {
        // The payload names the alarm and carries a badge of 2.
        return new Intent(C2DMBaseReceiver.RECEIVE_ACTION).setPackage(app.getPackageName())
                .putExtra("payload", "<alarm name=\"Intrusion\" badge=\"2\"/>");
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private Notification notification(int id) {
        // The notification is posted only after a wait, so the test polls until it exists.
        Wait.until("notification " + id, () -> notifications().getNotification(id) != null);
        return notifications().getNotification(id);
    }

    /** Taps a notification: its service runs, and the activity it starts is returned. */
    private Intent tap(Notification n) throws Exception {
        // The content intent's saved intent is run as a service, and the activity it starts is
        // then read from the application's shadow.
        runService(shadowOf(n.contentIntent).getSavedIntent());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }

    /** Waits for the next service intent the app starts. */
    private Intent nextService() {
        final Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it read; each
        // getNextStartedService call takes that intent from the queue.
        Wait.until("a started service", () -> (next[0] = shadowOf(app).getNextStartedService()) != null);
        return next[0];
    }

    /** Plays the host starting a service: the service the intent resolves to is created and handed it. */
    private void runService(Intent intent) throws Exception {
        // Resolves the service the way the host would, loads its class by name, creates it, and
        // passes the intent to onStartCommand with flags 0 and start id 1.
        String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
        Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get().onStartCommand(intent, 0, 1);
    }
}
