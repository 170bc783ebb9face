/*
 * Reports usage events such as button clicks, menu choices, REST calls and configuration changes
 * to Google Analytics from a background thread of its own. Initialize must run first. It loads the
 * persisted opt-in flag and creates the tracker map, and it starts the looper thread only when a
 * GoogleAnalytics instance is obtained. Each reporting method checks that thread and the enabled
 * flag, then posts a Runnable that calls TrackEvent on the looper thread. Tracker creation and hit
 * sending therefore never run on the caller's thread.
 */
package com.renvovo.mobile.android.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.renvovo.mobile.android.lib.framework.rest.RestCommand;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

public class Analytics {
    /**
     * Every shown call to TrackEvent passes this id, so the tracker map ends up with one entry.
     */
    private static final String       TRACKINGID                  = "UA-00000000-0";
    private static final String       SHAREDPREFS_NAME_ANALYTICS  = "com.renvovo.mobile.android.lib.application.ANALYTICS";
    private static final String       SHAREDPREFS_VALUE_ANALYTICS = "enabled";

    private static GoogleAnalytics    m_analytics;
    /**
     * Opt-in flag: defaults to true when nothing is stored, and SetEnabled keeps it in step with
     * the stored preference.
     */
    private static boolean            m_enabled;
    /**
     * Touched only inside TrackEvent, which runs only from Runnables on the looper thread, so this
     * map is used by a single thread.
     */
    private static HashMap<String, Tracker> m_trackers;
    /**
     * Stays null when GoogleAnalytics could not be obtained; every posting method checks it, so
     * events are then dropped without error.
     */
    private static LooperThread       m_looper;

    public static void Initialize( Context ctx ) {
        SharedPreferences   preferences = ctx.getSharedPreferences( Analytics.SHAREDPREFS_NAME_ANALYTICS, Context.MODE_PRIVATE );
        m_enabled       = preferences.getBoolean( Analytics.SHAREDPREFS_VALUE_ANALYTICS, true );
        m_trackers      = new HashMap<String, Tracker>();
        // Failures here are swallowed so the app keeps running with no looper and therefore no
        // events sent.
        try {
            m_analytics = GoogleAnalytics.getInstance( ctx );
        } catch ( Exception e ) {
            m_analytics = null;
        }
        if ( m_analytics != null ) {
            m_looper = new LooperThread();
            m_looper.start();
        }
    }

    /**
     * Thread with its own Looper; its handler runs posted Runnables one at a time, so events are
     * sent in the order they were posted.
     */
    private static class LooperThread extends Thread {
        private CountDownLatch m_startEvent;
        private Handler        m_handler;

        public LooperThread() {
            m_startEvent = new CountDownLatch( 1 );
        }

        @Override
        public void run() {
            Looper.prepare();
            // Created after Looper.prepare so the Handler binds to this thread's looper instead of
            // the caller's.
            m_handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    try {
                        // Handler.post stores the Runnable as the message callback, so getCallback
                        // returns it; exceptions are discarded so one failed hit does not end the
                        // loop.
                        msg.getCallback().run();
                    }
                    catch ( Exception e ) { }
                }
            };
            // Released only after m_handler exists, which lets start() return with a usable
            // handler.
            m_startEvent.countDown();
            Looper.loop();
        }

        @Override
        public synchronized void start() {
            super.start();
            try {
                // Blocks the caller until run() has built the handler; without this wait, a Post
                // right after start could find m_handler still null.
                m_startEvent.await();
            } catch (InterruptedException e) {
                throw new RuntimeException( e );
            }
        }

        public void Post( Runnable msg ) {
            m_handler.post( msg );
        }
    }

    public static void SetEnabled( Context ctx, final boolean isEnabled ) {
        // Acts only on a real change, so repeating the current value neither writes preferences
        // nor reports an event.
        if ( isEnabled != m_enabled ) {
            m_enabled       = isEnabled;
            SharedPreferences   preferences = ctx.getSharedPreferences( Analytics.SHAREDPREFS_NAME_ANALYTICS, Context.MODE_PRIVATE );
            SharedPreferences.Editor    editor = preferences.edit();
            editor.putBoolean( Analytics.SHAREDPREFS_VALUE_ANALYTICS, isEnabled );
            editor.commit();
            if ( m_looper != null ) {
                // Posted even when isEnabled is false, so turning analytics off is itself
                // reported; disabling gives the label "true to false".
                m_looper.Post( new Runnable() {
                    public void run() {
                        TrackEvent( TRACKINGID, "ConfigurationChange", "AllowAnalytics", Boolean.toString( !isEnabled ) + " to " + Boolean.toString( isEnabled ) );
                    }
                });
            }
        }
    }

    public static boolean IsEnabled() {
        return m_enabled;
    }

    public static void OnButtonClick( final String buttonName ) {
        if ( m_looper != null && m_enabled ) {
            m_looper.Post(new Runnable() {
                public void run() {
                    TrackEvent( TRACKINGID, "ButtonClick", buttonName, "" );
                }
            });
        }
    }

    public static void OnOptionMenuSelection( final String menuName ) {
        if ( m_looper != null && m_enabled ) {
            m_looper.Post(new Runnable() {
                public void run() {
                    TrackEvent( TRACKINGID, "MenuSelection", menuName, "" );
                }
            });
        }
    }

    public static void OnRestExecute( RestCommand restCommand ) {
        // Computed on the caller's thread so the Runnable captures only the name; a command of
        // class FooCommand is reported with action "FooCommand".
        final String    className = restCommand.getClass().getSimpleName();
        if ( m_looper != null && m_enabled ) {
            m_looper.Post(new Runnable() {
                public void run() {
                    TrackEvent( TRACKINGID, "RestCall", className, "" );
                }
            });
        }
    }

    public static void ConfigurationChange( final String configName, final String oldValue, final String newValue ) {
        if ( m_looper != null && m_enabled ) {
            m_looper.Post(new Runnable() {
                public void run() {
                    TrackEvent( TRACKINGID, "ConfigurationChange", configName, oldValue + " to " + newValue );
                }
            });
        }
    }

    private static void TrackEvent( String trackingId, String category, String action, String label ) {
        Tracker   eventTracker;
        // Creates a tracker on first use of an id and reuses it for every later event with that
        // id.
        if ( m_trackers.containsKey( trackingId ) ) {
            eventTracker = m_trackers.get( trackingId );
        } else {
            eventTracker = m_analytics.newTracker( trackingId );
            // Makes the tracker send hits over HTTPS.
            eventTracker.setUseSecure(true);
            m_trackers.put( trackingId, eventTracker );
        }
        Log.d( "RenvovoAnalytics", "TrackEvent: " + category+ " " + action + " " + label );
        eventTracker.send( new HitBuilders.EventBuilder().setCategory( category )
                                                         .setAction( action )
                                                         .setLabel( label )
                                                         .build() );
    }
}
