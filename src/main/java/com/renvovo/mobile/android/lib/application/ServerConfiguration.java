/*
 * Holds one server account's connection details and preferences as an immutable value. Each
 * copyWith method returns a new instance that differs in a single field. The version helpers
 * reparse the stored "major.minor" API string on every call and report -1 for any part they cannot
 * read. The comparison methods depend on versionKnown, so a missing or unparsable version makes
 * both comparisons return false.
 */
package com.renvovo.mobile.android.lib.application;

public class ServerConfiguration
{
	public final String name;
	public final String host;
    public final String port;
	public final String username;
	public final String password;
	public final boolean useHTTPS;
	public final boolean allowCellular;
	public final boolean pushAlarms;
	public final String serverAPIVersion;
	public final Integer selfSignedThumbprint; //null if no self-signed certificate configured

	public ServerConfiguration(String name, String host, String port, String username, String password, boolean useHTTPS, boolean allowCellular, boolean pushAlarms, String serverAPIVersion, Integer selfSignedThumbprint)
	{
	    this.name = name;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.useHTTPS = useHTTPS;
        this.allowCellular = allowCellular;
        this.pushAlarms = pushAlarms;
        this.serverAPIVersion = serverAPIVersion;
        this.selfSignedThumbprint = selfSignedThumbprint;
	}

	/**
	 * Compares names case-insensitively by upper-casing both sides, so "Plant" matches "PLANT".
	 * Two nulls count as equal, and null against any non-null name is unequal.
	 */
	public boolean nameEquals(String otherName)
	{
	    boolean result = false;
		if(name == null)
	    {
	        if(otherName == null)
	            result = true;
	        else
	            result = false;
	    }
	    else 
	    {
	        if(otherName == null)
	            result = false;
	        else
		    result = name.toUpperCase().equals(otherName.toUpperCase());
	    }
	    return result;
	}

	/**
	 * Each copyWith method passes every current field to the constructor unchanged except the one
	 * it replaces, and leaves this instance untouched.
	 */
	public ServerConfiguration copyWithNewPassword(String newPassword)
	{
		return new ServerConfiguration(this.name, this.host, this.port, this.username, newPassword, this.useHTTPS, this.allowCellular, this.pushAlarms, this.serverAPIVersion, this.selfSignedThumbprint);
	}

	public ServerConfiguration copyWithNewPush(boolean newPushValue)
	{
		return new ServerConfiguration(this.name, this.host, this.port, this.username, this.password, this.useHTTPS, this.allowCellular, newPushValue, this.serverAPIVersion, this.selfSignedThumbprint);
	}
	
	public ServerConfiguration copyWithNewCellData(boolean newCellData)
	{
		return new ServerConfiguration(this.name, this.host, this.port, this.username, this.password, this.useHTTPS, newCellData, this.pushAlarms, this.serverAPIVersion, this.selfSignedThumbprint);
	}

    public ServerConfiguration copyWithNewHttps(boolean newHttps)
    {
        return new ServerConfiguration(this.name, this.host, this.port, this.username, this.password, newHttps, this.allowCellular, this.pushAlarms, this.serverAPIVersion, this.selfSignedThumbprint);
    }

	public ServerConfiguration copyWithServerAPIVersion(String serverAPI)
	{
		return new ServerConfiguration(this.name, this.host, this.port, this.username, this.password, this.useHTTPS, this.allowCellular, this.pushAlarms, serverAPI, this.selfSignedThumbprint);
	}

	public ServerConfiguration copyWithCertificateThumbprint(Integer selfSignedThumbprint)
	{
		return new ServerConfiguration(this.name, this.host, this.port, this.username, this.password, this.useHTTPS, this.allowCellular, this.pushAlarms, this.serverAPIVersion, selfSignedThumbprint);
	}

	/**
	 * Parses the part before the dot only when the version splits into exactly two parts. "3.1"
	 * gives 3, while "3", "3.1.2", an empty string, null or a non-numeric first part give -1.
	 */
	public int getServerAPIMajor()
	{
		int major = -1;
		if (serverAPIVersion != null && !serverAPIVersion.equals(""))
		{
			String[] splitVersion = serverAPIVersion.split("\\.");
			if (splitVersion.length == 2)
			{
				try
				{
					major = Integer.parseInt(splitVersion[0]);
				}
				catch (NumberFormatException e)
				{
				}
			}
		}
		return major;
	}

	/**
	 * Uses the same parsing as the major accessor but reads the second part, so "3.x" yields -1
	 * here even though its major is 3.
	 */
	public int getServerAPIMinor()
	{
		int minor = -1;
		if (serverAPIVersion != null && !serverAPIVersion.equals(""))
		{
			String[] splitVersion = serverAPIVersion.split("\\.");
			if (splitVersion.length == 2)
			{
				try
				{
					minor = Integer.parseInt(splitVersion[1]);
				}
				catch (NumberFormatException e)
				{
				}
			}
		}
		return minor;
	}

	/**
	 * True only when both parts parse, so "3.x" counts as unknown because its minor part fails.
	 */
	public boolean versionKnown()
	{
		return getServerAPIMajor() != -1 && getServerAPIMinor() != -1;
	}

	/**
	 * With version "3.1", the pairs (2, 9), (3, 0) and (3, 1) give true, while (3, 2) and (4, 0)
	 * give false. An unknown version always gives false.
	 */
	public boolean versionGreaterOrEqualTo(int major, int minor)
	{
		boolean result = false;
		if (versionKnown())
		{
			int thisMajor = getServerAPIMajor();
			int thisMinor = getServerAPIMinor();
			if (thisMajor > major || thisMajor == major && thisMinor >= minor)
			{
				result = true;
			}
		}
		return result;
	}

	/**
	 * Mirrors the greater-or-equal check: with "3.1", the pairs (3, 1), (3, 5) and (4, 0) give
	 * true and (3, 0) gives false. An unknown version also gives false, so this is not simply the
	 * negation of versionGreaterOrEqualTo.
	 */
	public boolean versionLessOrEqualTo(int major, int minor)
	{
		boolean result = false;
		if (versionKnown())
		{
			int thisMajor = getServerAPIMajor();
			int thisMinor = getServerAPIMinor();
			if (thisMajor < major || thisMajor == major && thisMinor <= minor)
			{
				result = true;
			}
		}
		return result;
	}
}
