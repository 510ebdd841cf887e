/*
 * Wraps the support library's LocalBroadcastManager as an in-process message bus: receivers
 * subscribe to one or more action strings, and each post method puts an action and optional extras
 * into an Intent and broadcasts it only inside this app's process. getInstance builds the shared
 * instance lazily from MagApp's application context, and every instance works through the same
 * static manager field, which the constructor sets. A receiver must read each extra with the
 * getter that matches the type it was posted with, and should be unregistered when its owner goes
 * away.
 */
package cn.com.milania.magnitymx.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import cn.com.milania.magnitymx.MagApp;

public class MsgBus {
    /**
     * Created on the first getInstance call, which is synchronized on the class so that concurrent
     * first calls build only one instance.
     */
    static private MsgBus mInstance = null;
    static private LocalBroadcastManager mLocalBroadcastManager = null;

    static synchronized public MsgBus getInstance() {
        if (mInstance == null) {
            mInstance = new MsgBus(MagApp.getInstance());
        }

        return mInstance;
    }

    public MsgBus(Context context) {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
    }

    public void register(BroadcastReceiver receiver, String msg) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(msg);
        mLocalBroadcastManager.registerReceiver(receiver, filter);
    }

    /**
     * All actions go into one filter, so the receiver gets any of them; an empty array adds a
     * filter with no actions, which matches no posted intent.
     */
    public void register(BroadcastReceiver receiver, String[] msgs) {
        IntentFilter filter = new IntentFilter();

        for (String msg : msgs) {
            filter.addAction(msg);
        }

        mLocalBroadcastManager.registerReceiver(receiver, filter);
    }

    /**
     * Removes every filter this receiver was registered with, whichever register overload added
     * it.
     */
    public void unregister(BroadcastReceiver receiver) {
        mLocalBroadcastManager.unregisterReceiver(receiver);
    }

    public void postEmptytMsg(String msg) {
        Intent intent = new Intent(msg);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    public void postMsg(String msg, String tag, int val) {
        Intent intent = new Intent(msg);
        intent.putExtra(tag, val);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    /**
     * If tag1 equals tag2, the second value replaces the first in the extras.
     */
    public void postMsg(String msg, String tag1, int val1, String tag2, int val2) {
        Intent intent = new Intent(msg);
        intent.putExtra(tag1, val1);
        intent.putExtra(tag2, val2);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    public void postMsg(String msg, String tag, String val) {
        Intent intent = new Intent(msg);
        intent.putExtra(tag, val);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    public void postMsg(String msg, String tag, Parcelable parcel ) {
        Intent intent = new Intent(msg);
        intent.putExtra(tag, parcel);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    public void postMsg(String msg, String tag1, long[] val1, String tag2, long[] val2) {
        Intent intent = new Intent(msg);
        intent.putExtra(tag1, val1);
        intent.putExtra(tag2, val2);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    public void postMsg(String msg, String tag1, Parcelable parcelable, String tag2, int img_idx) {
        Intent intent = new Intent(msg);
        intent.putExtra(tag1, parcelable);
        intent.putExtra(tag2, img_idx);
        mLocalBroadcastManager.sendBroadcast(intent);
    }
}
