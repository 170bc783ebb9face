package com.renvovo.mobile.android.lib.xml.entity;

import com.renvovo.mobile.android.lib.entity.Entity;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Singleton class responsible for parsing entities from their XML structure to
 * their corresponding java classes.
 * 
 */
public class EntityXMLPuller {
	
	private static EntityXMLPuller instance = null;

	public static EntityXMLPuller getInstance() {
		if (instance == null) {
			instance = new EntityXMLPuller();
		}
		return instance;
	}

	/**
	 * Reads the total attribute of the first start tag whose name equals containingTag exactly.
	 */
	public int getTotalEntities(String xml, String containingTag)
			throws XmlPullParserException, IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();

		xpp.setInput(new StringReader(xml));

		int eventType = xpp.getEventType();

		String total = null;
		// Loop getting the current tag until it matches containingTag.
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.END_DOCUMENT:
			case XmlPullParser.TEXT:
				break;
			case XmlPullParser.START_TAG:
				String name = xpp.getName();
				// Found containingTag. Get total attribute value and break
				// loop.
				if (name.equals(containingTag)) {
					total = xpp.getAttributeValue("", "total");
					// Forcing END_DOCUMENT and continuing ends the loop without another next().
					eventType = XmlPullParser.END_DOCUMENT;
					continue;
				}
			}
			eventType = xpp.next();
		}
		// A missing tag or attribute leaves total null, and parseInt then throws
		// NumberFormatException. Negative values are rejected the same way.
		int result = Integer.parseInt(total);
		if (result < 0) {
			throw new NumberFormatException("Total cannot be a negative number");
		}
		return result;
	}

	public List<Entity> parseEntities(String xml)
			throws XmlPullParserException, IOException {
		List<Entity> entities = new ArrayList<Entity>();
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();

		xpp.setInput(new StringReader(xml));

		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
			case XmlPullParser.END_DOCUMENT:
			case XmlPullParser.TEXT:
				break;
			case XmlPullParser.START_TAG:
				// Tags that are not entity types return null, and the loop then steps into their
				// children. After an entity, the parser sits on its end tag, so next() moves past
				// it.
				Entity entity = pullEntity(xpp);
				if (entity != null) {
					entities.add(entity);
				}
				break;
			}
			eventType = xpp.next();
		}

		return entities;
	}

	/**
	 * Handles the given XmlPullParser to extract entity information. The parser
	 * must be at a start tag event type. If not, the method will throw a
	 * RuntimeException.
	 * 
	 * All the attributes that are specified by the EntityXMLHandler of the
	 * entity type would be added to the entity.
	 * 
	 * Only Text children of the entity defined by the EntityXMLHandler will be
	 * added as attributes of the entity.
	 * 
	 * The entity children that are not handled by the EntityXMLHandler would be
	 * parsed until their corresponding end tag and eaten.
	 * 
	 * @param xpp
	 *            XmlPullParser used to parse the xml. Must be at a START_TAG
	 *            eventType.
	 * @return The entity created, filled with the information that could be
	 *         extracted. If the entity type could not be identified, null is
	 *         returned.
	 * @throws XmlPullParserException
	 *             Exception thrown by XmlPullParser when an error occur parsing
	 *             the text.
	 */
	public Entity pullEntity(XmlPullParser xpp) throws XmlPullParserException {
		Entity entity = null;
		String name = xpp.getName();
		Integer type = Entity.getEntityType(name);
		// No entity is built, and the parser is left on this start tag.
		if (type == null) {
			// Unknown type, no entity is built

		} else {
			EntityXMLHandler handler = EntityXMLHandler
					.getXMLHandler(type);
			// The lookup ignores case. guid is null when the attribute is absent.
			String guid = getAttribute(xpp, "guid");
			entity = handler.buildEntity(guid);

			// ----------------------------------------------------------
			// Add all the attributes listed by the handler
			// ---------------------------------------------------------
			Set<String> attributes = handler.getAttributes();
			for (String attrname : attributes) {
				String attrval = getAttribute(xpp, attrname);
				if (attrval != null) {
					entity.setAttribute(attrname, attrval);
				}
			}

			Set<String> textChildren = handler.getTextChildren();
			Set<String> entityChildren = handler
					.getEntityListChildren();
			Set<String> specialChildren = handler.getSpecialChildren();

			try {
				// -------------------------------------
				// Go to the next tag to get children tags
				// until the end tag of the entity is reached
				// ------------------------------------
				int event = xpp.next();
				String tag = xpp.getName();

				// Stops at the first event whose name matches the entity tag ignoring case,
				// normally its end tag. END_DOCUMENT also stops the loop on truncated input.
				while (!(tag != null && tag.equalsIgnoreCase(name))
						&& event != XmlPullParser.END_DOCUMENT) {
					if (event == XmlPullParser.START_TAG) {
						// Checked in order: text, entity list, special. A name in more than one
						// set goes to the first that holds it.
						if (textChildren.contains(tag)) {
							String childval = eatTagsGetText(xpp, false);
							entity.setAttribute(tag, childval);
						} else if (entityChildren.contains(tag)) {
							List<Entity> entities = getChildEntities(xpp);
							entity.setChild(tag, entities);
						} else if (specialChildren.contains(tag)) {
							handler.pullSpecialChild(xpp, entity);
						} else {
							// -----------------------------------
							// else, eat all the tags, doesn't mean anything to
							// me
							// ------------------------------------
							eatTagsGetText(xpp, false);
						}
					} else if (event == XmlPullParser.TEXT) {
						// ignore the white space between tags
						xpp.next();
					} else
						throw new IllegalStateException(
								"Should be start tag; is "
										+ XmlPullParser.TYPES[event]
										+ " of name " + xpp.getName());

					// Every branch has already advanced the parser, so the state is read again
					// instead of calling next().
					tag = xpp.getName();
					event = xpp.getEventType();
				}
			} catch (IOException e) {
				// The IOException is only printed, and the partly filled entity is still returned.
				e.printStackTrace();
			}
		}

		return entity;
	}

	private String getAttribute(XmlPullParser xpp, String attrname)
			throws XmlPullParserException {
		if (xpp.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException(
					"Xml parser not positioned on a start tag: " + xpp.getName());
		}
		int attrcount = xpp.getAttributeCount();
		if (attrcount != -1) {
			for (int i = 0; i < attrcount; i++) {
				// Names are compared ignoring case, and the first match wins.
				if (xpp.getAttributeName(i).equalsIgnoreCase(attrname)) {
					return xpp.getAttributeValue(i);
				}
			}
		}

		return null;
	}

	/**
	 * While the XmlPullParser is at a start tag, eat the tag and seek to the
	 * corresponding end tag. Will eat all start tags in between until the
	 * corresponding end tag is reached. If recursive is set to true, the method
	 * would be called recursively on every start tag in between, otherwise,
	 * they are eaten without processing. The tags are eaten without processing
	 * the text per default.
	 * 
	 * Caution: This method might not reach an end tag if the XML is malformed.
	 * This would cause an Exception.
	 * 
	 * @param xpp
	 *            XmlPullParser used to parse the xml. Must be at a START_TAG
	 *            eventType.
	 * @param recursive
	 *            If true, the method would call itself recursively on every sub
	 *            tags and concatenate their processed texts.
	 * @return Returns the text contained in the tag. Text of nested tags are
	 *         ignored, unless the recursive flag is set to true. In that case,
	 *         the texts of the sub-tags are concatenated to the one of the
	 *         parent tag.
	 * @throws XmlPullParserException
	 *             Thrown when there is a malformed XML that causes an inability
	 *             to detect an end tag.
	 * @throws IOException
	 *             Thrown by the xpp to signal an exception while reading the
	 *             text in the XML file.
	 */
	public String eatTagsGetText(XmlPullParser xpp, boolean recursive)
			throws XmlPullParserException, IOException {
		// Stays null when no text event directly follows the start tag, as for an empty element.
		String toReturn = null;
		int eventType = xpp.getEventType();
		if (eventType != XmlPullParser.START_TAG) {
			throw new IllegalStateException(
					"Xml parser not positioned on a start tag: " + xpp.getName());
		}

		// Read the text
		eventType = xpp.next();
		if (eventType == XmlPullParser.TEXT) {
			// Only this first text event is kept. Text that follows a nested tag is not returned.
			toReturn = xpp.getText();
		}

		// Read end tag. A nested tag is eaten whole, which leaves the parser on the event after it.
		while (eventType != XmlPullParser.END_TAG) {
			if (eventType == XmlPullParser.START_TAG) {
				if (recursive) {
					toReturn += ";" + eatTagsGetText(xpp, true);
				} else {
					// Eat all tags
					eatTagsGetText(xpp, false);
				}
				eventType = xpp.getEventType();
			} else {
				eventType = xpp.next();
			}
		}

		// Eat the end tag
		xpp.next();

		return toReturn;
	}

	/**
	 * On the first pass, the list tag itself goes to pullEntity. A list name that is not an entity
	 * type returns null, and the parser steps into the children.
	 */
	private List<Entity> getChildEntities(XmlPullParser xpp)
			throws XmlPullParserException, IOException {

		List<Entity> entities = new ArrayList<Entity>();
		int event = xpp.getEventType();

		if (event != XmlPullParser.START_TAG) {
			throw new IllegalStateException(
					"Xml parser not positioned on a start tag: " + xpp.getName());
		}

		// ----------------------------------------
		// The first tag is the list tag (e.g. "attachedentities") so we record
		// its name and we will use it to find the last end tag
		// -------------------------------------------
		String fatherName = xpp.getName();

		// --------------------------
		// While we have not reached the end tag of the list
		// --------------------------
		while (!(event == XmlPullParser.END_TAG && xpp.getName()
				.equalsIgnoreCase(fatherName))) {
			// ------------------------
			// get an entity
			// ------------------------
			if (event == XmlPullParser.START_TAG) {
				Entity entity = pullEntity(xpp);
				if (entity != null) {
					entities.add(entity);
				} else {
					// Stepping over just this start tag lets its children still be tried as
					// entities.
					xpp.next();
				}

			} else {
				xpp.next();
			}

			event = xpp.getEventType();
		}

		// Moves past the list end tag to the next start or end tag, skipping whitespace.
		// XmlPullParser throws if other text comes first.
		xpp.nextTag();

		return entities;
	}

}
