/*
 * Builds and sends a POST that acknowledges zero or more alarms, each identified by a guid and an
 * instance ID. The constructors fill two parallel lists. getHttpPostPayload turns each index pair
 * into one alarm element inside a single action element, and handleResponse only checks the reply.
 * The entity-based constructors drop any alarm lacking an "instanceid" attribute, so the payload
 * can end up with no alarm element at all.
 */
package com.renvovo.mobile.android.lib.application.rest;

import android.util.Xml;

import com.renvovo.mobile.android.lib.application.Session;
import com.renvovo.mobile.android.lib.entity.Entity;
import com.renvovo.mobile.android.lib.framework.rest.RestCommand;
import com.renvovo.mobile.android.lib.framework.rest.RestException;
import com.renvovo.mobile.android.lib.net.HttpHelper;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlSerializer;

/** Acknowledges alarms. */
public class AlarmAcknowledgeCommand extends RestCommand<Boolean>{

	/**
	 * Paired by index with instanceID; every constructor adds to both lists together, so the two
	 * lists always have the same size.
	 */
	private List<String>	guid;
	private List<String>	instanceID;
	
	
	public AlarmAcknowledgeCommand(Session session, Entity alarm) {
		super(session);
		guid = new ArrayList<String>();
		instanceID = new ArrayList<String>();
		httpMethod = HTTP_METHOD_POST;
		
		// An alarm without an instance ID is skipped entirely, which leaves both lists empty.
		String id = alarm.getAttribute("instanceid");
		if (id != null) {
			this.guid.add(alarm.getGuid());
			this.instanceID.add(id);
		}
	}

	public AlarmAcknowledgeCommand(Session session, String alarmGuid, String alarmInstanceID) {
		super(session);
		guid = new ArrayList<String>();
		instanceID = new ArrayList<String>();
		httpMethod = HTTP_METHOD_POST;
		
		// Unlike the entity-based constructors, these values are added without a null check.
		guid.add(alarmGuid);
		instanceID.add(alarmInstanceID);
	}
	
	
	public AlarmAcknowledgeCommand(Session session, List<Entity> alarms){
		super(session);
		
		guid = new ArrayList<String>();
		instanceID = new ArrayList<String>();
		httpMethod = HTTP_METHOD_POST;
		
		// For example, three alarms where one lacks "instanceid" give two entries, kept in input
		// order.
		for(Entity alarm: alarms){
			String id = alarm.getAttribute("instanceid");
			if (id != null) {
				this.guid.add(alarm.getGuid());
				this.instanceID.add(id);
			}
		
		}
	}
	
	@Override
	public String getHttpPostPayload() {
		// Write payload. Since the XML only uses ASCII we don't care about the
		// encoding
		XmlSerializer payload = Xml.newSerializer();
		StringWriter buffer = new StringWriter();
		try {
			payload.setOutput(buffer);
			payload.startDocument("UTF-8", true);
			payload.startTag("", "action"); // <action>
			// Writes one alarm element per index i, reading guid and instanceID at the same index
			// so each pair stays matched.
			for (int i = 0; i < guid.size(); ++i){
				payload.startTag("", Entity.getEntityName(Entity.ALARM)); // <alarm
				payload.attribute("", "guid", guid.get(i)); // guid="{alarmguid}"
				payload.attribute("", "instanceid", instanceID.get(i)); // instanceid="{instanceid}" />
				payload.endTag("", Entity.getEntityName(Entity.ALARM));
			}
			payload.endTag("", "action"); // </action>
			payload.endDocument();
		} catch (Exception e) {
			// There are no IO/Channel specific error we can handle here, it is
			// fatal error because this shouldn't happen
			throw new RuntimeException(e);
		}

		return buffer.toString();
	}

	@Override
	public String getRestPath() {
		return "/Alarms/Acknowledge";
	}

	@Override
	protected Boolean handleResponse(HttpResponse response) throws RestException {
		verifyHttpSuccess(response);
		String xml = HttpHelper.read(response);
		verifyRestCommandSuccess(xml);		
		// If both checks return without throwing, the result is always true; a failure surfaces
		// only as their RestException.
		return true;
	}
}
