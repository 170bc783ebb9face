/*
 * PushManager turns the asynchronous C2DM/GCM register and unregister callbacks into one blocking
 * call. doRegistrationChange takes registerLock, resets the shared volatile flags, starts the
 * request and polls until a notifyOf method reports back, a cancel arrives or the timeout passes.
 * A registration callback stores its token in private shared preferences under the key named by
 * registerCallbackIdentifier. If no request is pending, it starts a background
 * ReregistrationThread instead. Errors from a callback, a cancel or the timeout are rethrown as
 * RestException once the shared state is reset.
 */
package com.renvovo.mobile.android.lib.application.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;

import com.renvovo.mobile.android.lib.R;
import com.renvovo.mobile.android.lib.SCMApplication;
import com.renvovo.mobile.android.lib.application.Debug;
import com.renvovo.mobile.android.lib.framework.rest.RestErrorCodes;
import com.renvovo.mobile.android.lib.framework.rest.RestException;
import com.google.android.c2dm.C2DMessaging;

/**
 * Wrapper for C2DM/GCM handling
 */
public class PushManager
{
   public static final String              BROADCAST_REFRESH_ALARMS            = "com.renvovo.mobile.android.lib.application.push.PushManager.BROADCAST_REFRESH_ALARMS";

   /**
    * verifyAPILevel rejects any device whose SDK_INT is below this value.
    */
   private static final int                Build_VERSION_CODES_FROYO           = 8;                                                                    // Current API Level for Froyo
   private static final String             C2DM_SENDER_ID                      = "push.sender@mail.example";
   private static final String             PUSH_PREFS                          = "com.renvovo.mobile.android.application.push.PushManager.PUSH_PREFS";
   /**
    * Preference keys double as values of registerCallbackIdentifier, so the pending request
    * decides which key a returned token is stored under.
    */
   private static final String             C2DM_REGISTRATION_ID                = "C2DM_REGISTRATION_ID";
   private static final String             GCM_SENDER_ID                       = "YOUR_GCM_SENDER_ID";
   public static final String              GCM_PROJECT_ID                      = "YOUR_GCM_PROJECT_ID";
   private static final String             GCM_REGISTRATION_ID                 = "GCM_REGISTRATION_ID";
   /**
    * Sentinel meaning no request is pending; notifyOfRegistrationCallback compares against it with
    * equals.
    */
   private static final String             UNDEFINED_REGISTRATION_ID           = "UNDEFINED_REGISTRATION_ID";

   /**
    * Milliseconds, measured from the timeoutStart taken before the register or unregister call.
    */
   private static final long               REGISTRATION_TIMEOUT                = 10000;

   private static Object                   registerLock                        = new Object();                                                         // locking mechanism for synchronization
   /**
    * Volatile so that writes made by the notify methods on other threads are seen by the polling
    * loop in waitForCallback.
    */
   private static volatile String          registerCallbackIdentifier          = UNDEFINED_REGISTRATION_ID;
   private static volatile boolean         registerCallbackReceived            = false;
   private static volatile boolean         registerCancelReceived              = false;
   private static volatile Exception       registerErrorReceived               = null;

   /**
    * Register with or unregister from the Google mobile server message transfer and wait for the callback
    * 
    * @param c
    * @throws RestException
    */
   public static void doRegistrationChange(Context c, boolean register, boolean doC2DMFirst) throws RestException
   {
      // Checked before the lock is taken, so an unsupported device fails at once without waiting.
      verifyAPILevel();

      synchronized (registerLock) // both exiting the login page + reregistration thread need this - or they might trample each other
      {
         Exception registerError = null;

         // Clears a cancel or error left from an earlier run; a stale cancel flag would otherwise
         // end the next wait immediately.
         registerErrorReceived = null;
         registerCancelReceived = false;

         long timeoutStart = System.currentTimeMillis();
         if (register)
         {
            String firstRegistrationId = GCM_REGISTRATION_ID;
            String firstSenderId = GCM_SENDER_ID;
            // When debug mode, debug activity and the C2DM-first debug option are all set, C2DM
            // goes first whatever doC2DMFirst says.
            if ((Debug.isDebugMode() && Debug.isActive() && Debug.isAttemptC2DMTokenRetrievalFirst()) ? true : doC2DMFirst)
            {
               firstRegistrationId = C2DM_REGISTRATION_ID;
               firstSenderId = C2DM_SENDER_ID;
            }

            // Both fields are set before register is called. A fast callback that still saw the
            // undefined identifier would start a reregistration thread instead of storing its
            // token.
            registerCallbackReceived = false;
            registerCallbackIdentifier = firstRegistrationId;
            C2DMessaging.register(c, firstSenderId);

            // On return, a callback has arrived, a cancel was received, or the timeout stored an
            // error in registerErrorReceived.
            waitForCallback(timeoutStart, REGISTRATION_TIMEOUT);

            // grab the error, if any
            registerError = registerErrorReceived;

            // support for debug features
            if (Debug.isDebugMode() && Debug.isActive())
            {
               SharedPreferences settings = SCMApplication.getContext().getSharedPreferences(PUSH_PREFS, Context.MODE_PRIVATE);
               SharedPreferences.Editor editor = settings.edit();

               if (Debug.isDenyGCMTokenRetrieval())
               {
                  editor.putString(GCM_REGISTRATION_ID, null);
                  // Reference comparison works because firstRegistrationId only ever holds one of
                  // the two constants. For example, denying GCM while GCM went first clears the
                  // stored token and fails the call even if a token arrived.
                  if (firstRegistrationId == GCM_REGISTRATION_ID)
                  {
                     registerError = new RestException("GCM token retrieval suppressed by debug functionality");
                  }
               }

               if (Debug.isDenyC2DMTokenRetrieval())
               {
                  editor.putString(C2DM_REGISTRATION_ID, null);
                  if (firstRegistrationId == C2DM_REGISTRATION_ID)
                  {
                     registerError = new RestException("C2DM token retrieval suppressed by debug functionality");
                  }
               }

               // Writes both debug removals in one commit.
               editor.commit();
            }

         }
         else
         {
            // Tokens are removed before unregistering, so they are gone even if the unregister
            // callback times out.
            clearTokens(); // clear the tokens if we are unsubscribing (also does commit)
            registerCallbackReceived = false;
            C2DMessaging.unregister(c);
            waitForCallback(timeoutStart, REGISTRATION_TIMEOUT);
         }

         // Reset so that any later callback with no request pending takes the reregistration path.
         registerCallbackIdentifier = UNDEFINED_REGISTRATION_ID;
         registerCallbackReceived = false;
         registerErrorReceived = null;

         // A RestException is rethrown as is; any other error is wrapped in a new RestException.
         if (registerError != null)
         {
            if (registerError instanceof RestException)
            {
               throw (RestException) registerError;
            }

            throw new RestException(registerError);
         }
      }
   }

   // polls until a callback or cancel arrives, or the timeout elapses
   private static void waitForCallback(long timeoutStart, long timeoutLength)
   {
      // Polls every 100 ms; an interrupted sleep is ignored and the loop simply checks again.
      while (!registerCallbackReceived && !registerCancelReceived)
      {
         try
         {
            Thread.sleep(100);
         }
         catch (InterruptedException e)
         {
         }
         // Strictly greater than, so with a start of 0 the loop gives up at the first check after
         // 10000 ms have passed, for example at about 10100 ms.
         if (System.currentTimeMillis() - timeoutStart > timeoutLength)
         {
            Resources res = SCMApplication.getContext().getResources();
            registerErrorReceived = new RestException(RestErrorCodes.NETWORK_ERROR, res.getString(R.string.MessagePushRegistrationTimeout));
            break;
         }
      }
   }

   public static void verifyAPILevel() throws RestException
   {
      // check that the API supports push first
      if (android.os.Build.VERSION.SDK_INT < Build_VERSION_CODES_FROYO)
      {
         Resources res = SCMApplication.getContext().getResources();
         throw new RestException(RestErrorCodes.INTERNAL_ERROR, res.getString(R.string.MessagePushNotSupported));
      }
   }

   /**
    * Call this method to notify when the registration is completed.
    * 
    * @param registrationId
    */
   public static synchronized void notifyOfRegistrationCallback(String registrationId)
   {
      // Static synchronized locks the class rather than registerLock, so a callback is never
      // blocked behind a waiting doRegistrationChange.
      if (!registerCallbackReceived) // covers retry callback case
      {
         // no registration is pending, so re-register in the background
         if (registerCallbackIdentifier.equals(UNDEFINED_REGISTRATION_ID))
         {
            new Thread(new ReregistrationThread()).start();
         }
         else
         {
            SharedPreferences settings = SCMApplication.getContext().getSharedPreferences(PUSH_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // With C2DM first, the token lands under C2DM_REGISTRATION_ID; otherwise it lands
            // under GCM_REGISTRATION_ID.
            editor.putString(registerCallbackIdentifier, registrationId);
            editor.commit();
            registerCallbackReceived = true;
         }
      }
   }

   public static void notifyOfRegistrationCallbackError(Exception e)
   {
      // Only the first error or callback counts; later ones are dropped until doRegistrationChange
      // resets the flag.
      if (!registerCallbackReceived) // covers multiple callback case
      {
         registerErrorReceived = e;
         registerCallbackReceived = true;
      }
   }

   public static void notifyOfUnregistrationCallback()
   {
      if (!registerCallbackReceived) // covers multiple callback case
      {
         registerCallbackReceived = true;
      }
   }

   /**
    * A cancel ends the wait on the next poll, and its exception becomes the error the waiting call
    * throws.
    */
   public static void notifyOfRegistrationCancel(RestException e)
   {
      registerCancelReceived = true;
      registerErrorReceived = e;
   }

   /**
    * registrationId is removed when unregister is called
    * 
    * @return
    */
   public static String getC2DMRegistrationId()
   {
      // Returns null when no token was stored or after clearTokens has run.
      SharedPreferences settings = SCMApplication.getContext().getSharedPreferences(PUSH_PREFS, Context.MODE_PRIVATE);
      return settings.getString(C2DM_REGISTRATION_ID, null);
   }

   public static String getGCMRegistrationId()
   {
      SharedPreferences settings = SCMApplication.getContext().getSharedPreferences(PUSH_PREFS, Context.MODE_PRIVATE);
      return settings.getString(GCM_REGISTRATION_ID, null);
   }

   /**
    * Used before unregistering and by the reregistration path, so neither key survives a failed
    * new registration.
    */
   public static void clearTokens()
   {
      SharedPreferences settings = SCMApplication.getContext().getSharedPreferences(PUSH_PREFS, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.remove(C2DM_REGISTRATION_ID);
      editor.remove(GCM_REGISTRATION_ID);
      editor.commit();
   }
}
