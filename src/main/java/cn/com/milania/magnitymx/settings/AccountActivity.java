/*
 * Shows the signed-in user's name, group and rank from the application's local configuration and
 * offers a logout menu item. Logout clears the local user state and closes the screen first, then
 * sends a logout request to the server whose base URL also comes from the local configuration. The
 * request outcome is only logged, so the local logout stands whether or not the server call
 * succeeds.
 */
package cn.com.milania.magnitymx.settings;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.base.ElementActivity;
import cn.com.milania.magnitymx.data.LocalConfig;
import cn.com.milania.magnitymx.data.UserInfo;
import cn.com.milania.magnitymx.http.api.ApiRequest;
import cn.com.milania.magnitymx.http.api.CommonResponse;

public class AccountActivity extends ElementActivity {

    private static final String TAG = "AccountActivity";

    /**
     * Rank codes as stored in UserInfo; a rank matching none of them is shown as empty text.
     */
    private static final int SUPER_USER = 0;
    private static final int MANAGER_USER = 10;
    private static final int COMMON_USER = 20;

    private UserInfo mUserInfo;

    /**
     * Built in onCreate from the configured server base URL and used only for the logout request.
     */
    private ApiRequest mApiRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account);

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.settingsAccount);


        LocalConfig localConfig = MagApp.getLocalConfig();
        mUserInfo = localConfig.getUserInfo();

        TextView accountName = findViewById(R.id.setting_account_name);
        accountName.setText(mUserInfo.getUserName());

        TextView accountGroup = findViewById(R.id.setting_account_group);
        accountGroup.setText(mUserInfo.getUserGroup());

        TextView accountRank = findViewById(R.id.setting_account_rank);
        String rankStr = "";
        if (mUserInfo.getUserRank() == SUPER_USER){
            rankStr = getResources().getString(R.string.account_rank_0);
        }else if (mUserInfo.getUserRank() == MANAGER_USER){
            rankStr = getResources().getString(R.string.account_rank_10);
        }else if (mUserInfo.getUserRank() == COMMON_USER){
            rankStr = getResources().getString(R.string.account_rank_20);
        }
        accountRank.setText(rankStr);

        String basicUrl = localConfig.getServerBasicURL();
        mApiRequest = new ApiRequest(basicUrl);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.account_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The local logout and leaving the screen happen before the network call, so a failed or
        // erroring request does not undo them.
        if (item.getItemId() == R.id.account_logout){
            logout();
            ApiRequest.ApiCallback apiCallback = new ApiRequest.ApiCallback() {
                @Override
                public void fail(Throwable t) {
                    Log.d(TAG, "logout fail");
                }

                @Override
                public void success(CommonResponse response) {
                    Log.d(TAG, "logout success");
                }

                @Override
                public void error() {
                }
            };
            // The four empty strings are passed as given; only the log lines report the result.
            mApiRequest.userLogout("","","","",apiCallback);
        }else if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the stored login through UserInfo, then closes the screen as Back would.
     */
    private void logout(){
        mUserInfo.logout();
        super.onBackPressed();
    }

}
