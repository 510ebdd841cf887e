/*
 * Groups the app's shared constants into nested holders: broadcast action strings and their extra
 * keys, request codes, log levels, camera type codes, server and update endpoints, and database
 * names. Each is a compile-time constant, so other classes inline the values when compiled.
 */
package cn.com.milania.magnitymx;

public final class C {
    public static final String TAG = "milania";

    // Broadcast actions and their parameter keys
    public static final class Msg {
        /**
         * Intent actions match by string value, not by constant name, and some differ, such as
         * ACTION_PUT_DEVICE_INFO_Parcelable1 whose value is "SEND_DEVICE_INFO", so search by value
         * when tracing a broadcast.
         */
        public static final String
                ACTION_UPDATE_ENUM_DEVICE_INFO_Parcelable1 = "UPDATE_ENUM_DEVICE_INFO",
                ACTION_ADD_DEVICE_Parcelable1 = "ADD_DEVICE",
                ACTION_DELETE_DEVICE_Int1 = "DELETE_DEVICE",
                ACTION_EDIT_DEVICE_Parcelable1_Int1 = "EDIT_DEVICE",
                ACTION_UPDATE_DEVICE_LIST_Int1 = "UPDATE_DEVICE_LIST",
                ACTION_PUT_DEVICE_INFO_Parcelable1 = "SEND_DEVICE_INFO",
                ACTION_GET_DEVICE_INFO = "GET_DEVICE_INFO",
                ACTION_ENUM_ONLINE_DEVICE = "ENUM_ONLINE_DEVICE",
                ACTION_UPDATE_PALETTE_Int1 = "UPDATE_PALETTE",
                ACTION_SELECTED_DEVICE_CHANGED_Parcelable1_Int1 = "SELECTED_DEVICE_CHANGED",
                ACTION_UPDATE_TASK_REFIMAGE_OVERLAY_String1 = "UPDATE_TASK_REFIMAGE_OVERLAY",
                ACTION_UPDATE_TASK_TREE_LongArr1_LongArr2 = "ACTION_UPDATE_TASK_TREE",
                PARAMETER1 = "PARAMETER1",
                PARAMETER2 = "PARAMETER2";
    }

    public static final class Request {
        /**
         * Four distinct codes, 0x126 to 0x129 (294 to 297), so a callback can tell which request
         * it answers; a new code must not reuse one.
         */
        public static final int EXTERNAL_STORAGE_REQ_CODE = 0x126,
                CAMERA_REQ_CODE = 0x127,
                GET_LOCATION_REQ_CODE = 0x128,
                MEDIAINDEX_REQ_CODE = 0x129;
    }

    public static final class Log {
        /**
         * MagApp.initLog passes LEVEL_TRACE when mIsInDeveloping is set and LEVEL_INFO otherwise.
         */
        public static final int LEVEL_TRACE = 0,
                LEVEL_DEBUG = 1,
                LEVEL_INFO = 2,
                LEVEL_ERROR = 3,
                LEVEL_FATAL = 4;
    }

    public static final class CameraType{
        public static final String MAGC1 = "C1";
        public static final String MAGC1PRO = "C1Pro";
        public static final String MAGC1PROLITE = "C1ProLt";
        public static final String MAGCX = "Mx";
        public static final String MAGC6 = "M6";
        public static final String MAG160CORE = "160Core";
        public static final String MAGC3 = "M3";
        public static final String MAGC3PRO = "M3Pro";

    }

    /**
     * An inner class, not a static nested one; under pre-16 Java rules its static fields compile
     * only because they are constants.
     */
    public final class DefaultServerConfig {
        public static final String SERVER_ADDR = "https://cloudapi.vendor.example";

        public static final int SERVER_PORT = 443;

        public static final String THERMOANY_IP = "203.0.113.10";
    }

    public final class Storage {
        public final static String TASK_STORAGE_PATH = "";
    }

    public final class Database {
        //雲數據庫名
        public final static String CLOUD_DEVICE_DATABASE_NAME = "cloud_device";
        //本地數據庫名
        public final static String LOCAL_DEVICE_DATABASE_NAME = "local_device";
    }

    public final class AppUpdate {
        public final static String BASE_URL = "https://www.vendor.example/";

        // Shared preference: when set (e.g. "http://127.0.0.1:8080/", ending in "/"), the update
        // check and the APK downloads use this host instead of the ones the code names.
        public final static String HOST_SETTING = "updateHost";

        public final static String MX_APK_NAME_FORMAT = "MAG-Mx-%s.apk";

        public final static String THERMOSCOPE_NAME = "Thermoscope.apk";

        /**
         * Still a format pattern: String.format with "2.0.7" gives BASE_URL +
         * "APPs/MAG-Mx-2.0.7.apk", which relies on BASE_URL's trailing slash.
         */
        public final static String MX_DOWNLOAD_URL_FORMAT = BASE_URL + "APPs/" + MX_APK_NAME_FORMAT;

        public final static String THERMOSCOPE_DOWNLOAD_URL = BASE_URL + "APPs/" + THERMOSCOPE_NAME;
    }
}
