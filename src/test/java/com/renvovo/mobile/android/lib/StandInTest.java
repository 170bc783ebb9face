package com.renvovo.mobile.android.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.renvovo.mobile.android.lib.activity.LoginOptionsPage;
import com.renvovo.mobile.android.lib.activity.SecurityCenterMobileApp;
import com.renvovo.mobile.android.lib.activity.TabHomePage;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * Base of the tests that run the app against the stand-in server: the server runs on 127.0.0.1,
 * and the app reaches it only through a server configuration entered as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    protected StandInServer server;

    /** Whether the stand-in serves HTTPS with its self-signed certificate. */
    protected boolean https() {
        return false;
    }

    @Before
    public void startServer() {
        // A device always has its id; Robolectric leaves it unset. The JVM's PBE cipher takes an 8-byte salt.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0a1b2c3d");
        server = StandInServer.start(0, https());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Fills LoginOptionsPage's fields as a user would and saves; returns the page. */
    protected LoginOptionsPage addServer(String name, String user, String password) {
        LoginOptionsPage page = Robolectric.buildActivity(LoginOptionsPage.class).setup().get();
        ((EditText) page.findViewById(R.id.login_options_name)).setText(name);
        ((EditText) page.findViewById(R.id.login_options_username)).setText(user);
        ((EditText) page.findViewById(R.id.login_options_password)).setText(password);
        ((EditText) page.findViewById(R.id.login_options_host)).setText("127.0.0.1");
        ((EditText) page.findViewById(R.id.login_options_port)).setText(String.valueOf(server.getPort()));
        ((CompoundButton) page.findViewById(R.id.options_https_button)).setChecked(https());
        page.findViewById(R.id.login_options_save).performClick();
        Wait.until("options saved", () -> page.isFinishing() || ShadowDialog.getLatestDialog() != null);
        return page;
    }

    /** Opens the launcher and waits for its login screen. */
    protected SecurityCenterMobileApp launch() {
        final SecurityCenterMobileApp app = Robolectric.buildActivity(SecurityCenterMobileApp.class).setup().get();
        Wait.until("login screen", () -> app.findViewById(R.id.main_login_button) != null);
        return app;
    }

    /** Waits until the activity starts another one and returns that intent. */
    protected static Intent nextStarted(final Activity from) {
        final Intent[] next = new Intent[1];
        Wait.until("an activity started from " + from.getClass().getSimpleName(),
                () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Saves a configuration for the user, logs in from the launcher and opens the home tabs. */
    protected TabHomePage logIn(String user, String password) {
        addServer("Stand-in", user, password);
        SecurityCenterMobileApp app = launch();
        app.findViewById(R.id.main_login_button).performClick();
        Intent home = nextStarted(app);
        return Robolectric.buildActivity(TabHomePage.class, home).setup().get();
    }
}
