/*
 * Base type for responses, carrying a static table that maps a request action to the server code
 * meaning success for it.
 */
package cn.com.milania.magnitymx.server;

import java.util.HashMap;
import java.util.Map;

public abstract class ServerResponse
{
    /**
     * Only login, logout and small-file upload have entries; for example, ACTION_LOGIN maps to
     * LOGIN_SUCCESS.
     */
    private static Map<Integer, Integer> mActionExpectedCode = new HashMap<Integer, Integer>() {
        {
            put(MagHttpClientInterface.ACTION_LOGIN, MagHttpClientInterface.LOGIN_SUCCESS);
            put(MagHttpClientInterface.ACTION_LOGOUT, MagHttpClientInterface.LOGOUT_SUCCESS);
            put(MagHttpClientInterface.ACTION_UPLOAD_SMALL_FILE, MagHttpClientInterface.UPLOAD_SMALL_FILE_FILE_UPLOAD_SUCCESS);
        }
    };

    public static int getActionExpectedCode(int action)
    {
        return mActionExpectedCode.get(action);
    }

}
