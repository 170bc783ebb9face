/*
 * Turns an entity list page into a picker: tapping an entity returns it to the calling activity as
 * an OK result and closes the page. The caller chooses the extra key for the entity and may supply
 * one extra key/value pair that is sent back alongside it. Search and the options menu are
 * disabled.
 */
package com.renvovo.mobile.android.lib.application.list;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.renvovo.mobile.android.lib.activity.EntityListPage;
import com.renvovo.mobile.android.lib.entity.Entity;
import com.renvovo.mobile.android.lib.framework.list.EntityListItem;
import com.renvovo.mobile.android.lib.framework.list.ListItem;

import java.io.Serializable;

public class SelectEntityListHandler extends DefaultEntityListHandler
{
	private final String m_returnKey;
	private final String m_opaqueRequestDataKey;
	private final Serializable m_opaqueRequestData;
	
	/**
	 * Single-key form, which returns no opaque data.
	 */
	public SelectEntityListHandler(final String p_returnKey)
	{
		m_returnKey = p_returnKey;
		m_opaqueRequestDataKey = null;
		m_opaqueRequestData = null;
	}

    public SelectEntityListHandler(final String p_returnKey,
    		final String p_opaqueRequestDataKey,
    		final Serializable p_opaqueRequestData)
    {
        m_returnKey = p_returnKey;
        m_opaqueRequestDataKey = p_opaqueRequestDataKey;
        m_opaqueRequestData = p_opaqueRequestData;
    }

    @Override
    public Dialog getSearchDialog(EntityListPage page)
    {
        return null;
    }

    @Override
    public void onListItemClick(EntityListPage page, ListItem p_item)
    {
        // Taps on items that do not wrap an entity are ignored, and the page stays open.
        if (p_item instanceof EntityListItem)
        {
        	final Entity entity = ((EntityListItem) p_item).entity;
            Intent result = new Intent();
            result.putExtra(m_returnKey, entity);
    	    // The extra pair is added only when its key is non-null and non-empty and its value is
    	    // non-null.
    	    if (null != m_opaqueRequestDataKey &&
    	    		m_opaqueRequestDataKey.length() > 0 &&
    	    		null != m_opaqueRequestData)
    	    {
    	        result.putExtra(m_opaqueRequestDataKey, m_opaqueRequestData);
    	    }
            // The result is set before finish so that the caller receives it.
            page.setResult(Activity.RESULT_OK, result);
            page.finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(MenuInflater p_inflater, Menu p_menu)
    {
        return false;
    }

    @Override
    public void onOptionsItemSelected(EntityListPage p_page, MenuItem p_menuitem)
    {
        super.onOptionsItemSelected(p_page, p_menuitem);
    }
}
