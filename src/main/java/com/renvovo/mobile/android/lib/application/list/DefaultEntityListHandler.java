/*
 * Supplies the default behaviour of an entity list page: row clicks, the options menu, resume and
 * the search dialog. Clicking an entity row dispatches on its type and opens an area's list, a
 * camera's video page, a door's detail page or an alarm's details. Paging rows replace the page's
 * command with its previous or next page and reload. The search dialog stores its settings in the
 * application under SEARCH_SETTINGS and then calls onResume, which retitles the page from its
 * command and refreshes it. Subclasses override the protected openers to change where a row leads.
 */
package com.renvovo.mobile.android.lib.application.list;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renvovo.mobile.android.lib.Analytics;
import com.renvovo.mobile.android.lib.R;
import com.renvovo.mobile.android.lib.SCMApplication;
import com.renvovo.mobile.android.lib.activity.CameraVideoPage;
import com.renvovo.mobile.android.lib.activity.DoorDetailPage;
import com.renvovo.mobile.android.lib.activity.EntityListPage;
import com.renvovo.mobile.android.lib.application.ApplicationConfigurationManager;
import com.renvovo.mobile.android.lib.application.SearchSettings;
import com.renvovo.mobile.android.lib.application.rest.ListAlarmDetailsCommand;
import com.renvovo.mobile.android.lib.application.rest.ListEntitiesCommand;
import com.renvovo.mobile.android.lib.entity.Alarm;
import com.renvovo.mobile.android.lib.entity.Area;
import com.renvovo.mobile.android.lib.entity.Camera;
import com.renvovo.mobile.android.lib.entity.Door;
import com.renvovo.mobile.android.lib.entity.Entity;
import com.renvovo.mobile.android.lib.framework.list.EntityListHandler;
import com.renvovo.mobile.android.lib.framework.list.EntityListItem;
import com.renvovo.mobile.android.lib.framework.list.ListItem;
import com.renvovo.mobile.android.lib.framework.util.EnvironmentUtilities;

public class DefaultEntityListHandler extends EntityListHandler {
	// constants
	private static final int GINGERBREAD_MR1 = 10;

	@Override
	public void onListItemClick(EntityListPage page, ListItem item) {
		if (item instanceof EntityListItem) {
			EntityListItem eitem = (EntityListItem) item;
			final Entity entity = eitem.entity;

			// Execution goes on to the paging switch below for entity rows as well.
			onEntityClick(page, entity);
			
		}
		
		// previousPage and nextPage return a command that the page takes over through
		// replaceAndRefresh, so the page shows the new slice.
		ListEntitiesCommand command = page.getListCommand();
		
		switch (item.getCode()) {
		case ListItem.PREVIOUS_PAGE_CODE:
			command = command.previousPage();
			page.replaceAndRefresh(command, true);
			break;

		case ListItem.NEXT_PAGE_CODE:
			command = command.nextPage();
			page.replaceAndRefresh(command, true);
			break;
		}
	}

	/**
	 * Each cast depends on getType agreeing with the entity's class. Any type other than these
	 * four throws IllegalArgumentException, so lists using this handler may only hold these four
	 * types.
	 */
	protected void onEntityClick(EntityListPage page, Entity entity) {
		switch (entity.getType()) {
		case Entity.AREA:
			onAreaClick(page, (Area) entity);
			break;

		case Entity.CAMERA:
			onCameraClick(page, (Camera) entity);
			break;

		case Entity.DOOR:
			onDoorClick(page, (Door) entity);
			break;

		case Entity.ALARM:
			onAlarmClick(page, (Alarm) entity);
			break;

		default:
			throw new IllegalArgumentException("Unexpected entity type: " + entity.getType());
		}
	}
	
	protected void onAreaClick(EntityListPage page, Area area) {
		Intent intent = new Intent(page, EntityListPage.class);
		// No LIST_HANDLER extra is added here, unlike the alarm opener and the alarm-area opener.
		intent.putExtra("com.renvovo.mobile.android.lib.activity.EntityListPage.COMMAND", new ListEntitiesCommand(SCMApplication.getSession(), area));
		page.startActivityFromParent(intent);
	}

	protected void onCameraClick(EntityListPage page, Camera camera) {
		Intent intent = new Intent(page, CameraVideoPage.class);
		intent.putExtra("com.renvovo.mobile.android.lib.activity.CameraVideoPage.CAMERA", camera);
		page.startActivity(intent);
	}

	protected void onDoorClick(EntityListPage page, Door door) {
		Intent intent = new Intent(page, DoorDetailPage.class);
		intent.putExtra("com.renvovo.mobile.android.lib.activity.DoorDetailPage.DOOR", door);
		page.startActivity(intent);
	}

	protected void onAlarmClick(EntityListPage page, Alarm alarm) {
		// An alarm without an instance ID opens nothing.
		if (alarm.getInstanceID() != null) {
			Intent intent = new Intent(page, EntityListPage.class);
			intent.putExtra("com.renvovo.mobile.android.lib.activity.EntityListPage.COMMAND", new ListAlarmDetailsCommand(SCMApplication.getSession(), alarm));
			// The detail page's rows are then handled by AlarmDetailListHandler, which relies on
			// the ListAlarmDetailsCommand placed above.
			intent.putExtra("com.renvovo.mobile.android.lib.activity.EntityListPage.LIST_HANDLER", new AlarmDetailListHandler());
			page.startActivityFromParent(intent);
		}
	}
	

	@Override
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
		inflater.inflate(R.menu.default_entity_list_page_menu, menu);
		// hide streaming option on older versions of Android and deployment
		// where there is no camera
		PackageManager pm = SCMApplication.getContext().getPackageManager();
		// GINGERBREAD_MR1 is API level 10. A device on level 9, or one without a camera, loses the
		// stream item.
		if (Build.VERSION.SDK_INT < GINGERBREAD_MR1 || !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			menu.removeItem(R.id.default_entity_list_menu_option_stream);
		}
		// hide the help menu item from the menu if not available in the OS
		if (!EnvironmentUtilities.CanLaunchMobileHelp(SCMApplication.getContext())) {
			menu.removeItem(R.id.menuitem_help);
		}
		return true;
	}

	@Override
	public void onOptionsItemSelected(EntityListPage page, MenuItem item) {
		// Each selection is logged by its title before it is dispatched.
		Analytics.OnOptionMenuSelection(item.getTitle().toString());
		int itemId = item.getItemId();
		if (itemId == R.id.default_entity_list_menu_option_search) {
			page.onSearchRequested();
		} else if (itemId == R.id.default_entity_list_menu_option_stream) {
			page.onStreamVideoRequested();
		} else if (itemId == R.id.default_entity_list_menu_option_refresh) {
			page.refresh(true, null);
		} else if (itemId == R.id.menuitem_help) {
			// Opens the configured online help address with an ACTION_VIEW intent.
			page.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ApplicationConfigurationManager
					.GetOnlineHelpUrl())));
		}
	}
	

	@Override
	public void onResume(EntityListPage page) {
		ListEntitiesCommand command = page.getListCommand();
		// A page without a list command keeps its title and is not refreshed.
		if (command != null) {
			// update the title of the page
			Activity parent = page.getUIActivity();
			parent.setTitle(command.getTitle());
			// refresh to update the status of the entities
			page.refresh(true, null, command.refreshOnResume());
		}
	}

	@Override
	public boolean onBackPressed(EntityListPage page) {
		return true;
	}
	
	/**
	 * Alarm refresh broadcasts are ignored by this handler.
	 */
	@Override
	public void OnAlarmRefreshBroadcastReceived(EntityListPage page)
	{		
	}
	

	@Override
	public Dialog getSearchDialog(EntityListPage page) {
		// The dialog attaches to the parent activity when the page has one, and otherwise to the
		// page itself.
		Activity activity = (page.getParent() == null ? page : page.getParent());
		return new SearchDialog(activity, page);
	}

	/**
	 * Translucent dialog that holds the search text and three type toggles. Go, Clear and the
	 * keyboard's search action all end in finish(), which saves the settings and reloads the page.
	 */
	protected class SearchDialog extends Dialog {
		protected final EntityListPage page;
		protected final EditText text;
		protected final ToggleButton areas;
		protected final ToggleButton cameras;
		protected final ToggleButton doors;

		public SearchDialog(Context context, EntityListPage page) {
			// Uses the translucent theme without a title bar, so the page stays visible around the
			// dialog.
			super(context, android.R.style.Theme_Translucent_NoTitleBar);
			setContentView(R.layout.search_dialog);
			// fade background
			getWindow().getAttributes().dimAmount = 0.5f;
			// Dims the page behind the dialog at half strength. The dimAmount set on the line
			// above takes effect only with this flag.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

			this.page = page;
			text = (EditText) findViewById(R.id.search_searchfield);
			areas = (ToggleButton) findViewById(R.id.search_areas_button);
			cameras = (ToggleButton) findViewById(R.id.search_cameras_button);
			doors = (ToggleButton) findViewById(R.id.search_doors_button);
			// load existing values
			final Object settingsValue = SCMApplication.getInstance().getValue(SCMApplication.SEARCH_SETTINGS);
			// The search text and the type toggles are restored. Without settings the toggles keep
			// their layout state.
			if (settingsValue != null && settingsValue instanceof SearchSettings) {
				// Restores the last search so that the user can refine it.
				final SearchSettings settings = (SearchSettings) settingsValue;
				text.setText(settings.searchString);
				areas.setChecked(settings.areas);
				cameras.setChecked(settings.cameras);
				doors.setChecked(settings.doors);
			}

			final ImageButton confirm = (ImageButton) findViewById(R.id.search_go_button);
			confirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Go applies the fields as they currently stand.
					finish();
				}
			});

			final ImageButton clear = (ImageButton) findViewById(R.id.search_clear_button);
			clear.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clear resets the fields to the default search (empty text, all types on),
					// which finish turns into removing the stored settings.
					text.setText("");
					areas.setChecked(true);
					cameras.setChecked(true);
					doors.setChecked(true);
					finish();
				}
			});

			text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Only the keyboard's search action submits. Other actions return false and
					// are left to the editor.
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						finish();
						return true;
					}
					return false;
				}
			});
		}

		/**
		 * Closes the search dialog through the page, then stores the result and reloads.
		 */
		protected void finish() {
			// close the dialog
			page.dismissDialog(EntityListPage.DIALOG_SEARCH_ID);
			// save value in application
			final String searchString = text.getText().toString();
			boolean areas = this.areas.isChecked();
			boolean cameras = this.cameras.isChecked();
			boolean doors = this.doors.isChecked();

			if (!areas && !cameras && !doors) {
				// reset the value to it's default state if nothing is selected
				areas = true;
				cameras = true;
				doors = true;
			}

			// Empty text with every type on is the default search, so the settings are removed
			// rather than stored. For example, empty text with all toggles off also ends here
			// after the reset above.
			if (searchString.equals("") && areas && cameras && doors) {
				SCMApplication.getInstance().clearValue(SCMApplication.SEARCH_SETTINGS);
				// onResume retitles and refreshes the page after the settings change.
				onResume(page);
			} else {
				SearchSettings settings = new SearchSettings(searchString, areas, cameras, doors);
				SCMApplication.getInstance().setValue(SCMApplication.SEARCH_SETTINGS, settings);
				onResume(page);
			}
		}

		// Should not attempt to open another search dialog while a search dialog
		// is already active
		@Override
		public boolean onSearchRequested() {
			return false;
		}
	}
	
}
