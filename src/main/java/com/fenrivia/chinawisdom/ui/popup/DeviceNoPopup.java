/*
 * Popup for a device that is not connected, offering two close controls and a contact action. The
 * email button is wired but hidden, and the customer-service button is shown. Tapping the
 * customer-service button opens a customer-service chat through the WeChat open SDK, but only when
 * the installed WeChat reports a high enough API level. Otherwise only the click is tracked.
 */
package com.fenrivia.chinawisdom.ui.popup;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.syvivel.common.base.popup.BasePopup;
import com.syvivel.common.utils.StrUtils;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.fenrivia.chinawisdom.R;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 设备未连接弹窗
 */
public class DeviceNoPopup extends BasePopup {
    public DeviceNoPopup(Activity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_device_no;
    }

    @Override
    protected void initView() {
        //关闭按钮
        findView(R.id.tv_close, v -> {
            // Both close controls fade the popup out the same way.
            dismissForAlpha();
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });
        findView(R.id.iv_close, v -> {
            dismissForAlpha();
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        TextView btnEmail = (TextView) findView(R.id.btn_email, v -> {
            sendEmail("support@vendor.example");
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });
        TextView btnKefu = (TextView) findView(R.id.btn_kefu, v -> {
            IWXAPI api = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WECHAT_APP_ID");
            // Below this level no request is sent and no message is shown, so the tap appears to
            // do nothing.
            if (api.getWXAppSupportAPI() >= 671090490) {
                WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
                req.corpId = "YOUR_CORP_ID";//企业ID
                req.url = "https://work.weixin.qq.com/kfid/YOUR_KF_ID";//客服URL
                api.sendReq(req);//跳转到微信
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });
        // The email handler stays attached, but the hidden button cannot be tapped, so only the
        // customer-service path is reachable.
        btnEmail.setVisibility(View.GONE);
        btnKefu.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Builds a mailto ACTION_SENDTO with an empty subject and body, wrapped in a chooser. Any
     * exception, such as no app to handle it, is printed and turned into a short toast.
     */
    private void sendEmail(String email) {
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            String uriString = "mailto:" + email;
            intent.setData(Uri.parse(uriString));
            intent.putExtra(Intent.EXTRA_SUBJECT, "");
            intent.putExtra(Intent.EXTRA_TEXT, "");
            intent = Intent.createChooser(intent, null);
            getActivity().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), StrUtils.get(R.string.email_error), Toast.LENGTH_SHORT).show();
        }
    }
}
