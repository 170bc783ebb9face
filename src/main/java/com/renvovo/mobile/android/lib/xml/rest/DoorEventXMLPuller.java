/*
 * Turns a server XML response into a DoorEvent using an XmlPullParser. parseResponse resets the
 * instance fields and walks the document. It hands a door element to EntityXMLPuller and a
 * doorevent element to pullDoorEvent, which fills the string fields from its child elements.
 * buildDoorEvent then picks a DoorEvent constructor from those fields. Because the fields carry
 * state between these steps, calls on one instance must not overlap.
 */
package com.renvovo.mobile.android.lib.xml.rest;

import com.renvovo.mobile.android.lib.entity.Door;
import com.renvovo.mobile.android.lib.entity.DoorEvent;
import com.renvovo.mobile.android.lib.entity.Entity;
import com.renvovo.mobile.android.lib.xml.entity.EntityXMLPuller;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The Class DoorEventXMLPuller.
 * 
 */
public class DoorEventXMLPuller
{
	/** The door the event belongs to. */
	private Door m_entity = null;
	boolean m_bevent = false;
	/**
	 * Raw text of the matching doorevent child elements, or null when that child is absent.
	 */
	String m_timestamp = null;
	String m_timezoneAbbr = null;
	String m_timezoneOffset = null;
	String m_name = null;
	String m_details = null;
	String m_image = null;
	String m_doorSideGuid = null;

	/**
	 * Parses the response from the server and builds the door event from it
	 * 
	 * @param in_responseXML
	 *            The xml material in from the server
	 */
	public DoorEvent parseResponse(String in_responseXML) throws XmlPullParserException, IOException
	{
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);

		// parse the incoming XML file with XmlPullParser
		XmlPullParser xpp = factory.newPullParser();

		xpp.setInput(new StringReader(in_responseXML));
		
		int eventType = xpp.getEventType();
		// Every field is reset per call, so a part missing from this response is not taken from
		// an earlier one. The flag decides which DoorEvent constructor buildDoorEvent uses.
		m_bevent = false;
		m_entity = null;
		m_timestamp = m_timezoneAbbr = m_timezoneOffset = m_name = m_details = m_image = m_doorSideGuid = null;
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			// parse out all elements
			if (eventType == XmlPullParser.START_TAG)
			{
				String tagName = xpp.getName();
				// Tag names match case-insensitively; if several door or doorevent elements
				// appear, the last one overwrites the earlier values.
				if (tagName.equalsIgnoreCase(Entity.getEntityName(Entity.DOOR)))
				{
					m_entity = (Door) EntityXMLPuller.getInstance().pullEntity(xpp);
				}
				else if (tagName.equalsIgnoreCase("doorevent"))
				{
					pullDoorEvent(xpp);
					m_bevent = true;
				}
			}

			// pullDoorEvent returns with the parser on the doorevent end tag, so this next() steps
			// past it.
			eventType = xpp.next();
		}

		return buildDoorEvent();
	}

	private void pullDoorEvent(XmlPullParser in_xpp) throws XmlPullParserException, IOException
	{
		try
		{
			EntityXMLPuller exp = EntityXMLPuller.getInstance();
			int eventType = in_xpp.next();
			String tagName = in_xpp.getName();

			// tagName is null on text events, so the loop ends only on a tag named doorevent,
			// which is the closing tag of the element being read.
			while (tagName == null || tagName.equalsIgnoreCase("doorevent") == false)
			{
				if (eventType == XmlPullParser.START_TAG)
				{
					if (tagName.equalsIgnoreCase("timestamp"))
					{
						m_timestamp = exp.eatTagsGetText(in_xpp, false);
					}
					else if (tagName.equalsIgnoreCase("name"))
					{
						m_name = exp.eatTagsGetText(in_xpp, false);
					}
					else if (tagName.equalsIgnoreCase("timezoneabbr"))
					{
						m_timezoneAbbr = exp.eatTagsGetText(in_xpp, false);
					}
					else if (tagName.equalsIgnoreCase("timezoneoffset"))
					{
						m_timezoneOffset = exp.eatTagsGetText(in_xpp, false);
					}
					else if (tagName.equalsIgnoreCase("details"))
					{
						m_details = exp.eatTagsGetText(in_xpp, false);
					}
					else if (tagName.equalsIgnoreCase("image"))
					{
						m_image = exp.eatTagsGetText(in_xpp, false);
					}
					else if (tagName.equalsIgnoreCase("doorside"))
					{
						m_doorSideGuid = exp.eatTagsGetText(in_xpp, false);
					}
					else
					{
						// Unrecognised children are still consumed so the loop moves past them.
						exp.eatTagsGetText(in_xpp, false);
					}
				}
				else if (eventType != XmlPullParser.TEXT)
				{
					// Any other event, such as an end tag of another element or END_DOCUMENT,
					// aborts the parse.
					throw new IllegalStateException("Should be start tag; is " + XmlPullParser.TYPES[eventType] + " of name " + in_xpp.getName());
				}
				else
				{
					// skip text between tags
					in_xpp.next();
				}

				// The position is re-read instead of calling next(), because eatTagsGetText and
				// the text branch have already advanced the parser.
				tagName = in_xpp.getName();
				eventType = in_xpp.getEventType();

			}
		}
		catch (IOException e)
		{
			// A read failure is swallowed, so parseResponse still sets m_bevent and builds from
			// whatever fields were filled.
			e.printStackTrace();
		}
	}
	
	private DoorEvent buildDoorEvent()
	{
		DoorEvent newDoorEvent = null;
		if (m_bevent)
		{
			int offset = 0;
			
			// The abbreviation is kept only with a parsable offset: "-300" with "EST" gives offset
			// -300, while a missing offset or "abc" drops "EST" and uses null and 0.
			if (m_timezoneOffset == null)
			{
				m_timezoneAbbr = null;
			}
			else
			{
				try
				{
					offset = Integer.parseInt(m_timezoneOffset);
				}
				catch (NumberFormatException e)
				{
					m_timezoneAbbr = null;
					offset = 0;
				}
			}
			
			if (m_timezoneAbbr != null)
			{
				newDoorEvent = new DoorEvent(m_entity, m_name, m_timestamp, m_timezoneAbbr, offset, m_details, m_image, m_doorSideGuid);
					
			}
			else
			{
				// without a valid timezone the offset is not used
				newDoorEvent = new DoorEvent(m_entity, m_name, m_timestamp, null, 0, m_details, m_image, m_doorSideGuid);

			}
		}
		else
		{
			// With no doorevent element the event carries only the door, which is null if no door
			// element was found either.
			newDoorEvent = new DoorEvent(m_entity);
		}
		
		return newDoorEvent;
	}

}
