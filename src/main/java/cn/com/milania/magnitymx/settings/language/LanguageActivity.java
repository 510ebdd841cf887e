/*
 * Lets the user choose the app language. The presenter supplies the stored choice through initData
 * and keeps each new choice through save, and exit restarts the app from its launcher screen.
 * Radio button ids map to the codes "auto", "en" and "zh", and stored strings map back to buttons
 * in initData.
 */
package cn.com.milania.magnitymx.settings.language;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.RadioGroup;

import cn.com.milania.magnitymx.R;

/**
 * Settings screen for the app language: "auto" (follow the system) or one of the languages the
 * app has strings for. A choice is saved at once; a changed one restarts the app's screens in it.
 */
public class LanguageActivity extends AppCompatActivity implements ILanguageContract.ILanguageBaseView {
    private static final String TAG = "LanguageActivity";

    private ILanguageContract.ILanguageBasePresenter mPresenter;
    private RadioGroup mRadioGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        mRadioGroup = (RadioGroup) findViewById(R.id.language_group);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.language_title);

        // initData checks the stored choice before the listener is set, so showing it saves
        // nothing (a stored "" shown as "auto" would otherwise count as a change and exit).
        new LanguagePresenter(this);
        // The listener fires for every check, including the one made in initData, which is why it
        // is set only after the presenter is created.
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // The auto button, or any other id, saves "auto".
                String code = "auto";
                switch (checkedId) {
                    case R.id.language_en:
                        code = "en";
                        break;
                    case R.id.language_zh:
                        code = "zh";
                        break;
                }
                mPresenter.save(code);
            }
        });
    }

    @Override
    public void initData(String locale) {
        int checkId = R.id.language_auto;
        // contains("zh") matches values such as "zh_CN" and "zh-TW"; "en_US" is caught by
        // startsWith("en"). Anything else, including "" and "auto", shows the auto button.
        if (locale.contains("zh")) {
            checkId = R.id.language_zh;
        } else if (locale.startsWith("en")) {
            checkId = R.id.language_en;
        }
        mRadioGroup.check(checkId);
    }

    @Override
    public void exit() {
        // The locale is applied when an activity is created, so the open screens are started
        // afresh from the launcher activity.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            // These flags clear the old task, so screens created in the previous language are not
            // kept.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        // finish also runs when no launch intent exists, so the screen closes either way.
        finish();
    }

    @Override
    public void setPresenter(ILanguageContract.ILanguageBasePresenter presenter) {
        this.mPresenter = presenter;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home arrow behaves like Back.
            super.onBackPressed();
        }
        // The item still goes to the superclass, after Back for the home arrow.
        return super.onOptionsItemSelected(item);
    }
}
