/*
 * Drives the server picker list: tapping a server makes it the current configuration and returns
 * to the previous page. Its options menu offers adding a new server through LoginOptionsPage and,
 * where the device can show it, online help. Search is turned off.
 */
package com.renvovo.mobile.android.lib.application.list;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.renvovo.mobile.android.lib.Analytics;
import com.renvovo.mobile.android.lib.R;
import com.renvovo.mobile.android.lib.SCMApplication;
import com.renvovo.mobile.android.lib.activity.EntityListPage;
import com.renvovo.mobile.android.lib.activity.LoginOptionsPage;
import com.renvovo.mobile.android.lib.application.ApplicationConfigurationManager;
import com.renvovo.mobile.android.lib.application.ServerConfigurationManager;
import com.renvovo.mobile.android.lib.framework.list.ListItem;
import com.renvovo.mobile.android.lib.framework.util.EnvironmentUtilities;

public class SelectServerListHandler extends DefaultEntityListHandler
{
    @Override
    public void onListItemClick(EntityListPage page, ListItem item)
    {
        // The row's main text serves as the server configuration name.
        ServerConfigurationManager.setCurrent(item.getMainText());

        // Go back to the previous page once the current server is selected.
        page.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(MenuInflater p_inflater, Menu p_menu)
    {
        p_inflater.inflate(R.menu.select_server_list_page_menu, p_menu);

        // The help entry is dropped when mobile help cannot be launched, so in that case its id
        // can never reach onOptionsItemSelected.
        if (!EnvironmentUtilities.CanLaunchMobileHelp(SCMApplication.getContext()))
            p_menu.removeItem(R.id.menuitem_help);
        return true;
    }

    @Override
    public void onOptionsItemSelected(EntityListPage p_page, MenuItem p_menuitem)
    {
        Analytics.OnOptionMenuSelection(p_menuitem.getTitle().toString());

        int id = p_menuitem.getItemId();
        if (id == R.id.select_server_list_menu_option_add)
        {
            // Unlike the context menu's edit action, no LOGIN_SERVER_CONFIG extra is passed here.
            Intent i = new Intent(p_page, LoginOptionsPage.class);
            p_page.startActivity(i);
        }
        else if(id == R.id.menuitem_help)
        {
            p_page.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ApplicationConfigurationManager.GetOnlineHelpUrl())));
        }
    }

    @Override
    public Dialog getSearchDialog(EntityListPage page)
    {
        return null;
    }
}
