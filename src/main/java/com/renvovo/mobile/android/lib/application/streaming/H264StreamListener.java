/*
 * Decodes an H.264 camera stream onto a SurfaceView with Android's MediaCodec and shows status
 * images in an overlay ImageView. onDataReceived parses each incoming event, and frame bytes go
 * into queues owned by a PlayerThread that the constructor starts; that thread feeds the decoder
 * and renders decoded frames straight to the surface. Frames are dropped until a keyframe arrives,
 * and each keyframe flushes any input still queued so decoding restarts from it. Player-state
 * events toggle the wait dialog and re-arm the keyframe wait, while cancel, surface loss, stream
 * end and silence each stop the decoder thread.
 */
package com.renvovo.mobile.android.lib.application.streaming;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.renvovo.mobile.android.lib.R;
import com.renvovo.mobile.android.lib.SCMApplication;
import com.renvovo.mobile.android.lib.activity.CameraVideoPage;
import com.renvovo.mobile.android.lib.entity.Camera;
import com.renvovo.mobile.android.lib.framework.streaming.StreamEvent;
import com.renvovo.mobile.android.lib.framework.streaming.StreamEventParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class H264StreamListener extends VideoStreamListener implements SurfaceHolder.Callback {
	////////////////////////////////////////////////////////////////////////////////
	// STATIC
	
	private static final String TAG = "H264StreamListener";
	
	
	
	////////////////////////////////////////////////////////////////////////////////
	// MEMBER
	
	private volatile int debugFramesRecorded = 0;
	
	/**
	 * Initial decoder format size only; the decoder thread overwrites both when MediaCodec reports
	 * its real output format, and getImageWidth/getImageHeight return whatever is current.
	 */
	private int mWidth = 1280;
	private int mHeight = 800;
	/**
	 * Cleared on each keyframe and set again whenever the server reports starting, waiting for
	 * video or buffering, so frames that depend on a missing keyframe are never queued.
	 */
	private boolean mWaitForKeyframe = true;
	private SurfaceView mSurface = null;
	private PlayerThread mPlayer = null;
	private Object mPlayerLock = new Object();
	
	////////////////////////////////////////////////////////////////////////////////
	// CONSTRUCTION
	
	public H264StreamListener(Camera camera, boolean ptzCenterOnClickSupported, SurfaceView surface, ImageView view, CameraVideoPage.UICallbacks uiCallbacks) {
		super(camera, ptzCenterOnClickSupported, view, uiCallbacks);
		// Registers for surface lifecycle callbacks; of these, only destruction is acted on.
		surface.getHolder().addCallback(this);
		mSurface = surface;
		
		// The thread starts at once even if the surface is not ready yet; its run loop polls until
		// the surface becomes valid.
		mPlayer = new PlayerThread(surface.getHolder().getSurface());
		mPlayer.start();
		
		debugStartCPUMonitorThread();
	}
	
	@Override
	public void cancel() {
		super.cancel();
		if (mPlayer != null) {
			mPlayer.endStream();
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// STREAM EVENT LOOP
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Once the surface is gone the decoder has nowhere to render, so the player thread is told
		// to stop.
		if (mPlayer != null) {
			mPlayer.endStream();
		}
	}
	
	@Override
	public void onDataReceived(StreamEvent event) {
		if (event == null)
			return;
		
		if (mPlayer == null)
			return;
		
		// Replaces the raw event with the parser's result; the instanceof chain below picks its
		// branch from that result's type.
		event = StreamEventParser.process(event);
		
		if (event instanceof H264FrameEvent) {
			final H264FrameEvent h264frame = (H264FrameEvent)event;
			
			// Flushing before this keyframe is pushed discards stale frames still waiting in the
			// queues, so the decoder resumes from the keyframe instead of working through a
			// backlog.
			if (h264frame.isKeyFrame()) {
				// clear rest input buffer
				mPlayer.flushFrames();
				
				// show transparent image on key frame
				final Resources res = SCMApplication.getContext().getResources();
				mUICallbacks.handler.post(new Runnable() {
					public void run() {
						mView.setImageDrawable(res.getDrawable(R.drawable.door_transparent_320x240));
					}
				});
			}
			
			// Because the flush happens above and the push below, the keyframe itself is the first
			// frame queued after the flush.
			if (h264frame.isKeyFrame()) {
				mUICallbacks.handler.post(mUICallbacks.dismissWaitDialog);
				mWaitForKeyframe = false;
				Log.d(TAG, "Keyframe received. " + h264frame.getTimestamp());
			}
			
			// Frames arriving before a keyframe are discarded; the rest are queued with their
			// offset and length inside event.data, so the decoder reads only the frame payload.
			if (mWaitForKeyframe) {
				// Frame drop for waiting keyframe
				Log.d(TAG, "Ignoring D frame");
			} else {
				// writing raw bytes
				mPlayer.pushBytes(event.data, h264frame.frameOffset, h264frame.frameLength);
			}
		} else if (event instanceof ClosingEvent) {
			Log.d(TAG, "ClosingEvent received");
			onStreamEnded();
		} else if (event instanceof InstanceIdEvent) {
			mInstanceId = ((InstanceIdEvent)event).instanceId;
			Log.d(TAG, "InstanceIdEvent received: " + mInstanceId);
		} else if (event instanceof KeepAliveEvent) {
			Log.d(TAG, "KeepAliveEvent received");
		} else if (event instanceof PlayerStateEvent) {
			PlayerStateEvent stateEvent = (PlayerStateEvent)event;
			Log.d(TAG, "PlayerStateEvent received: " + stateEvent.state);
			handlePlayerStateEvent(stateEvent);
		} else if (event instanceof ServerIdEvent) {
			mServerId = ((ServerIdEvent)event).serverId;
			Log.d(TAG, "ServerIdEvent received: " + mServerId);
		} else if (event instanceof VideoBlockedEvent) {
			// Post UI updates
			Log.d(TAG, "VideoBlockedEvent received");
			// The bitmap for the blocked label is built on this thread, and only the call that
			// sets it on the view is posted to the UI handler.
			mUICallbacks.handler.post(mUICallbacks.dismissWaitDialog);
			
			final Resources res = SCMApplication.getContext().getResources();
			final Bitmap noVideo = getBitmapWithText(res.getString(R.string.LabelVideoBlocked));
			mUICallbacks.handler.post(new Runnable() {
				public void run() {
					mView.setImageBitmap(noVideo);
				}
			});
		} else {
			// Any other event: pass its raw bytes to the player
			mPlayer.pushBytes(event.data, -1, -1);
		}
	}
	
	@Override
	public void onStreamEnded() {
		super.onStreamEnded();
		
		if (mPlayer != null) {
			mPlayer.endStream();
		}
	}
	
	@Override
	public void onNotReceiving() {
		super.onNotReceiving();
		
		// We are not receiving any data for a while so lets stop the player.
		if (mPlayer != null) {
			mPlayer.endStream();
		}
	}
	
	@Override
	public void handlePlayerStateEvent(PlayerStateEvent event) {
		// Starting, connected-waiting and buffering all show the wait dialog and re-arm the
		// keyframe wait; errors and a missing sequence dismiss the dialog and draw text onto the
		// overlay; any other state is ignored.
		switch (event.state) {
			case PlayerStateEvent.STATE_STARTING:
				waitingForStreamToBegin(); 
				break;
			case PlayerStateEvent.STATE_CONNECTED_WAITING_FOR_VIDEO:
				waitingForStreamToBegin(); 
				break;
			case PlayerStateEvent.STATE_ERROR: // show its description
				final Bitmap errorMessage = getBitmapWithText(event.extraInfo);
				mUICallbacks.handler.post(mUICallbacks.dismissWaitDialog);
				mUICallbacks.handler.post(new Runnable() {
					public void run() {
						mView.setImageBitmap(errorMessage);
					}
				});
				break;
			case PlayerStateEvent.STATE_NO_VIDEO_SEQUENCE_AVAILABLE:
				// Post UI updates for no sequence
				final Resources res = SCMApplication.getContext().getResources();
				final Bitmap noVideo = getBitmapWithText(res.getString(R.string.LabelVideoStateNoSequence));
				mUICallbacks.handler.post(mUICallbacks.dismissWaitDialog);
				mUICallbacks.handler.post(new Runnable() {
					public void run() {
						mView.setImageBitmap(noVideo);
					}
				});
				break;
			case PlayerStateEvent.STATE_BUFFERING:
				waitingForStreamToBegin(); 
				break;
		}
	}
	
	private void waitingForStreamToBegin() {
		mUICallbacks.handler.post(mUICallbacks.showWaitDialog);
		// Re-arming means every following frame is dropped until a fresh keyframe arrives.
		mWaitForKeyframe = true;
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// PUBLIC METHODS
	
	public int getImageWidth() {
		return mWidth;
	}
	
	public int getImageHeight() {
		return mHeight;
	}
	
	/**
	 * Snapshots are not offered, and getImage below returns null to match.
	 */
	public boolean supportsSnapshot() {
		return false;
	}
	
	protected Bitmap getImage() {
		return null;
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// PRIVATE METHODS
	
	private void debugWriteFrameToFile(byte[] bytes, int offset, int length) {
		// Zero-pads the counter to three digits: 7 gives frame007, 42 gives frame042, and 100 and
		// above go unpadded, such as frame100.
		String fileName = "frame";
		if (debugFramesRecorded < 100)
			fileName += "0";
		if (debugFramesRecorded < 10)
			fileName += "0";
		fileName += debugFramesRecorded++;
		
		File sdcard = Environment.getExternalStorageDirectory();
		String pathSuffix = "/DCIM/SCMobileDebug/";
		File framedir = new File(sdcard.getAbsolutePath() + pathSuffix);
		framedir.mkdirs();
		
		try {
			FileOutputStream fout = new FileOutputStream(new File(framedir, fileName));
			fout.write(bytes, offset, bytes.length-offset);
			fout.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Static, so one monitor serves all listener instances; a new one starts only when none is
	 * alive.
	 */
	private static Thread debugCPUMonitor = null;
	private void debugStartCPUMonitorThread() {
		if (debugCPUMonitor == null || !debugCPUMonitor.isAlive()) {
			debugCPUMonitor = new Thread(new Runnable() {
				public void run() {
					while (true) {
						// get cpu data
						try {
							// Spaces the samples so the log gets one reading every few hundred
							// milliseconds.
							Thread.sleep(330);
						} catch (InterruptedException e) {}
						
						try {
							RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
							// On Linux the first line of /proc/stat is "cpu", two spaces, then
							// cumulative tick counts, so split(" ") yields an empty token at index
							// 1: index 2 is user, 3 nice, 4 system, 5 idle, 6 iowait, 7 irq and 8
							// softirq.
							String [] toks = reader.readLine().split(" ");
							long idle1 = Long.parseLong(toks[5]);
							// Busy time is the sum of every listed counter except idle.
							long cpu1 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
									 + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
							
							try {
								Thread.sleep(360);
							} catch (Exception e) {}
							
							// Rereads the same line after the 360 ms pause to take the second
							// sample.
							reader.seek(0);
							String load = reader.readLine();
							reader.close();
							
							toks = load.split(" ");
							long idle2 = Long.parseLong(toks[5]);
							long cpu2 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
									 + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
							
							// Usage is the busy delta over the total delta: busy 100→130 and idle
							// 1000→1070 give 30 / (1200 − 1100) = 0.3.
							float cpuUsage = (float)(cpu2-cpu1) / ((cpu2+idle2)-(cpu1+idle1));
							
							Log.d(TAG, "CPU usage: " + cpuUsage);
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					}
				}
			});
			// A daemon thread does not keep the VM alive, so this endless loop never holds up
			// process exit.
			debugCPUMonitor.setDaemon(true);
			debugCPUMonitor.start();
		}
	}
	
	
	////////////////////////////////////////////////////////////////////////////////
	// PRIVATE CLASS
	
	private class PlayerThread extends Thread {
		/**
		 * Created, used, stopped and released only on this thread, inside run().
		 */
		private MediaCodec decoder;
		
		/**
		 * pushBytes, flushFrames and the run loop all hold this lock, so exactly one entry is
		 * added to or taken from each of the three queues together and they stay the same length.
		 */
		public Object bufferLock = new Object();
		/**
		 * Parallel queues: the nth array goes with the nth offset and nth count, and an offset or
		 * count below zero means the whole array is used.
		 */
		private Queue<byte[]> restInputBuffer = new ArrayDeque<byte[]>();
		private Queue<Integer> restInputOffsetBuffer = new ArrayDeque<Integer>();
		private Queue<Integer> restInputCountBuffer = new ArrayDeque<Integer>();
		
		private Surface surface;
		/**
		 * volatile because endStream sets it from other threads while run reads it on each pass of
		 * its loop.
		 */
		private volatile boolean end = false;
		
		public PlayerThread(Surface surface) {
			this.surface = surface;
		}
		
		public void pushBytes(byte[] data, int offset, int count) {
			synchronized (bufferLock) {
				restInputBuffer.offer(data);
				restInputOffsetBuffer.offer(offset);
				restInputCountBuffer.offer(count);
			}
		}
		
		public void flushFrames() {
			synchronized (bufferLock) {
				restInputBuffer.clear();
				restInputOffsetBuffer.clear();
				restInputCountBuffer.clear();
			}
		}
		
		public void endStream() {
			end = true;
			// The interrupt wakes the thread from its sleep in the surface-wait loop; the decode
			// loop checks end before each pass.
			interrupt();
		}
		
		@Override
		public void run() {
			// Wait for surface...
			while (!surface.isValid()) {
				try {
					// Polls every 10 ms until the surface is valid.
					Thread.sleep(10);
				} catch (InterruptedException e) {}
				
				// Leaves before any decoder exists if the stream ends while the surface is still
				// not ready.
				if (isStreamEnded())
					return;
			}
			
			String mime = "video/avc";
			// mWidth and mHeight are only the first guess; the decoder reports the true size later
			// through INFO_OUTPUT_FORMAT_CHANGED.
			MediaFormat format = MediaFormat.createVideoFormat(mime, mWidth, mHeight);
			
			try {
				decoder = MediaCodec.createDecoderByType(mime);
			} catch (IOException e) {
				// Only this thread ends, without a decoder. An exception leaving run() would end the
				// whole app.
				Log.e(TAG, "Can't create decoder", e);
				return;
			}
			// Passing the surface makes the decoder render its output straight onto it, so output
			// buffers are only released, never read.
			decoder.configure(format, surface, null, 0);
			
			if (decoder != null) {
				decoder.start();
				ByteBuffer[] inputBuffers = decoder.getInputBuffers();
				ByteBuffer[] outputBuffers = decoder.getOutputBuffers();
				MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
				// Holds one frame taken from the queues that could not be fed yet because no input
				// buffer was free; it is retried on the next pass before the queues are polled
				// again.
				byte[] tRestInputBuffer = null;
				Integer tRestInputOffset = null;
				Integer tRestInputCount = null;
				
				int pendingInput = 0;
				
				while (!end) {
					// Input
					pendingInput = 0;
					if (tRestInputBuffer == null) {
						synchronized (bufferLock) {
							tRestInputBuffer = restInputBuffer.poll();
							tRestInputOffset = restInputOffsetBuffer.poll();
							tRestInputCount = restInputCountBuffer.poll();
						}
					}
					
					if (tRestInputBuffer != null) { // feed decoder if there is input
						// Waits up to 10 ms (the timeout is in microseconds) for a free input
						// buffer; on timeout the frame stays pending.
						int inIndex = decoder.dequeueInputBuffer(10000);
						if (inIndex >= 0) {
							ByteBuffer buffer = inputBuffers[inIndex];
							// rewind plus put copies the whole array from position 0, so offset
							// and count index into that copy: a 4012-byte array with frame offset
							// 12 and length 4000 makes the decoder read bytes 12 to 4011.
							buffer.rewind();
							buffer.put(tRestInputBuffer);
							if (tRestInputOffset != null && tRestInputOffset >= 0 && tRestInputCount != null && tRestInputCount >= 0) {
								decoder.queueInputBuffer(inIndex, tRestInputOffset, tRestInputCount, 0, 0);
							} else {
								// A negative or missing offset or count queues the whole array;
								// the presentation time is always 0.
								decoder.queueInputBuffer(inIndex, 0, tRestInputBuffer.length, 0, 0);
							}
							// Emptying the pending slot lets the next pass poll the queues again.
							tRestInputBuffer = null;
							tRestInputOffset = null;
							tRestInputCount = null;
							pendingInput++;
						}
					}
					
					// Output...
					
					int outIndex = decoder.dequeueOutputBuffer(info, 10000);
					// Output is also dequeued with a 10 ms timeout, so each pass handles at most
					// one output buffer or status code.
					switch (outIndex) {
						case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED: {
							// Under this buffer-array API the array must be fetched again whenever
							// the codec reports that it changed.
							outputBuffers = decoder.getOutputBuffers();
							break;
						}
						case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {
							// Subsequent data will conform to new format.
							MediaFormat oFormat = decoder.getOutputFormat();
							// Written on the decoder thread and read through the size getters;
							// posting resizeImage lets the UI adapt to the new size.
							mWidth = oFormat.getInteger("width");
							mHeight = oFormat.getInteger("height");
							mUICallbacks.handler.post(mUICallbacks.resizeImage);
							Log.wtf(TAG, "Output format changed: " + mWidth + "x" + mHeight);
							break;
						}
						case MediaCodec.INFO_TRY_AGAIN_LATER: {
							break;
						}
						default: {
							ByteBuffer buffer = outputBuffers[outIndex];

							// Passing true renders the buffer to the surface as it is released.
							decoder.releaseOutputBuffer(outIndex, true);
							pendingInput--;
							break;
						}
					}

					// All decoded frames have been rendered, we can stop playing now
					if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						// The loop also ends when endStream sets end; either way the decoder is
						// then stopped and released below.
						break;
					}
					
					if (pendingInput > 1)
						Log.wtf(TAG, "Pending input: " + pendingInput);
				}
				
				// Stopped and released on this thread, after the loop, before the thread finishes.
				decoder.stop();
				decoder.release();
			} else {
				Log.e("DecodeActivity", "Can't find video info!");
			}
		}
	}
}
