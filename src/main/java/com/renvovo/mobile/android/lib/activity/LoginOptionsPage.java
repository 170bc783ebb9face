/*
 * Edits one stored server login configuration (name, credentials, host, port, HTTPS, cellular and
 * push flags), reusing the OptionsPage base for push checks, registration and the dev-mode prompt.
 * onCreate picks the configuration from the launching intent and fills the fields. The save button
 * runs checkAndConfirmName, which asks before overwriting a different stored configuration.
 * saveOptions then validates the input, stores the result, moves current status and favorites on a
 * rename, and either finishes or starts a push registration change whose callbacks finish the
 * page. mServerConfig holds the configuration as loaded and is the baseline every comparison in
 * saveOptions uses.
 */
package com.renvovo.mobile.android.lib.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.renvovo.mobile.android.lib.Analytics;
import com.renvovo.mobile.android.lib.R;
import com.renvovo.mobile.android.lib.application.Debug;
import com.renvovo.mobile.android.lib.application.Favorites;
import com.renvovo.mobile.android.lib.application.ServerConfiguration;
import com.renvovo.mobile.android.lib.application.ServerConfigurationManager;
import com.renvovo.mobile.android.lib.framework.rest.RestException;

import java.io.IOException;

public class LoginOptionsPage extends OptionsPage
{
	/**
	 * Intent extra key naming the configuration to edit; when the extra is absent a new blank
	 * configuration is edited.
	 */
	public static final String LOGIN_SERVER_CONFIG = "LOGIN_SERVER_CONFIG";
	/**
	 * Extra value that selects the currently active configuration instead of one looked up by
	 * name.
	 */
	public static final String USE_CURRENT = "";

	/**
	 * Port shown and saved whenever the stored or typed port is null or empty.
	 */
	public static final String DEFAULT_PORT = "8100";

	private EditText mConfignamebox;
	private EditText mUsernamebox;
	private EditText mPasswordbox;
	private EditText mHostbox;
	private EditText mPortbox;
	private Button mSaveButton;
	private CompoundButton mUseHTTPSButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.LabelOptions);
		setContentView(R.layout.login_options_page);

		// Get pointers to the UI elements that we'll be changing and saving
		mConfignamebox = (EditText)findViewById(R.id.login_options_name);
		mUsernamebox = (EditText)findViewById(R.id.login_options_username);
		mPasswordbox = (EditText)findViewById(R.id.login_options_password);
		mHostbox = (EditText)findViewById(R.id.login_options_host);
		mPortbox = (EditText)findViewById(R.id.login_options_port);

		mSaveButton = (Button)findViewById(R.id.login_options_save);
		mUseHTTPSButton = (CompoundButton)findViewById(R.id.options_https_button);
		// These two fields are inherited protected members; binding them to this layout's views
		// lets the base class's push and cellular code work on this page.
		mAllowCellularButton = (CompoundButton)findViewById(R.id.options_cellular_data_button);
		mPushAlarmButton = (CompoundButton)findViewById(R.id.options_push_alarms_button);

		Bundle bundle = getIntent().getExtras();

		String configName = null;
		if (bundle != null)
		{
			configName = bundle.getString(LOGIN_SERVER_CONFIG);
		}

		// Three cases: no extra gives an all-blank configuration with HTTPS and cellular on and
		// push off; USE_CURRENT loads the active one; any other value is looked up by name.
		if (configName == null)
			mServerConfig = new ServerConfiguration("", "", "", "", "", true, true, false, null, null);
		else if (configName.equals(USE_CURRENT))
			mServerConfig = ServerConfigurationManager.getCurrent();
		else
			mServerConfig = ServerConfigurationManager.getServerConfiguration(configName);

		mConfignamebox.setText(mServerConfig.name);
		mUsernamebox.setText(mServerConfig.username);
		mPasswordbox.setText(mServerConfig.password);
		mHostbox.setText(mServerConfig.host);
		// A stored port of null or "" shows as 8100; any other value is shown unchanged.
		mPortbox.setText(mServerConfig.port == null || mServerConfig.port.equals("") ? DEFAULT_PORT : mServerConfig.port);
		mUseHTTPSButton.setChecked(mServerConfig.useHTTPS);
		mPushAlarmButton.setChecked(mServerConfig.pushAlarms);
		mAllowCellularButton.setChecked(mServerConfig.allowCellular);

		mSaveButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Saving always goes through the name check, so an overwrite of another
				// configuration must be confirmed first.
				checkAndConfirmName();
			}			
		});
		
		// Fill in initial version summary - this must be done after binding the elements
		setVersionSummary();
		
		// When holding down on the version summary or copyright, request dev mode
		View.OnLongClickListener listener = new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v) 
			{
				OnDevModeRequested();
				return true;
			}
		};
		View versionText = findViewById(R.id.options_version_summary);
		versionText.setOnLongClickListener(listener);
		
		View copyrightText = findViewById(R.id.label_copyright);
		copyrightText.setOnLongClickListener(listener);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// getUIActivity climbs to the outermost parent, so the title lands on the tab host when
		// this page is embedded.
		Activity uiActivity = getUIActivity();
		uiActivity.setTitle(R.string.LabelOptions);
	}

	private void saveOptions()
	{
		// A blank name falls back to the host, so name "" and host "srv" is stored as "srv";
		// checkAndConfirmName applies the same rule, so both agree on the key.
		String configName = mConfignamebox.getText().toString();
		if (configName == null || configName.length() == 0)
			configName = mHostbox.getText().toString();

		String userName = mUsernamebox.getText().toString();
		String password = mPasswordbox.getText().toString();
		String host = mHostbox.getText().toString();
		String port = mPortbox.getText().toString();
		if (port == null || port.equals("")) port = DEFAULT_PORT;
		boolean useHTTPS = mUseHTTPSButton.isChecked();
		boolean pushAlarms = mPushAlarmButton.isChecked();
		boolean allowCellular = mAllowCellularButton.isChecked();

		// In debug mode one fixed name opens the push debug page instead of saving anything.
		if (Debug.isDebugMode() && "Beowulff's sword of debug".equals(mConfignamebox.getText().toString()))
		{
			Intent intent = new Intent(this, DebugPushPage.class);
			startActivity(intent);
		}
		else
		{
			// Holds at most one pending error; the host check runs second, so when user name and
			// host are both blank only the server-blank message appears.
			Runnable errorDialog = null;
	
			if (userName == null || userName.length() == 0)
			{
				errorDialog = new Runnable()
				{
					public void run()
					{
						new AlertDialog.Builder(LoginOptionsPage.this).setMessage(R.string.MessageErrorUserNameCannotBeBlank).create().show();
					}
				};
			}
	
			if (host == null || host.length() == 0)
			{
				errorDialog = new Runnable()
				{
					public void run()
					{
						new AlertDialog.Builder(LoginOptionsPage.this).setMessage(R.string.MessageErrorServerCannotBeBlank).create().show();
					}
				};
			}
	
			if (errorDialog != null)
			{
				mHandler.post(errorDialog);
			}
			else
			{
				// Push availability is checked only when push is being turned on; a configuration
				// that already had push may keep it.
				boolean currentPushAlarmSetting = mServerConfig.pushAlarms;
	
				if (pushAlarms && !currentPushAlarmSetting && !pushIsAvailable(configName))
				{
					mHandler.post(new Runnable()
					{
						public void run()
						{
							new AlertDialog.Builder(LoginOptionsPage.this).setMessage(R.string.MessageErrorCanOnlyHaveOnePushServer).create().show();
						}
					});
				}
				else
				{
					boolean currentAllowCellular = mServerConfig.allowCellular;
					
					if(currentAllowCellular != allowCellular)
					{
						// The cellular setting is reported to analytics only when its value
						// actually changes.
						Analytics.ConfigurationChange("AllowCellular", Boolean.toString(currentAllowCellular), Boolean.toString(allowCellular));
					}
	
					// Save preferences
					ServerConfiguration newServerConfig = new ServerConfiguration(configName, host, port, userName, password,
																				  useHTTPS, allowCellular, pushAlarms, mServerConfig.serverAPIVersion, 
																				  mServerConfig.selfSignedThumbprint);
					
					// Stored before rename handling, so the new entry exists before the old name
					// is removed.
					ServerConfigurationManager.putServerConfiguration(newServerConfig);
					
					// On a rename, the new name becomes current if the old one was current or
					// nothing was current; then the old entry is removed. Example: renaming "a" to
					// "b" while "a" is current makes "b" current.
					if (!mServerConfig.nameEquals(newServerConfig.name))
					{
						if (ServerConfigurationManager.getCurrent() == null ||
							ServerConfigurationManager.getCurrent().nameEquals(mServerConfig.name))
							ServerConfigurationManager.setCurrent(newServerConfig.name);

						ServerConfigurationManager.removeServerConfiguration(mServerConfig.name);

						try
						{
							// Favorites under the new name are cleared first, so only the old
							// configuration's favorites end up there; an IOException is swallowed
							// and the save still completes.
							Favorites.clearFavorites(newServerConfig.name);
							Favorites.transferFavorites(mServerConfig.name, newServerConfig.name);
						}
						catch (IOException e)
						{
						}
					}
	
					// When push changed, closing waits for the registration callbacks, which run
					// on the background registration thread.
					if (pushAlarms != currentPushAlarmSetting)
					{
						doPushRegistrationChange(newServerConfig);
					}
					else
					{
						finish();
					}
				}
			}
		}
	}

	@Override
	protected void onRegistrationSuccess()
	{
		// Closes the page once registration succeeds.
		finish();
	}

	@Override
	protected void onRegistrationFailure(RestException e)
	{
		// Replaces the base handler, which posts an error dialog and stores push as off; here the
		// page simply closes.
		finish();
	}

	/**
	 * Resolves the name as saveOptions does and looks it up; a match with a different name asks
	 * first, Yes saves and No does nothing, while a match with the edited configuration's own name
	 * saves directly.
	 */
	private void checkAndConfirmName()
	{
		String configName = mConfignamebox.getText().toString();
		if (configName == null || configName.length() == 0)
			configName = mHostbox.getText().toString();
		
		ServerConfiguration config = ServerConfigurationManager.getServerConfiguration(configName);
		if (config != null && !config.nameEquals(mServerConfig.name))
		{
			mHandler.post(new Runnable()
			{
				public void run()
				{
					new AlertDialog.Builder(LoginOptionsPage.this).setMessage(R.string.MessageOverwriteServerConfiguration)
					.setPositiveButton(R.string.ButtonYes, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							saveOptions();
						}
					})
					.setNegativeButton(R.string.ButtonNo, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
						}
					})
					.create().show();
				}
			});
		}
		else
		{
			saveOptions();
		}
	}
	
}
