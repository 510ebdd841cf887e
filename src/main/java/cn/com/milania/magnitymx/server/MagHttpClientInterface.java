/*
 * Declares the client operations and the constants they share. ACTION_ values tag each callback.
 * HTTP-level codes are set by HttpUtil, and server-level codes are compared with the "code" field
 * that MagHttpResponse parses from a JSON body. URL paths are appended to the base address. Each
 * operation takes a MagHttpCallback and returns whether the request was started.
 */
package cn.com.milania.magnitymx.server;

import java.io.File;

public interface MagHttpClientInterface
{
    /**
     * ACTION_ values must stay distinct: they let one callback tell requests apart and serve as
     * keys in ServerResponse's table.
     */
    int ACTION_LOGIN = 1376768;
    int ACTION_LOGOUT = 1376769;

    int ACTION_UPLOAD_SMALL_FILE = 1376770;

    int ACTION_GET_USER_DEVICES = 1376771;
    int ACTION_GET_USER_FILES = 1376772;

    // 其他异常
    int REQUEST_TIMEOUT = 408;
    /**
     * -1 is never a real HTTP status, so it cannot collide with a code returned by the server; 408
     * is the standard HTTP timeout status.
     */
    int OTHER_REQUEST_ERROR = -1;

    int REQUEST_OK = 200;

    /**
     * Server-level codes, compared with getServerResponseCode rather than the HTTP status.
     */
    int LOGIN_SUCCESS   = 200104;
    int LOGIN_FAILED    = 400104;
    int LOGOUT_SUCCESS  = 200106;
    int LOGOUT_FAILED   = 400106;

    // 一般逻辑错误
    int GENERAL_INVALID_DATA = 400000;
    int GENERAL_GET_SUCCESS  = 200002;
    int GENERAL_GET_FAILED   = 400002;
    int GENERAL_UPDATE_SUCCESS = 200004;
    int GENERAL_UPDATE_FAILED = 400004;
    int GENERAL_DELETE_SUCCESS = 200004;
    int GENERAL_DELETE_FAILED = 400004;

    // 系统级错误状态码
    int USER_UNAUTHENTICATED = 400100;
    int USER_PERMISSION_DENIED = 400102;

    // 文件上传错误状态
    int UPLOAD_SMALL_FILE_FILE_USER_STORAGE_SPACE_USED_UP = 400326;   // 用户存储空间已满
    int UPLOAD_SMALL_FILE_FILE_CREATE_DEVICE_NOT_ALLOWED = 400307;    // 不允许创建文件
    int UPLOAD_SMALL_FILE_SYSTEM_STORAGE_SPACE_USED_UP = 400400;      // 系统存储空间已满
    int UPLOAD_SMALL_FILE_FILE_UPLOAD_SUCCESS = 200302;
    int UPLOAD_SMALL_FILE_FILE_UPLOAD_FAILED = 400302;

    // 服务地址
    String LOGIN_URL                = "/v1/account/login";          // 用户登录接口
    String LOGOUT_URL               = "/v1/account/logout";         // 退出登录
    /**
     * Filled with String.format, where %d becomes the numeric user id.
     */
    String UPLOAD_FILE_URL_FORMAT   = "/v1/file/user/%d?method=upload";    // 上传文件，%d 为用户id

    boolean login(String userName, String userPwd, String addr, String port, MagHttpCallback callback);
    boolean logout(MagHttpCallback callback);
    boolean uploadSmallFile(File file, String parentPath, MagHttpCallback callback);
    boolean getUserDevices(MagHttpCallback callback);
    boolean getUserFiles(MagHttpCallback callback);
}
