/*
 * Plays an HLS stream in a VideoView and overlays status images and a wall-clock timestamp label.
 * A playlist event starts playback on the UI thread; once the MediaPlayer is prepared, a
 * background thread waits for playback to begin, clears the overlay, then once a second matches
 * the play position against queued frame-date entries to update the label. Player-state and
 * video-blocked events draw text images on the overlay, and the first frame-date event after a
 * block clears it again.
 */
package com.renvovo.mobile.android.lib.application.streaming;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.renvovo.mobile.android.lib.R;
import com.renvovo.mobile.android.lib.SCMApplication;
import com.renvovo.mobile.android.lib.activity.CameraVideoPage;
import com.renvovo.mobile.android.lib.entity.Camera;

import java.util.ArrayDeque;
import java.util.Date;
import java.util.Queue;

public class HlsStreamListener extends VideoStreamListener {
	// STATIC
	
	private static String TAG = "HlsStreamListener";
	
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// MEMBERS
	
	private MediaPlayer mMediaPlayer = null;
	private final VideoView mVideoView;
	private final TextView mTimestamp;
	/**
	 * Filled by the event handlers and drained by the monitor thread, both while synchronized on
	 * it; entries stay in arrival order, which updateTimestamp treats as ascending presentation
	 * time.
	 */
	private Queue<TimedTimestamp> mTimestampQueue = new ArrayDeque<TimedTimestamp>();
	private TimedTimestamp mCurrentTimestamp = null;
	/**
	 * Set when the blocked image is shown, so only the first frame-date event afterwards posts the
	 * transparent image.
	 */
	private boolean mVideoCurrentlyBlocked = false;
	
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// CONSTRUCTION
	
	public HlsStreamListener(Camera camera, boolean ptzCenterOnClickSupported, ImageView view, CameraVideoPage.UICallbacks uiCallbacks, VideoView videoView, TextView timestamp) {
		super(camera, ptzCenterOnClickSupported, view, uiCallbacks);
		mVideoView = videoView;
		mTimestamp = timestamp;
	}
	
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// PUBLIC METHODS
	
	@Override
	public void handleHlsPlaylistEvent(HlsPlaylistEvent event) {
		super.handleHlsPlaylistEvent(event);
		
		final HlsPlaylistEvent hlsEvent = event;
		// The VideoView may only be touched on the UI thread, so the whole setup is posted there.
		mUICallbacks.handler.post(new Runnable() {
			public void run() {
				String path = hlsEvent.playlistUrl;
				Uri videoUri = Uri.parse(path);
				
				VideoView videoView = mVideoView;
				videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					public void onPrepared(MediaPlayer mp) {
						// Stored so the size getters use the real player; monitoring starts only
						// once the player is prepared.
						mMediaPlayer = mp;
						monitorPosition(mp);
					}
				});
				
				videoView.setVideoURI(videoUri);
				videoView.start();
			}
		});
	}
	
	@Override
	public void handleH264FrameDateEvent(H264FrameDateEvent event) {
		super.handleH264FrameDateEvent(event);
		
		synchronized (mTimestampQueue) {
			// The presentation timestamp is narrowed to int milliseconds so it compares directly
			// with MediaPlayer.getCurrentPosition.
			mTimestampQueue.add(new TimedTimestamp((int)event.presentationTimestamp, event.actualFrameTimestamp));
		}
		
		if (mVideoCurrentlyBlocked) {
			mVideoCurrentlyBlocked = false;
			mUICallbacks.handler.post(mPostTransparentImage);
		}
	}
	
	@Override
	public void handlePlayerStateEvent(PlayerStateEvent event) {
		super.handlePlayerStateEvent(event);
		
		// Used to display state indications on the image view.
		final Resources res = SCMApplication.getContext().getResources();
		
		switch (event.state) {
			case PlayerStateEvent.STATE_STARTING:
				postStateIndicationImage("Connecting");
				break;
			case PlayerStateEvent.STATE_CONNECTED_WAITING_FOR_VIDEO:
				postStateIndicationImage("Connected; waiting for video");
				break;
			case PlayerStateEvent.STATE_ERROR: // show its description
				postStateIndicationImage(event.extraInfo);
				break;
			case PlayerStateEvent.STATE_NO_VIDEO_SEQUENCE_AVAILABLE:
				postStateIndicationImage(res.getString(R.string.LabelVideoStateNoSequence));
				break;
			case PlayerStateEvent.STATE_BUFFERING:
				postStateIndicationImage("Buffering");
				break;
		}
	}
	
	@Override
	public void handleVideoBlockedEvent(VideoBlockedEvent event) {
		super.handleVideoBlockedEvent(event);
		
		// Used to display state indications on the image view.
		final Resources res = SCMApplication.getContext().getResources();
		
		postStateIndicationImage(res.getString(R.string.LabelVideoBlocked));
		mVideoCurrentlyBlocked = true;
	}
	
	@Override
	public int getImageWidth() {
		// Uses the player's video size once prepared and the view's size before that;
		// getImageHeight follows the same rule.
		return mMediaPlayer != null ? mMediaPlayer.getVideoWidth() : mVideoView.getWidth();
	}
	
	@Override
	public int getImageHeight() {
		return mMediaPlayer != null ? mMediaPlayer.getVideoHeight() : mVideoView.getHeight();
	}
	
	@Override
	public boolean supportsSnapshot() {
		return false;
	}
	
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// PRIVATE METHODS
	
	private void postStateIndicationImage(String text) {
		final Bitmap stateImage = getBitmapWithText(text);
		mUICallbacks.handler.post(new Runnable() {
			public void run() {
				mView.setImageBitmap(stateImage); 
			 }
		});
	}
	
	/**
	 * Reused runnable that puts a transparent drawable on the overlay so the video underneath
	 * shows through.
	 */
	private Runnable mPostTransparentImage = new Runnable() {
		public void run() {
			Resources res = SCMApplication.getContext().getResources();
			mView.setImageDrawable(res.getDrawable(R.drawable.door_transparent_320x240));
		}
	};
	
	private void monitorPosition(final MediaPlayer mediaPlayer) {
		Thread metadataMonitor = new Thread(new Runnable() {
			public void run() {
				// 1st wait for playback to start and show transparent image
				boolean started = false;
				// Polls every 50 ms until the player is playing at a nonzero position, then clears
				// the overlay; an IllegalStateException from the player ends the whole monitor.
				while (!started && !isStreamEnded()) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {}
					
					try {
						if (mediaPlayer != null && mediaPlayer.isPlaying()) {
							int position = mediaPlayer.getCurrentPosition();
							if (position != 0) {
								started = true;
								
								// show transparent image over the video
								mUICallbacks.handler.post(mPostTransparentImage);
							}
						}
					} catch (IllegalStateException ex) { break; }
				}
				
				// 2nd monitor position
				while (!isStreamEnded()) {
					// Second phase: samples the position once a second until the stream ends.
					try {
						if (mediaPlayer != null && mediaPlayer.isPlaying()) {
							int position = mediaPlayer.getCurrentPosition();
							Log.wtf(TAG, "Playing: " + position);
							updateTimestamp(position);
						}
					} catch (IllegalStateException ex) { break; }
					
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {}
				}
			}
		});
		metadataMonitor.start();
	}
	
	private void updateTimestamp(int positionInMilliseconds) {
		// Timestamps are only displayed once the playback position has moved
		if (positionInMilliseconds == 0)
			return;

		TimedTimestamp newTimestamp = null;
		try {
			synchronized (mTimestampQueue) {
				// Removes each entry whose presentation time lies before the position and keeps
				// the last one removed: with 0, 500, 1000 and 1500 queued and position 1200, the
				// first three go and 1000's timestamp is shown. On an empty queue peek returns
				// null, and the NullPointerException caught below ends the loop.
				while (mTimestampQueue.peek().presentationTimeInMilliseconds < positionInMilliseconds)
					newTimestamp = mTimestampQueue.poll();
			}
		} catch (NullPointerException ex) {
			// Thrown when queue empty
		}

		// If no entry has been passed since the last call, the label is left unchanged.
		if (newTimestamp == null || mTimestamp == null)
			return;
		mCurrentTimestamp = newTimestamp;

		mUICallbacks.handler.post(new Runnable() {
			public void run() {
				// The stored value is used as milliseconds since the epoch and shown in GMT.
				mTimestamp.setText(new Date(mCurrentTimestamp.timestamp).toGMTString());
			}
		});
	}
	
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// PRIVATE CLASS
	
	private class TimedTimestamp {
		/**
		 * Pairs a presentation time in stream milliseconds with the frame's actual time in epoch
		 * milliseconds.
		 */
		public TimedTimestamp(int presentationTime, long timestamp) {
			presentationTimeInMilliseconds = presentationTime;
			this.timestamp = timestamp;
		}
		
		public final int presentationTimeInMilliseconds;
		public final long timestamp;
	}

	@Override
	protected Bitmap getImage() {
		// Not supported on HTTP Live Stream
		return null;
	}

}
