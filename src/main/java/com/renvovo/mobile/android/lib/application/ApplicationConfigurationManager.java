package com.renvovo.mobile.android.lib.application;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.renvovo.mobile.android.lib.SCMApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small class to manage various application configuration options
 */
public class ApplicationConfigurationManager
{
	/**
	 * Preference file.
	 */
	private static final String SCM_APP_PREFERENCE_FILE = "com.renvovo.mobile.android.lib.application.ApplicationConfigurationManager.SCM_APP_PREFERENCE_FILE";

	/**
	 * DevMode preference key.
	 */
	private static final String SCM_APP_DEVMODE_KEY = "DEVMODE";

	/**
	 * Default url to online help, with version pattern.
	 */
	private static final String DEFAULT_URL_ONLINEHELP = "http://help.vendor.example/product/android/x.y/en/";

	/**
	 * Test url to online help, with version pattern.
	 */
	private static final String TEST_URL_ONLINEHELP = "http://help.vendor.example/producttest/android/x.y/en/";

	/**
	 * Version pattern, for online help.
	 */
	private static final String VERSION_PATTERN_ONLINEHELP = "x.y";

	/**
	 * Returns whether "developer mode" (or "test mode") is enabled or not.
	 *
	 * @return true if developer mode is enabled, false otherwise.
	 */
	public static boolean IsDevMode()
	{
		//Get the preferences
		SharedPreferences preferences = SCMApplication.getContext().getSharedPreferences(SCM_APP_PREFERENCE_FILE, SCMApplication.MODE_PRIVATE);
		// A missing key reads as false, so developer mode stays off until SetDevMode has
		// committed.
		return preferences.getBoolean(SCM_APP_DEVMODE_KEY, false);
	}

	/**
	 * Sets "developer mode" (or "test mode") to enabled.
	 */
	public static void SetDevMode()
	{
		//Get the preferences editor
		SharedPreferences preferences = SCMApplication.getContext().getSharedPreferences(SCM_APP_PREFERENCE_FILE, SCMApplication.MODE_PRIVATE);

		//Set
		SharedPreferences.Editor prefEditor = preferences.edit();
		prefEditor.putBoolean(SCM_APP_DEVMODE_KEY, true);
		// commit writes synchronously, so an IsDevMode call right after sees the new value.
		prefEditor.commit();
	}

	/**
	 * Clears "developer mode" (or "test mode").
	 */
	public static void ClearDevMode()
	{
		//Get the preferences editor
		SharedPreferences preferences = SCMApplication.getContext().getSharedPreferences(SCM_APP_PREFERENCE_FILE, SCMApplication.MODE_PRIVATE);

		//Set
		SharedPreferences.Editor prefEditor = preferences.edit();
		prefEditor.putBoolean(SCM_APP_DEVMODE_KEY, false);
		prefEditor.commit();
	}

	/**
	 * Retrieves the correct URL to use for the online help.
	 * The url is retrieved based on the version name of the current application.
	 * When in developer mode, the test online help is returned.
	 *
	 * @return the proper URL to use for online help.
	 */
	public static String GetOnlineHelpUrl()
	{
		// The mode is fixed before the version lookup. Both templates contain the same x.y
		// placeholder.
		String patternOnlineHelp = IsDevMode() ? TEST_URL_ONLINEHELP : DEFAULT_URL_ONLINEHELP;

		//Well, let's see what kind of online help we need!
		String urlOnlineHelp = "";

		//First, get the version and revision of the application
		PackageInfo pInfo;

		try
		{
			// If the package cannot be found, an empty string is returned, never null.
			pInfo = SCMApplication.getContext().getPackageManager().getPackageInfo(SCMApplication.getContext().getPackageName(), 0);
		}
		catch(PackageManager.NameNotFoundException e)
		{
			//Nothing to do here
			return urlOnlineHelp;
		}

		//Regex to get major and minor version of application
		Pattern patternMajorMinor = Pattern.compile("(\\d+)\\.(\\d+)");
		// find takes the first digits.digits run. For example, versionName "5.2.1" gives major 5
		// and minor 2, and the x.y segment becomes 5.2.
		Matcher matcherMajorMinor = patternMajorMinor.matcher(pInfo.versionName);

		// A version name without two dot-separated digit groups, such as "5", yields an empty URL.
		if(matcherMajorMinor.find())
		{
			//Ok, we found the major and minor version, replace in the url
			String major = matcherMajorMinor.group(1);
			String minor = matcherMajorMinor.group(2);

			//Replace major and minor versions
			urlOnlineHelp = patternOnlineHelp.replace(VERSION_PATTERN_ONLINEHELP, major + "." + minor);
		}
		else
		{
			//Nothing to do, no online help found
			return urlOnlineHelp;
		}

		return urlOnlineHelp;
	}
}
