/*
 * Base of the per-type handlers that tell the puller and builder which names to look for: XML
 * attributes, text children, child entity lists and special children, plus a factory choosing the
 * handler for an entity type code. Each getter returns a new mutable set, so subclasses extend it
 * by adding their own names without affecting other calls. Special children get no-op default
 * hooks for reading and writing.
 */
package com.renvovo.mobile.android.lib.xml.entity;

import com.renvovo.mobile.android.lib.entity.Entity;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public abstract class EntityXMLHandler {
	
	/**
	 * Text children shared by all entity types; several subclasses declare their own private array
	 * of the same name, which hides this one inside them.
	 */
	protected final static String[] textChildren = new String[] { "name", "status", "isSynchronized" };

	public abstract Entity buildEntity(String guid);

	public Set<String> getAttributes() {
		Set<String> attributes = new HashSet<String>();
		// Every entity type accepts this XML attribute.
		attributes.add("androidAppAccountAttribute");

		return attributes;
	}

	public Set<String> getTextChildren() {
		return new HashSet<String>(Arrays.asList(textChildren));
	}

	public Set<String> getEntityListChildren() {
		return new HashSet<String>();
	}

	public Set<String> getSpecialChildren() {
		return new HashSet<String>();
	}

	/**
	 * The puller calls this with the parser on the special child's start tag and reads on from
	 * wherever the parser is left, so overrides consume the child through its end tag, as the
	 * shown overrides do.
	 */
	public void pullSpecialChild(XmlPullParser xpp, Entity e)
			throws XmlPullParserException, IOException {
		return;
	}

	public void writeSpecialChild(XmlSerializer xser, Entity e, String child) {
		return;
	}

	/**
	 * Builds a new handler on each call; any code other than the six listed throws
	 * IllegalArgumentException.
	 */
	public static final EntityXMLHandler getXMLHandler(int type) {
		EntityXMLHandler handler = null;
		switch (type) {
		case Entity.AREA:
			handler = new AreaXMLHandler();
			break;
		case Entity.DOOR:
			handler = new DoorXMLHandler();
			break;
		case Entity.CAMERA:
			handler = new CameraXMLHandler();
			break;
		case Entity.ALARM:
			handler = new AlarmXMLHandler();
			break;
		case Entity.DOOR_SIDE:
			handler = new DoorSideXMLHandler();
			break;
		case Entity.UNKNOWN_TYPE_ENTITY:
			handler = new UnknownTypeXMLHandler();
			break;
		default:
			throw new IllegalArgumentException("Unexpected type " + type
					+ " does not match any Entity type");
		}

		return handler;
	}
}
