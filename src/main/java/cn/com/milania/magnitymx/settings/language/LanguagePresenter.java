/*
 * Loads the app locale from MagApp's local config into the view when constructed. On save, it
 * stores a changed code there and closes the view.
 */
package cn.com.milania.magnitymx.settings.language;

import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.util.LanguageUtils;

public class LanguagePresenter implements ILanguageContract.ILanguageBasePresenter {
    private static final String TAG = "ILanguagePresenter";

    private ILanguageContract.ILanguageBaseView mView;

    public LanguagePresenter(ILanguageContract.ILanguageBaseView view) {
        mView = view;
        mView.setPresenter(this);

        String currentAppLocale = MagApp.getLocalConfig().getmAppLocale();
        // An empty stored locale is shown as "auto", the same as an explicit "auto"; any other
        // value passes through unchanged.
        if (!(currentAppLocale.equals("") || currentAppLocale.equals("auto"))) {
            mView.initData(currentAppLocale);
        }else {
            mView.initData("auto");
        }


    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void save(String code) {
        String oldLocale = MagApp.getLocalConfig().getmAppLocale();
        // Only a code that differs from the stored one is written and closes the view; saving the
        // current code again leaves the screen open.
        if (!code.equals(oldLocale)) {
            MagApp.getLocalConfig().setmAppLocale(code);
            mView.exit();

        }
        LanguageUtils.getSystemLanguage(MagApp.getInstance().getApplicationContext());
    }
}
