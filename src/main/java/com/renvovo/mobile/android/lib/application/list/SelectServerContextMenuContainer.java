/*
 * Supplies the long-press menu for the server configuration list, offering edit and delete for the
 * pressed entry. Each entry's main text is the name used to look up its configuration. Edit passes
 * that name to LoginOptionsPage. Delete removes the configuration, clears favorites stored under
 * the same name and reloads the list.
 */
package com.renvovo.mobile.android.lib.application.list;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.renvovo.mobile.android.lib.Analytics;
import com.renvovo.mobile.android.lib.R;
import com.renvovo.mobile.android.lib.activity.EntityListPage;
import com.renvovo.mobile.android.lib.activity.LoginOptionsPage;
import com.renvovo.mobile.android.lib.application.Favorites;
import com.renvovo.mobile.android.lib.application.ServerConfigurationManager;
import com.renvovo.mobile.android.lib.framework.list.ContextMenuContainer;
import com.renvovo.mobile.android.lib.framework.list.ListItem;

import java.io.IOException;

/**
 * This class is a context menu container class which is used when listing the server configurations.
 * It handles the context menu creation and action on each context menu item for the server list.
 */
public class SelectServerContextMenuContainer extends ContextMenuContainer
{
    /**
     * Item ids start at Menu.FIRST. onCreateContextMenu adds these two values and
     * onContextItemSelected switches on them, so they must stay distinct.
     */
    private final static int EDIT = Menu.FIRST;
    private final static int DELETE = Menu.FIRST + 1;

    @Override
    public boolean onContextItemSelected(MenuItem item, EntityListPage p_parent)
    {
        Analytics.OnOptionMenuSelection(item.getTitle().toString());

        // The menu info is mapped back to the list row that was long-pressed.
        ListItem serverconfig = getListItem(item.getMenuInfo(), p_parent);

        switch (item.getItemId())
        {
            case SelectServerContextMenuContainer.EDIT:
            {
                Intent i = new Intent(p_parent, LoginOptionsPage.class);
                i.putExtra("LOGIN_SERVER_CONFIG", serverconfig.getMainText());
                p_parent.startActivity(i);
                break;
            }
            case SelectServerContextMenuContainer.DELETE:
            {
                // The configuration is removed first and the favorites clear runs afterwards; an
                // IOException from it does not stop the list refresh.
                ServerConfigurationManager.removeServerConfiguration(serverconfig.getMainText());

                try
                {
                    Favorites.clearFavorites(serverconfig.getMainText());
                }
                catch (IOException ex)
                {
                }

                p_parent.refresh(false, null);
                break;
            }
        }

        // Returns false for every id, whether handled or not.
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu p_menu, View p_v, ContextMenu.ContextMenuInfo p_menuInfo, EntityListPage p_parent)
    {
        ListItem item = getListItem(p_menuInfo, p_parent);

        p_menu.setHeaderTitle(item.getMainText());
        p_menu.add(Menu.NONE, SelectServerContextMenuContainer.EDIT, Menu.NONE, R.string.ButtonEdit);
        p_menu.add(Menu.NONE, SelectServerContextMenuContainer.DELETE, Menu.NONE, R.string.ButtonDelete);
    }
}
