/*
 * Shows yes/no confirmation dialogs on the UI thread and builds the logout confirmation on top of
 * them. popLogoutDialog prepares a Runnable that finishes the activity, fires a logout command
 * when a session exists and resets transient settings, then hands it to popConfirmationDialog,
 * which runs it only when the Yes button is pressed.
 */
package com.renvovo.mobile.android.lib.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.renvovo.mobile.android.lib.R;
import com.renvovo.mobile.android.lib.SCMApplication;
import com.renvovo.mobile.android.lib.application.Session;
import com.renvovo.mobile.android.lib.application.rest.LogoutRestCommand;

public class ActivityUtil {
    /** Verify that the user want to close. */
    public static void popLogoutDialog(final Activity activity) {
        Resources res = activity.getResources();
        String message = res.getString(R.string.MessageConfirmLogOff);

        // Runs only after the user confirms: the activity is finished first, then the logout
        // request goes out through executeCommandInNewThreadLoseResult, whose result is not
        // awaited.
        Runnable onLogout = new Runnable() {
            public void run() {
                activity.finish();
                Session session = SCMApplication.getSession();
                // Without a session no logout request is sent, but transient settings are still
                // reset.
                if (session != null) {
                    new LogoutRestCommand(SCMApplication.getSession()).
                        executeCommandInNewThreadLoseResult(true);
                }
                SCMApplication.getInstance().resetTransientSettings();
            }
        };

        popConfirmationDialog(activity, message, onLogout);
    }
    
    public static void popConfirmationDialog(final Activity activity, final String message,
                        final Runnable onConfirmation) {
        // Building and showing the dialog is wrapped in a Runnable so it can go through
        // runOnUiThread, letting callers invoke this from any thread.
        final Runnable confirmDialogBuilder = new Runnable() {
            @Override
            public void run() {
                // When the activity is embedded in a parent activity, the dialog is attached to
                // the parent instead.
                new AlertDialog.Builder(activity.getParent() == null ? activity : activity.getParent()).setMessage(message)
                        .setPositiveButton(R.string.ButtonYes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // Yes dismisses the dialog and then runs the callback; No only
                                // dismisses.
                                onConfirmation.run();
                            }
                        }).setNegativeButton(R.string.ButtonNo, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        };
        
        // runOnUiThread runs the Runnable at once when already on the UI thread, and otherwise
        // posts it to the UI thread.
        activity.runOnUiThread(confirmDialogBuilder);
    }
}
