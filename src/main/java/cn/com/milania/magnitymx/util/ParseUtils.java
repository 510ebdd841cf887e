/*
 * Computes two identifiers for a file: calcMd5 streams it through an MD5 digest and returns 32
 * lowercase hex digits, and calcSn loads the whole file into a MagDevice as a buffered DDT and
 * returns the serial number that the load writes into a DDTPara. Both return null when the path is
 * not a regular file or when reading fails.
 */
package cn.com.milania.magnitymx.util;

import cn.com.milania.sdk.MagDevice;
import cn.com.milania.sdk.types.DDTPara;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class ParseUtils {

    private static final String TAG = "ParseUtils";

    public static String calcMd5(File file) {
        long start_ms = System.currentTimeMillis();

        if (!file.isFile()) {
            return null;
        }

        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Signum 1 makes the 16 digest bytes a non-negative number, so a first byte of 0x80 or
        // more does not produce a minus sign.
        BigInteger bigInt = new BigInteger(1, digest.digest());

        String md5sum = bigInt.toString(16);

        // left-pad with zeros to the full 32 hex digits
        StringBuilder strBud = new StringBuilder(md5sum);
        // toString drops leading zero digits, so a digest starting with byte 0x0a prints as 31
        // digits and one 0 is inserted here.
        int fillZeroNum = 32 - md5sum.length();;
        for (int i=0; i < fillZeroNum; i++) {
            strBud.insert(0, "0");
        }

        long elapse_ms = System.currentTimeMillis() - start_ms;
        return strBud.toString();
    }

    public static String calcSn(File file) {
        long start_ms = System.currentTimeMillis();

        if (!file.isFile()) {
            return null;
        }

        MagDevice mxDevice = new MagDevice();
        DDTPara ddtPara = new DDTPara();

        byte[] buffer = new byte[(int) file.length()];
        try {
            FileInputStream fis = new FileInputStream(file);
            fis.read(buffer);
            fis.close();
        } catch (Exception e) {
            return null;
        }

        String serialNumber = null;
        // The frame callback does nothing; only the filled DDTPara is used, and unloadDDT runs
        // whether or not the load succeeded.
        boolean loaded = mxDevice.loadBufferedDDT(20, 120, buffer, new MagDevice.IFrameCallBack() {
            @Override
            public void newFrame(int handle, int pixType, int width, int height) {
            }
        }, ddtPara);
        if (loaded) {
            serialNumber = String.valueOf(ddtPara.serialNumber);
        }

        mxDevice.unloadDDT();

        long elapse_ms = System.currentTimeMillis() - start_ms;
        return serialNumber;
    }
}
