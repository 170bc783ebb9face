/*
 * An entity of the unknown-type kind, created from a guid alone.
 */
package com.renvovo.mobile.android.lib.entity;

public class UnknownType extends Entity {
    public final static String TYPE_ATTRIBUTE = "type";

    public UnknownType(String guid) {
        super(Entity.UNKNOWN_TYPE_ENTITY, guid);
    }
}
