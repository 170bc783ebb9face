/*
 * Persists the server configurations and the choice of current one in two private
 * SharedPreferences stores. The first store holds every configuration as flat keys made from an
 * index prefix plus a field suffix; the second holds only the current configuration's name. Each
 * operation reloads the whole list through getServerConfigurations, changes an in-memory map keyed
 * by name, and writes the entire list back through writeServerConfigurations. Passwords pass
 * through EncryptionUtils on write and on read. migrate30To31 turns an older single-login
 * preference set into one stored configuration.
 */
package com.renvovo.mobile.android.lib.application;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvovo.mobile.android.lib.SCMApplication;
import com.renvovo.mobile.android.lib.application.push.PushManager;
import com.renvovo.mobile.android.lib.framework.util.EncryptionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ServerConfigurationManager
{
	/**
	 * Preference file that holds every configuration; the current name lives in a separate file.
	 */
	private static final String SERVERCONFIG_LIST    = "com.renvovo.mobile.android.application.ServerConfigurationManager.SERVERCONFIG_LIST";
	private static final String SERVERCONFIG_CURRENT = "com.renvovo.mobile.android.application.ServerConfigurationManager.SERVERCONFIG_CURRENT";
	/**
	 * Keys are PREFIX plus index plus field suffix, so the host of the third entry is stored under
	 * "SERVERCONFIG_2_HOST".
	 */
	private static final String PREFIX               = "SERVERCONFIG_";
	public static final String  NAME                 = "_NAME";
	public static final String  HOST                 = "_HOST";
	public static final String  PASS                 = "_PASS";
	public static final String  USER                 = "_USER";
	public static final String  PORT                 = "_PORT";
	public static final String  HTTPS                = "_HTTPS";
	public static final String  PUSH                 = "_PUSH";
	public static final String  CELLULAR             = "_CELLULAR";
	public static final String  SERVERAPI            = "_SERVERAPI";
	public static final String  THUMBPRINT           = "_THUMBPRINT";
	private static final String CURRENT_SERVERCONFIG_NAME = "CURRENT_SERVERCONFIG_NAME";
	private static final String CURRENT_MIGRATION_FLAG    = "CURRENT_MIGRATION_FLAG";

	/**
	 * Reads the full list from storage on every call. Returns null when no entry has exactly this
	 * name, since the map lookup is case-sensitive, unlike nameEquals.
	 */
	public static ServerConfiguration getServerConfiguration(String name)
	{
		Map<String, ServerConfiguration> configs = getServerConfigurations();
		return configs.get(name);
	}

	/**
	 * Adds a configuration, or replaces the one with the same name, because the map is keyed on
	 * name; the whole list is then rewritten.
	 */
	public static void putServerConfiguration(ServerConfiguration cToAdd)
	{
		if (cToAdd != null)
		{
			Map<String, ServerConfiguration> configs = getServerConfigurations();
			configs.put(cToAdd.name, cToAdd);
			writeServerConfigurations(configs.values());

			// When this is the only stored configuration, it becomes current automatically; adding
			// a second one leaves the current choice alone.
			if (configs.values().size() == 1)
			{
				SharedPreferences currentStore = SCMApplication.getContext().getSharedPreferences(SERVERCONFIG_CURRENT, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = currentStore.edit();
				editor.putString(CURRENT_SERVERCONFIG_NAME, cToAdd.name);
				editor.commit();
			}
		}
	}

	/**
	 * Returns false for a null or unknown name.
	 */
	public static boolean removeServerConfiguration(String name)
	{
		boolean result = false;
		if (name != null)
		{
			Map<String, ServerConfiguration> configs = getServerConfigurations();
			ServerConfiguration cToRemove = configs.get(name);
			if (cToRemove != null)
			{
				configs.remove(name);

				SharedPreferences currentStore = SCMApplication.getContext().getSharedPreferences(SERVERCONFIG_CURRENT, Context.MODE_PRIVATE);
				String currentCfg = currentStore.getString(CURRENT_SERVERCONFIG_NAME, "");
				// The current name is reset to empty when it is the removed one or is already
				// empty. getCurrent then returns null until setCurrent is called again.
				if (currentCfg.equals("") || name.equals(currentCfg))
				{
					String currentName = "";
					SharedPreferences.Editor editor = currentStore.edit();
					editor.putString(CURRENT_SERVERCONFIG_NAME, currentName);
					editor.commit();
				}
				// Rewriting after removal renumbers the remaining entries from zero, so no gap in
				// the indices stops the reader early.
				writeServerConfigurations(configs.values());
				result = true;
			}
		}
		return result;
	}

	/**
	 * Accepts only names already in the stored list, so a new configuration must be written before
	 * it can be made current.
	 */
	public static boolean setCurrent(String currentName)
	{
		boolean result = false;
		if (currentName != null)
		{
			Map<String, ServerConfiguration> configs = getServerConfigurations();
			ServerConfiguration cToSetCurrent = configs.get(currentName);
			if (cToSetCurrent != null)
			{
				SharedPreferences currentStore = SCMApplication.getContext().getSharedPreferences(SERVERCONFIG_CURRENT, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = currentStore.edit();
				editor.putString(CURRENT_SERVERCONFIG_NAME, currentName);
				editor.commit();
				
				result = true;
			}
		}
		return result;
	}

	/**
	 * An empty or stale name yields null: getFields never loads an entry with an empty name, and a
	 * removed name is no longer a key.
	 */
	public static ServerConfiguration getCurrent()
	{
		SharedPreferences currentStore = SCMApplication.getContext().getSharedPreferences(SERVERCONFIG_CURRENT, Context.MODE_PRIVATE);
		String currentName = currentStore.getString(CURRENT_SERVERCONFIG_NAME, "");

		Map<String, ServerConfiguration> configs = getServerConfigurations();
		return configs.get(currentName);
	}

	/**
	 * Returns the first configuration with pushAlarms set, or null if there is none. HashMap
	 * iteration order is unspecified, so when several entries have push set, this code does not
	 * fix which one comes back.
	 */
	public static ServerConfiguration getPushAccount()
	{
		Collection<ServerConfiguration> configs = getServerConfigurations().values();
		ServerConfiguration pushAccount = null;
		for (ServerConfiguration config : configs)
		{
			if (config.pushAlarms)
			{
				return config;
			}
		}
		return pushAccount;
	}

	public static Map<String, ServerConfiguration> getServerConfigurations()
	{
		SharedPreferences configStore = SCMApplication.getContext().getSharedPreferences(SERVERCONFIG_LIST, Context.MODE_PRIVATE);
		Map<String, ServerConfiguration> configs = new HashMap<String, ServerConfiguration>();

		// Entries are stored under consecutive indices; the first missing one ends the list
		int index = 0;
		while (true)
		{
			ServerConfiguration config = getFields(configStore, PREFIX + index);
			if (config != null)
			{
				// Entries with duplicate names collapse to the last one read, since the map is
				// keyed on name.
				configs.put(config.name, config);
				++index;
			}
			else
			{
				break;
			}
		}
		return configs;
	}

	/**
	 * Clearing first drops the keys of entries beyond the new count, so a shorter list leaves no
	 * stale indices for the reader to pick up. Indices follow the collection's iteration order,
	 * and the return value is commit's success flag.
	 */
	public static boolean writeServerConfigurations(Collection<ServerConfiguration> configs)
	{
		SharedPreferences           configStore = SCMApplication.getContext().getSharedPreferences(SERVERCONFIG_LIST, Context.MODE_PRIVATE);
		SharedPreferences.Editor    editor      = configStore.edit();
		editor.clear();
		int index = 0;
		for (ServerConfiguration c : configs)
		{
			putFields(c, editor, PREFIX + index++);
		}
		return editor.commit();
	}

	private static void putFields(ServerConfiguration c, SharedPreferences.Editor editor, String prefix)
	{
		editor.putString(prefix + NAME, c.name);
		editor.putString(prefix + HOST, c.host);
		editor.putString(prefix + PORT, c.port);
		editor.putString(prefix + USER, c.username);
		editor.putString(prefix + PASS, EncryptionUtils.encrypt(c.password));
		editor.putBoolean(prefix + HTTPS, c.useHTTPS);
		editor.putBoolean(prefix + CELLULAR, c.allowCellular);
		editor.putBoolean(prefix + PUSH, c.pushAlarms);
		editor.putString(prefix + SERVERAPI, c.serverAPIVersion);
		// The thumbprint is written as its decimal string, or as an empty string when null, which
		// getFields turns back into null.
		editor.putString(prefix + THUMBPRINT, c.selfSignedThumbprint != null ? "" + c.selfSignedThumbprint : "");
	}

	/**
	 * Returns null when the name key is missing or empty, and that null is what ends the read
	 * loop. Other missing keys fall back to defaults: HTTPS on, cellular and push off, empty host,
	 * port and user, and null API version and thumbprint.
	 */
	private static ServerConfiguration getFields(SharedPreferences configStore, String prefix)
	{
		ServerConfiguration result = null;
		String name = configStore.getString(prefix + NAME, "");
		if (!name.equals(""))
		{
			String host = configStore.getString(prefix + HOST, "");
			String port = configStore.getString(prefix + PORT, "");
			String user = configStore.getString(prefix + USER, "");
			String pass = "";
			try
			{
				// When no password key exists, the constant default is decrypted instead.
				pass = EncryptionUtils.decrypt(configStore.getString(prefix + PASS, "qaTl8gqCRHo="));
			}
			catch (Exception ex)
			{
				// If decryption throws, the password stays empty and the stored value is
				// overwritten with that same default constant, so later reads decrypt that
				// constant instead.
				SharedPreferences.Editor    editor      = configStore.edit();
				editor.putString(prefix + PASS, "qaTl8gqCRHo=");
				editor.commit();
			}
			boolean https = configStore.getBoolean(prefix + HTTPS, true);
			boolean cell  = configStore.getBoolean(prefix + CELLULAR, false);
			boolean push  = configStore.getBoolean(prefix + PUSH, false);
			String serverAPI = configStore.getString(prefix + SERVERAPI, null);
			String thumbprint = configStore.getString(prefix + THUMBPRINT, null);
			// Non-empty thumbprint text is parsed as a decimal int; empty or missing text gives
			// null.
			Integer thumbprintInt = (thumbprint != null && thumbprint.length() > 0 ? Integer.valueOf(Integer.parseInt(thumbprint)) : null);
			
			result = new ServerConfiguration(name, host, port, user, pass, https, cell, push, serverAPI, thumbprintInt);
		}
		return result;
	}

	public static void migrate30To31()
	{
		final String OLD_OPTIONS_PREFS              = "com.renvovo.mobile.android.activity.OptionsPage.OPTIONS_PREFS";
		final String OLD_LOGIN_PREFS_USER           = "LOGIN_PREFS_USER";
		final String OLD_LOGIN_PREFS_PASS           = "LOGIN_PREFS_PASS";
		final String OLD_LOGIN_PREFS_HOST           = "LOGIN_PREFS_HOST";
		final String OLD_LOGIN_PREFS_PORT           = "LOGIN_PREFS_PORT";
		final String OLD_LOGIN_PREFS_HTTPS          = "LOGIN_PREFS_HTTPS";
		final String OLD_OPTIONS_PREFS_PUSH         = "OPTIONS_PREFS_PUSH";   
		final String OLD_OPTIONS_PREFS_CELLULAR     = "OPTIONS_PREFS_CELLULAR";

		// Reads login and option values from the older preference file, with port defaulting to
		// "8100" and HTTPS defaulting to true.
		SharedPreferences settings = SCMApplication.getContext().getSharedPreferences(OLD_OPTIONS_PREFS, Context.MODE_PRIVATE);
		String user = settings.getString(OLD_LOGIN_PREFS_USER, "");
		String pass = settings.getString(OLD_LOGIN_PREFS_PASS, "");
		String host = settings.getString(OLD_LOGIN_PREFS_HOST, "");
		String port = settings.getString(OLD_LOGIN_PREFS_PORT, "8100");
		boolean https = settings.getBoolean(OLD_LOGIN_PREFS_HTTPS, true);
		boolean push = settings.getBoolean(OLD_OPTIONS_PREFS_PUSH, false);
		boolean cell = settings.getBoolean(OLD_OPTIONS_PREFS_CELLULAR, false);

		Collection<ServerConfiguration> configs = new ArrayList<ServerConfiguration>();

		// The configuration is named after the host, or after the username when the host is empty.
		// When both are empty, nothing is written.
		String name = host;
		if (name.equals(""))
		{
			name = user;
		}
		if (!name.equals(""))
		{
			// Push is stored as off in the new configuration whatever the old setting was. The old
			// push state only decides whether stored push tokens are cleared below.
			ServerConfiguration newConfig = new ServerConfiguration(name, host, port, user, pass, https, cell, false, null, null);
			configs.add(newConfig);
			// This replaces the whole stored list with the single migrated entry. It must run
			// before setCurrent, which accepts only names found in the stored list.
			writeServerConfigurations(configs);
			setCurrent(newConfig.name);
		}
		if (push)
		{
			PushManager.clearTokens();
		}

		// The old preference file is emptied in every case, including when no configuration was
		// created.
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();                   
		editor.commit();
	}
}
