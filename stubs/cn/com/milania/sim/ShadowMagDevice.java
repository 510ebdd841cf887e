// Stand-in for the native library thermogroupsdk behind cn.com.milania.sdk.MagDevice: a Robolectric
// shadow (registered in src/test/resources/robolectric.properties) answering the private native
// methods that the app reaches, from the simulated camera (SimCamera) and the MDT codec (SimMdt).
// Channels are handed out from 1; the network camera answers at SimCamera.NET_ADDR, the USB camera
// at the handle SimCamera.USB_ID.
package cn.com.milania.sim;

import android.graphics.Bitmap;

import cn.com.milania.sdk.MagDevice;
import cn.com.milania.sdk.types.AutoEnlargeEnhancement;
import cn.com.milania.sdk.types.CameraInfo;
import cn.com.milania.sdk.types.CorrectionPara;
import cn.com.milania.sdk.types.DDTPara;
import cn.com.milania.sdk.types.ImageEnhancement;
import cn.com.milania.sdk.types.IsoThermalEnhancement;
import cn.com.milania.sdk.types.MDT;
import cn.com.milania.sdk.types.ManualEnlargeEnhancement;
import cn.com.milania.sdk.types.RemoteInfo;
import cn.com.milania.sdk.types.StatisticInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = MagDevice.class, isInAndroidSdk = false)
public class ShadowMagDevice {

    @Implementation
    protected static void SetFilter(int filter) {
        // the simulated cameras pass every OEM filter
    }

    /** channelType 0: an address packed in an int; 1: a USB handle. */
    @Implementation
    protected int LinkCamera(int channelType, int channel, int timeout) {
        if (channelType == 1) {
            return channel == SimCamera.USB_ID ? SimCamera.open(new SimCamera(true)) : -1;
        }
        return channel == SimCamera.NET_IP ? SimCamera.open(new SimCamera(false)) : -1;
    }

    @Implementation
    protected int LinkCamera(String ip, int cmdPort, int imgPort, String cloudUser, String cloudPwd, int devID,
                             String camUser, String camPwd, int timeout) {
        return SimCamera.NET_ADDR.equals(ip) || "localhost".equals(ip) ? SimCamera.open(new SimCamera(false)) : -1;
    }

    @Implementation
    protected void DislinkCamera(int channel) {
        SimCamera.close(channel);
    }

    @Implementation
    protected boolean StartProcessImage(int channel, MagDevice.IFrameCallBack callBack, int colorbarWidth,
                                        int colorbarHeight, int streamType) {
        SimCamera c = SimCamera.get(channel);
        return c != null && c.start((state, stream) -> callBack.newFrame(c.width(), c.height(), state, stream),
                colorbarWidth, colorbarHeight, streamType);
    }

    @Implementation
    protected void StopProcessImage(int channel) {
        SimCamera c = SimCamera.get(channel);
        if (c != null) {
            c.stop();
        }
    }

    @Implementation
    protected boolean IsProcessingImage(int channel) {
        SimCamera c = SimCamera.get(channel);
        return c != null && c.isRunning();
    }

    @Implementation
    protected void Pause(int channel) {
        SimCamera c = SimCamera.get(channel);
        if (c != null) {
            c.pause(true);
        }
    }

    @Implementation
    protected void Resume(int channel) {
        SimCamera c = SimCamera.get(channel);
        if (c != null) {
            c.pause(false);
        }
    }

    @Implementation
    protected boolean IsPause(int channel) {
        SimCamera c = SimCamera.get(channel);
        return c != null && c.isPaused();
    }

    @Implementation
    protected void Lock(int channel) {
        SimCamera c = SimCamera.get(channel);
        if (c != null) {
            c.lock.lock();
        }
    }

    @Implementation
    protected void Unlock(int channel) {
        SimCamera c = SimCamera.get(channel);
        if (c != null && c.lock.isHeldByCurrentThread()) {
            c.lock.unlock();
        }
    }

    @Implementation
    protected boolean GetCameraInfo(int channel, CameraInfo info) {
        SimCamera c = SimCamera.get(channel);
        if (c == null || info == null) {
            return false;
        }
        info.intFPAWidth = info.intVideoWidth = c.width();
        info.intFPAHeight = info.intVideoHeight = c.height();
        info.charName = c.name;
        info.charType = c.type;
        info.intCurrentFPS = info.intMaxFPS = c.fps;
        return true;
    }

    @Implementation
    protected boolean GetRemoteInfo(int channel, RemoteInfo info) {
        SimCamera c = SimCamera.get(channel);
        if (c == null || info == null) {
            return false;
        }
        info.dwSN = c.serial;
        info.dwStaticIp = c.usb ? SimCamera.USB_ID : SimCamera.NET_IP;
        info.charName = c.name;
        return true;
    }

    @Implementation
    protected boolean TriggerFFC(int channel) {
        SimCamera c = SimCamera.get(channel);
        return c != null && c.ffc();
    }

    @Implementation
    protected void SetColorPalette(int channel, int colorPaletteType) {
        SimCamera c = SimCamera.get(channel);
        if (c != null) {
            c.setPalette(colorPaletteType);
        }
    }

    @Implementation
    protected boolean SetEnhancementMethod(int channel, ImageEnhancement enhancement) {
        SimCamera c = SimCamera.get(channel);
        if (c == null) {
            return false;
        }
        if (enhancement instanceof AutoEnlargeEnhancement) {
            AutoEnlargeEnhancement e = (AutoEnlargeEnhancement) enhancement;
            c.setAuto(e.range, e.brightness, e.contrast);
            return true;
        } else if (enhancement instanceof ManualEnlargeEnhancement) {
            ManualEnlargeEnhancement e = (ManualEnlargeEnhancement) enhancement;
            return c.setManual(e.lowerLimitTemp, e.upperLimitTemp, e.grayScale1, e.grayScale2);
        } else if (enhancement instanceof IsoThermalEnhancement) {
            IsoThermalEnhancement e = (IsoThermalEnhancement) enhancement;
            return c.setIso(e.lowerLimitTemp, e.upperLimitTemp);
        }
        return false;
    }

    @Implementation
    protected boolean SetImageTransform(int channel, int flip, int rotate) {
        SimCamera c = SimCamera.get(channel);
        return c != null && c.transform(flip, rotate);
    }

    @Implementation
    protected boolean GetCorrectionPara(int channel, CorrectionPara para) {
        SimCamera c = SimCamera.get(channel);
        if (c == null || para == null) {
            return false;
        }
        c.getCorrection(para);
        return true;
    }

    @Implementation
    protected float SetCorrectionPara(int channel, CorrectionPara para, boolean enableCameraCorrect) {
        SimCamera c = SimCamera.get(channel);
        return c == null || para == null ? 0f : c.setCorrection(para);
    }

    @Implementation
    protected Bitmap GetOutputImage(int channel) {
        SimCamera c = SimCamera.get(channel);
        return c == null ? null : c.image();
    }

    @Implementation
    protected Bitmap GetOutputColorBarImage(int channel) {
        SimCamera c = SimCamera.get(channel);
        return c == null ? null : c.colorBar();
    }

    /** Only the video stream has a video image; the temperature stream shows the thermal image. */
    @Implementation
    protected Bitmap GetOutputVideoImage(int channel) {
        SimCamera c = SimCamera.get(channel);
        return c != null && c.streamType() == SimCamera.STREAM_VIDEO ? c.image() : null;
    }

    @Implementation
    protected boolean GetFrameStatisticalData(int channel, StatisticInfo info) {
        SimCamera c = SimCamera.get(channel);
        if (c == null || info == null) {
            return false;
        }
        int[] s = c.statistics();
        info.intMaxTemperature = s[0];
        info.intMinTemperature = s[1];
        info.intAveTemperature = s[2];
        info.intMaxPos = s[3];
        info.intMinPos = s[4];
        info.intAveNETDt = s[5];
        return true;
    }

    @Implementation
    protected int FixTemperature(int channel, int rawTemp, float emissivity, int pos) {
        SimCamera c = SimCamera.get(channel);
        return c == null ? rawTemp : c.fix(rawTemp, emissivity);
    }

    @Implementation
    protected int FixTemperature(int channel, int rawTemp, float emissivity, int x, int y) {
        return FixTemperature(channel, rawTemp, emissivity, 0);
    }

    @Implementation
    protected int GetTemperatureProbe(int channel, int x, int y, int radius) {
        SimCamera c = SimCamera.get(channel);
        return c == null ? Integer.MIN_VALUE : c.probe(x, y, radius);
    }

    @Implementation
    protected boolean GetLineTemperatureInfo(int channel, int x0, int y0, int x1, int y1, int[] info) {
        SimCamera c = SimCamera.get(channel);
        return c != null && c.line(x0, y0, x1, y1, info);
    }

    @Implementation
    protected boolean GetRectTemperatureInfo(int channel, int x0, int y0, int x1, int y1, int[] info) {
        SimCamera c = SimCamera.get(channel);
        return c != null && c.rect(x0, y0, x1, y1, info);
    }

    @Implementation
    protected boolean SaveDDT(int channel, String fileName) {
        SimCamera c = SimCamera.get(channel);
        return c != null && c.saveDdt(fileName);
    }

    @Implementation
    protected int SaveDDT2Buffer(int channel, byte[] fileBuffer) {
        SimCamera c = SimCamera.get(channel);
        return c == null ? -1 : c.saveDdt(fileBuffer);
    }

    @Implementation
    protected static boolean nativeSaveMDT(MDT obj, String fileName) {
        return obj != null && SimMdt.save(obj, fileName);
    }

    @Implementation
    protected static boolean nativeLoadMDT(String fileName, MDT obj) {
        return obj != null && SimMdt.load(fileName, obj);
    }

    /** The buffer may be a DDT or a whole MDT file; ddtPara gets the frame's header. */
    @Implementation
    protected int LoadBufferedDDT(int colorbarWidth, int colorbarHeight, byte[] fileBuffer,
                                  MagDevice.IFrameCallBack callBack, DDTPara ddtPara) {
        SimCamera c = SimCamera.load(fileBuffer, colorbarWidth, colorbarHeight);
        if (c == null) {
            return -1;
        }
        if (ddtPara != null) {
            ddtPara.version = 1;
            ddtPara.fileTime = c.fileTime;
            ddtPara.fpaWidth = c.width();
            ddtPara.fpaHeight = c.height();
            ddtPara.cameraName = c.name;
            ddtPara.cameraType = c.type;
            ddtPara.serialNumber = c.serial;
            ddtPara.objDistance = c.correction(0);
            ddtPara.emissivity = c.correction(1);
            ddtPara.airTemp = c.correction(2);
            ddtPara.taoAtm = c.correction(9);
            ddtPara.taoFilter = c.correction(10);
            ddtPara.usingManualEnlarge = c.manual;
            ddtPara.lowerLimitTemp = c.low;
            ddtPara.upperLimitTemp = c.high;
            ddtPara.grayScale1 = c.grey1;
            ddtPara.grayScale2 = c.grey2;
            ddtPara.autoEnlargeRange = c.range;
            ddtPara.brightOffset = c.brightness;
            ddtPara.contrastOffset = c.contrast;
            ddtPara.paletteIndex = c.palette;
        }
        int channel = SimCamera.open(c);
        if (callBack != null) {
            c.notifyOnce((state, stream) -> callBack.newFrame(c.width(), c.height(), state, stream));
        }
        return channel;
    }

    @Implementation
    protected void UnloadDDT(int channel) {
        SimCamera.close(channel);
    }

    @Implementation
    protected boolean LocalStorageMgsRecord(int channel, String filename, int frameRate) {
        SimCamera c = SimCamera.get(channel);
        return c != null && c.record(filename, frameRate);
    }

    @Implementation
    protected void LocalStorageMgsStop(int channel) {
        SimCamera c = SimCamera.get(channel);
        if (c != null) {
            c.stopRecording();
        }
    }

    @Implementation
    protected boolean IsLocalMgsRecording(int channel) {
        SimCamera c = SimCamera.get(channel);
        return c != null && c.isRecording();
    }

    @Implementation
    protected static boolean nativeCopyBitmap(Bitmap dst, Bitmap src) {
        return SimCamera.copy(dst, src);
    }

    @Implementation
    protected static boolean nativeBlendBitmap(Bitmap dst, Bitmap src, int ratio) {
        return SimCamera.blend(dst, src, ratio);
    }
}
