/*
 * Lists unacknowledged alarms through the inherited paged listing and changes only the REST path
 * and the title; a page request ends in "/Alarms/Unacknowledged?start=0&count=" plus the page
 * size.
 */
package com.renvovo.mobile.android.lib.application.rest;

import android.content.res.Resources;

import com.renvovo.mobile.android.lib.R;
import com.renvovo.mobile.android.lib.SCMApplication;
import com.renvovo.mobile.android.lib.application.Session;

public class ListUnacknowledgedAlarmsCommand extends ListEntitiesCommand {
	
	public ListUnacknowledgedAlarmsCommand(Session session) {
		super(session);
	}
	
	@Override
	public String getRestPath() {
		return "/Alarms/Unacknowledged";
	}

	@Override
	public boolean refreshOnResume() {
		return true;
	}
	
	@Override
	public String getTitle() {
		Resources res = SCMApplication.getContext().getResources();
		return res.getString(R.string.TitleUnacknowledgedAlarms);
	}

}
