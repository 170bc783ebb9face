/*
 * Checks once per process whether any installed activity can handle a VIEW intent for the
 * configured online help URL. The answer is cached in a static field, and a static lock makes
 * concurrent first calls do the lookup only once.
 */
package com.renvovo.mobile.android.lib.framework.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.renvovo.mobile.android.lib.application.ApplicationConfigurationManager;

import java.util.List;

public class EnvironmentUtilities
{
    private static Object s_lock = new Object();
    /**
     * Null means the lookup has not run yet. After the first call it holds the answer permanently,
     * including false when the lookup threw, so a failure is never retried.
     */
    private static Boolean s_canLaunchMobileHelp = null;
    
    public static boolean CanLaunchMobileHelp(Context ctx)
    {
        synchronized(s_lock)
        {
            try
            {
                if (s_canLaunchMobileHelp == null)
                {
                    PackageManager pkgManager = ctx.getPackageManager();
                    // A flags value of 0 includes activities that are not in the default category.
                    List<ResolveInfo> activities = pkgManager.queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri
                            .parse(ApplicationConfigurationManager.GetOnlineHelpUrl())), 0);
                    s_canLaunchMobileHelp = !activities.isEmpty();
                }
            }
            catch (Exception e)
            {
                // something went wrong.
                s_canLaunchMobileHelp = false;
            }
        
            return (s_canLaunchMobileHelp);
        }
    }
}
