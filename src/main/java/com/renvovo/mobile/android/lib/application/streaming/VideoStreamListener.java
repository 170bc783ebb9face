package com.renvovo.mobile.android.lib.application.streaming;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.renvovo.mobile.android.lib.SCMApplication;
import com.renvovo.mobile.android.lib.activity.CameraVideoPage;
import com.renvovo.mobile.android.lib.application.rest.ptz.PTZCenterToCommand;
import com.renvovo.mobile.android.lib.application.rest.ptz.PTZPanTiltCommand;
import com.renvovo.mobile.android.lib.application.rest.ptz.PTZZoomCommand;
import com.renvovo.mobile.android.lib.entity.Camera;
import com.renvovo.mobile.android.lib.framework.rest.RestException;
import com.renvovo.mobile.android.lib.framework.streaming.HttpStreamingConnectionListener;
import com.renvovo.mobile.android.lib.framework.streaming.StreamEvent;
import com.renvovo.mobile.android.lib.framework.streaming.StreamEventParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Abstract base class.
 * Define some useful properties for the UI.
 *
 */
public abstract class VideoStreamListener implements HttpStreamingConnectionListener
{
	// Helper class to track the time information.
	// Used for timestamp overlay display.
	public class LastTimeStampReceived
	{
		private long m_lastGmtTimeStamp = -1;						// Last timestamp received.
		private int m_lastUtcOffset = -1;							// UTC offset used to calculate timestamp on site
																	// from the last timestamp received.
		private String m_lastTimeZoneAbreviation = null;			// Timezone abreviation to use to display the
																	// timezone information.
		
		public LastTimeStampReceived()
		{
			m_lastGmtTimeStamp = -1;
			m_lastUtcOffset = -1;
			m_lastTimeZoneAbreviation = null;
		}
		/**
		 * Copy Constructor
		 */
		public LastTimeStampReceived( LastTimeStampReceived that )
		{
			m_lastGmtTimeStamp = that.m_lastGmtTimeStamp;
			m_lastUtcOffset = that.m_lastUtcOffset;
			m_lastTimeZoneAbreviation = that.m_lastTimeZoneAbreviation;
		}
		/**
		 * Is all the information available to compute the date and timestamp on site ?
		 */
		public boolean IsComplete()
		{
			// All three parts are needed, and an empty abbreviation counts as missing, the same as
			// in UpdateValues().
			return (-1 != m_lastGmtTimeStamp)
					&& 		(-1 != m_lastUtcOffset)
					&&		(null != m_lastTimeZoneAbreviation)
					&& !"".equals(m_lastTimeZoneAbreviation);
		}
		/**
		 * Get the last known timestamp (GMT)
		 */
		public long GetTimeStamp(){
			return m_lastGmtTimeStamp;
		}
		/**
		 * Get the last known UTC offset.
		 * @return Number of minutes of difference between UTC Time and the Time on site.
		 */
		public int GetUtcOffset(){
			return m_lastUtcOffset;
		}
		/**
		 * Get the last known timezone abreviation.
		 */
		public String GetTimeZoneAbreviation(){
			return m_lastTimeZoneAbreviation;
		}
		/**
		 * Used internally to copy the received value into the time tracking object.
		 * @param gmtTimeStamp The GMT timestamp to copy. Will be validated (if -1, not copied)
		 * @param utcOffset UTC Offset in minutes. Will be validated.
		 * @param timeZoneAbreviation Timezone abreviation. Will be validated.
		 */
		public void UpdateValues(long gmtTimeStamp, int utcOffset, String timeZoneAbreviation)
		{
			// Copy to object member if value is different than default (validated).
			if( -1 != gmtTimeStamp )
			{
				// -1 and null/empty mean "not provided". A partial update keeps the earlier values
				// of the other fields, and a real value of -1 is never stored.
				m_lastGmtTimeStamp = gmtTimeStamp;
			}
			if( -1 !=  utcOffset )
			{
				m_lastUtcOffset = utcOffset;
			}
			if( null != timeZoneAbreviation && !"".equals(timeZoneAbreviation) )
			{
				m_lastTimeZoneAbreviation = timeZoneAbreviation;
			}
		}
		/**
		 * Method to get the timezone+local date+local time.
		 * Computed from timestamp + utcOffset + timezoneAbreviation.
		 */
		public String GetFormatedDateTimeString()
		{
			// Get the date on site from the last timestamp received.
			TimeZone gmtTimeZone = TimeZone.getTimeZone( "GMT" );
			Calendar gmtCalendar = Calendar.getInstance( gmtTimeZone );
			// Convert GMT timestamp to the "timestamp on site"
			gmtCalendar.setTimeInMillis( GetTimeStamp() );
			// The offset is added to the instant itself and the result is then formatted in GMT,
			// so the shifted clock reads as site time. For example, 15:00 GMT with an offset of
			// -300 minutes displays as 10:00.
			gmtCalendar.add( Calendar.MINUTE, GetUtcOffset() );
			// Get the appropriate date format
			DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(mView.getContext());
			// Make sure the appropriate timezone is set.
			dateFormat.setTimeZone(gmtTimeZone);
			// Use the format object to format the date as requested.
			String dateString = dateFormat.format(gmtCalendar.getTime());
			
		    // String date_time_format is set by android system.
		    // It contains "12" or "24".
		    String date_time_format = Settings.System.getString(mView.getContext().getContentResolver(), Settings.System.TIME_12_24);
		    // A missing setting (null) and the value "12" select the 12-hour clock. Any other
		    // value selects 24-hour display.
		    boolean is24HourView = date_time_format != null && !date_time_format.equals("12") ? true : false;
		    SimpleDateFormat sdf;
		    if( is24HourView )
		    {
		    	sdf = new SimpleDateFormat("HH:mm:ss");
		    }
		    else
		    {
		    	sdf = new SimpleDateFormat("hh:mm:ss a");
		    }
		    
			// This must stay GMT like the date format. With the device's own zone, the time
			// already shifted by the site offset would be shifted a second time.
			sdf.setTimeZone(gmtTimeZone);
			String timeString = sdf.format(gmtCalendar.getTime());

			return dateString + " " + timeString + " (" + GetTimeZoneAbreviation() + ")";
		}
	}

	private static final String DEFAULT_SNAPSHOT_SAVE_PATH = "/DCIM/SecurityCenterMobile/";
	// For logs
	private static final String TAG = "VideoStreamListener";
	// Track the time stamps received.
	private LastTimeStampReceived m_lastTimeStampReceived = new LastTimeStampReceived();
	/**
	 * Returns a copy of the last time stamp values received.
	 * Function thread safe. The copy is tread safe and can be accessed without synchronization mechanism.
	 */
	public LastTimeStampReceived GetLastTimeStampReceived()
	{
		// The copy is taken under the same lock as UpdateLastTimeStampValues(), so the caller
		// never sees a timestamp from one update with an offset from another.
		synchronized (m_lastTimeStampReceived)
		{
			return new LastTimeStampReceived( m_lastTimeStampReceived );
		}
	}
	/**
	 * Used internally to copy the received value into the time tracking object.
	 * The copy and verification is synchronized appropriately so it is thread safe.
	 * @param gmtTimeStamp The GMT timestamp to copy. Will be validated (if -1, not copied)
	 * @param utcOffset UTC Offset in minutes. Will be validated.
	 * @param timeZoneAbreviation Timezone abreviation. Will be validated.
	 */
	public void UpdateLastTimeStampValues(long gmtTimeStamp, int utcOffset, String timeZoneAbreviation)
	{
		synchronized (m_lastTimeStampReceived)
		{
			m_lastTimeStampReceived.UpdateValues( gmtTimeStamp, utcOffset, timeZoneAbreviation);
		}
	}
	
	// For end of stream.
	private Object endLock = new Object();
	private boolean cancelled = false;
	private boolean streamEnded = false;
	
	public void cancel()
	{
		// Actually cancel only if the streaming did not end.
		if (actuallyOnStreamEnded())
		{
			// cancelled becomes true only if this call is the one that ended the stream. A cancel
			// after a timeout leaves it false, and a cancel before one stops onTimeout from being
			// posted.
			cancelled = true;
			Log.d(TAG, "On stream cancelled");
		}
	}

	public boolean isCancelled()
	{
		return cancelled;
	}

	public boolean isStreamEnded()
	{
		return streamEnded;
	}
	
	/**
	 * Method to suspend this object while waiting for server communication.
	 */
	public void suspendWhileContactingServer()
	{
		// Do nothing by default.
	}
	
	// Internally used to protect the object against many UI thread from calling it at once.
	private boolean actuallyOnStreamEnded()
	{
		boolean result = true;
		// This is a test-and-set under endLock: only the first caller of cancel() or
		// onStreamEnded() gets true. Every later call gets false.
		synchronized (endLock)
		{
			if (streamEnded)
			{
				// Stream was allready ended on previous call, return false.
				result = false;
			}
			else
			{
				// First time this is called, change state to ended.
				streamEnded = true;
			}
		}
		return result;
	}
	

	protected final Camera mCamera;
	protected final ImageView mView;
	protected final CameraVideoPage.UICallbacks mUICallbacks;
	
	/**
	 * Constructor.
	 * @param camera The camera used for the video stream (required at PTZ request time)
	 * @param ptzCenterOnClickSupported Tells if the ptz app recommends to try center on click supported.
	 * @param view See mView
	 * @param uiCallbacks See mUICallbacks
	 */
	public VideoStreamListener(Camera camera, boolean ptzCenterOnClickSupported, ImageView view, CameraVideoPage.UICallbacks uiCallbacks)
	{
		mCamera = camera;
		mView = view;
		mUICallbacks = uiCallbacks;
		// The listener is built even for non-PTZ cameras, so view must never be null. It is only
		// attached when the camera is PTZ-capable.
		m_touchListener = new PTZTouchListener(ptzCenterOnClickSupported, view.getContext().getResources().getDisplayMetrics().xdpi, view.getContext().getResources().getDisplayMetrics().ydpi);
		if( null != camera && camera.isPtz() )
		{
			view.setOnTouchListener(m_touchListener);
		}
	}
	
	/**
	 * Bitmap to use for the snapshot.
	 */
	protected abstract Bitmap getImage();

	public abstract int getImageWidth();

	public abstract int getImageHeight();
	
	// Level 1
	public void onDataReceived(StreamEvent event)
	{
		if (event != null)
		{
			// Null events are dropped before parsing.
			StreamEventParser.process(event).dispatch(this);
		}
	}

	public void onStreamEnded()
	{
		// Call back onTimeout if not already done.
		if (actuallyOnStreamEnded())
		{
			// The timeout callback is posted to the UI handler at most once per listener, because
			// actuallyOnStreamEnded() succeeds only once.
			mUICallbacks.handler.post(mUICallbacks.onTimeout);
			Log.d(TAG, "On stream ended");
		}
	}

	@Override
	public int getCheckInterval()
	{
		// If nothing is received within 15s, the stream is considered ended.
		return 15000;
	}

	@Override
	public void onNotReceiving()
	{
		// No data received since getCheckInterval() milliseconds, consider that the stream ended.
		onStreamEnded();
	}

	// Level 2
	public void handleStreamEvent(StreamEvent event)
	{
	}


	// Level 3
	public void handleClosingEvent(ClosingEvent event)
	{
		Log.d(TAG, "ClosingEvent received");
		onStreamEnded();
	}

	public void handleH264FrameDateEvent(H264FrameDateEvent event)
	{
		Log.d(TAG, "FrameDateEvent received: " + event.getPresentationTimestamp() + ", " + event.getFrameTimestamp());
	}
	public void handleH264FrameEvent(H264FrameEvent event)
	{
	}
	public void handleHlsPlaylistEvent(HlsPlaylistEvent event)
	{
		Log.d(TAG, "Playlist received: " + event.playlistUrl);
	}

	public void handleInstanceIdEvent(InstanceIdEvent event)
	{
		mInstanceId = event.instanceId;
		Log.d(TAG, "InstanceIdEvent received: " + mInstanceId);
	}
	
	// Server and instance identifiers received from the stream.
	protected String mServerId;
	protected String mInstanceId;
	
	// Timezone based on server instance
	protected String mTimeZoneId;
	protected String mTimeZoneAbbreviation = "";
	/**
	 * This stays null until a CameraInfoEvent arrives, so callers of getUtcOffsetMinutes() must
	 * handle null.
	 */
	protected Integer mUtcOffsetMinutes = null;
	// Last player state received.
	protected int	mPlayerState = PlayerStateEvent.STATE_STARTING;
	// Online state
	// This property is by default false to make sure that we display properly as offline when we first re-enter
	// the video screen.
	protected boolean	mOnline = false;

	public void handleCameraInfoEvent(CameraInfoEvent event)
	{
		Log.d(TAG, "CameraInfoEvent received: "
				+ event.timeZoneId +
				" isOnline: " + (event.isOnline ? "TRUE" : "FALSE"));
		// All camera info fields are overwritten together on each event, even with null values.
		mTimeZoneId = event.timeZoneId;
		mOnline = event.isOnline;
		mUtcOffsetMinutes = event.utcOffsetMinutes;
		mTimeZoneAbbreviation = event.timeZoneAbbreviation;
	}
	
	public void handleKeepAliveEvent(KeepAliveEvent event)
	{
		Log.d(TAG, "KeepAliveEvent received");
	}

	public void handleMjpegFrameEvent(MjpegFrameEvent event)
	{
	}

	public void handleMjpegFrameTimestampEvent(MjpegFrameTimestampEvent event)
	{
		Log.d(TAG, "FrameTimestampEvent received: " + event.timestamp);
	}

	public void handlePlayerStateEvent(PlayerStateEvent event)
	{
		// The state is stored before logging, including values that match no known constant.
		mPlayerState = event.state;
		switch (event.state)
		{
		case PlayerStateEvent.STATE_STARTING:
		{
			Log.d(TAG, "PlayerStateEvent received: STATE_STARTING");
			break;
		}
		case PlayerStateEvent.STATE_CONNECTED_WAITING_FOR_VIDEO:
		{
			Log.d(TAG, "PlayerStateEvent received: STATE_CONNECTED_WAITING_FOR_VIDEO");
			break;
		}
		case PlayerStateEvent.STATE_STREAMING:
		{
			Log.d(TAG, "PlayerStateEvent received: STATE_STREAMING");
			break;
		}
		case PlayerStateEvent.STATE_CLOSED:
		{
			Log.d(TAG, "PlayerStateEvent received: STATE_CLOSED");
			break;
		}
		case PlayerStateEvent.STATE_ERROR:
		{
			Log.d(TAG, "PlayerStateEvent received: STATE_ERROR");
			break;
		}
		case PlayerStateEvent.STATE_NO_VIDEO_SEQUENCE_AVAILABLE:
		{
			Log.d(TAG, "PlayerStateEvent received: STATE_NO_VIDEO_SEQUENCE_AVAILABLE");
			break;
		}
		case PlayerStateEvent.STATE_BUFFERING:
		{
			Log.d(TAG, "PlayerStateEvent received: STATE_BUFFERING");
			break;
		}
		case PlayerStateEvent.STATE_ENDREACHED:
		{
			Log.d(TAG, "PlayerStateEvent received: STATE_ENDREACHED");
			break;
		}
		default:
			Log.d(TAG, "PlayerStateEvent received: ? (" + event.state + ")");
		}
	}
	
	protected void handleStateStarting() { }
	protected void handleStateConnectedWaitingForVideo() { }
	protected void handleStateStreaming() { }
	protected void handleStateClosed() { }
	protected void handleStateError() { }
	protected void handleStateNoVideoSequenceAvailable() { }
	protected void handleStateBuffering() { }

	public void setServerId(String serverId) {mServerId = serverId;}
	public String getServerId() { return mServerId;}
	public String getInstanceId() { return mInstanceId; }
	public String getTimeZoneId() { return mTimeZoneId; }
	public Integer getUtcOffsetMinutes() { return mUtcOffsetMinutes; }
	public String getTimeZoneAbbreviation() { return mTimeZoneAbbreviation; }	
	
	public void handleServerIdEvent(ServerIdEvent event)
	{
		// PTZ commands send mServerId, so they target whichever server the latest ServerIdEvent or
		// setServerId() named.
		mServerId = event.serverId;
		Log.d(TAG, "ServerIdEvent received: " + mServerId);
	}

	public void handleVideoBlockedEvent(VideoBlockedEvent event)
	{
		Log.d(TAG, "VideoBlockedEvent received");
	}

	public void handleVideoSequenceSkippedEvent(VideoSequenceSkippedEvent event)
	{
		Log.d(TAG, "VideoSequenceSkippedEvent received: " + event.isFromSeek);
	}
	
	
	/**
	 * Saves a snapshot of the last frame as a JPEG file in external storage.
	 * This is not necessarily the actual camera image. Could be black screen or camera unreachable info.
	 * @param savePath The directory where to save to snapshot.
	 * @return The path of the saved file, or an empty string if no image is available.
	 * @throws IOException
	 */
	public String saveSnapshot(String savePath) throws IOException
	{
		String filePath = "";
		
		Bitmap snapshot = getImage();
		if (snapshot == null)
		{
			return "";
		}

		Calendar time = Calendar.getInstance();

		final String snaptitle = getSnapshotTitle();
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        // savePath is appended to the storage root as is, so it needs a leading separator, like
        // the default path. Null selects the default.
        File snapshotdir = new File(
        			root +
        			(savePath != null ? savePath : DEFAULT_SNAPSHOT_SAVE_PATH));
        snapshotdir.mkdirs();
        // The name has one-second resolution. A second snapshot in the same second replaces the
        // file, because FileOutputStream truncates it.
        File snapshotFile = new File(snapshotdir, snaptitle + ".jpeg");
        filePath = snapshotFile.getAbsolutePath();
        FileOutputStream fos = new FileOutputStream(snapshotFile);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The whole JPEG, at quality 100, is built in memory before anything is written to the
		// file.
		snapshot.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		try {
			fos.write(bytes.toByteArray());
		} catch (IOException e) {
			// A failed write leaves no partial file behind.
			fos.close();
			snapshotFile.delete();
			throw e;
		}
		fos.close();
		
		return filePath;
	}

	/**
	 * Snapshot file title built from the current local date and time (yyyy-MM-dd HH.mm.ss).
	 */
	protected String getSnapshotTitle()
	{
		Calendar time = Calendar.getInstance();
		// Calendar months are zero-based, hence the +1.
		return time.get(Calendar.YEAR) + "-" + twoDigit(time.get(Calendar.MONTH) + 1) + "-" + twoDigit(time.get(Calendar.DAY_OF_MONTH)) + " "
				+ twoDigit(time.get(Calendar.HOUR_OF_DAY)) + "." + twoDigit(time.get(Calendar.MINUTE)) + "." + twoDigit(time.get(Calendar.SECOND));
	}

	private String twoDigit(int value)
	{
		// This pads only single-digit values, so 7 becomes "07" and 12 stays "12".
		return value < 10 ? "0" + value : "" + value;
	}

	/**
	 * Creates a 320x240 bitmap with the given text drawn centered on it.
	 */
	protected Bitmap getBitmapWithText(String text)
	{
		// This is a fixed 320x240 RGB_565 canvas, which has no alpha channel.
		Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.RGB_565);
		return getBitmapWithText(text, bitmap);
	}

	/**
	 * Draws the given text centered on the bitmap, wrapping it into several lines if too wide.
	 * @return The bitmap, or null if drawing failed.
	 */
	protected Bitmap getBitmapWithText(String text, Bitmap bitmap)
	{
		try
		{
			int scale = 1;
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.WHITE);
			paint.setTextSize(12);
			paint.setShadowLayer(1.0f, 0.0f, 1.0f, Color.DKGRAY);
			Rect bounds = new Rect();
			paint.getTextBounds(text, 0, text.length(), bounds);
			String[] lines = { text };
			// Text is wrapped only when its measured width exceeds the bitmap. Example: 100
			// characters measuring 500 px on a 320 px bitmap give floor(100*0.64) = 64, then 57
			// characters per line after the 10% margin.
			if (bounds.width() > bitmap.getWidth())
			{
				// Estimate how many characters fit on one line, with a safety margin.
				double widthRatio = (double)bitmap.getWidth() / bounds.width();
				int charsPerLine = (int) Math.floor(text.length() * widthRatio);
				charsPerLine = (int) (charsPerLine * 0.9);
				lines = stringToParagraph(text, charsPerLine);
			}
			// A single line is centered. Wrapped lines start at x = 0, because bounds holds the
			// width of the whole unwrapped text.
			int x = (bitmap.getWidth() - bounds.width()) / 2;
			if (lines.length > 1)
			{
				x = 0;
			}
			int totalTextHeight = lines.length * bounds.height();
			int y = (bitmap.getHeight() - totalTextHeight) / 2;
			// y is a text baseline, and -bounds.top is the text's ascent. Clamping keeps the first
			// line from being cut off at the top when the lines are taller than the bitmap.
			if (y < -bounds.top)
			{
				y = -bounds.top;
			}
			Canvas canvas = new Canvas(bitmap);
			for (String line : lines)
			{
				canvas.drawText(line, x * scale, y * scale, paint);
				y += bounds.height();
			}
		}
		catch (Exception e)
		{
			// Any failure, including the IllegalArgumentException from stringToParagraph() for
			// very narrow bitmaps, yields null instead of a bitmap.
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Splits the text into lines of at most charsPerLine characters, breaking on spaces when possible.
	 */
	private String[] stringToParagraph(String text, int charsPerLine)
	{
		if (charsPerLine < 1)
		{
			throw new IllegalArgumentException("Cannot have less than 1 characters per line. Or do you want an OutOfMemoryError? Nub.");
		}
		List<String> lines = new ArrayList<>();
		// Each paragraph, split on \n or \r\n, is wrapped on its own. Empty paragraphs remain as
		// empty lines.
		String[] splitOnNewline = text.split("\\r?\\n");
		for (String line : splitOnNewline)
		{
			while (line.length() > charsPerLine)
			{
				String subLine = line.substring(0, charsPerLine);
				// The line breaks at the last space within the first charsPerLine characters, and
				// that space is dropped. For example, "ab cd ef" with 5 gives "ab" and "cd ef".
				// Without a space the cut is hard, and every pass shortens the line, so the loop
				// ends.
				int lastWhitespaceIndex = subLine.lastIndexOf(" ");
				if (lastWhitespaceIndex != -1)
				{
					subLine = subLine.substring(0, lastWhitespaceIndex);
					line = line.substring(lastWhitespaceIndex + 1);
				}
				else
				{
					line = line.substring(charsPerLine);
				}
				lines.add(subLine);
			}
			lines.add(line);
		}
		String[] linesArray = new String[lines.size()];
		lines.toArray(linesArray);
		return linesArray;
	}

	/**
	 * Tells whether your VideoStreamListener supports requesting a snapshot or not.
	 * If your VideoStreamListener always returns a snapshot, returns true.
	 * Attention! this method is not supposed to return true if the snapshot is not ready
	 * if we first request 1 snaphsot. but if the snapshot is ready, it returns true.
	 */
	public abstract boolean supportsSnapshot();
	
	private PTZTouchListener m_touchListener;
	private boolean m_ptzActivated = false;

	/**
	 * Must be called to notify this object that end user activated PTZ or not.
	 * @param isActive See brief description.
	 */
	public void SetPtzActivated( boolean isActive )
	{
		// onTouch() reads this flag on every event, so a change takes effect on the next touch.
		m_ptzActivated = isActive;
	}
	
	/**
	 * On-screen handling of PTZ-capable camera touch interactions.
	 */
	private class PTZTouchListener implements View.OnTouchListener
	{
		// The ‘active pointer’ is the one currently moving our object.
		private int activePointer1 = INVALID_POINTER_ID;
		private int activePointer2 = INVALID_POINTER_ID;
		private boolean panTiltMode = false;
		private boolean zoomMode = false;
		private boolean centerMode = false;
		// Time of last command.
		private long lastCommandSent = System.currentTimeMillis();
		// Time interval at which to send commands.
		private static final long COMMAND_TIME_INTERVAL = 333;
		// Initial pan-tilt position of said pointer.
		private float prevX = 0.0f;
		private float prevY = 0.0f;
		private int deltaX = 0;
		private int deltaY = 0;
		// Initial pinch-zoom values
		private float prevDistance = 0.0f;
		private int deltaZ = 0;
		private boolean useCenterOnClick;

		private static final int INVALID_POINTER_ID = -1;
		private static final double ACTION_MOVE_LIMIT = 0.125;
		private int m_xMoveLimitPixels;
	    private int m_yMoveLimitPixels;

		public PTZTouchListener(boolean ptzCenterOnClickSupported, float xDpi, float yDpi)
		{
			useCenterOnClick = ptzCenterOnClickSupported;
			// Compute the ACTION_MOVE limit to decide whether to recognize motions as handled or not.
			m_xMoveLimitPixels = (int) Math.ceil(xDpi *ACTION_MOVE_LIMIT);
			m_yMoveLimitPixels = (int) Math.ceil(yDpi *ACTION_MOVE_LIMIT);
		}

		public boolean onTouch(View v, MotionEvent event)
		{
			boolean handled = true;

			if (m_ptzActivated)
			{//PTZ Activated
				
			    // All events are consumed while PTZ is active so that the following
			    // ACTION_MOVE and ACTION_POINTER_UP events are received.
				
				switch (event.getAction() & MotionEvent.ACTION_MASK)
				{
				case MotionEvent.ACTION_DOWN:
					// Every gesture starts as a tap. A move beyond the limit turns it into
					// pan-tilt, and only one of the two is sent on ACTION_UP.
					centerMode = true;
					panTiltMode = false;
					zoomMode = false;
					prevX = event.getX();
					prevY = event.getY();
					break;

				case MotionEvent.ACTION_MOVE:
					// Motion is ignored until the move limit is exceeded.
					if (Math.abs(event.getX() - prevX) > m_xMoveLimitPixels
					 || Math.abs(event.getY() - prevY) > m_yMoveLimitPixels)
					{
						// Pan-tilt starts only from a plain tap. Once ACTION_POINTER_DOWN has
						// cleared centerMode, later moves send nothing on release.
						if (centerMode)
							panTiltMode = true;
						centerMode = false;
					}
					break;
					
				case MotionEvent.ACTION_UP:
					if (panTiltMode)
					{
						sendPanTilt(event);
					}
					else if (centerMode)
					{
						sendCenterTo(event);
					}
					break;
					
				case MotionEvent.ACTION_CANCEL:
					panTiltMode = false;
					zoomMode = false;
					centerMode = false;
					break;
					
				case MotionEvent.ACTION_POINTER_DOWN:
					// Drag scroll mode aborted
					panTiltMode = false;
					centerMode = false;
					setActivePointers(event);
					break;
					
				case MotionEvent.ACTION_POINTER_UP:
					if (zoomMode)
					{
						// Zoom is sent before setActivePointers() so the distance is measured with
						// the pair that was pinching.
						sendZoom(event);
					}
					setActivePointers(event); // depends on action
					break;
					
				default:
					break;
				}
			}
			else
			{//PTZ Not Activated
				// Returning false lets the view handle touches normally while PTZ is not
				// activated.
				handled = false;
			}
			
			return handled;
		}
		
		private void setActivePointers(MotionEvent event) {
			if ((event.getAction() & MotionEvent.ACTION_MASK) ==
					MotionEvent.ACTION_POINTER_UP) {
				// On ACTION_POINTER_UP the lifting pointer is still included in getPointerCount().
				// Subtracting one gives the number of pointers that stay down.
				int pointerCount = event.getPointerCount() - 1;
				if (pointerCount >= 2) {
					// We're still using 2 pointers, so keep using them
					activePointer1 = event.getPointerId(0);
					activePointer2 = event.getPointerId(1);
					// This distance becomes the 100% reference that sendZoom() compares against.
					prevDistance = getDistance(event);
					zoomMode = true;
				}
				if (pointerCount == 1) {
					// Down to 1 pointer, switch from pinch to drag
					activePointer1 = event.getPointerId(0);
					activePointer2 = INVALID_POINTER_ID;
					prevX = event.getX(activePointer1);
					prevY = event.getY(activePointer1);
					zoomMode = false;
				}
				if (pointerCount == 0) {
					activePointer1 = INVALID_POINTER_ID;
					activePointer2 = INVALID_POINTER_ID;
					zoomMode = false;
				}
			} else {
				int pointerCount = event.getPointerCount();
				if (pointerCount >= 2)  {
					// We're still using 2 pointers, so keep using them
					activePointer1 = event.getPointerId(0);
					activePointer2 = event.getPointerId(1);
					prevDistance = getDistance(event);
					zoomMode = true;
				}
				if (pointerCount == 1) {
					// Down to 1 pointer, switch from zoom to drag
					activePointer1 = event.getPointerId(0);
					activePointer2 = INVALID_POINTER_ID;
					prevX = event.getX(activePointer1);
					prevY = event.getY(activePointer1);
					zoomMode = false;
				}
				if (pointerCount == 0) {
					// No pointers left: no active pointers
					activePointer1 = INVALID_POINTER_ID;
					activePointer2 = INVALID_POINTER_ID;
					zoomMode = false;
				}
			}
		}

		private float getDistance(MotionEvent event) {
			float dist = 0;
			if (activePointer1 != INVALID_POINTER_ID && activePointer2 != INVALID_POINTER_ID) {
				float x = event.getX(activePointer2) - event.getX(activePointer1);
				float y = event.getY(activePointer2) - event.getY(activePointer1);
				dist = (float)Math.sqrt(x*x + y*y);
			}
			return dist;
		}

		private void sendPanTilt(MotionEvent event)
		{
			float xUp = event.getX();
			float yUp = event.getY();
			// Offset wrt. last commanded position.
			deltaX = (int)(prevX-xUp)*160/Math.min(mView.getWidth(),mView.getHeight());
			deltaY = (int)(prevY-yUp)*160/Math.min(mView.getWidth(),mView.getHeight());
			
			// Verify the values are within limits.
			if (deltaX > 100)
			{
				deltaX = 100;
			}
			if (deltaX < -100)
			{
				deltaX = -100;
			}
			if (deltaY > 100)
			{
				deltaY = 100;
			}
			if (deltaY < -100)
			{
				deltaY = -100;
			}

			// No pan-tilt command is sent when isStratocastApp() is true. The deltas are still
			// computed and stored.
			if ( !SCMApplication.isStratocastApp() )
			{
				// Send command
				PTZPanTiltCommand cmd = new PTZPanTiltCommand(SCMApplication.getSession(), mCamera.getGuid(), mServerId, deltaX, deltaY);
				cmd.executeCommandInNewThreadLoseResult(false);
			}
		}
		
		private void sendZoom(MotionEvent event)
		{
			// Compute the distance for the components of the move
			float distance = getDistance(event);
			// Ratio of the current pinch distance to the initial one, in percent.
			float instantZ = (distance)*100/prevDistance;
			// Verify the values are within limits.
			if (instantZ>200)
			{
				instantZ=200;
			}
			
			// The cap keeps deltaZ within -100..100. A zero baseline does not throw in float
			// arithmetic: Infinity is capped to 200, giving 100, while 0/0 gives NaN, which the
			// int cast turns into 0.
			deltaZ = (int) (instantZ - 100);
		
			new PTZZoomCommand(SCMApplication.getSession(), mCamera.getGuid(), mServerId, deltaZ).executeCommandInNewThreadLoseResult(false);
		}
		
		private void sendCenterTo(MotionEvent event)
		{
			if (useCenterOnClick)
			{
				int eventX = (int) event.getX();
				int eventY = (int) event.getY();
				int viewWidth = mView.getWidth();
				int viewHeight = mView.getHeight();
				int imageWidth = getImageWidth();
				int imageHeight = getImageHeight();
				if (imageWidth >= 0 && imageHeight >= 0)
				{
					int xPadding = 0, yPadding = 0;
					// Example: a 1000x500 view showing a 640x480 image. The view ratio 2.0 is at
					// least the image ratio 1.33, so the bars are on the sides: (1000 -
					// 640*500/480)/2 = 166 px each. The usable width becomes 668.
					float viewRatio = (float)viewWidth/viewHeight;
					float imageRatio = (float)imageWidth/imageHeight;
					// By comparing ratios, determine which dimension should contain
					// padding to obtain an effective image view of the real image.
					if (viewRatio >= imageRatio)
						xPadding = shortDimensionPadding(imageWidth, imageHeight, viewWidth, viewHeight);	
					else
						yPadding = shortDimensionPadding(imageHeight, imageWidth, viewHeight, viewWidth);

					// Subtract padding to avoid coordinates out of range (corresponding to borders).
					viewWidth -= 2*xPadding;
					viewHeight -= 2*yPadding;
					eventX -= xPadding;
					eventY -= yPadding;
					// Check still for values out-of-range because a user could click between image and black-bars
					if (eventX < 0)
						eventX = 0;
					// Coordinates are clamped into the displayed image area and sent together with
					// that area's size. A tap on a bar maps to the nearest image edge.
					if (eventX > viewWidth)
						eventX = viewWidth;
					if (eventY < 0)
						eventY = 0;
					if (eventY > viewHeight)
						eventY = viewHeight;

					final PTZCenterToCommand command = new PTZCenterToCommand(SCMApplication.getSession(), mCamera.getGuid(),
							mServerId, eventX, eventY, viewWidth, viewHeight);
					Thread thread = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							// Send parameters
							try
							{
								// The command runs on its own thread so the network call stays off
								// the touch handler. A false result or error code 1000 turns off
								// center-on-click for the rest of this listener's life. After
								// that, taps send nothing.
								Boolean success = command.executeCommand();
								if (!success)
								{
									// The server might not support center to.
									useCenterOnClick = false;
								}
							}
							catch (RestException ex)
							{
								// Error code 1000: center to is not supported by the server.
								if (ex.getErrorCode() == 1000)
								{	
									useCenterOnClick = false;
								}
							}
						}
					});
					thread.start();
				}
			}
		}
		
		private int shortDimensionPadding(int treatedShortDim, int treatedLongDim, int viewShort, int viewLong)
		{
				float treatedPaddedShort = treatedShortDim * (float)viewLong / treatedLongDim;
				float paddingShort = (viewShort-treatedPaddedShort) / 2;
				return (int)paddingShort;
		}
	}
}
