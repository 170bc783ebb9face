package com.renvovo.mobile.android.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.renvovo.mobile.android.lib.SCMApplication;
import com.renvovo.mobile.android.lib.StandInTest;

import org.junit.Test;

public class LoginTest extends StandInTest {

    @Test
    public void loginOpensHomeTabsWithSession() {
        TabHomePage home = logIn("admin", "admin");
        assertTrue(server.isSessionValid(SCMApplication.getSession().sessionID));
        for (String tab : new String[] { "entities", "alarms", "favorites", "options" }) {
            assertNotNull(tab, shadowOf(home.getTabHost()).getSpecByTag(tab));
        }
        assertEquals("127.0.0.1", home.getTitle().toString());
    }
}
