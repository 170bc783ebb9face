/*
 * Runs the login flow against a local StandInServer under Robolectric: successful login, a
 * rejected password, a confirmed password, self-signed certificate answers, choosing, adding,
 * editing and deleting server configurations, logging off, renewing an ended session, the help
 * link and dev mode. Each test drives the app's activities and dialogs through StandInTest's
 * helpers, then checks the shared state the app keeps, chiefly SCMApplication.getSession() and
 * ServerConfigurationManager.getCurrent(), against what the server reports. The https field feeds
 * the overridden https() hook, and every test that sets it true also restarts the server with TLS.
 * The certificate tests install DeviceTls so that SSLCertificateSocketFactory can work on the JVM.
 */
package com.renvovo.mobile.android.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renvovo.mobile.android.lib.R;
import com.renvovo.mobile.android.lib.SCMApplication;
import com.renvovo.mobile.android.lib.StandInTest;
import com.renvovo.mobile.android.lib.Wait;
import com.renvovo.mobile.android.lib.application.ApplicationConfigurationManager;
import com.renvovo.mobile.android.lib.application.Favorites;
import com.renvovo.mobile.android.lib.application.ServerConfigurationManager;
import com.renvovo.mobile.android.lib.entity.Camera;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

public class LoginTest extends StandInTest {
    /**
     * Starts false and is returned by https(); only the certificate tests set it true, each before
     * it restarts the server with TLS.
     */
    private boolean https;

    @Override
    protected boolean https() {
        return https;
    }

    @Test
    public void loginOpensHomeTabsWithSession() {
        TabHomePage home = logIn("admin", "admin");
        // The session id must be one the server still accepts, not merely a non-null object.
        assertTrue(server.isSessionValid(SCMApplication.getSession().sessionID));
        for (String tab : new String[] { "entities", "alarms", "favorites", "options" }) {
            // Passing the tag as the assertion message names the missing tab when a lookup fails.
            assertNotNull(tab, shadowOf(home.getTabHost()).getSpecByTag(tab));
        }
        // The home page title is the configured host, 127.0.0.1.
        assertEquals("127.0.0.1", home.getTitle().toString());
    }

    @Test
    public void wrongPasswordShowsServerMessageAndStoresNoSession() {
        addServer("Stand-in", "admin", "wrong");
        SecurityCenterMobileApp app = pressLogIn();
        // The expected text is a literal rather than a resource string.
        dialogSaying("Invalid user name or password");
        assertNull(SCMApplication.getSession());
        // No next activity means the app stays on the login screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void flaggedUserConfirmsPasswordAndLogsIn() {
        addServer("Stand-in", "secure", "secure");
        SecurityCenterMobileApp app = pressLogIn();
        // Logging in as "secure" leads to a password confirmation dialog rather than straight to
        // the home page.
        AlertDialog confirm = dialogSaying(app.getString(R.string.MessagePasswordConfirmationRequired));
        ((EditText) shadowOf(confirm).getView()).setText("secure");
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertEquals(TabHomePage.class.getName(), nextStarted(app).getComponent().getClassName());
        assertTrue(server.isSessionValid(SCMApplication.getSession().sessionID));
    }

    @Test
    @Config(shadows = DeviceTls.class)
    public void selfSignedCertificateOnceLogsInThisTime() {
        // The neutral button accepts the certificate for this login only.
        SecurityCenterMobileApp app = answerCertificate(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(TabHomePage.class.getName(), nextStarted(app).getComponent().getClassName());
        // No thumbprint is stored, so a later login would ask again.
        assertNull(ServerConfigurationManager.getCurrent().selfSignedThumbprint);
    }

    @Test
    @Config(shadows = DeviceTls.class)
    public void selfSignedCertificateAlwaysIsSavedAndNotAskedAgain() {
        SecurityCenterMobileApp app = answerCertificate(DialogInterface.BUTTON_POSITIVE);
        nextStarted(app);
        assertNotNull(ServerConfigurationManager.getCurrent().selfSignedThumbprint);
        // A second login to the same server, which should now pass on the saved thumbprint.
        app.findViewById(R.id.main_login_button).performClick();
        nextStarted(app);
        String asked = app.getString(R.string.MessageMobileSelfSignedCertificate);
        // The count covers every dialog shown during the test, so exactly 1 means the question
        // came with the first login and not with the second.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && asked.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count());
    }

    @Test
    @Config(shadows = DeviceTls.class)
    public void changedCertificateOfAServerAtVersion31IsAskedAboutAgain() throws Exception {
        // Set before the restart so that https() reports TLS for the restarted server.
        https = true;
        // The arguments replace apiVersion 3.2 with 3.1, which gives the version-3.1 server this
        // test is about.
        restartWithSite("apiVersion=\"3.2\"", "apiVersion=\"3.1\"");
        addServer("Stand-in", "admin", "admin");
        SecurityCenterMobileApp app = pressLogIn();
        String asked = app.getString(R.string.MessageMobileSelfSignedCertificate);
        press(dialogSaying(asked), DialogInterface.BUTTON_POSITIVE);
        nextStarted(app);
        // The server renews its certificate: the stand-in starts again on its port with a new one.
        int port = server.getPort();
        server.stop();
        server = StandInServer.start(port, true);
        app.findViewById(R.id.main_login_button).performClick();
        // The saved thumbprint no longer matches the new certificate, so the question comes back,
        // and no activity starts until it is answered.
        dialogSaying(asked);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pickingAServerMakesItCurrent() {
        addServer("Stand-in", "admin", "admin");
        addServer("Second", "guard", "guard");
        // The controller is kept so the launcher can be paused and resumed later.
        ActivityController<SecurityCenterMobileApp> launcher = launcher();
        SecurityCenterMobileApp app = launcher.get();
        EntityListPage list = serverList(app);
        // One row for each configuration added above.
        assertEquals(2, list.getEntities().size());
        tap(list, "Second");
        // Choosing a row finishes the server list.
        assertTrue(list.isFinishing());
        // The pause and resume make the launcher show the server that is now current.
        launcher.pause().resume();
        assertEquals("Second", ((TextView) app.findViewById(R.id.main_server_text)).getText().toString());
    }

    @Test
    public void addingFromTheLauncherStoresAndMakesCurrent() {
        LoginOptionsPage page = options(launch());
        // The arguments are the configuration name, the user name and the host.
        fill(page, "Site", "admin", "127.0.0.1");
        page.findViewById(R.id.login_options_save).performClick();
        // A successful save closes the page, and the new entry becomes current.
        assertTrue(page.isFinishing());
        assertEquals("Site", ServerConfigurationManager.getCurrent().name);
        assertEquals("admin", ServerConfigurationManager.getCurrent().username);
    }

    @Test
    public void blankUserOrHostSavesNothing() {
        // The page is built on its own, without a launcher or any existing configuration.
        LoginOptionsPage page = Robolectric.buildActivity(LoginOptionsPage.class).setup().get();
        fill(page, "Site", "", "127.0.0.1");
        page.findViewById(R.id.login_options_save).performClick();
        // Each blank field has its own error message: first the user name, then the host.
        dialogSaying(page.getString(R.string.MessageErrorUserNameCannotBeBlank));
        fill(page, "Site", "admin", "");
        page.findViewById(R.id.login_options_save).performClick();
        dialogSaying(page.getString(R.string.MessageErrorServerCannotBeBlank));
        // Neither attempt stored anything, and the page stays open for correction.
        assertTrue(ServerConfigurationManager.getServerConfigurations().isEmpty());
        assertFalse(page.isFinishing());
    }

    @Test
    public void usedNameAsksBeforeOverwriting() {
        addServer("Stand-in", "admin", "admin");
        LoginOptionsPage page = Robolectric.buildActivity(LoginOptionsPage.class).setup().get();
        fill(page, "Stand-in", "guard", "127.0.0.1");
        page.findViewById(R.id.login_options_save).performClick();
        AlertDialog ask = dialogSaying(page.getString(R.string.MessageOverwriteServerConfiguration));
        // Cancelling keeps the existing entry with its "admin" user.
        press(ask, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("admin", ServerConfigurationManager.getCurrent().username);
        page.findViewById(R.id.login_options_save).performClick();
        // Confirming replaces the entry under the same name instead of adding a second one, as the
        // count of 1 shows.
        press(dialogSaying(page.getString(R.string.MessageOverwriteServerConfiguration)), DialogInterface.BUTTON_POSITIVE);
        assertEquals("guard", ServerConfigurationManager.getCurrent().username);
        assertEquals(1, ServerConfigurationManager.getServerConfigurations().size());
    }

    @Test
    public void longPressEditOpensFilledInAndDeleteRemovesWithFavourites() throws Exception {
        addServer("Stand-in", "admin", "admin");
        addServer("Second", "guard", "guard");
        // A favourite is stored under the server name "Second", so deleting that server should
        // remove it too.
        Favorites.addFavorite("Second", new Camera("c0000000-0000-0000-0000-000000000001"));
        EntityListPage list = serverList(launch());
        longPress(list, "Second", R.string.ButtonEdit);
        // The intent the list starts carries the chosen server, so the edit page opens with its
        // saved values filled in.
        LoginOptionsPage edit = Robolectric.buildActivity(LoginOptionsPage.class, nextStarted(list)).setup().get();
        assertEquals("guard", ((EditText) edit.findViewById(R.id.login_options_username)).getText().toString());
        fill(edit, "Second", "admin", "127.0.0.1");
        edit.findViewById(R.id.login_options_save).performClick();
        assertTrue(edit.isFinishing());
        assertEquals("admin", ServerConfigurationManager.getServerConfiguration("Second").username);
        longPress(list, "Second", R.string.ButtonDelete);
        // The row disappears only after a wait, so the test polls until one row is left.
        Wait.until("deleted row gone", () -> list.getEntities().size() == 1);
        assertNull(ServerConfigurationManager.getServerConfiguration("Second"));
        assertTrue(Favorites.getFavorites("Second").isEmpty());
    }

    @Test
    public void backAtEntitiesRootLogsOut() {
        TabHomePage home = logIn("admin", "admin");
        // The id is kept because the session is cleared at logout.
        String id = SCMApplication.getSession().sessionID;
        EntityListPage root = listed(openTab(home, "entities"));
        root.onBackPressed();
        press(dialogSaying(home.getString(R.string.MessageConfirmLogOff)), DialogInterface.BUTTON_POSITIVE);
        // Both conditions must hold: the server ended the session, and the app dropped its own
        // copy.
        Wait.until("session ended and cleared", () -> !server.isSessionValid(id) && SCMApplication.getSession() == null);
        assertTrue(root.isFinishing());
        // Handing the finish on must also finish the parent tab activity.
        handOnFinish(root);
        assertTrue(root.getParent().isFinishing());
    }

    @Test
    public void endedSessionLogsInAgainAndRetries() throws Exception {
        TabHomePage home = logIn("admin", "admin");
        String id = SCMApplication.getSession().sessionID;
        EntityListPage page = listed(openTab(home, "entities"));
        // The session ends at the server (as by a logout elsewhere).
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/gscmapi/Users?action=logout").openConnection();
        c.setRequestProperty("Authorization", "SessionID " + id);
        assertEquals(200, c.getResponseCode());
        // A reference to the old list; a reload replaces the object, which the identity check
        // below detects.
        Object before = page.getEntities();
        select(page.getParent(), R.id.default_entity_list_menu_option_refresh);
        Wait.until("entities listed again", () -> page.getEntities() != before && !page.getEntities().isEmpty());
        String renewed = SCMApplication.getSession().sessionID;
        // A new session id shows that the app logged in again on its own before retrying the
        // refresh.
        assertNotEquals(id, renewed);
        assertTrue(server.isSessionValid(renewed));
    }

    @Test
    public void helpOpensOnlineHelpForThisVersion() {
        SecurityCenterMobileApp app = launch();
        select(app, R.id.menuitem_help);
        Intent help = nextStarted(app);
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // The help address fixed for this app version.
        assertEquals("http://help.vendor.example/product/android/5.2/en/", help.getDataString());
    }

    @Test
    public void devModePasswordTurnsDevModeOnUntilCleared() {
        // The controller is kept so a resume can refresh the dev mode indicator.
        ActivityController<SecurityCenterMobileApp> launcher = launcher();
        SecurityCenterMobileApp app = launcher.get();
        LoginOptionsPage options = options(app);
        // A wrong password leaves dev mode off; long-pressing a different label with the right
        // password then turns it on.
        devModePassword(options, R.id.options_version_summary, "wrong");
        assertFalse(ApplicationConfigurationManager.IsDevMode());
        devModePassword(options, R.id.label_copyright, "DEV_MODE_PASSWORD");
        press(dialogSaying("DevMode now ON"), DialogInterface.BUTTON_POSITIVE);
        // The resume makes the launcher show its dev mode layout.
        launcher.pause().resume();
        View devMode = app.findViewById(R.id.layout_devmode);
        assertEquals(View.VISIBLE, devMode.getVisibility());
        // Tapping the dev mode icon opens a dialog that shows the test help address; pressing OK
        // there turns dev mode off and hides the layout.
        app.findViewById(R.id.image_devmode).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("http://help.vendor.example/producttest/android/5.2/en/",
                ((TextView) dialog.findViewById(R.id.onlinehelp_url)).getText().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(ApplicationConfigurationManager.IsDevMode());
        assertEquals(View.INVISIBLE, devMode.getVisibility());
    }

    // ------------------------------------------------------------------ helpers

    private static void devModePassword(LoginOptionsPage options, int label, String password) {
        // The long click opens the password dialog, which is the latest alert dialog.
        options.findViewById(label).performLongClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText(password);
        press(ask, DialogInterface.BUTTON_POSITIVE);
    }

    /** Logs in over HTTPS (the stand-in's self-signed certificate) and answers the certificate question with the button. */
    private SecurityCenterMobileApp answerCertificate(int button) {
        https = true;
        // Restarts the server with TLS on port 0, which lets the system pick a free port.
        server.stop();
        server = StandInServer.start(0, true);
        addServer("Stand-in", "admin", "admin");
        SecurityCenterMobileApp app = pressLogIn();
        AlertDialog d = dialogSaying(app.getString(R.string.MessageMobileSelfSignedCertificate));
        // The question must come with the self-signed certificate title.
        assertEquals(app.getString(R.string.LabelSelfSignedCertificate), String.valueOf(shadowOf(d).getTitle()));
        press(d, button);
        return app;
    }

    /**
     * The device's TLS stack: Android's SSLCertificateSocketFactory needs the platform's own OpenSSL provider,
     * which a JVM lacks, so this plays it with the JVM's TLS and its default trust store.
     */
    @Implements(SSLCertificateSocketFactory.class)
    public static class DeviceTls {
        @Implementation
        public static org.apache.http.conn.ssl.SSLSocketFactory getHttpSocketFactory(int timeout, SSLSessionCache cache) {
            // Timeout and session cache are ignored; the JVM's default factory is returned.
            return org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory();
        }
    }

    private static EntityListPage listed(EntityListPage page) {
        // Waits until the list has loaded at least one entity.
        Wait.until("entities listed", () -> page.getEntities() != null && !page.getEntities().isEmpty());
        return page;
    }

    private EntityListPage serverList(SecurityCenterMobileApp app) {
        app.findViewById(R.id.main_server_text).performClick();
        EntityListPage list = Robolectric.buildActivity(EntityListPage.class, nextStarted(app)).setup().get();
        // Waits until the list view has a row for every entity, so rows can then be found by name.
        Wait.until("servers listed", () -> list.getListView().getChildCount() == list.getEntities().size()
                && !list.getEntities().isEmpty());
        return list;
    }
}
