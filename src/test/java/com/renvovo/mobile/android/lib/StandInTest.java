package com.renvovo.mobile.android.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import com.renvovo.mobile.android.lib.activity.EntityListPage;
import com.renvovo.mobile.android.lib.activity.LoginOptionsPage;
import com.renvovo.mobile.android.lib.activity.SecurityCenterMobileApp;
import com.renvovo.mobile.android.lib.activity.TabHomePage;
import com.renvovo.mobile.android.lib.framework.list.ListItem;
import com.renvovo.mobile.android.lib.framework.util.EnvironmentUtilities;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * Base of the tests that run the app against the stand-in server: the server runs on 127.0.0.1,
 * and the app reaches it only through a server configuration entered as a user would. Where
 * Robolectric's host falls short of a device, the helpers below play the host's part, and no more.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    protected StandInServer server;
    private static Object noSandbox;

    /** Whether the stand-in serves HTTPS with its self-signed certificate. */
    protected boolean https() {
        return false;
    }

    @Before
    public void startServer() throws Exception {
        // A device always has its id; Robolectric leaves it unset. The JVM's PBE cipher takes an 8-byte salt.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0a1b2c3d");
        // A device has a browser that views http links.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("http");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);
        // Each test is a new app process on a device, but Robolectric keeps static fields: the app's cached answer goes.
        ReflectionHelpers.setStaticField(EnvironmentUtilities.class, "s_canLaunchMobileHelp", null);
        server = StandInServer.start(0, https());
        embedActivities();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Lets TabHost and ActivityGroup embed activities through LocalActivityManager as on a device. On SDK 35
     * starting one asks the system package manager for the SDK sandbox package, which Robolectric's can't
     * answer (there is none). Robolectric's Activity shadow answers getParent(), and an ActivityGroup's
     * getCurrentActivity(), from fields of its own that stay null: they are set here as the framework sets
     * them, to the parent the activity is attached to and to the child its group's manager resumed last.
     */
    private static void embedActivities() {
        Context system = ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getActivityThread(), "getSystemContext");
        Object pm = ReflectionHelpers.getField(system.getPackageManager(), "mPM");
        if (pm != noSandbox) {
            noSandbox = Proxy.newProxyInstance(pm.getClass().getClassLoader(), pm.getClass().getInterfaces(), (proxy, m, args) -> {
                try {
                    return m.getName().equals("getSdkSandboxPackageName") ? null : m.invoke(pm, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            });
            ReflectionHelpers.setField(system.getPackageManager(), "mPM", noSandbox);
        }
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

    /** Restarts the stand-in with its site changed from one text to another. */
    protected void restartWithSite(String from, String to) throws IOException {
        server.stop();
        Path site = Files.createTempFile("site", ".xml");
        Files.writeString(site, Files.readString(Path.of("stubs/server/site.xml")).replace(from, to));
        System.setProperty("standin.site", site.toString());
        try {
            server = StandInServer.start(0, https());
        } finally {
            System.clearProperty("standin.site");
            Files.delete(site);
        }
    }

    /** Fills LoginOptionsPage's name, user and host fields as a user would. */
    protected static void fill(LoginOptionsPage page, String name, String user, String host) {
        ((EditText) page.findViewById(R.id.login_options_name)).setText(name);
        ((EditText) page.findViewById(R.id.login_options_username)).setText(user);
        ((EditText) page.findViewById(R.id.login_options_host)).setText(host);
    }

    /** Fills LoginOptionsPage's fields as a user would and saves; returns the page. */
    protected LoginOptionsPage addServer(String name, String user, String password) {
        LoginOptionsPage page = Robolectric.buildActivity(LoginOptionsPage.class).setup().get();
        fill(page, name, user, "127.0.0.1");
        ((EditText) page.findViewById(R.id.login_options_password)).setText(password);
        ((EditText) page.findViewById(R.id.login_options_port)).setText(String.valueOf(server.getPort()));
        ((CompoundButton) page.findViewById(R.id.options_https_button)).setChecked(https());
        page.findViewById(R.id.login_options_save).performClick();
        Wait.until("options saved", () -> page.isFinishing() || ShadowDialog.getLatestDialog() != null);
        return page;
    }

    /** Opens the launcher and waits for its login screen. */
    protected static ActivityController<SecurityCenterMobileApp> launcher() {
        ActivityController<SecurityCenterMobileApp> c = Robolectric.buildActivity(SecurityCenterMobileApp.class).setup();
        Wait.until("login screen", () -> c.get().findViewById(R.id.main_login_button) != null);
        return c;
    }

    protected static SecurityCenterMobileApp launch() {
        return launcher().get();
    }

    /** Opens the launcher and presses its login button; returns the launcher. */
    protected static SecurityCenterMobileApp pressLogIn() {
        SecurityCenterMobileApp app = launch();
        app.findViewById(R.id.main_login_button).performClick();
        return app;
    }

    /** Opens LoginOptionsPage from the launcher's options button. */
    protected static LoginOptionsPage options(SecurityCenterMobileApp app) {
        app.findViewById(R.id.main_options_button).performClick();
        return Robolectric.buildActivity(LoginOptionsPage.class, nextStarted(app)).setup().get();
    }

    /** Waits until the activity starts another one and returns that intent. */
    protected static Intent nextStarted(final Activity from) {
        final Intent[] next = new Intent[1];
        Wait.until("an activity started from " + from.getClass().getSimpleName(),
                () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Logs in from the launcher with the current server configuration and opens the home tabs. */
    protected static TabHomePage enter() {
        return Robolectric.buildActivity(TabHomePage.class, nextStarted(pressLogIn())).setup().get();
    }

    /** Saves a configuration for the user, logs in from the launcher and opens the home tabs. */
    protected TabHomePage logIn(String user, String password) {
        addServer("Stand-in", user, password);
        return enter();
    }

    /**
     * Selects a tab and returns the page it shows. Robolectric's TabHost only records tabs, so this plays its
     * part: starts the tab's content in the home's LocalActivityManager and shows its window in the tab
     * content, in place of the tab shown before.
     */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T openTab(TabHomePage home, String tag) {
        home.getTabHost().setCurrentTabByTag(tag);
        View shown = home.getLocalActivityManager().startActivity(tag,
                shadowOf(shadowOf(home.getTabHost()).getSpecByTag(tag)).getContentAsIntent()).getDecorView();
        ViewGroup content = home.findViewById(android.R.id.tabcontent);
        for (int i = 0; i < content.getChildCount(); i++) {
            content.getChildAt(i).setVisibility(View.GONE);
        }
        shown.setVisibility(View.VISIBLE);
        if (shown.getParent() == null) {
            content.addView(shown);
        }
        Activity tab = home.getLocalActivityManager().getActivity(tag);
        return (T) (tab instanceof ActivityGroup ? ((ActivityGroup) tab).getCurrentActivity() : tab);
    }

    /** The page now shown by the group this page is in. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T shown(Activity page) {
        return (T) ((ActivityGroup) page.getParent()).getCurrentActivity();
    }

    /** Logs in, then taps each name in turn down the Entities tab; the last one starts a page: returns its intent. */
    protected Intent openFromEntities(String... path) {
        EntityListPage page = openTab(logIn("admin", "admin"), "entities");
        for (String name : path) {
            tap(page, name);
            page = shown(page);
        }
        return nextStarted(page);
    }

    /** The back key on a page. */
    protected static void back(Activity page) {
        page.onBackPressed();
        handOnFinish(page);
    }

    /**
     * Robolectric's finish() only marks an activity finishing; on a device an embedded activity's finish()
     * goes to its parent's finishFromChild(), which is done here.
     */
    protected static void handOnFinish(Activity page) {
        if (page.isFinishing() && page.getParent() != null) {
            page.getParent().finishFromChild(page);
        }
    }

    /** The main texts of the page's rows. */
    protected static List<String> rows(EntityListPage page) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; page.getListAdapter() != null && i < page.getListAdapter().getCount(); i++) {
            texts.add(((ListItem) page.getListAdapter().getItem(i)).getMainText());
        }
        return texts;
    }

    /** Waits until the row is listed, scrolls it into view and returns it on screen. */
    private static View row(EntityListPage page, String text) {
        ListView list = page.getListView();
        int[] at = {-1};
        Wait.until("row " + text + " on screen", () -> {
            at[0] = rows(page).indexOf(text);
            if (at[0] >= 0 && (at[0] < list.getFirstVisiblePosition() || at[0] > list.getLastVisiblePosition())) {
                list.setSelection(at[0]);
            }
            return at[0] >= 0 && !list.isLayoutRequested() && at[0] >= list.getFirstVisiblePosition() && at[0] <= list.getLastVisiblePosition();
        });
        return list.getChildAt(at[0] - list.getFirstVisiblePosition());
    }

    /**
     * Touches the row as a finger would. Robolectric has no input pipeline: the touch goes to the list itself,
     * down, then up after the tap timeout (the paused looper's clock is moved on).
     */
    protected static void tap(EntityListPage page, String text) {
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
    protected static void longPress(EntityListPage page, String text, int title) {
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

    /** The activity's options menu as the device builds it: created, then prepared. */
    protected static RoboMenu menu(Activity activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Opens the options menu and selects the item, which must be shown enabled. */
    protected static void select(Activity activity, int id) {
        MenuItem item = menu(activity).findItem(id);
        assertTrue(item != null && item.isVisible() && item.isEnabled());
        activity.onOptionsItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until a dialog showing this message is the latest; returns it. */
    protected static AlertDialog dialogSaying(String message) {
        Wait.until("dialog \"" + message + "\"", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a dialog button; the dialog hands the click on through the main looper. */
    protected static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
