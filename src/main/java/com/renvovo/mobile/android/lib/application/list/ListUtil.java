/*
 * Acknowledges an alarm on a background thread. The thread shows the page's loading dialog with a
 * new cancel listener, runs AlarmAcknowledgeCommand with the current session, and refreshes the
 * page when the server's result is true. On a RestException it shows the error and closes the
 * loading dialog, unless the user cancelled.
 */
package com.renvovo.mobile.android.lib.application.list;

import com.renvovo.mobile.android.lib.SCMApplication;
import com.renvovo.mobile.android.lib.activity.EntityListPage;
import com.renvovo.mobile.android.lib.application.rest.AlarmAcknowledgeCommand;
import com.renvovo.mobile.android.lib.entity.Alarm;
import com.renvovo.mobile.android.lib.framework.rest.RestException;
import com.renvovo.mobile.android.lib.framework.util.CancelListener;

public class ListUtil {
	
	public static void doAcknowledge(final Alarm alarm, final EntityListPage parent) {
		Thread worker = new Thread(new Runnable() {
			public void run() {
				CancelListener cancelListener = new CancelListener.CancelListenerImpl();
				// invoke command
				try {
					parent.showLoadingDialog(parent.getUIActivity(),cancelListener);
					AlarmAcknowledgeCommand command = new AlarmAcknowledgeCommand(SCMApplication.getSession(), alarm);
					Boolean result = command.executeCommand();
					// A null or false result leaves the page unrefreshed and shows no error.
					if (result != null && result) {
						parent.refresh(false, null);
					}
				} catch (RestException e) {
					// After a cancel, the error is not shown.
					if(!cancelListener.isCanceled())
					{
						parent.showErrorDialog(e);
						parent.dismissLoadingDialog();
					}
				}
			}
		});
		// Returns at once, so the caller is not blocked by the request.
		worker.start();
	}
	
}
