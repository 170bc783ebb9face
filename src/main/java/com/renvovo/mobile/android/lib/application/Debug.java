package com.renvovo.mobile.android.lib.application;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.renvovo.mobile.android.lib.SCMApplication;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This holds process-wide static switches for debugging and test behaviors. All of them except
 * mDebugMode start false and keep their values until set again.
 */
public class Debug
{
//------------------------------------------------------------------------------------------------
//	Fields
//------------------------------------------------------------------------------------------------

	// True to enable debugging features.
	private static boolean mDebugMode = isDebugBuild();
	
	//True to enable debug behaviors
	private static boolean isActive = false;

	// Force C2DM token retrieval behavior: attempt C2DM token retrieval before calling C2DM registration Intent
	private static boolean attemptC2DMTokenRetrievalFirst = false;
	// Simulate GCM token retrieval failure: throw exception at GCM token retrieval
	private static boolean denyGCMTokenRetrieval = false;
	// Simulate C2DM token retrieval failure: throw exception at C2DM token retrieval
	private static boolean denyC2DMTokenRetrieval = false;
	// Simulate mobile server request failure: do not notify mobile server when token is retrieved
	private static boolean denyMobileServerNotification = false;

//------------------------------------------------------------------------------------------------
//	Debug Mode getter/setter
//------------------------------------------------------------------------------------------------

	public static boolean isDebugMode() {
		// The initial value comes from isDebugBuild when the class loads. setDebugMode overrides
		// it for the rest of the process.
		return mDebugMode;
	}

	public static void setDebugMode(boolean debugMode) {
		Debug.mDebugMode = debugMode;
	}

//------------------------------------------------------------------------------------------------
//	Helper: checks whether the current build is a debug build or not.
//------------------------------------------------------------------------------------------------

	/**
	 * Gets whether the current build is a debug build or not.
	 * 
	 * @return true if the current build is a debug build, otherwise false.
	 */
	public static boolean isDebugBuild() {
		boolean debugBuild = false;

		// Find out whether the current build is debuggable.
		try {
			SCMApplication.getInstance();
			Context context = SCMApplication.getContext();
			PackageManager pm = context.getPackageManager();
			PackageInfo pinfo = pm.getPackageInfo(context.getPackageName(), 0);
			int flags = pinfo.applicationInfo.flags;
			// FLAG_DEBUGGABLE mirrors the manifest's debuggable attribute, which debug builds set.
			// A missing package leaves the result false.
			debugBuild = (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// Do nothing. Debuggable flag is left at false.
		}

		return debugBuild;
	}

//------------------------------------------------------------------------------------------------
//	Helper: gets the application compile timestamp.
//------------------------------------------------------------------------------------------------
	
	/**
	 * Gets a string representing the time the application was compiled or when it was installed.
	 * 
	 * @return a string representing the time the application was compiled or when it was installed.
	 */
	public static String getCompileTimestamp()
	{
		ZipFile zf = null;

		try
		{
			SCMApplication.getInstance();
			Context context = SCMApplication.getContext();
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
			zf = new ZipFile(ai.sourceDir);
			// The time is the stored modification time of the classes.dex entry inside the
			// installed APK. A missing entry makes ze null, and the resulting exception falls
			// through to the empty-string return.
			ZipEntry ze = zf.getEntry("classes.dex");
			long time = ze.getTime();
			// The default locale's short date and time format is used, so the text differs between
			// devices.
			return SimpleDateFormat.getInstance().format(new Date(time));
		}
		catch(Exception e) {}
		finally
		{
			// The zip file is closed on both the success and the failure path. A failure to close
			// is ignored.
			if (null != zf)
			{
				try { zf.close(); }
				catch (IOException e) {}
			}
		}

		// This is reached only after an exception was caught above.
		return "";
	}
	

//------------------------------------------------------------------------------------------------
//	Debug behavior
//------------------------------------------------------------------------------------------------

	/**
	 * True if debug behaviors are active
	 */
	public static boolean isActive() {
		return isActive;
	}

	/**
	 * Sets debug behaviors active or not. By default, isActive is set to false.
	 */
	public static void setActive(boolean isActive) {
		// This flag is independent of mDebugMode. Enabling one does not enable the other.
		Debug.isActive = isActive;
	}


//------------------------------------------------------------------------------------------------
//	Debug behavior: C2DM token retrieval
//------------------------------------------------------------------------------------------------

	/**
	 * True to attempt C2DM token retrieval before calling the C2DM registration Intent.
	 */
	public static boolean isAttemptC2DMTokenRetrievalFirst() {
		return attemptC2DMTokenRetrievalFirst;
	}

	/**
	 * Sets C2DM token retrieval behavior: attempt C2DM token retrieval before calling C2DM registration Intent.
	 * By default, attemptC2DMTokenRetrievalFirst is set to false.
	 */
	public static void setAttemptC2DMTokenRetrievalFirst(boolean attemptC2DMTokenRetrievalFirst) {
		Debug.attemptC2DMTokenRetrievalFirst = attemptC2DMTokenRetrievalFirst;
	}

//------------------------------------------------------------------------------------------------
//	Debug behavior: GCM / C2DM token retrieval
//------------------------------------------------------------------------------------------------

	/**
	 * True to simulate a GCM token retrieval failure.
	 */
	public static boolean isDenyGCMTokenRetrieval() {
		return denyGCMTokenRetrieval;
	}

	/**
	 * Sets GCM token retrieval behavior: throw exception at token retrieval.
	 * By default, denyGCMTokenRetrieval is set to false.
	 */
	public static void setDenyGCMTokenRetrieval(boolean denyGCMTokenRetrieval) {
		Debug.denyGCMTokenRetrieval = denyGCMTokenRetrieval;
	}

	/**
	 * True to simulate a C2DM token retrieval failure.
	 */
	public static boolean isDenyC2DMTokenRetrieval() {
		return denyC2DMTokenRetrieval;
	}

	/**
	 * Sets C2DM token retrieval behavior: throw exception at token retrieval.
	 * By default, denyC2DMTokenRetrieval is set to false.
	 */
	public static void setDenyC2DMTokenRetrieval(boolean denyC2DMTokenRetrieval) {
		Debug.denyC2DMTokenRetrieval = denyC2DMTokenRetrieval;
	}


//------------------------------------------------------------------------------------------------
//	Debug behavior: mobile server notification
//------------------------------------------------------------------------------------------------

	/**
	 * True to simulate a mobile server notification failure.
	 */
	public static boolean isDenyMobileServerNotification() {
		return denyMobileServerNotification;
	}

	/**
	 * Sets mobile server notification failure behavior: do not notify mobile server when token is retrieved.
	 * By default, denyMobileServerNotification is set to false.
	 */
	public static void setDenyMobileServerNotification(boolean denyMobileServerNotification) {
		Debug.denyMobileServerNotification = denyMobileServerNotification;
	}

//------------------------------------------------------------------------------------------------
//	Debug: hexadecimal string methods (useful to produce leading zeros)
//------------------------------------------------------------------------------------------------

	public static String hex(int val) {
		String format = "0x%8s";
		// Padding is done with spaces and then turned into zeros. For example, 255 gives "ff" and
		// then "0x000000ff", and -1 gives "0xffffffff" because toHexString prints two's
		// complement.
		return String.format(format, Integer.toHexString(val)).replace(' ', '0');
	}

	public static String hex(long val) {
		String format = "0x%16s";
		// This is the same scheme as hex(int), widened to 16 digits. For example, 1L gives
		// "0x0000000000000001".
		return String.format(format, Long.toHexString(val)).replace(' ', '0');
	}

	public static String hex(float val) {
		// The raw bits are used, so NaN payloads are shown as stored. For example, 1.0f gives
		// "0x3f800000".
		return hex(Float.floatToRawIntBits(val));
	}

	public static String hex(double val) {
		// For example, 1.0 gives "0x3ff0000000000000".
		return hex(Double.doubleToRawLongBits(val));
	}

}
