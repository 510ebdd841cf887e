/*
 * Applies the locale saved by LanguageUtils when the activity is created and on every
 * configuration change, so subclasses render in that language.
 */
package cn.com.milania.magnitymx.base;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import cn.com.milania.magnitymx.util.LanguageUtils;

public class ElementActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Runs before super.onCreate so the locale is in place during creation.
        LanguageUtils.setSavedLocale(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LanguageUtils.setSavedLocale(this);
        super.onConfigurationChanged(newConfig);
    }
}
