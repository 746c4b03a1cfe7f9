/*
 * Shows one answer from a question thread with its replies, and lets the user post a reply through
 * a bottom popup with a keyboard or emoji panel. On create, the answer id comes from the launching
 * intent, the views are wired up, and loadData fetches the answer. The response fills a list
 * header with the author, time, text and images, and refills the adapter from the reply list it
 * carries. Sending a reply posts the popup text and, on success, calls loadData again, so the
 * header and replies are rebuilt from the server. A Handler switches the swipe-refresh spinner on
 * before each request and off when it answers or fails.
 */
package com.drarono.cheguwen.ui.price;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feedss.lib.BaseListAdapter;
import com.feedss.lib.util.DensityUtils;
import com.feedss.lib.view.annotation.ViewId;
import com.google.gson.reflect.TypeToken;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.umeng.analytics.MobclickAgent;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.base.SimpleBaseActivity;
import com.drarono.cheguwen.bean.HttpErrorBean;
import com.drarono.cheguwen.bean.TopicAnswer;
import com.drarono.cheguwen.bean.TopicReply;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.ui.account.UserManager;
import com.drarono.cheguwen.utils.ImageUtils;
import com.drarono.cheguwen.utils.KeyboardUtils;
import com.drarono.cheguwen.utils.ToastUtils;
import com.drarono.cheguwen.utils.http.NetworkRequester;
import com.drarono.cheguwen.view.emojimaster.EmojiPanelLayout;
import com.drarono.cheguwen.view.emojimaster.EmojiconOfficeTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnswerDetailActivity extends SimpleBaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    @ViewId(R.id.loadmore_lv)
    protected ListView listView;
    @ViewId(R.id.swipe_view)
    protected SwipeRefreshLayout swipeRefreshLayout;

    @ViewId(R.id.lyt_header)
    private RelativeLayout headerLayout;
    private TextView titleText;
    @ViewId(R.id.lyl_rl)
    private RelativeLayout rootLayout;
    private View headerView;

    private ImageView userHeadImage;
    private TextView userNameText;
    private TextView createTimeText;
    private TextView contentText;
    private LinearLayout picContainer;
    private View popupView;
    private RelativeLayout cameraButton;
    private RelativeLayout replySendButton;
    private EmojiconEditText emojiEditText;
    private EmojiPanelLayout emojiPanel;
    private TextView charButton;
    private TextView emojiButton;
    /**
     * Raw list swapped wholesale by showAnswer with the reply list of each response; the adapter
     * copies from it after every load, so it is not the adapter's live backing store.
     */
    protected List replies = new ArrayList();
    @ViewId(R.id.tv_reply_new)
    private TextView replyNewText;
    @ViewId(R.id.lyt_reply)
    private LinearLayout replyLayout;

    private LayoutInflater inflater;
    private InputMethodManager inputMethodManager;
    private PopupWindow replyPopup;
    private BaseListAdapter adapter;
    /**
     * Filled once from the "answer_id" extra; 0 when the extra is absent, and sent as a string in
     * every list request.
     */
    private int answerId;
    /**
     * Last parsed response; sendReply reads the ask and answer ids from it, so it must be non-null
     * before a reply is sent.
     */
    private TopicAnswer answer;
    // 10000 starts the refresh indicator, 10001 stops it
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 10000:
                    swipeRefreshLayout.setRefreshing(true);
                    break;
                case 10001:
                    swipeRefreshLayout.setRefreshing(false);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the extra written by createIntent; the key strings must match.
        answerId = getIntent().getIntExtra("answer_id", 0);
        init();
        loadData();
    }

    public static Intent createIntent(Context context,int answerId){
        Intent intent = new Intent(context,AnswerDetailActivity.class);
        intent.putExtra("answer_id",answerId);
        return intent;
    }

    void init() {
        initViews();
        initListeners();
    }

    void initViews() {

        // The header comes from a different layout than getLayoutId, and is added with
        // isSelectable false, so tapping it fires no item click and list positions seen by the
        // click listener still map to replies through the header-wrapping adapter.
        headerView = ((LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_answer_detail, null);
        adapter = new ReplyAdapter(this, replies);
        // Added before setAdapter, so the ListView wraps the adapter together with the header.
        listView.addHeaderView(headerView, null, false);

        listView.setAdapter(adapter);

        swipeRefreshLayout.setColorSchemeResources(R.color.app_bg);

        inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        replyNewText.setHint(getString(R.string.send_comment));
        replyLayout.setOnClickListener(this);

        userHeadImage = (ImageView) headerView.findViewById(R.id.iv_user_head);
        userNameText = (TextView) headerView.findViewById(R.id.tv_user_name);
        createTimeText = (TextView) headerView.findViewById(R.id.tv_create_data);
        contentText = (EmojiconOfficeTextView) headerView.findViewById(R.id.tv_topic_content);
        picContainer = (LinearLayout) headerView.findViewById(R.id.reply_mul_pic);
        headerView.setVisibility(View.GONE);//默认隐藏,请求完毕以后再显示

    }

    void initListeners() {
        headerLayout.setOnClickListener(this);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Tapping a reply opens the popup prefilled with "@" plus that reply's user and a space,
        // and moves the cursor to the end so typing continues after the mention. The popup must be
        // shown first, because showReplyPopup builds emojiEditText.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TopicReply reply = (TopicReply)(parent.getAdapter().getItem(position));
                showReplyPopup();
                // Example: a reply by "lee" gives "@lee ", five characters, still below the seven
                // needed before the send button acts.
                emojiEditText.setText("@"+reply.getReply_user()+" ");
                CharSequence text = emojiEditText.getText();
                if (text instanceof Spannable) {
                    Spannable spanText = (Spannable) text;
                    Selection.setSelection(spanText, text.length());
                }
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.answerdetail_activity;
    }

    @Override
    public void onRefresh() {
        loadData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lyt_reply:
                showReplyPopup();
                MobclickAgent.onEvent(this, "q&a_reply");
                break;
            case R.id.lyt_header:
                finish();
                KeyboardUtils.hideKeyboard(this);
                break;
            case R.id.reply_send:
                // Seven characters is the minimum reply length; the TextWatcher in initReplyPopup
                // colors the send label with the same threshold. Shorter text is ignored silently
                // and the popup stays open.
                if (emojiEditText.getText().length() >= 7) {
                    // sendReply reads the text before dismiss runs, since the dismiss listener
                    // clears the edit text; swapping these two calls would post an empty reply.
                    sendReply();
                    replyPopup.dismiss();
                    inputMethodManager.hideSoftInputFromWindow(emojiEditText.getWindowToken(), 0);
                    MobclickAgent.onEvent(this,"q&a_send");
                }
                break;
            case R.id.emoji_EditText:
                showKeyboard();
                break;
            case R.id.tv_char:
                showKeyboard();
                break;
            case R.id.tv_emoji:
                showEmojiPanel();
                break;
        }
    }

    /**
     * Shared by the first load, swipe refresh and a successful reply. On success the header is
     * redrawn and the adapter is cleared and refilled from replies; on error only the spinner is
     * stopped and the old content stays.
     */
    protected void loadData() {
        handler.sendEmptyMessage(10000);
        new NetworkRequester(this).requestXml(getResponseClass(), buildRequestParams(), "1", new HttpErrorCallback<TopicAnswer>() {
            @Override
            public void onResponse(TopicAnswer topicAnswer, String msg) {
                showAnswer(topicAnswer);
                // Runs even when showAnswer returned early on a null answer, in which case the
                // adapter is refilled with the previous reply list.
                getAdapter().clearItems();
                getAdapter().addItems(replies);
                getAdapter().notifyDataSetChanged();
                handler.sendEmptyMessage(10001);
            }

            @Override
            public void showHttpError(HttpErrorBean error) {
                super.showHttpError(error);
                handler.sendEmptyMessage(10001);
            }
        });
    }

    /**
     * getAdapter, buildRequestParams and getResponseClass are protected hooks that loadData calls,
     * so a subclass can swap the adapter, the request parameters or the parsed type.
     */
    protected BaseListAdapter getAdapter() {
        return adapter;
    }

    protected Map buildRequestParams() {
        HashMap map = new HashMap();
        map.put("service", "bitauto.ask.replylist");
        map.put("user_id", UserManager.getInstance().getUserId());
        map.put("answer_id", answerId + "");
        return map;
    }

    protected Class getResponseClass() {
        return TopicAnswer.class;
    }

    /**
     * Fills the header from the response and only then makes the header and the reply bar visible,
     * so they stay hidden until a non-null answer arrives. Any exception inside is printed and
     * swallowed, which leaves the remaining fields, visibility and replies as they were before.
     */
    protected void showAnswer(TopicAnswer topicAnswer) {
        answer = topicAnswer;
        if(answer == null)
            return;
        try {
            ImageUtils.display(topicAnswer.getUser_avatar(), userHeadImage, ImageUtils.defaultHeadOptions);
            // An empty user name and an empty create time both fall back to the same string
            // resource.
            if (TextUtils.isEmpty(topicAnswer.getUser_name())) {
                userNameText.setText(getString(R.string.topic_user_name_isempty));
            } else {
                userNameText.setText(topicAnswer.getUser_name());
            }
            if (TextUtils.isEmpty(topicAnswer.getAnswer_create_time())) {
                createTimeText.setText(getString(R.string.topic_user_name_isempty));
            } else {
                createTimeText.setText(topicAnswer.getAnswer_create_time());
            }
            if (TextUtils.isEmpty(topicAnswer.getFull_content())) {
                contentText.setText("");
            } else {
                contentText.setText(topicAnswer.getFull_content());
            }
            // Cleared first so a refresh doesn't stack images from the previous load.
            picContainer.removeAllViews();
            if(!TextUtils.isEmpty(topicAnswer.getAnswer_img())) {
                // Image URLs arrive as one comma-separated string; "a.jpg,b.jpg" yields two
                // ImageViews, each with 10dp padding on every side. String.split drops trailing
                // empty pieces, so "a.jpg," gives a single image.
                String[] images = topicAnswer.getAnswer_img().split(",");
                int length = images.length;
                // Loop index runs 1..length and reads images[i - 1], covering indexes 0..length-1.
                for (int i = 1; i <= length; ++i) {
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    ImageView imageView = new ImageView(this);
                    int padding = DensityUtils.dp2px(this, 10.0F);
                    imageView.setPadding(padding, padding, padding, padding);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    picContainer.addView(imageView, layoutParams);
                    ImageUtils.display(images[i - 1], imageView, ImageUtils.transparentImageOptions);
                }
            }
            headerView.setVisibility(View.VISIBLE);
            replyLayout.setVisibility(View.VISIBLE);
            replies = topicAnswer.getReply_list();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on every showReplyPopup, so each opening builds a new popup, new child views and a new
     * TextWatcher; the fields for the edit text, emoji panel and buttons always point at the
     * newest popup.
     */
    void initReplyPopup() {
        popupView = inflater.inflate(R.layout.pop_reply, null);
        // focusable true lets the edit text in the popup receive keyboard input.
        replyPopup = new PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT, true);
        // A background drawable is set so the popup can be dismissed by touching outside it or
        // pressing back.
        replyPopup.setBackgroundDrawable(new BitmapDrawable());
        replyPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                replyPopup = null;
                emojiEditText.setText("");
            }
        });
        cameraButton = (RelativeLayout) popupView.findViewById(R.id.reply_camera);
        replySendButton = (RelativeLayout) popupView.findViewById(R.id.reply_send);
        emojiEditText = (EmojiconEditText) popupView.findViewById(R.id.emoji_EditText);
        emojiPanel = (EmojiPanelLayout) popupView.findViewById(R.id.emoji_panel);
        charButton = (TextView) popupView.findViewById(R.id.tv_char);
        emojiButton = (TextView) popupView.findViewById(R.id.tv_emoji);
        titleText = (TextView) popupView.findViewById(R.id.tv_title);
        titleText.setText(getString(R.string.reply));
        final TextView replySendText = (TextView) popupView.findViewById(R.id.tv_reply_send);
        // The camera entry is hidden and the reply always sends an empty image field.
        cameraButton.setVisibility(View.GONE);
        replySendButton.setOnClickListener(this);
        charButton.setOnClickListener(this);
        emojiButton.setOnClickListener(this);
        emojiEditText.setOnClickListener(this);
        emojiEditText.setText("");
        // Backspace and emoji taps from the panel are routed into the edit text, so emoji are
        // inserted at the cursor like typed characters.
        emojiPanel.setOnEmojiconBackspaceClickedListener(new EmojiconsFragment.OnEmojiconBackspaceClickedListener() {
            public void onEmojiconBackspaceClicked(View view) {
                EmojiconsFragment.backspace(emojiEditText);
            }
        });
        emojiPanel.setOnEmojiconClickedListener(new EmojiconGridFragment.OnEmojiconClickedListener() {
            public void onEmojiconClicked(Emojicon emojicon) {
                EmojiconsFragment.input(emojiEditText, emojicon);
            }
        });

        emojiEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Example: at six characters the send label uses city_select_color; at the seventh
                // it switches to reply_send_color, matching the check in onClick.
                if (emojiEditText.getText().length() >= 7) {
                    replySendText.setTextColor(getResources().getColor(R.color.reply_send_color));
                } else if (emojiEditText.getText().length() < 7) {
                    replySendText.setTextColor(getResources().getColor(R.color.city_select_color));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }


    /**
     * Builds a fresh popup, anchors it to the bottom of the root layout, then asks for the soft
     * keyboard and hides the emoji panel.
     */
    void showReplyPopup() {
        initReplyPopup();
        replyPopup.showAtLocation(rootLayout, Gravity.BOTTOM, 0, 0);
        showKeyboard();
        // An extra toggle is issued when the input method reports active, as a second attempt to
        // raise the keyboard right after the popup appears.
        if (inputMethodManager.isActive()) {
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * The keyboard and the emoji panel are alternatives: showing one hides the other, here and in
     * showEmojiPanel.
     */
    private void showKeyboard() {
        inputMethodManager.showSoftInput(emojiEditText, 0);
        emojiPanel.setVisibility(View.GONE);
    }


    private void showEmojiPanel() {
        inputMethodManager.hideSoftInputFromWindow(emojiEditText.getWindowToken(), 0);
        emojiPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Posts the reply tied to the ask and answer ids of the last loaded answer and to the
     * logged-in user and city from UserManager. On success it reloads the whole answer, so the new
     * reply appears after the server returns it.
     */
    private void sendReply() {
        HashMap map = new HashMap();
        map.put("service", "bitauto.ask.addreply");
        map.put("ask_id", answer.getAsk_id());
        map.put("drarono_user_id", UserManager.getInstance().getUserInfo().getDrarono_user_id());
        map.put("city_id", UserManager.getInstance().getUserInfo().getCity_id());
        map.put("answer_id", answer.getAnswer_id());
        // The image parameter is always sent empty, because the camera button is hidden.
        map.put("image", "");
        map.put("content", emojiEditText.getText().toString());
        new NetworkRequester(this, 6).requestJson(new TypeToken<Map>(){}, map, "1", new HttpErrorCallback<Map>() {
            @Override
            public void onResponse(Map t, String msg) {
                loadData();
                ToastUtils.showToast(getString(R.string.reply_success));
            }

        });
    }

    /**
     * Binds each TopicReply to a row of answer_detail_item. The list it is given at construction
     * is replaced on each load through clearItems and addItems.
     */
    public class ReplyAdapter extends BaseListAdapter<TopicReply> {

        public ReplyAdapter(Context context, List<TopicReply> list) {
            super(context, list);
        }

        @Override
        public int getLayoutId(int viewType) {
            return R.layout.answer_detail_item;
        }

        @Override
        public View bindView(int position, View convertView, BaseListAdapter.ViewHolder holder) {
            TextView userName = (TextView) holder.findView(R.id.tv_quote_user_name);
            EmojiconOfficeTextView reply = (EmojiconOfficeTextView) holder.findView(R.id.tv_quote_topic);
            TextView replyTime = (TextView) holder.findView(R.id.answer_time);
            TopicReply topicReply = getItem(position);
            if (TextUtils.isEmpty(topicReply.getReply_user())) {
                userName.setText(getString(R.string.topic_user_name_isempty));
            } else {
                userName.setText(topicReply.getReply_user());
            }

            if (TextUtils.isEmpty(topicReply.getReply_full_content())) {
                reply.setText("");
            } else {
                reply.setText(topicReply.getReply_full_content());
            }

            if (TextUtils.isEmpty(topicReply.getReply_create_time())) {
                replyTime.setText(getString(R.string.topic_user_name_isempty));
            } else {
                replyTime.setText(topicReply.getReply_create_time());
            }

            return convertView;
        }
    }
}
