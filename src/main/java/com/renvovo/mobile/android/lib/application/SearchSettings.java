package com.renvovo.mobile.android.lib.application;

import java.io.Serializable;

/**
 * Settings regarding the search parameters.
 */
public class SearchSettings implements Serializable
{
	//The search string
	public final String searchString;
	//True to include areas in the search
	public final boolean areas;
	//True to include cameras in the search
	public final boolean cameras;
	//True to include doors in the search
	public final boolean doors;

	/**
	 * Constructor.
	 * 
	 * @param searchString the search string.
	 * @param areas true to include areas in the search.
	 * @param cameras true to include cameras in the search.
	 * @param doors true to include doors in the search.
	 */
	public SearchSettings(String searchString, boolean areas, boolean cameras, boolean doors)
	{
		// All fields are final, so an instance does not change after construction. equals calls
		// searchString.equals, so searchString is expected to be non-null.
		this.searchString = searchString;
		this.areas = areas;
		this.cameras = cameras;
		this.doors = doors;
	}

	/**
	 * Equality comparator.
	 */
	@Override
	public boolean equals(Object o)
	{
		//Make sure the object is a SearchSettings instance
		if(o == null || ! (o instanceof SearchSettings)) { return false; }

		//Now cast
		SearchSettings settings = (SearchSettings)o;

		//Compare all fields
		return searchString.equals(settings.searchString) && areas == settings.areas && cameras == settings.cameras && doors == settings.doors;
	}
}
