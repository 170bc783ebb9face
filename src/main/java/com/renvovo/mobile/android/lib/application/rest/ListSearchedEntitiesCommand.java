/*
 * Runs the paged entity listing with a search: the URL gains a type filter and an encoded name
 * after the page parameters, and the title shows the search string next to the area or host name.
 */
package com.renvovo.mobile.android.lib.application.rest;

import com.renvovo.mobile.android.lib.application.SearchSettings;
import com.renvovo.mobile.android.lib.application.Session;
import com.renvovo.mobile.android.lib.entity.Area;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ListSearchedEntitiesCommand extends ListEntitiesCommand {
	
	protected final SearchSettings settings;
	
	public ListSearchedEntitiesCommand(Session session, SearchSettings settings) {
		this(session, null, settings);
	}

	public ListSearchedEntitiesCommand(Session session, Area area, SearchSettings settings) {
		super(session, area);
		this.settings = settings;
	}
	
	/**
	 * Builds a search for a sub-area that reuses the parent's session and settings.
	 */
	public ListSearchedEntitiesCommand(ListSearchedEntitiesCommand parent, Area area) {
		this(parent.session, area, parent.settings);
	}

	@Override
	public String getURL() {
		// The page path has already opened the query with "?", so the search parameters join with
		// "&", e.g. "?start=0&count=10&filter=types:area,door&name=front+door".
		return super.getURL() + getSearchPath();
	}
	
	@Override
	public String getTitle() {
		return "\"" + (settings.searchString == null ? "" : settings.searchString) + "\" (" + super.getTitle() + ")";
	}

	protected String getSearchPath() {
		// Encoded as a query value, for example "front door" becomes "front+door" and "50%" becomes
		// "50%25". A null search string sends an empty name.
		String s;
		try {
			s = settings.searchString == null ? "" : URLEncoder.encode(settings.searchString, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every platform supports UTF-8.
			throw new RuntimeException(e);
		}
		return "&filter=types:" + buildEntityFilter() + "&name=" + s ;
	}
	
	protected String buildEntityFilter() {
		StringBuffer buffer = new StringBuffer();
		
		if (settings.areas) {
			buffer.append("area,");
		}
		if (settings.cameras) {
			buffer.append("camera,");
		}
		if (settings.doors) {
			buffer.append("door,");
		}
		
		// Drops the trailing comma; with no type selected the filter is empty, giving "types:".
		if (buffer.length() != 0) {
			buffer.deleteCharAt(buffer.length() - 1);
		}
		
		return buffer.toString();
	}
	
	public SearchSettings getSearchSettings() {
		return settings;
	}
}
