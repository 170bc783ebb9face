/*
 * Maps a door element onto a Door entity, with isLocked and isOpen as attributes and
 * maintenanceMode as a text child. The override child is parsed by hand: its locked, startTime and
 * endTime children are collected into a map stored as the entity's override child, and an override
 * attribute marks that one was seen.
 */
package com.renvovo.mobile.android.lib.xml.entity;

import com.renvovo.mobile.android.lib.entity.Door;
import com.renvovo.mobile.android.lib.entity.Entity;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DoorXMLHandler extends EntityXMLHandler {
	
	private final static String[] attributes = new String[] { "isLocked", "isOpen" };
	private final static String[] textChildren = new String[] { "maintenanceMode" };
	private final static String[] specialChildren = new String[] { "override" };
	/**
	 * Children of override that are kept in the map; any other child is stepped past.
	 */
	private final static String[] overrideChildren = new String[] { "locked", "startTime", "endTime" };

	@Override
	public Entity buildEntity(String guid) {
		return new Door(guid);
	}

	@Override
	public Set<String> getAttributes() {
		Set<String> common = super.getAttributes();
		Collections.addAll(common, attributes);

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
		int event = xpp.getEventType();
		String name = xpp.getName();

		if ("override".equals(name)) {
			Set<String> overrideAttrSet = new HashSet<String>();
			Collections.addAll(overrideAttrSet, overrideChildren);

			HashMap<String, String> override = new HashMap<String, String>();

			// The loop ends only on the end tag named override; on the first pass the parser sits
			// on the override start tag itself, which is not in the set and so is stepped over.
			while (!(event == XmlPullParser.END_TAG && xpp.getName().equals(
					"override"))) {
				switch (event) {
				case XmlPullParser.START_TAG:
					if (overrideAttrSet.contains(name)) {
						// eatTagsGetText consumes the child through its end tag and leaves the
						// parser on the following event, so this branch needs no next(); a child
						// without text stores null.
						String value = EntityXMLPuller.getInstance().eatTagsGetText(xpp,
								false);
						override.put(name, value);
					} else
						event = xpp.next();
					break;
				default:
					event = xpp.next();
					break;
				}

				event = xpp.getEventType();
				name = xpp.getName();
			}

			e.setChild("override", override);

			// Set even if none of the three children appeared, so it only records that an override
			// element was present.
			e.setAttribute("override", "True");

			// Eat the end tag
			xpp.next();
		}
	}
}
