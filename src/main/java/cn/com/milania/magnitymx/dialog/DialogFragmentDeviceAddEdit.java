/*
 * Shows a dialog for adding or editing a device entry. It fills its fields from a DeviceInfo
 * passed through the fragment arguments, or with defaults when none is passed. On OK it validates
 * the input, builds a new DeviceInfo and posts it on MsgBus as either an edit or an add. The cloud
 * switch decides whether the shared IP, user, password and port fields refer to the cloud
 * connection or the direct camera connection, and the settings of the other mode are carried over
 * from the original entry. Arguments must be set through newInstance before the view is created,
 * because onCreateView reads them.
 */
package cn.com.milania.magnitymx.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.data.DeviceInfo;
import cn.com.milania.magnitymx.util.MsgBus;
import cn.com.milania.magnitymx.util.Utils;

/**
 * Every view field below is assigned in onCreateView, so both click listeners and the switch
 * listener depend on that method having run first.
 */
public class DialogFragmentDeviceAddEdit extends DialogFragment {

    /**
     * Bundle keys written by newInstance and read back in onCreateView.
     */
    private static final String ARGS_DEVINFO = "devinfo";
    private static final String ARGS_POS = "pos";

    private EditText mNameEdit;
    private EditText mSNEdit;
    private EditText mIPEdit;
    private Switch mConnectCloudSwitch;
    private EditText mUserNameEdit;
    private EditText mUserPwdEdit;
    //添加默认端口编辑功能
    private EditText mCmdPortEdit;
    private EditText mImgPortEdit;

    /**
     * Index of the entry being edited. It is -1 when no index was passed or no arguments exist,
     * and the OK handler treats that as adding a new device.
     */
    private int mPos;
    /**
     * Entry being edited, or null when creating a new one. The switch listener and the OK handler
     * both read it to choose between stored values and defaults.
     */
    private DeviceInfo mCurrentDeviceInfo;

    /**
     * A null devInfo with pos -1 opens the dialog in add mode, and a non-null devInfo with its
     * list index opens it in edit mode. Both values are stored as arguments, so they survive
     * re-creation of the fragment.
     */
    public static DialogFragmentDeviceAddEdit newInstance(DeviceInfo devInfo, int pos) {
        DialogFragmentDeviceAddEdit dlg = new DialogFragmentDeviceAddEdit();
        Bundle args = new Bundle();
        args.putParcelable(ARGS_DEVINFO, devInfo);
        args.putInt(ARGS_POS, pos);
        dlg.setArguments(args);
        return dlg;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_device_add_edit, container);
        //make the title invisible
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The name field is left null, so every later use is null-checked. The OK handler then
        // derives the name from the serial number or IP text instead.
        mNameEdit = null;
        mSNEdit = (EditText) rootView.findViewById(R.id.id_devicesn);
        mIPEdit = (EditText) rootView.findViewById(R.id.id_ip);
        mConnectCloudSwitch = (Switch) rootView.findViewById(R.id.id_connect_cloud);
        mUserNameEdit = (EditText) rootView.findViewById(R.id.id_username);
        mUserPwdEdit = (EditText) rootView.findViewById(R.id.id_userpwd);
        //添加默认端口编辑功能
        mCmdPortEdit = (EditText) rootView.findViewById(R.id.id_cmd_port);
        mImgPortEdit = (EditText) rootView.findViewById(R.id.id_img_port);

        // Init all edittext
        Bundle args = getArguments();
        if (args != null) {
            mCurrentDeviceInfo = args.getParcelable(ARGS_DEVINFO);
            if (mCurrentDeviceInfo != null ) {
                if ( mNameEdit != null ) {
                    mNameEdit.setText(mCurrentDeviceInfo.getName());
                }
                // The stored cloud flag selects which half of the entry fills the shared fields.
                // The switch is set before its listener is attached below, so this initial fill
                // does not fire the listener and is not overwritten.
                boolean isCloud = mCurrentDeviceInfo.ismIsCloud();
                mConnectCloudSwitch.setChecked(isCloud);
                // A serial number of 0 is shown as an empty field rather than as "0".
                mSNEdit.setText(mCurrentDeviceInfo.getSerialNo() == 0 ? "" :
                        String.valueOf(mCurrentDeviceInfo.getSerialNo()));
                // Addresses are stored as ints and converted to text here. The OK handler turns
                // the text back into an int with the String overload of convertIpAddr.
                mIPEdit.setText(isCloud ? Utils.convertIpAddr(mCurrentDeviceInfo.getCloudIp()) :
                        Utils.convertIpAddr(mCurrentDeviceInfo.getDeviceIp()));
                mUserNameEdit.setText(isCloud ? mCurrentDeviceInfo.getCloudUser() : mCurrentDeviceInfo.getDeviceUser());
                mUserPwdEdit.setText(isCloud ? mCurrentDeviceInfo.getCloudPwd() : mCurrentDeviceInfo.getDevicePwd());

                //add default port info to edit
                mCmdPortEdit.setText(isCloud ? String.valueOf(mCurrentDeviceInfo.getmCloudCmdPort()) :String.valueOf(mCurrentDeviceInfo.getmCamCmdPort()));
                mImgPortEdit.setText(isCloud ? String.valueOf(mCurrentDeviceInfo.getmCloudImgPort()) :String.valueOf(mCurrentDeviceInfo.getmCamImgPort()));
            } else {
                // CreateNew Device
                if (mConnectCloudSwitch.isChecked()) {
                    mUserNameEdit.setText("clouduser");
                    mUserPwdEdit.setText("CLOUD_PASSWORD");

                    // 添加默认端口信息
                    mCmdPortEdit.setText(String.valueOf(DeviceInfo.DEFAULT_CLOUD_CMD_PORT));
                    mImgPortEdit.setText(String.valueOf(DeviceInfo.DEFAULT_CLOUD_IMG_PORT));
                } else {
                    mUserNameEdit.setText("admin");
                    mUserPwdEdit.setText("admin123");

                    // 添加默认端口信息
                    mCmdPortEdit.setText(String.valueOf(DeviceInfo.DEFAULT_CAM_CMD_PORT));
                    mImgPortEdit.setText(String.valueOf(DeviceInfo.DEFAULT_CAM_IMG_PORT));
                }
            }
            // A missing pos key yields -1, which marks add mode.
            mPos = args.getInt(ARGS_POS, -1);
        } else {
            mPos = -1;
        }
        //make the cursor to the end
        mIPEdit.setSelection(mIPEdit.getText().length());

        // Toggling the switch swaps the IP, user and password fields to the other mode's stored
        // values, or to defaults when creating a device. It also changes the hints to mark the
        // serial and credentials as required for cloud and optional otherwise. The port fields are
        // not touched, so they keep whatever the user or the initial fill put there.
        mConnectCloudSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // ip starts empty because only the cloud branch has a default address for a new
                // device, so switching a new device to camera mode clears the IP field.
                String hint, userName, userPwd, ip = "";
                if (isChecked) {
                    hint = getString(R.string.inputRequired);
                    if (mCurrentDeviceInfo != null) {
                        userName = mCurrentDeviceInfo.getCloudUser();
                        userPwd = mCurrentDeviceInfo.getCloudPwd();
                        ip = Utils.convertIpAddr(mCurrentDeviceInfo.getCloudIp());
                    } else {
                        // Create new add device, use default user and pwd
                        userName = "clouduser";
                        userPwd = "CLOUD_PASSWORD";
                        ip = "203.0.113.10";
                    }
                } else {
                    hint = getString(R.string.inputOptional);
                    if (mCurrentDeviceInfo != null) {
                        userName = mCurrentDeviceInfo.getDeviceUser();
                        userPwd = mCurrentDeviceInfo.getDevicePwd();
                        ip = Utils.convertIpAddr(mCurrentDeviceInfo.getDeviceIp());

                    } else {
                        // Create new add device, use default user and pwd
                        userName = "admin";
                        userPwd = "admin123";
                    }
                }
                mIPEdit.setText(ip);
                mUserNameEdit.setText(userName);
                mUserPwdEdit.setText(userPwd);
                mSNEdit.setHint(hint);
                mUserNameEdit.setHint(hint);
                mUserPwdEdit.setHint(hint);
            }
        });

        Button okBtn = (Button) rootView.findViewById(R.id.id_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order, and each failure shows a toast and leaves the dialog
                // open: first both serial and IP empty, then a serial that is not an int, then an
                // IP that cannot be converted, then cloud mode without a serial, and last ports
                // that are not digits. For example, a serial of "12a" or "99999999999" makes
                // parseInt throw, so the handler returns before the IP is examined.
                String sSN = mSNEdit.getText().toString();
                String sIP = mIPEdit.getText().toString();

                boolean isCloud = mConnectCloudSwitch.isChecked();
                // SN IP all is empty, show error
                int sn = 0, ip = 0;
                if (sSN.isEmpty() && sIP.isEmpty()) {
                    Toast.makeText(getContext(), R.string.snAndIpAllNullError, Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        if (!sSN.isEmpty()) {
                            sn = Integer.parseInt(sSN);
                        }
                    } catch (Exception e) {
                        Toast.makeText(getContext(), R.string.snAndIpAllNullError, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    DeviceInfo deviceInfo = null;

                    try {
                        if (!sIP.isEmpty()) {
                            ip = Utils.convertIpAddr(sIP);
                        }
                    } catch (Exception e) {
                        Toast.makeText(getContext(), R.string.ipNotNumberError, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (isCloud && sSN.isEmpty()) {
                        // when connect cloud, sn is required!
                        Toast.makeText(getContext(), R.string.snNotNullForCloudDevice, Toast.LENGTH_SHORT).show();
                    } else {
                        //添加默认端口编辑保存功能
                        String sCmdPort = mCmdPortEdit.getText().toString();
                        String sImgPort = mImgPortEdit.getText().toString();
                        int cmdPort, imgPort;
                        // Saving happens only when both port fields hold text. If either is empty,
                        // the click has no further effect.
                        if(!sCmdPort.isEmpty() && !sImgPort.isEmpty()){
                            try {
                                cmdPort = Integer.parseInt(sCmdPort);
                                imgPort = Integer.parseInt(sImgPort);
                            } catch (Exception e) {
                                Toast.makeText(getContext(), R.string.portMustBeDigits, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // OK button Pressed, save data, then add to devicelist
                            if (isCloud) {
                                // In cloud mode the camera-side values are copied from the entry
                                // being edited, so switching modes does not erase them; a new
                                // device gets 0 and empty strings for them. With no name field,
                                // the entry is named after its serial number text.
                                int camIp = mCurrentDeviceInfo == null ? 0 : mCurrentDeviceInfo.getDeviceIp();
                                int camCmdPort = mCurrentDeviceInfo == null ? 0 : mCurrentDeviceInfo.getmCamCmdPort();
                                int camImgPort = mCurrentDeviceInfo == null ? 0 : mCurrentDeviceInfo.getmCamImgPort();
                                String camUser = mCurrentDeviceInfo == null ? "" : mCurrentDeviceInfo.getDeviceUser();
                                String camPwd = mCurrentDeviceInfo == null ? "" : mCurrentDeviceInfo.getDevicePwd();

                                //添加默认端口编辑保存功能
                                deviceInfo = new DeviceInfo(mNameEdit == null? sSN : mNameEdit.getText().toString(), sn, camIp,
                                        camCmdPort, camImgPort, camUser, camPwd,
                                        ip, cmdPort, imgPort,
                                        mUserNameEdit.getText().toString(),
                                        mUserPwdEdit.getText().toString(), true);
                            } else {
                                // Camera mode mirrors the cloud case. The cloud-side values are
                                // kept from the edited entry or zeroed, and the name falls back to
                                // the address text rebuilt from the parsed int.
                                int cloudIp = mCurrentDeviceInfo == null ? 0 : mCurrentDeviceInfo.getCloudIp();
                                int cloudCmdPort = mCurrentDeviceInfo == null ? 0 : mCurrentDeviceInfo.getmCloudCmdPort();
                                int cloudImgPort = mCurrentDeviceInfo == null ? 0 : mCurrentDeviceInfo.getmCloudImgPort();
                                String cloudUser = mCurrentDeviceInfo == null ? "" : mCurrentDeviceInfo.getCloudUser();
                                String cloudPwd = mCurrentDeviceInfo == null ? "" : mCurrentDeviceInfo.getCloudPwd();

                                //添加默认端口编辑保存功能
                                deviceInfo = new DeviceInfo(mNameEdit == null? Utils.convertIpAddr(ip) : mNameEdit.getText().toString(), sn, ip,
                                        cmdPort, imgPort,
                                        mUserNameEdit.getText().toString(),
                                        mUserPwdEdit.getText().toString(), cloudIp,
                                        cloudCmdPort, cloudImgPort,
                                        cloudUser,
                                        cloudPwd, false);
                            }
                            // When pos is 0 or greater, this posts EDIT_DEVICE with the new object
                            // and the index to replace; otherwise it posts ADD_DEVICE with the
                            // object alone. Receivers match on these action strings and the
                            // PARAMETER keys.
                            if (mPos >= 0) {
                                // Modify Device
                                MsgBus.getInstance().postMsg(
                                    "EDIT_DEVICE",
                                    "PARAMETER1", deviceInfo, "PARAMETER2", mPos);
                            } else {
                                // Add a new device
                                MsgBus.getInstance().postMsg(
                                    "ADD_DEVICE", "PARAMETER1", deviceInfo);
                            }
                            // Dismissal comes only after posting, so every validation return above
                            // keeps the dialog open for correction.
                            dismiss();
                        }
                    }
                }
            }
        });

        // Cancel posts nothing, so any entry being edited stays as it was.
        Button cancelBtn = (Button) rootView.findViewById(R.id.id_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return rootView;
    }
}
