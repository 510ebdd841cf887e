/*
 * Shows a login form as a dialog and hands checked input to a presenter that answers with a result
 * code. The presenter must call setPresenter and initData before the view is built, because
 * onCreateView copies the cached name, password, address, port and remember flag into the widgets.
 * A login tap hides the keyboard, reads and checks the fields, then shows a spinner and lightens
 * the dim before calling login. On success, onResponse has the presenter save its data, dismisses
 * the dialog and refreshes a hosting SettingsActivity. Every dismissal calls the presenter's stop.
 */
package cn.com.milania.magnitymx.login;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.settings.SettingsActivity;
import cn.com.milania.magnitymx.util.FragmentUtils;
import cn.com.milania.magnitymx.util.ScreenUtils;
import cn.com.milania.magnitymx.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class LoginDialog  extends DialogFragment implements ILoginContract.ILoginView {
    private static final String TAG = "LoginDialog";
    /**
     * Result codes the presenter passes to onResponse; they must keep the same values there. Any
     * other code, such as the presenter's 3 for an unknown host, is shown as the timeout message.
     */
    private static final int LOGIN_FAILED = 1;
    private static final int LOGIN_SUCCESS = 2;

    private ILoginContract.ILoginPresenter mPresenter;

    private LinearLayout mServerSettingLayout;
    private ImageView mServerSettingMoreImageView;
    /**
     * Starts false, so the first tap on the indicator shows the server layout.
     */
    private boolean isServerSettingOpened = false;

    private EditText mUserNameEdit;
    private EditText mUserPwdEdit;
    private EditText mServerAddrEdit;
    private EditText mServerPortEdit;
    private Button mLoginButton;
    private ProgressBar mWaitingCursor;
    private CheckBox mRememberPwdBox;
    private ToastUtils mToastUtils = new ToastUtils();

    private String mUserName;
    private String mUserPwd;
    private String mServerAddr;
    /**
     * Zero means no stored port; onCreateView then leaves the port field blank, and a blank field
     * is sent as 80.
     */
    private int mServerPort;
    private boolean isRemember;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs after initData, so the cached values go straight into the widgets; one shared listener
     * serves every clickable view and dispatches on view id.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //移除标题
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        //设置transparent背景
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        MagOnClickListener clickListener =  new MagOnClickListener();

        View root = inflater.inflate(R.layout.dialog_fragment_login, container, false);
        mLoginButton = root.findViewById(R.id.loginButton);
        mLoginButton.setOnClickListener(clickListener);

        mUserNameEdit = root.findViewById(R.id.userName);
        mUserPwdEdit = root.findViewById(R.id.userPwd);
        mServerAddrEdit = root.findViewById(R.id.serverAddr);
        mServerPortEdit = root.findViewById(R.id.serverPort);
        mWaitingCursor = root.findViewById(R.id.waiting_cursor);
        mRememberPwdBox = root.findViewById(R.id.rememberPwd);
        mRememberPwdBox.setOnClickListener(clickListener);

        mServerSettingLayout = root.findViewById(R.id.serverSettingLayout);
        mServerSettingLayout.setOnClickListener(clickListener);
        mServerSettingMoreImageView = root.findViewById(R.id.serverSettingMoreIndicator);
        mServerSettingMoreImageView.setOnClickListener(clickListener);

        ImageView logo = root.findViewById(R.id.titleImage);
        if ("main".equals("partner")) {
            logo.setImageBitmap(null);
        }
        mUserNameEdit.setText(mUserName);
        mUserPwdEdit.setText(mUserPwd);
        mRememberPwdBox.setChecked(isRemember);
        mServerAddrEdit.setText(mServerAddr);
        if (mServerPort != 0) {
            mServerPortEdit.setText(String.valueOf(mServerPort));
        }

        return root;
    }


    /**
     * Sets the window width to 70% of the screen each time the dialog starts, with height wrapping
     * the content; on a 1080-pixel-wide screen that is 756 pixels.
     */
    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        if (window != null) {
            //获得屏幕宽高
            DisplayMetrics dm = ScreenUtils.getScreenSize(
                    MagApp.getInstance().getApplicationContext());

            //设置dialog的宽为屏幕宽的70%，高自动适应内容
            window.setLayout((int) (dm.widthPixels * 0.7), WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal, including the one onResponse triggers after a success; the
        // presenter decides whether its pending request is cancelled.
        mPresenter.stop();
    }

    /**
     * Lightens the background dim to 0.2 while the login request is pending.
     */
    private void updateUiWhenVerifying() {
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setDimAmount(0.2f);
        }
    }

    @Override
    public void setPresenter(ILoginContract.ILoginPresenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void initData(String userName, String userPwd, String serverAddr, int serverPort, boolean isRemember) {
        mUserName = userName;
        mUserPwd = userPwd;
        mServerAddr = serverAddr;
        mServerPort = serverPort;
        this.isRemember = isRemember;
    }

    @Override
    public void onResponse(int response) {
        // The spinner is hidden for every outcome before the toast.
        mWaitingCursor.setVisibility(View.GONE);
        if (response == LOGIN_SUCCESS) {
            mToastUtils.showText(getContext(), R.string.loginSucc);
            // saveData runs before dismiss, so the account is stored before onDismiss calls the
            // presenter's stop and before the SettingsActivity refresh.
            mPresenter.saveData();
            dismiss();

            FragmentActivity activity = getActivity();
            // Only a SettingsActivity host is refreshed; other hosts are left as they are.
            if (activity instanceof SettingsActivity) {
                ((SettingsActivity) activity).updateAccountName();
            }
        } else if (response == LOGIN_FAILED){
            mToastUtils.showText(getContext(), R.string.loginFail);
        } else {
            mToastUtils.showText(getContext(), R.string.requestTimeout);
        }
    }

    /**
     * An inner class, so it reads the dialog's widgets and presenter directly; ids without a case
     * fall through to default and do nothing.
     */
    class MagOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.loginButton:
                    List<View> tmpList = new ArrayList<>();
                    tmpList.add(mUserNameEdit);
                    tmpList.add(mUserPwdEdit);
                    tmpList.add(mServerAddrEdit);
                    tmpList.add(mServerPortEdit);
                    FragmentUtils.hideSoftKeyboard(getActivity(), tmpList);

                    mUserName = mUserNameEdit.getText().toString();
                    mUserPwd = mUserPwdEdit.getText().toString();
                    mServerAddr = mServerAddrEdit.getText().toString();

                    // An empty port falls back to 80 and a non-numeric one becomes -1 so the range
                    // check rejects it; for example "8080" gives 8080, "" gives 80 and "80a" gives
                    // -1.
                    String portStr = mServerPortEdit.getText().toString();
                    if (portStr.equals("")) {
                        mServerPort = 80;
                    } else {
                        try {
                            mServerPort = Integer.parseInt(portStr);
                        } catch (NumberFormatException e) {
                            // unparsable port is reported as invalid below
                            mServerPort = -1;
                        }
                    }

                    // Checks run in the order name, password, port and stop at the first failure,
                    // focusing that field; the address may be empty, in which case the presenter
                    // uses its default URL.
                    if (mUserName.equals("")) {
                        mUserNameEdit.requestFocus();
                        mToastUtils.showText(getContext(), R.string.userName2Required);
                    } else if (mUserPwd.equals("")) {
                        mUserPwdEdit.requestFocus();
                        mToastUtils.showText(getContext(), R.string.userPwd2Required);
                    } else if (mServerPort < 0 || mServerPort > 0xFFFF) {
                        mServerPortEdit.requestFocus();
                        mToastUtils.showText(getContext(), R.string.serverPortInvalid);
                    } else {
                        mWaitingCursor.setVisibility(View.VISIBLE);
                        updateUiWhenVerifying();
                        // The spinner and dim are applied before the call; the result arrives
                        // later through onResponse.
                        mPresenter.login(mUserName, mUserPwd, mServerAddr, mServerPort);
                    }
                    break;
                case R.id.rememberPwd:
                    // Sends the box state after the click has toggled it; the presenter stores the
                    // choice at once, before any login.
                    mPresenter.remember(mRememberPwdBox.isChecked());
                    break;
                case R.id.serverSettingMoreIndicator:
                    // Each tap flips the flag, shows or hides the server layout and swaps the
                    // indicator icon to match.
                    isServerSettingOpened = !isServerSettingOpened;
                    if (isServerSettingOpened) {
                        mServerSettingLayout.setVisibility(View.VISIBLE);
                        mServerSettingMoreImageView.setImageDrawable(getResources()
                                .getDrawable(R.drawable.more_close));
                    } else {
                        mServerSettingLayout.setVisibility(View.GONE);
                        mServerSettingMoreImageView.setImageDrawable(getResources()
                                .getDrawable(R.drawable.more_open));
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
