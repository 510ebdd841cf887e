/*
 * Issues the app's server requests. Each public method builds a URL, takes cookies from
 * LocalConfig, sends the request through HttpUtil and passes the result to the caller's callback
 * together with an ACTION_ constant. init reloads the base URL, config and user info from MagApp,
 * and most operations call it again so they use the settings current at call time. login is
 * different: it builds its address from the host and port it is given. login, logout and
 * uploadSmallFile run the request on a new thread, so their callbacks arrive off the calling
 * thread. Public methods return false only when building the JSON body fails.
 */
package cn.com.milania.magnitymx.server;

import android.location.Location;
import android.os.Bundle;

import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.data.LocalConfig;
import cn.com.milania.magnitymx.data.UserInfo;
import cn.com.milania.magnitymx.util.LocationUtils;
import cn.com.milania.magnitymx.util.log.LogUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import org.json.JSONObject;

public class MagHttpClient implements MagHttpClientInterface
{
    // 文件字段
    private static final String FILE = "file";
    // 文件名称参数字段
    private static final String NAME = "name";
    // 文件保存的父路径字段
    private static final String PARENT_PATH = "parent_path";
    // 任务标识字段
    private static final String TASK_ID = "task_id";

    private String mBasicURL; // 基本路径 = 协议类型 + 网络地址；
    private LocalConfig mLocalConfig;
    private UserInfo mUserInfo;


    /**
     * Reads configuration through MagApp, so MagApp must be initialised before a client is
     * constructed.
     */
    public MagHttpClient()
    {
        init();
    }

    /*********** private impl methods **************/

    private void init()
    {
        mLocalConfig = MagApp.getLocalConfig();

        // An empty configured server URL falls back to a fixed default address.
        mBasicURL = mLocalConfig.getServerBasicURL();
        if (mBasicURL.equals("")) {
            mBasicURL = "https://cloudapi.example";
        }

        // Captures the user at this moment; calling init again picks up a changed user id.
        mUserInfo = mLocalConfig.getUserInfo();
    }

    // 该接口开启线程处理登陆请求;
    @Override
    public boolean login(final String userName,
                         final String userPwd,
                         final String addr,
                         final String port,
                         final MagHttpCallback callback)
    {
        // GPS fields are added only when a location is known, and "location" is always sent empty.
        // A JSON failure returns false, with no thread started and no callback.
        JSONObject jsonObject = new JSONObject();
        Location location = LocationUtils.getInstance(MagApp.getInstance()).getLocation();
        try {
            jsonObject.put("name", userName);
            jsonObject.put("password", userPwd);
            if (location != null) {
                jsonObject.put("gps_latitude", location.getLatitude());
                jsonObject.put("gps_longitude",location.getLongitude());
                jsonObject.put("gps_altitude", location.getAltitude());
                jsonObject.put("location", "");
            }
        } catch (Exception e) {
            return false;
        }

        // 获得登录地址；
        final String url = getBasicURL(addr, port) + LOGIN_URL;
        // 该回调由调用者使用；该处实现方法的目的是为了线程的创建；
        // 消息封包
        final String jsonPayload = jsonObject.toString();
        // The login URL comes from getBasicURL(addr, port), not mBasicURL, and no cookies are
        // sent. The method returns true before the request completes, and the callback then runs
        // on the new thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                // 异步登录
                postJsonPayload(ACTION_LOGIN, url, jsonPayload, null, callback);
            }
        });
        thread.start();
        return true;
    }

    @Override
    public boolean logout(final MagHttpCallback callback)
    {
        // Same GPS body as login; with no known location the body is "{}".
        JSONObject jsonObject = new JSONObject();
        Location location = LocationUtils.getInstance(MagApp.getInstance()).getLocation();
        if (location != null) {
            try {
                jsonObject.put("gps_latitude", location.getLatitude());
                jsonObject.put("gps_longitude", location.getLongitude());
                jsonObject.put("gps_altitude", location.getAltitude());
                jsonObject.put("location", "");
            } catch (Exception e) {
                return false;
            }
        }

        // Refreshes mBasicURL and mLocalConfig so the URL and cookies reflect settings saved since
        // construction.
        init();

        // 地址
        final String url = mBasicURL + LOGOUT_URL;
        // 获得cookies
        final Set<String> cookieSet = mLocalConfig.getmCookiesSet();
        // 该回调由调用者使用；该处实现方法的目的是为了线程的创建；
        // 消息封包
        final String jsonPayload = jsonObject.toString();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                // JSON方式登出
                postJsonPayload(ACTION_LOGOUT, url, jsonPayload, cookieSet, callback);
            }
        });
        thread.start();
        return true;
    }

    @Override
    public boolean uploadSmallFile(final File file, final String parentPath, final MagHttpCallback callback)
    {
        init();

        // 获得用户id
        int userId = mUserInfo.getUserId();
        // %d in the format is filled with the user id. Example: id 42 gives base +
        // "/v1/file/user/42?method=upload".
        final String url = String.format(mBasicURL + UPLOAD_FILE_URL_FORMAT, userId);

        // String file PATH
        final Bundle bundle = new Bundle();
        // FILE holds a path that postFormPayload opens and streams as the file part; the other
        // keys are sent as plain text fields.
        bundle.putString(FILE, file.getAbsolutePath()); // String
        // String file 名称
        bundle.putString(NAME, file.getName()); // String
        // String 任务id
        String task_id = "milania_temp" + generateUniqueString();
        // The task id is "milania_temp" followed by generateUniqueString's timestamp-plus-random
        // text.
        bundle.putString(TASK_ID, task_id);
        // String 需要上传的目标文件夹
        bundle.putString(PARENT_PATH, parentPath);

        final Set<String> cookieSet = mLocalConfig.getmCookiesSet();

        // 该回调由调用者使用；该处实现方法的目的是为了线程的创建；
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                // 表单方式上传文本和小文件
                postFormPayload(ACTION_UPLOAD_SMALL_FILE, url, bundle, cookieSet, callback);
            }
        });
        thread.start();
        return true;
    }

    @Override
    public boolean getUserDevices(final MagHttpCallback callback)
    {
        init();
        // Lists the user's devices with a from/to range of 0 to 10000.
        final String url = mBasicURL + "/v1/device/users/" + mUserInfo.getUserId() + "?from=0&to=10000";
        final Set<String> cookieSet = mLocalConfig.getmCookiesSet();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                getResponse(ACTION_GET_USER_DEVICES, url, cookieSet, callback);
            }
        });
        thread.run();
        return true;
    }

    @Override
    public boolean getUserFiles(final MagHttpCallback callback)
    {
        init();
        // Lists files under the root path "/" with a range of 0 to 10000000.
        final String url = mBasicURL + "/v1/file/users/" + mUserInfo.getUserId() + "?path=/&from=0&to=10000000";
        final Set<String> cookieSet = mLocalConfig.getmCookiesSet();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                getResponse(ACTION_GET_USER_FILES, url, cookieSet, callback);
            }
        });
        thread.run();
        return true;
    }

    /************ private impl methods **************/

    private void getResponse(int action, String uri, Set<String> cookieSet, MagHttpCallback callback)
    {
        // If the connection could not be built, HttpUtil.get returns null and the callback
        // receives a null response.
        HttpURLConnection connection = HttpUtil.createGetConnection(uri, cookieSet);
        ServerResponse serverResponse = HttpUtil.get(connection);
        callback.onResponse(serverResponse, action);
    }

    private void postJsonPayload(int action,
                                 String url,
                                 String jsonPayload,
                                 Set<String> cookieSet,
                                 MagHttpCallback callback)
    {
        // The JSON body is written inside createPostConnection; the null boundary is unused for
        // the JSON type.
        HttpURLConnection connection = HttpUtil.createPostConnection(url, jsonPayload, cookieSet, HttpUtil.JSON_TYPE, null);
        ServerResponse serverResponse = HttpUtil.post(connection);
        callback.onResponse(serverResponse, action);
    }

    // bundle中包含四个属性：1、TASK_ID; 2、NAME; 3、PARENT_PATH; 4、FILE;
    private void postFormPayload(int action,
                                 String url,
                                 Bundle bundle,
                                 Set<String> cookieSet,
                                 MagHttpCallback callback)
    {
        // Writes a multipart body. Each part is "--boundary\r\n", its headers, a blank line, the
        // content and "\r\n". After the last key, a closing "--boundary--\r\n" is added. Bundle
        // key order is not fixed, so the file part can fall anywhere among the parts.
        String lineStart = "--";
        String lineEnd = "\r\n";
        String[] keys = bundle.keySet().toArray(new String[0]);
        // A timestamp plus random digits makes it unlikely that the boundary appears inside the
        // file data.
        String boundary = generateUniqueString();
        // A null payload means nothing is written there; the multipart body goes through the same
        // output stream below.
        HttpURLConnection connection = HttpUtil.createPostConnection(url, null, cookieSet, HttpUtil.FORM_TYPE, boundary);

        DataOutputStream dos = null;
        MagHttpResponse serverResponse = null;
        try {
            // If the connection is null, this throws, and the upload is reported as
            // OTHER_REQUEST_ERROR.
            dos = new DataOutputStream(connection.getOutputStream());
            for (int i = 0; i < keys.length; ++i) {
                if (keys[i].equals(FILE)) {
                    String path = (String) bundle.get(keys[i]);
                    File file = new File(path);

                    dos.writeBytes(lineStart + boundary + lineEnd);
                    String fieldName = keys[i];
                    String filename = file.getName();
                    try {
                        // writeBytes keeps only the low byte of each char, so the name is
                        // percent-encoded as UTF-8 first. If encoding fails, the raw name is used.
                        filename = URLEncoder.encode(filename, "utf-8");
                    } catch (Exception ignored) { }
                    dos.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\""
                            + filename + "\"" + lineEnd);
                    dos.writeBytes("Content-Type: application/octet-stream" + lineEnd);
                    dos.writeBytes(lineEnd);

                    byte[] buf = new byte[8192];
                    int len;
                    double totalLenght = file.length();
                    int readLength = 0;
                    double progress;
                    try (FileInputStream fis = new FileInputStream(path)) {
                        while ((len = fis.read(buf)) != -1) {
                            dos.write(buf, 0, len);

                            // 上传进度
                            readLength += 8192;
                            // Progress is counted bytes times 100 over the file length, capped at
                            // 100. Example: a 20000-byte file reports about 40.96, 81.92, then
                            // 100. An empty file reads -1 at once and reports no progress.
                            progress = (readLength * 100) / totalLenght;
                            progress = progress >= 100 ? 100 : progress; // 防止为百分之一百时，读取缓存后可能出现的误差，使运行结果为 >100%
                            Thread.sleep(10);
                            callback.onProgressUpdate(progress);
                        }
                    }
                    dos.writeBytes(lineEnd);

                }

                else {
                    dos.writeBytes(lineStart + boundary + lineEnd);
                    dos.writeBytes("Content-Disposition: form-data; name=\"" + keys[i] + "\"" + lineEnd);
                    dos.writeBytes(lineEnd);
                    String value = (String) bundle.get(keys[i]);
                    // Text values are encoded with the platform charset and written as raw bytes.
                    // A null value, such as a null parentPath, throws here, and the upload is
                    // reported as OTHER_REQUEST_ERROR.
                    byte[] valueBytes = value.getBytes();
                    dos.write(valueBytes);
                    dos.writeBytes(lineEnd);
                }

                // Closing after the terminator finishes the request body; this must happen before
                // HttpUtil.post reads the response.
                if (i == keys.length - 1) {
                    dos.writeBytes(lineStart + boundary + lineStart + lineEnd);
                    dos.writeBytes(lineEnd);
                    dos.close();
                }
            }
            // The cast holds because HttpUtil.post only ever returns a MagHttpResponse or null.
            serverResponse = (MagHttpResponse) HttpUtil.post(connection);

        } catch (Exception ex) {
            try {
                // Builds a response on the error path so the callback below is always invoked,
                // with either post's result or this error code.
                serverResponse = new MagHttpResponse();
                if (ex instanceof SocketTimeoutException) {
                    serverResponse.setHttpResponseCode(REQUEST_TIMEOUT);
                } else {
                    serverResponse.setHttpResponseCode(OTHER_REQUEST_ERROR);
                }
                if (dos != null) {
                    dos.close();
                }
            } catch (Exception e) { }
            LogUtils.e("http post error, " + ex.getMessage());
        }
        callback.onResponse(serverResponse, action);
    }

    // 地址构造过程用于组织http:// 、https:// 以及端口号等；
    private String getBasicURL(String addr, String port)
    {
        String url = "";

        // 地址头；
        if (!addr.startsWith("http") && !addr.startsWith("https")) {
            // 根据端口号判断地址头；
            if (!port.isEmpty() && Integer.parseInt(port) == 443) {
                url = "https://" + url;
            } else {
                url = "http://" + url;
            }
        }

        // 地址
        url = url + addr;

        // 端口号
        // 根据端口号来判断是否需要将端口号写入URL；
        // 该实现为不完善的实现过程；
        if (!port.isEmpty() && Integer.parseInt(port) != 80 && Integer.parseInt(port) != 443) {
            url = url + ":" + port + "";
        }

        return url;
    }

    private String generateUniqueString()
    {
        // Returns a 17-digit millisecond timestamp followed by five random numbers from 0 to 99,
        // each written without padding, so the random suffix is 5 to 10 digits long.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        Date date = new Date(System.currentTimeMillis());
        String dt = simpleDateFormat.format(date);

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 5; ++i) {
            int v = (int) (Math.random() * 100);
            sb.append(String.valueOf(v));
        }

        return dt + sb.toString();
    }


}
