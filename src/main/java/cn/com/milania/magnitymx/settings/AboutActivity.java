/*
 * Fills an about screen made of caption/value rows, where each row view holds an id_text1 caption
 * and an id_text2 value that are looked up inside that row. The product type comes from a
 * camera-type intent extra, the software version from this app's package info, and the rights,
 * phone and website rows from fixed resources or literals. Three switches on the same fixed
 * literal pick the "mag" branch for product type, hardware row and row visibility. A "more info"
 * view, when clicked, reveals the company rows through setCompanyRelatedVisible and then hides
 * itself.
 */
package cn.com.milania.magnitymx.settings;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import cn.com.milania.magnitymx.C;
import cn.com.milania.magnitymx.R;

public class AboutActivity extends AppCompatActivity {

    /**
     * Caption/value views for each row; the two cooperated pairs are assigned only in the "skld"
     * branch, so they stay null on the "mag" path.
     */
    private TextView tvProductTypeCaption_;
    private TextView tvProductType_;
    private TextView tvSWVersionCaption_;
    private TextView tvSWVersion_;
    private TextView tvHWVersionCaption_;
    private TextView tvHWVersion_;
    private TextView tvRightCaption_;
    private TextView tvRight_;
    private TextView tvMagPhoneCaption_;
    private TextView tvMagPhone_;
    private TextView tvCompanyCaption_;
    private TextView tvCompany_;
    private TextView tvCooperatedCaption_;
    private TextView tvCooperated_;
    private TextView tvCooperatedPhoneCaption_;
    private TextView tvCooperatedPhone_;

    /**
     * Package info for this app, or null when the lookup fails; only the software version row
     * reads it.
     */
    private PackageInfo packInfo_;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.about);

        /* Get App Information */
        PackageManager packageManager = getPackageManager();
        try {
            // Flag 0 asks for no optional sections; versionName is part of the basic info, so
            // nothing more is needed.
            packInfo_ = packageManager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ignored) {
            // With null here, the software version row below keeps whatever text the layout gives
            // it.
            packInfo_ = null;
        }

        /* ProductType */
        View itemView = findViewById(R.id.id_productType);

        tvProductTypeCaption_ = itemView.findViewById(R.id.id_text1);
        tvProductTypeCaption_.setText(R.string.productType);

        tvProductType_ = itemView.findViewById(R.id.id_text2);
        tvProductType_.setText(R.string.app_name);

        /* Company type is fixed at build time */
        switch ("mag"){
            // Taken because the switch value is the literal "mag"; the default is the camera_type
            // string resource, replaced only when the intent carries the extra.
            case "mag":
                {
                    Intent intent = getIntent();
                    String cameraType = getResources().getString(R.string.camera_type);
                    if (intent != null){
                        // The extra is keyed by the class name of C.CameraType; a missing intent
                        // or missing extra leaves the resource default.
                        String magCameraType = intent.getStringExtra(C.CameraType.class.getName());
                        if (magCameraType != null){
                            switch (magCameraType) {
                                // Listed names get a "MAG" prefix, so "C1Pro" shows as "MAGC1Pro";
                                // any other non-null value, such as "X9", is shown unchanged.
                                case "C1":
                                case "C1Pro":
                                case "C1ProLt":
                                case "160Core":
                                case "Mx":
                                case "M6":
                                case "M3Pro":
                                case "M3":
                                    cameraType = "MAG" + magCameraType;
                                    break;
                                default:
                                    cameraType = magCameraType;
                            }
                        }
                    }
                    tvProductType_.setText(cameraType);
                }
                break;
            case "zhongxing":
                tvProductType_.setText(R.string.app_name_zhongxing);
                break;
            case "skld":
                tvProductType_.setText(R.string.app_name_skld);
                break;
            case "hidelogo":
                break;
        }

        /* SWVersion */
        itemView = findViewById(R.id.id_swVersion);

        tvSWVersionCaption_ = itemView.findViewById(R.id.id_text1);
        tvSWVersionCaption_.setText(R.string.swVersion);

        tvSWVersion_ = itemView.findViewById(R.id.id_text2);
        if (packInfo_ != null) {
            tvSWVersion_.setText(packInfo_.versionName);
        }

        /* HWVersion */
        itemView = findViewById(R.id.id_hwVersion);

        tvHWVersionCaption_ = itemView.findViewById(R.id.id_text1);
        tvHWVersion_ = itemView.findViewById(R.id.id_text2);

        switch ("mag") {
            case "mag":
                tvHWVersionCaption_.setText(R.string.hwVersion);
                // On this branch the hardware row keeps its caption but shows an empty value.
                tvHWVersion_.setText("");
                break;
            case "zhongxing":
                break;
            case "skld":
                tvHWVersionCaption_.setText(R.string.manufacture);
                tvHWVersion_.setText(R.string.juge);
                break;
            case "hidelogo":
                break;
        }

        /* Right */
        itemView = findViewById(R.id.id_right);

        tvRightCaption_ = itemView.findViewById(R.id.id_text1);
        tvRightCaption_.setText(R.string.right);

        tvRight_ = itemView.findViewById(R.id.id_text2);
        tvRight_.setText(R.string.juge);

        /* MagPhone */
        itemView = findViewById(R.id.id_magPhone);

        tvMagPhoneCaption_ = itemView.findViewById(R.id.id_text1);
        tvMagPhoneCaption_.setText(R.string.magPhone);

        tvMagPhone_ = itemView.findViewById(R.id.id_text2);
        tvMagPhone_.setText("400-555-0100");

        /* Company */
        itemView = findViewById(R.id.id_company);

        tvCompanyCaption_ = itemView.findViewById(R.id.id_text1);
        tvCompanyCaption_.setText(R.string.company);

        tvCompany_ = itemView.findViewById(R.id.id_text2);
        // The link mask has to be set before setText, because linkification is applied when the
        // text is set; the movement method then makes taps on the link work.
        tvCompany_.setAutoLinkMask(Linkify.ALL);
        tvCompany_.setText("http://www.company.example");
        tvCompany_.setMovementMethod(LinkMovementMethod.getInstance());

        switch ("mag") {
            case "mag":
                // Hides only the spacer and cooperated rows; phone, company, rights and barcode
                // rows stay as the layout has them, and id_moreInfo keeps its layout visibility.
                findViewById(R.id.id_space).setVisibility(View.GONE);
                findViewById(R.id.id_cooperated).setVisibility(View.GONE);
                findViewById(R.id.id_cooperatedPhone).setVisibility(View.GONE);
                break;
            case "zhongxing":
                setCompanyRelatedVisible(false);
                findViewById(R.id.id_moreInfo).setVisibility(View.GONE);
                break;
            case "skld":
                itemView = findViewById(R.id.id_cooperated);
                tvCooperatedCaption_ = itemView.findViewById(R.id.id_text1);
                tvCooperatedCaption_.setText(R.string.cooperated);
                tvCooperated_ = itemView.findViewById(R.id.id_text2);
                tvCooperated_.setText(R.string.skld);

                itemView = findViewById(R.id.id_cooperatedPhone);
                tvCooperatedPhoneCaption_ = itemView.findViewById(R.id.id_text1);
                tvCooperatedPhoneCaption_.setText(R.string.cooperatedPhone);
                tvCooperatedPhone_ = itemView.findViewById(R.id.id_text2);
                tvCooperatedPhone_.setText("0100-55500100");

                findViewById(R.id.id_barcode).setVisibility(View.GONE);
                findViewById(R.id.id_barcode_tip).setVisibility(View.GONE);
                break;
            case "hidelogo":
                setCompanyRelatedVisible(false);
                findViewById(R.id.id_moreInfo).setVisibility(View.VISIBLE);
                break;
        }

        // A click reveals every company-related row, including the cooperated rows that the "mag"
        // branch left without text, then removes the button so it is used once.
        findViewById(R.id.id_moreInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCompanyRelatedVisible(true);
                findViewById(R.id.id_moreInfo).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Switches the company-related rows together; GONE also frees their layout space. id_moreInfo
     * is not touched here, so each caller sets it separately. The boxed Boolean would throw on
     * unboxing if null were passed.
     */
    private void setCompanyRelatedVisible(Boolean isShow) {
        int visibility = isShow ? View.VISIBLE : View.GONE;
        findViewById(R.id.id_magPhone).setVisibility(visibility);
        findViewById(R.id.id_company).setVisibility(visibility);
        findViewById(R.id.id_right).setVisibility(visibility);
        findViewById(R.id.id_space).setVisibility(visibility);
        findViewById(R.id.id_cooperated).setVisibility(visibility);
        findViewById(R.id.id_cooperatedPhone).setVisibility(visibility);
        findViewById(R.id.id_barcode).setVisibility(visibility);
        findViewById(R.id.id_barcode_tip).setVisibility(visibility);
    }

    /**
     * The Up arrow acts like Back, and the call still falls through to the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
