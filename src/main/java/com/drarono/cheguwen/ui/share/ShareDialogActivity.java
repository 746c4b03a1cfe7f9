/*
 * Shares a web link to WeChat, as a chat message or a moments post, or forwards to the SMS contact
 * picker, and closes itself after each action. createIntent packs a serial id and name, a URL and
 * a source code. onCreate uses the source (2, 6 or 9) to pick the share URL and whether SMS is
 * shown, and loadShareTemplate picks the matching cached template text. The link's thumbnail is
 * the user's avatar from the image loader's disk cache, or the launcher icon when that is
 * unavailable.
 */
package com.drarono.cheguwen.ui.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.feedss.lib.view.annotation.ViewId;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.base.SimpleBaseActivity;
import com.drarono.cheguwen.bean.RecommendBean;
import com.drarono.cheguwen.ui.account.UserManager;
import com.drarono.cheguwen.ui.contacts.RecommendContactActivity;
import com.drarono.cheguwen.utils.ImageUtils;
import com.drarono.cheguwen.utils.ToastUtils;

import java.io.File;
import java.util.List;

public class ShareDialogActivity extends SimpleBaseActivity implements View.OnClickListener {

    @ViewId(id = R.id.share_friendQueue)
    private LinearLayout shareQueueLayout;
    @ViewId(id = R.id.share_friend)
    private LinearLayout shareFriendLayout;
    @ViewId(id = R.id.share_sms)
    private LinearLayout shareSmsLayout;
    @ViewId(id = R.id.tv_share_cancle)
    private TextView cancelView;
    private IWXAPI wxApi;
    private String shareText;
    /**
     * Forwarded unchanged to the SMS contact picker.
     */
    private String serialId;
    private String serialName;
    /**
     * The "from" extra; it is 0 when absent, and 0 matches no case below.
     */
    private int source;
    /**
     * Held in a field, so a bitmap decoded once is reused if this instance shares again.
     */
    private Bitmap thumbnail;
    private String shareUrl;

    public static Intent createIntent(Context context, String serialId, String serialName,String url, int source) {
        Intent intent = new Intent(context, ShareDialogActivity.class);
        intent.putExtra("serial_name", serialName);
        intent.putExtra("serial_id", serialId);
        intent.putExtra("url", url);
        intent.putExtra("from", source);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(false);
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        source = getIntent().getIntExtra("from", 0);
        // Any source other than 2, 6 or 9 leaves shareUrl null and SMS visibility as the layout
        // sets it.
        switch (source) {
            case 2:
                shareUrl = getIntent().getStringExtra("url");
                // The SMS option is visible only for source 2.
                shareSmsLayout.setVisibility(View.VISIBLE);
                break;
            case 6:
                // For source 6, the URL comes from the cached template bean rather than the
                // intent.
                shareUrl = UserManager.getInstance().getRecommendTem().getWei_shop_share_url();
                shareSmsLayout.setVisibility(View.INVISIBLE);
                break;
            case 9:
                shareUrl = getIntent().getStringExtra("url");
                shareSmsLayout.setVisibility(View.INVISIBLE);
                break;
        }
        serialId = getIntent().getStringExtra("serial_id");
        serialName = getIntent().getStringExtra("serial_name");
        // Runs after source and serialName are read, because it switches on the one and
        // substitutes the other.
        loadShareTemplate();
        bindClickListeners();
    }

    void bindClickListeners() {
        cancelView.setOnClickListener(this);
        shareQueueLayout.setOnClickListener(this);
        shareFriendLayout.setOnClickListener(this);
        shareSmsLayout.setOnClickListener(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.pop_share_layout;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_friend:
                if (wxApi.isWXAppInstalled()) {
                    shareFriendLayout.setEnabled(false);
                    // For a chat, shareText goes in the description and the title is null.
                    shareToWeChat(1, shareUrl, null, shareText, shareFriendLayout);
                    finish();
                } else {
                    ToastUtils.showToast(getString(R.string.down_load_we_chat));
                }
                break;
            case R.id.share_friendQueue:
                if (wxApi.isWXAppInstalled()) {
                    shareQueueLayout.setEnabled(false);
                    // For moments, shareText goes in the title and the description is null.
                    shareToWeChat(2, shareUrl, shareText, null, shareQueueLayout);
                    finish();
                } else {
                    ToastUtils.showToast(getString(R.string.down_load_we_chat));
                }
                break;
            case R.id.share_sms:
                // The serial id and source are passed through to the contact picker.
                startActivity(RecommendContactActivity.newIntent(this, serialId, source));
                finish();
                break;
            case R.id.tv_share_cancle:
                finish();
                break;
        }
    }

    private void shareToWeChat(int sceneId, String url, String title, String desc, final View view) {
        WXWebpageObject webpageObj = new WXWebpageObject();
        webpageObj.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpageObj);
        msg.title = title;
        msg.description = desc;
        // use the cached avatar as thumbnail, falling back to the app icon
        try {
            // Any exception from the cache lookup or decoding is caught and printed, and the
            // launcher-icon fallback below covers it.
            File file = ImageLoader.getInstance().getDiskCache().get(UserManager.getInstance().getUserInfo().getHead_pic());
            String path = file.getAbsolutePath();
            if (!TextUtils.isEmpty(path)) {
                // decodeFile returns null for a file it cannot decode, which also leads to the
                // fallback.
                thumbnail = BitmapFactory.decodeFile(path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (thumbnail == null) {
            thumbnail = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        }
        msg.thumbData = ImageUtils.compressBitmap(thumbnail, true, 32);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        if (1 == sceneId) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        } else {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }
        // The button disabled in onClick is enabled again here, just before the request is sent.
        view.setEnabled(true);
        wxApi.sendReq(req);

    }

    private void loadShareTemplate() {
        List<RecommendBean> templates = UserManager.getInstance().getRecommendTem().getPromotion_template();
        // With an empty cache, shareText stays null; nothing is fetched here.
        if (!templates.isEmpty()) {
            switch (source) {
                case 2:
                    for (RecommendBean bean : templates) {
                        if ("appointment_template".equals(bean.getType())) {
                            if (!TextUtils.isEmpty(bean.getTemplate())) {
                                // For example, a template "Try @StyleName@" with serialName "X"
                                // becomes "Try X".
                                shareText = bean.getTemplate().replace("@StyleName@", serialName);
                                break;
                            }
                        }
                    }
                    break;
                case 6:
                    for (RecommendBean bean : templates) {
                        // Source 6 uses the first "wei_shop_template" entry with non-empty text.
                        if ("wei_shop_template".equals(bean.getType())) {
                            if (!TextUtils.isEmpty(bean.getTemplate())) {
                                shareText = bean.getTemplate();
                                break;
                            }
                        }
                    }
                    break;
                case 9:
                    for (RecommendBean bean : templates) {
                        // Source 9 uses the first "activity_share_template" entry with non-empty
                        // text.
                        if ("activity_share_template".equals(bean.getType())) {
                            if (!TextUtils.isEmpty(bean.getTemplate())) {
                                shareText = bean.getTemplate();
                                break;
                            }
                        }
                    }
                    break;
            }
        }
    }


}
