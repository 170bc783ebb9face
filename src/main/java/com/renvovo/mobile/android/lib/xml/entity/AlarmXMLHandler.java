/*
 * Maps an alarm element onto an Alarm entity by naming the XML attributes, text children, entity
 * lists and special children that the generic puller and builder look for, each set being the base
 * handler's set plus alarm names. The only hand-written parsing is for the video child: its
 * defaultMode attribute, and for playback its triggerPlaybackStart, are copied onto the entity
 * before the rest of the element is skipped.
 */
package com.renvovo.mobile.android.lib.xml.entity;

import com.renvovo.mobile.android.lib.entity.Alarm;
import com.renvovo.mobile.android.lib.entity.Entity;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AlarmXMLHandler extends EntityXMLHandler {
	
	private final static String[] attributes = new String[] { "instanceid" };
	private final static String[] textChildren = new String[] { "acknowledgedTime", "triggerEvent", "triggerTime" };
	private final static String[] entityChildren = new String[] { "triggerentity", "attachedentities" };
	private final static String[] specialChildren = new String[] { "video" };

	@Override
	public Entity buildEntity(String guid) {
		return new Alarm(guid);
	}

	@Override
	public Set<String> getAttributes() {
		Set<String> common = super.getAttributes();
		// The base method returns a new set on each call, so adding the alarm names here changes
		// only this returned copy.
		Collections.addAll(common, attributes);

		return common;
	}

	@Override
	public Set<String> getEntityListChildren() {
		Set<String> common = super.getEntityListChildren();
		Collections.addAll(common, entityChildren);

		return common;
	}

	@Override
	public Set<String> getTextChildren() {
		Set<String> common = super.getTextChildren();
		Collections.addAll(common, textChildren);

		return common;
	}

	@Override
	public Set<String> getSpecialChildren() {
		Set<String> common = super.getSpecialChildren();
		Collections.addAll(common, specialChildren);

		return common;
	}

	@Override
	public void pullSpecialChild(XmlPullParser xpp, Entity e)
			throws XmlPullParserException, IOException {
		String name = xpp.getName();

		if (name != null && name.equalsIgnoreCase("video")) {
			// getAttributeCount returns -1 when the parser is not on a start tag, so attributes
			// are read only while still positioned on the video tag.
			if (xpp.getAttributeCount() != -1) {
				String defaultMode = xpp.getAttributeValue(null, "defaultMode");

				if (defaultMode != null) {

					// Playback mode is only kept together with its start time
					if (defaultMode.equalsIgnoreCase("playback")) {
						String triggerPlaybackStart = xpp.getAttributeValue(
								null, "triggerPlaybackStart");

						// For example defaultMode="playback" without triggerPlaybackStart leaves
						// both attributes unset, while defaultMode="live" is stored alone.
						if (triggerPlaybackStart != null) 
						{
							e.setAttribute("defaultMode", defaultMode);
							e.setAttribute("triggerPlaybackStart", triggerPlaybackStart);
						}
					} else 
					{
						e.setAttribute("defaultMode", defaultMode);
					}
				}
			}

			//-----------------------
			// Skip everything up to the end tag of the video element
			//-----------------------
			xpp.next();
			// Text events have no name, so null becomes an empty string to keep the
			// equalsIgnoreCase test from throwing.
			name = xpp.getName();
			if (name == null)
				name = "";

			while (!(name.equalsIgnoreCase("video")
					&& (xpp.getEventType() == XmlPullParser.END_TAG))) {
				xpp.next();
				name = xpp.getName();
				if (name == null)
					name = "";
			}

			// Eat the end tag
			xpp.next();
		}
	}
}
