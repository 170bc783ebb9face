/*
 * Application subclass that holds process-wide state. It keeps a static instance set by its
 * constructor, the persisted login session, a lock for session work and an in-memory key/value
 * store. Sessions are written to and read from one private SharedPreferences file, and the
 * password passes through EncryptionUtils in both directions. Stored values carry a transient
 * flag, so resetTransientSettings removes only those entries while resetAllSettings removes
 * everything. The device helpers read from TelephonyManager, and the package-name checks tell
 * which app package is running.
 */
package com.renvovo.mobile.android.lib;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.renvovo.mobile.android.lib.application.Session;
import com.renvovo.mobile.android.lib.framework.util.EncryptionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

/**
 * This is the Application class. It stores data that need to be persistent
 * through the application run. Since an Application instance is unique and
 * therefore persistent we use it to store those data. Many application settings
 * are also stored there
 *
 * This class is a singleton
 */
public class SCMApplication extends Application {

    /**
     * Assigned by the constructor, so it holds the most recently constructed SCMApplication.
     */
    private static SCMApplication 	instance;
    private static Context 			context;

    public static String SEARCH_SETTINGS = "SEARCH_SETTINGS";
    public static String API_VERSION     = "API_VERSION";

    // The session lock
    private Object                  sessionLock = new Object();

    /**
     * In-memory only: nothing here is written to preferences, so values last only as long as the
     * process.
     */
    private HashMap<String, ValueWrapper> values;

    // Preference names and keys
    private static final String SHAREDPREFS_NAME_CURRENTSESSIONINFO     = "com.renvovo.mobile.android.lib.application.CURRENTSESSIONINFO";
    private static final String SHAREDPREFS_KEY_SERVERCFGNAME           = "ServerConfigName";
    private static final String SHAREDPREFS_KEY_HOST                    = "Host";
    private static final String SHAREDPREFS_KEY_PORT                    = "Port";
    private static final String SHAREDPREFS_KEY_APIVERSION              = "ApiVersion";
    private static final String SHAREDPREFS_KEY_USERNAME                = "Username";
    /**
     * The value stored under this key is the EncryptionUtils.encrypt output rather than the
     * password as typed.
     */
    private static final String SHAREDPREFS_KEY_PASSWORD                = "Password";
    private static final String SHAREDPREFS_KEY_AUTHORIZATION           = "Authorization";
    private static final String SHAREDPREFS_KEY_SESSIONID               = "SessionID";
    private static final String SHAREDPREFS_KEY_PASSWORDCHECKEDFORCED   = "PasswordCheckForced";

    public SCMApplication() {
        super();

        values = new HashMap<String, ValueWrapper>();

        // Publishing this from the constructor is what makes getInstance and getSessionLock work
        // without any other setup call.
        instance = this;
    }

    /**
     * The Application itself serves as the Context.
     */
    public static Context getContext() {
        return getInstance();
    }

    public static SCMApplication getInstance() {
        if (instance == null) {
            // The constructor assigns instance, so the new object does not need to be kept here.
            new SCMApplication();
        }

        return instance;
    }

    public static void setSession( Session session ) {
        SharedPreferences configStore = getInstance().getSharedPreferences( SHAREDPREFS_NAME_CURRENTSESSIONINFO, Context.MODE_PRIVATE );

        // Clearing the file removes every key, so the next getSession returns null.
        if ( session == null ) {
            SharedPreferences.Editor prefEditor = configStore.edit();
            prefEditor.clear();
            prefEditor.commit();
        } else {
            SharedPreferences.Editor prefEditor = configStore.edit();
            prefEditor.putString(  SHAREDPREFS_KEY_SERVERCFGNAME, session.serverConfigName );
            prefEditor.putString(  SHAREDPREFS_KEY_HOST,          session.host );
            prefEditor.putString(  SHAREDPREFS_KEY_PORT,          session.port );
            prefEditor.putString(  SHAREDPREFS_KEY_APIVERSION,    session.apiVersion );
            prefEditor.putString(  SHAREDPREFS_KEY_USERNAME,      session.username );
            // getSession applies EncryptionUtils.decrypt to this stored value.
            prefEditor.putString(  SHAREDPREFS_KEY_PASSWORD,      EncryptionUtils.encrypt( session.password ) );
            prefEditor.putString(  SHAREDPREFS_KEY_AUTHORIZATION, session.authorization );
            prefEditor.putString(  SHAREDPREFS_KEY_SESSIONID,     session.sessionID );
            prefEditor.putBoolean( SHAREDPREFS_KEY_PASSWORDCHECKEDFORCED, session.passwordCheckForced );
            prefEditor.commit();
        }
    }

    public static Session getSession() {
        Session session = null;

        SharedPreferences configStore = getInstance().getSharedPreferences( SHAREDPREFS_NAME_CURRENTSESSIONINFO, Context.MODE_PRIVATE );
        // Each missing key reads back as null; the check below relies on that.
        String serverCfgName = configStore.getString(  SHAREDPREFS_KEY_SERVERCFGNAME, null );
        String host          = configStore.getString(  SHAREDPREFS_KEY_HOST, null );
        String port          = configStore.getString(  SHAREDPREFS_KEY_PORT, null );
        String apiVersion    = configStore.getString(  SHAREDPREFS_KEY_APIVERSION, null );
        String userName      = configStore.getString(  SHAREDPREFS_KEY_USERNAME, null );
        String password      = configStore.getString(  SHAREDPREFS_KEY_PASSWORD, null );
        if ( password != null ) {
            password = EncryptionUtils.decrypt( password );
        }
        String authorization = configStore.getString(  SHAREDPREFS_KEY_AUTHORIZATION, null );
        String sessionID     = configStore.getString(  SHAREDPREFS_KEY_SESSIONID, null );
        // This flag is not required for a session to be rebuilt, and it reads as false when
        // absent.
        boolean passwordCheckForced = configStore.getBoolean(  SHAREDPREFS_KEY_PASSWORDCHECKEDFORCED, false );

        // A session is rebuilt only if all eight strings are present, and SharedPreferences treats
        // putString with null as a remove. So a session saved with, say, a null sessionID reads
        // back as null.
        if ( serverCfgName != null && host != null && port != null && apiVersion != null && userName != null && password != null && authorization != null && sessionID != null ) {
            session = new Session( serverCfgName, host, port, apiVersion, userName, password, authorization, sessionID, passwordCheckForced );
        }

        return session;
    }

    /**
     * Reads the static field directly rather than through getInstance, so the application must
     * already have been constructed.
     */
    public static Object getSessionLock() {
        return instance.sessionLock;
    }

    /**
     * Pairs a stored object with whether resetTransientSettings should remove it.
     */
    private class ValueWrapper {
        public final Object  contents;
        public final boolean isTransient;

        public ValueWrapper( Object contents, boolean isTransient ) {
            this.contents   = contents;
            this.isTransient = isTransient;
        }
    }

    // Generic Value accessors
    public void         setValue( String value_key, Object value ) {
        // This overload marks the value transient, so resetTransientSettings removes it.
        values.put( value_key, new ValueWrapper( value, true ) );
    }

    public void         setValue( String value_key, Object value, boolean isTransient ) {
        values.put( value_key, new ValueWrapper( value, isTransient ) );
    }

    public Object getValue( String value_key ) {
        ValueWrapper vw = values.get( value_key );
        // Returns null both for a missing key and for a key stored with a null value.
        return vw == null ? null : vw.contents;
    }

    public String getStringValue( String value_key ) {
        ValueWrapper vw = values.get( value_key );
        Object value = vw == null ? null : vw.contents;
        // Any value that is not a String yields null; an Integer stored under a key, for example,
        // returns null here.
        return ( value != null && ( value instanceof String ) ) ? (String) value : null;
    }

    public void         clearValue( String value_key ) {
        values.remove( value_key );
    }

    public void resetTransientSettings() {
        // Keys are gathered first and removed in a second pass, because calling values.remove
        // during keySet iteration would throw ConcurrentModificationException.
        ArrayList<String> toRemove = new ArrayList<String>();

        Iterator<String> iterator = values.keySet().iterator();
        while ( iterator.hasNext() ) {
            final String key = iterator.next();
            final ValueWrapper vw = values.get( key );
            if ( vw.isTransient ) {
                toRemove.add( key );
            }
        }

        iterator = toRemove.iterator();
        while ( iterator.hasNext() ) {
            final String key = iterator.next();
            values.remove( key );
        }
    }

    public void resetAllSettings() {
        values.clear();
    }

    public String getAndroidDeviceId() {


        final TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService( Context.TELEPHONY_SERVICE );

        final String tmDevice, tmSerial, androidId;
        // Prefixing with "" turns a null result into the text "null", so the hashCode calls below
        // never dereference null.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        // The androidId hash, widened to a long, becomes the high 64 bits. The low 64 bits OR the
        // device-id hash, shifted left 32, with the SIM-serial hash.
        UUID deviceUuid = new UUID( androidId.hashCode(), ( (long) tmDevice.hashCode() << 32 ) | tmSerial.hashCode() );
        return deviceUuid.toString();
    }

    public String getPhoneNumber() {

        final TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

        // TelephonyManager returns null when the number is unavailable, and callers receive it
        // unchanged.
        String phoneNumber = tm.getLine1Number();

        return phoneNumber;
    }

    public static boolean isStratocastApp() {
        String packageName = SCMApplication.getInstance().getApplicationInfo().packageName;

        // Compares the package name without regard to case.
        return packageName.equalsIgnoreCase( "com.renvovo.mobile.android.stratos" );
    }

    public static boolean isSecurityCenterApp() {
        String packageName = SCMApplication.getInstance().getApplicationInfo().packageName;

        return packageName.equalsIgnoreCase( "com.renvovo.mobile.android" );
    }
}
