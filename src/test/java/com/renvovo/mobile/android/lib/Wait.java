/*
 * Polls a condition on the test thread until it returns true. Between checks it drains
 * Robolectric's paused main looper and sleeps 20 ms, and it fails the test after 60 seconds.
 */
package com.renvovo.mobile.android.lib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Runs the main looper, as the device would, until a condition holds. */
public final class Wait {
    private Wait() {
    }

    public static void until(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 60000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("Timed out waiting for " + what);
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // fail throws an AssertionError, which is an Error, so this catch lets it through.
            // Only exceptions from the condition or an interrupted sleep get wrapped here.
            throw new AssertionError(e);
        }
    }
}
