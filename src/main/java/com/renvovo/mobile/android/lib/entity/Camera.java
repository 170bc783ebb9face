package com.renvovo.mobile.android.lib.entity;

public class Camera extends Entity {
    public static final String IS_PTZ_ATTRIBUTE = "isPtz";
    public static final String IS_GHOST_ATTRIBUTE = "isGhost";

    public static final String STREAMING_TYPES_ATTRIBUTE = "streamingTypes";

    public Camera(String guid) {
        super(Entity.CAMERA, guid);
    }

    /**
     * Reports if the camera is a Pan-Tilt-Zoom camera or a fixed camera.
     *
     * @return True if the camera is a Pan-Tilt-Zoom otherwise false
     */
    public boolean isPtz() {
        final String isPtz = attributes.get(IS_PTZ_ATTRIBUTE);
        // Exact, case-sensitive match on "True". An absent attribute or any other value gives
        // false.
        return BOOLEAN_VALUE_TRUE.equals(isPtz);
    }

    /**
     * Reports if the camera is currently in a ghost location
     *
     * @return True if the camera is in a ghost location otherwise false
     */
    public boolean isGhost() {
        final String isGhost = attributes.get(IS_GHOST_ATTRIBUTE);
        return BOOLEAN_VALUE_TRUE.equals(isGhost);
    }

    public boolean supportsH264() {
        String streamingTypes = attributes.get(STREAMING_TYPES_ATTRIBUTE);
        // Substring test on the raw list, so "h264,mjpeg" supports both codecs. The test is
        // case-sensitive, so "H264" does not match.
        return streamingTypes == null ? false : streamingTypes.contains("h264");
    }

    public boolean supportsMJPEG() {
        String streamingTypes = attributes.get(STREAMING_TYPES_ATTRIBUTE);
        return streamingTypes == null ? false : streamingTypes.contains("mjpeg");
    }
}
