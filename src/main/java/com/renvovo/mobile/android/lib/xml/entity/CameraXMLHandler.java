/*
 * Maps a camera element onto a Camera entity: isPtz and isGhost travel as XML attributes of the
 * element and streamingTypes as a text child, each added to a fresh copy of the base names.
 */
package com.renvovo.mobile.android.lib.xml.entity;

import com.renvovo.mobile.android.lib.entity.Camera;
import com.renvovo.mobile.android.lib.entity.Entity;

import java.util.Collections;
import java.util.Set;

public class CameraXMLHandler extends EntityXMLHandler {
	
	private final static String[] attributes = new String[] { "isPtz", "isGhost" };
	private final static String[] textChildren = new String[] { "streamingTypes" };

	@Override
	public Entity buildEntity(String guid) {
		return new Camera(guid);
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
}
