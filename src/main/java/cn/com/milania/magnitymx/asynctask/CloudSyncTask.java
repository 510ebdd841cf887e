/*
 * Fetches the user's cloud file list and records, in a local database, an upload status for each
 * media file name passed to execute. doInBackground only builds callbacks and calls getUserFiles.
 * The per-file work happens in userFilesCallback: it compares each local file's MD5 and serial
 * number values with the cloud list and the user's stored cloud devices, inserts or updates a row,
 * and publishes progress. Progress and completion reach the listener through onProgressUpdate and
 * onPostExecute. HTTP failures, missing payload fields and exceptions raised during parsing or the
 * per-file loop reach it as onError(NETWORK_ERROR).
 */
package cn.com.milania.magnitymx.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.data.LocalConfig;
import cn.com.milania.magnitymx.data.UserInfo;
import cn.com.milania.magnitymx.database.cloud.CloudDevice;
import cn.com.milania.magnitymx.database.cloud.CloudDeviceDao;
import cn.com.milania.magnitymx.database.cloud.CloudDeviceRoomDatabase;
import cn.com.milania.magnitymx.server.MagHttpCallback;
import cn.com.milania.magnitymx.server.MagHttpClient;
import cn.com.milania.magnitymx.server.MagHttpClientInterface;
import cn.com.milania.magnitymx.server.MagHttpResponse;
import cn.com.milania.magnitymx.server.ServerResponse;
import cn.com.milania.magnitymx.util.FileUtils;
import cn.com.milania.magnitymx.util.MagSQLiteUtils;
import cn.com.milania.magnitymx.util.ParseUtils;
import cn.com.milania.magnitymx.util.log.LogUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The input is arrays of file names, only the first of which is read; progress is (finished,
 * total) integers, and there is no result value.
 */
public class CloudSyncTask extends AsyncTask<String[], Integer, Void> {
    private static final String TAG = "CloudSyncTask";

    public interface CloudSyncTaskListener {
        public void onFinished();

        public void onError(int error_code);

        /**
         * Receives a 1-based count of files processed and the total number of names passed in.
         */
        public void onProgress(int finished_cnt, int all_cnt);
    }

    private Context context;
    private CloudSyncTaskListener cloudSyncTaskListener;

    private long startTime;
    /**
     * Read once when the task is built, so both callbacks use the same config and user record.
     */
    LocalConfig localConfig = MagApp.getLocalConfig();
    UserInfo userInfo= localConfig.getUserInfo();

    /**
     * The only error code this task reports, used for parse failures as well as HTTP failures.
     */
    public static final int NETWORK_ERROR= 1;

    private MagSQLiteUtils magSQLiteUtils;

    public CloudSyncTask(Context context, CloudSyncTaskListener listener) {
        this.cloudSyncTaskListener = listener;
        this.context = context;
        magSQLiteUtils = MagApp.getmMagSQLiteUtils();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        startTime = System.currentTimeMillis();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        long timeConsume = System.currentTimeMillis() - startTime;
        if (cloudSyncTaskListener != null) {
            cloudSyncTaskListener.onFinished();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (cloudSyncTaskListener != null) {
            // values[0] is the finished count and values[1] the total, matching the order in
            // publishProgress.
            cloudSyncTaskListener.onProgress(values[0], values[1]);
        }
    }

    @Override
    protected Void doInBackground(final String[]... lists) {
        MagHttpClient magHttpClient = new MagHttpClient();

        // Reads data.device_list and stores its serial numbers on the user record as one
        // comma-joined string.
        MagHttpCallback userDevicesCallback = new MagHttpCallback() {
            @Override
            public void onResponse(ServerResponse response, int action) {
                if (response != null) {
                    MagHttpResponse httpResponse = (MagHttpResponse) response;
                    int res_code = httpResponse.getHttpResponseCode();
                    if (res_code == MagHttpClientInterface.REQUEST_OK) {
                        String payload = httpResponse.getPayload();
                        if (payload != null) {
                            try {
                                JSONObject jsonPayload = new JSONObject(payload);
                                //解析设备列表
                                JSONArray device_list = jsonPayload.getJSONObject("data").getJSONArray("device_list");

                                StringBuilder sb = new StringBuilder();
                                for (int i = 0; i < device_list.length(); ++i) {
                                    JSONObject device_obj = (JSONObject) device_list.get(i);
                                    String device_sn = (String) device_obj.get("serial_number");
                                    // Null or empty serial numbers are skipped, so entries "A", ""
                                    // and "B" give "A,B".
                                    if (device_sn != null && !device_sn.equals("")) {
                                        // A comma goes in only before entries after the first, so
                                        // there is no leading or trailing separator.
                                        if (sb.length() == 0) {
                                            sb.append(device_sn);
                                        } else {
                                            sb.append(",");
                                            sb.append(device_sn);
                                        }
                                    }
                                }
                                // An empty device list stores an empty string.
                                userInfo.setDevices(sb.toString());
                                userInfo.save();
                            } catch (Exception ex) {
                                //网络出错
                                if (cloudSyncTaskListener != null) {
                                    cloudSyncTaskListener.onError(NETWORK_ERROR);
                                }
                                LogUtils.w("Fail to parse getUserDevices payload");
                            }
                        }
                    } else {
                        //网络出错
                        if (cloudSyncTaskListener != null) {
                            cloudSyncTaskListener.onError(NETWORK_ERROR);
                        }
                    }
                } else {
                    //网络出错
                    if (cloudSyncTaskListener != null) {
                        cloudSyncTaskListener.onError(NETWORK_ERROR);
                    }
                }
            }

            @Override
            public void onProgressUpdate(double percent) {

            }
        };


        MagHttpCallback userFilesCallback = new MagHttpCallback() {
            @Override
            public void onResponse(ServerResponse response, int action) {
                if (response != null) {
                    MagHttpResponse httpResponse = (MagHttpResponse) response;
                    int res_code = httpResponse.getHttpResponseCode();
                    if (res_code == MagHttpClientInterface.REQUEST_OK) {
                        String payload = httpResponse.getPayload();
                        if (payload != null) {
                            try {
                                JSONObject jsonPayload = new JSONObject(payload);
                                // If the body code is anything other than GENERAL_GET_SUCCESS,
                                // nothing is written and neither progress nor an error is
                                // reported.
                                int code = jsonPayload.getInt("code");
                                if (code== MagHttpClientInterface.GENERAL_GET_SUCCESS) {
                                    //解析文件信息
                                    JSONArray file_list = jsonPayload.getJSONObject("data").getJSONArray("file_list");

                                    // Maps cloud file name to MD5; if a name appears twice, the
                                    // later entry wins.
                                    Map<String,String> cloudFiles = new HashMap<String,String>();
                                    for(int i=0;i<file_list.length(); i++){
                                        JSONObject file_obj = (JSONObject) file_list.get(i);
                                        String fileName = (String) file_obj.get("file_name");
                                        String md5 = (String) file_obj.get("md5");
                                        cloudFiles.put(fileName, md5);
                                    }

                                    CloudDeviceDao cloudDeviceDao = CloudDeviceRoomDatabase.getInstance(MagApp.getInstance().getApplicationContext()).cloudDeviceDao();
                                    // Used below to decide whether a file not yet in the cloud
                                    // belongs to one of this user's devices.
                                    CloudDevice[] cloudDevices = cloudDeviceDao.loadUserDevices(userInfo.getUserId());

                                    // Only lists[0], the first array passed to execute, is
                                    // processed.
                                    for(int i=0;i<lists[0].length;i++) {
                                        String fileName = lists[0][i];

                                        String filePath = FileUtils.getMediaStorageDirectory(context) + File.separator + fileName;
                                        File file = new File(filePath);
                                        String md5 = ParseUtils.calcMd5(file);
                                        String sn = ParseUtils.calcSn(file);

                                        // The status is 1 when the cloud holds the same name with
                                        // an equal MD5. Otherwise it is 0 when the file's serial
                                        // number matches one of the user's devices, and -2 when it
                                        // matches none. For example, a file named in the cloud
                                        // with a different MD5 but a known serial number gets 0.
                                        int uploadStatus;
                                        if(cloudFiles.containsKey(fileName) && cloudFiles.get(fileName).equals(md5)) {
                                            uploadStatus = 1;
                                        }
                                        else {
                                            uploadStatus = -2;
                                            // The loop does not stop at the first match; this has
                                            // no effect on the result, because every match sets
                                            // the same value.
                                            for(CloudDevice deviceItem : cloudDevices) {
                                                if(deviceItem.serialNumber.equals(sn)) {
                                                    uploadStatus = 0;
                                                }
                                            }
                                        }

                                        //插入数据库
                                        int dbUploadStatus = magSQLiteUtils.getFileUploadStatus(fileName);
                                        // -1 from getFileUploadStatus is taken to mean the file
                                        // has no row yet, so one is inserted; any other value
                                        // causes every column of the existing row to be
                                        // overwritten.
                                        if(dbUploadStatus == -1) {
                                            magSQLiteUtils.insertFile(sn, fileName, md5, uploadStatus);
                                        }
                                        else {
                                            magSQLiteUtils.updateAll(fileName, md5, sn, uploadStatus);
                                        }
                                        //进度显示
                                        publishProgress(i+1, lists[0].length);
                                    }
                                }
                            } catch (Exception ex) {
                                //网络出错
                                if (cloudSyncTaskListener != null) {
                                    cloudSyncTaskListener.onError(NETWORK_ERROR);
                                }
                                LogUtils.w("Fail to parse getUserDevices payload");
                            }
                        }
                    } else {
                        //网络出错
                        if (cloudSyncTaskListener != null) {
                            cloudSyncTaskListener.onError(NETWORK_ERROR);
                        }
                    }
                } else {
                    //网络出错
                    if (cloudSyncTaskListener != null) {
                        cloudSyncTaskListener.onError(NETWORK_ERROR);
                    }
                }
            }

            @Override
            public void onProgressUpdate(double percent) {

            }
        };

        // The file statuses are worked out in userFilesCallback when getUserFiles delivers its
        // response.
        magHttpClient = new MagHttpClient();
        magHttpClient.getUserFiles(userFilesCallback);

        // doInBackground returns right after the request call, and onPostExecute then reports
        // onFinished to the listener.
        return null;
    }


}
