/*
 * Fetches one page of entities from the REST server, either the root list or the entities of one
 * area, and turns the XML reply into a ListEntitiesResult that carries paging indexes. Paging
 * state lives in start and total: start is sent in the query string, and total is learned from
 * each reply. The page navigation methods return a clone with a new start, or this command when no
 * move is possible, so the caller runs the returned command to fetch that page. Subclasses
 * override the path, the title or the whole execution.
 */
package com.renvovo.mobile.android.lib.application.rest;

import com.renvovo.mobile.android.lib.R;
import com.renvovo.mobile.android.lib.SCMApplication;
import com.renvovo.mobile.android.lib.application.Session;
import com.renvovo.mobile.android.lib.entity.Area;
import com.renvovo.mobile.android.lib.framework.list.EntityListItem;
import com.renvovo.mobile.android.lib.framework.rest.RestCommand;
import com.renvovo.mobile.android.lib.framework.rest.RestException;
import com.renvovo.mobile.android.lib.net.HttpHelper;
import com.renvovo.mobile.android.lib.xml.entity.EntityXMLPuller;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlPullParserException;

public class ListEntitiesCommand extends RestCommand<ListEntitiesResult> implements Cloneable {

	/**
	 * Marks that no reply has reported a total yet; while total holds it, nextPage and lastPage
	 * stay on the current page.
	 */
	protected static final int UNINITIALIZED_TOTAL = -1;

	protected final Area area;
	protected int start;
	protected int total;
	private final int ITEMS_PER_PAGE;

	public ListEntitiesCommand(Session session) {
		this(session, null);
	}

	public ListEntitiesCommand(Session session, Area area) {
		super(session);
		this.area = area;
		start = 0;
		total = UNINITIALIZED_TOTAL;

		// Page size comes from a string resource; Integer.parseInt throws NumberFormatException if
		// it is not a whole number.
		String valueItemsPerPage = SCMApplication.getContext().getResources().getString(R.string.ITEMS_PER_PAGE);
		ITEMS_PER_PAGE = Integer.parseInt(valueItemsPerPage);
	}
	
	public ListEntitiesCommand lastPage() {
		ListEntitiesCommand lastPage = this;
		// Moves only when items remain past the current page. With 10 per page and 25 in total,
		// mod is 5 and base 1, so start becomes 20; with 30 in total, mod is 0 and base 2, so
		// start is again 20.
		if (total != UNINITIALIZED_TOTAL && total - start > numberOfItemsPerPage()) {
			try {
				// Works on a copy so this command keeps its own start; if cloning fails, this
				// command is returned unchanged.
				lastPage = (ListEntitiesCommand) this.clone();
				
				int mod = total % numberOfItemsPerPage();
				
				int base = (total / numberOfItemsPerPage()) - 1;
	
				if (mod == 0){
					lastPage.start = base * numberOfItemsPerPage();
				}
				else{
					lastPage.start = (base + 1) * numberOfItemsPerPage();
				}
			}
			catch (CloneNotSupportedException e) {
			}
		}

		return lastPage;
	}

	public ListEntitiesCommand nextPage() {
		ListEntitiesCommand nextPage = this;
		// With 10 per page and 25 in total, start 10 moves to 20, but start 20 stays, since only 5
		// remain.
		if (total != UNINITIALIZED_TOTAL && total - start > numberOfItemsPerPage()) {
			try {
				nextPage = (ListEntitiesCommand) this.clone();
				nextPage.start = start + numberOfItemsPerPage();
			}
			catch (CloneNotSupportedException e) {
			}
		}

		return nextPage;
	}

	public ListEntitiesCommand firstPage() {
		ListEntitiesCommand firstPage = this;
		if (start != 0) {
			try {
				firstPage = (ListEntitiesCommand) this.clone();
				firstPage.start = 0;
			}
			catch (CloneNotSupportedException e) {
			}
		}

		return firstPage;
	}

	public ListEntitiesCommand previousPage() {
		ListEntitiesCommand prevPage = this;
		if (start != 0) {
			try {
				prevPage = (ListEntitiesCommand) this.clone();
				prevPage.start = start - numberOfItemsPerPage();
				
				// Clamps a partial step, e.g. start 5 with 10 per page gives -5 and becomes 0.
				if (prevPage.start < 0) {
					prevPage.start = 0;
				}
			}
			catch (CloneNotSupportedException e) {
			}
		}
		return prevPage;
	}

	@Override
	public String getURL() {
		// e.g. the root list with 10 per page ends in "/Root/Entities?start=0&count=10".
		return getRestUrl() + getRestPath() + getPagePath();
	}

	@Override
	public String getRestPath() {
		return area == null ? "/Root/Entities" : "/Areas/" + area.getGuid() + "/Entities";
	}

	@Override
	protected ListEntitiesResult handleResponse(HttpResponse response) throws RestException {
		verifyHttpSuccess(response);
		String xml = HttpHelper.read(response);  
		verifyRestCommandSuccess(xml);

		ListEntitiesResult entities = new ListEntitiesResult();
		try {
			EntityXMLPuller pull = EntityXMLPuller.getInstance();
			try {
				// A total that is not a number keeps the total from the previous reply.
				total = pull.getTotalEntities(xml, "entities");	
			} catch(NumberFormatException e) {
			}
			
			entities.addAll(EntityListItem.wrap(pull.parseEntities(xml)));

		} catch (XmlPullParserException e) {
			throw new RestException(e);
		}
		catch (IOException e) {
			throw new RestException(e);
		}

		// An empty page past the first one while entities exist: go back to the first page and run again.
		if (total != 0 && entities.isEmpty() && start != 0) {
			start = 0;
			// Total is reset as well, so the rerun learns it afresh from its own reply.
			total = UNINITIALIZED_TOTAL;
			entities = executeCommand();
		}
		else {
			entities.setTotalCount(total);
			entities.setStartIndex(start);
			
			if(total == 0)
				entities.setEndIndex(0);
			else{
				// The end index is inclusive: with 10 per page and a total of 25, start 20 gives
				// 24 and start 0 gives 9.
				if ((start + numberOfItemsPerPage()) > total)
					entities.setEndIndex((total - 1));
				else
					entities.setEndIndex(start + numberOfItemsPerPage() - 1);
			}
		}


		return entities;
	}


	protected int numberOfItemsPerPage() {
		return ITEMS_PER_PAGE;
	}
	
	protected String getPagePath() {
		return "?start=" + start + "&count=" + numberOfItemsPerPage();
	}

	public boolean refreshOnResume() {
		return true;
	}

	public String getTitle() {
		return area == null ? session.host : area.getName();
	}

	public String getTitleAsEntityList() {
		return area == null ? session.host : area.getName();
	}

	public int getNoResultRessource() {
		return R.string.LabelNoEntities;
	}

	public Area getArea() {
		return area;
	}

}
