/*
 * Streams video from one camera. The endpoint is chosen from the listener's type and, for MJPEG,
 * from the server version. An optional playback time turns a live request into one that starts at
 * that UTC moment. After the base response handling, the value of a Mobile-Server header is passed
 * to the listener as its server id.
 */
package com.renvovo.mobile.android.lib.application.rest;

import com.renvovo.mobile.android.lib.application.ServerConfigurationManager;
import com.renvovo.mobile.android.lib.application.Session;
import com.renvovo.mobile.android.lib.application.streaming.H264StreamListener;
import com.renvovo.mobile.android.lib.application.streaming.HlsStreamListener;
import com.renvovo.mobile.android.lib.application.streaming.MjpegStreamListener;
import com.renvovo.mobile.android.lib.application.streaming.VideoStreamListener;
import com.renvovo.mobile.android.lib.framework.rest.RestException;
import com.renvovo.mobile.android.lib.framework.streaming.GenericEventStreamReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class StreamVideoCommand extends StreamCommand {

    /**
     * Null means live video; only the second constructor sets this field.
     */
    private Date m_utcPlaybackTime = null;

    public StreamVideoCommand(
            Session session,
            String guid,
            VideoStreamListener listener) {

        super(session, guid, listener);
    }

    public StreamVideoCommand(
            Session session,
            String guid,
            Date utcPlaybackTime,
            VideoStreamListener listener) {

        super(session, guid, listener);
        this.m_utcPlaybackTime = utcPlaybackTime;
    }

    @Override
    public String getRestPath() {

        String playbackStartTime = null;
        if (this.m_utcPlaybackTime != null) {
            // The value has seconds precision and the time zone is fixed to UTC. No zone suffix is
            // written into the value.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            playbackStartTime = sdf.format(m_utcPlaybackTime);
        }

        // The first matching instanceof branch wins, so a listener of more than one of these types
        // takes the earliest branch. A start parameter is added only when a playback time was
        // given.
        if (listener instanceof H264StreamListener) {
            if (playbackStartTime != null) {
                return "/Cameras/" + this.guid + "/Stream/h264?start=" + playbackStartTime + "&version=1";
            } else {
                return "/Cameras/" + this.guid + "/Stream/h264?version=1";
            }
        } else if (listener instanceof HlsStreamListener) {
            if (playbackStartTime != null) {
                return "/Cameras/" + this.guid + "/Stream/h264?start=" + playbackStartTime + "&version=2&protocol=hls";
            } else {
                return "/Cameras/" + this.guid + "/Stream/h264?version=2&protocol=hls";
            }
        } else if (listener instanceof MjpegStreamListener) {

            //Version 3.2 or later
            if (ServerConfigurationManager.getCurrent().versionGreaterOrEqualTo(3, 2)) {
                if (playbackStartTime != null) {
                    return "/Cameras/" + this.guid + "/Stream/mjpeg?start=" + playbackStartTime + "&version=2";
                } else {
                    return "/Cameras/" + this.guid + "/Stream/mjpeg?version=2";
                }
            } else {
                return "/Cameras/" + this.guid + "/LiveStream";
            }
        }

        // Any other VideoStreamListener also gets the live path, and the playback time is ignored.
        return "/Cameras/" + this.guid + "/LiveStream";
    }

    @Override
    protected GenericEventStreamReceiver handleResponse(HttpResponse response) throws RestException {
        // The base checks run first, so the header scan happens only on a response that passed
        // them.
        GenericEventStreamReceiver streamReceiver = super.handleResponse(response);

        for (Header h : response.getAllHeaders()) {
            // Only the first Mobile-Server header is used. The cast below holds because both
            // constructors accept only a VideoStreamListener.
            if (h.getName().equals("Mobile-Server")) {
                ((VideoStreamListener) listener).setServerId(h.getValue());
                break;
            }
        }
        return streamReceiver;
    }
}
