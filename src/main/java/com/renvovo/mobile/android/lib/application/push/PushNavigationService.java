package com.renvovo.mobile.android.lib.application.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.renvovo.mobile.android.lib.SCMApplication;
import com.renvovo.mobile.android.lib.activity.SecurityCenterMobileApp;
import com.renvovo.mobile.android.lib.activity.TabHomePage;

/**
 * Service object that delegates push navigation logic
 */
public class PushNavigationService extends Service
{
   /** The id of notifications that this service should notify the OS about - for clearing */
   public static final int    ALARM_NOTIFICATION_ID = 1;

   /**
    * Extra whose value is its own name, passed to the login page only when it is opened from a
    * push.
    */
   public static final String PUSH_INTENT           = "com.renvovo.mobile.android.lib.application.push.PushNavigationService.PUSH_INTENT";

   public static final String REQUEST_CODE          = "REQUEST_CODE";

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
      // Android numbers start requests from 1; later requests only stop the service.
      if (startId < 2) // only start the activity on the first start
      {
         doPushAlarmNavigation();
      }

      stopSelf();
      return START_STICKY_COMPATIBILITY;
   }

   public void doPushAlarmNavigation()
   {
      // if they are logged in already, then go to the alarms tab of the home page, otherwise go to the login page
      Boolean hasTabHomePage = (Boolean) SCMApplication.getInstance().getValue("com.renvovo.mobile.android.lib.activity.TabHomePage.TAB_HOMEPAGE_ACTIVE");
      // A null flag or a null session sends the user to the login page.
      if (hasTabHomePage != null && hasTabHomePage.booleanValue() && SCMApplication.getSession() != null)
      {
         Intent i = new Intent(this, TabHomePage.class);
         // CLEAR_TOP with SINGLE_TOP reuses an existing TabHomePage; NEW_TASK is needed when
         // starting from a Service.
         i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
         i.putExtra("com.renvovo.mobile.android.lib.activity.TabHomePage.TAB_NUMBER", TabHomePage.ALARMS_TAB);
         startActivity(i);
      }
      else
      {
         Intent i = new Intent(this, SecurityCenterMobileApp.class);
         i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
         i.putExtra(PUSH_INTENT, PUSH_INTENT);
         startActivity(i);
      }
   }

}
