/*
 * Holds the attributes of one device entry in a group: status flags, naming and group membership,
 * an action string, screen resolution, traffic limit and usage, two time values and an id. The
 * constructor sets all fifteen fields from its arguments in one fixed order, and every getter or
 * setter reads or writes a single field with no checks. Null strings, negative numbers and values
 * that disagree with each other are stored exactly as given, so any validation has to happen in
 * the code that builds or reads these objects.
 */
package cn.com.milania.magnitymx.device;

public class DeviceItem {

    private boolean is_online;  //设备是否在线
    private String device_name; //设备名称
    private boolean is_active;  //设备是否激活
    private String serial_number; //设备SN码
    private int group_id;   //分组ID

    private String action; //动作
    /**
     * Kept as a double; this class fixes no unit or starting point for the value.
     */
    private double last_time;
    private String group_name;
    /**
     * flow_limited and flow_used are independent ints; no remaining amount is computed here and
     * nothing compares one with the other.
     */
    private int flow_limited;    //流量限制
    private String device_type; //设备类型
    private int height_pixels;   //设备分辨率高
    private int width_pixels;   //设备分辨率宽
    private int flow_used;  //已使用流量

    /**
     * Kept as a double like last_time; no conversion to a date happens in this class.
     */
    private double expired_date;

    private int id;

    /**
     * Arguments are positional and several share a type, so swapping height_pixels and
     * width_pixels (both int) or last_time and expired_date (both double) still compiles but
     * stores wrong values; height comes before width in this list.
     */
    public DeviceItem(boolean is_online, String device_name, boolean is_active, String serial_number, int group_id, String action, double last_time, String group_name, int flow_limited, String device_type, int height_pixels, int width_pixels, int flow_used, double expired_date, int id) {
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
        // Width is assigned from its own argument, which follows the height argument, e.g. a call
        // passing 1080 then 1920 sets height to 1080 and width to 1920.
        this.width_pixels = width_pixels;
        this.flow_used = flow_used;
        this.expired_date = expired_date;
        this.id = id;
    }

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

    /**
     * The serial number is stored as a String, so comparisons with numeric serial numbers
     * elsewhere need a conversion such as String.valueOf.
     */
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

    public int getFlow_limited() {
        return flow_limited;
    }

    public void setFlow_limited(int flow_limited) {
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

    public int getFlow_used() {
        return flow_used;
    }

    public void setFlow_used(int flow_used) {
        this.flow_used = flow_used;
    }

    public double getExpired_date() {
        return expired_date;
    }

    public void setExpired_date(double expired_date) {
        this.expired_date = expired_date;
    }

    /**
     * id is kept apart from serial_number and group_id, and this class does not tie the three
     * together.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
