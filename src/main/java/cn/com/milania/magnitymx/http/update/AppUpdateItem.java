/*
 * Describes an available app release, as read from the update server's JSON: version code and
 * name, whether the upgrade is forced, the APK url, and release notes in two languages.
 */
package cn.com.milania.magnitymx.http.update;

/*
    sample
    {
	"verCode": 28,
	"verName": "1.2.8",
	"forceUpgrade": false,
	"apkUrl": "http://www.vendor.example/APPs/MAG-Mx-1.2.8.apk",
	"description": "更新说明",
	"descriptionEn": "What is new"
    }
*/
public class AppUpdateItem {

    /**
     * There is no constructor or setter, so these fields are filled only by a JSON reader that
     * sets them directly; a missing key keeps the Java default of 0, null or false.
     */
    private int verCode;
    private String verName;
    private boolean forceUpgrade;
    private String apkUrl;
    private String description;
    private String descriptionEn;

    public int getVerCode() {
        return verCode;
    }

    public String getVerName() {
        return verName;
    }

    public boolean isForceUpgrade() {
        return forceUpgrade;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getDescriptionEn() {
        return descriptionEn;
    }
}
