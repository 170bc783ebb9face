package com.renvovo.mobile.android.lib.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;

import com.renvovo.mobile.android.lib.R;
import com.renvovo.mobile.android.lib.SCMApplication;
import com.renvovo.mobile.android.lib.application.Session;
import com.renvovo.mobile.android.lib.application.list.FavoritesContextMenuContainer;
import com.renvovo.mobile.android.lib.application.list.SearchEntityListHandler;
import com.renvovo.mobile.android.lib.application.list.UnacknowledgedAlarmListHandler;
import com.renvovo.mobile.android.lib.application.rest.ListEntitiesCommand;
import com.renvovo.mobile.android.lib.application.rest.ListFavoritesCommand;
import com.renvovo.mobile.android.lib.application.rest.ListUnacknowledgedAlarmsCommand;

/**
 * Tabbed Home Page.
 */
public class TabHomePage extends TabActivity
{
	/**
	 * Value key: whether the tab home page is active.
	 */
	public static final String TAB_HOMEPAGE_ACTIVE = "com.renvovo.mobile.android.lib.activity.TabHomePage.TAB_HOMEPAGE_ACTIVE";
	/**
	 * Bundle: The tab number to switch to.
	 */
	public static final String TAB_NUMBER = "com.renvovo.mobile.android.lib.activity.TabHomePage.TAB_NUMBER";
	/**
	 * Tab: Entities.
	 */
	public static final int ENTITIES_TAB = 0;
	/**
	 * Tab: Alarms.
	 */
	public static final int ALARMS_TAB = 1;
	/**
	 * Tab: Favorites.
	 */
	public static final int FAVORITES_TAB = 2;
	/**
	 * Tab: Options.
	 */
	public static final int OPTIONS_TAB = 3;

	//The broadcast receiver
	private AlarmRefreshBroadcastReceiver m_broadcastReceiver = null;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tab_home_page);

        //Show the host in the title bar
        Session session = SCMApplication.getSession();
        // Without a session no tab is built. onResume then finds the session missing and shows the
        // session dialog.
        if(session != null)
        {
        	setTitle(session.host);

        	Resources res = getResources();
        	// Tabs are added in the order 0 to 3, so their indexes match ENTITIES_TAB, ALARMS_TAB,
        	// FAVORITES_TAB and OPTIONS_TAB. Reordering the addTab calls changes what
        	// switchToTab(int) selects.
        	TabHost tabHost = getTabHost();
        	Intent intent;
        	TabHost.TabSpec ts;

        	//Entities tab
        	intent = new Intent(this, EntityListGroup.class);
        	// The Entities and Alarms tabs host the same EntityListGroup and differ only by the
        	// command and list handler extras.
        	intent.putExtra("com.renvovo.mobile.android.lib.activity.EntityListPage.COMMAND", new ListEntitiesCommand(SCMApplication.getSession()));
        	intent.putExtra("com.renvovo.mobile.android.lib.activity.EntityListPage.LIST_HANDLER", new SearchEntityListHandler());
            ts = tabHost.newTabSpec("entities")
            	.setIndicator(res.getString(R.string.LabelEntities), res.getDrawable(R.drawable.ic_building_32))
            	.setContent(intent);
            tabHost.addTab(ts);

            //Alarms tab
        	intent = new Intent(this, EntityListGroup.class);
        	intent.putExtra("com.renvovo.mobile.android.lib.activity.EntityListPage.COMMAND", new ListUnacknowledgedAlarmsCommand(SCMApplication.getSession()));
        	intent.putExtra("com.renvovo.mobile.android.lib.activity.EntityListPage.LIST_HANDLER", new UnacknowledgedAlarmListHandler());
            ts = tabHost.newTabSpec("alarms")
            	.setIndicator(res.getString(R.string.LabelAlarms), res.getDrawable(R.drawable.ic_alarm_32))
            	.setContent(intent);
            tabHost.addTab(ts);

            //Favorites tab
        	intent = new Intent(this, EntityListGroup.class);
        	intent.putExtra("com.renvovo.mobile.android.lib.activity.EntityListPage.COMMAND", new ListFavoritesCommand(SCMApplication.getSession()));
        	// Favorites passes a context menu container instead of a list handler.
        	intent.putExtra("com.renvovo.mobile.android.lib.activity.EntityListPage.CONTEXT_MENU", new FavoritesContextMenuContainer());
        	ts = tabHost.newTabSpec("favorites")
        		.setIndicator(res.getString(R.string.LabelFavorites), res.getDrawable(R.drawable.ic_favorites_24))
        		.setContent(intent);
            tabHost.addTab(ts);

            //Options tab
        	intent = new Intent(this, OptionsPage.class);
        	ts = tabHost.newTabSpec("options")
        		.setIndicator(res.getString(R.string.LabelOptions), res.getDrawable(R.drawable.ic_options_32))
        		.setContent(intent);
            tabHost.addTab(ts);

            //Set entities tab default
            tabHost.setCurrentTab(ENTITIES_TAB);

			//See if we need to switch tab
			Bundle extras = getIntent().getExtras();
			if (extras != null)
			{
				// A missing TAB_NUMBER reads as -1, which switchToTab ignores, so the Entities tab
				// stays selected.
				switchToTab(extras.getInt(TAB_NUMBER, -1));
			}
        }
    }

    @Override
	protected void onResume()
	{
		super.onResume();

		//Make sure current session still exists, just in case
		if(SCMApplication.getSession() == null)
		{
			//Session is gone
			popSessionFailDialog();
		}

		//Set the TAB_HOMEPAGE_ACTIVE value
		SCMApplication.getInstance().setValue(TAB_HOMEPAGE_ACTIVE, true);

		//Register the broadcast listener
		if(m_broadcastReceiver == null) { m_broadcastReceiver = new AlarmRefreshBroadcastReceiver(); }
		IntentFilter intentFilter = new IntentFilter("com.renvovo.mobile.android.lib.application.push.PushManager.BROADCAST_REFRESH_ALARMS");
		// The receiver is registered only while the activity is resumed. The same instance is
		// reused across resumes and unregistered in onPause.
		registerReceiver(m_broadcastReceiver, intentFilter);
	}

	/**
	 * This must stay paired with registerReceiver in onResume, since unregistering a receiver that
	 * is not registered throws IllegalArgumentException.
	 */
	@Override
	protected void onPause()
	{
		//Unregister the broadcast listener
		if(m_broadcastReceiver != null) { unregisterReceiver(m_broadcastReceiver); }

		super.onPause();
	}

	/**
	 * Pops a dialog to inform the user the current session is not accessible anymore.
	 */
	private void popSessionFailDialog()
	{
		Resources res = getResources();

		//Show a dialog
		new AlertDialog.Builder(this)
			.setMessage(res.getString(R.string.MessageUnableToRetrieveSession))
			.setPositiveButton(R.string.ButtonOk, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();

					// Transient settings are reset before the activity finishes, so nothing from
					// the lost session carries over.
					SCMApplication.getInstance().resetTransientSettings();

					//Finish
					finish();
				}
			})
			.show();
    }

	@Override
    protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		//See if we need to switch tab
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			// This covers the case where the intent is delivered to an already running instance
			// instead of going through onCreate.
			switchToTab(extras.getInt(TAB_NUMBER, -1));
		}
	}

	/**
	 * Switches to the specified tab.
	 *
	 * @param tab the new tab to switch to.
	 */
	public void switchToTab(int tab)
	{
		// -1 means no tab was requested. Any other value goes straight to setCurrentTab without a
		// range check here.
		if (tab != -1)
		{
			getTabHost().setCurrentTab(tab);
		}
	}

	@Override
	public boolean onSearchRequested()
	{
		// Only entity list tabs handle search. The Options tab, or no current activity, reports
		// the search as not handled.
		Activity activity = getCurrentActivity();
		if(activity instanceof EntityListGroup)
		{
			return ((EntityListGroup)activity).performSearch();
		}
		else
		{
			return false;
		}
	}

	/**
	 * Alarm refresh broadcast listener
	 *
 	 */
	private class AlarmRefreshBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context ctx, Intent broadcastedIntent)
		{
			// The filter already limits delivery to this action. The check keeps the handler tied
			// to this one action if the filter is widened.
			if (broadcastedIntent.getAction().equals("com.renvovo.mobile.android.lib.application.push.PushManager.BROADCAST_REFRESH_ALARMS"))
			{
				OnAlarmRefreshBroadcastReceived();
			}
		}
    }

	/**
	 * Called when alarm refresh intent is broadcasted.
	 * This method will trigger the activity to do something to refresh its alarm content.
	 */
	private void OnAlarmRefreshBroadcastReceived()
	{
		//Find the top-most EntityListPage
		Activity activity = getCurrentActivity();

		// Only the visible page is refreshed. That is either a top-level EntityListPage or the
		// current page inside an EntityListGroup. Anything else drops the broadcast.
		if(activity != null)
		{
			if(activity instanceof EntityListPage)
			{
				//OK, this is the page that processes alarms
				((EntityListPage)activity).OnAlarmRefreshBroadcastReceived();
			}
			else if(activity instanceof EntityListGroup)
			{
				//We need to keep digging
				Activity subActivity = ((EntityListGroup)activity).getCurrentActivity();
				if(subActivity != null && subActivity instanceof EntityListPage)
				{
					((EntityListPage)subActivity).OnAlarmRefreshBroadcastReceived();
				}
			}
		}
	}
}
