/*
 * Maps an area element onto an Area entity, adding roleType and isFederatedDirectory to the base
 * text children, which are read into entity attributes and written back as child elements.
 */
package com.renvovo.mobile.android.lib.xml.entity;

import com.renvovo.mobile.android.lib.entity.Area;
import com.renvovo.mobile.android.lib.entity.Entity;

import java.util.Collections;
import java.util.Set;

public class AreaXMLHandler extends EntityXMLHandler {
	
	private final static String[] textChildren = new String[] { "roleType", "isFederatedDirectory" };

	@Override
	public Entity buildEntity(String guid) {
		return new Area(guid);
	}

	@Override
	public Set<String> getTextChildren() {
		Set<String> common = super.getTextChildren();
		Collections.addAll(common, textChildren);

		return common;
	}

}
