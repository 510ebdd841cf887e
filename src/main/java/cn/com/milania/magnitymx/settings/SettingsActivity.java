/*
 * Main settings screen: tapping a row opens the matching screen, and the account row first asks
 * for login when no user is signed in. On creation an update check runs, and each Boolean it emits
 * shows or hides a new-version marker. The "check for updates" row does not contact a server
 * itself; it reads the values kept in SharedPreferences and, if "mxHasNew" is true, opens an
 * update dialog built from them. onResume refreshes the account name, so a login or logout done in
 * a dialog or child screen shows up on return.
 */
package cn.com.milania.magnitymx.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.base.ElementActivity;
import cn.com.milania.magnitymx.data.LocalConfig;
import cn.com.milania.magnitymx.data.UserInfo;
import cn.com.milania.magnitymx.http.update.UpdateRequest;
import cn.com.milania.magnitymx.login.LoginDialog;
import cn.com.milania.magnitymx.login.LoginPresenter;
import cn.com.milania.magnitymx.settings.camera.CameraActivity;
import cn.com.milania.magnitymx.settings.language.LanguageActivity;
import cn.com.milania.magnitymx.update.UpdateDialog;
import cn.com.milania.magnitymx.update.UpdatePresenter;
import cn.com.milania.magnitymx.util.SharedPreferencesUtils;
import cn.com.milania.magnitymx.util.ToastUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class SettingsActivity extends ElementActivity {
    private static final String TAG = SettingsActivity.class.getSimpleName();
    /**
     * Shows the current user name, or empty text when nobody is signed in; refreshed on every
     * resume.
     */
    private TextView mAccountName;
    private View mNewVersionIndicator;
    private ToastUtils mToastUtils;
    /**
     * Reread from SharedPreferences on each update-row click rather than kept from the startup
     * check.
     */
    private boolean mHasNew;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.settings);

        mAccountName = findViewById(R.id.settings_account_name);

        mToastUtils = new ToastUtils();

        SettingsClickListener settingsClickListener = new SettingsClickListener();
        LinearLayout accountLayout = findViewById(R.id.settingsAccountLayout);
        accountLayout.setOnClickListener(settingsClickListener);
        LinearLayout cameraLayout  = findViewById(R.id.settingsCameraLayout);
        cameraLayout.setOnClickListener(settingsClickListener);
        LinearLayout languagesLayout = findViewById(R.id.settingsLanguagesLayout);
        languagesLayout.setOnClickListener(settingsClickListener);
        LinearLayout themesLayout = findViewById(R.id.settingsThemesLayout);
        themesLayout.setOnClickListener(settingsClickListener);
        LinearLayout checkForUpdatesLayout = findViewById(R.id.settingsCheckForUpdatesLayout);
        checkForUpdatesLayout.setOnClickListener(settingsClickListener);
        LinearLayout aboutLayout = findViewById(R.id.settingsAboutLayout);
        aboutLayout.setOnClickListener(settingsClickListener);

        mNewVersionIndicator = findViewById(R.id.settingsNewVersionIndicator);
        // Only onNext is handled: true shows the marker, false makes it INVISIBLE so it keeps its
        // space; errors and completion leave it unchanged.
        Observer<Boolean> observer = new Observer<Boolean>() {

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Boolean hasNew) {
                if (hasNew) {
                    mNewVersionIndicator.setVisibility(View.VISIBLE);
                } else {
                    mNewVersionIndicator.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        };
        checkForUpdate(observer);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateAccountName();
    }

    /**
     * Single listener for all six rows, dispatching on the clicked view's id.
     */
    class SettingsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.settingsAccountLayout:
                    // Without a login, a login dialog is shown with its presenter attached, and
                    // the return keeps the account screen from opening.
                    boolean isLogin = MagApp.getLocalConfig().getUserInfo().isLogin();
                    if (!isLogin) {
                        /** 登录对话框 */
                        LoginDialog loginDialog = new LoginDialog();
                        loginDialog.show(getSupportFragmentManager(), LoginDialog.class.getName());
                        new LoginPresenter(loginDialog);
                        return;
                    }
                    startActivity(new Intent(SettingsActivity.this, AccountActivity.class));
                    break;
                case R.id.settingsCameraLayout:
                    startActivity(new Intent(SettingsActivity.this, CameraActivity.class));
                    break;
                case R.id.settingsLanguagesLayout:
                    startActivity(new Intent(SettingsActivity.this, LanguageActivity.class));
                    break;
                case R.id.settingsAboutLayout:
                    startActivity(new Intent(SettingsActivity.this, AboutActivity.class));
                    break;
                // The themes row has no action.
                case R.id.settingsThemesLayout:
                    break;
                case R.id.settingsCheckForUpdatesLayout:
                    // A missing key counts as false, which shows the "no newer version" toast.
                    mHasNew = SharedPreferencesUtils.getBoolean("mxHasNew", false);
                    if (!mHasNew) {
                        mToastUtils.showText(getApplicationContext(), R.string.no_newer_version);
                    } else {
                        int verCode = SharedPreferencesUtils.getInt("verCode", 0);
                        String verName = SharedPreferencesUtils.getString("verName", "");
                        boolean forceUpgrade = SharedPreferencesUtils.getBoolean("forceUpgrade", false);
                        String apkUrl = SharedPreferencesUtils.getString("apkUrl", "");
                        String description = SharedPreferencesUtils.getString("description", "");
                        String descriptionEn = SharedPreferencesUtils.getString("descriptionEn", "");
                        UpdateDialog dialog = new UpdateDialog();
                        // Only the version name, APK URL and both descriptions reach the
                        // presenter; the dialog is shown after the presenter is built around it.
                        UpdatePresenter presenter = new UpdatePresenter(dialog, verName, apkUrl, description, descriptionEn);
                        dialog.show(getSupportFragmentManager(), UpdateDialog.class.getName());
                    }
                    break;
            }
        }
    }

    /**
     * Reads the login state from the shared local configuration each time instead of caching it.
     */
    public void updateAccountName() {
        LocalConfig localConfig = MagApp.getLocalConfig();

        UserInfo userInfo = localConfig.getUserInfo();
        if (!userInfo.isLogin()) {
            mAccountName.setText("");
        } else {
            String accountName = localConfig.getUserInfo().getUserName();
            mAccountName.setText(accountName);
        }
    }

    /**
     * Forwards the observer to a new UpdateRequest; results arrive through the observer passed in
     * from onCreate.
     */
    private void checkForUpdate(Observer observer) {
        UpdateRequest updateRequest = new UpdateRequest("");
        updateRequest.checkForUpdate(observer);
    }
}
