/*
 * Holds one page of list items plus its start, end and total indexes, which tell whether the page
 * is the first or the last; the paging flag is false for lists built locally.
 */
package com.renvovo.mobile.android.lib.application.rest;

import com.renvovo.mobile.android.lib.framework.list.ListItem;

import java.util.ArrayList;

@SuppressWarnings("serial")
public class ListEntitiesResult extends ArrayList<ListItem> 
{	
	private int m_startIndex = 0;
	private int m_endIndex = 0;
	private int m_totalCount = 0;
	private boolean m_usePaging = true;
	
	public ListEntitiesResult(boolean usePaging)
	{
		m_usePaging = usePaging;
	}
	
	public ListEntitiesResult()
	{
		this(true);
	}
	
	public boolean isFirstPage()
	{
		return (m_startIndex == 0);
	}
	
	public boolean isLastPage()
	{
		// The end index is inclusive, so end 24 of a total of 25 is the last page; with the
		// default zeros this also holds.
		return (m_endIndex >= (m_totalCount - 1));
	}
	
	public void setStartIndex(int startIndex)
	{
		m_startIndex = startIndex;
	}
	
	public int getStartIndex()
	{
		return m_startIndex;
	}
	
	public void setEndIndex(int endIndex)
	{
		m_endIndex = endIndex;
	}
	
	public int getEndIndex()
	{
		return m_endIndex;
	}

	public void setTotalCount(int totalCount)
	{
		m_totalCount = totalCount;
	}
	
	public boolean getUsePaging()
	{
		return m_usePaging;
	}
}
