/*
 * Builds the app's Android dialogs: a "please wait" progress dialog and error prompts for REST
 * failures. getErrorDialogBuilder logs the exception, picks the message to show, or hands off to
 * the self-signed certificate prompt, and returns a Runnable; nothing appears until the caller
 * runs it. When a dialog button is pressed, the optional callback is started on a new thread. The
 * certificate prompt either lets the user trust the server's thumbprint permanently or once, or,
 * when the home page flag is set, logs the user off and returns to the login screen. Loading
 * dialogs come from a private instance because their implementation is an inner class, and each
 * keeps one ProgressDialog guarded by a lock shared by show, dismiss and cancel.
 */
package com.renvovo.mobile.android.lib.framework.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;

import com.renvovo.mobile.android.lib.R;
import com.renvovo.mobile.android.lib.SCMApplication;
import com.renvovo.mobile.android.lib.activity.SecurityCenterMobileApp;
import com.renvovo.mobile.android.lib.application.ServerConfiguration;
import com.renvovo.mobile.android.lib.application.ServerConfigurationManager;
import com.renvovo.mobile.android.lib.application.rest.LogoutRestCommand;
import com.renvovo.mobile.android.lib.framework.rest.RestErrorCodes;
import com.renvovo.mobile.android.lib.framework.rest.RestException;
import com.renvovo.mobile.android.lib.net.SelfSignedCertificateRestException;

import java.io.IOException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLProtocolException;

import org.apache.http.HttpException;
import org.apache.http.client.ClientProtocolException;

public class DialogUtils
{
    /**
     * Only needed as the enclosing instance for the inner LoadingDialogImpl class, which cannot be
     * created from a static method without one.
     */
    private static DialogUtils instance = new DialogUtils();

    /**
     * Each call returns a new, independent wrapper, so two callers never share or dismiss each
     * other's progress dialog.
     */
    public static LoadingDialog getLoadingDialog()
    {
        return instance.makeLoadingDialog();
    }

    private LoadingDialog makeLoadingDialog()
    {
        return new LoadingDialogImpl();
    }

    /**
     * Logs the exception and returns a Runnable that shows an error dialog for
     * it on the given Activity. A non-trusted certificate error (502) yields
     * the self-signed certificate prompt instead. The callback, if any, is
     * started on a new thread once the dialog is dismissed.
     */
    public static Runnable getErrorDialogBuilder(
            final RestException e,
            final Activity c,
            final Runnable callback)
    {
        // The extra details are appended after a CRLF so the exception and its details appear in
        // one log entry.
        if (e.hasExtraLoggingDetails())
        {
            Log.e(
                    "RestExceptionDialogBuilder",
                    e.toString() + "\r\n" + e.getExtraLoggingDetails());
        }
        else
        {
            Log.e("RestExceptionDialogBuilder", e.toString());
        }

        final int errorCode = e.getErrorCode();
        String message = e.getMessage();
        // A null message is replaced with an empty string; the UNKNOWN_ERROR branch below can
        // overwrite it with the cause's message, which may itself be null.
        if (message == null)
        {
            message = "";
        }
        // The cast relies on this error code only being carried by
        // SelfSignedCertificateRestException; another subclass with this code would throw
        // ClassCastException here, outside any Runnable.
        if (errorCode == RestErrorCodes.SELF_SIGNED_CERTIFICATE_CONFIRMATION_REQUIRED_ERROR)
        {
            return getSelfSignedCertificatePromptDialogBuilder(
                    (SelfSignedCertificateRestException) e,
                    c,
                    callback);
        }
        else
        {
            Throwable eCause = e.getCause();

            // Only unknown errors look at the cause; for other codes the exception's own message
            // is shown unchanged.
            if (errorCode == RestErrorCodes.UNKNOWN_ERROR)
            {
                if (eCause != null)
                {
                    // The cause's text replaces the wrapper's message. For example, an
                    // UnknownHostException with code UNKNOWN_ERROR ends up showing the localized
                    // MessageServerNotFound string instead.
                    message = eCause.getMessage();

                    // HTTP failures and I/O failures other than an unknown host keep the cause's
                    // message as is.
                    if ((eCause instanceof HttpException)
                            || ((eCause instanceof java.io.IOException)
                                    && !(eCause instanceof UnknownHostException)))
                    {
                    }
                    else if (eCause instanceof UnknownHostException)
                    {
                        final Resources res = c.getResources();
                        message = res
                                .getString(R.string.MessageServerNotFound);
                    }
                    else if ((eCause instanceof ClientProtocolException)
                            || (eCause instanceof SSLProtocolException))
                    {
                        // just show what we have.
                    }
                }
            }

            // Final copies let the anonymous Runnable and click listener capture these values.
            final Activity finalC = c;
            final String finalMessage = message;
            final Runnable finalCallback = callback;
            // Building an AlertDialog needs a thread with a Looper, typically the Activity's UI
            // thread, so the caller has to run this Runnable there.
            return new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        finalC.getResources();
                        new AlertDialog.Builder(finalC)
                                .setMessage(finalMessage)
                                .setPositiveButton(
                                        R.string.ButtonOk,
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which)
                                            {
                                                dialog.dismiss();

                                                if (finalCallback != null)
                                                {
                                                    // The callback runs on a fresh thread, off the UI
                                                    // thread, so it may block (for example, retry a
                                                    // request), but it must not touch views directly.
                                                    new Thread(finalCallback).start();
                                                }
                                            }
                                        }).show();
                    }
                    catch (Exception e)
                    {
                        // wind up here if the activity is blocked or closing,
                        // and
                        // the dialog can't be created. Don't say anything.
                    }
                }
            };
        }
    }

    /**
     * Same as the three-argument form with no callback: the dialog only shows the error.
     */
    public static Runnable getErrorDialogBuilder(
            final RestException e,
            final Activity c)
    {
        return getErrorDialogBuilder(e, c, null);
    }

    /*
     * Builds the prompt asking whether to trust a self-signed certificate, or,
     * when already logged in, asking the user to log on again.
     */
    private static Runnable getSelfSignedCertificatePromptDialogBuilder(
            SelfSignedCertificateRestException e,
            final Activity c,
            final Runnable callback)
    {
        // make finals for inside the run.
        final SelfSignedCertificateRestException finalE = e;
        // Final copies for capture by the Runnable and its button listeners.
        final Activity finalC = c;
        final Runnable finalCallback = callback;

        return new Runnable()
        {
            public void run()
            {
                try
                {
                    // If the user is already on the home page, a changed certificate cannot be
                    // accepted in place. Only an OK button is offered, and it logs off instead of
                    // starting the callback.
                    if (isLogoffNecessary())
                    {
                        new AlertDialog.Builder(finalC)
                                .setTitle(R.string.LabelSelfSignedCertificate)
                                .setMessage(
                                        R.string.MessageCertificateChangedLogOn)
                                .setPositiveButton(
                                        R.string.ButtonOk,
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which)
                                            {
                                                dialog.dismiss();
                                                logoff();
                                            }
                                        }).show();
                    }
                    else
                    {
                        // Three choices follow: trust this thumbprint always, trust it only this
                        // once, or refuse. All three dismiss the dialog and start the callback, so
                        // the callback must itself find out whether trust was granted.
                        new AlertDialog.Builder(finalC)
                                .setTitle(R.string.LabelSelfSignedCertificate)
                                .setMessage(
                                        R.string.MessageMobileSelfSignedCertificate)
                                .setPositiveButton(
                                        R.string.ButtonOkAlways,
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which)
                                            {
                                                // The "always" choice persists the thumbprint by
                                                // saving a copy of the current server configuration.
                                                // If there is no current configuration, nothing is
                                                // saved, but the callback still runs.
                                                ServerConfiguration config = ServerConfigurationManager
                                                        .getCurrent();
                                                if (config != null)
                                                {
                                                    ServerConfiguration newCfg = config
                                                            .copyWithCertificateThumbprint(finalE
                                                                    .getThumbprint());
                                                    ServerConfigurationManager
                                                            .putServerConfiguration(newCfg);
                                                }
                                                dialog.dismiss();

                                                if (finalCallback != null)
                                                {
                                                    new Thread(finalCallback).start();
                                                }
                                            }
                                        })
                                .setNeutralButton(
                                        R.string.ButtonOkOnce,
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which)
                                            {
                                                // The "once" choice leaves the saved configuration
                                                // untouched and only stores the thumbprint in the
                                                // application's in-memory value store under this
                                                // key.
                                                SCMApplication
                                                        .getInstance()
                                                        .setValue(
                                                                "com.renvovo.mobile.android.lib.net.WebClient.JUST_THIS_ONCE_THUMBPRINT",
                                                                finalE.getThumbprint());
                                                dialog.dismiss();

                                                if (finalCallback != null)
                                                {
                                                    new Thread(finalCallback).start();
                                                }
                                            }
                                        })
                                .setNegativeButton(
                                        R.string.ButtonNo,
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which)
                                            {
                                                // Refusing stores nothing. The callback still runs,
                                                // so any retry it makes should hit the same
                                                // certificate error again.
                                                dialog.dismiss();

                                                if (finalCallback != null)
                                                {
                                                    new Thread(finalCallback).start();
                                                }
                                            }
                                        }).show();
                    }
                }
                catch (Exception e)
                {
                    // wind up here if the activity is blocked or closing, and
                    // the dialog can't be created. Don't say anything.
                }
            }

            // Fires the logout request without waiting for its result, clears transient settings,
            // and then opens the login activity. CLEAR_TOP finishes any activities above it in the
            // back stack.
            private void logoff()
            {
                new LogoutRestCommand(SCMApplication.getSession())
                        .executeCommandInNewThreadLoseResult(true);
                SCMApplication.getInstance().resetTransientSettings();

                // Goto the Login screen.

                Intent i = new Intent(finalC, SecurityCenterMobileApp.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                finalC.startActivity(i);
            }

            // A missing flag (null) counts as not logged in. A non-Boolean value would throw
            // ClassCastException, which the surrounding catch in run() swallows, so no dialog
            // appears.
            private boolean isLogoffNecessary()
            {
                Boolean active = (Boolean) SCMApplication.getInstance().getValue(
                        "com.renvovo.mobile.android.lib.activity.TabHomePage.TAB_HOMEPAGE_ACTIVE");
                return (active != null) && active;
            }

        };
    }

    /**
     * Wraps at most one ProgressDialog at a time. mDialog is null whenever no dialog is showing,
     * and every read or write of it goes through lock, because show, dismiss and cancel can arrive
     * from different threads.
     */
    private class LoadingDialogImpl implements LoadingDialog
    {
        private ProgressDialog mDialog = null;
        private Object lock = new Object();

        private LoadingDialogImpl()
        {
        }

        public void show(Context c, DialogInterface.OnCancelListener listener)
        {
            synchronized (lock)
            {

                // Calling show while a dialog is already up does nothing; the second context and
                // listener are ignored.
                if (this.mDialog == null)
                {
                    this.mDialog = new ProgressDialog(c);
                    this.mDialog.setMessage(c.getResources().getString(
                            R.string.LabelPleaseWait));
                    this.mDialog.setIndeterminate(true);
                    // Cancelable means the back key can close it. Only the wrapped listener clears
                    // mDialog on cancel, so without a listener a user-cancelled dialog keeps
                    // blocking later show calls until dismiss is called.
                    this.mDialog.setCancelable(true);
                    if (listener != null)
                    {
                        this.mDialog.setOnCancelListener(wrapListener(listener));
                    }
                    // If show() fails, for example because the Activity window is gone, mDialog is
                    // reset in the catch below so a later show can try again.
                    try
                    {
                        this.mDialog.show();
                    }
                    catch (Exception e)
                    {
                        // The dialog can't be shown for this context. Fail
                        // silently.
                        this.mDialog = null;
                    }
                }
            }
        }

        /**
         * Only the UI thread can dismiss the dialog. However there are many
         * places where the dialog could be dismissed. So ask, politely, for the
         * caller to provide a handler for the dismiss to be posted on.
         */
        public void dismiss(Handler uiThread)
        {
            // A null handler dismisses directly on the calling thread, which is only valid when
            // the caller is already the UI thread.
            if (uiThread == null)
            {
                actuallyDismiss();
            }
            else
            {
                uiThread.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        actuallyDismiss();
                    }
                });
            }
        }

        /**
         * Runs the real dismissal under the lock so it cannot interleave with show or a cancel.
         */
        private void actuallyDismiss()
        {
            synchronized (lock)
            {
                if (this.mDialog != null)
                {
                    try
                    {
                        this.mDialog.dismiss();
                    }
                    catch (IllegalArgumentException e)
                    {
                        // this could happen if the dialog window isn't
                        // attached to the window manager.
                    }
                    // The field is cleared even when dismiss threw, so the next show always
                    // creates a new dialog.
                    this.mDialog = null;
                }
            }
        }

        /**
         * Chains a cleanup step in front of the caller's cancel listener.
         */
        private DialogInterface.OnCancelListener wrapListener(final DialogInterface.OnCancelListener listener)
        {
            return new DialogInterface.OnCancelListener()
            {

                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // The field is cleared before the caller's listener runs, and the lock is
                    // released first, so a listener that calls show again gets a fresh dialog
                    // instead of a no-op.
                    synchronized (lock)
                    {
                        mDialog = null;
                    }
                    if (listener != null)
                    {
                        listener.onCancel(dialog);
                    }
                }
            };
        }
    }

    /**
     * Callers get this interface from getLoadingDialog(). show needs a context that can host a
     * window, and dismiss takes the handler used to reach the UI thread.
     */
    public static interface LoadingDialog
    {
        public void show(Context c, DialogInterface.OnCancelListener listener);

        public void dismiss(Handler uiThread);
    }

}
