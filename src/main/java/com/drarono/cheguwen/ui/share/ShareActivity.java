/*
 * Lets a signed-in user share an invitation text to WeChat, as a chat message or a moments post,
 * or open the SMS contact picker. Each resume checks login: signed-in users get the content, click
 * listeners and share text, and others see the empty state from LoadingHelper. The share text
 * comes from promotion templates cached in UserManager, fetched from the server when the cache is
 * empty. Each WeChat tap disables its button and posts a delayed message, and the handler enables
 * the button again.
 */
package com.drarono.cheguwen.ui.share;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feedss.lib.view.annotation.ViewId;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.base.LoadingHelper;
import com.drarono.cheguwen.base.SimpleBaseActivity;
import com.drarono.cheguwen.bean.HttpErrorBean;
import com.drarono.cheguwen.bean.RecommendBean;
import com.drarono.cheguwen.bean.RecommendTemBean;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.ui.account.UserManager;
import com.drarono.cheguwen.ui.contacts.RecommendContactActivity;
import com.drarono.cheguwen.utils.ToastUtils;
import com.drarono.cheguwen.utils.http.NetworkRequester;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareActivity extends SimpleBaseActivity implements View.OnClickListener {

    @ViewId(id = R.id.lyt_header)
    private RelativeLayout headerLayout;
    @ViewId(id = R.id.tv_title)
    private TextView titleView;
    @ViewId(id = R.id.tv_yes)
    private TextView confirmView;
    @ViewId(id = R.id.share_friendQueue)
    private LinearLayout shareQueueLayout;
    @ViewId(id = R.id.share_friend)
    private LinearLayout shareFriendLayout;
    @ViewId(id = R.id.share_sms)
    private LinearLayout shareSmsLayout;
    @ViewId(id = R.id.lyt_share)
    private LinearLayout shareLayout;
    private IWXAPI wxApi;
    /**
     * Stays null until a "register_template" entry with non-empty text is found; while it is
     * empty, shareToWeChat sends nothing.
     */
    private String shareText;

    // re-enables a share button after its click was debounced
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.what carries the tapped button's view id; only the two WeChat buttons post
            // messages here.
            switch (msg.what) {
                case R.id.share_friend:
                    shareFriendLayout.setEnabled(true);
                    break;
                case R.id.share_friendQueue:
                    shareQueueLayout.setEnabled(true);
                    break;
            }
        }
    };

    private void setupHeader() {
        titleView.setText(R.string.recommend);
        confirmView.setVisibility(View.INVISIBLE);
        // A click anywhere on the header layout closes the screen.
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareActivity.this.finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touches outside the window do not close the activity.
        setFinishOnTouchOutside(false);
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        // Registration happens once in onCreate, before any tap can reach sendReq.
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        setupHeader();
        // presenter switches between content and empty states over shareLayout; onCreate always
        // precedes onResume, so it exists by the time onResume uses it.
        presenter = new LoadingHelper(this, shareLayout);
    }

    void bindClickListeners() {
        shareQueueLayout.setOnClickListener(this);
        shareFriendLayout.setOnClickListener(this);
        shareSmsLayout.setOnClickListener(this);
    }


    @Override
    public void onResume() {
        super.onResume();
        if (UserManager.getInstance().isLoggedIn()) {
            presenter.showContent();
            // Listeners are bound only when signed in, so the buttons do nothing in the empty
            // state; binding again on a later resume just replaces the same listener.
            bindClickListeners();
            // Running on every resume means an empty cache is fetched again on each return to this
            // screen.
            loadShareTemplate();
        } else {
            presenter.showEmpty();
        }
    }


    @Override
    public int getLayoutId() {
        return R.layout.activity_share;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_friend:
                if (wxApi.isWXAppInstalled()) {
                    shareFriendLayout.setEnabled(false);
                    shareToWeChat(1);
                } else {
                    ToastUtils.showToast(getString(R.string.down_load_we_chat));
                }
                // The re-enable message is posted whether or not WeChat is installed; 1000 ms
                // after a tap, the handler enables share_friend again.
                handler.sendEmptyMessageDelayed(R.id.share_friend, 1000);
                break;
            case R.id.share_friendQueue:
                if (wxApi.isWXAppInstalled()) {
                    shareQueueLayout.setEnabled(false);
                    shareToWeChat(2);
                } else {
                    ToastUtils.showToast(getString(R.string.down_load_we_chat));
                }
                handler.sendEmptyMessageDelayed(R.id.share_friendQueue, 1000);
                break;
            case R.id.share_sms:
                // The contact picker gets an empty serial id and the source value 119.
                startActivity(RecommendContactActivity.newIntent(this, "", 119));
                break;
        }
    }


    private void shareToWeChat(int sceneID) {
        if (!TextUtils.isEmpty(shareText)) {
            WXTextObject textObj = new WXTextObject();
            textObj.text = shareText;
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = textObj;
            msg.description = shareText;
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time in milliseconds serves as a per-request transaction tag.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            // Scene 1 (share_friend) goes to a chat session; any other value, such as the 2 from
            // share_friendQueue, goes to the timeline.
            if (1 == sceneID) {
                req.scene = SendMessageToWX.Req.WXSceneSession;
            } else {
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
            }
            wxApi.sendReq(req);
        }
    }

    private void loadShareTemplate() {
        List<RecommendBean> templates = UserManager.getInstance().getRecommendTem().getPromotion_template();
        // An empty cached list triggers a server fetch. The fetch stores the result and then runs
        // this method again when the reply holds templates.
        if (templates.isEmpty()) {
            requestShareTemplate();
        } else {
            for (RecommendBean bean : templates) {
                // The first "register_template" entry with non-empty text wins; the break ends the
                // loop, and entries of other types or with empty text are passed over.
                if ("register_template".equals(bean.getType())) {
                    if (!TextUtils.isEmpty(bean.getTemplate())) {
                        shareText = bean.getTemplate();
                        break;
                    }
                }
            }
        }
    }

    public void requestShareTemplate() {
        Map<String, String> params = new HashMap<>();
        params.put("service", "bitauto.serverconfig");
        params.put("user_id", UserManager.getInstance().getUserId());
        NetworkRequester request = new NetworkRequester(this);
        request.requestXml(RecommendTemBean.class, params, "2", new HttpErrorCallback<RecommendTemBean>() {
            // The error's message is shown, and shareText stays unchanged.
            @Override
            public void showHttpError(HttpErrorBean errorBean) {
                super.showHttpError(errorBean);
            }

            @Override
            public void onResponse(RecommendTemBean response, String message) {
                // The reply is cached even when it is empty, but this method runs again only for a
                // non-empty list, so an empty reply does not start another fetch.
                UserManager.getInstance().setRecommendTem(response);
                if (!response.getPromotion_template().isEmpty()) {
                    loadShareTemplate();
                }
            }
        });
    }

}
