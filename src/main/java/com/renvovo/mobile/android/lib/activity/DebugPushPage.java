/*
 * Debug screen for push registration: four toggles mirror the Debug flags for token retrieval
 * order, denying GCM or C2DM tokens, and denying mobile server notification, and three labels show
 * the push account's server API version and the current GCM and C2DM tokens. The toggles are
 * loaded from Debug in onCreate and written back both when the button is pressed and in onPause.
 * Only the button also starts a ReregistrationThread, so changed flags take effect on push
 * registration right away instead of waiting for a later registration.
 */
package com.renvovo.mobile.android.lib.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renvovo.mobile.android.lib.R;
import com.renvovo.mobile.android.lib.application.Debug;
import com.renvovo.mobile.android.lib.application.ServerConfigurationManager;
import com.renvovo.mobile.android.lib.application.push.PushManager;
import com.renvovo.mobile.android.lib.application.push.ReregistrationThread;

public class DebugPushPage extends Activity {
    private ToggleButton mAttemptC2DMFirst;
    private ToggleButton mDenyGCM;
    private ToggleButton mDenyC2DM;
    private ToggleButton mDenyServer;
    private Button mFireEverything;
    private TextView     mServerAPI;
    private TextView     mGCMToken;
    private TextView     mC2DMToken;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setTitle("Secret push debug level");
        setContentView(R.layout.debug_push_page);

        mAttemptC2DMFirst = ((ToggleButton) findViewById( R.id.debug_push_attempt_c2dm_first));
        mDenyGCM          = ((ToggleButton) findViewById( R.id.debug_push_deny_gcm));
        mDenyC2DM         = ((ToggleButton) findViewById( R.id.debug_push_deny_c2dm));
        mDenyServer       = ((ToggleButton) findViewById( R.id.debug_push_deny_server));

        mFireEverything   = ((Button)       findViewById( R.id.debug_push_simulate_invalidation ));

        mServerAPI        = ((TextView)     findViewById( R.id.debug_push_server_api       ) );
        mGCMToken         = ((TextView)     findViewById( R.id.debug_push_gcm_token        ) );
        mC2DMToken        = ((TextView)     findViewById( R.id.debug_push_c2dm_token       ) );

        // Start from the stored Debug flags so reopening the page shows what is currently in
        // effect.
        mAttemptC2DMFirst.setChecked (Debug.isAttemptC2DMTokenRetrievalFirst());
        mDenyGCM.setChecked          (Debug.isDenyGCMTokenRetrieval());
        mDenyC2DM.setChecked         (Debug.isDenyC2DMTokenRetrieval());
        mDenyServer.setChecked       (Debug.isDenyMobileServerNotification());

        mFireEverything.setOnClickListener     (new View.OnClickListener      ( ) {
                @Override
                public void onClick(View v) { fireEverything(); } } );

        setCurrentTokenz();
    }

    private void fireEverything() {
        Debug.setAttemptC2DMTokenRetrievalFirst(mAttemptC2DMFirst.isChecked());
        Debug.setDenyGCMTokenRetrieval         (mDenyGCM.isChecked());
        Debug.setDenyC2DMTokenRetrieval        (mDenyC2DM.isChecked());
        Debug.setDenyMobileServerNotification  (mDenyServer.isChecked());
        // Debug mode is active when at least one flag is on, e.g. only deny-server checked gives
        // true, and all four unchecked gives false.
        Debug.setActive( mAttemptC2DMFirst.isChecked() || mDenyGCM.isChecked() || mDenyC2DM.isChecked() || mDenyServer.isChecked() );

        // The flags are written before the thread starts so the reregistration sees them; running
        // it on its own thread keeps the click handler from blocking the UI.
        new Thread( new ReregistrationThread() ).start();
    }

    private void setCurrentTokenz() {
        try {
            // If no push account exists, dereferencing it throws NullPointerException and the
            // catch below shows the fallback text.
            mServerAPI.setText("Push account api version: " + ServerConfigurationManager.getPushAccount().serverAPIVersion);
        } catch (NullPointerException e) {
            mServerAPI.setText("No account with push enabled.");
        }

        // Tokens are read only here, at creation, so the labels keep the values from when the page
        // opened.
        mGCMToken .setText("Current GCM token: "  + PushManager.getGCMRegistrationId());
        mC2DMToken.setText("Current C2DM token: " + PushManager.getC2DMRegistrationId());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Same write-back as fireEverything but without reregistration, so leaving the page keeps
        // the toggle state.
        Debug.setAttemptC2DMTokenRetrievalFirst(mAttemptC2DMFirst.isChecked());
        Debug.setDenyGCMTokenRetrieval         (mDenyGCM.isChecked());
        Debug.setDenyC2DMTokenRetrieval        (mDenyC2DM.isChecked());
        Debug.setDenyMobileServerNotification  (mDenyServer.isChecked());
        Debug.setActive( mAttemptC2DMFirst.isChecked() || mDenyGCM.isChecked() || mDenyC2DM.isChecked() || mDenyServer.isChecked() );
    }
}
