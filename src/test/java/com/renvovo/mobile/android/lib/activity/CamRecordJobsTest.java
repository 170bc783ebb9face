package com.renvovo.mobile.android.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.widget.CheckBox;

import com.renvovo.mobile.android.lib.R;
import com.renvovo.mobile.android.lib.StandInTest;
import com.renvovo.mobile.android.lib.Wait;
import com.renvovo.mobile.android.lib.ui.custom.CameraPreview;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** Issue 8: recording the phone camera and uploading it, run against the stand-in. */
public class CamRecordJobsTest extends StandInTest {

    /** Logs in and opens the record page from the Entities tab's stream menu item (the device has a camera). */
    private CamRecordPage openRecordPage() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        EntityListPage list = openTab(logIn("admin", "admin"), "entities");
        select(list.getParent(), R.id.default_entity_list_menu_option_stream);
        return Robolectric.buildActivity(CamRecordPage.class, nextStarted(list)).setup().get();
    }

    private static CameraPreview preview(CamRecordPage page) {
        return page.findViewById(R.id.camerapreview);
    }

    private static Camera camera(CamRecordPage page) {
        return ReflectionHelpers.getField(page, "m_camera");
    }

    /** Plays the camera: one NV21 preview frame of the preview size to the callback the app registered. */
    private static void frame(CamRecordPage page) {
        Camera.Size s = preview(page).m_previewSize;
        shadowOf(camera(page)).invokePreviewCallback(new byte[s.width * s.height * 3 / 2]);
    }

    /** Presses record and waits until the stand-in holds the given number of frames of the (only) upload; returns its id. */
    private String record(CamRecordPage page, int frames) {
        page.findViewById(R.id.btn_start_stop_record).performClick();
        Wait.until("recording", preview(page)::isRecording);
        Wait.until(frames + " frames uploaded", () -> {
            frame(page);
            Map<String, List<byte[]>> uploads = server.uploads();
            return uploads.size() == 1 && uploads.values().iterator().next().size() >= frames;
        });
        return server.uploads().keySet().iterator().next();
    }

    @Test
    public void recordUploadsJpegFramesUntilPressedAgain() throws IOException {
        CamRecordPage page = openRecordPage();
        String upload = record(page, 3);
        for (byte[] jpeg : server.uploads().get(upload)) {
            assertNotNull("a whole JPEG", ImageIO.read(new ByteArrayInputStream(jpeg)));
        }
        CheckBox button = page.findViewById(R.id.btn_start_stop_record);
        button.performClick();
        Wait.until("upload ended", () -> server.isUploadEnded(upload));
        assertFalse(preview(page).isRecording());
        assertFalse(button.isChecked());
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
    public void noFrameForWatchdogTimeStopsWithTimeOut() {
        CamRecordPage page = openRecordPage();
        String upload = record(page, 1);
        dialogSaying(page.getString(R.string.MessageWriteOperationTimedOut));
        assertFalse(preview(page).isRecording());
        assertFalse(((CheckBox) page.findViewById(R.id.btn_start_stop_record)).isChecked());
        Wait.until("upload ended", () -> server.isUploadEnded(upload));
    }
}
