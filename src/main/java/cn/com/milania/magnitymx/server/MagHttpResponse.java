/*
 * Holds one request's HTTP status, headers and raw body. setPayload also parses the body as JSON
 * to extract the server's code, msg and desc. These stay at 0 or null when no body was read, the
 * body isn't valid JSON, or it has no numeric "code".
 */
package cn.com.milania.magnitymx.server;

import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.util.log.LogUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MagHttpResponse extends ServerResponse
{
    /**
     * These values equal the matching constants in MagHttpClientInterface.
     */
    public static final int USER_UNAUTHENTICATED = 400100;
    public static final int USER_PERMISSION_DENIED = 400102;

    public static final int GENERAL_INVALID_DATA = 400000;

    public static final int SYSTEM_STORAGE_SPACE_USED_UP = 400400;
    public static final int FILE_USER_STORAGE_SPACE_USED_UP = 400326;
    public static final int FILE_CREATE_DEVICE_NOT_ALLOWED = 400307;
    public static final int FILE_UPLOAD_SUCCESS = 200302;
    public static final int FILE_UPLOAD_FAILED = 400302;

    private String mPayload;
    private Map<String, List<String>> mHeader;
    private int mHttpResponseCode;

    private int mServerResponseCode; // 服务器逻辑响应码。
    private String mServerResponseMsg;
    private String mServerResponseDesc;

    public void setHttpResponseCode(int httpResponseCode)
    {
        mHttpResponseCode = httpResponseCode;
    }

    public int getHttpResponseCode()
    {
        return mHttpResponseCode;
    }

    public Map<String, List<String>> getHeader()
    {
        return mHeader;
    }

    public void setHeader(Map<String, List<String>> header)
    {
        mHeader = header;
    }

    public String getPayload()
    {
        return mPayload;
    }

    /**
     * getInt throws when "code" is missing or not numeric, and the exception is swallowed, leaving
     * msg and desc unset. optString returns null when "msg" or "desc" is absent.
     */
    public void setPayload(String body)
    {
        mPayload = body;
        if (body != null) {
            try {
                JSONObject obj = new JSONObject(mPayload);
                mServerResponseCode = obj.getInt("code");
                mServerResponseMsg = obj.optString("msg", null);
                mServerResponseDesc = obj.optString("desc", null);
                if (MagApp.mIsInDeveloping) {
                    LogUtils.i("code: " + mServerResponseCode  + ", msg: " + mServerResponseMsg + ", desc: " + mServerResponseDesc);
                }
            } catch (Exception e) { }
        }
    }

    public int getServerResponseCode()
    {
        return mServerResponseCode;
    }

    public String getServerResponseMsg()
    {
        return mServerResponseMsg;
    }

    public String getServerResponseDesc()
    {
        return mServerResponseDesc;
    }


}
