/*
 * Keeps a list page's search filter in step with the app-wide search settings as the user drills
 * into areas and comes back to pages. Clicking an area opens a new list page that gets its own
 * handler of this kind and, when the current listing is a search, carries that search over to the
 * chosen area. On resume the handler compares the page's command with the stored SearchSettings
 * value, then either swaps in a command of the matching kind or just refreshes.
 */
package com.renvovo.mobile.android.lib.application.list;

import android.app.Activity;
import android.content.Intent;

import com.renvovo.mobile.android.lib.SCMApplication;
import com.renvovo.mobile.android.lib.activity.EntityListPage;
import com.renvovo.mobile.android.lib.application.SearchSettings;
import com.renvovo.mobile.android.lib.application.rest.ListEntitiesCommand;
import com.renvovo.mobile.android.lib.application.rest.ListSearchedEntitiesCommand;
import com.renvovo.mobile.android.lib.entity.Area;

/**
 * This class represents searched entities list handler.
 * It is used to handle Area navigation while retaining the search information.
 */
public class SearchEntityListHandler extends DefaultEntityListHandler
{
    /**
     * The child page gets its own SearchEntityListHandler, so its onResume runs the same settings
     * check.
     */
    @Override
    protected void onAreaClick(final EntityListPage page, Area p_area)
    {
        ListEntitiesCommand command = page.getListCommand();

        Intent i = new Intent(page, EntityListPage.class);
        i.putExtra("com.renvovo.mobile.android.lib.activity.EntityListPage.LIST_HANDLER", new SearchEntityListHandler());

        // A searched command is rebuilt from the current one plus the clicked area; any other
        // command becomes a plain area listing for the current session.
        if (command instanceof ListSearchedEntitiesCommand)
            i.putExtra("com.renvovo.mobile.android.lib.activity.EntityListPage.COMMAND", new ListSearchedEntitiesCommand((ListSearchedEntitiesCommand) command, p_area));
        else
            i.putExtra("com.renvovo.mobile.android.lib.activity.EntityListPage.COMMAND", new ListEntitiesCommand(SCMApplication.getSession(), p_area));

        page.startActivityFromParent(i);
    }

    @Override
    public void onResume(EntityListPage page)
    {
        ListEntitiesCommand command = page.getListCommand();

        // With no command there is nothing to title or reload, so resume does nothing.
        if (command != null)
        {
            Activity parent = page.getUIActivity();
            parent.setTitle(command.getTitle());

            Object obj = SCMApplication.getInstance().getValue(SCMApplication.SEARCH_SETTINGS);

            // Four cases. Settings stored and equal to the command's own: refresh in place, with
            // false as the third argument. Settings stored and different, or stored while the
            // command is plain: replace it with a searched command for the same area. No settings
            // stored but a searched command: fall back to a plain listing.
            if (obj != null && obj instanceof SearchSettings)
            {
                SearchSettings settings = (SearchSettings) obj;

                if (command instanceof ListSearchedEntitiesCommand)
                {
                    if (!((ListSearchedEntitiesCommand) command).getSearchSettings().equals(settings))
                    {
                        ListEntitiesCommand newCommand = new ListSearchedEntitiesCommand(SCMApplication.getSession(), command.getArea(), (SearchSettings) obj);
                        page.replaceAndRefresh(newCommand, true);
                    }
                    else
                        page.refresh(true, null, false);
                }
                else
                {
                    ListEntitiesCommand newCommand = new ListSearchedEntitiesCommand(SCMApplication.getSession(), command.getArea(), (SearchSettings) obj);
                    page.replaceAndRefresh(newCommand, true);
                }
            }
            else
            {
                if (command instanceof ListSearchedEntitiesCommand)
                {
                    ListEntitiesCommand newCommand =
                            new ListEntitiesCommand(SCMApplication.getSession(), command.getArea());
                    page.replaceAndRefresh(newCommand, true);
                }
                else
                {
                    // Only in this case does the command itself choose the third refresh argument.
                    page.refresh(true, null, command.refreshOnResume());
                }
            }
        }
    }
}
