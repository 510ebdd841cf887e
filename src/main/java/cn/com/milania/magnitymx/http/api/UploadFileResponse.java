/*
 * A reply that carries only the common code, message and description.
 */
package cn.com.milania.magnitymx.http.api;

public class UploadFileResponse extends CommonResponse {

    public UploadFileResponse(int code, String msg, String desc) {
        super(code, msg, desc);
    }
}
