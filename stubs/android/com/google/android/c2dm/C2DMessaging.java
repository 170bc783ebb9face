/*
 * Stand-in for the push-messaging (C2DM/GCM) client library's registration helper. No package
 * registry reachable from this build serves that library, and no push service is reachable
 * either, so registration is answered on the device: the app's own receiver service is sent the
 * result directly.
 */
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * Registers and unregisters for push messages.
 */
public class C2DMessaging {

    /**
     * Sends the app's receiver service a registration intent carrying an id made here.
     */
    public static void register(Context context, String senderId) {
        Intent intent = newRegistrationIntent(context);
        intent.putExtra(C2DMBaseReceiver.EXTRA_REGISTRATION_ID, "local-" + UUID.randomUUID().toString());
        context.startService(intent);
    }

    /**
     * Sends the app's receiver service an unregistration intent.
     */
    public static void unregister(Context context) {
        Intent intent = newRegistrationIntent(context);
        intent.putExtra(C2DMBaseReceiver.EXTRA_UNREGISTERED, context.getPackageName());
        context.startService(intent);
    }

    /**
     * The receiver service is found by the REGISTRATION action within the app's own package.
     */
    private static Intent newRegistrationIntent(Context context) {
        Intent intent = new Intent(C2DMBaseReceiver.REGISTRATION_ACTION);
        intent.setPackage(context.getPackageName());
        return intent;
    }
}
