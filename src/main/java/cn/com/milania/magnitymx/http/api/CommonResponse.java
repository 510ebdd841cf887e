/*
 * Holds the code, message and description common to every server reply; the typed responses extend
 * it.
 */
package cn.com.milania.magnitymx.http.api;

/*
    sample
    {
	"code": 200104,
	"msg": "",
	"desc": ""
    }
*/
public class CommonResponse {

    /**
     * Every reply carries these three keys. The other responses extend this class and add "data".
     */
    private int code;
    private String msg;
    private String desc;

    /**
     * The fields are set only here and have no setters, so a reply object is read-only once built.
     */
    public CommonResponse(int code, String msg, String desc) {
        this.code = code;
        this.msg = msg;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getDesc() {
        return desc;
    }
}
