/*
 * Serializable, immutable snapshot of a logged-in connection: server address, credentials,
 * authorization value, session ID, API version and a password-check flag. Its four constructors
 * build a session from raw values, from a ServerConfiguration plus login results, from an earlier
 * session with new login results, or from an earlier session with a new address and credentials
 * but the same login state.
 */
package com.renvovo.mobile.android.lib.application;

import java.io.Serializable;

public class Session implements Serializable
{
	public final String serverConfigName;
	public final String host;
    public final String port;
	public final String username;
	public final String password;
	public final String authorization;
	public final String sessionID;
	public final String apiVersion;
	public final boolean passwordCheckForced;

	/**
	 * Parameter order differs from field order: apiVersion comes right after port, before the
	 * credentials.
	 */
	public Session(String serverConfigName, String host, String port, String apiVersion, String username, String password, String authorization, String sessionID, boolean passwordCheckForced)
	{
	    this.serverConfigName = serverConfigName;
        this.host = host;
        this.port = port;
        this.apiVersion = apiVersion;
        this.username = username;
        this.password = password;
        this.authorization = authorization;
        this.sessionID = sessionID;
        this.passwordCheckForced = passwordCheckForced;
    }

    /**
     * Takes the server name, host, port and credentials from config, which must be non-null; the
     * remaining values come from the caller.
     */
    public Session(ServerConfiguration config, String apiVersion, String authorization, String sessionID, boolean passwordCheckForced)
    {
        this.serverConfigName = config.name;
        this.host = config.host;
        this.port = config.port;
        this.username = config.username;
        this.password = config.password;
        this.authorization = authorization;
        this.sessionID = sessionID;
        this.apiVersion = apiVersion;
        this.passwordCheckForced = passwordCheckForced;
    }

    /**
     * Keeps the earlier session's server and credentials while replacing the API version,
     * authorization, session ID and password-check flag.
     */
    public Session(Session old, String apiVersion, String authorization, String sessionID, boolean passwordCheckForced)
    {
        this.serverConfigName = old.serverConfigName;
        this.host = old.host;
        this.port = old.port;
        this.username = old.username;
        this.password = old.password;
        this.authorization = authorization;
        this.sessionID = sessionID;
        this.apiVersion = apiVersion;
        this.passwordCheckForced = passwordCheckForced;
    }

	/**
	 * The reverse split: host, port and credentials are new, while server name, authorization,
	 * session ID, API version and flag come from old.
	 */
	public Session(String host, String port, String username, String password, Session old)
    {
        this.serverConfigName = old.serverConfigName;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.authorization = old.authorization;
        this.sessionID = old.sessionID;
        this.apiVersion = old.apiVersion;
        this.passwordCheckForced = old.passwordCheckForced;
    }
}
