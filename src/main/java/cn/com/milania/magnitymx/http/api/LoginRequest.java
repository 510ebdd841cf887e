/*
 * Carries the login body: user name and password, plus the phone's GPS position and a place name.
 * Every value is held as text, and the class has no getters, so it is only written out to JSON.
 */
package cn.com.milania.magnitymx.http.api;

/*
    sample
    {
	"name": "user",
	"password": "pass",
	"gps_latitude": "20.00",
	"gps_longitude": "10.00",
	"gps_altitude": "高度",
	"location": "地点"
    }
*/
public class LoginRequest {

    /**
     * Gson writes these field names as the JSON keys shown in the sample. Every value is sent as a
     * string.
     */
    private String name;
    private String password;
    private String gps_latitude;
    private String gps_longitude;
    private String gps_altitude;
    private String location;

    /**
     * The position is taken as strings, so callers format the numbers themselves before building
     * the request.
     */
    public LoginRequest(String name, String password, String gps_latitude, String gps_longitude,
                        String gps_altitude, String location) {
        this.name = name;
        this.password = password;
        this.gps_latitude = gps_latitude;
        this.gps_longitude = gps_longitude;
        this.gps_altitude = gps_altitude;
        this.location = location;
    }
}
