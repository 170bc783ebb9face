/*
 * Turns one NV21 camera preview frame into JPEG, rotates it when asked, and writes it to a shared
 * output stream with a boundary and headers in front. run never throws. Any Throwable from
 * processFrame is logged and kept in m_error, so the thread executing the task survives, and the
 * owner (UploadThread) checks m_error after run returns. m_data stays public so the owner can hand
 * the raw frame back to its listener once the task completes.
 */
package com.renvovo.mobile.android.lib.framework.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Compresses a camera preview frame to JPEG, rotates it if needed, and writes
 * it to the output stream as a part like:
 * 
 * --jYTmUnGxUKjudOos
 * Content-Type: image/jpeg
 * Content-Length: 28863
 * 
 */
public class UploadTask implements Runnable
{
    private static final String TAG = "UploadTask";
    public byte[]               m_data;
    private Camera.Size         m_previewSize;
    private int                 m_degrees;
    private OutputStream        m_outputStream;
    /**
     * Written before every frame. It already includes the leading "--", so the receiver splits the
     * stream on this exact text.
     */
    private String              BoundaryString = "--jYTmUnGxUKjudOos";
    public Throwable            m_error;                              // Error raised while processing the frame, if any.
    /**
     * JPEG quality from 0 to 100, used both for the initial compression and for the re-encode
     * after rotation.
     */
    private int                 m_quality;

    public UploadTask(byte[] data, Camera.Size previewSize, int degrees, OutputStream outputStream, int quality)
    {
        this.m_data = data;
        this.m_previewSize = previewSize;
        this.m_degrees = degrees;
        this.m_outputStream = outputStream;
        this.m_quality = quality;
    }

    public void run()
    {
        try
        {
            processFrame(
                    m_data,
                    m_previewSize,
                    m_degrees);
        }
        catch (Throwable t)
        {
            Log.e(TAG, "Error in UploadTask", t);
            m_error = t;
        }
    }
    
    private void processFrame(final byte[] data, final Camera.Size previewSize, int degrees) throws IOException
    {
        Log.d(TAG, "processFrame " + previewSize.width + "x" + previewSize.height + " Quality: " + m_quality + "% >>>>>");
        long start;
        long end;

        try
        {
            {
                start = System.currentTimeMillis();
                // NV21 data must hold width*height*3/2 bytes, for example 460800 bytes for
                // 640x480. The null strides mean the rows are tightly packed.
                YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21, previewSize.width, previewSize.height, null);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                yuvimage.compressToJpeg(new Rect(0, 0, previewSize.width, previewSize.height), m_quality, byteArrayOutputStream);
                byte[] jpegImageBuffer = byteArrayOutputStream.toByteArray();
                end = System.currentTimeMillis();
                Log.d(TAG, "CompressToJpeg took " + (end - start) + " ms");
                
                // Rotating means decoding the JPEG to a bitmap, rotating it with a matrix, and
                // compressing it again at the same quality, which adds a second lossy pass. At 90
                // degrees, a 640x480 frame becomes 480x640.
                if (degrees != 0)
                {
                    start = System.currentTimeMillis();
                    Bitmap b = BitmapFactory.decodeByteArray(jpegImageBuffer, 0, jpegImageBuffer.length);
                    Matrix m = new Matrix();
                    m.preRotate(degrees);
                    Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    b2.compress(Bitmap.CompressFormat.JPEG, m_quality, baos);
                    jpegImageBuffer = baos.toByteArray();
                    end = System.currentTimeMillis();
                    Log.d(TAG, "Rotate image took " + (end - start) + " ms");
                }

                // Content-Length counts only the JPEG bytes after any rotation, and the blank line
                // (CRLF CRLF) ends the headers. For example, a 28863-byte image produces
                // "Content-Length: 28863" followed by the image bytes.
                String boundary = BoundaryString + "\r\nContent-Type: image/jpeg\r\n"
                        + "Content-Length: " + jpegImageBuffer.length + "\r\n\r\n";

                start = System.currentTimeMillis();
                // getBytes uses the platform default charset, which is harmless here because the
                // header is plain ASCII.
                byte[] output = boundary.getBytes();
                m_outputStream.write(output);
                m_outputStream.write(jpegImageBuffer);
                // Flushing after every frame pushes each image out immediately instead of letting
                // it wait in a buffer.
                m_outputStream.flush();
                end = System.currentTimeMillis();
                Log.d(TAG, "Write & Flush the ouput stream took " + (end - start) + " ms");
            }
        }

        catch (IOException e)
        {
            // Passes the I/O error up to run, which records it in m_error.
            throw e;
        }
        Log.d(TAG, "processFrame <<<<<");
    }

}
