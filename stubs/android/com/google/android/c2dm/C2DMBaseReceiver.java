/*
 * Stand-in for the push-messaging (C2DM/GCM) client library's base receiver service. No package
 * registry reachable from this build serves that library, so this class is written from what the
 * app's own receiver uses: a (String senderId) constructor and four callbacks.
 */
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Service that receives registration and message intents and hands each one to a callback.
 */
public abstract class C2DMBaseReceiver extends IntentService {

    public static final String REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";

    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";

    public C2DMBaseReceiver(String senderId) {
        // The sender id only names the worker thread.
        super(senderId);
    }

    public abstract void onRegistered(Context context, String registrationId);

    public abstract void onUnregistered(Context context);

    public abstract void onError(Context context, String errorId);

    protected abstract void onMessage(Context context, Intent intent);

    /**
     * A registration intent goes to onError, onUnregistered or onRegistered, checked in that
     * order. A message intent goes to onMessage. Anything else is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (REGISTRATION_ACTION.equals(intent.getAction())) {
            String error = intent.getStringExtra(EXTRA_ERROR);
            String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
            if (error != null) {
                onError(this, error);
            } else if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
                onUnregistered(this);
            } else if (registrationId != null) {
                onRegistered(this, registrationId);
            }
        } else if (RECEIVE_ACTION.equals(intent.getAction())) {
            onMessage(this, intent);
        }
    }
}
