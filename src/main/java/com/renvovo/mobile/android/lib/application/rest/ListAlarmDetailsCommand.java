/*
 * Fetches one alarm instance and turns it into a sectioned display list: status, actions,
 * triggering entity, trigger details and attached entities. handleResponse parses the reply,
 * replaces the stored alarm with the parsed one, and passes it to buildDetailList, which reads
 * labels and icons from the application resources. Because the field is replaced, getTitle and
 * getAlarm return the constructor's alarm before a response is handled and the server's copy
 * afterwards.
 */
package com.renvovo.mobile.android.lib.application.rest;

import android.content.res.Resources;

import com.renvovo.mobile.android.lib.R;
import com.renvovo.mobile.android.lib.SCMApplication;
import com.renvovo.mobile.android.lib.application.Session;
import com.renvovo.mobile.android.lib.entity.Alarm;
import com.renvovo.mobile.android.lib.entity.Entity;
import com.renvovo.mobile.android.lib.framework.list.EntityListItem;
import com.renvovo.mobile.android.lib.framework.list.HeaderListItem;
import com.renvovo.mobile.android.lib.framework.list.ListItem;
import com.renvovo.mobile.android.lib.framework.list.MessageListItem;
import com.renvovo.mobile.android.lib.framework.rest.RestException;
import com.renvovo.mobile.android.lib.net.HttpHelper;
import com.renvovo.mobile.android.lib.xml.entity.EntityXMLPuller;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlPullParserException;

/** Gets information and lists the attached entities of an alarm. */
public class ListAlarmDetailsCommand extends ListEntitiesCommand {

	/**
	 * Used for the path and the title. Once a response is handled, it is the Alarm parsed from the
	 * response, whose details (such as its video mode) are shown.
	 */
	private Alarm	alarm;

	public ListAlarmDetailsCommand(Session session, Alarm alarm) {
		super(session);
		this.alarm = alarm;
	}


	@Override
	public String getRestPath() {
		// The path names one specific instance by combining the alarm guid with its instance ID.
		return "/Alarms/" + alarm.getGuid() + "/" + alarm.getInstanceID();
	}

	
	@Override
	protected ListEntitiesResult handleResponse(HttpResponse response) throws RestException {
		verifyHttpSuccess(response);
		String xmlEntity = HttpHelper.read(response);
		verifyRestCommandSuccess(xmlEntity);
		// The alarm details response is parsed as an entity list; the first entity is the alarm
		EntityXMLPuller xmlPuller = EntityXMLPuller.getInstance();
		try {
			List<Entity> list = xmlPuller.parseEntities(xmlEntity);
			// An empty parse result is an error rather than an empty list, because the details
			// need an alarm.
			if (list.isEmpty()) {
				throw new RestException("Alarm detail xml contained no entity: " + xmlEntity);
			}
			// Only the first entity is used, and it must be an Alarm or the cast throws
			// ClassCastException.
			alarm = (Alarm) list.get(0);
			return buildDetailList(alarm);
		} catch (IOException e) {
			throw new RestException(e);
		} catch (XmlPullParserException e) {
			throw new RestException(e);
		}
	}

	
	@Override
	public String getTitle() {
		return alarm.getName();
	}
	
	/** Builds the detail list presented for the given alarm. */
	private ListEntitiesResult buildDetailList(Alarm alarm) {
		
		Resources res = SCMApplication.getContext().getResources();
		ListEntitiesResult result = new ListEntitiesResult(false);
		
		// Alarm information
		int titleId = R.string.LabelUnacknowledged;
		int image = 0;
		String description = res.getString(R.string.LabelAlarmIsActive);
		if(alarm.isAcknowledged()){
			titleId = R.string.LabelAcknowledged;
			image = R.drawable.ic_check_on_27x32;	
			// The parse pattern ends in a zone field, so " GMT" is appended to make the time read
			// as GMT; displayFormat then prints it in the default time zone.
			description = alarm.getAcknowledgedTime() + " GMT"; //it's GMT

			DateFormat requestFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss z");
			DateFormat displayFormat = new SimpleDateFormat("EEE, MMM d @ HH:mm:ss z");

			try {
			    Date convertedDate = requestFormat.parse(description);
			    description = displayFormat.format(convertedDate);
			} catch (ParseException e) {
			    // keep the time as received
			}
			
		}
		
		// The status row combines the chosen title, a check icon only when acknowledged, and the
		// description as its subtitle.
		result.add(new MessageListItem(res.getString(titleId)).setIconResource(R.drawable.alarm_64).setActionIconResource(image).setMainTextSize(25).setSubtitleText(description));
		
		// Actions
		result.add(new HeaderListItem(res.getString(R.string.LabelActions)));
		// An acknowledged alarm gets a plain message in place of the selectable acknowledge row,
		// so no acknowledge action is offered for it.
		if (alarm.isAcknowledged()) {
			result.add(new MessageListItem(res.getString(R.string.MessageNoAvailableActions)));
		} else {
			result.add(new ListItem(ListItem.ACKNOWLEDGE_BUTTON_CODE).setMainText(res.getString(R.string.ButtonAcknowledge)).setTextCentered(true).setActionIconResource(R.drawable.ic_check_on_27x32).setSelectable(true));
		}
		
		// Triggering entity
		result.add(new HeaderListItem(res.getString(R.string.LabelTriggerEntity)));
		Entity triggeringEntity = alarm.getTriggeringEntity();
		if (triggeringEntity == null) {
			result.add(new MessageListItem(res.getString(R.string.MessageNoTriggeringEntity)));
		} else {
			EntityListItem item = new EntityListItem(triggeringEntity);
			// Alarms inside alarms not permitted
			if (triggeringEntity instanceof Alarm) {
				item.setSelectable(false);
				item.setSubtitleText("");
			}
			result.add(item);
		}
	
		// Extra information
		result.add(new HeaderListItem(res.getString(R.string.LabelInformation)));
		
		
		// The trigger time gets the same GMT handling as the acknowledged time: it is parsed as
		// GMT and shown in the default zone, or left raw with " GMT" if it does not match the
		// pattern.
		String timeDescription = alarm.getTriggerTime() + " GMT"; //it's GMT
		DateFormat requestFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss z");
		DateFormat displayFormat = new SimpleDateFormat("EEE, MMM d @ HH:mm:ss z");
		
		try {
				    Date convertedDate = requestFormat.parse(timeDescription);
				    timeDescription = displayFormat.format(convertedDate);
				} catch (ParseException e) {
				    // keep the time as received
				}
		result.add(new MessageListItem(timeDescription).setIconResource(R.drawable.alarm_time_zone_32).setMainTextSize(20).setSubtitleText(res.getString(R.string.LabelTriggerTime)));
		result.add(new MessageListItem(alarm.getTriggerEvent()).setIconResource(R.drawable.alarm_flag_32).setMainTextSize(20).setSubtitleText(res.getString(R.string.LabelTriggerEvent)));
		result.add(new MessageListItem(alarm.getInstanceID()).setIconResource(R.drawable.alarm_information_32).setMainTextSize(20).setSubtitleText(res.getString(R.string.LabelInstanceId)));
		
		// Attached entities
		result.add(new HeaderListItem(res.getString(R.string.LabelAttachedEntities)));
		List<Entity> attachedEntities = alarm.getAttachedEntities();
		// The wrapped entities come first, and the empty message is added only when there were
		// none, so this section never ends up blank.
		result.addAll(EntityListItem.wrap(attachedEntities));
		if (attachedEntities.isEmpty()) {
			result.add(new MessageListItem(res.getString(R.string.MessageNoAttachedEntities)));
		}
		
		return result;
	}
	
	/** @return the alarm associated with this command */
	public Alarm getAlarm(){
		return alarm;
	}
}
