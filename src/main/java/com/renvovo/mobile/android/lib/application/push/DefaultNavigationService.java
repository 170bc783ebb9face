package com.renvovo.mobile.android.lib.application.push;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.renvovo.mobile.android.lib.SCMApplication;
import com.renvovo.mobile.android.lib.activity.SecurityCenterMobileApp;
import com.renvovo.mobile.android.lib.activity.TabHomePage;

/**
 * Service object that delegates push-disable notification navigation logic
 */
public class DefaultNavigationService extends Service
{
   /** The id of notifications that this service should notify the OS about - for clearing */
   public static final int                 PUSH_DISABLED_NOTIFICATION_ID   = 2;
   public static final int                 LOGIN_REQUIRED_NOTIFICATION_ID  = 3;

   /**
    * Extra key under which ReregistrationThread puts the id of the notification that starts this
    * service.
    */
   public static final String              REQUEST_CODE                    = "REQUEST_CODE";

   /*
    * ==========================================================================
    * Service
    * ==========================================================================
    */
   @Override
   public IBinder onBind(Intent intent)
   {
      return null;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
   }

   @Override
   @SuppressWarnings("UseValueOf")
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // Android numbers start requests from 1, so only the first request navigates; every request
      // still ends with stopSelf.
      if (startId < 2) // only start the activity on the first start
      {
         doPushDisabledNavigation();
      }

      stopSelf();
      // stopSelf has already been called, so this return value does not keep the service running.
      return START_STICKY_COMPATIBILITY;
   }

   public void doPushDisabledNavigation()
   {
      // if they are logged in already, then go to the tab home page, otherwise go to the login page
      Boolean hasTabHomePage = (Boolean) SCMApplication.getInstance().getValue("com.renvovo.mobile.android.lib.activity.TabHomePage.TAB_HOMEPAGE_ACTIVE");
      // A missing flag counts as not logged in, and so does a null session even when the flag is
      // true.
      if (hasTabHomePage != null && hasTabHomePage.booleanValue() && SCMApplication.getSession() != null)
      {
         Intent i = new Intent(this, TabHomePage.class);
         // CLEAR_TOP with SINGLE_TOP reuses an existing TabHomePage instead of stacking a new one;
         // NEW_TASK is needed to start an activity from a Service.
         i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
         startActivity(i);
      }
      else
      {
         Intent i = new Intent(this, SecurityCenterMobileApp.class);
         i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
         startActivity(i);
      }

      // clear the push-disabled and login-required notifications
      NotificationManager nm = (NotificationManager) SCMApplication.getContext().getSystemService(NOTIFICATION_SERVICE);
      // Both notifications open this service, so both are cleared whichever one was tapped.
      nm.cancel(PUSH_DISABLED_NOTIFICATION_ID);
      nm.cancel(LOGIN_REQUIRED_NOTIFICATION_ID);
   }
}
