/*
 * Renders an MJPEG stream into an ImageView. Each frame event decodes its JPEG slice into a shared
 * bitmap field, records the frame timestamp, and posts a Runnable to the UI callbacks' handler
 * that later puts that bitmap and timestamp on screen. State changes, camera info, skipped
 * sequences and blocked video are passed on to the UI callbacks. After
 * suspendWhileContactingServer, frames are dropped until an empty frame arrives, timestamps jump
 * by more than 2000 from the last recorded one, or more than ten frames have been dropped.
 */
package com.renvovo.mobile.android.lib.application.streaming;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import com.renvovo.mobile.android.lib.activity.CameraVideoPage;
import com.renvovo.mobile.android.lib.entity.Camera;
import com.renvovo.mobile.android.lib.framework.streaming.StreamEvent;

public class MjpegStreamListener extends VideoStreamListener
{
    /**
     * Latest decoded bitmap, written by the event handlers and read by the posted Runnable and the
     * size and snapshot getters; null until a frame decodes, and null again after any decode that
     * fails.
     */
    private Bitmap frame = null;
    private int mDroppedFrames = 0; // drop frames until there is no time gap > k
    /**
     * While true, handleMjpegFrameEvent discards frames instead of decoding them.
     */
    private boolean mSuspendedWhileContactingServer = false;

    public MjpegStreamListener(Camera camera, boolean ptzCenterOnClickSupported,
        ImageView view, CameraVideoPage.UICallbacks uiCallbacks)
    {
        super(camera, ptzCenterOnClickSupported, view, uiCallbacks);
        if (camera != null)
        {
            updateResults = new Runnable()
            {
                @Override
                public void run()
                {
                    updateResultsInUi();
                }
            };
        }
        else
        {
            updateResults = null;
        }
    }

    @Override
    public void suspendWhileContactingServer()
    {
        // Resetting the counter gives each suspension a fresh allowance of ten dropped frames.
        mDroppedFrames = 0;
        mSuspendedWhileContactingServer = true;
    }

    private final Runnable updateResults;

    @Override
    public void handleMjpegFrameEvent(MjpegFrameEvent event)
    {
        final byte[] data = event.data;

        if (!isStreamEnded())
        {
            if (mSuspendedWhileContactingServer)
            {
                // A frame with no bytes ends the suspension at once and re-posts the current
                // player state rather than STREAMING.
                if (0 >= event.frameLength)
                {
                    mSuspendedWhileContactingServer = false;
                    mUICallbacks.handler.post(mUICallbacks.new PlayerStateCallback(mPlayerState, ""));
                }
                else
                {
                    // The timestamp is recorded in this class only for frames that are shown, so
                    // while suspended the gap is measured against the last frame before the
                    // suspension. Example: last 10000 and incoming 12500 give 2500 > 2000 and
                    // resume; 11500 gives 1500 and the frame is dropped. A zero or negative value
                    // on either side skips the check.
                    long lastFrameTimeStamp = GetLastTimeStampReceived().GetTimeStamp(); // gmtTimestamp
                    if ((lastFrameTimeStamp > 0 && event.gmtTimestamp >
                        0) && Math.abs(event.gmtTimestamp - lastFrameTimeStamp) > 2000L)
                    {
                        // time gap > k, resume streaming
                        mSuspendedWhileContactingServer = false;
                        mUICallbacks.handler.post(mUICallbacks.new PlayerStateCallback(PlayerStateEvent.STATE_STREAMING, ""));
                    }
                }
            }
            // Tested again because the block above may just have cleared the flag; a frame that
            // ends the suspension there is not counted and is decoded below.
            if (mSuspendedWhileContactingServer)
            {
                // drop no more than k frames, then change the pause message on the video
                mDroppedFrames++;
                // The counter rises before the test, so frames 1 to 10 are dropped, and the 11th
                // ends the suspension and is itself decoded.
                if (mDroppedFrames > 10)
                {
                    mSuspendedWhileContactingServer = false;
                    mUICallbacks.handler.post(mUICallbacks.new PlayerStateCallback(PlayerStateEvent.STATE_STREAMING, ""));
                }
            }

            if (!mSuspendedWhileContactingServer)
            {
                // Only the slice after the message header is decoded; BitmapFactory returns null
                // for bytes it cannot decode.
                frame = BitmapFactory.decodeByteArray(data, event.frameOffset, event.frameLength);

                // Only these start-up and buffering states post STREAMING here; in any other
                // state, frames are shown without a state callback.
                if (mPlayerState == PlayerStateEvent.STATE_BUFFERING
                    || mPlayerState == PlayerStateEvent.STATE_CONNECTED_WAITING_FOR_VIDEO
                    || mPlayerState == PlayerStateEvent.STATE_STARTING)
                {
                    mUICallbacks.handler.post(mUICallbacks.new PlayerStateCallback(PlayerStateEvent.STATE_STREAMING, ""));
                }

                // Recorded before posting so the Runnable shows this frame's timestamp together
                // with its bitmap.
                UpdateLastTimeStampValues(event.gmtTimestamp, event.utcOffset, event.timeZoneAbreviation);
                mUICallbacks.handler.post(updateResults);
            }
        }
        else
        {
            Log.d("MjpegStreamEvent", "handleMjpegFrameEvent was called but isStreamEnded");
        }
    }

    @Override
    public void handleCameraInfoEvent(CameraInfoEvent event)
    {
        super.handleCameraInfoEvent(event);

        mUICallbacks.handler.post(mUICallbacks.new CameraInfoCallback(event.timeZoneId, event.isOnline));
    }

    @Override
    public void handlePlayerStateEvent(PlayerStateEvent event)
    {
        super.handlePlayerStateEvent(event);
        mUICallbacks.handler.post(mUICallbacks.new PlayerStateCallback(event.state, event.extraInfo));
    }

    @Override
    public void handleVideoSequenceSkippedEvent(VideoSequenceSkippedEvent event)
    {
        super.handleVideoSequenceSkippedEvent(event);

        mUICallbacks.handler.post(mUICallbacks.new VideoSequenceSkippedCallback(event.isFromSeek));
    }

    @Override
    public void handleVideoBlockedEvent(VideoBlockedEvent event)
    {
        super.handleVideoBlockedEvent(event);
        // Unlike the other overrides, this callback runs directly on the calling thread instead of
        // being posted to the handler.
        mUICallbacks.OnVideoBlockReceived(event.m_timestamp,
                event.m_utcOffset,
                event.m_tzAbbreviation);
    }

    @Override
    public void handleStreamEvent(StreamEvent event)
    {
        final byte[] data = event.data;

        if (!isStreamEnded())
        {
            // Generic events are decoded as a whole-payload JPEG, from index 0 with no header.
            frame = BitmapFactory.decodeByteArray(data, 0, data.length);

            // Setting mPlayerState here makes the callback fire only on the first frame after any
            // other state.
            if (mPlayerState != PlayerStateEvent.STATE_STREAMING)
            {
                mPlayerState = PlayerStateEvent.STATE_STREAMING;
                mUICallbacks.handler.post(mUICallbacks.new PlayerStateCallback(PlayerStateEvent.STATE_STREAMING));
            }
            mUICallbacks.handler.post(updateResults);
        }
    }

    private void updateResultsInUi()
    {
        // Checked again because the posted Runnable can run after the stream has ended.
        if (!isStreamEnded())
        {
            // Back in the UI thread -- update our UI elements based on the latest frame
            if (frame != null)
            {
                // A failed decode leaves frame null, so the previous bitmap stays on screen.
                mView.setImageBitmap(frame);
            }
            // Do the timestamp display
            LastTimeStampReceived lastTimeStampReceived = GetLastTimeStampReceived();

            // The timestamp is shown only when IsComplete returns true.
            if (lastTimeStampReceived.IsComplete())
            {
                mUICallbacks.UpdateVideoTimestamp(lastTimeStampReceived.GetFormatedDateTimeString(),
                        lastTimeStampReceived.GetTimeStamp(),
                        lastTimeStampReceived.GetUtcOffset());
            }
        }
    }

    @Override
    public int getImageWidth()
    {
        // Reading the field once keeps the null check and getWidth on the same bitmap even if a
        // new frame replaces it meanwhile; -1 means no frame yet.
        Bitmap image = frame;
        return image == null ? -1 : image.getWidth();
    }

    @Override
    public int getImageHeight()
    {
        Bitmap image = frame;
        return image == null ? -1 : image.getHeight();
    }

    @Override
    protected Bitmap getImage()
    {
        return frame;
    }

    @Override
    public boolean supportsSnapshot()
    {
        return true;
    }
}
