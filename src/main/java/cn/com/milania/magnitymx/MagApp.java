/*
 * Application entry point run once per process: it sets the OEM device filter on both SDK classes
 * from the build flavor, sets up the crash handler, preferences, local config and SQLite helper,
 * then file logging, then the core SDK, and starts the network and UDP services. The static config
 * and database fields are filled in onCreate and read through the static getters, so they are null
 * until onCreate has run; close releases the database helper.
 */
package cn.com.milania.magnitymx;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;

import cn.com.milania.magnitymx.data.LocalConfig;
import cn.com.milania.magnitymx.service.MilaniaNetworkService;
import cn.com.milania.magnitymx.service.UDPService;
import cn.com.milania.magnitymx.util.MagSQLiteUtils;
import cn.com.milania.magnitymx.util.SharedPreferencesUtils;
import cn.com.milania.magnitymx.util.log.LogUtils;
import cn.com.milania.sdk.MagDevice;

import java.io.File;

public class MagApp extends Application {
    /**
     * Flavor-to-filter mapping used in onCreate: "zhongxing" gives 10, "skld" gives 25, and "mag"
     * or any other flavor leaves the filter at 0.
     */
    public final static int OEM_SKLD_CODE = 25;
    public final static int OEM_ZHONGXING_CODE = 10;
    public final static int OEM_MAG_CODE = 0;
    public final static String OEM_SKLD = "skld";
    public final static String OEM_ZHONGXING = "zhongxing";
    public final static String OEM_MAG = "mag";
    public final static String OEM_HIDE_LOGO = "hidelogo";
    //全局变量
    private static MagApp mAppInstance;//本App包装类
    private static LocalConfig mLocalConfig;//包装下配置文件.
    private static MagSQLiteUtils mMagSQLiteUtils;//使用数据库工具操作数据库
    public static boolean mIsInDeveloping = false;//区别开发版本和正式版本
    public static boolean mIsRoiNameEditable = true;

    public static boolean mIsForceLandscape = true;

    public static LocalConfig getLocalConfig() {
        return mLocalConfig;
    }

    public static MagApp getInstance() {
        return mAppInstance;
    }

    public static MagSQLiteUtils getmMagSQLiteUtils() {
        return mMagSQLiteUtils;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // With the current flavor "mag" neither branch matches, so oemSrc stays 0, equal to
        // OEM_MAG_CODE.
        int oemSrc = 0;
        if (BuildConfig.FLAVOR.equals(OEM_ZHONGXING))
        {
            oemSrc = OEM_ZHONGXING_CODE;
        }
        else if (BuildConfig.FLAVOR.equals(OEM_SKLD))
        {
            oemSrc = OEM_SKLD_CODE;
        }
        // Both the sdk and coresdk MagDevice classes get the same filter, set before coresdk
        // MagDevice.init runs further down.
        MagDevice.setFilter(oemSrc);
        cn.com.milania.coresdk.MagDevice.setFilter(oemSrc);

        CrashHandler catchHandler = CrashHandler.getInstance();
        catchHandler.init(getApplicationContext());

        //自定义Application
        mAppInstance = this;
        SharedPreferencesUtils.init(this);
        mLocalConfig = new LocalConfig();

        mMagSQLiteUtils = new MagSQLiteUtils(
                getApplicationContext(), "milania_mx_files.db");

        initLog(mIsInDeveloping);

        //初始化sdk
        cn.com.milania.coresdk.MagDevice.init(this);

        //启动网络服务和Udp服务
        startService(new Intent(MagApp.this, MilaniaNetworkService.class));
        startService(new Intent(MagApp.this, UDPService.class));
    }

    /**
     * Logging is set up only when external storage is mounted; otherwise LogUtils.init is never
     * called. The file name comes from the device, e.g. model "X1", release "9", SDK 28 gives
     * milania/mx/log/X1-Android_9_28.txt, so each model and OS build writes its own file.
     */
    private void initLog(boolean isInDeveloping) {
        if (Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED)) {
            File sdCardDir = Environment.getExternalStorageDirectory();
            if (sdCardDir != null) {
                File path = new File(sdCardDir, "milania/mx/log");
                if (!path.exists())
                    path.mkdirs();

                String model = Build.MODEL;
                String release = Build.VERSION.RELEASE;
                int sdk = Build.VERSION.SDK_INT;

                String logFileName = model + "-Android_" + release + "_" + sdk + ".txt";

                File file = new File(path, logFileName);

                if (isInDeveloping) {//输出全部日志
                    LogUtils.init(file.getAbsolutePath(), C.Log.LEVEL_TRACE);

                } else {//只输出info，error，fatal
                    LogUtils.init(file.getAbsolutePath(), C.Log.LEVEL_INFO);
                }
            }
        }
    }

    /**
     * Reads the FLAG_DEBUGGABLE bit of the installed application; any exception while reading it
     * yields false.
     */
    private static boolean isAppInDebugMode(Context context) {
        boolean isDebugMode = false;
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            isDebugMode = (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
        }
        return isDebugMode;
    }

    /**
     * Does nothing when onCreate has not yet created the helper, because the field is still null.
     */
    public static void close() {
        if (mMagSQLiteUtils != null) {
            mMagSQLiteUtils.close();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {

        super.attachBaseContext(base);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
