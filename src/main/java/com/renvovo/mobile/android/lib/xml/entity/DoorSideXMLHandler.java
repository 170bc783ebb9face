/*
 * Maps a door side element onto a DoorSide entity whose only extra content is the attachedentities
 * list, which the puller fills with nested entities and the builder writes back with a total
 * count.
 */
package com.renvovo.mobile.android.lib.xml.entity;

import com.renvovo.mobile.android.lib.entity.DoorSide;
import com.renvovo.mobile.android.lib.entity.Entity;

import java.util.Collections;
import java.util.Set;

public class DoorSideXMLHandler extends EntityXMLHandler {
		
		private final static String[] entityChildren = new String[] { "attachedentities" };

		@Override
		public Entity buildEntity(String guid) {
			return new DoorSide(guid);
		}

		@Override
		public Set<String> getEntityListChildren() {
			Set<String> common = super.getEntityListChildren();
			Collections.addAll(common, entityChildren);

			return common;
		}
}
