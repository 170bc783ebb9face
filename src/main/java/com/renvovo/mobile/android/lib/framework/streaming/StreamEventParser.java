package com.renvovo.mobile.android.lib.framework.streaming;

import com.renvovo.mobile.android.lib.application.streaming.CameraInfoEventHandler;
import com.renvovo.mobile.android.lib.application.streaming.ClosingEventHandler;
import com.renvovo.mobile.android.lib.application.streaming.H264FrameDateEventHandler;
import com.renvovo.mobile.android.lib.application.streaming.H264FrameEventHandler;
import com.renvovo.mobile.android.lib.application.streaming.HlsPlaylistEventHandler;
import com.renvovo.mobile.android.lib.application.streaming.InstanceIdEventHandler;
import com.renvovo.mobile.android.lib.application.streaming.KeepAliveEventHandler;
import com.renvovo.mobile.android.lib.application.streaming.MjpegFrameEventHandler;
import com.renvovo.mobile.android.lib.application.streaming.MjpegFrameTimestampEventHandler;
import com.renvovo.mobile.android.lib.application.streaming.PlayerStateEventHandler;
import com.renvovo.mobile.android.lib.application.streaming.ServerIdEventHandler;
import com.renvovo.mobile.android.lib.application.streaming.VideoBlockedEventHandler;
import com.renvovo.mobile.android.lib.application.streaming.VideoSequenceSkippedEventHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Class for parsing an incoming event from an HTTP stream.
 */
public class StreamEventParser {
	private static Map<String, StreamEventHandler> eventHandlers = new HashMap<String, StreamEventHandler>();
	
	static {
		// these names are needed in order to properly keep track of which handler is linked
		// to which event
		eventHandlers.put("closing", new ClosingEventHandler());
		eventHandlers.put("h264framedate", new H264FrameDateEventHandler());
		eventHandlers.put("h264frame", new H264FrameEventHandler());
		eventHandlers.put("hlsPlaylist", new HlsPlaylistEventHandler());
		eventHandlers.put("instanceid", new InstanceIdEventHandler());
		eventHandlers.put("keepalive", new KeepAliveEventHandler());
		eventHandlers.put("mjpegframe", new MjpegFrameEventHandler());
		eventHandlers.put("mjpegtimestring", new MjpegFrameTimestampEventHandler());
		eventHandlers.put("playerstate", new PlayerStateEventHandler());
		eventHandlers.put("serverid", new ServerIdEventHandler());
		eventHandlers.put("camerainfo", new CameraInfoEventHandler());
		eventHandlers.put("videoblocked", new VideoBlockedEventHandler());
		eventHandlers.put("videosequenceskipped", new VideoSequenceSkippedEventHandler());
	}
	
	/**
	 * Given a stream event, process it depending on whether it is handled by XML or binary formats
	 * @param event
	 * @return the processed stream event
	 */
	public static StreamEvent process(StreamEvent event) {
		return event.eventType != null ? processAsBinary(event) : processAsXml(event);
	}
	
	/**
	 * Process an event which is handled by a binary handler
	 * @param event
	 * @return the processed stream event
	 */
	private static StreamEvent processAsBinary(StreamEvent event) {
		StreamEventHandler handler = eventHandlers.get(event.eventType);
		// if the event does not have a handler then just return it
		return handler != null ? handler.process(event) : processAsRawData(event);
	}
	
	/**
	 * Process an event which is handled by an XML handler
	 * @param event
	 * @return the processed stream event
	 */
	private static StreamEvent processAsXml(StreamEvent event) {
		// add this when something needs it
		return processAsRawData(event);
	}
	
	private static StreamEvent processAsRawData(StreamEvent event) {
		return event;
	}
}
