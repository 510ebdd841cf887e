/*
 * Runs a barcode-scanning screen. onCreate wires the camera through CameraManager, a viewfinder
 * overlay and an AsyncDecode worker whose results come back as messages to a Handler bound to this
 * activity. An AtomicBoolean lets a preview frame reach the decoder only while no decode is in
 * flight; decode_failed reopens it, and decode_succeeded beeps and shows the text in a PopDialog.
 * The camera starts in onResume and stops in onPause. The action bar cycles a stored flash mode,
 * and a test button saves a captured JPEG.
 */
package cn.com.milania.magnitymx.scanner;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import cn.com.milania.magnitymx.C;
import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.camera.CameraView;
import cn.com.milania.magnitymx.data.LocalConfig;
import cn.com.milania.magnitymx.dialog.PopDialog;
import cn.com.milania.magnitymx.util.ActivityUtils;
import cn.com.milania.magnitymx.util.FileUtils;
import cn.com.milania.magnitymx.util.log.LogUtils;

import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public class ScanActivity extends Activity implements Handler.Callback {

    private CameraManager mCameraManager;
    private AsyncDecode mAsyncDecode;
    private AtomicBoolean mIsDecoding;
    private Handler mUiHandler;
    private ViewfinderView mFinderView;
    private ImageView mImageView;
    private BeepManager mBeepManager;
    /**
     * Holds the text of the latest successful scan for other code to read; it is reset to null on
     * each onCreate.
     */
    public static String mLastScanResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        mImageView = findViewById(R.id.image_view);
        mCameraManager = new CameraManager(findViewById(R.id.camera));
        mCameraManager.init(mCallback);
        mCameraManager.setFlashMode(MagApp.getLocalConfig().getVisibleFlashMode());
        mFinderView = findViewById(R.id.finder_view);
        mFinderView.setCameraManager(mCameraManager);
        // The handler is created on the UI thread here, so handleMessage runs on that thread's
        // looper.
        mUiHandler = new Handler(this);
        // Candidate points found while decoding are forwarded to the viewfinder for drawing.
        mAsyncDecode = new AsyncDecode(new ResultPointCallback() {
            @Override
            public void foundPossibleResultPoint(ResultPoint point) {
                mFinderView.addPossibleResultPoint(point);
            }
        });
        mAsyncDecode.start(mUiHandler, mCameraManager);
        // The flag must exist before frames arrive; that holds because the camera only starts in
        // onResume, after this runs.
        mIsDecoding = new AtomicBoolean(false);
        mBeepManager = new BeepManager(this);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.barScanTitle);
            actionBar.setDisplayShowHomeEnabled(false);
        }
        Button testButton = findViewById(R.id.test_button);
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The captured image is delivered to mCallback.onPictureTaken.
                mCameraManager.takePicture();
            }
        });
        mLastScanResult = null;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int id;
        // Any mode other than torch or auto, including off, shows the off icon.
        switch (MagApp.getLocalConfig().getVisibleFlashMode()) {
            case CameraView.FLASH_TORCH:
                id = R.drawable.flash_on;
                break;
            case CameraView.FLASH_AUTO:
                id = R.drawable.flash_auto;
                break;
            default:
                id = R.drawable.flash_off;
                break;
        }
        menu.findItem(R.id.action_flash).setIcon(id);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_scan, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.action_flash: {
                LocalConfig localConfig = MagApp.getLocalConfig();
                int targetMode;
                // Cycle the flash mode: auto -> on -> off -> auto
                switch (localConfig.getVisibleFlashMode()) {
                    case CameraView.FLASH_AUTO:
                        targetMode = CameraView.FLASH_TORCH;
                        break;
                    case CameraView.FLASH_TORCH:
                        targetMode = CameraView.FLASH_OFF;
                        break;
                    // FLASH_OFF and any unrecognised stored value fall back to auto.
                    default:
                        targetMode = CameraView.FLASH_AUTO;
                        break;
                }
                localConfig.setVisibleFlashMode(targetMode);
                mCameraManager.setFlashMode(targetMode);
                // Invalidating the panel makes onPrepareOptionsMenu run again, so the icon matches
                // the new mode.
                getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);

                break;
            }

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what) {
            // The decode gate is not reopened here, so after a success no further frames are sent
            // to the decoder in this activity instance.
            case R.id.decode_succeeded:
                final Result result = (Result) msg.obj;
                mBeepManager.playBeepSoundAndVibrate();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            mLastScanResult = result.getText();
                            PopDialog popDialog = PopDialog.newInstance(result.getText());
                            popDialog.show(getFragmentManager(), popDialog.getClass().toString());
                        }
                    }
                });
                break;
            case R.id.decode_failed:
                // Reopens the gate so the next preview frame is passed to the decoder.
                mIsDecoding.set(false);
                break;
        }

        return true;
    }

    /**
     * Shows the decoded text as a short toast; a null result shows nothing.
     */
    public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
        if (rawResult != null) {
            Toast.makeText(this, rawResult.getText(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The camera starts only when this call returns true; otherwise it stays stopped until a
        // later onResume.
        boolean ret = ActivityUtils.requestRuntimePermission(this,
                new String[] { Manifest.permission.CAMERA }, C.Request.CAMERA_REQ_CODE);

        if (ret) {
            mCameraManager.start();
        }

        mBeepManager.updatePrefs();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (grantResults.length > 0 &&
                grantResults[0] != PackageManager.PERMISSION_GRANTED) {
        }
    }

    @Override
    protected void onPause() {

        mBeepManager.close();

        // Stopping also clears the cached framing rectangles, so they are rebuilt after the next
        // start.
        mCameraManager.stop();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the decode worker started in onCreate.
        mAsyncDecode.stop();
        super.onDestroy();
    }


    private CameraView.Callback mCallback = new CameraView.Callback() {
        @Override
        public void onCameraOpened() {
            LogUtils.t("onCameraOpened");
        }

        @Override
        public void onCameraClosed() {
            LogUtils.t("onCameraClosed");
        }

        @Override
        public void onPictureTaken(byte[] data) {
            // Writes the raw JPEG bytes to a new file with a .jpg name. A write failure is
            // reported by a toast posted through runOnUiThread, so the toast shows whichever
            // thread delivers this callback; the thread name is logged either way.
            File file = FileUtils.generateMediaStoragePathName(MagApp.getInstance(), null, ".jpg");
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(data);
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(ScanActivity.this, R.string.captureFail, Toast.LENGTH_SHORT).show());
            }
            LogUtils.t("onPictureTaken " + Thread.currentThread().getName());
        }

        @Override
        public void onVideoRecorded(String path) {
            LogUtils.t("onVideoRecorded");
        }

        @Override
        public void onFramePreview(byte[] data, int width, int height, int orientation) {

            // Only hand a new frame to the decoder when it is idle
            if (!mIsDecoding.getAndSet(true)) {
                mAsyncDecode.notifyDecode(data, width, height);
            }

        }

        @Override
        public void onError(int code) {
            LogUtils.w("onError");
        }
    };
}
