/*
 * Loads stored login settings into the view, then runs the login and a follow-up device download
 * as one RxJava chain. login builds a base URL from address and port and sends the credentials
 * with the current location; on a success code it keeps the returned user fields, marks the
 * request as running and tells the view. The chain then fetches that user's devices on the io
 * scheduler and rewrites the local Room table. saveData, called by the view on success, persists
 * state set by getServerURL and login, and stop cancels the chain only until success has been
 * reported.
 */
package cn.com.milania.magnitymx.login;

import android.location.Location;

import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.data.LocalConfig;
import cn.com.milania.magnitymx.data.UserInfo;
import cn.com.milania.magnitymx.database.cloud.CloudDevice;
import cn.com.milania.magnitymx.database.cloud.CloudDeviceDao;
import cn.com.milania.magnitymx.database.cloud.CloudDeviceRoomDatabase;
import cn.com.milania.magnitymx.http.api.ApiRequest;
import cn.com.milania.magnitymx.http.api.GetUserDevicesResponse;
import cn.com.milania.magnitymx.http.api.LoginResponse;
import cn.com.milania.magnitymx.util.LocationUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.net.UnknownHostException;

public class LoginPresenter implements ILoginContract.ILoginPresenter {
    private static final String TAG = "LoginPresenter";
    private static final int LOGIN_FAILED = 1;
    private static final int LOGIN_SUCCESS = 2;
    /**
     * Same codes the dialog checks; 3 has no case there and shows its timeout message.
     */
    private static final int LOGIN_ERROR = 3;

    private ILoginContract.ILoginView mView;
    private Disposable mDisposable;

    private String mServerAddr;
    private int mServerPort;
    /**
     * Set true just before success is reported; from then on stop does not dispose the chain and
     * the error handler stays silent, so the device download outlives the dismissed dialog.
     */
    private boolean isHttpRunning = false;

    /**
     * Loaded by getUserData; mName and mPassword are later replaced by the server's name and the
     * typed password.
     */
    private String mName;
    private String mPassword;
    private String mAddr;
    private int mPort;
    private boolean isRemember;

    /**
     * Filled from a successful login response; mUserId also keys the device download and the table
     * rewrite.
     */
    private int mUserRank;
    private String mGroupName;
    private int mUserId;
    private int mGroupId;

    /**
     * Loads settings before attaching to the view, and passes the stored password only when
     * remember is on, so otherwise the password field starts empty.
     */
    public LoginPresenter(ILoginContract.ILoginView view) {
        getUserData();

        mView = view;
        mView.setPresenter(this);

        String pwd = "";
        if (isRemember) {
            pwd = mPassword;
        }
        mView.initData(mName, pwd, mAddr, mPort, isRemember);

        isHttpRunning = false;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
        // Disposing would also stop the device download, so it is skipped once success was
        // reported; before that, dismissing the dialog cancels the pending login.
        if (mDisposable != null) {
            if (!isHttpRunning) {
                mDisposable.dispose();
            }
        }
    }

    private void getUserData() {
        LocalConfig localConfig = MagApp.getLocalConfig();
        localConfig.load();

        UserInfo userInfo = localConfig.getUserInfo();
        mName = userInfo.getUserName();
        mPassword = userInfo.getUserPwd();

        mAddr = localConfig.getServerAddr();
        String portStr = localConfig.getServerPort();
        // A missing or empty stored port becomes 0, which the dialog shows as a blank field.
        if (portStr == null || portStr.equals("")) {
            mPort = 0;
        } else {
            mPort = Integer.parseInt(portStr);
        }

        isRemember = localConfig.isRememberPwd();
    }


    @Override
    public void login(String name, String password, String addr, int port) {
        final String serverUrl = getServerURL(addr, port);
        final ApiRequest apiRequest = new ApiRequest(serverUrl);
        // Kept for saveData; the held password is replaced even if this login later fails.
        mPassword = password;

        // Each coordinate is sent as an empty string when no location is available.
        Location location = LocationUtils.getInstance(MagApp.getInstance().getApplicationContext())
                .getLocation();
        String latitude = "";
        if (location != null) {
            latitude = String.valueOf(location.getLatitude());
        }
        String longitude = "";
        if (location != null) {
            longitude = String.valueOf(location.getLongitude());
        }
        String altitude = "";
        if (location != null) {
            altitude = String.valueOf(location.getAltitude());
        }

        mDisposable = apiRequest.userLoginRx(name, password, latitude, longitude, altitude, "")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<LoginResponse>() {
                    @Override
                    public void accept(LoginResponse loginResponse) throws Exception {
                        // Runs on the main thread so it can call the view; a non-success code
                        // reports failure, and the flatMap below then returns an empty stream,
                        // skipping the device request.
                        if (loginResponse.getCode() != ApiRequest.USER_LOGIN_SUCCESS) {
                            mView.onResponse(LOGIN_FAILED);
                            return;
                        }

                        LoginResponse.Data data = loginResponse.getData();
                        if (data != null) {
                            mName = data.getName();
                            mUserRank = data.getRank();
                            mUserId = data.getUserid();
                            mGroupId = data.getGroupid();
                            mGroupName = data.getGroup();

                            // Must be set before onResponse, because that call dismisses the
                            // dialog, whose onDismiss calls stop, which then leaves the chain
                            // running.
                            isHttpRunning = true;
                            mView.onResponse(LOGIN_SUCCESS);
                        }
                    }
                })
                .observeOn(Schedulers.io())
                .flatMap(new Function<LoginResponse, ObservableSource<GetUserDevicesResponse>>() {
                    @Override
                    public ObservableSource<GetUserDevicesResponse> apply(LoginResponse loginResponse) throws Exception {
                        if (loginResponse != null && loginResponse.getCode() == ApiRequest.USER_LOGIN_SUCCESS) {
                            return apiRequest.userDevicesGetRx(mUserId);
                        }
                        return Observable.empty();
                    }
                })
                .doOnNext(new Consumer<GetUserDevicesResponse>() {
                    @Override
                    public void accept(GetUserDevicesResponse getUserDevicesResponse) throws Exception {
                        // Runs on the io scheduler, so the database work stays off the main
                        // thread; it deletes the user's stored devices and then inserts each
                        // returned one, so the table mirrors the latest list.
                        if (getUserDevicesResponse != null && getUserDevicesResponse.getCode() == ApiRequest.GENERAL_GET_SUCCESS) {
                            GetUserDevicesResponse.Data data = getUserDevicesResponse.getData();
                            GetUserDevicesResponse.Device[] devices = data.getDevice_list();

                            CloudDeviceRoomDatabase db = CloudDeviceRoomDatabase.getInstance(MagApp.getInstance().getApplicationContext());
                                CloudDeviceDao cloudDeviceDao = db.cloudDeviceDao();
                            cloudDeviceDao.deleteUserDevices(mUserId);

                            for (GetUserDevicesResponse.Device device: devices) {
                                CloudDevice item = new CloudDevice(device.getId(), mUserId,
                                        device.getDevice_name(), device.getSerial_number(),
                                        device.getLabel(), device.isIs_online());
                                cloudDeviceDao.insertDevice(item);
                            }
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<GetUserDevicesResponse>() {
                    @Override
                    public void accept(GetUserDevicesResponse getUserDevicesResponse) throws Exception {
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (isHttpRunning) {
                            // The login was already reported as a success and the view may be gone.
                            return;
                        }
                        // An unknown host gives code 3, which the dialog shows as its timeout
                        // message; any other error reports failure.
                        if (throwable instanceof UnknownHostException) {
                            mView.onResponse(LOGIN_ERROR);
                        } else {
                            mView.onResponse(LOGIN_FAILED);
                        }
                    }
                });


    }

    private String getServerURL(String serverAddr, int serverPort) {
        String serverUrl;
        mServerPort = serverPort;
        mServerAddr = serverAddr;

        if (serverAddr == null || serverAddr.isEmpty()) {
            serverUrl = ApiRequest.DEFAULT_BASE_URL;
            return serverUrl;
        }

        if (serverAddr.startsWith("http")) {
            serverUrl = serverAddr;
        } else if (serverPort == 443) {
            serverUrl = "https://" + serverAddr;
        } else {
            serverUrl = "http://" + serverAddr;
        }

        serverUrl += ":";
        serverUrl += serverPort;

        return serverUrl;
    }

    @Override
    public void remember(boolean isRemember) {
        // Stored at once, whether or not a login follows or succeeds.
        this.isRemember = isRemember;

        LocalConfig localConfig = MagApp.getLocalConfig();
        localConfig.setRememberPwd(isRemember);
    }

    @Override
    public void saveData() {
        LocalConfig localConfig = MagApp.getLocalConfig();

        // A null address or one containing the built-in cloud host string is saved as empty, so
        // the next start falls back to the default URL and a blank port; an empty typed address is
        // "" here and is saved with its port, for example "80".
        if (mServerAddr == null || mServerAddr.contains("cloudapi.vendor.example")) {
            localConfig.setServerParameter("", "");
        } else {
            localConfig.setServerParameter(mServerAddr, String.valueOf(mServerPort));
        }
        UserInfo userInfo = localConfig.getUserInfo();
        // Marks the user logged in and stores the server's name together with the typed password
        // and the response fields.
        userInfo.setLoginStatus(true);
        userInfo.set(mName, mPassword, mUserRank, mGroupName, mUserId, mGroupId);
    }
}
