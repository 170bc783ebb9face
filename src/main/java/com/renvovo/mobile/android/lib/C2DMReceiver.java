/*
 * Handles C2DM push callbacks. Registration, unregistration and error callbacks are passed on to
 * PushManager, and each incoming message becomes a status-bar alarm notification. onMessage parses
 * the "payload" extra with RestResponseXMLPuller.parsePush to read a name and a badge count, and
 * keeps resource-string defaults when parsing fails. It then posts the notification under a fixed
 * id and broadcasts a request to refresh the alarm list.
 */
package com.renvovo.mobile.android.lib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import com.renvovo.mobile.android.lib.application.push.PushManager;
import com.renvovo.mobile.android.lib.application.push.PushNavigationService;
import com.renvovo.mobile.android.lib.framework.rest.RestException;
import com.renvovo.mobile.android.lib.xml.rest.RestResponseXMLPuller;
import com.google.android.c2dm.C2DMBaseReceiver;

import java.util.Map;

public class C2DMReceiver extends C2DMBaseReceiver {
    public C2DMReceiver( ) {
        super( "YOUR_C2DM_SENDER_ID" );
    }

    @Override
    public void onRegistered(Context context, String registrationId) {
        Log.w( "C2DMReceiver-onRegistered", registrationId);

        PushManager.notifyOfRegistrationCallback( registrationId );
    }

    @Override
    public void onUnregistered(Context context) {
        Log.w( "C2DMReceiver-onUnregistered", "got here!");

        PushManager.notifyOfUnregistrationCallback();
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.w( "C2DMReceiver-onError", errorId );

        // PushManager receives the C2DM error id wrapped in a RestException.
        PushManager.notifyOfRegistrationCallbackError( new RestException( errorId ) );
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        String   str_payload;
        // The empty-string fallback is used only for logging; the parser below reads the extra
        // again and can still get null, and if it throws, the defaults stay.
        if (intent.getStringExtra("payload") != null) {
            str_payload = intent.getStringExtra("payload");
        } else {
            str_payload = "";
        }

        Log.w( "C2DMReceiver", str_payload );

        // Use NotificationManager to show the message
        final NotificationManager mNM = (NotificationManager) getSystemService( NOTIFICATION_SERVICE );
        Resources res = context.getResources();
        // Set the icon, scrolling text and timestamp
        int icon = R.drawable.ic_alarm_32;
        CharSequence tickerText = res.getString( R.string.LabelAlarm );
        long when = System.currentTimeMillis();
        Notification notification = new Notification( icon, tickerText, when );
        CharSequence contentTitle = res.getString( R.string.TitleUnacknowledgedAlarms );
        // Stays empty unless the payload carries a badge.
        CharSequence contentText = "";
        // Plays the default notification sound when the notification is posted.
        notification.defaults = Notification.DEFAULT_SOUND;

        String xml = intent.getStringExtra("payload");
        try {
            // Example: name "Door 3" with badge "2" gives the title "Door 3" and the text "2 "
            // followed by the unacknowledged-alarms title string.
            Map<String, String> parserResult = RestResponseXMLPuller.parsePush( xml );
            if ( parserResult.get( "name" ) != null ) {
                contentTitle = parserResult.get( "name" );
            }
            if ( parserResult.get( "badge" ) != null ) {
                contentText = parserResult.get( "badge" ) + " " + res.getString( R.string.TitleUnacknowledgedAlarms );
            }

        } catch ( Exception e ) {
            // the default title and text are used
        }

        // The PendingIntent to open the navigation service if the user selects this notification
        Intent navigationServiceIntent = new Intent( this, PushNavigationService.class );
        navigationServiceIntent.putExtra( "REQUEST_CODE", 1 );
        // With request code 0 and flags 0, an existing matching PendingIntent is returned
        // unchanged, and extras do not count toward that match.
        PendingIntent contentIntent = PendingIntent.getService( this, 0, navigationServiceIntent, 0 );
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

        // The fixed id makes each push replace the previous notification instead of adding
        // another.
        mNM.notify( PushNavigationService.ALARM_NOTIFICATION_ID, notification );

        // Update the list of alarm
        sendBroadcast(new Intent("com.renvovo.mobile.android.lib.application.push.PushManager.BROADCAST_REFRESH_ALARMS"));
    }
}
