/*
 * Shows read-only details of the current device in a dialog with no title. The data arrives by
 * message: the constructor registers mReceiver for SEND_DEVICE_INFO and immediately posts
 * GET_DEVICE_INFO, and each reply is stored in mDeviceInfo and pushed to the text views. Because
 * the reply may come before or after onCreateView, both paths call updateTextViews, which skips
 * any view not yet created. onStart sets the window's dim and opacity, and onDestroy unregisters
 * the receiver.
 */
package cn.com.milania.magnitymx.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.data.DeviceInfo;
import cn.com.milania.magnitymx.util.MsgBus;
import cn.com.milania.magnitymx.util.Utils;
import cn.com.milania.magnitymx.util.log.LogUtils;

public class DialogFragmentDeviceInfo extends DialogFragment {

    private DeviceInfo mDeviceInfo;
    private TextView mDeviceName, mDeviceSerialNo, mDeviceIp, mDeviceMac;

    /**
     * Registering here sends the request as soon as the fragment is constructed, before any view
     * exists. The receiver stays registered until onDestroy.
     */
    public DialogFragmentDeviceInfo() {
        MsgBus.getInstance().register(mReceiver,
                new String[]{"SEND_DEVICE_INFO"});
        MsgBus.getInstance().postEmptytMsg("GET_DEVICE_INFO");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_device_info, container);
        //make the title invisible
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDeviceName = (TextView) rootView.findViewById(R.id.device_name);
        mDeviceSerialNo = (TextView) rootView.findViewById(R.id.device_serial_number);
        mDeviceIp = (TextView) rootView.findViewById(R.id.device_ip);
        mDeviceMac = (TextView) rootView.findViewById(R.id.device_mac);

        // A reply that arrived before the views existed was only stored, so it is applied here.
        if ( mDeviceInfo != null) {
            updateTextViews(mDeviceInfo);
        }

        return rootView;
    }

    /**
     * Each view is null-checked because the receiver can call this before onCreateView. Any
     * exception from the getters is logged rather than shown, and views set before the failure
     * keep their new text.
     */
    private void updateTextViews(DeviceInfo deviceInfo) {
        try {
            if (mDeviceName != null) {
                mDeviceName.setText(deviceInfo.getCameraName());
            }
            if (mDeviceSerialNo != null) {
                // Concatenating with an empty string turns the int serial into text; setText with
                // an int would treat it as a resource id.
                mDeviceSerialNo.setText("" + deviceInfo.getSerialNo());
            }
            if (mDeviceIp != null) {
                // the IP is only shown for communication type 0
                mDeviceIp.setText(deviceInfo.getCommunicationType() == 0 ?
                        Utils.convertIpAddr(deviceInfo.getDeviceIp()) : "");
            }
            if (mDeviceMac != null) {
                mDeviceMac.setText(deviceInfo.getMac());
            }
        } catch (Exception ex) {
            LogUtils.w("Fail to show device informations - " + ex.getMessage());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams windowParams = window.getAttributes();

            TypedValue dimAmount = new TypedValue();
            // The dimen resources are read as raw values with getFloat, so they must be defined as
            // floats. dimAmount sets how dark the backdrop gets, and alpha sets how opaque the
            // dialog window is.
            getResources().getValue(R.dimen.dialog_dim_amount, dimAmount, true);
            TypedValue alphaValue = new TypedValue();
            getResources().getValue(R.dimen.dialog_alpha_value, alphaValue, true);
            windowParams.dimAmount = dimAmount.getFloat();
            windowParams.alpha = alphaValue.getFloat();

            window.setAttributes(windowParams);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering stops later SEND_DEVICE_INFO replies from reaching this fragment after it
        // is destroyed.
        MsgBus.getInstance().unregister(mReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "SEND_DEVICE_INFO":
                    // Each reply replaces the stored info, so the latest message wins. A reply
                    // without PARAMETER1 leaves the field null and the views unchanged.
                    mDeviceInfo = intent.getParcelableExtra("PARAMETER1");
                    if ( mDeviceInfo != null) {
                        updateTextViews(mDeviceInfo);
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
