/*
 * The update prompt is prepared by picking the description in the current language and pushing it
 * to the view. The constructor links view and presenter both ways and then calls initData, so the
 * view holds its data as soon as the presenter exists; start and stop do nothing.
 */
package cn.com.milania.magnitymx.update;

import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.util.LanguageUtils;

/**
 * 升级提示
 */
public class UpdatePresenter implements IUpdateContract.IUpdateBasePresenter {

    private static final String TAG = "UpdatePresenter";

    private IUpdateContract.IUpdateBaseView mView;

    private String mVersionName; // 升级后的版本号
    private String mUrl; // 升级包在服务器上的下载地址
    private String mDescription; // 升级描述


    public UpdatePresenter(IUpdateContract.IUpdateBaseView view, String versionName, String url, String description,String enDescription) {
        mView = view;
        mView.setPresenter(this);

        mVersionName = versionName;
        mUrl = url;

        // A stored app locale of "" or "auto" means follow the system language; any other value
        // overrides it.
        String sysLanguage = LanguageUtils.getSystemLanguage(MagApp.getInstance().getApplicationContext());
        String appLocale = MagApp.getLocalConfig().getmAppLocale();
        String curLanguage;
        if(appLocale.equals("") || appLocale.equals("auto")) {
            curLanguage = sysLanguage;
        }else {
            curLanguage = appLocale;
        }
        // Any language string containing "zh", such as "zh_CN", selects the Chinese text; any
        // other, such as "en", gets enDescription.
        if(curLanguage.contains("zh"))
            mDescription = description;
        else
            mDescription=enDescription;
        mView.initData(mVersionName, mUrl, mDescription);
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

}
