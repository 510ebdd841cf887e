/*
 * Drives the barcode scanner end to end: a back camera is registered with the camera2 shadow, the
 * scanner is opened from the main screen, and hand-made luminance frames are fed to its camera
 * view. A frame with no code must be refused so the next frame can be decoded. A frame with a QR
 * code drawn into the scan window must set the static last scan result and show it in an alert.
 * The result stays static across tests, so forgetScan clears it after each one.
 */
package cn.com.milania.magnitymx.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.util.Size;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import cn.com.milania.magnitymx.Host;
import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.MainActivity;
import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.camera.CameraView;
import cn.com.milania.magnitymx.util.FileUtils;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land", shadows = Host.HostSurfaceView.class)
public class ScanActivityTest {
    /**
     * Preview size in pixels: the camera reports it, and each frame is W*H bytes, 307200 for
     * 640x480.
     */
    private static final int W = 640, H = 480;
    private static final String CODE = "Substation-East - Bay 3";

    @After
    public void forgetScan() {
        // the last scan is static and would name the captures of later tests
        ScanActivity.mLastScanResult = null;
    }

    @Test
    public void scannerDecodesQrCodeFromPreviewFrame() throws Exception {
        // the phone's back camera, as camera2 reports it
        Context app = RuntimeEnvironment.getApplication();
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Only a back lens is registered, at orientation 0, with 640x480 as both its preview and
        // its JPEG output size.
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.SENSOR_ORIENTATION, 0);
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(W, H)).addOutputSize(0x21 /* BLOB: JPEG */, new Size(W, H)).build());
        shadowOf((android.hardware.camera2.CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);

        ActivityController<MainActivity> main = Host.launch();
        main.get().findViewById(R.id.barcode_scan_layout).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class, intent).setup();
        final ScanActivity scan = controller.get();
        // the user allows the camera; the scanner resumes when the permission dialog closes
        Host.grantPermissions(scan);
        controller.pause().resume();
        CameraView view = scan.findViewById(R.id.camera);
        // The surface is handed to the view directly, with the view's own size.
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), view.getWidth(), view.getHeight());
        // The framing rectangle in preview coordinates is where frame() centres the code.
        Rect window = ((CameraManager) Host.field(scan, "mCameraManager")).getFramingRectInPreview();

        // a frame without a code is answered with decode_failed, which lets the next frame in
        final AtomicBoolean decoding = Host.field(scan, "mIsDecoding");
        view.onFramePreview(frame(null), W, H, 0);
        waitFor(() -> !decoding.get());
        assertNull(ScanActivity.mLastScanResult);

        view.onFramePreview(frame(window), W, H, 0);
        waitFor(() -> ScanActivity.mLastScanResult != null);
        assertEquals(CODE, ScanActivity.mLastScanResult);
        // The decoded text is also the message of the latest alert, and capture names built from
        // it end in "Substation-East-Bay 3.jpg" for the scanned "Substation-East - Bay 3".
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(CODE, shadowOf(shown).getMessage().toString());
        // captures are named after the last scan
        assertTrue(FileUtils.generateMediaStoragePathName(MagApp.getInstance(), ScanActivity.mLastScanResult, ".jpg")
                .getName().endsWith("Substation-East-Bay 3.jpg"));
        main.pause().stop().destroy();
    }

    private static void waitFor(BooleanSupplier done) {
        // Up to 200 checks with Host.run(25) between them; a timeout does not fail here, so the
        // assertion that follows fails instead.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Host.run(25);
    }

    /** The luminance plane of a preview frame: white, with the QR code in the middle of the scan window. */
    private static byte[] frame(Rect window) throws Exception {
        // Every luminance byte starts light at 0xE0, and the code's dark modules are drawn at
        // 0x10.
        byte[] y = new byte[W * H];
        Arrays.fill(y, (byte) 0xE0);
        if (window != null) {
            // Width and height 0 ask for the code at its smallest size, quiet margin included.
            BitMatrix qr = new QRCodeWriter().encode(CODE, BarcodeFormat.QR_CODE, 0, 0);
            // Each module becomes a 4x4 pixel block, and the scaled code is centred on the window:
            // a matrix 29 wide becomes 116 pixels, so left is centerX minus 58.
            int scale = 4;
            int left = window.centerX() - qr.getWidth() * scale / 2;
            int top = window.centerY() - qr.getHeight() * scale / 2;
            for (int i = 0; i < qr.getWidth() * scale; i++) {
                for (int j = 0; j < qr.getHeight() * scale; j++) {
                    if (qr.get(i / scale, j / scale)) {
                        // The plane is row-major, so pixel (left + i, top + j) sits at (top + j) *
                        // W + left + i; the scaled code must fit inside the frame.
                        y[(top + j) * W + left + i] = 0x10;
                    }
                }
            }
        }
        return y;
    }
}
