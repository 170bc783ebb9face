/*
 * Lets code poll whether a user or progress dialog asked to stop: both an explicit cancel() call
 * and a dialog's cancel event set the same flag, which isCanceled() reads.
 */
package com.renvovo.mobile.android.lib.framework.util;

import android.content.DialogInterface;

public interface CancelListener extends DialogInterface.OnCancelListener
{
    public void cancel();
    public boolean isCanceled();

    /**
     * Default implementation; the flag starts false and is only ever set to true, so one instance
     * cannot be reused after a cancel.
     */
    public static class CancelListenerImpl implements CancelListener
    {
        private boolean canceled = false;

        @Override
        public void cancel()
        {
            this.canceled = true;
        }

        @Override
        public void onCancel(DialogInterface dialog)
        {
            this.canceled = true;
        }

        @Override
        public boolean isCanceled()
        {
            return this.canceled;
        }
    }
}
