/*
 * Builds HttpURLConnection objects for POST and GET requests, then runs them and turns the outcome
 * into a MagHttpResponse. The calls come in pairs: createPostConnection or createGetConnection
 * sets headers and cookies, and for JSON also writes the body. Then post or get connects, reads
 * the status and headers, reads the UTF-8 body only on HTTP 200, and always disconnects. Errors
 * while building a connection are logged and swallowed, so the create methods can return null. The
 * executing methods return null for a null connection, and otherwise record timeouts as
 * REQUEST_TIMEOUT and other exceptions as OTHER_REQUEST_ERROR.
 */
package cn.com.milania.magnitymx.server;

import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.util.log.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Set;

public class HttpUtil
{
    /**
     * Accepted values for the type argument of createPostConnection; any other string leaves
     * Content-Type unset.
     */
    public static final String JSON_TYPE = "json";
    public static final String FORM_TYPE = "form";

    /**
     * Used as both the connect and the read timeout, in milliseconds (60 seconds).
     */
    public static final int TIMEOUT = 60000;

    /**
     * When payload is non-empty, the body is written here, which already opens the connection, so
     * post only has to read the response. Multipart callers pass a null payload and write the body
     * themselves through getOutputStream before calling post. Returns null if the URL is malformed
     * or opening fails; later exceptions are only logged, and the connection is still returned.
     */
    public static HttpURLConnection createPostConnection(String uri, String payload, Set<String> cookieSet,
                                                         String type, String boundary)
    {
        if (MagApp.mIsInDeveloping) {
            LogUtils.i("url: " + uri);
        }
        HttpURLConnection conn = null;

        try {
            URL url = new URL(uri);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);

            conn.setDoInput(true);
            // Output must be enabled so getOutputStream works, both here and in the multipart
            // writer.
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");

            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Accept", "application/json, text/plain, */*");
            if (type.equals(JSON_TYPE)) {
                conn.setRequestProperty("Content-Type", "application/json");
            } else if (type.equals(FORM_TYPE)) {
                // The caller must write this same boundary string as the part separator in the
                // body.
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            }

            // Each stored entry is a Set-Cookie style string. Only the text before the first "; "
            // (name=value) is kept, and every kept part is followed by "; ". Example: {"sid=abc;
            // Path=/", "csrftoken=xyz"} gives "sid=abc; csrftoken=xyz; ", in the set's iteration
            // order. An entry that is exactly "; " splits to an empty array and is skipped.
            if (cookieSet != null) {
                StringBuilder cookiesBuilder = new StringBuilder();
                for (String str : cookieSet) {
                    String[] itemArray = str.split("; ");
                    if (itemArray.length > 0) {
                        cookiesBuilder.append(itemArray[0]);
                        cookiesBuilder.append("; ");
                    }
                }
                String cookies = cookiesBuilder.toString();
                conn.setRequestProperty("Cookie", cookies);
            }

            // Content-Length is the byte count of the platform-charset encoding, not the character
            // count, so it matches what is written for non-ASCII text.
            if (payload != null && payload.length() > 0) {
                byte[] payloadBytes = payload.getBytes();
                conn.setRequestProperty("Content-Length", String.valueOf(payloadBytes.length));
                OutputStream outputStream = conn.getOutputStream();
                outputStream.write(payloadBytes);
                // Closing the stream ends the request body; the response is read later in post.
                outputStream.close();
            }

        } catch (Exception ex) {
            LogUtils.e("http create error, " + ex.getMessage());
        }

        return conn;
    }

    /**
     * Runs a prepared connection. connect() does nothing if the body was already written, and it
     * opens the connection for GET.
     */
    public static ServerResponse post(HttpURLConnection conn)
    {
        if (null == conn) {
            return null;
        }

        InputStream is = null;
        ByteArrayOutputStream baos = null;
        // Created before the try so the catch block can still record an error code on it.
        MagHttpResponse serverResponse = new MagHttpResponse();

        try {
            conn.connect();

            int responsCode = conn.getResponseCode();
            serverResponse.setHttpResponseCode(responsCode);
            // Headers are stored for every status, not only 200.
            serverResponse.setHeader(conn.getHeaderFields());

            // For any status other than 200, the payload stays null, so the server code fields of
            // the response keep their defaults.
            if (responsCode == HttpURLConnection.HTTP_OK) {
                byte[] buffer = new byte[512];
                int len;
                is = conn.getInputStream();
                baos = new ByteArrayOutputStream();
                while ((len = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }
                // Decoding happens once all bytes are collected, so a multi-byte UTF-8 character
                // split across two 512-byte chunks still decodes correctly.
                serverResponse.setPayload(new String(baos.toByteArray(), "utf-8"));
                baos.close();
                is.close();
            }

        } catch (Exception ex) {
            // Overwrites any HTTP status already stored, so callers see 408 or -1 rather than the
            // partial result.
            if (ex instanceof SocketTimeoutException) {
                serverResponse.setHttpResponseCode(MagHttpClientInterface.REQUEST_TIMEOUT);
            } else {
                serverResponse.setHttpResponseCode(MagHttpClientInterface.OTHER_REQUEST_ERROR);
            }
            try {
                if (baos != null) {
                    baos.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) { }
            LogUtils.e("http post error, " + ex.getMessage());
        } finally {
            // Runs on both success and failure, so the connection is never kept for reuse by this
            // code.
            conn.disconnect();
        }

        return serverResponse;
    }

    /**
     * Prepares a GET request with no body. When cookies are given, it sends them together with an
     * X-CSRFToken header taken from them.
     */
    public static HttpURLConnection createGetConnection(String uri, Set<String> cookieSet)
    {
        if (MagApp.mIsInDeveloping) {
            LogUtils.i("url: " + uri);
        }
        HttpURLConnection conn = null;

        try {
            URL url = new URL(uri);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);

            conn.setDoInput(true);
            conn.setDoOutput(false);
            conn.setUseCaches(false);
            conn.setRequestMethod("GET");

            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Accept", "*/*");

            if (cookieSet != null) {
                StringBuilder cookiesBuilder = new StringBuilder();
                for (String str : cookieSet) {
                    String[] itemArray = str.split("; ");
                    if (itemArray.length > 0) {
                        cookiesBuilder.append(itemArray[0]);
                        cookiesBuilder.append("; ");
                    }
                }
                String cookies = cookiesBuilder.toString();
                conn.setRequestProperty("Cookie", cookies);

                // Re-splits the joined cookie header and takes the value after "csrftoken=" (10
                // characters); the last match wins. Example: "sid=abc; csrftoken=xyz; " gives
                // "xyz". With no such cookie, the header is sent as an empty string.
                String[] pieces = cookies.split("; ");
                String csrftoken = "";
                for (String s : pieces) {
                    if (s.startsWith("csrftoken=")) {
                        csrftoken = s.substring(10);
                    }
                }
                conn.setRequestProperty("X-CSRFToken", csrftoken);
            }

        } catch (Exception ex) {
            LogUtils.e("http create error, " + ex.getMessage());
        }

        return conn;
    }

    /**
     * Same flow as post: connect, record status and headers, read the body only on 200, map
     * exceptions to a client code, and always disconnect.
     */
    public static ServerResponse get(HttpURLConnection connection)
    {
        if (null == connection) {
            return null;
        }

        InputStream is = null;
        ByteArrayOutputStream baos = null;
        MagHttpResponse serverResponse = new MagHttpResponse();

        try {
            connection.connect();

            int responsCode = connection.getResponseCode();
            serverResponse.setHttpResponseCode(responsCode);
            serverResponse.setHeader(connection.getHeaderFields());

            if (responsCode == HttpURLConnection.HTTP_OK) {
                byte[] buffer = new byte[512];
                int len;
                is = connection.getInputStream();
                baos = new ByteArrayOutputStream();
                while ((len = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }
                serverResponse.setPayload(new String(baos.toByteArray(), "utf-8"));
                baos.close();
                is.close();
            }

        } catch (Exception ex) {
            if (ex instanceof SocketTimeoutException) {
                serverResponse.setHttpResponseCode(MagHttpClientInterface.REQUEST_TIMEOUT);
            } else {
                serverResponse.setHttpResponseCode(MagHttpClientInterface.OTHER_REQUEST_ERROR);
            }
            try {
                if (baos != null) {
                    baos.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) { }
            LogUtils.e("http get error, " + ex.getMessage());
        } finally {
            connection.disconnect();
        }

        return serverResponse;
    }


}
