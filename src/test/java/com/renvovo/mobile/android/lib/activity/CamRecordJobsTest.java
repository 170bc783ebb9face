package com.renvovo.mobile.android.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.CheckBox;

import com.renvovo.mobile.android.lib.R;
import com.renvovo.mobile.android.lib.StandInTest;
import com.renvovo.mobile.android.lib.Wait;
import com.renvovo.mobile.android.lib.ui.custom.CameraPreview;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/** Recording the phone camera and uploading it, run against the stand-in. */
@Config(shadows = CamRecordJobsTest.ShadowJpegYuvImage.class)
public class CamRecordJobsTest extends StandInTest {
    /** Callback buffers of the camera that the device has filled so far. */
    private int filled;
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    /**
     * The device's JPEG encoder, which Robolectric's legacy graphics leave empty: compresses the NV21 image's
     * rectangle for real.
     */
    @Implements(YuvImage.class)
    public static class ShadowJpegYuvImage {
        @RealObject
        private YuvImage image;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream out) throws IOException {
            byte[] d = image.getYuvData();
            int w = image.getWidth(), chroma = w * image.getHeight();
            BufferedImage rgb = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_INT_RGB);
            for (int y = rect.top; y < rect.bottom; y++) {
                for (int x = rect.left; x < rect.right; x++) {
                    int l = d[y * w + x] & 0xFF, uv = chroma + y / 2 * w + (x & ~1);
                    int v = (d[uv] & 0xFF) - 128, u = (d[uv + 1] & 0xFF) - 128;
                    rgb.setRGB(x - rect.left, y - rect.top, new Color(clamp(l + 1.402 * v), clamp(l - 0.344 * u - 0.714 * v), clamp(l + 1.772 * u)).getRGB());
                }
            }
            ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality / 100f);
            try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
                writer.setOutput(ios);
                writer.write(null, new IIOImage(rgb, null, null), param);
            }
            return true;
        }

        private static int clamp(double c) {
            return (int) Math.max(0, Math.min(255, c));
        }
    }

    private static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /** Logs in and opens the record page from the Entities tab's stream menu item (the device has a camera and an accelerometer). */
    private CamRecordPage openRecordPage() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(sensors()).addSensor(accelerometer);
        EntityListPage list = openTab(logIn("admin", "admin"), "entities");
        select(list.getParent(), R.id.default_entity_list_menu_option_stream);
        CamRecordPage page = Robolectric.buildActivity(CamRecordPage.class, nextStarted(list)).setup().get();
        surfaceReady(page);
        return page;
    }

    private static CameraPreview preview(CamRecordPage page) {
        return page.findViewById(R.id.camerapreview);
    }

    private static Camera camera(CamRecordPage page) {
        return ReflectionHelpers.getField(page, "m_camera");
    }

    /** Plays the host once the page shows: Android creates the preview surface, then gives it its size. */
    private static void surfaceReady(CamRecordPage page) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview(page).m_surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.OPAQUE, 480, 640);
        }
    }

    /**
     * Plays the camera: where the app has queued a buffer with addCallbackBuffer, fills the next one with an NV21
     * frame of the preview size the app set, its left half bright and its right half dark (or the other way
     * round), and hands it to the app's callback. Returns false, dropping the frame, where no buffer is queued.
     */
    private boolean frame(CamRecordPage page, boolean brightLeft) {
        List<byte[]> queued = shadowOf(camera(page)).getAddedCallbackBuffers();
        if (queued.size() == filled) {
            return false;
        }
        byte[] buffer = queued.get(filled++);
        Camera.Size s = camera(page).getParameters().getPreviewSize();
        Arrays.fill(buffer, (byte) 128);
        for (int y = 0; y < s.height; y++) {
            for (int x = 0; x < s.width; x++) {
                buffer[y * s.width + x] = (byte) (x < s.width / 2 == brightLeft ? 235 : 16);
            }
        }
        shadowOf(camera(page)).invokePreviewCallback(buffer);
        return true;
    }

    /**
     * Presses record and plays one frame for each value, then the last one again, as a camera goes on, until the
     * stand-in holds them all; returns the upload's id.
     */
    private String record(CamRecordPage page, boolean... brightLeft) {
        page.findViewById(R.id.btn_start_stop_record).performClick();
        Wait.until("recording", preview(page)::isRecording);
        for (boolean b : brightLeft) {
            Wait.until("a frame taken", () -> frame(page, b));
        }
        Wait.until(brightLeft.length + " frames uploaded", () -> {
            frame(page, brightLeft[brightLeft.length - 1]);
            Map<String, List<byte[]>> uploads = server.uploads();
            return uploads.size() == 1 && uploads.values().iterator().next().size() >= brightLeft.length;
        });
        return server.uploads().keySet().iterator().next();
    }

    /** The upload's JPEG frame at that index. */
    private BufferedImage jpeg(String upload, int index) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(server.uploads().get(upload).get(index)));
    }

    /** The brightness (0-255) of a pixel of the JPEG. */
    private static int brightness(BufferedImage jpeg, int x, int y) {
        return new Color(jpeg.getRGB(x, y)).getGreen();
    }

    @Test
    public void recordUploadsJpegFramesUntilPressedAgain() throws IOException {
        CamRecordPage page = openRecordPage();
        // Held on its side (orientation 270), the frames go up as the camera gives them.
        shadowOf(sensors()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {SensorManager.GRAVITY_EARTH, 0, 0}).build());
        String upload = record(page, true, false);
        CheckBox button = page.findViewById(R.id.btn_start_stop_record);
        button.performClick();
        Wait.until("upload ended", () -> server.isUploadEnded(upload));
        assertFalse(preview(page).isRecording());
        assertFalse(button.isChecked());
        for (int i = 0; i < 2; i++) {
            BufferedImage jpeg = jpeg(upload, i);
            assertEquals(320, jpeg.getWidth());
            assertEquals(240, jpeg.getHeight());
            assertEquals(i == 0, brightness(jpeg, 80, 120) > 200);
            assertEquals(i == 1, brightness(jpeg, 240, 120) > 200);
        }
    }

    @Test
    public void cancelledWaitForTheUploadStartsNoRecording() throws InterruptedException {
        CamRecordPage page = openRecordPage();
        server.hold(true);
        page.findViewById(R.id.btn_start_stop_record).performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        wait.onBackPressed(); // the back key
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(wait.isShowing());
        server.hold(false);
        Wait.until("upload asked for", () -> !server.uploads().isEmpty());
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(preview(page).isRecording());
    }

    @Test
    public void resolutionItemStoresSizeAndReopensPageWithIt() {
        CamRecordPage page = openRecordPage();
        assertEquals(320, preview(page).m_previewSize.width);
        select(page, R.id.cam_record_resolution);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("High (640x480)", dialog.getItems()[0].toString());
        dialog.clickOnItem(0);
        assertTrue(page.isFinishing());
        CamRecordPage again = Robolectric.buildActivity(CamRecordPage.class, nextStarted(page)).setup().get();
        assertEquals(640, preview(again).m_previewSize.width);
        assertEquals(480, preview(again).m_previewSize.height);
    }

    @Test
    public void flashItemTogglesTorch() {
        // The device has a torch.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        Camera device = Camera.open();
        shadowOf(device.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        device.release();
        CamRecordPage page = openRecordPage();
        select(page, R.id.cam_record_flash);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(page).getParameters().getFlashMode());
        select(page, R.id.cam_record_flash);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(page).getParameters().getFlashMode());
    }

    @Test
    public void noFrameForWatchdogTimeStopsWithTimeOut() throws IOException {
        CamRecordPage page = openRecordPage();
        String upload = record(page, true);
        // Held upright (orientation 0), the 320x240 frame is turned a quarter.
        assertEquals(240, jpeg(upload, 0).getWidth());
        assertEquals(320, jpeg(upload, 0).getHeight());
        dialogSaying(page.getString(R.string.MessageWriteOperationTimedOut));
        assertFalse(preview(page).isRecording());
        assertFalse(((CheckBox) page.findViewById(R.id.btn_start_stop_record)).isChecked());
        Wait.until("upload ended", () -> server.isUploadEnded(upload));
    }
}
