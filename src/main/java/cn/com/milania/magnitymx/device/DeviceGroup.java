/*
 * Represents one row of a device list as either a named group holding DeviceItem entries or a
 * single locally stored device described by a DeviceInfo. Each constructor sets isDevice and
 * leaves the other kind's fields null, so callers should check isDevice before reading mDevices or
 * mCurrentDeviceInfo.
 */
package cn.com.milania.magnitymx.device;

import cn.com.milania.magnitymx.data.DeviceInfo;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * 分组
 */
public class DeviceGroup {

    /**
     * 类型
     */
    private boolean isDevice;

    /**
     * 分组名字
     */
    private String mName;

    /**
     * 分组内设备列表
     */
    private ArrayList<DeviceItem> mDevices;

    /**
     * 当前列表项序列号
     */
    private String mSerialNumber;

    /**
     * 当前列表项对应的本地设备信息
     */
    private DeviceInfo mCurrentDeviceInfo;

    /**
     * 组构造函数
     * @param name 分组名称
     * @param devices 分组内设备信息
     */
    public DeviceGroup(String name, ArrayList<DeviceItem> devices) {
        this.mName = name;
        this.mDevices = devices;
        // Group rows have no device record or serial number, so both stay null.
        this.isDevice = false;
        this.mCurrentDeviceInfo = null;
        this.mSerialNumber = null;
    }

    /**
     * 设备构造函数
     * @param deviceInfo 设备连接信息
     */
    public DeviceGroup(@NotNull DeviceInfo deviceInfo) {
        // Device rows take their name from the DeviceInfo and keep its serial number as text, e.g.
        // a serial number of 1024 is stored as "1024".
        this.isDevice = true;
        this.mCurrentDeviceInfo = deviceInfo;
        this.mName = deviceInfo.getName();
        this.mSerialNumber = String.valueOf(deviceInfo.getSerialNo());
        this.mDevices = null;
    }

    /**
     * 获取分组名
     */
    public String getmName() {
        return this.mName;
    }

    /**
     * 设置分组名
     */
    public void setmName(String mName) {
        this.mName = mName;
    }

    /**
     * 获取分组内的设备列表
     */
    public ArrayList<DeviceItem> getmDevices() {
        return this.mDevices;
    }

    /**
     * 设置分组内的设备列表
     */
    public void setmDevices(ArrayList<DeviceItem> mDevices) {
        this.mDevices = mDevices;
    }

    /**
     * 获取当前列表项序列号
     */
    public String getmSerialNumber() {
        return mSerialNumber;
    }

    /**
     * 设置当前列表项序列号
     */
    public void setmSerialNumber(String mSerialNumber) {
        this.mSerialNumber = mSerialNumber;
    }

    public boolean isDevice()
    {
        return this.isDevice;
    }

    /**
     * Changes only the flag; fields of the other row kind are neither filled nor cleared.
     */
    public void setDevice(boolean device) {
        isDevice = device;
    }

    public DeviceInfo getmCurrentDeviceInfo() {
        return mCurrentDeviceInfo;
    }

    public void setmCurrentDeviceInfo(DeviceInfo mCurrentDeviceInfo) {
        // Assigning a record turns the row into a device row even if it was built as a group, and
        // mDevices is left as it was; passing null still sets the flag to true.
        this.mCurrentDeviceInfo = mCurrentDeviceInfo;
        this.isDevice = true;
    }
}
