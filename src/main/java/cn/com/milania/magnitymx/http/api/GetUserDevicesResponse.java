/*
 * Gson target for the device-list reply. It carries CommonResponse's code, msg and desc plus a
 * data object that holds an array of Device records. Gson fills fields by matching their names to
 * JSON keys exactly. Renaming a field therefore leaves it at its default (null, 0 or false) with
 * no error.
 */
package cn.com.milania.magnitymx.http.api;

import java.math.BigInteger;

public class GetUserDevicesResponse extends CommonResponse {

    /**
     * Null when the reply has no data key, because Gson leaves missing fields at their defaults.
     */
    private Data data;

    public GetUserDevicesResponse(int code, String msg, String desc, Data data) {
        super(code, msg, desc);
        this.data = data;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * An inner, non-static class, so code that builds one needs an enclosing instance, as in
     * response.new Data(devices).
     */
    public class Data {
        // 设备列表
        private Device[] device_list;

        /**
         * The array is stored without copying, and getDevice_list returns that same array, so
         * changes made through either are shared.
         */
        public Data(Device[] device_list) {
            this.device_list = device_list;
        }

        public Device[] getDevice_list() {
            return device_list;
        }

        public void setDevice_list(Device[] device_list) {
            this.device_list = device_list;
        }
    }

    /**
     * Also an inner class; each instance is one element of Data's device_list.
     */
    public class Device {
        private boolean is_online;
        private String device_name;
        private boolean is_active;
        private String serial_number;
        private int group_id;
        private String action;
        /**
         * A double accepts both whole and fractional JSON numbers for this value.
         */
        private double last_time;
        private String group_name;
        /**
         * BigInteger lets Gson parse whole numbers beyond long range. A value with a fraction,
         * such as 1.5, fails to parse, and the whole call then goes to fail or onError instead of
         * success.
         */
        private BigInteger flow_limited;
        private String device_type;
        private int height_pixels;
        private int width_pixels;
        private BigInteger flow_used;
        /**
         * Like last_time, a double, so a fractional JSON number parses here.
         */
        private double expired_date;
        private int id;
        private String label;

        /**
         * Arguments follow the field order. The two adjacent ints, height_pixels and width_pixels,
         * can be swapped without any compiler error, and so can the two BigIntegers.
         */
        public Device(boolean is_online,
                      String device_name,
                      boolean is_active,
                      String serial_number,
                      int group_id,
                      String action,
                      double last_time,
                      String group_name,
                      BigInteger flow_limited,
                      String device_type,
                      int height_pixels,
                      int width_pixels,
                      BigInteger flow_used,
                      double expired_date,
                      int id,
                      String label) {
            this.is_online = is_online;
            this.device_name = device_name;
            this.is_active = is_active;
            this.serial_number = serial_number;
            this.group_id = group_id;
            this.action = action;
            this.last_time = last_time;
            this.group_name = group_name;
            this.flow_limited = flow_limited;
            this.device_type = device_type;
            this.height_pixels = height_pixels;
            this.width_pixels = width_pixels;
            this.flow_used = flow_used;
            this.expired_date = expired_date;
            this.id = id;
            this.label = label;
        }

        /**
         * Accessor names keep the underscore field names; Gson reads and writes the fields
         * directly and does not use these accessors.
         */
        public boolean isIs_online() {
            return is_online;
        }

        public void setIs_online(boolean is_online) {
            this.is_online = is_online;
        }

        public String getDevice_name() {
            return device_name;
        }

        public void setDevice_name(String device_name) {
            this.device_name = device_name;
        }

        public boolean isIs_active() {
            return is_active;
        }

        public void setIs_active(boolean is_active) {
            this.is_active = is_active;
        }

        public String getSerial_number() {
            return serial_number;
        }

        public void setSerial_number(String serial_number) {
            this.serial_number = serial_number;
        }

        public int getGroup_id() {
            return group_id;
        }

        public void setGroup_id(int group_id) {
            this.group_id = group_id;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public double getLast_time() {
            return last_time;
        }

        public void setLast_time(double last_time) {
            this.last_time = last_time;
        }

        public String getGroup_name() {
            return group_name;
        }

        public void setGroup_name(String group_name) {
            this.group_name = group_name;
        }

        public BigInteger getFlow_limited() {
            return flow_limited;
        }

        public void setFlow_limited(BigInteger flow_limited) {
            this.flow_limited = flow_limited;
        }

        public String getDevice_type() {
            return device_type;
        }

        public void setDevice_type(String device_type) {
            this.device_type = device_type;
        }

        public int getHeight_pixels() {
            return height_pixels;
        }

        public void setHeight_pixels(int height_pixels) {
            this.height_pixels = height_pixels;
        }

        public int getWidth_pixels() {
            return width_pixels;
        }

        public void setWidth_pixels(int width_pixels) {
            this.width_pixels = width_pixels;
        }

        public BigInteger getFlow_used() {
            return flow_used;
        }

        public void setFlow_used(BigInteger flow_used) {
            this.flow_used = flow_used;
        }

        public double getExpired_date() {
            return expired_date;
        }

        public void setExpired_date(double expired_date) {
            this.expired_date = expired_date;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }
    }
}
