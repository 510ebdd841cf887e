package cn.com.milania.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import cn.com.milania.sdk.types.CameraInfo;
import cn.com.milania.sdk.types.CameraInfoEx;
import cn.com.milania.sdk.types.CorrectionPara;
import cn.com.milania.sdk.types.DDTPara;
import cn.com.milania.sdk.types.FilterPara;
import cn.com.milania.sdk.types.ImageEnhancement;
import cn.com.milania.sdk.types.JRect;
import cn.com.milania.sdk.types.MDT;
import cn.com.milania.sdk.types.ObjRecoInfo;
import cn.com.milania.sdk.types.RectROI;
import cn.com.milania.sdk.types.RectROIReport;
import cn.com.milania.sdk.types.RemoteInfo;
import cn.com.milania.sdk.types.StatisticInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This class encapsulates milania thermal camera datatypes and device operations.
 */
public class MagDevice implements MagUsb.IUSBCallback {
    /**
     * -1 means no channel. It is set by the connect methods, the USB result, and the DDT loaders.
     */
    private int mChannel = -1;
    /** Connection succeed. */
    public static final int CONN_SUCC = 1;
    /** Connection pending. */
    public static final int CONN_PENDING = 0;
    /** Connection failed. */
    public static final int CONN_FAIL = -1;
    /** Connection disconnected. */
    public static final int CONN_DETACHED = -2;

    /** Default timeout for network connection, in milliseconds. */
    private static final int MAG_DEFAULT_TIMEOUT = 2000;

    private static final String TAG = "milania";

    static {
        // Every native method depends on this library. A load failure throws UnsatisfiedLinkError
        // when the class is first initialised.
        System.loadLibrary("thermogroupsdk");
    }

    private Context mContext;

    private MagUsb mUsb;

    /**
     * This class encapsulates commands to control PTZ.
     *
     * @see #setPTZCmd
     */
    public static class PTZCmd {
        /** PTZ command: stop pan and tilt. */
        public static final int PTZStop = 0;
        /** PTZ command: move right. */
        public static final int PTZRight = 1;
        /** PTZ command: move left. */
        public static final int PTZLeft = 2;
        /** PTZ command: move up. */
        public static final int PTZUp = 3;
        /** PTZ command: move down. */
        public static final int PTZDown = 4;
        /** PTZ command: move up and right. */
        public static final int PTZUpRight = 5;
        /** PTZ command: move up and left. */
        public static final int PTZUpLeft = 6;
        /** PTZ command: move down and right. */
        public static final int PTZDownRight = 7;
        /** PTZ command: move down and left. */
        public static final int PTZDownLeft = 8;
        /** PTZ command: set preset. */
        public static final int PTZSetPreset = 9;
        /** PTZ command: move telephoto to preset. */
        public static final int PTZCallPreset = 10;
        /** PTZ command: clear preset. */
        public static final int PTZClearPreset = 11;
        /** PTZ command: set auxiliary. */
        public static final int PTZSetAuxiliary = 12;
        /** PTZ command: clear auxiliary. */
        public static final int PTZClearAuxiliary = 13;
        /** PTZ command: stop zoom. */
        public static final int PTZZoomStop = 14;
        /** PTZ command: zoom in. */
        public static final int PTZZoomIn = 15;
        /** PTZ command: zoom out. */
        public static final int PTZZoomOut = 16;
        /** PTZ command: stop focus. */
        public static final int PTZFocusStop = 17;
        /** PTZ command: focus auto. */
        public static final int PTZFocusAuto = 18;
        /** PTZ command: focus out. */
        public static final int PTZFocusFar = 19;
        /** PTZ command: focus in. */
        public static final int PTZFocusNear = 20;

        /** PTZ command: focus goto. */
        public static final int PTZFocusGoto = 21;
        /** PTZ command: zoom goto value. */
        public static final int PTZZoomGoto = 22;
        /** PTZ command: pan goto. */
        public static final int PTZPanGoto = 23;
        /** PTZ command: tilt goto. */
        public static final int PTZTiltGoto = 24;
        /** PTZ command: pan goto relative. */
        public static final int PTZPanGotoRelative = 25;
        /** PTZ command: tilt goto relative. */
        public static final int PTZTiltGotoRelative = 26;
    }

    /**
     * This class encapsulates enumerations to query PTZ state.
     */
    public static class PTZQueryCmd {
        /** PTZ query command: query pan. */
        public static final int PTZQueryPan= 0;
        /** PTZ query command: query tilt. */
        public static final int PTZQueryTilt = 1;
        /** PTZ query command: query telephoto position. */
        public static final int PTZQueryZoomPosition = 2;
        /** PTZ query command: query telephoto state. */
        public static final int PTZQueryZoomState = 3;
        /** PTZ query command: query focus position. */
        public static final int PTZQueryFocusPosition = 4;
        /** PTZ query command: query focus state. */
        public static final int PTZQueryFocusState = 5;

    }


    public static class PTZProtocol {
        /** Pelco protocol D. */
        public static final int ProtocolPelcoD = 0;
        /** Pelco protocol P. */
        public static final int ProtocolPelcoP = 1;
    }

    /**
     * Asynchronous callback for new frame message.
     *
     * @see #play(IFrameCallBack, int, int, int)
     * @see #loadDDT(String, int, int, IFrameCallBack, DDTPara)
     * @see #loadBufferedDDT(int, int, byte[], IFrameCallBack, DDTPara)
     */
    public interface IFrameCallBack {
        /**
         * Called when a new frame come.
         * @param width frame width.
         * @param height frame height.
         * @param streamtype frame stream type, {@link StreamType}.
         */
        void newFrame(int width, int height, int streamtype, int errcode);
    }

    public interface IReconnectCallBack {
        void reconnect(int errcode, int triedTimes);
    }

    public interface IVisibleReconnectCallBack {
        void reconnect(int errcode);
    }

    /**
     * Pixel formats of visible light video.
     */
    public static class VideoPixFormat {
        /** Unknown format. */
        public static final int pixfmtUnknown = -1;
        /** Y planar, UV planar 2*2 subsampling.*/
        public static final int pixFmtYUV420P = 0;
        /**RGB 3 bytes per pixel. */
        public static final int pixFmtRGB24 = 2;
        /**Y planar, UV planar 2*1 subsampling. */
        public static final int pixFmtYUV422P = 4;
        /**XRGB. */
        public static final int pixFmtARGB = 25;
        /**RGBX. */
        public static final int pixFmtRGBA = 26;
        /**XBGR. */
        public static final int pixFmtABGR = 27;
        /**BGRX. */
        public static final int pixFmtBGRA = 28;
    };

    /** This class encapsulates enumerations for stream type. */
    public static class StreamType {
        /** Temperature stream. */
        public static final int StreamTemperature = 0x02;
        /** Video stream. */
        public static final int StreamVideo = 0x04;
        /** Hybrid stream. */
        public static final int StreamHybrid = 0x06;

    }

    /** This class encapsulates enumerations for electronic zoom of video. */
    public static class ElectronicZoom {
        /** none. */
        public static final int E1X = 0;
        /** 2X. */
        public static final int E2X = 1;
        /** 4X. */
        public static final int E4X = 2;
        /** 8x. */
        public static final int E8X = 3;
        /** 16X. */
        public static final int E16X = 4;
    }

    /** This class encapsulates enumerations for auxiliary plot type. */
    public static class AnalogPlot {
        /** none. */
        public static final int AnalogPlotNone = 0;
        /** center cross. */
        public static final int AnalogPlotCenterCross = 1;
        /** maximum temperature. */
        public static final int AnalogPlotMaxTemperature = 2;
        /** ROI. */
        public static final int AnalogPlotROI = 3;
    }

    public interface IRectROICallBack {
        void rectRoiReport(RectROIReport[] plotReports, int count);
    }

    public interface IObjRecoCallBack {
        void objRecoReport(ObjRecoInfo[] objRecoReports, int count);
    }

    /**
     * Asynchronous callback for usb connection.
     */
    public interface IUsbConnCallback {
        /**
         * Called when usb connection.
         * @param result success or fail.
         */
        void connectResult(int result);
    }

    /** This class encapsulates enumerations for pseudo color. */
    public static class ColorPalette {
        /** Gray 0-255. */
        public static final int PaletteGray0to255 = 0;
        /** Gray 255-0. */
        public static final int PaletteGray255to0 = 1;
        /** Iron Bow. */
        public static final int PaletteIronBow = 2;
        /** Rain Bow. */
        public static final int PaletteRainBow = 3;
        /** Glow Bow. */
        public static final int PaletteGlowBow = 4;
        /** Autumn. */
        public static final int PaletteAutumn = 5;
        /** Winter. */
        public static final int PaletteWinter = 6;
        /** Metal Hot. */
        public static final int PaletteHotMetal = 7;
        /** Jet. */
        public static final int PaletteJet = 8;
        /** Color Saturation. */
        public static final int PaletteRedSaturation = 9;
        /** High Contrast. */
        public static final int PaletteHighContrast = 10;
        /** Iron Bow 2. */
        public static final int PaletteIronBow2 = 11;
        /** Blue-->Red. */
        public static final int PaletteBlue2Red = 12;
    }

    /**
     * connect to camera by link type.
     * @param channelType 0 for an integer ip address, 1 for a usb device handle.
     * @param channel ip address or usb device handle.
     * @param timeout timeout for connection.
     * @return channel of the camera, negative on failure.
     */
    private native int LinkCamera(int channelType, int channel, int timeout);

    /**
     * connect to camera using ip address.
     * @param ipAddr ip address of camera.
     * @param timeout timeout for connection.
     * @return channel of the camera, negative on failure.
     */
    private native int LinkCamera(String ipAddr, int timeout);

    private native int LinkCamera(String cloudIpAddr, int cloudPort, String cloudUser, String cloudPwd, int devID, String camUser, String camPwd, int timeout);

    /**
     * connect to camera using separate command and image ports.
     * @param ipAddr ip address
     * @param cmdPort command port
     * @param imgPort image port
     * @param cloudUser cloud username
     * @param cloudPwd cloud pwd
     * @param devID cameraID
     * @param camUser user name
     * @param camPwd user pwd
     * @param timeout   time out
     * @return channel of the camera, negative on failure.
     */
    private native int LinkCamera(String ipAddr, int cmdPort, int imgPort ,String cloudUser, String cloudPwd, int devID, String camUser, String camPwd, int timeout);

    /**
     * disconnect from camera.
     */
    private native void DislinkCamera(int channel);


    /**
     * start processing image.
     * @param callBack image processing callback.
     * @param colorbarWidth width of the colorbar.
     * @param colorbarHeight height of the colorbar.
     * @param streamType stream type, {@link StreamType}
     */
    private native boolean StartProcessImage(int channel, IFrameCallBack callBack,
                                             int colorbarWidth, int colorbarHeight, int streamType);

    /**
     * start processing image. this function accept pulse rgb image.
     * @param callBack image processing callback.
     * @param colorbarWidth width of the colorbar.
     * @param colorbarHeight height of the colorbar.
     * @param streamtype stream type, {@link StreamType}
     */
    private native boolean StartProcessPulseImage(int channel, IFrameCallBack callBack,
                                                  int colorbarWidth, int colorbarHeight,
                                                  int streamtype);

    /*
     * transfer pulse image data to display
     */
    private native boolean TransferPulseImage(int channel);

    /**
     * stop processing image by this camera.
     */
    private native void StopProcessImage(int channel);

    /**
     * check if this camera is processing image.
     */
    private native boolean IsProcessingImage(int channel);

    /**
     * check if this camera is linked.
     */
    private native boolean IsLinked(int channel);

    /**
     * get camera information.
     * @param cameraInfo structure CameraInfo to fill.
     * @return true if success.
     */
    private native boolean GetCameraInfo(int channel, CameraInfo cameraInfo);

    /**
     * get extended camera information.
     * @param cameraInfoEx structure CameraInfoEx to fill.
     * @return true if success.
     */
    private native boolean GetCameraInfoEx(int channel, CameraInfoEx cameraInfoEx);

    /**
     * remote configuration structure.
     */
    private native boolean GetRemoteInfo(int channel, RemoteInfo remoteInfo);

    private native int GetRecentHeartBeat(int channel);

    private native boolean SetReConnectCallBack(int channel, IReconnectCallBack callBack);

    private native boolean ResetCamera(int channel);

    private native boolean SetIoAlarmState(int channel, boolean state);

    private native boolean TriggerFFC(int channel);

    private native boolean AutoFocus(int channel);

    private native boolean SetPTZCmd(int channel, int cmd, int speed);

    private native int QueryPTZState(int channel, int cmd, int timeout);

    private native boolean SetSerialCmd(int channel, byte[] data, int dataSize);

    private native boolean SetRemoteInfo(int channel, RemoteInfo remoteInfo);

    /**
     * remote ROI plot on screen.
     */
    private native boolean SetRemoteROI(int channel, RectROI[] rois);

    private native boolean SetRemoteROICallBack(int channel, IRectROICallBack remoteCallBack);

    private native boolean SetObjRecoCallBack(int channel, IObjRecoCallBack remoteCallBack);

    /**
     * set color palette of the image.
     * @param colorPaletteType {@link ColorPalette}
     */
    private native void SetColorPalette(int channel, int colorPaletteType);

    /**
     * detail enhancement means.
     */
    private native void SetDetailEnhancement(int channel, int value, boolean enableGlint);

    private native boolean SetEnhancementMethod(int channel, ImageEnhancement enhancement);

    /**
     * set isothermal temperature to display.
     */
    private native void SetIsothermalPara(int channel, int minPercentage, int maxPercentage);

    /**
     * set auto enlarge area size.<br/>
     * {@link #SetSubsectionEnlargePara}
     */
    private native void SetAutoEnlargePara(int channel, int enlargeFct, int minAreaSize, int maxAreaSize);

    /**
     * set custom zoom value.
     * @param midTemp from [midTemp-value, midTemp+value].
     * @param factor zoom factor {@link #SetAutoEnlargePara}
     */
    private native boolean SetSubsectionEnlargePara(int channel, int factor, int midTemp, int value, int zoomFct);

    private native boolean SetImageTransform(int channel, int flip, int rotate);

    private native void SetElectronicZoom(int channel, int Value, int CenterX, int CenterY);
    private native int GetElectronicZoom(int channel);

    private native boolean SetVideoContrast(int channel, int contrast);

    private native boolean SetVideoBrightness(int channel, int brightness);

    private static native void SetFilter(int filter);

    /**
     * set correction parameter
     * {@link CorrectionPara}
     */
    private native float SetCorrectionPara(int channel, CorrectionPara correctionParam, boolean enableCameraCorrect);

    /**
     * get correction parameters
     * @param correctionParam {@link CorrectionPara}
     */
    private native boolean GetCorrectionPara(int channel, CorrectionPara correctionParam);

    /**
     * copy temperature image buffered in app to a bitmap.
     * this function is used for processing image ready for displaying.
     * @return Bitmap object.
     */
    private native Bitmap GetOutputImage(int channel);

    private native boolean GetOutputImageData(int channel, byte[] outImage);

    private native boolean GetOutputImageData(int channel, int[] outImage);

    /**
     * get color bar buffered image.
     * @return Bitmap object.
     */
    private native Bitmap GetOutputColorBarImage(int channel);

    private native boolean GetOutputColorBarData(int channel, int[] outColorbar);

    /**
     * get video image buffered in server.
     * this function is used for processing image ready for displaying.
     * @return Bitmap object.
     */
    private native Bitmap GetOutputVideoImage(int channel);

    private native boolean GetOutputVideoData(int channel, int[] outVideo);

    private native boolean GetFrameStatisticalData(int channel, StatisticInfo data);

    /**
     * convert raw temperature unint to centigrade degree.<br/>
     * @param pos temperature data position of image.
     * {@link #GetTemperatureData}
     */
    private native int FixTemperature(int channel, int rawTemp, float emissivity, int pos);

    /**
     * convert raw temperature unint to centigrade degree.<br/>
     * @param x x-position in the image.
     * @param y y-position in the image.
     * {@link #GetTemperatureData}
     */
    private native int FixTemperature(int channel, int rawTemp, float emissivity, int x, int y);

    private native boolean GetTemperatureData_Raw(int channel, int[] outData, boolean thermalOnly);

    private native boolean GetTemperatureData(int channel, int[] outData, boolean thermalOnly);

    /**
     * read temperature data around a point.
     * @param PosX x value of the position.
     * @param PosY y value of the position.
     * @param Radius radius of area.
     * @return temperature unint.
     */
    private native int  GetTemperatureProbe(int channel, int PosX, int PosY, int Radius);

    /**
     * read temperature data of area.
     * @param Value position of center.
     * @param Radius radius of area.
     * @return temperature unint.
     */
    private native int  GetTemperatureProbe(int channel, int Value, int Radius);

    /**
     * read line temperature info.
     * @param StartX start x coordination of a line.
     * @param StartY start y coordination of a line.
     * @param EndX end x coordination of a line.
     * @param EndY end y coordination of a line.
     * @param info array contains:<br/>
     * max temperature <br/>
     * min temperature<br/>
     * average temperature<br/>
     */
    private native boolean GetLineTemperatureInfo(int channel,
                                            int StartX, int StartY,
                                            int EndX, int EndY,
                                            int[] info);

    private native boolean GetRectTemperatureInfo(int channel,
                                                  int StartX, int StartY,
                                                  int EndX, int EndY,
                                                  int[] info);

    private native boolean GetEllipseTemperatureInfo(int channel,
                                                  int StartX, int StartY,
                                                  int EndX, int EndY,
                                                  int[] info);

    private native boolean GetRgnTemperatureInfo(int channel, int[] pos, int[] info);

    private native boolean SaveMGT(int channel, String fileName);
    private native boolean SaveDDT(int channel, String fileName);
    private static native boolean nativeSaveMDT(MDT obj, String fileName);
    private native int SaveDDT2Buffer(int channel, byte[] fileBuffer);

    private static native boolean nativeLoadMDT(String fileName, MDT obj);
    private native int LoadDDT(String fileName, int colorbarWidth, int colorbarHeight,
                               IFrameCallBack callBack, DDTPara ddtPara);

    private native int LoadBufferedDDT(int colorbarWidth, int colorbarHeight, byte[] fileBuffer,
                               IFrameCallBack callBack, DDTPara ddtPara);

    private native void UnloadDDT(int channel);

    private native boolean SaveBMP(int channel, int Value, String fileName);

    private native boolean SDStorageMGT(int channel);
    private native boolean SDStorageBMP(int channel);

    private native boolean SDStorageMGSStart(int channel);
    private native boolean SDStorageMGSStop(int channel);
    private native boolean SDStorageAviStart(int channel);
    private native boolean SDStorageAviStop(int channel);

    private native boolean LocalStorageMgsRecord(int channel, String filename, int frameRate);
    private native int LocalStorageMgsPlay(int channel, String filename);
    private native boolean LocalStorageMgsPopFrame(int channel);
    private native boolean LocalStorageMgsSeekFrame(int channel, int index);
    private native void LocalStorageMgsStop(int channel);

    private native boolean IsLocalMgsRecording(int channel);
    private native boolean IsLocalMgsPlaying(int channel);

    private native void Pause(int channel);
    private native void Resume(int channel);
    private native boolean IsPause(int channel);


    private native void Lock(int channel);
    private native void Unlock(int channel);

    /** copy src bitmap to dst. */
    private static native boolean nativeCopyBitmap(Bitmap dst, Bitmap src);
    /** blend src bitmap with dst bitmap. */
    private static native boolean nativeBlendBitmap(Bitmap dst, Bitmap src, int ratio);

    // for visible light function =========================
    private static native int VisPlay(int channel, String rtspURL, int dstPixFmt, IVisibleFrameCallBack frameCallBack, int rectroi_enable, int rectroi_update_interval);
    private static native boolean VisIsPlaying(int channel);
    private static native int VisGetWidth(int channel);
    private static native int VisGetHeight(int channel);
    private static native int VisGetData(int channel, int[] data);
    private static native int VisGetData2(int channel, byte[] data);
    private static native void VisStop(int channel);
    private static native int VisSaveBMP(int channel, String fileName);
    private static native void VisSetReconnectCallback(int channel, IVisibleReconnectCallBack callback);

    private static native void VisLock(int channel);
    private static native void VisUnlock(int channel);

    private static native String GetLastError();

    public interface IVisibleFrameCallBack {
        void newFrame(int width, int height, int errcode);
    }

    private native Bitmap VisGetImage(int channel);

    /**
     * Non-null only while visible-light video is decoded through MediaCodec. Several methods use
     * this to choose between the native and the MediaCodec path.
     */
    private MediaCodec mDecoder = null;
    private Surface mTextureSurface = null;

    // visible light stream without native decoding
    private static native int VisPlay_no_decode(int channel, String rtspURL, IVisibleFrameCallBack frameCallBack, int rectroi_enable, int rectroi_update_interval);
    private static native int VisGetData_no_decode(int channel, byte[] data);
    private static native int VisGetExtraData_no_decode(int channel, int type, byte[] data);

    /**
     * Written by the caller's thread and read by the decode loop on the handler thread. volatile
     * makes the stop request visible to that loop.
     */
    private volatile boolean mIsDecoderRunning = false;
    private HandlerThread mHandlerThread; //解码线程

    /**
     * Kept so visSaveImage can read frames back from a TextureView.
     */
    private View mRenderView; //显示组件

    // imageAlgSDK ===========
    private native boolean SetDetectParameter(int channel, FilterPara filterPara);
    private native boolean GetDetectSuggestedParameter(int channel, FilterPara filterPara);
    private native boolean SetDetectMaskPoints(int channel, int[] maskPoints);

    private native int FindDetectTarget(int channel, byte[] data, int width, int height, JRect[] rects);

    private native int EstimateUnderArmTempFromForeheadRect(int channel, int x, int y, int width, int height);
    private native boolean ConvertVisCorr2IrCorr(int channel, int visCorrX, int visCorrY, float visCorrDistance, int[] irCorrXY);
    private native boolean ConvertIrCorr2VisCorr(int channel, int irCorrX, int irCorrY, float visCorrDistance, int[] visCorrXY);

    /**
     * Builds an H.264 MediaCodec decoder for the stream started by VisPlay_no_decode. Extra data
     * types 0 and 1 become the codec-specific buffers csd-0 and csd-1. Returns 0 on success, -2 if
     * either header is unavailable, and -20 if the codec cannot be created, configured or started.
     */
    private int createMediaDecoder() {
        byte[] h264Header1 = new byte[1024];
        int h264HeaderSize1 = visGetExtraData_no_decode(0, h264Header1);
        byte[] h264Header2 = new byte[1024];
        int h264HeaderSize2 = visGetExtraData_no_decode(1, h264Header2);

        // A negative size means the stream has not delivered that header. The decoder is not
        // configured without both.
        if ((h264HeaderSize1 < 0) || (h264HeaderSize2 < 0)) {
            return -2;
        }

        // Width and height are read from the running stream, so the stream must already be
        // playing.
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, visGetWidth(), visGetHeight());
        mediaFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(h264Header1, 0, h264HeaderSize1));
        mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(h264Header2, 0, h264HeaderSize2));

        // If the view has no surface yet, the decoder is configured with a null surface. Nothing
        // is then rendered to the view.
        Surface surface = null;
        if (mRenderView instanceof SurfaceView) {
            SurfaceHolder surfaceHolder = ((SurfaceView)mRenderView).getHolder();
            if (surfaceHolder != null) {
                surface = surfaceHolder.getSurface();
            }
        } else if (mRenderView instanceof TextureView) {
            SurfaceTexture surfaceTexture = ((TextureView)mRenderView).getSurfaceTexture();
            if (surfaceTexture != null) {
                // A TextureView needs a new Surface wrapped around its SurfaceTexture, released
                // with the decoder. A SurfaceView exposes its Surface directly through the holder.
                surface = mTextureSurface = new Surface(surfaceTexture);
            }
        }

        try {
            mDecoder = MediaCodec.createDecoderByType("video/avc");
            mDecoder.configure(mediaFormat, surface, null, 0);
            mDecoder.start();
        } catch (Exception e) {
            String errmsg = e.getMessage();
            if (errmsg != null) {
                Log.e(TAG, errmsg);
            }
            return -20;
        }

        return 0;
    }

    /**
     * Releases the decoder and a TextureView's Surface, and clears mDecoder. A null mDecoder marks
     * the non-MediaCodec path in visGetData, visGetData2 and visSaveImage.
     */
    private void destroyMediaDecoder() {
        if (mDecoder != null) {
            try {
                // stop() throws IllegalStateException when the codec is not executing, for example
                // after a failed start. The exception is swallowed so release() still runs.
                mDecoder.stop();
            } catch (IllegalStateException e1) {
            }

            mDecoder.release();
            mDecoder = null;
        }
        if (mTextureSurface != null) {
            mTextureSurface.release();
            mTextureSurface = null;
        }
    }

    private byte[] byteBufferClone(ByteBuffer original, byte[] data) {
        int position = original.position();
        int limit = original.limit();
        if (data == null) {
            data = new byte[original.remaining()];
        }
        original.get(data);
        original.position(position);
        original.limit(limit);

        return data;
    }

    /**
     * set the detect filter.
     * @param filter filter type.
     */
    public static void setFilter(int filter) {
        SetFilter(filter);
    }

    /**
     * connect to camera using ip address.
     * @param ipAddr remote ip address of camera.
     * @return CONN_SUCC if success, CONN_FAIL unless.
     */
    public int connect(String ipAddr) {
        return connect(ipAddr, MAG_DEFAULT_TIMEOUT);
    }

    public int connect(int ipAddr) {
        return connect(ipAddr, MAG_DEFAULT_TIMEOUT);
    }

    /**
     * connect to camera using an ip address in integer form.
     * @param ipAddr ip address of camera.
     * @param timeout timeout for connection.
     * @return CONN_SUCC if success, CONN_FAIL unless
     */
    public int connect(int ipAddr, int timeout) {
        // Any held channel, 0 included, blocks a new connection. -1 marks no channel.
        if (mChannel >= 0)
            return CONN_FAIL;

        mChannel = LinkCamera(0, ipAddr, timeout);
        return (mChannel<0) ? CONN_FAIL : CONN_SUCC;
    }

    /**
     * Receives the USB permission outcome when connectUsb returned CONN_PENDING. -1 means granted,
     * and channel then holds the USB handle to link. -2 is failure and -4 is detach. Any other
     * status is ignored and the callback is not called.
     */
    @Override
    public void usbResult(Context context, int status, int channel, IUsbConnCallback connCallback) {
        switch (status) {
            case -2: //fail
                disconnect();
                if (connCallback != null) {
                    connCallback.connectResult(CONN_FAIL);
                }
                break;
            case -4: //detached
                disconnect();
                if (connCallback != null) {
                    connCallback.connectResult(CONN_DETACHED);
                }
                break;
            case -1: //success
                mChannel = LinkCamera(1, channel, MAG_DEFAULT_TIMEOUT);
                // Any non-negative channel counts as success here. A failed link is torn down so
                // mUsb is cleared for a later connectUsb.
                if (mChannel >= 0) {
                    if (connCallback != null) {
                        connCallback.connectResult(CONN_SUCC);
                    }
                } else {
                    disconnect();
                    if (connCallback != null) {
                        connCallback.connectResult(CONN_FAIL);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * connect to camera using Usb. call requestPermission get Usb device first.
     * @param context context.
     * @param usbfd local usb device handle.
     * @param usbCallback usb connect result callback.
     * @return CONN_PENDING if pending, CONN_SUCC if success, CONN_FAIL unless.
     * @see #usbResult(Context, int, int, IUsbConnCallback)
     */
    public int connectUsb(Context context, int usbfd, IUsbConnCallback usbCallback) {
        // Refuses if a USB session is already open or a channel is held. Call disconnect first to
        // reconnect.
        if (context == null || mUsb != null || mChannel >= 0) {
            return CONN_FAIL;
        }
        // Only the application context is kept, so the device does not hold on to an Activity.
        // disconnect clears it again.
        mContext = context.getApplicationContext();

        mUsb = new MagUsb();
        mUsb.init(mContext);
        // The return value is -2 on failure, -3 while the permission prompt is pending (the result
        // then arrives through usbResult), and otherwise the USB handle to link.
        int ret = mUsb.requestPermission(mContext, usbfd, this, usbCallback);
        if (ret == -2) {
            // disconnect releases mUsb. Without it the mUsb check above would reject every later
            // attempt.
            disconnect();
            return CONN_FAIL;
        }
        if (ret == -3) {
            return CONN_PENDING;
        }

        mChannel = LinkCamera(1, ret, MAG_DEFAULT_TIMEOUT);
        if (mChannel < 0) {
            disconnect();
            return CONN_FAIL;
        }

        return CONN_SUCC;
    }

    /**
     * connect to camera using ip address.
     * @param ipAddr remote ip address of camera.
     * @param timeout timeout for connection in milliseconds.
     * @return CONN_SUCC if success, CONN_FAIL unless.
     */
    public int connect(String ipAddr, int timeout) {
        if (mChannel >= 0)
            return CONN_FAIL;

        mChannel = LinkCamera(ipAddr, timeout);
        return (mChannel<0) ? CONN_FAIL : CONN_SUCC;
    }

    public int connect(String cloudIpAddr, int cloudPort,String cloudUser, String cloudPwd,
                       String camUser, String camPwd, int devID){
        return connect(cloudIpAddr, cloudPort, cloudUser,cloudPwd,camUser,camPwd, devID, MAG_DEFAULT_TIMEOUT);
    }
    public int connect(int cloudIpAddr, int cloudPort,String cloudUser, String cloudPwd,
                       String camUser, String camPwd, int devID, int Timeout){
        String szIpAddr = (cloudIpAddr & 0xFF) + "." + ((cloudIpAddr >> 8) & 0xFF) +
                "." + ((cloudIpAddr >> 16) & 0xFF) + "." + ((cloudIpAddr >> 24) & 0xFF);
        return connect(szIpAddr, cloudPort, cloudUser, cloudPwd, camUser, camPwd, devID, Timeout);
    }
    public int connect(int cloudIpAddr, int cloudPort, String cloudUser, String cloudPwd,
                       String camUser, String camPwd, int devID){
        return connect(cloudIpAddr, cloudPort, cloudUser, cloudPwd, camUser, camPwd, devID, MAG_DEFAULT_TIMEOUT);

    }
    public int connect(String cloudIpAddr, int cloudPort,String cloudUser, String cloudPwd, String camUser,
                       String camPwd, int devID, int Timeout){
        if (mChannel >= 0)
            return CONN_FAIL;

        mChannel = LinkCamera(cloudIpAddr, cloudPort, cloudUser, cloudPwd,
                devID, camUser, camPwd, Timeout);
        return mChannel < 0 ? CONN_FAIL : CONN_SUCC;
    }

    public int connect(int cloudIpAdd, int cloudReqPort, int cloudImgPort,String cloudUser, String cloudPwd,
                       String camUser, String camPwd, int devID, int Timeout){
        // Same lowest-byte-first unpacking as the other integer-address overload.
        String szIpAddr = (cloudIpAdd & 0xFF) + "." + ((cloudIpAdd >> 8) & 0xFF) +
                "." + ((cloudIpAdd >> 16) & 0xFF) + "." + ((cloudIpAdd >> 24) & 0xFF);
        return connect(szIpAddr, cloudReqPort, cloudImgPort, cloudUser, cloudPwd, camUser, camPwd, devID, Timeout);
    }

    public int connect(String cloudIpAdd, int cloudReqPort, int cloudImgPort,String cloudUser, String cloudPwd,
                       String camUser, String camPwd, int devID, int Timeout){
        if(mChannel >= 0)
            return CONN_FAIL;

        mChannel = LinkCamera(cloudIpAdd, cloudReqPort, cloudImgPort, cloudUser, cloudPwd,
                devID, camUser, camPwd, Timeout);
        return mChannel <0 ? CONN_FAIL : CONN_SUCC;
    }

    /**
     * disconnect from camera.
     */
    public void disconnect() {
        // Image processing is stopped before the camera is unlinked. The method can be called
        // repeatedly: each part is released only if present, and the USB helper and context are
        // cleared even when no channel was linked.
        if (mChannel >= 0) {
            if (IsProcessingImage(mChannel)) {
                StopProcessImage(mChannel);
            }
            DislinkCamera(mChannel);
            mChannel = -1;
        }

        if (mUsb != null) {
            mUsb.exit(mContext);
            mUsb = null;
        }
        mContext = null;
    }

    /**
     * Any non-negative channel counts, including one opened by loadDDT or loadBufferedDDT.
     */
    public boolean isConnected() {
        return mChannel >= 0;
    }

    /**
     * start processing image.
     * @param callBack image processing callback.
     * @param colorbarWidth width of the colorbar.
     * @param colorbarHeight height of the colorbar.
     * @param streamType stream type, {@link StreamType}
     * @return true if success, false unless.
     */
    public boolean play(IFrameCallBack callBack,
                         int colorbarWidth, int colorbarHeight, int streamType) {
        if (mChannel < 0) {
            return false;
        }

        return StartProcessImage(mChannel, callBack, colorbarWidth, colorbarHeight, streamType);
    }

    /**
     * start processing pulse image. {@link #transferPulseImage}
     * @param callBack image processing callback.
     * @param colorbarWidth width of the colorbar.
     * @param colorbarHeight height of the colorbar.
     * @param streamType stream type, {@link StreamType}
     * @return true if success, false unless.
     */
    public boolean playPulse(IFrameCallBack callBack,
                        int colorbarWidth, int colorbarHeight, int streamType) {
        if (mChannel < 0) {
            return false;
        }

        return StartProcessPulseImage(mChannel, callBack, colorbarWidth, colorbarHeight, streamType);
    }

    /**
     * transfer processed pulse image to display
     * @return true if success.
     */
    public boolean transferPulseImage() {
        if (mChannel < 0) {
            return false;
        }

        return TransferPulseImage(mChannel);
    }

    /**
     * stop playing video. {@link #play}
     */
    public void stop() {
        if (mChannel >= 0) {
            StopProcessImage(mChannel);
        }
    }

    public void pause() {
        if (mChannel >= 0) {
            Pause(mChannel);
        }
    }

    public void resume() {
        if (mChannel >= 0) {
            Resume(mChannel);
        }
    }

    public boolean isPaused() {
        return mChannel >= 0 && IsPause(mChannel);
    }

    /**
     * check if video is playing. {@link #play}
     * @return true if playing.
     */
    public boolean isPlaying() {
        return mChannel >= 0 && IsProcessingImage(mChannel);
    }

    /**
     * get camera information. {@link CameraInfo}
     * @param camInfo camera information structure.
     * @return true if success, false unless.
     */
    public boolean getCameraInfo(CameraInfo camInfo) {
        if (mChannel < 0)
            return false;

        return GetCameraInfo(mChannel, camInfo);
    }

    public boolean getCameraInfoEx(CameraInfoEx camInfoEx) {
        if (mChannel < 0)
            return false;

        return GetCameraInfoEx(mChannel, camInfoEx);
    }

    public boolean getRemoteInfo(RemoteInfo remoteInfo) {
        if (mChannel < 0)
            return false;

        return GetRemoteInfo(mChannel, remoteInfo);
    }

    public int getRecentHeartBeat() {
        if (mChannel < 0)
            return -1;

        return GetRecentHeartBeat(mChannel);
    }

    public boolean setReConnectCallBack(IReconnectCallBack callBack) {
        if (mChannel < 0)
            return false;

        return SetReConnectCallBack(mChannel, callBack);
    }

    public boolean resetCamera() {
        if (mChannel < 0)
            return false;

        return ResetCamera(mChannel);
    }

    public boolean setIoAlarmState(boolean alarmOn) {
        if (mChannel < 0)
            return false;

        return SetIoAlarmState(mChannel, alarmOn);
    }

    public boolean triggerFFC() {
        if (mChannel < 0)
            return false;

        return TriggerFFC(mChannel);
    }

    public boolean autoFocus() {
        if (mChannel < 0)
            return false;

        return AutoFocus(mChannel);
    }

    public boolean setPTZCmd(int ptzCmd, int speed) {
        if (mChannel < 0)
            return false;

        return SetPTZCmd(mChannel, ptzCmd, speed);
    }

    public int queryPTZState(int queryCmd, int timeoutInMS) {
        // Integer.MIN_VALUE is the not-connected result of both overloads.
        if (mChannel < 0)
            return Integer.MIN_VALUE;

        return QueryPTZState(mChannel, queryCmd, timeoutInMS);
    }

    public int queryPTZState(int queryCmd) {
        if (mChannel < 0)
            return Integer.MIN_VALUE;

        // Uses the 2000 ms default timeout.
        return queryPTZState(queryCmd, MAG_DEFAULT_TIMEOUT);
    }

    public boolean setSerialCmd(byte[] data, int dataSize) {
        if (mChannel < 0)
            return false;

        return SetSerialCmd(mChannel, data, dataSize);
    }

    public boolean setRemoteInfo(RemoteInfo remoteInfo) {
        if (mChannel < 0)
            return false;

        return SetRemoteInfo(mChannel, remoteInfo);
    }

    /**
     * remote ROI plot on screen.
     * @param rectROI structure :{@link RectROI}
     */
    public boolean setRemoteROI(RectROI[] rectROI) {
        if (mChannel < 0)
            return false;

        return SetRemoteROI(mChannel, rectROI);
    }

    public boolean setRemoteROICallBack(IRectROICallBack callBack) {
        if (mChannel < 0)
            return false;

        return SetRemoteROICallBack(mChannel, callBack);
    }

    public boolean setObjRecoCallBack(IObjRecoCallBack callBack) {
        if (mChannel < 0)
            return false;

        return SetObjRecoCallBack(mChannel, callBack);
    }

    /**
     * set color palette of the image. {@link ColorPalette}
     * @param colorpalette palette result.
     */
    public void setColorPalette(int colorpalette) {
        if (mChannel >= 0) {
            SetColorPalette(mChannel, colorpalette);
        }
    }

    /**
     * enhance detail of the image.
     * @param enhanceImage image enhancement paras.
     */
    public boolean setEnhancementMethod(ImageEnhancement enhanceImage) {
        if (mChannel < 0)
            return false;

        return SetEnhancementMethod(mChannel, enhanceImage);
    }

    /**
     * flip or rotate the output image with video.
     * @param flipCode flip mode.
     * @param rotateAngle rotation.
     * @return true if success.
     */
    public boolean setImageTransform(int flipCode, int rotateAngle) {
        if (mChannel < 0)
            return false;

        return SetImageTransform(mChannel, flipCode, rotateAngle);
    }

    /**
     * set electronic zoom factor. {@link ElectronicZoom}
     */
    public void setElectronicZoom(int Value, int CenterX, int CenterY) {
        if (mChannel >= 0)
            SetElectronicZoom(mChannel, Value, CenterX, CenterY);
    }

    public int getElectronicZoom() {
        if (mChannel < 0)
            return 0;

        return GetElectronicZoom(mChannel);
    }

    public boolean setVideoContrast(int contrast) {
        if (mChannel < 0)
            return false;

        return SetVideoContrast(mChannel, contrast);
    }

    public boolean setVideoBrightness(int brightness) {
        if (mChannel < 0)
            return false;

        return SetVideoBrightness(mChannel, brightness);
    }

    /**
     * get correction parameters. {@link CorrectionPara}
     * @param corrPara structure.
     * @return true if success, false otherwise.
     */
    public boolean getCorrectionPara(CorrectionPara corrPara) {
        if(mChannel < 0)
            return false;
        return GetCorrectionPara(mChannel, corrPara);
    }

    /**
     * set correction parameter to update it.
     * @param corrPara correction parameter structure.
     * @param enableCameraCorrect whether the camera applies the correction.
     * @return 0 if not connected, otherwise the native result.
     */
    public float setCorrectionPara(CorrectionPara corrPara, boolean enableCameraCorrect) {
        // 0.0f is the not-connected result.
        if (mChannel < 0){
            return 0.0f;
        }
        return SetCorrectionPara(mChannel, corrPara, enableCameraCorrect);
    }

    /**
     * get bitmap with temperature information.
     * @return temperature Bitmap if success, null otherwise.
     */
    public Bitmap getOutputTempImage() {
        return (mChannel >= 0) ? GetOutputImage(mChannel) : null;
    }

    /**
     * get data of current temperature frame into input buffer.
     * @param buffer input buffer to save data
     * @return true if success, false unless.
     */
    public boolean getOutputTempImage(int[] buffer) {
        return (mChannel >= 0) ? GetOutputImageData(mChannel, buffer) : false;
    }

    /**
     * get data of current temperature frame into input buffer.
     * @param buffer input buffer to save data
     * @return true if success, false unless.
     */
    public boolean getOutputTempImage(byte[] buffer) {
        return (mChannel >= 0) ? GetOutputImageData(mChannel, buffer) : false;
    }

    /**
     * get color bar bitmap of video. {@link #getOutputVideoImage()}
     * @return color bar bitmap.
     */
    public Bitmap getOutputColorBarImage() {
        return (mChannel >= 0) ? GetOutputColorBarImage(mChannel) : null;
    }

    /**
     * get data of current color bar frame into input buffer.
     * @param buffer input buffer to save data.
     * @return true if success, false unless.
     */
    public boolean getOutputColorBarImage(int[] buffer) {
        return (mChannel >= 0) ? GetOutputColorBarData(mChannel, buffer) : false;
    }

    /**
     * get video bitmap. {@link #getOutputColorBarImage()}
     * @return video bitmap. or null if something wrong.
     */
    public Bitmap getOutputVideoImage() {
        return (mChannel >= 0) ? GetOutputVideoImage(mChannel) : null;
    }

    /**
     * get data of current video frame into input buffer.
     * @param buffer input buffer to save data.
     * @return true if success, false unless.
     */
    public boolean getOutputVideoImage(int[] buffer) {
        return (mChannel >= 0) ? GetOutputVideoData(mChannel, buffer) : false;
    }

    /**
     * get temperature information of current frame.
     * @param statInfo statistic info of current frame.
     * @return true if success, false unless.
     */
    public boolean getFrameStatisticInfo(StatisticInfo statInfo) {
        return (mChannel >= 0) ? GetFrameStatisticalData(mChannel, statInfo) : false;
    }

    /**
     * convert temperature from raw data to suitable degree. {@link #getTemperatureData}
     */
    public int fixTemperature(int rawTemp, float emissivity, int x, int y) {
        // Without a channel the raw value is returned unchanged, so the result is not converted in
        // that case.
        return (mChannel >= 0) ? FixTemperature(mChannel, rawTemp, emissivity, x, y) : rawTemp;
    }

    /**
     * convert temperature from raw data to suitable degree. {@link #getTemperatureData}
     */
    public int fixTemperature(int rawTemp, float emissivity, int pos) {
        // Same rule as the x/y overload: raw value back when there is no channel.
        return (mChannel >= 0) ? FixTemperature(mChannel, rawTemp, emissivity, pos) : rawTemp;
    }

    /**
     * get temperature data array. this is thermal imaging scale data.
     * @param outData for save temperature data.
     * @return true on success, false on failure.
     */
    public boolean getTemperatureData(int[] outData) {
        // Always requests thermal-only data from the native side.
        return (mChannel >= 0) ? GetTemperatureData(mChannel, outData, true) : false;
    }

    /**
     * get temperature value of probe point.
     * @param x x-position of the probe point.
     * @param y y-position of the probe point.
     * @param r radius of the probe area.
     * @return temperature unit.
     */
    public int getTemperatureProbe(int x, int y, int r) {
        // Integer.MIN_VALUE is the not-connected result.
        return (mChannel >= 0) ? GetTemperatureProbe(mChannel, x, y, r) : Integer.MIN_VALUE;
    }


    /**
     * get temperature unit of a region.
     * @param posXY x,y position.
     * @param factor radius of the region.
     * @return temperature unit.
     */
    public int getTemperatureProbe(int posXY, int factor) {
        return (mChannel >= 0) ? GetTemperatureProbe(mChannel, posXY, factor) : Integer.MIN_VALUE;
    }


    /**
     * get max, min, average temperature on a line.
     * @param x0 x-position of the starting point.
     * @param y0 y-position of the starting point.
     * @param x1 x-position of the ending point.
     * @param y1 y-position of the ending point.
     * @param outData for save max, min, average temperature unit.
     * @return true on success, false on failure.
     */
    public boolean getLineTemperatureInfo(int x0, int y0, int x1, int y1, int[] outData) {
        return (mChannel >= 0) ? GetLineTemperatureInfo(mChannel, x0, y0, x1, y1, outData) : false;
    }

    public boolean getRectTemperatureInfo(int x0, int y0, int x1, int y1, int[] outData) {
        return (mChannel >= 0) ? GetRectTemperatureInfo(mChannel, x0, y0, x1, y1, outData) : false;
    }

    public boolean getEllipseTemperatureInfo(int x0, int y0, int x1, int y1, int[] outData) {
        return (mChannel >= 0) ? GetEllipseTemperatureInfo(mChannel, x0, y0, x1, y1, outData) : false;
    }

    public boolean getRgnTemperatureInfo(int[] xy, int[] outData) {
        return (mChannel >= 0) ? GetRgnTemperatureInfo(mChannel, xy, outData) : false;
    }


    /**
     * save current frame data as DDT file.
     * @param filename full path of the file.
     * @return true if success, false unless.
     */
    public boolean saveDDT(String filename)
    {
        return (mChannel >= 0) ? SaveDDT(mChannel, filename) : false;
    }

    /**
     * save raw MDT file.
     * @param mdt MDT javabean.
     * @param fileName full path of the file.
     * @return true if success, false unless.
     * @see #loadMDT(String, MDT)
     */
    public boolean saveMDT(MDT mdt, String fileName)
    {
        // The empty name is rejected before reaching native code. A null fileName throws
        // NullPointerException here. No camera channel is needed because the native call is
        // static.
        if(fileName.isEmpty()){
            return false;
        }
        return nativeSaveMDT(mdt, fileName);
    }


    /**
     * load raw MDT file.
     * @param fileName full path of the file.
     * @param mdt MDT javabean.
     * @return true if success, false unless.
     * @see #saveMDT(MDT, String)
     */
    public boolean loadMDT(String fileName, MDT mdt) {
        // Same rule as saveMDT: empty names are rejected and null throws. Loading needs no
        // connection.
        if (fileName.isEmpty()) {
            return false;
        }
        return nativeLoadMDT(fileName, mdt);
    }


    /**
     * load a DDT file from local storage. {@link IFrameCallBack}
     * @param filename the file to be loaded.
     * @param colorbarWidth colorbar area width.
     * @param colorbarHeight colorbar area height.
     * @param callBack new frame incoming callback.
     * @param ddtPara some customized controll of video player.
     * @return true if success.
     */
    public boolean loadDDT(String filename,
                           int colorbarWidth, int colorbarHeight,
                           IFrameCallBack callBack, DDTPara ddtPara) {
        // DDT playback takes over mChannel, so a loaded file cannot coexist with a live camera.
        // Afterwards the device reports itself connected and the frame and temperature getters
        // read from the file.
        if (isConnected()) {
            return false;
        }

        mChannel = LoadDDT(filename, colorbarWidth, colorbarHeight, callBack, ddtPara);
        return (mChannel >= 0);
    }

    /**
     * save current frame data as DDT file in buffer. It is same as saveDDT()
     * @param buffer the buffer to save data into.
     * @return size written, or -1 if not connected.
     */
    public int saveDDT2Buffer(byte[] buffer)
    {
        return (mChannel >= 0) ? SaveDDT2Buffer(mChannel, buffer) : -1;
    }

    /**
     * load a DDT file in buffer. {@link IFrameCallBack}
     * @param colorbarWidth colorbar area width.
     * @param colorbarHeight colorbar area height.
     * @param callBack new frame incoming callback.
     * @param ddtPara some customized controll of video player.
     * @return true if success, false unless.
     */
    public boolean loadBufferedDDT(int colorbarWidth, int colorbarHeight,
                                   byte[] fileBuffer,
                                   IFrameCallBack callBack, DDTPara ddtPara) {
        // Same rule as loadDDT: a buffer-backed DDT also occupies mChannel and needs an
        // unconnected device.
        if (isConnected()) {
            return false;
        }

        mChannel = LoadBufferedDDT(colorbarWidth, colorbarHeight, fileBuffer, callBack, ddtPara);
        return (mChannel >= 0);
    }


    public void unloadDDT() {
        // Releases a DDT channel and returns mChannel to -1. It acts on any channel, 0 included.
        if (isConnected() && mChannel >= 0) {
            UnloadDDT(mChannel);
            mChannel = -1;
        }
    }

    /**
     * save frame as bmp file.
     * @param FrameSetNo frame index.
     * @param fileName full path of the file.
     * @return true if success, false unless.
     */
    public boolean saveBMP(int FrameSetNo, String fileName) {
        return (mChannel >= 0) ? SaveBMP(mChannel, FrameSetNo, fileName) : false;
    }

    /**
     * save current frame as bmp file.
     * @param fileName full path of the bmp file.
     * @return true if success, false unless.
     */
    public boolean saveBMP(String fileName) {
        // Saves frame index 0.
        return (mChannel >= 0) ? saveBMP(0, fileName) : false;
    }


    /**
     * save streaming frame as MGT file to SDCard.
     * @return true if success, false unless.
     */
    public boolean SDStorageMGT()
    {
        return (mChannel >= 0) ? SDStorageMGT(mChannel) : false;
    }
    public boolean SDStorageBMP() {
        return (mChannel >= 0) ? SDStorageBMP(mChannel) : false;
    }

    /**
     * save streaming frame as MGS file to SDCard.
     */
    public boolean SDStorageMGSStart() {
        return (mChannel >= 0) ? SDStorageMGSStart(mChannel) : false;
    }

    public boolean SDStorageMGSStop() {
        return (mChannel >= 0) ? SDStorageMGSStop(mChannel) : false;
    }

    public boolean SDStorageAviStart() {
        return (mChannel >= 0) ? SDStorageAviStart(mChannel) : false;
    }

    public boolean SDStorageAviStop() {
        return (mChannel >= 0) ? SDStorageAviStop(mChannel) : false;
    }

    /**
     * start local MGS record.
     * @param fileName full path of the MGS file.
     * @param samplePeriod sample period of the recording.
     * @return true if start recording succeed.
     */
    public boolean localStorageMgsRecord(String fileName, int samplePeriod) {
        // The local MGS methods below pass mChannel without checking it, so -1 reaches native code
        // when no channel is held.
        return LocalStorageMgsRecord(mChannel, fileName, samplePeriod);
    }

    /**
     * start local MGS play.
     * @param fileName full path of the mgs file which is generated by local mgs record.
     * @return result of the native player.
     */
    public int localStorageMgsPlay(String fileName) {
        return LocalStorageMgsPlay(mChannel, fileName);
    }

    /**
     * retrieve a frame from local mgs. {@link #localStorageMgsPlay} {@link #localStorageMgsSeekFrame}
     * @return true if success.
     */
    public boolean localStorageMgsPopFrame() {
        return LocalStorageMgsPopFrame(mChannel);
    }

    /**
     * seek frame of mgs file. {@link #localStorageMgsPopFrame} {@link #localStorageMgsPlay}
     * @param frameIdx frame index to be read.
     * @return true if the frame index is valid.
     */
    public boolean localStorageMgsSeekFrame(int frameIdx) {
        return LocalStorageMgsSeekFrame(mChannel, frameIdx);
    }

    public void localStorageMgsStop() {
        LocalStorageMgsStop(mChannel);
    }

    public boolean isLocalMgsRecording() {
        return IsLocalMgsRecording(mChannel);
    }

    public boolean isLocalMgsPlaying() {
        return IsLocalMgsPlaying(mChannel);
    }

    public void lock() {
        if (mChannel >= 0) {
            Lock(mChannel);
        }
    }

    public void unlock() {
        if (mChannel >= 0)
            Unlock(mChannel);
    }

    /**
     * copy src bitmap to dst.
     * @param dst destination to copy to.
     * @param src source to be copied.
     * @return true if success, false unless.
     */
    public static boolean copyBitmap(Bitmap dst, Bitmap src) {
        return nativeCopyBitmap(dst, src);
    }


    /**
     * blend src bitmap with dst bitmap.
     * @param dst destination to be blend with.
     * @param src source to be copied.
     * @param alpha value of alpha channel.
     * @return true if success, false unless.
     */
    public static boolean blendBitmap(Bitmap dst, Bitmap src, int alpha) {
        return nativeBlendBitmap(dst, src, alpha);
    }


    public static String getLastError() {
        return GetLastError();
    }

    /**
     * play RTSP streaming from a visible light source.
     * @param rtspURL rtsp URL.
     * @param dstPixFormat desired pixel format of image. {@link VideoPixFormat}
     * @param frameCallBack a callback to tell SDK that a new frame comes.
     * @param protocol transport protocol.
     * @param interval timeout.
     * @return result code of the native player.
     */
    public int visPlay(String rtspURL, int dstPixFormat, IVisibleFrameCallBack frameCallBack, int protocol, int interval) {
        // No channel check here either; the visible-light natives also receive -1 when no channel
        // is held.
        return VisPlay(mChannel, rtspURL, dstPixFormat, frameCallBack, protocol, interval);
    }

    /**
     * get width of video. {@link #visPlay}
     * @return width of video from a remote stream.
     */
    public int visGetWidth() {
        return VisGetWidth(mChannel);
    }

    /**
     * get height of video. {@link #visPlay}
     * @return height of video from remote stream.
     */
    public int visGetHeight() {
        return VisGetHeight(mChannel);
    }

    /**
     * stop playing rtsp video. {@link #visPlay}
     */
    public void visStop() {
        // Teardown order: stop the decode loop, then the native stream that feeds input, and only
        // then release the decoder both of them use.
        stopDecodeThreading();
        VisStop(mChannel);
        destroyMediaDecoder();
    }

    /**
     * check if video is playing.
     * @return true if playing.
     */
    public boolean visIsPlaying() { return VisIsPlaying(mChannel); }

    /**
     * save video frame as image file.
     * @param fileName full path of the image file.
     * @return 0 if success, error code otherwise.
     */
    public int visSaveImage(String fileName) {
        // With MediaCodec decoding, frames exist only on the view's surface. They are read back
        // from the TextureView, and a SurfaceView returns -5 because its pixels cannot be read
        // this way.
        if (mDecoder == null) {
            return VisSaveBMP(mChannel, fileName);
        } else {
            if (mRenderView == null) {
                return -2;
            } else if (!(mRenderView instanceof TextureView)) {
                return -5;
            }

            TextureView tv = (TextureView)mRenderView;
            if (!tv.isAvailable()) {
                return -2;
            }

            // The image is written as JPEG at quality 90 whatever extension fileName has.
            Bitmap bmp = tv.getBitmap();
            try (FileOutputStream out = new FileOutputStream(fileName)) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
            } catch (IOException e) {
                String errmsg = e.getMessage();
                if (errmsg != null) {
                    Log.e(TAG, errmsg);
                }
                return -1;
            }
        }

        return 0;
    }

    /**
     * set rtsp reconnect callback.
     * @param reconnectCallback callback.
     */
    public void visSetReconnectCallback(IVisibleReconnectCallBack reconnectCallback) {
        VisSetReconnectCallback(mChannel, reconnectCallback);
    }

    public void visLock() {
        VisLock(mChannel);
    }

    public void visUnlock() {
        VisUnlock(mChannel);
    }

    /**
     * get current image data.{@link Bitmap#setPixels}
     * @param imageData buffer to save data.
     * @return result of the native call, or -5 while decoding with MediaCodec.
     */
    public int visGetData(int[] imageData){
        // While MediaCodec decodes, frames go to the view's surface and are not available here, so
        // -5 is returned.
        if (mDecoder == null) {
            return VisGetData(mChannel, imageData);
        } else {
            return -5;
        }
    }

    /**
     * Returns -2 for a null buffer and -5 while MediaCodec decoding is active. On success it
     * reports width*height*4 rather than the native result, so 640x480 gives 1,228,800.
     */
    public int visGetData2(byte[] outBuffer){
        int size = 0;
        if (outBuffer == null){
            return -2;
        }
        if (mDecoder == null) {
            size = VisGetData2(mChannel, outBuffer);
            if (size >= 0){
                size = visGetWidth() * visGetHeight() * 4;
            }
            return size;
        } else {
            return -5;
        }
    }

    public Bitmap visGetImage() {
        return VisGetImage(mChannel);
    }

    /**
     * play RTSP streaming from a visible light source, decoded by MediaCodec.
     * @param rtspURL rtsp URL.
     * @param frameCallBack a callback to tell SDK that a new frame comes.
     * @param protocol transport protocol.
     * @param interval timeout.
     * @param view SurfaceView or TextureView to display video.
     * @return 0 if success, error code otherwise.
     */
    public int visPlay_no_decode(String rtspURL, IVisibleFrameCallBack frameCallBack, int protocol, int interval, View view) {
        // This also stays -2 when there is no channel, because VisPlay_no_decode is then never
        // called.
        int ret = -2;

        //check if is playing
        if (mDecoder != null) {
            // A non-null decoder means the MediaCodec path is already running. A second call
            // returns success without restarting anything.
            return 0;
        }

        //check view
        if ((view == null) || !(view instanceof SurfaceView || view instanceof TextureView)) {
            // Only SurfaceView and TextureView can provide the output Surface. Any other view, or
            // null, returns -2 before the stream is touched.
            return ret;
        }
        mRenderView = view;

        // set callback
        IVisibleFrameCallBack cb = new IVisibleFrameCallBack() {
            byte[] recvBuffer = null;
            int frameCount = 0;
            @Override
            public void newFrame(int width, int height, int reserved) {
                if (recvBuffer == null) {
                    // The receive buffer is sized once, from the first frame, at 2 bytes per pixel
                    // (1920x1080 gives 4,147,200 bytes). It is never resized if later frames
                    // report other dimensions.
                    recvBuffer = new byte[width * height * 2];
                }

                int recvLength = visGetData_no_decode(recvBuffer);
                if (recvLength > 0) {

                    // frameCount only advances once a buffer is actually queued. This 10 ms pause
                    // therefore repeats on every call until the first frame reaches the decoder.
                    if (frameCount == 0) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {}
                    }

                    try {
                        // The timeout is 200 microseconds. If no input buffer is free, the frame
                        // is dropped rather than blocking the native callback thread.
                        int inIndex = mDecoder.dequeueInputBuffer(200);
                        if (inIndex >= 0) {
                            ByteBuffer byteBuffer = mDecoder.getInputBuffer(inIndex);
                            byteBuffer.clear();
                            byteBuffer.put(recvBuffer, 0, recvLength);
                            // The presentation time is the frame counter (0, 1, 2, ...), not a
                            // real timestamp. The decoder sees one microsecond between frames.
                            mDecoder.queueInputBuffer(inIndex, 0, recvLength, frameCount, 0);

                            frameCount++;
                        } else {
                            // Returning from inside the try still runs the finally block. The
                            // caller's callback fires even when the frame was dropped.
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // This runs for every frame with data, whether it was queued, dropped or
                        // failed. The callback therefore does not confirm that the decoder
                        // received the frame.
                        frameCallBack.newFrame(width, height, reserved);
                    }
                }
            }
        };

        //play rtsp
        if (mChannel >= 0) {
            // The native stream must start before the decoder is created. createMediaDecoder reads
            // the codec headers and the video size from this running stream.
            ret = VisPlay_no_decode(mChannel, rtspURL, cb, protocol, interval);
        }

        //create mediacodec
        if (ret == 0) {
            ret = createMediaDecoder();
            // If decoder creation fails (-2 for missing headers, -20 for a codec error), the
            // stream is stopped again. The error code is returned unchanged.
            if (ret != 0) {
                visStop();
            } else {
                startDecodeThreading();
            }
        }

        return ret;
    }

    public int visGetData_no_decode(byte[] data) {
        return (mChannel >= 0) ? VisGetData_no_decode(mChannel, data) : -2;
    }

    public int visGetExtraData_no_decode(int type, byte[] data) {
        return (mChannel >= 0) ? VisGetExtraData_no_decode(mChannel, type, data) : -2;
    }

    /**
     * Drains decoded output on the handler thread. Non-empty buffers are rendered to the
     * configured surface, and empty ones are released without rendering. The loop polls every 200
     * microseconds and exits only when mIsDecoderRunning turns false.
     */
    private class decodeThread implements Runnable {
        @Override
        public void run() {
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            while (mIsDecoderRunning) {
                try {
                    // Negative results (try again later, format or buffer changes) are ignored,
                    // and the loop simply polls again.
                    int outIndex = mDecoder.dequeueOutputBuffer(bufferInfo, 200);
                    if (outIndex >= 0) {
                        boolean doRender = (bufferInfo.size != 0);
                        mDecoder.releaseOutputBuffer(outIndex, doRender);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The flag is set before the thread starts so the posted loop does not exit at once. A fresh
     * HandlerThread is created on each start.
     */
    private void startDecodeThreading() {
        if (!mIsDecoderRunning) {
            mIsDecoderRunning = true;
            mHandlerThread = new HandlerThread("MagDeviceHandlerThread");
            mHandlerThread.start();
            Handler handler = new Handler(mHandlerThread.getLooper());
            handler.post(new decodeThread());
        }
    }
    /**
     * Clearing the flag is what ends the decode loop. quitSafely cannot interrupt the runnable
     * already executing on the looper. join then waits for the loop to finish, so the decoder is
     * not in use when it is destroyed.
     */
    private void stopDecodeThreading() {
        if (mIsDecoderRunning) {
            mIsDecoderRunning = false;
            Looper looper = mHandlerThread.getLooper();
            if(looper != null) {
                looper.quitSafely();
            }
            try {
                mHandlerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // ----------------------------------------------------------------------
    /**
     * set detect parameter.
     * @param filterPara detect parameter.
     * @return true if success.
     */
    public  boolean setDetectParameter(FilterPara filterPara) {
        return (mChannel >= 0) ? SetDetectParameter(mChannel,filterPara) : false;
    }

    /**
     * get detect suggested parameter.
     * @param filterPara detect suggested parameter.
     * @return true if success.
     */
    public  boolean getDetectSuggestedParameter(FilterPara filterPara) {
        return (mChannel >= 0) ? GetDetectSuggestedParameter(mChannel,filterPara) : false;
    }

    /**
     * set detect mask points.
     * @param polygonPoints points.
     * @return true if success.
     */
    public  boolean setDetectMaskPoints(int[] polygonPoints) {
        return (mChannel >= 0) ? SetDetectMaskPoints(mChannel,polygonPoints) : false;
    }

    /**
     * find detect target.
     * @param detectData detect data.
     * @param width detect width.
     * @param height detect height.
     * @param outRects out rect JRect[].
     * @return result type. -1, error, 0 normal.
     */
    public  int findDetectTarget(byte[] detectData, int width, int height, JRect[] outRects) {
        // -1 is the not-connected result.
        return (mChannel >= 0) ? FindDetectTarget(mChannel, detectData, width, height, outRects) : -1;
    }

    /**
     * estimate under-arm temperature from a forehead rectangle.
     * @param x0 x of the first corner.
     * @param y0 y of the first corner.
     * @param x1 x of the second corner.
     * @param y1 y of the second corner.
     * @return estimated temperature, 0 on failure.
     */
    public int estimateUnderArmTempFromForeheadRect(int x0, int y0, int x1, int y1) {
        // 0 is the not-connected result.
        return (mChannel >= 0) ? EstimateUnderArmTempFromForeheadRect(mChannel, x0, y0, x1, y1) : 0;
    }
    /**
     * convert VisCorr point to IrCorr point.
     * @param x visCorrX.
     * @param y visCorrY.
     * @param distance visCorrDistance.
     * @param xy irCorr x y.
     * @return result success to true, or false for fail.
     */
    public boolean convertVisCorr2IrCorr(int x, int y, float distance,int[] xy) {
        return (mChannel >= 0) ? ConvertVisCorr2IrCorr(mChannel, x, y, distance, xy) : false;
    }

    /**
     * convert IrCorr point to VisCorr point.
     * @param x irCorrX.
     * @param y irCorrY.
     * @param visCorrDistance distance of the detected object.
     * @param visCorrXY visCorr x y.
     * @return result success to true, or false for fail.
     */
    public boolean convertIrCorr2VisCorr(int x, int y, float visCorrDistance, int[] visCorrXY){
        return (mChannel >= 0) ? ConvertIrCorr2VisCorr(mChannel, x , y ,visCorrDistance , visCorrXY):false;
    }
}
