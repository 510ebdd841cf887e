/*
 * Keeps a UDPHelper thread running for as long as this service exists: onCreate starts it with the
 * Wi-Fi manager, and onDestroy tells it to stop.
 */
package cn.com.milania.magnitymx.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import cn.com.milania.magnitymx.util.UDPHelper;

/**
 * Runs UDPHelper on its own thread while the service lives. UDPHelper answers the remote
 * controller on UDP port 8484 and broadcasts its commands ("ptz_command") to the app.
 */
public class UDPService extends Service {

    private UDPHelper mUDPHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        // The Wi-Fi manager comes from the application context, not from the service.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mUDPHelper = new UDPHelper(this, wifiManager);
        // The helper runs on its own named thread, so its network work stays off the main thread.
        new Thread(mUDPHelper, "UDPHelper").start();
    }

    @Override
    public void onDestroy() {
        mUDPHelper.killThread();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; it is only started and stopped.
        return null;
    }
}
