/*
 * Runs UploadTasks one at a time, in the order they were enqueued, on a background thread with its
 * own Looper. run prepares the Looper, publishes a Handler under the object's monitor and wakes
 * any waiters. enqueueUpload and requestStop block in awaitHandler until then, so they can be
 * called right after start(). After each task the thread counts the completion and reports the
 * frame and any error to the listener, on this upload thread. requestStop posts a quit behind the
 * tasks already queued, so those tasks still run first.
 */
package com.renvovo.mobile.android.lib.framework.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class UploadThread extends Thread {
    private static final String TAG = "UploadThread";
    private Handler handler;
    private UploadThreadListener listener;
    /**
     * Both counters are guarded by this object's monitor, and their difference is the backlog. For
     * example, 5 queued and 3 completed means 2 frames are still waiting.
     */
    private int totalQueued;
    private int totalCompleted;

    public UploadThread(UploadThreadListener listener)
    {

        this.listener = listener;
    }

    public void run()
    {
        try
        {
            Looper.prepare();
            Log.i(TAG, "UploadThread entering the loop");

            // The handler is assigned under the monitor and notifyAll wakes every caller blocked
            // in awaitHandler.
            synchronized (this)
            {
                handler = new Handler();
                notifyAll();
            }

            // Blocks here processing posted tasks until quit() is called from the stop request.
            Looper.loop();
            Log.i(TAG, "UploadThread exiting gracefully");
        } catch (Throwable t)
        {
            Log.e(TAG, "UploadThread halted due to an error", t);
        }
    }

    // The caller may come right after start(), before run() has made the handler.
    private synchronized void awaitHandler()
    {
        while (handler == null)
        {
            try
            {
                // wait() releases the monitor, letting run() enter its synchronized block and set
                // the handler. An interrupt is ignored and the wait simply continues.
                wait();
            } catch (InterruptedException ignored)
            {
            }
        }
    }

    public synchronized void requestStop()
    {
        awaitHandler();
        handler.post(new Runnable() {
            @Override
            public void run()
            {
                Log.i(TAG, "UploadThread loop quitting by request");
                // Runs on the upload thread itself, so myLooper() is this thread's Looper and
                // loop() returns right after.
                Looper.myLooper().quit();
            }
        });
    }

    public void enqueueUpload(final UploadTask task)
    {
        synchronized (this)
        {
            awaitHandler();
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        long start = System.currentTimeMillis();
                        task.run();
                        long end = System.currentTimeMillis();
                        Log.d(TAG, "task.run took " + (end - start) + "ms");
                    } finally
                    {
                        // Done in finally, so a task that failed is still counted and reported.
                        synchronized (UploadThread.this)
                        {
                            totalCompleted += 1;
                        }
                        // The listener is called on the upload thread, not the UI thread.
                        signalUpdate(task.m_data);
                        if (task.m_error != null)
                        {
                            signalError(task.m_error);
                        }
                    }
                }
            });

            // The monitor is reentrant and is already held, so this nests freely. Because the
            // posted task's finally needs the same monitor, totalCompleted cannot be incremented
            // before this one, and it never exceeds totalQueued.
            synchronized (this)
            {
                totalQueued += 1;
            }
        }
    }

    private void signalError(Throwable t)
    {
        if (listener != null)
        {
            listener.handleUploadThreadError(t);
        }
    }

    private void signalUpdate(byte[] data)
    {
        // The counters are read without the lock, so the logged values may be slightly stale.
        Log.d(TAG, "TQ: " + totalQueued + ", TC: " + totalCompleted
                + ", Q: " + (totalQueued - totalCompleted));
        if (listener != null)
        {
            listener.handleUploadThreadUpdate(data);
        }
    }
}
