/*
 * Stateless helpers: two inverse IPv4 converters and a format check, the app's version code, an
 * installer intent for a downloaded APK, and reading and writing GPS tags in JPEG EXIF data. The
 * write path copies the bytes into a temporary file, edits the EXIF there and reads the whole file
 * back, with toDms formatting each coordinate.
 */
package cn.com.milania.magnitymx.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 通用工具类
 */
public final class Utils {

    /**
     * 点分IP转整数，第一段在最低字节（与SDK的解析顺序一致）
     *
     * @param ip a.b.c.d
     * @return a | b<<8 | c<<16 | d<<24
     * @throws IllegalArgumentException IP格式错误
     */
    public static int convertIpAddr(String ip) {
        String[] parts = ip.trim().split("\\.");
        if (parts.length != 4) {
            throw new IllegalArgumentException("bad ip: " + ip);
        }
        int result = 0;
        for (int i = 0; i < 4; i++) {
            // parseInt throws NumberFormatException, a subclass of IllegalArgumentException, for a
            // non-numeric part, so one catch of IllegalArgumentException covers both failures.
            int part = Integer.parseInt(parts[i]);
            if (part < 0 || part > 255) {
                throw new IllegalArgumentException("bad ip: " + ip);
            }
            result |= part << (8 * i);
        }
        return result;
    }

    /**
     * 整数IP转点分IP，最低字节为第一段
     */
    public static String convertIpAddr(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >>> 24) & 0xFF);
    }

    /**
     * 是否为点分IPv4地址（否则可能是主机名）
     */
    public static boolean isIp(String ip) {
        return ip.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    }

    /**
     * 应用的versionCode，取不到时为0
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * 安装others目录下已下载的APK
     *
     * @param fileName APK文件名（不含路径）
     */
    public static void installApk(Context context, String fileName) {
        File path = FileUtils.getOthersStoragePath(context);
        if (path == null) {
            return;
        }
        // The authority must match a FileProvider declared for this package, and the file must lie
        // under one of its configured paths; otherwise getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider",
                new File(path, fileName));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI, and NEW_TASK is needed because
        // the context may not be an Activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 读取JPEG的EXIF GPS信息
     *
     * @return 经纬度及海拔，没有GPS信息或读取失败时为null
     */
    public static Location readGpsFromJpg(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            float[] latLong = new float[2];
            if (!exif.getLatLong(latLong)) {
                return null;
            }
            Location location = new Location("exif");
            location.setLatitude(latLong[0]);
            location.setLongitude(latLong[1]);
            // getAltitude(0) yields 0 when the image has no altitude tag, so a missing altitude
            // reads as sea level.
            location.setAltitude(exif.getAltitude(0));
            return location;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 把位置写入JPEG的EXIF GPS信息
     *
     * @return 写入后的JPEG，location为空或写入失败时为null
     */
    public static byte[] writeGpsToJpg(byte[] jpeg, Location location) {
        if (jpeg == null || location == null) {
            return null;
        }
        File file = null;
        try {
            // ExifInterface saves only to a file, so the bytes go through a temporary one.
            file = File.createTempFile("gps", ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(jpeg);
            }

            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toDms(latitude));
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude < 0 ? "S" : "N");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toDms(longitude));
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude < 0 ? "W" : "E");
            if (location.hasAltitude()) {
                double altitude = location.getAltitude();
                // Altitude is stored in thousandths of a metre, with the sign in a separate
                // reference: -12.3456 m gives "12346/1000" with reference "1", which means below
                // sea level.
                exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, Math.round(Math.abs(altitude) * 1000) + "/1000");
                exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, altitude < 0 ? "1" : "0");
            }
            // saveAttributes rewrites the temporary file, so its length is read only after this.
            exif.saveAttributes();

            byte[] result = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(result);
            }
            return result;
        } catch (IOException e) {
            return null;
        } finally {
            if (file != null) {
                // The temporary file is deleted whether the write succeeded or threw.
                file.delete();
            }
        }
    }

    /**
     * 度数转EXIF有理数格式：度/1,分/1,秒*1000/1000
     */
    private static String toDms(double value) {
        double abs = Math.abs(value);
        int degrees = (int) abs;
        double minutesValue = (abs - degrees) * 60;
        int minutes = (int) minutesValue;
        // Example: 31.2304 gives 31 degrees and 13.824 minutes, so 13 minutes and 0.824·60 = 49.44
        // s, written as "31/1,13/1,49440/1000". The sign is dropped here, and the N/S or E/W
        // reference carries it.
        long seconds = Math.round((minutesValue - minutes) * 60 * 1000);
        return degrees + "/1," + minutes + "/1," + seconds + "/1000";
    }
}
