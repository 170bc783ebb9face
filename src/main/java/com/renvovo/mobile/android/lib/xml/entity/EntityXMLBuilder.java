/*
 * Serializes a list of entities into one UTF-8 XML document under an entities root, using the same
 * per-type handler name sets that drive parsing. Each entity becomes an element named by its type
 * with a guid attribute; its handler decides which entity attributes become XML attributes, which
 * become text child elements and which child lists are written as nested entities, and special
 * children go to the handler's writeSpecialChild.
 */
package com.renvovo.mobile.android.lib.xml.entity;

import android.util.Xml;

import com.renvovo.mobile.android.lib.entity.Entity;

import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class EntityXMLBuilder
{
	private static EntityXMLBuilder instance = null;

	public static EntityXMLBuilder getInstance()
	{
		if (instance == null)
		{
			instance = new EntityXMLBuilder();
		}
		return instance;
	}

	public String writeEntities(List<Entity> entities)
	{
		StringWriter writer = new StringWriter();
		XmlSerializer xser = Xml.newSerializer();
		try
		{
			xser.setOutput(writer);
			xser.startDocument("UTF-8", true);
			xser.startTag("", "entities");

			for (Entity entity : entities)
			{
				writeEntity(xser, entity);
			}

			xser.endTag("", "entities");
			xser.endDocument();
		}
		catch (Exception e)
		{
			// Any serializer failure, including one from nested writeEntity calls, is rethrown
			// unchecked before the writer's contents are returned.
			throw new RuntimeException(e);
		}

		return writer.toString();
	}

	private void writeEntity(XmlSerializer xser, Entity entity) throws Exception
	{
		String type = entity.getTypeAsString();
		EntityXMLHandler handler = EntityXMLHandler.getXMLHandler(Entity.getEntityType(type));
		xser.startTag("", type);
		xser.attribute("", "guid", entity.getGuid());
		// Attributes are written before any child element because an XmlSerializer accepts
		// attribute() only directly after startTag.
		for (String attrname : handler.getAttributes())
		{
			String attrval = entity.getAttribute(attrname);
			if (attrval != null)
			{
				xser.attribute("", attrname, attrval);
			}
		}

		for (String childname : handler.getTextChildren())
		{
			// Text children live in the entity as plain attributes, the same way the puller stores
			// them.
			String childval = entity.getAttribute(childname);
			if (childval != null)
			{
				xser.startTag("", childname);
				xser.text(childval);
				xser.endTag("", childname);
			}
		}

		for (String childname : handler.getEntityListChildren())
		{
			// The cast relies on getChild holding a List<Entity> for each name in
			// getEntityListChildren, as the puller stores it.
			@SuppressWarnings("unchecked")
			List<Entity> childval = (List<Entity>) entity.getChild(childname);
			if (childval != null)
			{
				xser.startTag("", childname);
				// total carries the list size, e.g. three child entities give total="3"; each
				// child is then written recursively with its own handler.
				xser.attribute("", "total", "" + childval.size());
				for(Entity e : childval)
				{
					writeEntity(xser, e);
				}
				xser.endTag("", childname);
			}
		}

		for (String child : handler.getSpecialChildren())
		{
			// The base writeSpecialChild writes nothing, and no handler here overrides it.
			handler.writeSpecialChild(xser, entity, child);
		}

		xser.endTag("", type);
	}

}
