/*
 * Runs a UDP listener on port 8484, on whatever thread runs it, that answers small fixed-length
 * packets and forwards some of them to the rest of the app. startListen receives into a 1024-byte
 * buffer in a loop. reply picks a reply by the packet's length and bytes 8 and 13, sends it back
 * to the sender's address, and for two kinds also broadcasts a "ptz_command" intent. killThread
 * clears the volatile working flag and closes the socket; it is called from outside to stop the
 * loop and also from startListen's finally block.
 */
package cn.com.milania.magnitymx.util;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class UDPHelper implements Runnable {

    private static final String TAG = "UDPHelper";

    private Context mContext = null;
    private static final int LISTENING_PORT = 8484;
    private DatagramSocket mSocket = null;
    /**
     * Volatile so that a killThread call from another thread is seen by the listening loop and by
     * reply.
     */
    private volatile boolean mIsWorking = false;
    private WifiManager.MulticastLock mLock;

    public UDPHelper(Context con, WifiManager wifiMg) {
        mContext = con;
        mLock = wifiMg.createMulticastLock("localWifi");
        // acquire() runs once per receive and release() once at the end: hold it without counting.
        mLock.setReferenceCounted(false);
    }

    @Override
    public void run() {
        startListen();
    }

    public void startListen() {
        mIsWorking = true;
        byte[] message = new byte[1024];
        try {
            if (mSocket == null) {
                // Created unbound so that reuse-address can be set before bind, which is when it
                // reliably takes effect.
                mSocket = new DatagramSocket(null);
                mSocket.setReuseAddress(true);
                mSocket.bind(new InetSocketAddress(LISTENING_PORT));
            }
            while (mIsWorking) {
                Thread.sleep(1000);
                mLock.acquire();
                DatagramPacket dp = new DatagramPacket(message, message.length);
                try {
                    mSocket.receive(dp);
                } catch (InterruptedIOException e) {
                    continue;
                }
                reply(dp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mLock.release();
            killThread();
        }
    }

    private void reply(DatagramPacket dp) {
        SocketAddress socketAddress = dp.getSocketAddress();
        if (mSocket != null && mIsWorking) {
            byte[] bytes = null;
            try {
                // The buffer is reused and is 1024 bytes long, so only the first getLength bytes
                // belong to this packet.
                byte[] originalBytes = Arrays.copyOfRange(dp.getData(), 0, dp.getLength());
                if(originalBytes.length == 14) { // discovery broadcast, snap or mode switch
                    // The three 14-byte tests never overlap: the first two need byte 8 equal to 1,
                    // with byte 13 at 1 or 2, and the third needs byte 8 equal to 0, so at most
                    // one of them sets bytes.
                    if (originalBytes[8] == 1 && originalBytes[13] == 1) {
                        Log.d(TAG, "receive broadcast");
                        bytes = new byte[14];
                        System.arraycopy(originalBytes, 0, bytes, 0, 14);
                        bytes[13] = 0;
                    }
                    if (originalBytes[8] == 1 && originalBytes[13] == 2) {
                        Log.d(TAG, "receive snap");
                        // The 15-byte reply gets bytes 0 to 12 copied, and bytes 13 and 14 stay 0.
                        bytes = new byte[15];
                        System.arraycopy(originalBytes, 0, bytes, 0, 13);
                        String time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
                        String record = time + "\nreceive snap:\n" + UDPHelper.bytesToHex(originalBytes) + "\n" + UDPHelper.bytesToHex(bytes) + "\nwill be replied";
                        Intent intent = new Intent();
                        intent.setAction("ptz_command");
                        intent.putExtra("ptz_command_value", 2);
                        // setPackage limits the broadcast to receivers in this app.
                        intent.setPackage(mContext.getPackageName());
                        mContext.sendBroadcast(intent);
                    }
                    if (originalBytes[8] == 0 && (originalBytes[13] == 0 || originalBytes[13] == 1 || originalBytes[13] == 3)) {
                        Log.d(TAG, "receive mode switch");
                        bytes = new byte[15];
                        // Only bytes 0 to 11 are copied, so bytes 12 and 13 are 0 and byte 14 is
                        // 1.
                        System.arraycopy(originalBytes, 0, bytes, 0, 12);
                        bytes[14] = 1;
                        String time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
                        String record = time + "\nreceive mode switch:\n" + UDPHelper.bytesToHex(originalBytes) + "\n" + UDPHelper.bytesToHex(bytes) + "\nwill be replied";
                        Intent intent = new Intent();
                        intent.setAction("ptz_command");
                        intent.putExtra("ptz_command_value", 1);
                        intent.setPackage(mContext.getPackageName());
                        mContext.sendBroadcast(intent);
                    }
                } else if(originalBytes.length == 13) { // keep-alive
                    Log.d(TAG, "receive keep-alive");
                    // The 20-byte reply holds the 13 request bytes, then zeros, with a 1 at byte
                    // 16.
                    bytes = new byte[20];
                    System.arraycopy(originalBytes, 0, bytes, 0, 13);
                    bytes[16] = 1;
                }

                // Any other length, or a 14-byte packet that matches no test, gets no reply.
                if(null == bytes) {
                    Log.d(TAG, "\nreceive unknown packet:\n" + UDPHelper.bytesToHex(originalBytes) + "\n");
                } else {
                    DatagramPacket p = new DatagramPacket(bytes, bytes.length, socketAddress);
                    mSocket.send(p);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "send udp packet exception");
            }
        }
    }

    public void killThread() {
        mIsWorking = false;
        try {
            if (mSocket != null) {
                if (mSocket.isConnected()) {
                    mSocket.disconnect();
                }
                // Closing also ends a receive() that is waiting, so the thread stops.
                mSocket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    /**
     * Gives two uppercase hex digits per byte; masking with 0xFF stops sign extension, so byte -1
     * gives "FF" rather than a negative index, and an empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }
}
