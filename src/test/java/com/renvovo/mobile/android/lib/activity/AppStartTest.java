/*
 * Starts the app as the launcher would and checks that its launch activity shows a splash before
 * the login screen. Once the login screen is up, it checks the options button, the server button
 * text and the version flag in preferences.
 */
package com.renvovo.mobile.android.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;

import com.renvovo.mobile.android.lib.R;
import com.renvovo.mobile.android.lib.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsSplashThenLoginScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent must resolve to this activity, or the rest of the test would drive
        // the wrong screen.
        assertEquals(SecurityCenterMobileApp.class.getName(), launch.getComponent().getClassName());

        ActivityController<SecurityCenterMobileApp> controller = Robolectric.buildActivity(SecurityCenterMobileApp.class, launch).create();
        final SecurityCenterMobileApp activity = controller.get();
        // After create alone, before start and resume, the login button does not exist yet.
        assertNull("splash first", activity.findViewById(R.id.main_login_button));
        controller.start().resume().visible();
        // The login screen appears only after resume and queued main-looper work, so Wait polls
        // while draining the looper.
        Wait.until("login screen", () -> activity.findViewById(R.id.main_login_button) != null);

        assertNotNull(activity.findViewById(R.id.main_options_button));
        Button server = activity.findViewById(R.id.main_server_text);
        assertEquals(app.getString(R.string.TitleAddNewMobileServer), server.getText().toString());
        // The preferences file is named after the activity's fully qualified class name, and after
        // startup its VERSION_FLAG key must hold the version string.
        assertEquals("5.2.1", app.getSharedPreferences("com.renvovo.mobile.android.activity.SecurityCenterMobileApp.VERSION_FLAG", 0)
                .getString("VERSION_FLAG", null));
    }
}
