/*
 * Lets the user pick one of four rotation buttons and saves the choice through a presenter.
 * onCreate finds the views and installs a listener that maps the checked button to an index 0–3
 * and saves it at once. It then builds the presenter, which registers itself through setPresenter
 * and passes the stored value to initData to preselect a button. The toolbar save item saves the
 * current index again.
 */
package cn.com.milania.magnitymx.settings.camera;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.com.milania.magnitymx.R;

public class CameraActivity extends AppCompatActivity implements ICameraContract.ICameraBaseView {
    private static final String TAG = "CameraActivity";

    private ICameraContract.ICameraBasePresenter mPresenter;
    private RadioGroup mRadioGroup;
    private RadioButton mRotate0;
    private RadioButton mRotate90;
    private RadioButton mRotate180;
    private RadioButton mRotate270;
    /**
     * Rotation index shared by the listener, initData and the save item: 0, 1, 2 and 3 stand for
     * the rotate_0, rotate_90, rotate_180 and rotate_270 buttons.
     */
    private int mCurrentRotate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        mRadioGroup = (RadioGroup) findViewById(R.id.rotate_group);
        mRotate0 = (RadioButton) findViewById(R.id.camera_rotate_0);
        mRotate90 = (RadioButton) findViewById(R.id.camera_rotate_90);
        mRotate180 = (RadioButton) findViewById(R.id.camera_rotate_180);
        mRotate270 = (RadioButton) findViewById(R.id.camera_rotate_270);
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Starts at 0, so an id that matches no case saves index 0.
                mCurrentRotate = 0;
                switch (checkedId) {
                    case R.id.camera_rotate_0:
                        mCurrentRotate = 0;
                        break;
                    case R.id.camera_rotate_90:
                        mCurrentRotate = 1;
                        break;
                    case R.id.camera_rotate_180:
                        mCurrentRotate = 2;
                        break;
                    case R.id.camera_rotate_270:
                        mCurrentRotate = 3;
                        break;
                }

                // Each change is written immediately, not only when the save item is pressed.
                mPresenter.save(mCurrentRotate); //保存到sharedPref

            }
        });

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.settingsCamera);

        // Must run last, because the constructor calls setPresenter and then initData, which uses
        // the radio views found above.
        new CameraPresenter(this);//present初始化
    }


    @Override
    public void initData(int rotate) {
        // Values outside 0–3 match no case below and leave rotate_0 checked. For example, the
        // default 4 gives mCurrentRotate 4 % 4 = 0 and checks rotate_0.
        mCurrentRotate = rotate % 4;
        int checkId = mRotate0.getId();
        switch (rotate) {
            case 0:
                checkId = mRotate0.getId();
                break;
            case 1:
                checkId = mRotate90.getId();
                break;
            case 2:
                checkId = mRotate180.getId();
                break;
            case 3:
                checkId = mRotate270.getId();
                break;
        }

        // If this changes the checked button, the group listener fires and saves the index through
        // mPresenter, which is why setPresenter must come before initData.
        mRadioGroup.check(checkId);//根据rotate 选择按钮
    }

    @Override
    public void exit() {
        finish();
    }

    @Override
    public void setPresenter(ICameraContract.ICameraBasePresenter presenter) {
        this.mPresenter = presenter;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.camera_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                break;
            case R.id.id_camera_save:
                mPresenter.save(mCurrentRotate); //保存到SharedPref
                break;
        }

        return super.onOptionsItemSelected(item);
    }


}
