/*
 * Builds the XML body of a PTZ center-and-zoom request for one camera. The POST method, the
 * /Cameras path and the reply check come from PTZCommand, so this class only supplies the payload.
 * The constructors fix a point (x, y), an optional box size and the size of the view the point was
 * measured in. getHttpPostPayload writes the point and box as a zoomrect and the view size as a
 * parentsize, inside action/ptz/centerandzoom.
 */
package com.renvovo.mobile.android.lib.application.rest.ptz;

import android.util.Xml;

import com.renvovo.mobile.android.lib.application.Session;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Execute an PTZ centered to command on an entity via a RESTful API
 */
public class PTZCenterToCommand extends PTZCommand {
	
	/**
	 * No scaling or range check is done here: all six values are sent as given, and viewWidth and
	 * viewHeight go out as the parentsize next to the zoomrect.
	 */
	final private int x;
    final private int y;
    final private int boxWidth;
    final private int boxHeight;
    final private int viewWidth;
    final private int viewHeight;
	
	public PTZCenterToCommand(Session session, String guid, String serverID, int x, int y, int viewWidth, int viewHeight) {
		super(session, guid, serverID);
		this.x = x;
		this.y = y;
		// This form takes no box, so the zoomrect width and height are both sent as 0.
		this.boxWidth = 0;
		this.boxHeight = 0;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
	}
	
	public PTZCenterToCommand(Session session, String guid, String serverID, int x, int y, int boxWidth, int boxHeight, int viewWidth, int viewHeight) {
		super(session, guid, serverID);
		this.x = x;
		this.y = y;
		this.boxWidth = boxWidth;
		this.boxHeight = boxHeight;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
	}

	@Override
	public String getHttpPostPayload() {
	    XmlSerializer serializer = Xml.newSerializer();
	    StringWriter writer = new StringWriter();
	    // Any serializer failure is rethrown unchecked, so a caller gets either the complete
	    // document or an exception, never a partial string.
	    try {
	        serializer.setOutput(writer);
	        serializer.startDocument("UTF-8", true);
	        serializer.startTag("", "action");
	        	serializer.startTag("", "ptz");
		        	serializer.startTag("", "centerandzoom");
			        	serializer.startTag("", "zoomrect");
				        	serializer.startTag("", "x");
				        	serializer.text("" + x);
				        	serializer.endTag("", "x");
		
				        	serializer.startTag("", "y");
				        	serializer.text("" + y);
				        	serializer.endTag("", "y");
		
				        	serializer.startTag("", "width");
				        	serializer.text("" + boxWidth);
				        	serializer.endTag("", "width");
				        	
				        	serializer.startTag("", "height");
				        	serializer.text("" + boxHeight);
				        	serializer.endTag("", "height");
			        	serializer.endTag("", "zoomrect");
			        	
			        	serializer.startTag("", "parentsize");
				        	serializer.startTag("", "width");
				        	serializer.text("" + viewWidth);
				        	serializer.endTag("", "width");
				        	
				        	serializer.startTag("", "height");
				        	serializer.text("" + viewHeight);
				        	serializer.endTag("", "height");
			        	serializer.endTag("", "parentsize");
		        	serializer.endTag("", "centerandzoom");
	        	serializer.endTag("", "ptz");
	        serializer.endTag("", "action");
	        serializer.endDocument();
	    } catch (Exception e) {
	        throw new RuntimeException(e);
	    }

	    return writer.toString();
	}
}
