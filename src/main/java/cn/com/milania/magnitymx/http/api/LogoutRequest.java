/*
 * Logout request body, which Gson serializes to the JSON shown in the sample above. All four
 * values are strings, so coordinates go out as quoted text such as "20.00", not as numbers. A null
 * field is left out of the JSON, because a plain Gson instance skips nulls.
 */
package cn.com.milania.magnitymx.http.api;

/*
    sample
    {
	"gps_latitude": "20.00",
	"gps_longitude": "10.00",
	"gps_altitude": "高度",
	"location": "地点"
    }
*/
public class LogoutRequest {

    /**
     * Field names double as JSON keys, so renaming one changes what the server receives.
     */
    private String gps_latitude;
    private String gps_longitude;
    private String gps_altitude;
    private String location;

    public LogoutRequest(String gps_latitude, String gps_longitude, String gps_altitude, String location) {
        this.gps_latitude = gps_latitude;
        this.gps_longitude = gps_longitude;
        this.gps_altitude = gps_altitude;
        this.location = location;
    }

    public String getGps_latitude() {
        return gps_latitude;
    }

    public void setGps_latitude(String gps_latitude) {
        this.gps_latitude = gps_latitude;
    }

    public String getGps_longitude() {
        return gps_longitude;
    }

    public void setGps_longitude(String gps_longitude) {
        this.gps_longitude = gps_longitude;
    }

    public String getGps_altitude() {
        return gps_altitude;
    }

    public void setGps_altitude(String gps_altitude) {
        this.gps_altitude = gps_altitude;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
