/*
 * Contract that CameraView implements for Camera2: it exposes the view's context, surface texture
 * and transform, and accepts the preview aspect ratio and camera events.
 */
package cn.com.milania.magnitymx.camera;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;

interface CameraViewImpl {

    Context getContextInternal();
    SurfaceTexture getSurfaceTextureInternal();
    void setTransformInternal(Matrix matrix);

    void setAspectRatio(int width, int height);

    void onCameraOpened();
    void onCameraClosed();
    void onPictureTaken(byte[] data);
    void onVideoRecorded(String path);
    void onFramePreview(byte[] data, int width, int height, int orientation);
    void onError(int error);

}
