/*
 * Reports a change in player state, as one of the STATE_ codes below, with an optional text
 * detail; dispatch routes it to the listener's handlePlayerStateEvent.
 */
package com.renvovo.mobile.android.lib.application.streaming;

import com.renvovo.mobile.android.lib.framework.streaming.StreamEvent;

public class PlayerStateEvent extends StreamEvent
{
    public final static String EVENT_NAME = "playerstate";

    /**
     * PlayerStateEventHandler stores the first payload byte directly in state, so these codes are
     * compared with raw byte values.
     */
    public static final int STATE_STARTING = 0;
    public static final int STATE_CONNECTED_WAITING_FOR_VIDEO = 1;
    public static final int STATE_STREAMING = 2;
    public static final int STATE_CLOSED = 3;
    public static final int STATE_ERROR = 4;
    public static final int STATE_NO_VIDEO_SEQUENCE_AVAILABLE = 5;
    public static final int STATE_BUFFERING = 6;
    public static final int STATE_ENDREACHED = 7;

    public final int state;
    /**
     * Free-form detail read from the payload and passed unchanged to the UI callback.
     */
    public final String extraInfo;

    public PlayerStateEvent(StreamEvent streamEvent, int state, String extraInfo)
    {
        super(streamEvent);

        this.state = state;
        this.extraInfo = extraInfo;
    }

    @Override
    public void dispatch(VideoStreamListener listener)
    {
        listener.handlePlayerStateEvent(this);
    }
}
