package com.renvovo.mobile.android.lib;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * Holds custom permission names declared for this package; regenerated on every build.
     */
    public static final class permission {
        /**
         * Permission to use C2DM
         */
        public static final String C2D_MESSAGE="com.renvovo.mobile.android.lib.permission.C2D_MESSAGE";
    }
}
