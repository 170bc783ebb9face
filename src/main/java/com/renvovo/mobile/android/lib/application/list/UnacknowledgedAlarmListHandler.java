/*
 * Handles the list of unacknowledged alarms. It adds an acknowledge-all action to the options
 * menu, reloads when an alarm refresh broadcast arrives, and clears the alarm push notification
 * when the page resumes or an alarm is opened. Acknowledge-all first asks for confirmation in a
 * dialog. It then sends one acknowledge command for every entity on the page from a background
 * thread, showing a loading dialog the user can cancel. A cancelled run skips both the refresh and
 * the error dialog.
 */
package com.renvovo.mobile.android.lib.application.list;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.renvovo.mobile.android.lib.Analytics;
import com.renvovo.mobile.android.lib.R;
import com.renvovo.mobile.android.lib.SCMApplication;
import com.renvovo.mobile.android.lib.activity.EntityListPage;
import com.renvovo.mobile.android.lib.application.ApplicationConfigurationManager;
import com.renvovo.mobile.android.lib.application.push.PushNavigationService;
import com.renvovo.mobile.android.lib.application.rest.AlarmAcknowledgeCommand;
import com.renvovo.mobile.android.lib.entity.Alarm;
import com.renvovo.mobile.android.lib.entity.Entity;
import com.renvovo.mobile.android.lib.framework.list.EntityListItem;
import com.renvovo.mobile.android.lib.framework.rest.RestException;
import com.renvovo.mobile.android.lib.framework.util.CancelListener;
import com.renvovo.mobile.android.lib.framework.util.EnvironmentUtilities;

import java.util.List;

public class UnacknowledgedAlarmListHandler extends DefaultEntityListHandler
{
	@Override
	public boolean onCreateOptionsMenu(MenuInflater p_inflater, Menu p_menu)
    {
    	p_inflater.inflate(R.menu.unacknowledged_alarm_entity_list_page_menu, p_menu);
    	
		// Help is offered only when mobile help can be launched on this device.
		if (!EnvironmentUtilities.CanLaunchMobileHelp(SCMApplication.getContext()))
			p_menu.removeItem(R.id.menuitem_help);
         return true;
    }
	
	@Override
	public void onResume(EntityListPage page)
	{
		super.onResume(page);
		// Clears the alarm notification on every resume, as onAlarmClick does. The parent
		// resume runs first.
		NotificationManager notificationManager = (NotificationManager) page.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(PushNavigationService.ALARM_NOTIFICATION_ID);
	}
	
	@Override
	public void onOptionsItemSelected(final EntityListPage page, MenuItem p_menuitem)
	{
		Analytics.OnOptionMenuSelection(p_menuitem.getTitle().toString());

        int id = p_menuitem.getItemId();

        if (id == R.id.default_entity_list_menu_option_refresh)
		{
			page.refresh(true, null);
		}
		else if (id == R.id.default_entity_list_menu_option_search)
		{
			page.onSearchRequested();
		}
		else if (id == R.id.unacknowledged_alarm_entity_list_menu_option_acknowledge_all)
		{
			// The entities are captured now, when the menu item is chosen, so alarms that appear
			// while the confirmation is open are not part of the acknowledge command.
			final List<Entity> entities = EntityListItem.unwrap(page.getEntities());
			
			// An empty list shows no dialog at all.
			if (!entities.isEmpty())
			{
			    // Building and showing the dialog is posted to the page's handler rather than done
			    // inline.
			    final Runnable confirmDialogBuilder = new Runnable()
				{
					@Override
					public void run()
					{
                        Resources res = page.getResources();

                        new AlertDialog.Builder(page.getUIActivity()).setMessage(res.getString(R.string.MessageAcknowledgeAllConfirmation))
                                .setPositiveButton(R.string.ButtonYes, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        dialog.dismiss();

                                        // The command runs on a new thread, so the dialog's click
                                        // callback returns at once.
                                        Thread thread = new Thread(new Runnable()
                                        {
                                            public void run()
                                            {
                                                // A fresh cancel listener for each run lets the
                                                // loading dialog mark just this attempt as
                                                // cancelled.
                                                CancelListener cancelListener = new CancelListener.CancelListenerImpl();
                                                page.showLoadingDialog(page.getUIActivity(), cancelListener);

                                                try
                                                {
                                                    new AlarmAcknowledgeCommand(SCMApplication.getSession(), entities).executeCommand();
                                                    // On success the list is reloaded, unless the user
                                                    // cancelled in the meantime.
                                                    if (!cancelListener.isCanceled())
                                                    {
                                                        page.refresh(false, null);
                                                    }
                                                }
                                                catch (RestException ex)
                                                {
                                                    // On failure the error dialog is shown and the
                                                    // loading dialog closed, again only if not
                                                    // cancelled.
                                                    if (!cancelListener.isCanceled())
                                                    {
                                                        page.showErrorDialog(ex);
                                                        page.dismissLoadingDialog();
                                                    }
                                                }
                                            }
                                        });
                                        thread.start();
                                    }
                                }).setNegativeButton(R.string.ButtonNo, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                dialog.dismiss();
                            }
                        }).show();
					}
				};
				
				page.postToHandler(confirmDialogBuilder);
			}
		}
        else if(id == R.id.menuitem_help)
        {
            page.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ApplicationConfigurationManager.GetOnlineHelpUrl())));
        }
	}
	
	/**
	 * Each alarm refresh broadcast reloads the list with the same arguments as the refresh menu
	 * item.
	 */
	@Override
	public void OnAlarmRefreshBroadcastReceived(final EntityListPage page)
	{
		page.refresh(true, null);
	}

	/**
	 * The parent's click handling runs first; then the same notification id that onResume clears
	 * is cancelled here.
	 */
	@Override
    protected void onAlarmClick(final EntityListPage page, Alarm p_alarm)
    {
    	// Make parent method call
    	super.onAlarmClick(page, p_alarm);
    	
		// Clear the notification
		NotificationManager notificationManager = (NotificationManager) page.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(PushNavigationService.ALARM_NOTIFICATION_ID);
    }
}
