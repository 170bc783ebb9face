package com.renvovo.mobile.android.lib.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvovo.mobile.android.lib.R;
import com.renvovo.mobile.android.lib.SCMApplication;
import com.renvovo.mobile.android.lib.application.SearchSettings;
import com.renvovo.mobile.android.lib.application.list.DefaultContextMenuContainer;
import com.renvovo.mobile.android.lib.application.list.DefaultEntityListHandler;
import com.renvovo.mobile.android.lib.application.rest.ListEntitiesCommand;
import com.renvovo.mobile.android.lib.application.rest.ListEntitiesResult;
import com.renvovo.mobile.android.lib.application.rest.ListSearchedEntitiesCommand;
import com.renvovo.mobile.android.lib.framework.list.ContextMenuContainer;
import com.renvovo.mobile.android.lib.framework.list.EntityListHandler;
import com.renvovo.mobile.android.lib.framework.list.ListItem;
import com.renvovo.mobile.android.lib.framework.list.ListItemAdapter;
import com.renvovo.mobile.android.lib.framework.rest.HttpRestException;
import com.renvovo.mobile.android.lib.framework.rest.RestErrorCodes;
import com.renvovo.mobile.android.lib.framework.rest.RestException;
import com.renvovo.mobile.android.lib.framework.util.CancelListener;
import com.renvovo.mobile.android.lib.framework.util.DialogUtils;

import java.util.List;

import org.apache.http.HttpStatus;

/**
 * Activities used to display the list of Entities are derived from this class.
 * @see com.renvovo.mobile.android.lib.application.rest.ListEntitiesCommand
 * @see com.renvovo.mobile.android.lib.framework.list.ListItemAdapter
 */
public class EntityListPage extends ListActivity {

	//Constants
	/**Id of the dialog displayed when user searches for a particular entity*/
	public static final int DIALOG_SEARCH_ID = 1;
	/**Key used to add type of command to execute to the intent bundle*/
	public static final String COMMAND = "com.renvovo.mobile.android.lib.activity.EntityListPage.COMMAND";
	/**Key used to add class responsible to handle, and build a list item entity*/
	public static final String LIST_HANDLER = "com.renvovo.mobile.android.lib.activity.EntityListPage.LIST_HANDLER";
	/**Key used to add the container for the context menu of the items in the list*/
	public static final String CONTEXT_MENU = "com.renvovo.mobile.android.lib.activity.EntityListPage.CONTEXT_MENU";

	/**TAG for logcat log messages*/
	private static final String TAG = "EntityListPage";
	
	//Attributes
	/**Handler of the main thread*/
	final Handler mHandler = new Handler();
	/**Called when the refresh thread finishes without being canceled*/
	final Runnable mUpdateResults = new Runnable() {
		// Runs on the main thread through mHandler, because the list views may only be touched
		// there.
		public void run() {
			updateResultsInUi();
		}
	};

	/**
	 * The list entities command should automatically executed on the first time. Subsequent call
	 * to refresh will honor the boolean parameter 
	 */
	private boolean mForceExecuteCommandOnFirstTime = true;
	
	/**Command to execute when refreshing the component*/
	protected ListEntitiesCommand mListEntitiesCommand = null;
	/**Provide customized behavior to list items*/
	private EntityListHandler mEntityListHandler = new DefaultEntityListHandler();
	/**Provides context menu specific to each element in the list*/
	private ContextMenuContainer mContextMenuContainer = new DefaultContextMenuContainer();
	
	/**List of entities to display*/
	private ListEntitiesResult mEntities = new ListEntitiesResult(false);
	
	/**
	 * One loading dialog is shared by refresh, showLoadingDialog and dismissLoadingDialog.
	 */
	DialogUtils.LoadingDialog mLoadingDialog = DialogUtils.getLoadingDialog();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.entity_list_page);
		//fetch bundle data
		Bundle extras = getIntent().getExtras();
		
		// Extras override the defaults. A missing handler or context menu keeps
		// DefaultEntityListHandler or DefaultContextMenuContainer.
		if (extras != null) {
			ListEntitiesCommand command  = (ListEntitiesCommand)extras.getSerializable(COMMAND);
			if(command != null) mListEntitiesCommand = command;
			EntityListHandler elh = (EntityListHandler)extras.getSerializable(LIST_HANDLER);
			if(elh != null) mEntityListHandler = elh;
            ContextMenuContainer cmc = (ContextMenuContainer)extras.getSerializable( CONTEXT_MENU );
            if(cmc != null) mContextMenuContainer = cmc;
		}
	}

    @Override
    public void onResume( ) {
        super.onResume();
        mEntityListHandler.onResume(this);
    }

    /**
     * This overload always runs the command.
     */
    public void refresh(boolean fromUIThread, CancelListener cl) {
    	refresh(fromUIThread, cl, true);
    }
	/**
	 * Execute the this page command and updates the UI with the result.
	 * @param cl
	 *            - CancelListener used to dismiss the dialog.
	 */
	public void refresh(final boolean fromUIThread, CancelListener cl, boolean force) {
		
		Log.d(TAG, "refresh(fromUIThread: "+fromUIThread+", CancelListener != null: "+ (cl != null) + ", doExecuteCommand: "+force+")");
		
		// Always force the REST-API call on the first call of the refresh method.
		//
		boolean doCommand = force;
		// When force is false, the command still runs on the very first refresh only. The flag is
		// cleared on every call, even a forced one. For example, a first refresh(false) runs the
		// command, and a later refresh(false) only redraws the current mEntities.
		if (!force) {
			doCommand = mForceExecuteCommandOnFirstTime;
		}
		if (!force && doCommand) {
			Log.d(TAG, "refresh - Force the REST API call (reason: First Time)");
		}
		mForceExecuteCommandOnFirstTime = false;
		
		// Create Default CancelListener
		//
		final CancelListener myCancelListener;
		final boolean executeCommand = doCommand;
		
		// A null listener is replaced by a default one, so the worker thread can always call
		// isCanceled.
		if (cl != null) {
			myCancelListener = cl;
		} else {
			myCancelListener = new CancelListener.CancelListenerImpl();
		}
		// Display the LoadingDialog if the REST command will executed.
		//
		if (executeCommand && fromUIThread) {
			// Inside an EntityListGroup the dialog is attached to the group. Standalone, it is
			// attached to this page. It is shown only when called from the UI thread and only if
			// the command will run.
			Context c = getParent();
			if (c == null) {
				c = this;
			}
			mLoadingDialog.show(c, myCancelListener);
		} 
		// The command runs off the UI thread. mEntities is replaced even if the user cancels, but
		// the UI update is posted only when not canceled.
		Thread t = new Thread() {
			public void run() {
				try {
					if (executeCommand) {
						mEntities = mListEntitiesCommand.executeCommand();
					}
					if (!myCancelListener.isCanceled()) {
						mHandler.post(mUpdateResults);
					}
				} catch (RestException e) {
					if (!myCancelListener.isCanceled()) {

						android.app.Activity c = getParent();
						if (c == null) {
							c = EntityListPage.this;
						}
                        if ( e instanceof HttpRestException){
                            HttpRestException httpEx = (HttpRestException)e;
                            // HTTP 401 restarts the launcher activity of this package with
                            // CLEAR_TOP. This is posted to mHandler because starting activities
                            // and dialogs must happen on the main thread.
                            if (httpEx.getHttpErrorCode() == HttpStatus.SC_UNAUTHORIZED ){

                                // Unauthorized: restart the launcher activity of our package
                                EntityListPage.this.mHandler.post( new Runnable(){
                                    @Override
                                    public void run() {
                                        Intent i = null;
                                        // Search our package
                                        String myPackageName = EntityListPage.this.getPackageName();
                                        PackageManager pckMgr = EntityListPage.this.getPackageManager();
                                        List<ResolveInfo> listMainActivities =
                                                pckMgr.queryIntentActivities(new Intent(Intent.ACTION_MAIN), 0);
                                        // The loop scans every ACTION_MAIN activity on the device
                                        // and keeps the last one that belongs to this package. If
                                        // none matches, the ordinary error dialog is shown.
                                        for (ResolveInfo resInfo : listMainActivities) {
                                            String thatPackageName = resInfo.activityInfo.packageName;
                                            if(thatPackageName.equals(myPackageName)){
                                                i = new Intent();
                                                i.setAction(Intent.ACTION_MAIN);
                                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                i.addCategory(Intent.CATEGORY_LAUNCHER);
                                                i.setClassName(EntityListPage.this, resInfo.activityInfo.name);
                                            }

                                        }

                                        if(i!=null){
                                            //Success
                                            EntityListPage.this.startActivity(i);
                                        }else{
                                            // Error: fall back to standard error handling
                                            Activity ctx = EntityListPage.this.getParent();
                                            if(ctx == null){
                                                ctx = EntityListPage.this;
                                            }

                                            // Already on the main thread here, so the dialog
                                            // builder is run directly instead of being posted.
                                            DialogUtils.getErrorDialogBuilder(e, ctx).run();
                                        }
                                    }
                                });
                            }else{
                                EntityListPage.this.mHandler.post(DialogUtils.getErrorDialogBuilder(e, c));
                            }
                        } else {
                            EntityListPage.this.mHandler.post(DialogUtils.getErrorDialogBuilder(e, c));
                        }
					}
				}
				// Dismissed after success, cancel or RestException alike, but only when the
				// command ran. Only then was the dialog possibly shown.
				if (executeCommand) {
					mLoadingDialog.dismiss(mHandler);
				}
			}
		};
		t.start();
	}

	/**Updates the UI with the new result set.
	 */
	private void updateResultsInUi() {
		Log.d(TAG, "updateResultsInUi()");
		// A new adapter is built on every update, and the list is registered again for context
		// menus.
		setListAdapter(new ListItemAdapter(this, mEntities));
		registerForContextMenu(getListView());
		TextView empty = (TextView) findViewById(android.R.id.empty);
		empty.setText(mListEntitiesCommand.getNoResultRessource());
		

		RelativeLayout pagingBar = (RelativeLayout) findViewById( R.id.pagingBar );
		if (mEntities.getUsePaging()) {
			pagingBar.setVisibility( View.VISIBLE );
			
			TextView labelPaging = (TextView) findViewById(R.id.labelPaging);
			String labelFormatPaging = getString(R.string.LabelFormatPaging);
			// The string resource uses {0} and {1} placeholders, which are turned into %d for
			// String.format. Indices are zero-based, so start 0 and end 9 display as "1" and "10".
			labelFormatPaging = labelFormatPaging.replaceAll("\\{0\\}", "%d");
			labelFormatPaging = labelFormatPaging.replaceAll("\\{1\\}", "%d");
			if (mEntities.size() > 0) {
				labelPaging.setText(String.format( labelFormatPaging, mEntities.getStartIndex() + 1,	mEntities.getEndIndex() + 1 ) );
			} else {
				// An empty page shows 0 and 0 rather than start plus one.
				labelPaging.setText(String.format(labelFormatPaging, 0, 0) );
			}
			
			View buttonFirstPage = findViewById(R.id.buttonFirst);
			View buttonPreviousPage = findViewById(R.id.buttonPrevious);
			View buttonLastPage = findViewById(R.id.buttonLast);
			View buttonNextPage = findViewById(R.id.buttonNext);
			// First and Previous are disabled on the first page. Next and Last are disabled on the
			// last page.
			buttonFirstPage.setEnabled(!mEntities.isFirstPage());
			buttonPreviousPage.setEnabled(!mEntities.isFirstPage());
			buttonLastPage.setEnabled(!mEntities.isLastPage());
			buttonNextPage.setEnabled(!mEntities.isLastPage());

		} else {
			pagingBar.setVisibility( View.GONE );
		}

	}

	/**
	 * Opens the camera record page.
	 */
	public void onStreamVideoRequested() {
		Context c = getParent() != null ? getParent() : this;
		Intent i = new Intent(c, CamRecordPage.class);
		this.startActivity(i);
	}

	/** This method is called when the user clicks on the magnifying glass
	 * or make a search gesture on this list page
	 *@see EntityListPage#performSearch()
	 */
	@Override
	public boolean onSearchRequested() {
		
		Activity parent = this;
		
		// Walks up to the topmost activity. Under TabHomePage, search is handed to tab 0 and
		// handled by the home page.
		while(parent.getParent() != null)
		{
			parent = parent.getParent();
		}
		
		if(parent instanceof TabHomePage)
		{
			TabHomePage home = ((TabHomePage)parent);
			home.switchToTab(TabHomePage.ENTITIES_TAB);
			return home.onSearchRequested();
		}
		else
		{
			//Do we have an advance search ?
			if(mEntityListHandler.getSearchDialog(this) != null)
			{
				performSearch();
				return true;
			}
			else
			{
				//If no advance search, not doing anything
				return false;
			}
		}
	}
	
	/**
	 * Shows the search dialog if the server API version supports search, otherwise posts an error dialog.
	 * @return true if search is supported by server api version
	 */
	public boolean performSearch()
	{
		boolean result = true;
		
		// Server API "1.0" gets an error with code 6000 and the upgrade message, and false is
		// returned.
		if(SCMApplication.getSession().apiVersion.equals("1.0"))
		{
			//Search not supported
			String upgradeServer = this.getResources().getString(R.string.MessageUpgradeServerToUseSearchError);
			RestException e = new RestException(RestErrorCodes.INTERNAL_ERROR, upgradeServer); 
			Activity c = getParent();
			if (c == null) {
				c = this;
			}
			mHandler.post(DialogUtils.getErrorDialogBuilder(e, c));
			result = false;
		}
		else
		{
			// As a managed dialog, it is built through onCreateDialog the first time it is shown
			// and reused afterwards.
			showDialog(DIALOG_SEARCH_ID);
		}
		
		return result;
	}
	
	/**When a user selects an item. The action associated with that item is dictated by the <code> EntityListHandler</code>.
	 * @see com.renvovo.mobile.android.lib.activity.EntityListPage#LIST_HANDLER
	 */
  @Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		ListItem item = (ListItem) (l.getItemAtPosition(position));
		mEntityListHandler.onListItemClick(this, item);
	}

	/**Corresponding menu options are used for this <code> Activity</code>.
	 * Delegate to {@link EntityListHandler#onCreateOptionsMenu} 
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		return mEntityListHandler.onCreateOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return mEntityListHandler.onPrepareOptionsMenu(menu);
	}
	
	/**Handles the action when the user selects a menu option.
	 * Delegate to {@link EntityListHandler#onOptionsItemSelected}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Always reports the item as handled, whatever the handler does.
		mEntityListHandler.onOptionsItemSelected(this, item);
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
        mContextMenuContainer.onCreateContextMenu( menu, v, menuInfo, this );

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
        mContextMenuContainer.onContextItemSelected( item, this );
		return super.onContextItemSelected(item);
	}

	@Override
	public void onBackPressed() {

        // The handler can stop back handling by returning false. The parent must be an
        // EntityListGroup or null, or the cast throws ClassCastException.
        boolean continueExecuting = mEntityListHandler.onBackPressed(this);
		
		if( continueExecuting )
		{
			EntityListGroup parent = (EntityListGroup) getParent();
	
			if (parent == null) {
				super.onBackPressed();
			} else {
				//Pop the back stack in the EntityListGroup so we view the previous listPage
				parent.onBackPressed();
			}
		}
	}
	
	/**Use to display a <code> Dialog</code> when a user needs to select a time, to enter a search string, etc. 
	 * The dialogs displayed are determined by the <code> EntityListHandler</code> subclass set attribute.
	 * @see com.renvovo.mobile.android.lib.application.list.DefaultEntityListHandler
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_SEARCH_ID:
			// The dialog comes from the current EntityListHandler. Unknown ids yield null.
			dialog=mEntityListHandler.getSearchDialog(this);
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	/** User press the first page button 
	 */
	public void onClick_gotoFirstPage(View v) {
		// Each paging button swaps in the command for the target page and reloads it with the
		// loading dialog.
		replaceAndRefresh(mListEntitiesCommand.firstPage(),true);
	}
	/** User press the previous page button 
	 */
	public void onClick_gotoPreviousPage(View v) {
		replaceAndRefresh(mListEntitiesCommand.previousPage(),true);
	}
	/** User press the next page button 
	 */
	public void onClick_gotoNextPage(View v) {
		replaceAndRefresh(mListEntitiesCommand.nextPage(),true);
	}
	/** User press the last page button 
	 */
	public void onClick_gotoLastPage(View v) {
		replaceAndRefresh(mListEntitiesCommand.lastPage(),true);
	}
	
	/**
	 * This method is called by a broadcast receiver when we get an alarms update notification.
	 *
	 */
	public void OnAlarmRefreshBroadcastReceived()
	{
		mEntityListHandler.OnAlarmRefreshBroadcastReceived( this );
	}

	
	/**
	 * Get the list command. Needed to be accessed by the list entity handler
	 * @return ListEntitiesCommand - the current command
	 */
	public ListEntitiesCommand getListCommand() {
		return mListEntitiesCommand;
	}
	
	/**
	 * Get the entity list. Needed to be accessed by the list entity handler.
	 * @return List&lt;ListItem&gt; - the current entity list.
	 */
	public List<ListItem> getEntities() {
		return mEntities;
	}
	
	/**
	 * Start an activity. MUST be called by child activities.
	 * Redirect to {@link EntityListGroup#startChildActivity}.
	 */
	public void startActivityFromParent( Intent i ) {
		// Same parent rule as onBackPressed. Inside a group, the new page is pushed onto the
		// group's stack instead of being started as a separate activity.
		EntityListGroup parent = (EntityListGroup) getParent();
		if (parent == null) {
			super.startActivity( i );
		} else {
			parent.startChildActivity( i );
		}
		
	}
	

	/*
	 * Returns the activity that is running in the UI thread at the top of the
	 * activity stack.
	 */
	public Activity getUIActivity() {
		// Returns the topmost ancestor, or this page when it has no parent.
		Activity parent = this;

		while (parent.getParent() != null) {
			parent = parent.getParent();

		}
		return parent;
	}
	/**
	 * Replace the old command with the new one and perform a REST command. This
	 * method allows to refresh the list using the new information it is using
	 * for its command. If the REST command is canceled the old or previous
	 * command is replaced back, so the list returns to its previous state
	 * including the ListCommand used.
	 * 
	 * @param newCommand - the new command to replace and execute. May be null to not replace the command.
	 * @param fromUIThread - true to display loading dialog, false to not display dialog.
	 */
	public void replaceAndRefresh(final ListEntitiesCommand newCommand, boolean fromUIThread) {
		// A null command leaves everything unchanged and starts no refresh.
		if (newCommand != null) {
			Log.d(TAG, "replaceAndRefresh(newCommand: "+newCommand.getURL()+" , fromUIThread: "+fromUIThread+")");
			// The previous command is kept so the cancel listener can restore it and its title.
			// The new title is shown at once.
			final ListEntitiesCommand oldCommand = mListEntitiesCommand;
			mListEntitiesCommand = newCommand;
			getUIActivity().setTitle(mListEntitiesCommand.getTitle());
			CancelListener reverseReplace = new CancelListener() {
				private boolean canceled = false;
				public void cancel() {
					canceled = true;
				}
				public boolean isCanceled() {
					return canceled;
				}
				public void onCancel(DialogInterface dialog) {
					canceled = true;
					mListEntitiesCommand = oldCommand;
					getUIActivity().setTitle(mListEntitiesCommand.getTitle());
					//Clear search settings, because user is not searching anymore.
					SCMApplication.getInstance().clearValue(SCMApplication.SEARCH_SETTINGS);
					if(oldCommand instanceof ListSearchedEntitiesCommand)
					{
						SearchSettings settings = ((ListSearchedEntitiesCommand)oldCommand).getSearchSettings();
						if( (settings != null) && !settings.searchString.equals("") )
						{
							SCMApplication.getInstance().setValue(SCMApplication.SEARCH_SETTINGS, settings);
						}
					}
				}
			};
			// Goes through the forcing overload, so the new command always runs.
			refresh(fromUIThread, reverseReplace);
		}
	}

	/*
	 * Show an error dialog.
	 */
	public void showErrorDialog( RestException e ) {
		// Error dialogs attach to the parent group when there is one, and are posted so this works
		// from any thread.
		android.app.Activity c = getParent();
		if (c == null) {
			c = this;
		}
		mHandler.post(DialogUtils.getErrorDialogBuilder(e, c));
	}
	
	/**
	 * Execute a runnable on the activity handler.
	 * @param r - the runnable to execute.
	 */
	public void postToHandler( Runnable r ) {
		mHandler.post(r);
	}
	
	/**
	 * Show the loading dialog.
	 * @param c - the parent context.
	 */
	public void showLoadingDialog(final Context c, final CancelListener listener) {
		// Posted to the main thread so callers on worker threads can show the dialog.
		mHandler.post(new Runnable() {
			public void run() {
				mLoadingDialog.show(c, listener);
			}
		});
	}
	
	/**
	 * Dismiss the loading dialog.
	 */
	public void dismissLoadingDialog() {
		mLoadingDialog.dismiss(mHandler);
	}
}
