package com.renvovo.mobile.android.lib.framework.streaming;

import android.util.Log;

import com.renvovo.mobile.android.lib.application.streaming.VideoStreamListener;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.MalformedChunkCodingException;
import org.apache.http.conn.BasicManagedEntity;

/**
 * The StreamReceiver class provides HTTP Multi-Part parsing to support
 * mime-multipart mjpeg stream.
 */
public class GenericEventStreamReceiver {

	private StreamEvent incomingData;

	/** The listener. */
	private volatile HttpStreamingConnectionListener listener = null;

	/** The response. */
	private HttpResponse response = null;

	private Thread receiverThread = null;

	/** The lock for the two ending flags (streamEnded and cancelled). */
	private Object endLock = new Object();

	/** Indicates if the reception of the stream was cancelled. */
	private boolean cancelled = false;

	/** Indicates if the stream is ended, naturally or cancelled. */
	private volatile boolean streamEnded = false;

	/** A thread that regularly checks if the stream is fluid. */
	private Thread activityMonitorThread = null;

	/** How many frames were received so far. */
	private volatile long frameCount = 0;

	/** Name used for debugging, tells whether the listener is a video listener. */
	private String debugName;

	/**
	 * Instantiates a new stream receiver.
	 * 
	 * @param response
	 *            the response
	 * @param listener
	 *            the listener
	 */
	public GenericEventStreamReceiver(HttpResponse response, HttpStreamingConnectionListener listener) {
		this.listener = listener;
		this.response = response;
		this.debugName = listener instanceof VideoStreamListener ? "Video" : "Not video";

		receiverThread = new Thread(new Runnable() {
			public void run() {
				try {
					startReceiving();
				} catch (IOException e) {
					e.printStackTrace();
					// A failed read ends the stream and drops its connection, as the end of the data does.
					endStream();
					try {
						((BasicManagedEntity) response.getEntity()).abortConnection();
					} catch (IOException ignored) {
					}
				}
			}
		});
		receiverThread.start();
		activityMonitorThread = new Thread(new Runnable() {
			public void run() {
				startCheckingThatStillReceiving();
			}
		});
		activityMonitorThread.start();
	}

	/**
	 * Sets a new listener. This is called when we want to reuse a connection
	 * with a new video view (mostly used when playing back streams).
	 * 
	 * @param newListener
	 */
	public void setNewListener(HttpStreamingConnectionListener newListener) {
		// the monitor of the old listener stops once it is replaced, so one is started for a new listener that is checked
		if (newListener.getCheckInterval() >= 0) {
			listener = newListener;
			activityMonitorThread.interrupt();
			activityMonitorThread = new Thread(new Runnable() {
				public void run() {
					startCheckingThatStillReceiving();
				}
			});
			activityMonitorThread.start();
		}
		listener = newListener;
	}

	/**
	 * Returns whether the stream was cancelled.
	 * 
	 * @return True or False
	 */
	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Indicates if the stream is ended, naturally or cancelled. If this is
	 * true, this instance should be disposed.
	 * 
	 * @return True or False
	 */
	public boolean isStreamEnded() {
		return streamEnded;
	}

	/**
	 * Ends the stream and cancels all processing.
	 */
	public void cancel() {
		if (actuallyEndStream()) {
			cancelled = true;
			if (listener instanceof VideoStreamListener) {
				((VideoStreamListener)listener).cancel();
			}
			Log.d("StreamReceiver", "Stream cancelled");
		}
	}

	/** Notifies the listener and cancels all processing. */
	private void endStream() {
		if (actuallyEndStream()) {
			if (listener != null) {
				listener.onStreamEnded();
			}
			Log.d("StreamReceiver", "Stream ended");
		}
	}

	/**
	 * Stops all processing. This must be the only exit point from the processing
	 * threads.
	 * 
	 * @return True if this is the first time this method is called (and this
	 *         can terminate the stream). False if the stream is already ended.
	 */
	private boolean actuallyEndStream() {
		synchronized (endLock) {
			if (streamEnded) {
				return false;
			} else {
				streamEnded = true;
				receiverThread.interrupt();
			}
		}
		return true;
	}

	/**
	 * Method that actually checks if the stream is active and notifies the listener if needed.
	 */
	private void startCheckingThatStillReceiving() {
		long lastFrame = -1;
		// we take a snapshot of the listener so that this loop stops when it is replaced
		HttpStreamingConnectionListener localListener = listener;
		if (localListener.getCheckInterval() < 0) {
			return;
		}
		while (!isStreamEnded() && localListener == listener) {
			try {
				int sleep = localListener.getCheckInterval();
				if (sleep < 0) {
					// in case we are in a loop and that the checkInterval is the one changing
					return;
				}
				Thread.sleep(sleep);
			} catch (InterruptedException e) {
				// On to the next iteration.
				continue;
			}
			if (frameCount == lastFrame) {
				// No frame was received since we last woke up, meaning the stream is malfunctioning.
				if (!isStreamEnded() && localListener == listener) {
					// Stream end requests are ignored if the stream already ended.
					// Also, call the interface only if the onStreamEnded was not called yet.
					localListener.onNotReceiving();
				}
			}
			lastFrame = frameCount;
		}
	}

	/**
	 * Method that actually reads the http stream and does the sending of the
	 * server data to the listener with the processed result data.
	 * 
	 * @throws IOException
	 *             Exception that occurs when there are network problems
	 */
	private void startReceiving() throws IOException {
		HttpResponse source = response;
		InputStream dataStream = null;
		try {
			dataStream = source.getEntity().getContent();
		} catch (Exception ex) {
			// If we don't get a valid stream;

			ex.printStackTrace();
			return;
		}
		String contentTypeHeader = source.getEntity().getContentType().getValue();
		if (contentTypeHeader.startsWith("multipart/x-mixed-replace")) {
			String boundary = parseBoundary(contentTypeHeader);
			String tmp = readLine(dataStream);
			if (tmp.startsWith(boundary)) {
				boolean hasMoreFrames = true;
				try {
					while (!isStreamEnded() && hasMoreFrames) {
						incomingData = readNextFrame(dataStream);
						
						if (isStreamEnded()) break;
						listener.onDataReceived(incomingData);
						if (isStreamEnded()) break;
						hasMoreFrames = readUntilNextBoundary(dataStream, boundary);
						frameCount++;
					}
				} catch (MalformedChunkCodingException e) {
					// This happens when we close the stream
					Log.e("StreamReceiver", e.toString());
				}
			}
		} // Not MJPEG.
		endStream();
		((BasicManagedEntity) source.getEntity()).abortConnection();
	}

	/**
	 * Reads the input stream until we reach the next frame boundary. Returns
	 * true if the next frame boundary was reached. Returns false if the next
	 * frame boundary was not reached.
	 * 
	 * @param i
	 *            the data source stream
	 * @param boundary
	 *            the boundary for which to look
	 * @return true, if the next frame boundary was reached
	 * @throws IOException
	 *             Exception that occurs when there are network problems
	 */
	private boolean readUntilNextBoundary(InputStream i, String boundary) throws IOException {
		String s = readLine(i);
		while (!isStreamEnded()) {
			if (s.startsWith(boundary)) {
				return true;
			} else {
				s = readLine(i);
			}
		}
		Log.d("StreamReceiver", isStreamEnded() ? "Stream ended while reading boundary."
				: "BAD BOUNDARY: " + s);
		return false;
	}

	/**
	 * Reads the Frame from the Multipart Stream.
	 * 
	 * @param i
	 *            the data stream
	 * @return the value of the frame
	 * @throws IOException
	 *             Exception that occurs when there are network problems
	 */
	private StreamEvent readNextFrame(InputStream i) throws IOException {
		String s = null;
		String len = null;
		String et = null;
		do {
			s = readLine(i);
			if (s.startsWith("Content-Length:")) {
				int start = "Content-Length:".length();
				int end = s.length();
				len = s.substring(start, end).trim();
			} else if (s.startsWith("Event-Type:")) {
				et = s.substring("Event-Type:".length(), s.length()).trim();
			}
		} while (!"".equals(s));

		if (len == null) {
			throw new IOException("Error reading Multipart Frame Image.");
		}
		int contentLength;
		try {
			contentLength = Integer.parseInt(len);
		} catch (NumberFormatException e) {
			throw new IOException("Error reading Multipart Frame Image.");
		}
		if (contentLength < 0) {
			throw new IOException("Error reading Multipart Frame Image.");
		}

		byte[] rawData = new byte[contentLength];
		int read, read2 = 0;
		while (read2 < contentLength) {
			read = i.read(rawData, read2, contentLength - read2);
			if (read == -1) {
				throw new IOException("Error reading Multipart Frame Image.");
			}
			read2 += read;
		}

		StreamEvent ev;
		if (et != null)
			ev = new StreamEvent( rawData, contentLength, et);
		else
			ev = new StreamEvent(rawData, contentLength);

		return ev;
	}

	/**
	 * Reads the next line of data.
	 * 
	 * @param i
	 *            the i
	 * @return the string
	 * @throws IOException
	 *             Exception that occurs when there are network problems or
	 *             the stream ends
	 */
	private String readLine(InputStream i) throws IOException {
		// reads one byte at a time, up to the next CRLF
		char[] s = new char[256];
		int pos = 0;
		for (;;) {
			int b = i.read();
			if (b == -1)
				throw new IOException("End of stream.");
			if (((char) b) == '\r') {
				b = i.read();
				if (((char) b) == '\n')
					break;
				s[pos++] = '\r';
			}
			s[pos++] = (char) b;
			// Keeps room for the two characters that one pass may store.
			if (pos >= s.length - 1) {
				char[] old = s;
				s = new char[s.length * 2];
				System.arraycopy(old, 0, s, 0, pos);
			}
		}
		return new String(s, 0, pos);
	}

	/**
	 * Parses the boundary.
	 * 
	 * @param contentType
	 *            the content type
	 * @return the string
	 */
	private String parseBoundary(String contentType) {
		// Content-Type: multipart/x-mixed-replace; boundary=<boundary-name>
		int indexOfBoundary = contentType.toLowerCase().indexOf("boundary=", 0);
		if (indexOfBoundary == -1) {
			return null;
		}
		indexOfBoundary += "boundary=".length();
		int indexOfSemicolon = contentType.indexOf(';', indexOfBoundary);
		if (indexOfSemicolon == -1) {
			indexOfSemicolon = contentType.length();
		}
		return contentType.substring(indexOfBoundary, indexOfSemicolon);
	}
}
