/*
 * Device options screen for the active server configuration: push alarm, cellular data and
 * analytics toggles, a version line, a help menu and a hidden dev-mode prompt, and the base class
 * of LoginOptionsPage. Saving rebuilds the active configuration with the new flags and stores it.
 * When the push flag changed, registration runs on a background thread behind a cancellable
 * loading dialog and reports back through the overridable onRegistrationSuccess and
 * onRegistrationFailure hooks. On failure, cancelRegistration stores push as off, clears push
 * tokens and unchecks the box via mHandler. mServerConfig caches the configuration the toggles are
 * shown from and is refreshed after saves and registration outcomes.
 */
package com.renvovo.mobile.android.lib.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.renvovo.mobile.android.lib.Analytics;
import com.renvovo.mobile.android.lib.R;
import com.renvovo.mobile.android.lib.SCMApplication;
import com.renvovo.mobile.android.lib.application.ApplicationConfigurationManager;
import com.renvovo.mobile.android.lib.application.Debug;
import com.renvovo.mobile.android.lib.application.ServerConfiguration;
import com.renvovo.mobile.android.lib.application.ServerConfigurationManager;
import com.renvovo.mobile.android.lib.application.Session;
import com.renvovo.mobile.android.lib.application.push.PushManager;
import com.renvovo.mobile.android.lib.application.rest.SetPushNotificationsCommand;
import com.renvovo.mobile.android.lib.framework.rest.RestErrorCodes;
import com.renvovo.mobile.android.lib.framework.rest.RestException;
import com.renvovo.mobile.android.lib.framework.util.CancelListener;
import com.renvovo.mobile.android.lib.framework.util.DialogUtils;
import com.renvovo.mobile.android.lib.framework.util.EnvironmentUtilities;

import java.util.Collection;

public class OptionsPage extends Activity
{
	/**
	 * Null until onCreate loads the current configuration; onResume treats null as both toggles
	 * off.
	 */
	protected ServerConfiguration mServerConfig = null;
	/**
	 * Created with the activity on the UI thread, so runnables posted to it from the registration
	 * thread run on the UI thread.
	 */
	final Handler mHandler = new Handler();
	protected CompoundButton mAllowCellularButton;
	protected CompoundButton mPushAlarmButton;
	private Button mSaveButton;
	private TextView mSaveConfirmation;
	/**
	 * Single loading dialog shown during push registration and dismissed through mHandler.
	 */
	protected DialogUtils.LoadingDialog mLoadingDialog = DialogUtils.getLoadingDialog();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.options_page);

		// Get pointers to the UI elements that we'll be changing and saving
		mPushAlarmButton = (CompoundButton)findViewById(R.id.options_push_alarms_button);
		mAllowCellularButton = (CompoundButton)findViewById(R.id.options_cellular_data_button);
		mSaveButton = (Button)findViewById(R.id.options_save);
		// Shown after a successful save; hidden again when either toggle is clicked or the page
		// pauses.
		mSaveConfirmation = (TextView)findViewById(R.id.options_save_confirmation);
		
		mSaveButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				saveOptions();
			}			
		});

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				mSaveConfirmation.setVisibility(View.INVISIBLE);
			}
		};
		
		mPushAlarmButton.setOnClickListener(listener);
		mAllowCellularButton.setOnClickListener(listener);
		
		// Fill in initial version summary - this must be done after binding the elements
		setVersionSummary();
		
		View.OnLongClickListener devModeListener = new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v) 
			{
				OnDevModeRequested();
				return true;
			}
		};
		View versionText = findViewById(R.id.options_version_summary);
		versionText.setOnLongClickListener(devModeListener);
		
		View copyrightText = findViewById(R.id.label_copyright);
		copyrightText.setOnLongClickListener(devModeListener);
		
		// Loaded after the views are bound; onResume reads it to set the toggles.
		mServerConfig = ServerConfigurationManager.getCurrent();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.logon_page_menu, menu);
		
		// Only add Mobile Help menu if package is present
		if(!EnvironmentUtilities.CanLaunchMobileHelp(OptionsPage.this))
			menu.removeItem(R.id.menuitem_help);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Every selection is reported to analytics by title; only help is handled here, and the
		// rest goes to the default handling.
		Analytics.OnOptionMenuSelection(item.getTitle().toString());
		
		boolean processed = false;
		
		if(item.getItemId() == R.id.menuitem_help)
		{
			startActivity (new Intent (Intent.ACTION_VIEW, Uri.parse(ApplicationConfigurationManager.GetOnlineHelpUrl())));
			processed = true;
		}
		else
		{
			processed = super.onOptionsItemSelected(item);
		}
		
		return processed;
	}
	
	/**
	 * Fill up TextView with version summary retrieved from resources and current version
	 * name from PackageManager
	 */
	protected void setVersionSummary()
	{
		// Stays "" if the package lookup fails, which gives a "(v)" suffix.
		String versionNumber = "";
		try{
			// Get package info for current package
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			
			// Use the package's version name
			versionNumber = packageInfo.versionName;
		}
		catch(PackageManager.NameNotFoundException nnfe)
		{
			// Do nothing, just keep the initial value of the version name
		}
		
		
		final String versionSummaryTemplate = getResources().getString(R.string.LabelVersionSummary);
		
		//Split on "(" to get the template consistent between versions
		String[] splitVersionSummary = versionSummaryTemplate.split("\\(");
		
		// Only the text before the first "(" is kept; the template "Version (x)" with versionName
		// "2.1" gives "Version (v2.1)". A template without "(" is kept whole.
		final String versionSummary = splitVersionSummary[0] + "(v" + versionNumber + ")";
		
		TextView versionView = (TextView)findViewById(R.id.options_version_summary);
		versionView.setText(versionSummary);
		
		// Debug builds replace the version with the compile timestamp inside the same brackets.
		if(Debug.isDebugBuild())
		{
			final String compileTime = splitVersionSummary[0] + "(" + Debug.getCompileTimestamp() + ")";
			versionView.setText(compileTime);
		}
		
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
		Activity uiActivity = getUIActivity();
		uiActivity.setTitle(R.string.LabelDeviceOptions);
		
		// Toggles are reset from the cache each time the page resumes, dropping unsaved checkbox
		// changes.
		mPushAlarmButton.setChecked(mServerConfig != null ? mServerConfig.pushAlarms : false);
		mAllowCellularButton.setChecked(mServerConfig != null ? mServerConfig.allowCellular : false);

		// The analytics toggle is optional in the layout; when the view is absent findViewById
		// returns null and it is skipped.
		CompoundButton allowAnalytics = (CompoundButton)findViewById(R.id.options_allow_analytics);
		if(allowAnalytics != null)
		{
			allowAnalytics.setChecked(Analytics.IsEnabled());
		}
	}
	
	@Override
	protected void onPause() 
	{
		mSaveConfirmation.setVisibility(View.INVISIBLE);
		super.onPause();
	}
	
	private void saveOptions()
	{
		// Reads the active configuration fresh from the manager rather than from mServerConfig.
		boolean pushAlarms = mPushAlarmButton.isChecked();
		boolean allowCellular = mAllowCellularButton.isChecked();
		ServerConfiguration currentServerConfig = ServerConfigurationManager.getCurrent();

		boolean currentPushAlarmSetting = currentServerConfig.pushAlarms;
		boolean currentAllowCellularSetting = currentServerConfig.allowCellular;
		
		// Turning push on is refused when another configuration already has push; then nothing is
		// saved, including cellular and analytics.
		if (pushAlarms == true && !currentPushAlarmSetting && !pushIsAvailable(currentServerConfig.name))
		{
			mHandler.post(new Runnable()
			{
				public void run()
				{
					new AlertDialog.Builder(OptionsPage.this).setMessage(R.string.MessageErrorCanOnlyHaveOnePushServer).create().show();
				}
			});
		}
		else
		{
			if(currentAllowCellularSetting != allowCellular)
			{
				Analytics.ConfigurationChange("AllowCellular", Boolean.toString(currentAllowCellularSetting), Boolean.toString(allowCellular));
			}
			
			// Save preferences
			ServerConfiguration newServerConfig = new ServerConfiguration(currentServerConfig.name, currentServerConfig.host, currentServerConfig.port,
																		  currentServerConfig.username, currentServerConfig.password, currentServerConfig.useHTTPS, 
																		  allowCellular, pushAlarms, currentServerConfig.serverAPIVersion,
																		  currentServerConfig.selfSignedThumbprint);
			
			// Only the push and cellular flags change; every other field is copied from the active
			// configuration.
			ServerConfigurationManager.putServerConfiguration(newServerConfig);
		
			// A push change refreshes mServerConfig later through the registration callbacks;
			// otherwise it is refreshed here.
			if (pushAlarms != currentPushAlarmSetting)	// Our push alarms setting has changed
			{
				doPushRegistrationChange(newServerConfig);
			}
			else
			{
				mServerConfig = ServerConfigurationManager.getCurrent();	// update with any changes that happened (allow_cellular, etc)
			}
	
			// deal with logging settings
			CompoundButton allowAnalytics = (CompoundButton)findViewById(R.id.options_allow_analytics);
			if(allowAnalytics != null)
			{
				// The analytics setting is applied on every successful save, changed or not.
				Analytics.SetEnabled(this, allowAnalytics.isChecked());
			}
			
			// Shown at once, even while push registration is still running in the background.
			mSaveConfirmation.setVisibility(View.VISIBLE);
		}
	}	
	
	
	/**
	 * Returns false as soon as any stored configuration other than configName has push on.
	 * Example: A with push and B without gives false for "B" and true for "A"; with no
	 * configurations it is true.
	 */
	protected boolean pushIsAvailable(String configName)
	{
		boolean pushAvailable = true;
		Collection<ServerConfiguration> serverConfigurations = ServerConfigurationManager.getServerConfigurations().values();
		for(ServerConfiguration serverConfig : serverConfigurations)
		{
			if (serverConfig.pushAlarms && !serverConfig.nameEquals(configName))
			{
				pushAvailable = false;
				break;
			}
		}
		return pushAvailable;
	}
	
	protected void doPushRegistrationChange(final ServerConfiguration config)
	{
		// The new configuration's flag sets the direction: true registers, false unregisters.
		final boolean register = config.pushAlarms;

		// Register and update result
		final CancelListener cancelListener = new CancelListener.CancelListenerImpl();
		// Cancelling the loading dialog marks cancelListener and notifies PushManager with a
		// cancel warning, so the thread can skip its own failure report later.
		DialogInterface.OnCancelListener cancelDialogListener = new DialogInterface.OnCancelListener()
		{
			@Override
            public void onCancel(DialogInterface dialog) 
			{
				cancelListener.onCancel(dialog);
				
				Resources res = SCMApplication.getContext().getResources();
				RestException cancelledException = new RestException(RestErrorCodes.INTERNAL_ERROR, res.getString(R.string.MessageRegistrationCancelWarning));
				PushManager.notifyOfRegistrationCancel(cancelledException);
            }
		};

		// show dialog
		mLoadingDialog.show(this, cancelDialogListener);
		
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// First step: change the device push registration; the ordering flag depends
					// on the server API version.
					PushManager.doRegistrationChange(OptionsPage.this, register, shouldDoC2DMFirst(config));
				}
				catch (RestException e)
				{
					// Any failure stores push as off; when registering or cancelled, the error is
					// shown and the thread stops, while an unregister continues to notify the
					// server.
					cancelRegistration(config);
					
					if (register || cancelListener.isCanceled())
					{
						mLoadingDialog.dismiss(mHandler);
						mHandler.post(DialogUtils.getErrorDialogBuilder(e, getUIActivity()));
						return;
					}
				}
				
				try
				{
					// Second step: tell the server. Uses the existing session, rebuilt from its
					// own values with the final flag true unless passwordCheckForced is set, or
					// builds one from config with blank strings.
					Session session = SCMApplication.getSession();
					if (session == null)
					{
						session = new Session (config, "", "", "", true);
					}
					else
					{
						if (!session.passwordCheckForced)
							session = new Session (session, session.apiVersion, session.authorization, session.sessionID, true);
					}
					// Debug suppression throws, taking the same failure path as a real server
					// error.
					if (Debug.isDebugMode() && Debug.isActive() && Debug.isDenyMobileServerNotification())
						throw new RestException("GSCM server notification suppressed by debug functionality");
					SetPushNotificationsCommand saveRegCommand = new SetPushNotificationsCommand(session, register);
					saveRegCommand.executeCommand();
					mLoadingDialog.dismiss(mHandler);
					// Both callbacks run on this background thread, not the UI thread.
					onRegistrationSuccess();
				}
				catch (RestException e)
				{
					// Don't show failure for registration cancel
					if (cancelListener.isCanceled()) 
						return;
					
					mLoadingDialog.dismiss(mHandler);
					onRegistrationFailure(e);
				}
			}
		}).start();
	}
	
	private boolean shouldDoC2DMFirst(ServerConfiguration config)
	{
		int major = config.getServerAPIMajor();
		int minor = config.getServerAPIMinor();

		// Unknown major (-1) gives false; 2.x gives true, 3.0 true, 3.1 false, 4.0 false.
		return major != -1 && (major < 3 || major == 3 && minor == 0);
	}

	protected void onRegistrationSuccess()
	{
		// Refreshes the cache so the toggles show the stored push state.
		mServerConfig = ServerConfigurationManager.getCurrent();
	}
	
	protected void onRegistrationFailure(RestException e)
	{
		// Registration failed
		mHandler.post(DialogUtils.getErrorDialogBuilder(e, getUIActivity()));
		// Reloads the current configuration, stores it with push off, then reloads again so the
		// cache holds the push-off version.
		mServerConfig = ServerConfigurationManager.getCurrent();
		cancelRegistration(mServerConfig);
		mServerConfig = ServerConfigurationManager.getCurrent();
	}
	
	
	private void cancelRegistration(ServerConfiguration config)
	{
		// Stores a copy with push off, then notifies PushManager with no error and clears the
		// stored tokens.
		ServerConfiguration newServerConfig = config.copyWithNewPush(false);
		ServerConfigurationManager.putServerConfiguration(newServerConfig);

		PushManager.notifyOfRegistrationCancel(null);
		PushManager.clearTokens();
		
		// Change the checkbox value on the UI thread
		mHandler.post(new Runnable()
		{
			public void run()
			{
				// Posted because callers include the background registration thread, and views
				// must change on the UI thread.
				mPushAlarmButton.setChecked(false);
			}
		});
	}


	/*
	 * Utility functions
	 */
	
	public Activity getUIActivity()
	{
		Activity uiActivity;
		// Walks getParent to the top; returns this when there is no parent.
		for (uiActivity = this; uiActivity.getParent() != null; uiActivity = uiActivity.getParent())
		{}
		return uiActivity;		
	}
	
	@Override
	public boolean onSearchRequested() 
	{
		boolean result = false;

		Activity uiActivity = getUIActivity();
		// Only under TabHomePage is search handled, by switching to the entities tab and
		// forwarding; otherwise it returns false.
		if (uiActivity instanceof TabHomePage)
		{
			// Switch to the first tab and forward the search request
			TabHomePage home = (TabHomePage)uiActivity;
			home.switchToTab(TabHomePage.ENTITIES_TAB);
			result = home.onSearchRequested();
		}
		
		return result;
	}
	
	@Override
	public void onBackPressed()
	{
		// If we have a parent, then we must be within a tab, so launch a logout dialog
		if ( getParent() != null )
		{
			// A parent means this page sits inside the tab host, so back offers logout instead of
			// closing.
			ActivityUtil.popLogoutDialog(this);
		}
		else
		{
			// If we don't have a parent, then we're the root activity so just finish
			finish();
		}
	}
	
	protected void OnDevModeRequested()
	{
		// only enable if Dev Mode isn't already enabled
		if(!ApplicationConfigurationManager.IsDevMode())
		{
			// set up password editbox
			final EditText devModePassword = new EditText(this);
			// Combined flags make a text field that masks the typed characters.
			devModePassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
			
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
			dlgBuilder.setView(devModePassword);
			dlgBuilder.setPositiveButton(R.string.ButtonOk, new DialogInterface.OnClickListener() 
																{
																	// positive button (Ok) on dialog
																	@Override
																	public void onClick(DialogInterface dialog, int which) 
																	{
																		// Compared with a fixed literal; a match turns dev
																		// mode on and shows a confirmation, and the prompt
																		// closes either way.
																		String ciphertext = devModePassword.getText().toString();
																		
																		// test password
																		if (ciphertext.equals("DEV_MODE_PASSWORD"))
																		{
																			ApplicationConfigurationManager.SetDevMode();
																			
																			AlertDialog.Builder continueDialogBuilder = new AlertDialog.Builder(OptionsPage.this);
																			continueDialogBuilder.setMessage("DevMode now ON");
																			continueDialogBuilder.setPositiveButton(R.string.ButtonOk, new DialogInterface.OnClickListener() 
																																		{
																																			public void onClick(DialogInterface dialog, int which) 
																																			{
																																				dialog.dismiss();
																																			}
																																		});
																			AlertDialog continueDialog = continueDialogBuilder.create();
																			continueDialog.show();
																		}
	
																		dialog.dismiss();
																	}
																});
			dlgBuilder.setNegativeButton(R.string.ButtonCancel, new DialogInterface.OnClickListener()
			{
				// negative button (Cancel)
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			dlgBuilder.create().show();
		}
	}
}
