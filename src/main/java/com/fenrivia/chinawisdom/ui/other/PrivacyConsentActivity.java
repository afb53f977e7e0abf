/*
 * Consent screen that shows two fixed paragraphs and an agree/disagree pair of buttons. In the
 * second paragraph, the user-agreement and privacy-policy names become tappable blue links. Each
 * link opens DirectionActivity with its own title and web address. Agreeing stores consent in
 * PrivacyPolicyCache, then starts analytics on the application, opens MainActivity and finishes
 * this screen. Disagreeing only finishes this screen.
 */
package com.fenrivia.chinawisdom.ui.other;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.fenrivia.chinawisdom.MainActivity;
import com.fenrivia.chinawisdom.MainApplication;
import com.fenrivia.chinawisdom.R;
import com.fenrivia.chinawisdom.cache.PrivacyPolicyCache;
import com.fenrivia.chinawisdom.ui.base.BaseAppActivity;

/**
 * 这类是：隐私政策与用户协议
 */
public class PrivacyConsentActivity extends BaseAppActivity {

    // 用户协议链接 - 中国大陆地区
    private static final String USER_AGREEMENT_URL = "https://www.vendor.example/china/user_china.html";

    // 隐私政策链接 - 中国大陆地区
    private static final String PRIVACY_POLICY_URL = "https://www.vendor.example/china/privacy_china.html";

    // 用户协议链接 - 全球
    private static final String USER_AGREEMENT_URL_HW = "https://www.vendor.example/global/user_global.html";

    // 隐私政策链接 - 全球
    private static final String PRIVACY_POLICY_URL_HW = "https://www.vendor.example/global/privacy_global.html";

    @Override
    public boolean isInitTitle() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_privacy_consent;
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initView() {
        TextView tvContent1 = (TextView) findView(R.id.tv_privacy_content_1);
        TextView tvContent2 = (TextView) findView(R.id.tv_privacy_content_2);
        tvContent1.setText(R.string.privacy_content_1);
        // 设置第二个 TextView 为可点击的协议文字
        String privacyContent2 = getString(R.string.privacy_content_2);
        SpannableString spannableString = new SpannableString(privacyContent2);

        String userAgreement = getString(R.string.user_agreement);
        String privacyPolicy = getString(R.string.privacy_policy);

        // Both names must occur verbatim in privacy_content_2 for the current language. If one is
        // missing, indexOf gives -1 and setSpan rejects the range. Only the first occurrence is
        // linked. For example, a 6-character name found at index 10 spans 10 to 16.
        int userAgreementStart = privacyContent2.indexOf(userAgreement);
        int userAgreementEnd = userAgreementStart + userAgreement.length();

        int privacyPolicyStart = privacyContent2.indexOf(privacyPolicy);
        int privacyPolicyEnd = privacyPolicyStart + privacyPolicy.length();

        // A tap opens the agreement page in DirectionActivity and then records the click for
        // analytics.
        ClickableSpan userAgreementSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                String title = getString(R.string.user_agreement_title);
                DirectionActivity.startThisActivity(getActivity(), title, USER_AGREEMENT_URL);
                SensorsDataAutoTrackHelper.trackViewOnClick(widget);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);

                // The span paints its own link color and drops the default underline, so the link
                // text stands out from the rest of the paragraph.
                ds.setColor(Color.parseColor("#1D6FE9"));

                // 不带下划线
                ds.setUnderlineText(false);
            }
        };

        // Same behavior as the agreement span, but it opens the privacy-policy page with its
        // title.
        ClickableSpan privacyPolicySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                String title = getString(R.string.privacy_policy_title);
                DirectionActivity.startThisActivity(getActivity(), title, PRIVACY_POLICY_URL);
                SensorsDataAutoTrackHelper.trackViewOnClick(widget);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);

                ds.setColor(Color.parseColor("#1D6FE9"));

                // 不带下划线
                ds.setUnderlineText(false);
            }
        };

        // 设置《用户协议》链接
        spannableString.setSpan(
                userAgreementSpan,
                userAgreementStart,
                userAgreementEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        // 设置《隐私政策》链接
        spannableString.setSpan(
                privacyPolicySpan,
                privacyPolicyStart,
                privacyPolicyEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        tvContent2.setText(spannableString);
        // Without LinkMovementMethod the ClickableSpans never receive taps. The transparent
        // highlight hides the press background on the tapped link.
        tvContent2.setMovementMethod(LinkMovementMethod.getInstance());
        tvContent2.setHighlightColor(Color.TRANSPARENT);

        // 同意按钮
        findView(R.id.btn_agree, v -> {
            // 标记用户已同意隐私政策
            PrivacyPolicyCache.setPrivacyConsent(true);

            // 初始化神策SDK
            ((MainApplication) getApplication()).initializeSensorsDataAfterConsent();

            // 跳转到主页面
            MainActivity.startThisActivity(getActivity());
            // Finishing removes the consent screen, so Back from MainActivity does not return to
            // it.
            finish();
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        // 取消按钮
        findView(R.id.btn_disagree, v -> {
            // Declining closes the screen without writing any consent flag.
            finish();
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });
    }

    @Override
    protected void onCreateActivity() {
    }

    /**
     * Starts the screen with no extras; it needs no input data.
     */
    public static void startThisActivity(Activity activity) {
        activity.startActivity(new Intent(activity, PrivacyConsentActivity.class));
    }
}
