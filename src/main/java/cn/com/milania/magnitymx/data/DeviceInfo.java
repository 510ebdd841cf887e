/*
 * Describes one camera device, both as a row in the Room table local_device and as a Parcelable
 * and Serializable value passed between components. An online device is built from its network
 * identity: device IP, controller IP, MAC, communication type and USB type. An offline device is
 * built from camera and cloud connection settings, where zero ports and empty strings fall back to
 * the class defaults. writeToParcel and CREATOR must keep the same field order, and the online
 * flag read back decides which constructor rebuilds the object. isSameDevice matches two records
 * by name plus serial number.
 */
package cn.com.milania.magnitymx.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import cn.com.milania.magnitymx.util.Utils;

import java.io.Serializable;

// serial_number subscript
@Entity(tableName = "local_device", indices = {@Index(value = "serial_number", unique = true)})
public class DeviceInfo implements Parcelable, Serializable {

    // Only the offline constructor and setmIsCloud change this flag.
    @ColumnInfo(name = "is_cloud")
    public boolean mIsCloud = false;
    // INVALID_IP (-1) marks an address that has not been set. This one field holds the online
    // device IP and also the camera IP given to the offline constructor.
    @ColumnInfo(name = "terminal_ip")
    public int mTerminalIp = INVALID_IP;
    // Private, with a getter and setter, so Room can still map the column.
    @ColumnInfo(name = "controller_ip")
    private int mControllerIp = INVALID_IP;
    @ColumnInfo(name = "cam_user")
    public String mCamUser = DEFAULT_CAM_USERNAME;
    @ColumnInfo(name = "cam_pwd")
    public String mCamPwd = DEFAULT_CAM_USERPWD;
    @ColumnInfo(name = "cam_cmd_port")
    public int mCamCmdPort = DEFAULT_CAM_CMD_PORT;
    @ColumnInfo(name = "cam_img_port")
    public int mCamImgPort = DEFAULT_CAM_IMG_PORT;
    // Built from the default cloud address string through Utils.convertIpAddr, the same conversion
    // the offline constructor uses when it gets a cloud IP of 0.
    @ColumnInfo(name = "cloud_ip")
    public int mCloudIp = Utils.convertIpAddr(DEFAULT_CLOUD_IP_STR);
    @ColumnInfo(name = "cloud_cmd_port")
    public int mCloudCmdPort = DEFAULT_CLOUD_CMD_PORT;
    @ColumnInfo(name = "cloud_img_port")
    public int mCloudImgPort = DEFAULT_CLOUD_IMG_PORT;
    @ColumnInfo(name = "cloud_user")
    public String mCloudUser = DEFAULT_CLOUD_USERNAME;
    @ColumnInfo(name = "cloud_pwd")
    public String mCloudPwd = DEFAULT_CLOUD_USERPWD;
    @ColumnInfo(name = "name")
    private String mName;
    // Both primary key and the unique index declared on the entity, so each serial number can be
    // stored only once in the table.
    @PrimaryKey
    @ColumnInfo(name="serial_number")
    private int mSerialNo;
    // Stored as an int flag. The online constructor sets 1 and the offline one sets 0, and
    // isOnlineDevice treats any non-zero value as online.
    @ColumnInfo(name = "is_online")
    public int mIsOnlineDevice;
    @ColumnInfo(name="mac")
    private String mMac;
    @ColumnInfo(name="communication_type")
    private int mCommunicationType;
    @ColumnInfo(name="usb_type")
    private int mUsbType;
    // These two fields have no @ColumnInfo, so Room names their columns after the fields. They are
    // set only through their setters or the parcel.
    private int mWidthPixels;
    private int mHeightPixels;
    // Both named constructors copy the device name here, and setCameraName can later make it
    // differ from mName.
    @ColumnInfo(name = "cam_name")
    public String mCamName;

    // Rebuilds a DeviceInfo by reading the parcel in exactly the order writeToParcel wrote it.
    // Each read must match its write in type and position, or every later value shifts.
    public static final Parcelable.Creator<DeviceInfo> CREATOR =
            new Parcelable.Creator<DeviceInfo>() {
                public DeviceInfo createFromParcel(Parcel source) {
                    String name = source.readString();
                    int serialNo = source.readInt();
                    int isOnline = source.readInt();
                    int deviceIp = source.readInt();
                    int controllerIp = source.readInt();
                    String deviceMac = source.readString();
                    int communicationType = source.readInt();
                    int usbType = source.readInt();
                    int widthPixels = source.readInt();
                    int heightPixels = source.readInt();
                    String cameraName = source.readString();
                    // The flag travels as the text of the boolean. Boolean.valueOf gives false for
                    // anything other than "true", including null.
                    boolean isCloud = Boolean.valueOf(source.readString());

                    // writeToParcel writes mTerminalIp a second time at the start of this block,
                    // so it comes back here as cameraIp. Both online and offline devices read the
                    // block, so whatever follows in the parcel starts where it was written.
                    int cameraIp = source.readInt();
                    int camCmdPort = source.readInt();
                    int camImgPort = source.readInt();
                    String camUser = source.readString();
                    String camPwd = source.readString();
                    int cloudIp = source.readInt();
                    int cloudCmdPort = source.readInt();
                    int cloudImgPort = source.readInt();
                    String cloudUser = source.readString();
                    String cloudPwd = source.readString();

                    DeviceInfo deviceInfo;
                    // Any non-zero online flag takes this branch, matching isOnlineDevice(). An
                    // online device keeps the camera and cloud defaults from the field
                    // initializers, apart from the cloud flag.
                    if(isOnline != 0){
                        deviceInfo = new DeviceInfo(name, serialNo, deviceIp, controllerIp,
                                deviceMac, communicationType, usbType);
                        deviceInfo.setmIsCloud(isCloud);
                    }else{
                        deviceInfo = new DeviceInfo(name, serialNo, cameraIp, camCmdPort,
                                camImgPort, camUser, camPwd, cloudIp, cloudCmdPort, cloudImgPort,
                                cloudUser, cloudPwd, isCloud);
                        // The offline constructor sets communication and USB type to USBTYPE_NONE
                        // and leaves controller IP and MAC at their defaults, so the parcelled
                        // values are put back afterwards.
                        deviceInfo.setControllerIp(controllerIp);
                        deviceInfo.setMac(deviceMac);
                        deviceInfo.setCommunicationType(communicationType);
                        deviceInfo.setUsbType(usbType);
                    }
                    // Neither constructor takes the size, so both branches restore it here. For an
                    // offline device, setCameraName also overwrites the copy of the name that the
                    // constructor made.
                    deviceInfo.setWidthPixels(widthPixels);
                    deviceInfo.setHeightPixels(heightPixels);
                    deviceInfo.setCameraName(cameraName);
                    return deviceInfo;
                }

                public DeviceInfo[] newArray(int size) {
                    return new DeviceInfo[size];
                }
            };


    // Room builds rows through this constructor, since the other two are marked @Ignore. Name and
    // MAC become empty strings rather than null, mCamName stays null, and the camera and cloud
    // defaults from the field initializers are set again.
    public DeviceInfo(){
        this.mName = "";
        this.mSerialNo = 0;
        this.mIsOnlineDevice = 0;
        this.mMac = "";
        this.mCommunicationType = USBTYPE_NONE;
        this.mUsbType = USBTYPE_NONE;
        this.mWidthPixels = 0;
        this.mHeightPixels = 0;
        mCamUser = DEFAULT_CAM_USERNAME;
        mCamPwd = DEFAULT_CAM_USERPWD;
        mCamCmdPort = DEFAULT_CAM_CMD_PORT;
        mCamImgPort = DEFAULT_CAM_IMG_PORT;
        mCloudIp = Utils.convertIpAddr(DEFAULT_CLOUD_IP_STR);
        mCloudCmdPort = DEFAULT_CLOUD_CMD_PORT;
        mCloudImgPort = DEFAULT_CLOUD_IMG_PORT;
        mCloudUser = DEFAULT_CLOUD_USERNAME;
        mCloudPwd = DEFAULT_CLOUD_USERPWD;
    }

    // Marks the device online with flag 1 and stores its network identity. The camera and cloud
    // settings keep their initializer defaults, and the cloud flag stays false.
    @Ignore
    public DeviceInfo(String name, int serialNo, int deviceIp, int controllerIp, String deviceMac, int communicationType, int usbType) {
        this.mName = name;
        this.mCamName = name;
        this.mSerialNo = serialNo;
        this.mIsOnlineDevice = 1;
        this.mTerminalIp = deviceIp;
        this.mControllerIp = controllerIp;
        this.mMac = deviceMac;
        this.mCommunicationType = communicationType;
        this.mUsbType = usbType;
    }

    // Offline constructor, which replaces each zero port or IP and each empty user or password
    // with the class default. For example, a cmdport of 0 becomes 33596, while 8000 is kept. The
    // four string arguments must not be null, since equals is called on each of them.
    // Communication and USB type are forced to USBTYPE_NONE.
    @Ignore
    public DeviceInfo(String name, int serialNo, int ip, int cmdport, int imgport, String user, String pwd, int cloudIp,
               int cloudCmdPort, int cloudImgPort, String cloudUser, String cloudPwd, boolean cloudMode) {
        this.mName = name;
        this.mCamName = name;
        this.mSerialNo = serialNo;
        this.mIsOnlineDevice = 0;
        this.mTerminalIp = ip;
        this.mCamCmdPort = (cmdport == 0) ? DeviceInfo.DEFAULT_CAM_CMD_PORT : cmdport;
        this.mCamImgPort = (imgport == 0) ? DeviceInfo.DEFAULT_CAM_IMG_PORT : imgport;
        this.mCamUser = (user.equals("")) ? DeviceInfo.DEFAULT_CAM_USERNAME : user;
        this.mCamPwd = (pwd.equals("")) ? DeviceInfo.DEFAULT_CAM_USERPWD : pwd;
        this.mCloudIp = (cloudIp == 0) ? Utils.convertIpAddr(DeviceInfo.DEFAULT_CLOUD_IP_STR) : cloudIp;
        this.mCloudCmdPort = (cloudCmdPort == 0) ? DeviceInfo.DEFAULT_CLOUD_CMD_PORT : cloudCmdPort;
        this.mCloudImgPort = (cloudImgPort == 0) ? DeviceInfo.DEFAULT_CLOUD_IMG_PORT : cloudImgPort;
        this.mCloudUser = (cloudUser.equals("")) ? DeviceInfo.DEFAULT_CLOUD_USERNAME : cloudUser;
        this.mCloudPwd = (cloudPwd.equals("")) ? DeviceInfo.DEFAULT_CLOUD_USERPWD : cloudPwd;
        this.mIsCloud = cloudMode;
        this.mCommunicationType = USBTYPE_NONE;
        this.mUsbType = USBTYPE_NONE;
    }

    // Sentinel values for a serial number or an IP address that has not been set.
    public static final int INVALID_SN = -1;
    public static final int INVALID_IP = -1;

    // Values for mUsbType. The default and offline constructors also use USBTYPE_NONE for
    // mCommunicationType.
    public static final int USBTYPE_NONE = 0;
    public static final int USBTYPE_CX_160CORE = 1;
    public static final int USBTYPE_MX = 2;

    // Fallback values used by the field initializers, and by the offline constructor whenever it
    // receives 0 or "".
    public static final int DEFAULT_CAM_CMD_PORT = 33596;
    public static final int DEFAULT_CAM_IMG_PORT = 33597;
    public static final String DEFAULT_CAM_USERNAME = "admin";
    public static final String DEFAULT_CAM_USERPWD = "admin123";

    public static final int DEFAULT_CLOUD_CMD_PORT = 33596;
    public static final int DEFAULT_CLOUD_IMG_PORT = 33597;
    public static final String DEFAULT_CLOUD_IP_STR = "203.0.113.10";
    public static final String DEFAULT_CLOUD_USERNAME = "cloud_user";
    public static final String DEFAULT_CLOUD_USERPWD = "CLOUD_PASSWORD_PLACEHOLDER";


    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public int getSerialNo() {
        return mSerialNo;
    }

    public void setSerialNo(int serialNo) {
        this.mSerialNo = serialNo;
    }

    // Any non-zero stored flag counts as online, which matches the branch test in
    // createFromParcel.
    public boolean isOnlineDevice() {
        return mIsOnlineDevice != 0;
    }
    // Returns mTerminalIp, which for an offline device is the camera IP passed to its constructor.
    public int getDeviceIp() {
        return this.mTerminalIp;
    }

    public void setDeviceIp(int deviceIp) {
        this.mTerminalIp = deviceIp;
    }

    public int getControllerIp() {
        return mControllerIp;
    }

    public void setControllerIp(int controllerIp) {
        this.mControllerIp = controllerIp;
    }

    public String getMac() {
        return mMac;
    }

    public void setMac(String deviceMac) {
        this.mMac = deviceMac;
    }

    public int getCommunicationType() {
        return mCommunicationType;
    }

    public void setCommunicationType(int communicationType) {
        this.mCommunicationType = communicationType;
    }

    public int getUsbType() {
        return mUsbType;
    }

    public void setUsbType(int usbType) {
        this.mUsbType = usbType;
    }

    public int getWidthPixels() {
        return mWidthPixels;
    }

    public void setWidthPixels(int widthPixels) {
        this.mWidthPixels = widthPixels;
    }

    public int getHeightPixels() {
        return mHeightPixels;
    }

    public void setHeightPixels(int heightPixels) {
        this.mHeightPixels = heightPixels;
    }

    public String getCameraName() {
        return mCamName;
    }

    public void setCameraName(String name) {
        this.mCamName = name;
    }

    public String getDeviceUser() {
        return mCamUser;
    }

    public String getDevicePwd() {
        return mCamPwd;
    }

    public int getCloudIp() {
        return mCloudIp;
    }

    public int getmCamCmdPort() {
        return mCamCmdPort;
    }

    public int getmCamImgPort() {
        return mCamImgPort;
    }

    public boolean ismIsCloud() {
        return mIsCloud;
    }

    public void setmIsCloud(boolean mIsCloud) {
        this.mIsCloud = mIsCloud;
    }

    public int getmCloudCmdPort() {
        return mCloudCmdPort;
    }

    public int getmCloudImgPort() {
        return mCloudImgPort;
    }

    public String getCloudUser() {
        return mCloudUser;
    }

    public String getCloudPwd() {
        return mCloudPwd;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Always writes every field, whether the device is online or offline. createFromParcel
        // reads all of it back in this order.
        dest.writeString(mName);
        dest.writeInt(mSerialNo);
        dest.writeInt(mIsOnlineDevice);
        dest.writeInt(mTerminalIp);
        dest.writeInt(mControllerIp);
        dest.writeString(mMac);
        dest.writeInt(mCommunicationType);
        dest.writeInt(mUsbType);
        dest.writeInt(mWidthPixels);
        dest.writeInt(mHeightPixels);
        dest.writeString(mCamName);
        // The boolean is written as text and read back with Boolean.valueOf.
        dest.writeString(String.valueOf(mIsCloud));
        dest.writeInt(mTerminalIp);
        dest.writeInt(mCamCmdPort);
        dest.writeInt(mCamImgPort);
        dest.writeString(mCamUser);
        dest.writeString(mCamPwd);
        dest.writeInt(mCloudIp);
        dest.writeInt(mCloudCmdPort);
        dest.writeInt(mCloudImgPort);
        dest.writeString(mCloudUser);
        dest.writeString(mCloudPwd);
    }

    // Two records count as the same device when both name and serial number match; IPs and every
    // other field are ignored. A null argument gives false. equals is called on the argument's
    // name, so that name must not be null.
    public boolean isSameDevice(DeviceInfo device) {
        if(device == null){
            return false;
        }
        if(device.mName.equals(this.mName) && device.mSerialNo == this.mSerialNo){
            return true;
        }
        return false;
    }
}
