/*
 * Handles entities of unrecognised type by building an UnknownType entity that keeps its guid, the
 * common attributes plus a type attribute, and the base text children; the other two overrides
 * just return the base sets.
 */
package com.renvovo.mobile.android.lib.xml.entity;

import com.renvovo.mobile.android.lib.entity.Entity;
import com.renvovo.mobile.android.lib.entity.UnknownType;

import java.util.Set;

public class UnknownTypeXMLHandler extends EntityXMLHandler {


	@Override
	public Entity buildEntity(String guid) {
		return new UnknownType(guid);
	}

	@Override
	public Set<String> getAttributes() {

		Set<String> common = super.getAttributes();
		common.add("type");
		return common;
	}

	@Override
	public Set<String> getEntityListChildren() {

		return super.getEntityListChildren();
	}

	@Override
	public Set<String> getTextChildren() {
		return super.getTextChildren();
	}

}
