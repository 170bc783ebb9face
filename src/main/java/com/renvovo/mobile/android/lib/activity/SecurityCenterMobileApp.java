/*
 * Drives the app's launch and login screen: it shows a splash layout, prepares device and version
 * settings, then after a short delay swaps in the login screen with login, options and server
 * buttons. A login runs on a worker thread, which sets certificate-trust flags by server version,
 * runs the login command, stores the new session and the updated server configuration, checks push
 * registration and opens the tabbed home page. Launches carrying a push extra set goToAlarms,
 * which logs in at once and opens the alarms tab. mHandler carries dialogs and retries from worker
 * threads back to the UI thread, and login errors lead to a password prompt, a certificate prompt
 * with a retry, or a plain error dialog.
 */
package com.renvovo.mobile.android.lib.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renvovo.mobile.android.lib.Analytics;
import com.renvovo.mobile.android.lib.R;
import com.renvovo.mobile.android.lib.SCMApplication;
import com.renvovo.mobile.android.lib.application.ApplicationConfigurationManager;
import com.renvovo.mobile.android.lib.application.ServerConfiguration;
import com.renvovo.mobile.android.lib.application.ServerConfigurationManager;
import com.renvovo.mobile.android.lib.application.Session;
import com.renvovo.mobile.android.lib.application.list.SelectServerContextMenuContainer;
import com.renvovo.mobile.android.lib.application.list.SelectServerListHandler;
import com.renvovo.mobile.android.lib.application.push.PushManager;
import com.renvovo.mobile.android.lib.application.rest.ListServerConfigurationsCommand;
import com.renvovo.mobile.android.lib.application.rest.LoginRestCommand;
import com.renvovo.mobile.android.lib.framework.rest.RestErrorCodes;
import com.renvovo.mobile.android.lib.framework.rest.RestException;
import com.renvovo.mobile.android.lib.framework.util.CancelListener;
import com.renvovo.mobile.android.lib.framework.util.DialogUtils;
import com.renvovo.mobile.android.lib.framework.util.EnvironmentUtilities;

public class SecurityCenterMobileApp extends Activity {
	
	/**
	 * Created during construction on the main thread, so runnables that worker threads post here
	 * run on the UI thread.
	 */
	final Handler mHandler = new Handler();

	/**
	 * Posted after the splash delay, so the login layout replaces the splash layout on the UI
	 * thread.
	 */
	final Runnable mSplashScreenFinished = new Runnable() {
		public void run() {
			theRealOnCreate();
		}
	};
	
	/**
	 * True when the launching intent carries the push extra. Set in onCreate and onNewIntent, read
	 * by theRealOnCreate and the login thread, and reset to false after a login attempt that gets
	 * past the push check.
	 */
	private boolean goToAlarms = false;
	
	/**
	 * A single loading dialog shared by every login attempt, shown before the worker starts and
	 * dismissed through mHandler.
	 */
	private DialogUtils.LoadingDialog mLoadingDialog = DialogUtils.getLoadingDialog();
		
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// If we are using push notifications and the intent was launched by re-clicking the notification icon
        // then return since the previous activity instance should still be in the foreground.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
        }
        else {
        	Analytics.Initialize(this);
        	setContentView(R.layout.main_splash);

    		Bundle extras = getIntent().getExtras();
    		// Only the presence of the push extra matters; its string value is never used.
    		goToAlarms = (extras != null && extras.getString("com.renvovo.mobile.android.lib.application.push.PushNavigationService.PUSH_INTENT") != null);

        	// The worker sleeps 500 ms and then posts the switch to the login layout; an interrupt
        	// only cuts the delay short.
        	new Thread(new Runnable() {
        		public void run() {
        			try {
        				Thread.sleep(500);
        			} catch (InterruptedException e) {
        			}
        			mHandler.post(mSplashScreenFinished);
        		}
        	}).start();
        	
        	// This runs on the main thread inside the same onCreate call, so it finishes before
        	// the posted runnable can run, and the device name is stored before any login.
        	prepareApplication();
    	}
    }
    
    private void theRealOnCreate() {
    	// Swaps the splash layout for the login layout; every findViewById below depends on this
    	// call.
    	setContentView(R.layout.main_true2);
    	
    	final View loginButton = findViewById(R.id.main_login_button);
    	final View optionsButton = findViewById(R.id.main_options_button);
    	final Button serverButton = (Button)findViewById(R.id.main_server_text);
    	
    	View imageDevMode = findViewById(R.id.image_devmode);
    	// The dev-mode image may not be in the layout, so the listener is attached only when it
    	// exists.
    	if (imageDevMode != null)
    	{
    		imageDevMode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Builds a dialog showing the online help URL, with one button that clears dev
					// mode and one that closes the dialog.
					AlertDialog.Builder builder = new AlertDialog.Builder(SecurityCenterMobileApp.this);

					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(R.layout.dev_mode, null);
					
					TextView urlText = (TextView)layout.findViewById(R.id.onlinehelp_url); 
					urlText.setText(ApplicationConfigurationManager.GetOnlineHelpUrl());

					// Inflate and set the layout for the dialog
					// Pass null as the parent view because its going in the dialog layout
					builder.setView(layout);
					
					builder.setPositiveButton("Clear dev mode", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							ApplicationConfigurationManager.ClearDevMode();

							// Hides the dev-mode indicator at once instead of waiting for the next
							// onResume.
							RefreshDevMode();
							
							dialog.dismiss();
						}
					});

					builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// User cancelled the dialog
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			});
    	}
    	    	
    	loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { 
            	// buildLoginSession returns null, after opening the options page, when no usable
            	// configuration exists; attemptLogin then does nothing.
            	attemptLogin(buildLoginSession(false));
            }
    	});
        
    	optionsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { 
                Intent i = new Intent(SecurityCenterMobileApp.this, LoginOptionsPage.class);
                
                // The config name goes along so the options page can open the current server; when
                // there is no current server, no extra is added.
                ServerConfiguration current = ServerConfigurationManager.getCurrent();
                if(current != null) {
                	i.putExtra("LOGIN_SERVER_CONFIG", current.name);
                }
                
                startActivity(i);
            }
    	});
    	
    	serverButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) { 
    			Intent i = new Intent(SecurityCenterMobileApp.this, EntityListPage.class);
    			// putExtra has no plain Object overload, so the command, list handler and context
    			// menu must each be Serializable or Parcelable.
    			i.putExtra("com.renvovo.mobile.android.lib.activity.EntityListPage.COMMAND", new ListServerConfigurationsCommand(SCMApplication.getSession()));
    			i.putExtra("com.renvovo.mobile.android.lib.activity.EntityListPage.LIST_HANDLER", new SelectServerListHandler());
    			i.putExtra("com.renvovo.mobile.android.lib.activity.EntityListPage.CONTEXT_MENU", new SelectServerContextMenuContainer());
    			startActivity(i);
    		}
    	});
    	
    	RefreshDevMode();
    	
    	updateServerText();

    	// A push launch logs in straight away, without a tap on the login button.
    	if (goToAlarms)
    	{
    		attemptLogin(buildLoginSession(false));
    	}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();

    	// Runs again on resume because the options page or server list may have changed dev mode
    	// or the current server.
    	RefreshDevMode();

    	updateServerText();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.logon_page_menu, menu);
    	
    	// Drops the help item when help cannot be launched, so the help branch in
    	// onOptionsItemSelected is reached only when it can.
    	if (!EnvironmentUtilities.CanLaunchMobileHelp(this))
    	{
    		menu.removeItem(R.id.menuitem_help);
    	}

    	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item title is sent to analytics before the item is handled.
        Analytics.OnOptionMenuSelection(item.getTitle().toString());
        
        // Handle item selection
        boolean ret = false;
        if (item.getItemId() == R.id.menuitem_help) {
        	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ApplicationConfigurationManager.GetOnlineHelpUrl())));
        	ret = true;
        }
        else {
        	ret = super.onOptionsItemSelected(item);
        }
        
        return ret;
    }
    
    private void updateServerText() {
    	Button serverText = (Button)findViewById(R.id.main_server_text);
    	// findViewById returns null when the button is not in the current layout, for example when
    	// onResume runs while the splash layout is still set.
    	if(serverText != null) {
    		ServerConfiguration current = ServerConfigurationManager.getCurrent();
    		if(current != null) {
    			serverText.setText(current.name);
    		} else {
    			serverText.setText(R.string.TitleAddNewMobileServer);
    		}
    	}
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);

    	Bundle extras = intent.getExtras();
		// Re-reads the push extra from the new intent; getIntent is not updated here, so later
		// reads of it still see the older intent.
		goToAlarms = (extras != null && extras.getString("com.renvovo.mobile.android.lib.application.push.PushNavigationService.PUSH_INTENT") != null);
		
		if (goToAlarms)
		{
			attemptLogin(buildLoginSession(false));
		}
    }
    
    /**
     * Returns null, after opening the options page, when there is no current server or when its
     * host or username is empty. Otherwise it returns a Session for that server with empty strings
     * in the other three fields and the given forced flag.
     */
    private Session buildLoginSession(boolean passwordCheckForced) {
    	Session session = null;
    	ServerConfiguration current = ServerConfigurationManager.getCurrent();
    	
		if(current == null) {
			Intent i = new Intent(SecurityCenterMobileApp.this, LoginOptionsPage.class);
			startActivity(i);	
		}
		else {
	    	String username = current.username;
	    	
	    	// Example: a server with host "" skips this branch, so the options page opens with
	    	// that server's name and null is returned.
	    	if(!current.host.equals("") && !username.equals("")) {
	    		session = new Session(current, "", "", "", passwordCheckForced);
	    	} else {
				Intent i = new Intent(SecurityCenterMobileApp.this, LoginOptionsPage.class);
				i.putExtra("LOGIN_SERVER_CONFIG", current.name);
				startActivity(i);
	    	}
		}
		return session;
    }
    
    private void attemptLogin(final Session loginSession) {
		// A null session is ignored, so no dialog or thread starts.
		if(loginSession != null) {
			// The listener is tied to the loading dialog; once it reports canceled, the worker
			// neither navigates nor shows errors.
			final CancelListener cancelListener = new CancelListener.CancelListenerImpl();
			mLoadingDialog.show(SecurityCenterMobileApp.this, cancelListener);
        	
    		new Thread(new Runnable() {
    			public void run() {
                    Session session = loginSession;
    				try {
    					ServerConfiguration current = ServerConfigurationManager.getServerConfiguration(loginSession.serverConfigName);
    					// Trust flags are touched only for HTTPS servers. A version at or below
    					// 3.1 sets TRUST_ALL_CERTS false; 3.2 or later also sets
    					// ALLOW_TRUST_SELF_SIGNED true; an unknown version clears both keys.
    					// Example: a 3.2 server skips the first block and sets both flags in the
    					// second.
    					if(current != null && current.useHTTPS) {
    						if (current.versionLessOrEqualTo(3, 1))
    						{
    							SCMApplication.getInstance().setValue("com.renvovo.mobile.android.lib.net.WebClient.TRUST_ALL_CERTS", false);
    						}
    						if (current.versionGreaterOrEqualTo(3, 2))
    						{
    							SCMApplication.getInstance().setValue("com.renvovo.mobile.android.lib.net.WebClient.TRUST_ALL_CERTS", false);
    							SCMApplication.getInstance().setValue("com.renvovo.mobile.android.lib.net.WebClient.ALLOW_TRUST_SELF_SIGNED", true);
    						}
    						if (!current.versionKnown())
    						{
    							SCMApplication.getInstance().clearValue("com.renvovo.mobile.android.lib.net.WebClient.TRUST_ALL_CERTS");
    							SCMApplication.getInstance().clearValue("com.renvovo.mobile.android.lib.net.WebClient.ALLOW_TRUST_SELF_SIGNED");
    						}
    					}

    					// execute the login request, this will throw if it cannot login
    					LoginRestCommand loginCommand = new LoginRestCommand(loginSession);
    					// Any failure surfaces as a RestException, which skips everything below
    					// and lands in the catch block.
    					Session newSession = loginCommand.executeCommand();
    					
                        SCMApplication.setSession(newSession);
    			        
    			        // update the server configuration to have its password only updated after a successful login
                        if(current != null) {
    					    // The password from the login session is saved only now, after the
    					    // server accepted it, and the API version is stored only when the
    					    // server returned a non-empty one.
    					    current = current.copyWithNewPassword(session.password);
                            if(newSession.apiVersion != null && !newSession.apiVersion.equals("")) {
                                current = current.copyWithServerAPIVersion(newSession.apiVersion);
                            }
                            ServerConfigurationManager.putServerConfiguration(current);
                        }
    			        
                        //check if an appropriate push system is available
                        if(current.pushAlarms){
                        	// Servers at 3.1 or later need a GCM registration id and older ones
                        	// need a C2DM id. Without the needed id the session is cleared and the
                        	// exception goes to the catch block, which shows the unsupported-push
                        	// message.
                        	boolean threePointOneOrGreater = current.versionGreaterOrEqualTo(3, 1);
	                        if ((!threePointOneOrGreater && PushManager.getC2DMRegistrationId() == null)||
	                        		(threePointOneOrGreater && PushManager.getGCMRegistrationId() == null)){	                        	
	                        	SCMApplication.setSession(null);
	                        	throw new RestException(RestErrorCodes.INTERNAL_ERROR, getResources().getString(R.string.MessageCurrentPushSystemNotSupported));
	                        }	
                        }
                        
    			        // Dismissed through mHandler because this code runs on the worker thread.
    			        mLoadingDialog.dismiss(mHandler);
                        Intent i = new Intent(SecurityCenterMobileApp.this, TabHomePage.class);
                        if (goToAlarms)
                        {
                    		// CLEAR_TOP finishes activities above an existing TabHomePage in the
                    		// task, so the alarms tab is shown from a fresh top.
                    		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        	i.putExtra("com.renvovo.mobile.android.lib.activity.TabHomePage.TAB_NUMBER", TabHomePage.ALARMS_TAB);
                    		
                        	// Make sure that when we login the next time we don't
                        	// switch back to the alarm tab.
                    		SecurityCenterMobileApp.this.setIntent(new Intent(SecurityCenterMobileApp.this, SecurityCenterMobileApp.class));
                        }
                    	// A canceled attempt still logs in and saves the configuration, but it
                    	// does not open the home page.
                    	if(!cancelListener.isCanceled()) {
                            SecurityCenterMobileApp.this.startActivity(i);
                    	}
                		goToAlarms = false;
					} catch (RestException e) {
						// Canceled attempts fail silently, with no dialog and no session clearing
						// here.
						if(!cancelListener.isCanceled()) {
							mLoadingDialog.dismiss(mHandler);
							SCMApplication.setSession(null); // make sure we failed the session
						
							//password confirmation required
							if(e.getErrorCode() == RestErrorCodes.PASSWORD_CONFIRMATION_REQUIRED_ERROR && !session.passwordCheckForced) {
								buildPasswordConfirmationDialog();
							}
							//thumbprint is different
							else if(e.getErrorCode() == RestErrorCodes.SELF_SIGNED_CERTIFICATE_CONFIRMATION_REQUIRED_ERROR)
							{
								// The runnable given to the error dialog re-reads the server and
								// retries only when the stored thumbprint is non-null and
								// non-zero, or when a just-this-once thumbprint is set. The retry
								// is posted through mHandler.
								mHandler.post(DialogUtils.getErrorDialogBuilder(e, SecurityCenterMobileApp.this, new Runnable() {
									public void run() {
										ServerConfiguration current = ServerConfigurationManager.getServerConfiguration(loginSession.serverConfigName);
										if ((current != null) && (current.selfSignedThumbprint != null) && (current.selfSignedThumbprint != 0) ||
											(Integer)SCMApplication.getInstance().getValue("com.renvovo.mobile.android.lib.net.WebClient.JUST_THIS_ONCE_THUMBPRINT") != null)
										{
											mHandler.post(new Runnable()
											{
												public void run()
												{
													attemptLogin(loginSession);
												}
											});
										}
									}
								}));
							}
							else
							{
								mHandler.post(DialogUtils.getErrorDialogBuilder(e, SecurityCenterMobileApp.this));
							}
						}
    				} 
    			}
    		}).start();
		}
    }
    
    /**
     * Posted because it is called from the login worker thread, and the EditText and dialog must
     * be built on the UI thread.
     */
    private void buildPasswordConfirmationDialog() {
    	mHandler.post(new Runnable() {
			public void run() {
				final EditText input = new EditText(SecurityCenterMobileApp.this);
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				
    	    	AlertDialog passwordConfirmationDialog = 
    	    	new AlertDialog.Builder(SecurityCenterMobileApp.this).setTitle(R.string.LabelConfirmPassword)
    	    								   .setMessage(R.string.MessagePasswordConfirmationRequired)
    	    								   .setView(input)
    	    								   .setPositiveButton(R.string.ButtonLogon, 
    	    										              new DialogInterface.OnClickListener() {
    	    											         		public void onClick(DialogInterface dialog, int whichButton) {
    	    											         			// The typed password is read when the logon button
    	    											         			// is pressed.
    	    											         			String givenPassword = input.getText().toString();
    	    											         			
    	    											         			// Login to the server
    	    											         			Session previousSession = buildLoginSession(true);
    	    											         			// The forced flag comes from
    	    											         			// buildLoginSession(true). The next two constructors
    	    											         			// copy the API version, authorization and session id
    	    											         			// with the flag set, then combine host, port and
    	    											         			// username with the typed password, so the retry
    	    											         			// skips this prompt on the same error.
    	    											         			Session s_halfwayDone = new Session(previousSession, previousSession.apiVersion, previousSession.authorization, previousSession.sessionID, true);
    	    											         			Session confirmedSession = new Session(previousSession.host, previousSession.port, previousSession.username, givenPassword, s_halfwayDone);
    	    											         			attemptLogin(confirmedSession);
    	    											     	    	}
	    															})
						    										 .setNegativeButton(R.string.ButtonCancel,
							    								 		new DialogInterface.OnClickListener() {
										    								public void onClick(DialogInterface dialog, int whichButton) {
										    								}
										    							})
    	    								   .create();
								
		    	passwordConfirmationDialog.show();
			}
    	});
    }
    
    private void prepareApplication() {
    	// Check if we are updating from an old version
    	Context context = getApplicationContext();
    	// Mode 0 opens a private preferences file that only records the last app version seen.
    	SharedPreferences settings = context.getSharedPreferences("com.renvovo.mobile.android.activity.SecurityCenterMobileApp.VERSION_FLAG",0);
    	
    	// Determine our current app version
    	String versionFlagValue = "1.0.1";
    	try {
    	    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    	    // The installed versionName replaces the "1.0.1" fallback unless the package lookup
    	    // fails.
    	    versionFlagValue = info.versionName;
    	} catch (PackageManager.NameNotFoundException e) {
    	    // Intentionally left blank
    	}
    	
		String deviceName = null;

		// The device name starts as the Bluetooth adapter name, with any exception from getName
		// ignored. The first account of the preferred type overrides it, or failing that the first
		// account of any type; with no adapter and no accounts it stays null.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null)
		{
			try
			{
				deviceName = adapter.getName();
			}
			catch (Exception e) { }
		}
		
		AccountManager acman = (AccountManager)getSystemService(Context.ACCOUNT_SERVICE);
        Account[] accounts = acman.getAccountsByType("com.google"); // first try google account
        if (accounts.length != 0)
        {
        	deviceName = accounts[0].name;
        }
		else
		{
			accounts = acman.getAccounts(); // just get an account
	        if (accounts.length != 0)
	        {
	        	deviceName = accounts[0].name;	
	        }
		}

        // The name is stored under a key read by the login command, so it must be set before a
        // login runs.
        SCMApplication.getInstance().setValue("com.renvovo.mobile.android.lib.application.rest.LoginRestCommand.DEVICE_NAME", deviceName, false);
        	
    	// Read the previous app version in shared preferences
    	String PREV_VERSION_FLAG = "VERSION_FLAG";
    	// "0.0.0" means no version has ever been recorded, and only that case runs the 3.0 to 3.1
    	// migration. Example: no stored value with an installed "2.0" migrates and then writes
    	// "2.0"; a stored "2.0" with an installed "2.0" does nothing.
    	String prevVersion = settings.getString(PREV_VERSION_FLAG, "0.0.0");
    	    	
    	if (!prevVersion.equals(versionFlagValue))
    	{
    		// If the version was not the same, perform upgrade routine
    		if (prevVersion.equals("0.0.0"))
    		{
    			// Migrate config data from 3.0 to 3.1
    			ServerConfigurationManager.migrate30To31();
    		}

    		// Update the version in the preferences
    		SharedPreferences.Editor editor = settings.edit();
    		editor.putString(PREV_VERSION_FLAG, versionFlagValue);
    		// commit writes synchronously, so the new version is on disk before startup continues.
    		editor.commit();
    	}
    }
    
    private void RefreshDevMode()
    {
    	View layoutDevMode = findViewById(R.id.layout_devmode);
    	// No-op while the splash layout is shown, because the dev-mode layout is not found then.
    	if (layoutDevMode != null)
    	{
    		if (ApplicationConfigurationManager.IsDevMode())
    		{
    			layoutDevMode.setVisibility(View.VISIBLE);
    		}
    		else
    		{
    			// INVISIBLE keeps the indicator's space in the layout, so other views do not shift
    			// when dev mode changes.
    			layoutDevMode.setVisibility(View.INVISIBLE);
    		}
    	}
    }
}
