package com.renvovo.mobile.android.lib.application.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.renvovo.mobile.android.lib.R;
import com.renvovo.mobile.android.lib.SCMApplication;
import com.renvovo.mobile.android.lib.application.Debug;
import com.renvovo.mobile.android.lib.application.ServerConfiguration;
import com.renvovo.mobile.android.lib.application.ServerConfigurationManager;
import com.renvovo.mobile.android.lib.application.Session;
import com.renvovo.mobile.android.lib.application.rest.SetPushNotificationsCommand;
import com.renvovo.mobile.android.lib.framework.rest.RestException;

/**
 * Re-registers the push account for push notifications in the background
 */
public class ReregistrationThread implements Runnable
{
   @Override
   public void run()
   {
      // With no push account, nothing is cleared or registered.
      ServerConfiguration config = ServerConfigurationManager.getPushAccount();

      if (config != null)
      {
         // Clearing first makes the token checks in the catch reflect only this attempt.
         PushManager.clearTokens(); // kill any current tokens first

         try
         {
            // Blocks this thread up to the 10 s registration timeout, under PushManager's lock.
            PushManager.doRegistrationChange(SCMApplication.getContext(), true, shouldDoC2DMFirst(config));
         }
         catch (RestException e)
         {
            // if the needed token could not be retrieved, disable push for the account and notify the user
            boolean haveC2DM = !(PushManager.getC2DMRegistrationId() == null);
            boolean haveGCM = !(PushManager.getGCMRegistrationId() == null);
            boolean attemptedC2DM = shouldDoC2DMFirst(config);

            // Push is turned off only when the attempted service left no token; an error with a
            // token stored just ends the run.
            if ((attemptedC2DM && !haveC2DM) || (!attemptedC2DM && !haveGCM))
            {
               // Saves the account with push turned off.
               ServerConfiguration newConfig = config.copyWithNewPush(false);
               ServerConfigurationManager.putServerConfiguration(newConfig);

               postPushDisabledNotification();
            }

            return;
         }

         try
         {
            // Built from the stored configuration with empty strings for the other fields; no
            // login happens here.
            Session dummySession = new Session(config, "", "", "", true);
            if (Debug.isDebugMode() && Debug.isActive() && Debug.isDenyMobileServerNotification())
            {
               // Debug switch that forces the login-required path.
               throw new RestException("Ninjexception is never seen");
            }
            new SetPushNotificationsCommand(dummySession, true).executeCommand();
         }
         catch (RestException rex)
         {
            // a token was acquired, but it couldn't be sent to the mobile server - ask the user to login again
            postLoginRequiredNotification();
         }
      }
   }

   // C2DM is used first for servers with a known API version below 3.1
   private boolean shouldDoC2DMFirst(ServerConfiguration config)
   {
      int retrievedMajor = config.getServerAPIMajor();
      int retrievedMinor = config.getServerAPIMinor();
      // Examples: -1.x, 4.0 and 3.1 give false (GCM first); 3.0 and 2.9 give true (C2DM first).
      return !(retrievedMajor == -1 || (retrievedMajor > 3 || (retrievedMajor == 3 && retrievedMinor != 0)));
   }

   /**
    * Inform the user that a new token couldn't be retrieved, and push alarms are therefore disabled.
    */
   private void postPushDisabledNotification()
   {
      Context c = SCMApplication.getContext();
      NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
      Resources res = c.getResources();
      // build the notification
      int icon = R.drawable.ic_alarm_grey_32;
      CharSequence tickerText = res.getString(R.string.TitlePushAlarmsDisabled);
      long when = System.currentTimeMillis();
      Notification notification = new Notification(icon, tickerText, when);
      String contentTitle = res.getString(R.string.TitlePushAlarmsDisabled);
      String contentText = res.getString(R.string.MessagePushRegistrationIdExpired);
      notification.defaults = Notification.DEFAULT_SOUND;

      Intent notificationIntent = new Intent(c, DefaultNavigationService.class);
      // DefaultNavigationService cancels this same id when the notification is tapped.
      notificationIntent.putExtra(DefaultNavigationService.REQUEST_CODE, DefaultNavigationService.PUSH_DISABLED_NOTIFICATION_ID);
      PendingIntent contentIntent = PendingIntent.getService(c, 0, notificationIntent, 0);

      notification.setLatestEventInfo(SCMApplication.getContext(), contentTitle, contentText, contentIntent);
      nm.notify(DefaultNavigationService.PUSH_DISABLED_NOTIFICATION_ID, notification);
   }

   /**
    * Inform the user that a new token was retrieved, but it couldn't be sent to the mobile server, so a new login is needed to re-enable push.
    */
   private void postLoginRequiredNotification()
   {
      Context c = SCMApplication.getContext();
      NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
      Resources res = c.getResources();
      // build the notification
      int icon = R.drawable.ic_alarm_grey_32;
      CharSequence tickerText = res.getString(R.string.TitlePushAlarmsDisabled);
      long when = System.currentTimeMillis();
      Notification notification = new Notification(icon, tickerText, when);
      String contentTitle = res.getString(R.string.TitleLoginToReEnablePush);
      String contentText = res.getString(R.string.MessageLoginToReEnablePush);
      notification.defaults = Notification.DEFAULT_SOUND;

      Intent notificationIntent = new Intent(c, DefaultNavigationService.class);
      // DefaultNavigationService cancels this same id when the notification is tapped.
      notificationIntent.putExtra(DefaultNavigationService.REQUEST_CODE, DefaultNavigationService.LOGIN_REQUIRED_NOTIFICATION_ID);
      // Its own request code, so it does not reuse the push-disabled notification's intent and extras.
      PendingIntent contentIntent = PendingIntent.getService(c, DefaultNavigationService.LOGIN_REQUIRED_NOTIFICATION_ID, notificationIntent, 0);

      notification.setLatestEventInfo(SCMApplication.getContext(), contentTitle, contentText, contentIntent);
      nm.notify(DefaultNavigationService.LOGIN_REQUIRED_NOTIFICATION_ID, notification);
   }
}
