/*
 * Keeps the app's local settings in memory fields that mirror values stored through
 * SharedPreferencesUtils under fixed keys. The constructor calls load(), which reads every stored
 * value with its default, so a new instance reflects whatever was last committed. Each setter
 * updates its field and writes its key at once, either with a single WithCommit call or by staging
 * several puts and then calling commit(), so paired values such as temperature ranges are written
 * together. A few getters read storage again instead of the cached field, and some state (colorbar
 * size, the visible adjusting mode) lives only in memory. setServerParameter derives a base URL
 * from address and port, and setmCookiesSet pulls the csrftoken and logid values out of raw cookie
 * strings.
 */
package cn.com.milania.magnitymx.data;

import cn.com.milania.magnitymx.util.SharedPreferencesUtils;

import java.util.HashSet;

/**
 *  本地配置中的字段，尽量采取即时保存的策略
 */
public class LocalConfig {

    /**
     * Preference keys; each must stay unchanged, or load() will fall back to defaults for values
     * saved under the old key.
     */
    private static final String STREAM_TYPE = "mStreamType";
    private static final String PALETTE_INDEX = "mPaletteIndex";
    private static final String IS_MAX_TRACE_ON = "mIsMaxTraceOn";
    private static final String ROI_TYPE = "mRoiType";
    private static final String SHOW_TYPE = "mShowType";
    private static final String IS_MANUAL_ENLARGE_ON = "mIsManualEnlargeOn";
    private static final String MANUAL_ENLARGE_TEMP_HIGH = "mEnlargeTempHigh";
    private static final String MANUAL_ENLARGE_TEMP_LOW = "mEnlargeTempLow";
    private static final String IS_ISO_ON = "mIsIsoOn";
    private static final String ISO_TEMP_HIGH = "mIsoTempHigh";
    private static final String ISO_TEMP_LOW = "mIsoTempLow";
    private static final String IR_EMISSIVITY = "mEmissivity";
    private static final String IS_ALARM_ON = "mIsAlarmOn";
    private static final String ALARM_TEMP = "mAlarmTemp";
    private static final String IS_IR_REF_ON = "mIsIrRefOn";
    private static final String TASK_FILE_NAME = "mTaskFileName";
    private static final String TASK_FIRST_NAME = "mTaskFirstName";
    private static final String TASK_LAST_NAME = "mTaskLastName";
    private static final String TASK_PARENT_ID = "mTaskParentId";
    private static final String TASK_CHILD_ID = "mTaskChildId";
    private static final String IS_TASK_ENABLED = "mIsTaskEnabled";
    private static final String IS_TASK_GOTO_NEXT_AUTO = "mIsTaskGotoNextAuto";
    private static final String VISIBLE_ALPHA = "mVisibleAlpha";
    private static final String REF_ALPHA = "mRefAlpha";
    private static final String VISIBLE_WINDOW_LANDSCAPE_LEFT = "mVisibleWindowLandscapeLeft";
    private static final String VISIBLE_WINDOW_LANDSCAPE_TOP = "mVisibleWindowLandscapeTop";
    private static final String VISIBLE_WINDOW_LANDSCAPE_RIGHT = "mVisibleWindowLandscapeRight";
    private static final String VISIBLE_WINDOW_LANDSCAPE_BOTTOM = "mVisibleWindowLandscapeBottom";
    private static final String VISIBLE_WINDOW_PORTRAIT_LEFT = "mVisibleWindowPortraitLeft";
    private static final String VISIBLE_WINDOW_PORTRAIT_TOP = "mVisibleWindowPortraitTop";
    private static final String VISIBLE_WINDOW_PORTRAIT_RIGHT = "mVisibleWindowPortraitRight";
    private static final String VISIBLE_WINDOW_PORTRAIT_BOTTOM = "mVisibleWindowPortraitBottom";
    private static final String CAPTURE_MODE = "mCaptureMode";
    private static final String VISIBLE_FLASH_MODE = "mVisibleFlashMode";
    private static final String SERVER_ADDR = "mServerAddr";
    private static final String SERVER_PORT = "mServerPort";
    private static final String SERVER_BASIC_URL = "mServerBasicURL";
    private static final String COOKIESSET = "mCookiesSet";
    private static final String CSRFTOKEN = "mCsrfToken";
    private static final String LOGID = "mLogId";
    private static final String IS_REMEMBER_PWD = "mIsRememberPwd";
    private static final String APP_LOCALE = "mAppLocale";


    /**
     * Colorbar size lives only in memory: it is never saved, and both values are 0 until
     * setColorbarSize is called.
     */
    private int mColorbarWidth, mColorbarHeight;
    private int mStreamType;
    private int mPaletteIndex;
    /**
     * Switches like this one are stored as ints, 1 for on and 0 for off; the matching is/open
     * methods treat any non-zero value as on.
     */
    private int mIsMaxTraceOn;
    private int mRoiType;
    private int mShowType;
    private int mIsManualEnlargeOn;
    private int mEnlargeTempHigh;
    private int mEnlargeTempLow;
    private int mIsIsoOn;
    private int mIsoTempHigh;
    private int mIsoTempLow;
    private float mEmissivity;
    private int mIsAlarmOn;
    private int mAlarmTemp;
    private int mIsIrRefOn;
    private String mTaskFileName;
    private String mTaskFirstName;
    private String mTaskLastName;
    private long mTaskParentId;
    private long mTaskChildId;
    private int mIsTaskEnabled;
    private int mIsTaskGotoNextAuto;
    /**
     * Not persisted; load() resets it to true every time it runs.
     */
    private boolean mIsInVisibleAdjustingMode;
    private float mVisibleAlpha;
    private float mRefAlpha;
    private int mCaptureMode;
    private int mVisibleFlashMode;
    private String mServerAddr;
    private String mServerPort;
    private String mServerBasicURL;

    private int mIsRememberPwd;

    private String mCsrfToken;
    private String mLogId;

    /**
     * Stays null after load() until a cookie set has been stored, because the default passed to
     * getStringSet is null.
     */
    private HashSet<String> mCookiesSet;

    private UserInfo mUserInfo;

    private String mAppLocale;



    public LocalConfig() {
        load();
    }

    /**
     * Overwrites every persisted field with its stored value, or with the default given here for
     * keys never written, for example stream type 2, palette 2, emissivity 1.0, alarm temperature
     * 200 and alphas 0.8 and 0.3. Colorbar size is left untouched and the visible adjusting mode
     * is forced back to true.
     */
    public void load() {
        mStreamType = SharedPreferencesUtils.getInt(STREAM_TYPE, 2);
        mPaletteIndex = SharedPreferencesUtils.getInt(PALETTE_INDEX, 2);
        mIsMaxTraceOn = SharedPreferencesUtils.getInt(IS_MAX_TRACE_ON, 1);
        mRoiType = SharedPreferencesUtils.getInt(ROI_TYPE, 0);
        mShowType = SharedPreferencesUtils.getInt(SHOW_TYPE, 0);
        mIsManualEnlargeOn = SharedPreferencesUtils.getInt(IS_MANUAL_ENLARGE_ON, 0);
        mEnlargeTempHigh = SharedPreferencesUtils.getInt(MANUAL_ENLARGE_TEMP_HIGH, 0);
        mEnlargeTempLow = SharedPreferencesUtils.getInt(MANUAL_ENLARGE_TEMP_LOW, 0);
        mIsIsoOn = SharedPreferencesUtils.getInt(IS_ISO_ON, 0);
        mIsoTempHigh = SharedPreferencesUtils.getInt(ISO_TEMP_HIGH, 0);
        mIsoTempLow = SharedPreferencesUtils.getInt(ISO_TEMP_LOW, 0);
        mEmissivity = SharedPreferencesUtils.getFloat(IR_EMISSIVITY, 1.f);
        mIsAlarmOn = SharedPreferencesUtils.getInt(IS_ALARM_ON, 0);
        mAlarmTemp = SharedPreferencesUtils.getInt(ALARM_TEMP, 200);
        mIsIrRefOn = SharedPreferencesUtils.getInt(IS_IR_REF_ON, 0);
        mTaskFileName = SharedPreferencesUtils.getString(TASK_FILE_NAME, "");
        mTaskFirstName = SharedPreferencesUtils.getString(TASK_FIRST_NAME, "");
        mTaskLastName = SharedPreferencesUtils.getString(TASK_LAST_NAME, "");
        // -1 marks no task or subtask, the same value setTaskIds stores when an id is missing.
        mTaskParentId = SharedPreferencesUtils.getLong(TASK_PARENT_ID, -1);
        mTaskChildId = SharedPreferencesUtils.getLong(TASK_CHILD_ID, -1);
        mIsTaskEnabled = SharedPreferencesUtils.getInt(IS_TASK_ENABLED, 0);
        mIsTaskGotoNextAuto = SharedPreferencesUtils.getInt(IS_TASK_GOTO_NEXT_AUTO, 1);
        mVisibleAlpha = SharedPreferencesUtils.getFloat(VISIBLE_ALPHA, 0.8f);
        mRefAlpha = SharedPreferencesUtils.getFloat(REF_ALPHA, 0.3f);
        mIsInVisibleAdjustingMode = true;
        mCaptureMode = SharedPreferencesUtils.getInt(CAPTURE_MODE, 0);
        mVisibleFlashMode = SharedPreferencesUtils.getInt(VISIBLE_FLASH_MODE, 0);

        // User details come from UserInfo's own keys, not from the keys listed above.
        mUserInfo = UserInfo.load();

        mServerAddr = SharedPreferencesUtils.getString(SERVER_ADDR, "");
        mServerPort = SharedPreferencesUtils.getString(SERVER_PORT, "");

        mIsRememberPwd = SharedPreferencesUtils.getInt(IS_REMEMBER_PWD, 0);
        mServerBasicURL = SharedPreferencesUtils.getString(SERVER_BASIC_URL,"");
        mCookiesSet = SharedPreferencesUtils.getStringSet(COOKIESSET,null);
        mCsrfToken = SharedPreferencesUtils.getString(CSRFTOKEN,"");
        mLogId = SharedPreferencesUtils.getString(LOGID,"");
        mAppLocale = SharedPreferencesUtils.getString(APP_LOCALE,"");

    }

    public void setColorbarSize(int width, int height) {
        mColorbarWidth = width;
        mColorbarHeight = height;
    }

    public int getColorbarWidth() {
        return mColorbarWidth;
    }

    public int getColorbarHeight() {
        return mColorbarHeight;
    }

    public void setStreamType(int type) {
        mStreamType = type;
        SharedPreferencesUtils.putIntWithCommit(STREAM_TYPE, mStreamType);
    }

    /**
     * Unlike most getters this reads storage again on every call, so it returns the stored stream
     * type (default 2) even if the field was changed some other way.
     */
    public int getStreamType() {
        mStreamType = SharedPreferencesUtils.getInt(STREAM_TYPE, 2);
        return mStreamType;
    }

    public void setPaletteIndex(int index) {
        mPaletteIndex = index;
        SharedPreferencesUtils.putIntWithCommit(PALETTE_INDEX, mPaletteIndex);
    }

    public int getPaletteIndex() {
        return mPaletteIndex;
    }

    public boolean isMaxTraceOn() {
        return mIsMaxTraceOn != 0;
    }

    public void setMaxTraceOn(boolean on) {
        mIsMaxTraceOn = on?1:0;
        SharedPreferencesUtils.putIntWithCommit(IS_MAX_TRACE_ON, mIsMaxTraceOn);
    }

    public void setRoiType(int type) {
        mRoiType = type;
        SharedPreferencesUtils.putIntWithCommit(ROI_TYPE, mRoiType);
    }

    public int getRoiType() {
        return mRoiType;
    }

    public void setShowType(int type) {
        mShowType = type;
        SharedPreferencesUtils.putIntWithCommit(SHOW_TYPE, mShowType);
    }

    public int getShowType() {
        return mShowType;
    }

    public boolean isManualEnlargeOn() {
        return mIsManualEnlargeOn != 0;
    }

    /**
     * Manual enlarge and ISO exclude each other: switching this on forces ISO off, while switching
     * it off leaves ISO as it was. Both flags are staged and committed together, so the stored
     * pair always matches the fields.
     */
    public void openManualEnlarge(boolean on) {
        if(on) {
            mIsManualEnlargeOn = 1;
            mIsIsoOn = 0;
        } else {
            mIsManualEnlargeOn = 0;
        }
        SharedPreferencesUtils.putInt(IS_MANUAL_ENLARGE_ON, mIsManualEnlargeOn);
        SharedPreferencesUtils.putInt(IS_ISO_ON, mIsIsoOn);
        SharedPreferencesUtils.commit();
    }

    /**
     * Both bounds are committed in one step; no order is checked, so low may exceed high.
     * getEnlargeTemp returns them as {low, high}, the same order as the parameters.
     */
    public void setEnlargeTemp(int low, int high) {
        mEnlargeTempHigh = high;
        mEnlargeTempLow = low;
        SharedPreferencesUtils.putInt(MANUAL_ENLARGE_TEMP_HIGH, mEnlargeTempHigh);
        SharedPreferencesUtils.putInt(MANUAL_ENLARGE_TEMP_LOW, mEnlargeTempLow);
        SharedPreferencesUtils.commit();
    }

    public int[] getEnlargeTemp() {
        return new int[]{mEnlargeTempLow, mEnlargeTempHigh};
    }

    public boolean isIsoOn() {
        return mIsIsoOn != 0;
    }

    /**
     * Mirror of openManualEnlarge: turning ISO on clears manual enlarge, turning it off changes
     * nothing else, and both flags are written before the single commit.
     */
    public void openIso(boolean on) {
        if(on) {
            mIsIsoOn = 1;
            mIsManualEnlargeOn = 0;
        } else {
            mIsIsoOn = 0;
        }
        SharedPreferencesUtils.putInt(IS_MANUAL_ENLARGE_ON, mIsManualEnlargeOn);
        SharedPreferencesUtils.putInt(IS_ISO_ON, mIsIsoOn);
        SharedPreferencesUtils.commit();
    }

    /**
     * Stages low and high, then commits once; as with the enlarge range, no check is made that low
     * is below high.
     */
    public void setIsoTemp(int low, int high) {
        mIsoTempLow = low;
        mIsoTempHigh = high;
        SharedPreferencesUtils.putInt(ISO_TEMP_LOW, mIsoTempLow);
        SharedPreferencesUtils.putInt(ISO_TEMP_HIGH, mIsoTempHigh);
        SharedPreferencesUtils.commit();
    }

    public int[] getIsoTemp() {
        return new int[]{mIsoTempLow, mIsoTempHigh};
    }

    /**
     * The emissivity saved here is the value getFixParam returns and the value load() restores,
     * default 1.0.
     */
    public void SetCorrectionParam(float emissivity) {
        mEmissivity = emissivity;
        SharedPreferencesUtils.putFloatWithCommit(IR_EMISSIVITY, mEmissivity);
    }

    public float getFixParam() {
        return mEmissivity;
    }

    public void openAlarm(boolean on) {
        mIsAlarmOn = on?1:0;
        SharedPreferencesUtils.putIntWithCommit(IS_ALARM_ON, mIsAlarmOn);
    }

    public boolean isAlarmOn() {
        return mIsAlarmOn != 0;
    }

    public void setAlarmTemp(int temp) {
        mAlarmTemp = temp;
        SharedPreferencesUtils.putIntWithCommit(ALARM_TEMP, mAlarmTemp);
    }

    public int getAlarmTemp() {
        return mAlarmTemp;
    }

    public void openIrRef(boolean on) {
        mIsIrRefOn = on?1:0;
        SharedPreferencesUtils.putIntWithCommit(IS_IR_REF_ON, mIsIrRefOn);
    }

    public boolean isIrRefOn() {
        return mIsIrRefOn != 0;
    }

    public void setTaskFileName(String name) {
        mTaskFileName = name;
        SharedPreferencesUtils.putStringWithCommit(TASK_FILE_NAME, mTaskFileName);
    }

    public String getTaskFileName() {
        return mTaskFileName;
    }

    public void setTaskFirstName(String firstName) {
        mTaskFirstName = firstName;
        SharedPreferencesUtils.putStringWithCommit(TASK_FIRST_NAME, mTaskFirstName);
    }

    public String getTaskFirstName() {
        return mTaskFirstName;
    }

    /**
     * Joins the two stored names with a spaced dash, for example first A and last B give A - B.
     */
    public String getTaskName() {
        return getTaskFirstName() + " - " + getTaskLastName();
    }

    public void setTaskLastName(String lastName) {
        mTaskLastName = lastName;
        SharedPreferencesUtils.putStringWithCommit(TASK_LAST_NAME, mTaskLastName);
    }

    public String getTaskLastName() {
        return mTaskLastName;
    }

    /**
     * 任务的id，其中第一个为任务的id，第二个为子任务的id，如果一个id都没有，说明任务设置为无
     * @param ids
     */
    public void setTaskIds(long[] ids) {
        // Null or empty input clears both ids to -1; one id sets the parent and clears the child;
        // with two or more only the first two count, so {7, 9, 11} stores parent 7 and child 9.
        if(ids == null || ids.length == 0) {
            mTaskParentId = -1;
            mTaskChildId = -1;
        } else if(ids.length == 1){
            mTaskParentId = ids[0];
            mTaskChildId = -1;
        } else {
            mTaskParentId = ids[0];
            mTaskChildId = ids[1];
        }
        // Both ids are written every time, the second call committing, so a cleared child is saved
        // as -1 rather than left at its old value.
        SharedPreferencesUtils.putLong(TASK_PARENT_ID, mTaskParentId);
        SharedPreferencesUtils.putLongWithCommit(TASK_CHILD_ID, mTaskChildId);
    }

    /**
     * Returns a new array {parent, child}; -1 in either slot means that level is unset.
     */
    public long[] getTaskIds() {
        return new long[]{mTaskParentId, mTaskChildId};
    }

    public boolean isTaskEnabled() {
        return mIsTaskEnabled != 0;
    }

    public void setTaskEnabled(boolean bEnabled) {
        mIsTaskEnabled = bEnabled?1:0;
        SharedPreferencesUtils.putIntWithCommit(IS_TASK_ENABLED, mIsTaskEnabled);
    }

    public boolean isTaskGotoNextAuto() {
        return mIsTaskGotoNextAuto != 0;
    }

    public void setTaskGotoNextAuto(boolean bEnabled) {
        mIsTaskGotoNextAuto = bEnabled?1:0;
        SharedPreferencesUtils.putIntWithCommit(IS_TASK_GOTO_NEXT_AUTO, mIsTaskGotoNextAuto);
    }

    /**
     * The visible-window rectangles have no cached fields: each getter reads storage directly and
     * returns 0 for a side never saved.
     */
    public int getVisibleWindowLandscapeLeft() {
        return SharedPreferencesUtils.getInt(VISIBLE_WINDOW_LANDSCAPE_LEFT, 0);
    }

    public int getVisibleWindowLandscapeTop() {
        return SharedPreferencesUtils.getInt(VISIBLE_WINDOW_LANDSCAPE_TOP, 0);
    }

    public int getVisibleWindowLandscapeRight() {
        return SharedPreferencesUtils.getInt(VISIBLE_WINDOW_LANDSCAPE_RIGHT, 0);
    }

    public int getVisibleWindowLandscapeBottom() {
        return SharedPreferencesUtils.getInt(VISIBLE_WINDOW_LANDSCAPE_BOTTOM, 0);
    }

    public int getVisibleWindowPortraitLeft() {
        return SharedPreferencesUtils.getInt(VISIBLE_WINDOW_PORTRAIT_LEFT, 0);
    }

    public int getVisibleWindowPortraitTop() {
        return SharedPreferencesUtils.getInt(VISIBLE_WINDOW_PORTRAIT_TOP, 0);
    }

    public int getVisibleWindowPortraitRight() {
        return SharedPreferencesUtils.getInt(VISIBLE_WINDOW_PORTRAIT_RIGHT, 0);
    }

    public int getVisibleWindowPortraitBottom() {
        return SharedPreferencesUtils.getInt(VISIBLE_WINDOW_PORTRAIT_BOTTOM, 0);
    }

    /**
     * All four sides are staged and then committed in one step, so the rectangle is stored as a
     * whole.
     */
    public void setVisibleWindowLandscape(int left, int top, int right, int bottom) {
        SharedPreferencesUtils.putInt(VISIBLE_WINDOW_LANDSCAPE_LEFT, left);
        SharedPreferencesUtils.putInt(VISIBLE_WINDOW_LANDSCAPE_TOP, top);
        SharedPreferencesUtils.putInt(VISIBLE_WINDOW_LANDSCAPE_RIGHT, right);
        SharedPreferencesUtils.putInt(VISIBLE_WINDOW_LANDSCAPE_BOTTOM, bottom);
        SharedPreferencesUtils.commit();
    }

    /**
     * Same staging as the landscape rectangle, under the separate portrait keys.
     */
    public void setVisibleWindowPortrait(int left, int top, int right, int bottom) {
        SharedPreferencesUtils.putInt(VISIBLE_WINDOW_PORTRAIT_LEFT, left);
        SharedPreferencesUtils.putInt(VISIBLE_WINDOW_PORTRAIT_TOP, top);
        SharedPreferencesUtils.putInt(VISIBLE_WINDOW_PORTRAIT_RIGHT, right);
        SharedPreferencesUtils.putInt(VISIBLE_WINDOW_PORTRAIT_BOTTOM, bottom);
        SharedPreferencesUtils.commit();
    }

    /**
     * The field and storage both get the new alpha; getVisibleAlpha reads the field, which load()
     * fills with 0.8 when nothing was saved.
     */
    public void setVisibleAlpha(float alpha) {
        mVisibleAlpha = alpha;
        SharedPreferencesUtils.putFloatWithCommit(VISIBLE_ALPHA, alpha);
    }

    public float getVisibleAlpha() {
        return mVisibleAlpha;
    }

    public void setRefAlpha(float alpha) {
        mRefAlpha = alpha;
        SharedPreferencesUtils.putFloatWithCommit(REF_ALPHA, alpha);
    }

    public float getRefAlpha() {
        return mRefAlpha;
    }

    public boolean isInVisibleAdjustingMode() {
        return mIsInVisibleAdjustingMode;
    }

    /**
     * Changes memory only; the mode is never saved, and load() sets it back to true.
     */
    public void setVisibleAdjustingMode(boolean b) {
        mIsInVisibleAdjustingMode = b;
    }

    public void setCaptureMode(int mode) {
        mCaptureMode = mode;
        SharedPreferencesUtils.putIntWithCommit(CAPTURE_MODE, mode);
    }

    public int getCaptureMode() {
        return mCaptureMode;
    }

    public void setVisibleFlashMode(int mode) {
        mVisibleFlashMode = mode;
        SharedPreferencesUtils.putIntWithCommit(VISIBLE_FLASH_MODE, mode);
    }

    public int getVisibleFlashMode() {
        return mVisibleFlashMode;
    }

    /**
     * Reloads from storage on every call, so each call returns a new UserInfo; edits made to an
     * earlier instance show up only if that instance was saved.
     */
    public UserInfo getUserInfo() {
        mUserInfo = UserInfo.load();
        return mUserInfo;
    }

    /**
     * Stores address and port and derives mServerBasicURL from them; an empty address or port
     * leaves the URL empty and writes empty strings for both stored values.
     */
    public void setServerParameter(String addr, String port) {
        mServerAddr = addr;
        mServerPort = port;
        // Starts empty so the scheme prefix can be placed first and the address appended after it.
        mServerBasicURL = "";
        // if server addr or port is empty, meaning the app should not communicate with server.
        if(addr.equals("") || port.equals(""))
        {
            mServerBasicURL = "";
            SharedPreferencesUtils.putStringWithCommit(SERVER_ADDR, "");
            SharedPreferencesUtils.putStringWithCommit(SERVER_PORT, "");
        }
        else {

            // compose something like "http://192.168.1.100:8080" for mServerBasicURL
            // if addr does not start with http, prefix https for port 443 and http otherwise
            if (!mServerAddr.startsWith("http") && !mServerAddr.startsWith("https"))//如果地址和端口号以htpp开头，则不需要在mServerBasicURL中加入"http://"
            {
                // Port 443 picks the https scheme, any other port http; a port that is not a
                // number makes Integer.parseInt throw a NumberFormatException here.
                if(Integer.parseInt(mServerPort) == 443)
                {
                    mServerBasicURL = "https://" + mServerBasicURL;
                }
                else
                {
                    mServerBasicURL = "http://" + mServerBasicURL;
                }
            }

            // The address is appended as given, so an address that already carries a scheme keeps
            // it.
            mServerBasicURL = mServerBasicURL + mServerAddr;
            // Ports 80 and 443 stay implicit. Worked cases: address host with port 8080 gives the
            // http scheme, then host:8080; with port 443 it gives the https scheme and host alone;
            // an address already starting with https and port 8443 gets no prefix but still ends
            // in :8443.
            if(!mServerPort.isEmpty() && Integer.parseInt(mServerPort) != 80 && Integer.parseInt(mServerPort) != 443)//如果端口号不为80或443，则需要在mServerBasicURL中加入":"和端口号
            {
                mServerBasicURL = mServerBasicURL + ":" + mServerPort;
            }

            SharedPreferencesUtils.putStringWithCommit(SERVER_ADDR, mServerAddr);
            SharedPreferencesUtils.putStringWithCommit(SERVER_PORT, mServerPort);
        }
        // The derived URL is committed on both branches, so an empty URL is what gets stored when
        // address or port is empty.
        SharedPreferencesUtils.putStringWithCommit(SERVER_BASIC_URL,mServerBasicURL);
    }

    public String getServerBasicURL() {
        return mServerBasicURL;
    }

    /**
     * Saves the address alone; mServerBasicURL is not rebuilt, only setServerParameter derives it.
     */
    public void setServerAddr(String serverAddr) {
        mServerAddr = serverAddr;
        SharedPreferencesUtils.putStringWithCommit(SERVER_ADDR, serverAddr);
    }

    public String getServerAddr() {
        return mServerAddr;
    }

    /**
     * Saves the port alone, leaving mServerBasicURL as it was.
     */
    public void setServerPort(String serverPort) {
        mServerPort = serverPort;
        SharedPreferencesUtils.putStringWithCommit(SERVER_PORT, serverPort);
    }

    public String getServerPort() {
        return mServerPort;
    }


    public boolean isRememberPwd() {
        return mIsRememberPwd != 0;
    }

    public void setRememberPwd(boolean flag) {
        mIsRememberPwd = flag?1:0;
        SharedPreferencesUtils.putIntWithCommit(IS_REMEMBER_PWD, mIsRememberPwd);
    }

    /**
     * Holds the last csrftoken value found by setmCookiesSet, or the stored one read by load(),
     * empty if none.
     */
    public String getmCsrfToken() {
        return mCsrfToken;
    }

    /**
     * Holds the last logid value found by setmCookiesSet, or the stored one read by load().
     */
    public String getmLogId() {
        return mLogId;
    }

    /**
     * Stores the cookie set and extracts two tokens from it. A null or empty set returns at once
     * and leaves the previous cookies and tokens unchanged.
     */
    public void setmCookiesSet(HashSet<String> cookiesSet)
    {
        if(cookiesSet == null || cookiesSet.isEmpty())
            return;

        // The whole set is saved before parsing, so it is kept even when neither token is found in
        // it.
        SharedPreferencesUtils.putStringSetWithCommit(COOKIESSET,cookiesSet);//保存cookiesSet
        mCookiesSet = cookiesSet;

        String tempCookieKeyValue[];
        String tempCookieParts[];
        for(String s:cookiesSet)
        {
            // Only the part before the first "; " is taken as the name=value pair; for
            // csrftoken=abc; Path=/ that part is csrftoken=abc. The length guard skips entries
            // that yield no parts.
            tempCookieParts = s.split("; ");
            if(tempCookieParts.length < 1)
                continue;

            // The pair must split into exactly two pieces, so a cookie with an empty value, or a
            // value that itself contains =, is skipped.
            tempCookieKeyValue = tempCookieParts[0].split("=");
            if(tempCookieKeyValue.length != 2)
                continue;

            // Names other than csrftoken and logid are ignored. If several cookies share one of
            // these names, the one iterated last wins, and HashSet iteration order is not defined.
            if(tempCookieKeyValue[0].equals("csrftoken"))//保存csrftoken
            {
                mCsrfToken = tempCookieKeyValue[1];
                SharedPreferencesUtils.putStringWithCommit(CSRFTOKEN,tempCookieKeyValue[1]);
            }
            else if(tempCookieKeyValue[0].equals("logid"))//保存logid
            {
                mLogId = tempCookieKeyValue[1];
                SharedPreferencesUtils.putStringWithCommit(LOGID,tempCookieKeyValue[1]);
            }
        }
    }

    /**
     * Returns null when no cookie set has ever been stored.
     */
    public HashSet<String> getmCookiesSet() {
        return mCookiesSet;
    }

    /**
     * Reads storage again on each call, so the result matches what setmAppLocale last committed.
     */
    public String getmAppLocale() {
        mAppLocale = SharedPreferencesUtils.getString(APP_LOCALE, "");
        return mAppLocale;
    }

    public void setmAppLocale(String mAppLocale) {
        this.mAppLocale = mAppLocale;
        SharedPreferencesUtils.putStringWithCommit(APP_LOCALE, mAppLocale);
    }

}
