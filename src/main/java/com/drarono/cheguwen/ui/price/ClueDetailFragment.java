/*
 * Shows one question thread: a header with the asker's details, pictures and a follow toggle above
 * a paged list of answers, plus a bottom popup for writing a reply with emoji and at most one
 * picture. The TopicList passed in the activity intent supplies the ask id and source type that
 * every request uses. getRequestParams builds the detail query, onDataLoaded fills the header and
 * sets dataList from its result, and onLoadMore appends later pages through the adapter. A reply
 * goes through showReplyPopup, then the picture dialog and onActivityResult to compress a chosen
 * image into cameraImageFile, then on send either uploadImage followed by sendReply or sendReply
 * alone. Draft text, the chosen image path and the uploaded name live in fields, so reopening the
 * popup restores them, and a successful reply clears them and reloads the thread.
 */
package com.drarono.cheguwen.ui.price;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feedss.lib.CommonAdapter;
import com.feedss.lib.util.DensityUtils;
import com.google.gson.reflect.TypeToken;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.umeng.analytics.MobclickAgent;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.bean.HttpErrorBean;
import com.drarono.cheguwen.bean.TopicAnswer;
import com.drarono.cheguwen.bean.TopicList;
import com.drarono.cheguwen.bean.TopicReply;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.ui.account.UserManager;
import com.drarono.cheguwen.utils.ImageUtils;
import com.drarono.cheguwen.utils.KeyboardUtils;
import com.drarono.cheguwen.utils.NetworkUtils;
import com.drarono.cheguwen.utils.ToastUtils;
import com.drarono.cheguwen.utils.http.NetworkRequester;
import com.drarono.cheguwen.view.emojimaster.EmojiPanelLayout;
import com.drarono.cheguwen.view.emojimaster.EmojiconOfficeTextView;
import com.drarono.cheguwen.view.widget.DeletableImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uses TopicList as the base list's model and listens to clicks itself, so the reply bar, every
 * reply-popup view and the picture dialog's buttons all route through onClick, chosen by view id.
 */
public class ClueDetailFragment extends BaseListFragment<TopicList> implements View.OnClickListener {

    private LinearLayout replyLayout;
    private RelativeLayout rootLayout;
    private TextView replyHintView;

    private View rootView;
    private View headerView;

    private TextView userNameView;
    private TextView topicFromView;
    private TextView createTimeView;
    private TextView topicTitleView;
    private TextView topicContentView;
    private ImageView userHeadView;
    private RelativeLayout headerLayout;
    private RelativeLayout attentionLayout;
    private TextView attentionText;
    private TextView replyNumView;
    private TextView brandMarkView;
    private TextView cityView;
    private EmojiconEditText replyEditText;
    private RelativeLayout replyCameraLayout;
    private RelativeLayout replySendLayout;
    private TextView emojiButtonText;
    private TextView charCountText;
    private EmojiPanelLayout emojiPanel;
    private TextView replySendText;
    private DeletableImageView replyImageView;

    /**
     * Set from the loaded topic in onDataLoaded and sent with every load-more request; before any
     * load it is still null, and onLoadMore sends "0" in its place.
     */
    private String timestamp;
    /**
     * Last follow type chosen by the attention click handler: 2 when the label shows the
     * remove-attention string, 1 when it shows the attention string.
     */
    private int attentionType;

    /**
     * Read from the activity intent extra "topicList" in onViewCreated; its ask id and source type
     * go into the follow, detail, load-more and reply requests, so it must be set before any of
     * them runs.
     */
    TopicList topicList;

    private LinearLayout mulPicLayout;
    /**
     * Stub for the appended-question block, made visible only when the topic has both extension
     * content and extension images.
     */
    private ViewStub addContentStub;

    /**
     * Creates the fragment with an empty argument bundle; the topic is read from the host
     * activity's intent, not from these arguments.
     */
    public static ClueDetailFragment newInstance() {
        ClueDetailFragment fragment = new ClueDetailFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected Class getModelClass() {
        return TopicList.class;
    }

    /**
     * Inflates the main layout and binds the views outside the list header; the header's own views
     * are bound in onViewCreated, because the header is inflated there.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_cluedetail, container, false);
        replyLayout = (LinearLayout) rootView.findViewById(R.id.lyt_reply);
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.lyl_rl);

        replyHintView = (TextView) rootView.findViewById(R.id.tv_reply_new);
        // Starts with the default prompt; setReplyHint swaps it once there is draft text or an
        // image.
        replyHintView.setHint(getActivity().getString(R.string.send_question));

        headerLayout = (RelativeLayout) rootView.findViewById(R.id.lyt_header);
        attentionLayout = (RelativeLayout) rootView.findViewById(R.id.lyt_attentain);
        attentionText = (TextView) rootView.findViewById(R.id.tv_attentain);

        // This value is passed to ImageUtils.uploadImage as its type argument.
        imageType = 14;
        return rootView;
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        attentionLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The follow state is read back from the label text instead of a field, so the
                // label must hold exactly one of these two strings; any other text makes the tap
                // do nothing. Each tap sends one request and does not change the label until that
                // request succeeds.
                if (attentionText.getText().equals(getActivity().getString(R.string.remove_attention))) {
                    attentionType = 2;
                    requestFollow(attentionType);
                } else if (attentionText.getText().equals(getActivity().getString(R.string.attention))) {
                    attentionType = 1;
                    requestFollow(attentionType);
                }
            }
        });

        // Tapping the header bar finishes the host activity and then hides the soft keyboard.
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
                KeyboardUtils.hideKeyboard(getActivity());
            }
        });
    }

    /**
     *  关注
     *  type
     */
    private void requestFollow(final int type) {
        // Sends the current user id, the topic's ask id and the type, all as strings;
        // getUserInfo() is dereferenced directly, so it must not return null here.
        Map params = new HashMap();

        params.put("service", "bitauto.ask.followme");
        params.put("user_id", UserManager.getInstance().getUserInfo().getUser_id());
        params.put("ask_id", ""+topicList.getAsk_id());
        params.put("type", "" + type);

        NetworkRequester requester = new NetworkRequester(getActivity(), 6);

        TypeToken token = new TypeToken<Map>() {
        };

        // On success the label flips between the two strings and the response body is not read; on
        // error the label keeps its old text, so the next tap repeats the same type.
        requester.requestJson(token, params, "1",
                new HttpErrorCallback<Map>() {
                    @Override
                    public void onResponse(Map data, String status) {
                        if (attentionText.getText().equals(getActivity().getString(R.string.remove_attention))) {
                            attentionText.setText(getActivity().getString(R.string.attention));
                        } else if (attentionText.getText().equals(getActivity().getString(R.string.attention))) {
                            attentionText.setText(getActivity().getString(R.string.remove_attention));
                        }
                    }

                    @Override
                    public void showHttpError(HttpErrorBean httpError) {
                        super.showHttpError(httpError);
                    }
                }

        );
    }

    /**
     * Hides the view for null or empty text, otherwise sets the text; it never sets the view back
     * to VISIBLE.
     */
    void setTextOrHide(TextView textView, String contentText) {
        if (TextUtils.isEmpty(contentText)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(contentText);
        }
    }

    /**
     * Reads the topic from the intent, adds the header as the first list row, caches the system
     * services, builds the picture dialog and binds every header view.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        topicList = (TopicList) getActivity().getIntent().getSerializableExtra("topicList");

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        headerView = inflater.inflate(R.layout.load_more_header, null);
        // Added as a non-selectable header, so tapping it does not reach onItemClick, and
        // parent.getAdapter() in onItemClick returns the header-aware wrapper whose positions
        // count this row.
        listView.addHeaderView(headerView, null, false);
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Must be assigned before initPictureDialog, which inflates the dialog content with this
        // inflater.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        replyLayout.setOnClickListener(this);

        initPictureDialog();

        userHeadView = (ImageView) headerView.findViewById(R.id.iv_user_head);
        userNameView = (TextView) headerView.findViewById(R.id.tv_user_name);
        createTimeView = (TextView) headerView.findViewById(R.id.tv_create_data);
        topicFromView = (TextView) headerView.findViewById(R.id.tv_topic_from);
        topicTitleView = (TextView) headerView.findViewById(R.id.tv_topic_title);
        topicContentView = (TextView) headerView.findViewById(R.id.tv_topic_content);
        replyNumView = (TextView) headerView.findViewById(R.id.tv_reply_num);
        brandMarkView = (TextView) headerView.findViewById(R.id.tv_brand_mark);
        cityView = (TextView) headerView.findViewById(R.id.tv_city);
        mulPicLayout = (LinearLayout) headerView.findViewById(R.id.topic_mul_pic);

        addContentStub = (ViewStub) headerView.findViewById(R.id.viewstub_show_addcontent);

        // The header stays hidden until onDataLoaded has filled it.
        headerView.setVisibility(View.GONE);
    }

    @Override
    public void refreshData() {
        super.refreshData();
        // Reloads the first page with the current sort type after the base refresh work.
        loadData(sortType);
    }

    @Override
    protected String getEmptyText() {
        // Shows the refresh-error text only while no topic has been loaded; once currentTopic is
        // set, an empty answer list shows no text.
        return currentTopic == null ? getResources().getString(R.string.error_refreshing) : "";
    }

    @Override
    protected Map getRequestParams() {
        // Builds the detail query as strings: the service name, the current user id and the
        // topic's ask id, with a fixed page size.
        Map params = new HashMap();

        params.put("service", "bitauto.ask.detail");
        params.put("user_id", UserManager.getInstance().getUserInfo().getUser_id());
        params.put("ask_id", ""+topicList.getAsk_id());
        // This page size must stay equal to the one in onLoadMore and the 20-item last-page
        // test there.
        params.put("page_size", "20");

        return params;
    }

    @Override
    protected void onDataLoaded(final TopicList topic) {
        // Stored even when null, so getEmptyText can tell a failed load from an empty one.
        this.currentTopic = topic;
        if (topic != null) {
            try {
                // Kept for onLoadMore, which sends it with each later page request.
                timestamp = topic.getTimestamp();
                //显示块中的信息
                ImageUtils.display(topic.getUser_avatar(), userHeadView, ImageUtils.defaultHeadOptions);

                // An empty user name shows the placeholder string; the create time below falls
                // back to the same placeholder.
                if (TextUtils.isEmpty(topic.getUser_name())) {
                    userNameView.setText(getActivity().getString(R.string.topic_user_name_isempty));
                } else {
                    userNameView.setText(topic.getUser_name());
                }

                if (TextUtils.isEmpty(topic.getCreate_time())) {
                    createTimeView.setText(getActivity().getString(R.string.topic_user_name_isempty));
                } else {
                    createTimeView.setText(topic.getCreate_time());
                }

                // Plain string concatenation, so a null source name is appended as the text
                // "null".
                topicFromView.setText(getActivity().getString(R.string.topic_from) + topic.getSource_name());
                setTextOrHide(topicTitleView, topic.getTitle());
                setTextOrHide(topicContentView, topic.getSummary());
                cityView.setText(topic.getCity_name());

                replyNumView.setText("" + topic.getAnswer_count());

                // Only the value 1 counts as followed; any other value shows the follow label, and
                // this label text is what the attention click handler later reads to pick the
                // request type.
                if (topic.getAsk_is_followme() == 1) {
                    attentionText.setText(getActivity().getString(R.string.remove_attention));
                } else {
                    attentionText.setText(getActivity().getString(R.string.attention));
                }

                // Only the first entry of a semicolon-separated list is shown; for example, "A;B"
                // shows A.
                if (!TextUtils.isEmpty(topic.getMake_name())) {
                    String[] brands = topic.getMake_name().split(";");
                    brandMarkView.setText(brands[0]);
                } else {
                    brandMarkView.setText("");
                }

                // Cleared first so that a reload does not add the same images twice.
                mulPicLayout.removeAllViews();
                if (!TextUtils.isEmpty(topic.getImage_list())) {
                    // One padded, wrap-content ImageView per comma-separated URL. The loop counts
                    // 1 to imageCount and reads index i - 1, so "u1,u2" adds two views showing u1
                    // and then u2.
                    String[] images = topic.getImage_list().split(",");
                    int imageCount = images.length;
                    for (int i = 1; i <= imageCount; i++) {
                        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup
                                .LayoutParams.WRAP_CONTENT);
                        ImageView imageView = new ImageView(context);
                        int padding = DensityUtils.dp2px(context, 10);
                        imageView.setPadding(padding, padding, padding, padding);
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        mulPicLayout.addView(imageView, params);
                        ImageUtils.display(images[i - 1], imageView, ImageUtils.transparentImageOptions);
                    }
                }

                //追加问题
                if (topic.getExtension_content() != null && topic.getExtension_img() != null) {
                    // The stub inflates only once; later reloads reuse the inflated view.
                    addContentStub.setVisibility(View.VISIBLE);
                    // Looked up from the header by the inflated layout's id, because the stub
                    // itself leaves the view tree once it has been inflated.
                    View addContentView = headerView.findViewById(R.id.lyt_add_question);

                    TextView addContent = (TextView) addContentView.findViewById(R.id.tv_add_question);
                    addContent.setText(topic.getExtension_content());
                    LinearLayout addLayout = (LinearLayout)addContentView.findViewById(R.id.add_mul_pic);
                    // Cleared first so that a reload does not repeat the appended images.
                    addLayout.removeAllViews();
                    if (topic.getExtension_img() != null) {
                        String[] addImages = topic.getExtension_img().split(",");
                        int addImageCount = addImages.length;
                        for (int j = 1; j <= addImageCount; j++) {
                            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup
                                    .LayoutParams.WRAP_CONTENT);
                            ImageView imageView = new ImageView(context);
                            int padding = DensityUtils.dp2px(context, 10);
                            imageView.setPadding(padding, padding, padding, padding);
                            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                            addLayout.addView(imageView, params);
                            ImageUtils.display(addImages[j - 1], imageView, ImageUtils.transparentImageOptions);
                        }
                    }
                }

                // Reached only when nothing above threw; until then both the header and the reply
                // bar stay hidden.
                headerView.setVisibility(View.VISIBLE);
                replyLayout.setVisibility(View.VISIBLE);

                // dataList becomes the first page of answers from this result.
                dataList = topic.getAnswer_list();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLoadMore() {
        Map params = new HashMap();
        params.put("service", "bitauto.ask.answerlist");
        params.put("ask_id", ""+topicList.getAsk_id());
        // The page index is pre-incremented, so each load-more asks for the page after the last
        // one loaded; a failed request steps it back.
        params.put("start_index", ++startIndex);
        params.put("page_size", 20);

        // Before any detail load the timestamp is null, so "0" is sent.
        if (TextUtils.isEmpty(timestamp)) {
            params.put("timestamp", "0");
        } else {
            params.put("timestamp", timestamp);
        }

        // The source type is sent as a string here, while sendReply puts the same value in
        // unconverted.
        params.put("topic_source", ""+topicList.getSource_type());

        NetworkRequester requester = new NetworkRequester(getActivity());

        requester.requestXml(TopicList.class, params, "1",
                new HttpErrorCallback<TopicList>() {
                    @Override
                    public void onResponse(TopicList data, String status) {
                        // dataList is reassigned to this page alone and handed to addItems; it no
                        // longer refers to the whole list.
                        dataList = data.getAnswer_list();
                        getAdapter().addItems(dataList);
                        getAdapter().notifyDataSetChanged();
                        // A short page ends paging: 13 items stop further loads, while exactly 20
                        // leave loading on, so a full last page leads to one more request that
                        // comes back empty.
                        if(dataList.isEmpty() || dataList.size() < 20) {
                            listView.setCanLoadMore(false);
                        }
                        listView.onLoadComplete();

                    }

                    @Override
                    public void showHttpError(HttpErrorBean httpError) {
                        super.showHttpError(httpError);
                        // Undoes the pre-increment so the next attempt asks for the same page
                        // again.
                        startIndex--;
                        listView.onLoadComplete();
                        // Also ends a pull-to-refresh that is still showing, so the spinner does
                        // not stay on after the failure.
                        if (refreshing) {
                            setRefreshing(false);
                        }
                    }
                }

        );
    }

    @Override
    protected CommonAdapter createAdapter() {
        // Builds the answer adapter over dataList as it stands at the time of the call.
        return new AnswerAdapter(getActivity(), dataList);
    }

    @Override
    public void onItemClick(AbsListView parent, View view, int position, long id) {
        // Opens the answer detail screen with the tapped answer's id as the "answer_id" extra.
        Intent intent = new Intent(getActivity(), AnswerDetailActivity.class);
        // getItem on the header-aware adapter, so position already counts the header row.
        TopicAnswer answer = (TopicAnswer) parent.getAdapter().getItem(position);
        intent.putExtra("answer_id", answer.getAnswer_id());
        startActivity(intent);
    }


    /**
     * Always "1" in this class; passed to loadData on refresh and again after a successful reply.
     */
    private String sortType = "1";
    private AlertDialog pictureDialog;
    private LayoutInflater inflater;
    private InputMethodManager inputMethodManager;
    private PopupWindow replyPopup;
    private View replyPopupView;
    private Button cameraButton;
    private Button photoButton;
    private Button cancelButton;
    /**
     * Target file for both camera and gallery picks; the compressed image is saved here, and
     * showSelectedImage shows it only if the file exists.
     */
    private File cameraImageFile;
    /**
     * Name taken from the upload response and put into the reply's image field; empty when the
     * reply has no image.
     */
    private String uploadedImageName = "";
    /**
     * Path of the chosen image, kept between popup openings; when it is non-empty,
     * restoreReplyState shows the image again.
     */
    private String selectedImagePath;
    /**
     * Copied from the edit text on every change, so the reply text survives closing and reopening
     * the popup; cleared only after a successful send.
     */
    private String draftContent = "";
    private int imageType;
    /**
     * Last result passed to onDataLoaded, null until a topic has loaded.
     */
    private TopicList currentTopic;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lyt_reply:
                showReplyPopup();
                // Records an analytics event each time the reply popup is opened from the reply
                // bar.
                MobclickAgent.onEvent(context, "q&a_item");
                break;
            case R.id.reply_camera:
            // Both the camera icon and a tap on the shown image reopen the picture chooser, unless
            // it is already showing.
            case R.id.iv_selected:
                if (pictureDialog != null && !pictureDialog.isShowing()) {
                    pictureDialog.show();
                }
                break;
            case R.id.iv_delete:
                // Clearing both fields drops the image from the next send and from the state that
                // restoreReplyState brings back; the hint then depends only on the typed text.
                uploadedImageName = "";
                selectedImagePath = "";
                replyImageView.setVisibility(View.GONE);
                setReplyHint(replyEditText.getText().length() > 0);
                break;
            case R.id.btn_camera:
                // The dialog is dismissed right after the picker is launched; the result arrives
                // later in onActivityResult.
                takePhoto();
                dismissPictureDialog();
                break;
            case R.id.btn_photo:
                pickPhoto();
                dismissPictureDialog();
                break;
            case R.id.btn_cancel:
                dismissPictureDialog();
                break;
            case R.id.reply_send:
                // Sending needs at least 7 characters; with 6 or fewer the tap does nothing, the
                // same limit the text watcher uses to color the send label. With an image shown
                // the upload runs first and sendReply follows from its callback; otherwise the
                // reply goes out at once.
                if (replyEditText.getText().length() >= 7) {
                    if (replyImageView.getVisibility() == View.VISIBLE) {
                        uploadImage(imageType);
                    } else {
                        sendReply(1);
                    }
                    // The popup closes and the keyboard hides straight away, before the request
                    // has finished.
                    replyPopup.dismiss();
                    inputMethodManager.hideSoftInputFromWindow(replyEditText.getWindowToken(), 0);
                    MobclickAgent.onEvent(context, "q&a_send");
                }
                break;
            case R.id.emoji_EditText:
                // Tapping the edit text or the character label brings the keyboard back and hides
                // the emoji panel.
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

    private void dismissPictureDialog() {
        // Dismisses only when the dialog exists and is showing, so it is a no-op on every other
        // call.
        if (pictureDialog != null && pictureDialog.isShowing()) {
            pictureDialog.dismiss();
        }
    }

    private void initPictureDialog() {
        // Builds the camera, gallery and cancel dialog once per view creation; its three buttons
        // route back through onClick.
        View contentView = inflater.inflate(R.layout.layout_select_picture, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        cameraButton = (Button) contentView.findViewById(R.id.btn_camera);
        photoButton = (Button) contentView.findViewById(R.id.btn_photo);
        cancelButton = (Button) contentView.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);
        photoButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);

        builder.setView(contentView);
        pictureDialog = builder.create();
    }

    void initReplyPopup() {
        // Inflates a new popup and rebinds every popup view on each call, so each opening gets a
        // fresh edit text and image view whose state is then brought back from the fields by
        // restoreReplyState.
        replyPopupView = inflater.inflate(R.layout.pop_reply, null);
        // A focusable popup at full width; the background drawable lets it react to touches
        // outside it and to the back key.
        replyPopup = new PopupWindow(replyPopupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        replyPopup.setBackgroundDrawable(new BitmapDrawable());
        replyCameraLayout = (RelativeLayout) replyPopupView.findViewById(R.id.reply_camera);
        replySendLayout = (RelativeLayout) replyPopupView.findViewById(R.id.reply_send);
        replyEditText = (EmojiconEditText) replyPopupView.findViewById(R.id.emoji_EditText);
        emojiPanel = (EmojiPanelLayout) replyPopupView.findViewById(R.id.emoji_panel);
        charCountText = (TextView) replyPopupView.findViewById(R.id.tv_char);
        emojiButtonText = (TextView) replyPopupView.findViewById(R.id.tv_emoji);
        replyImageView = (DeletableImageView) replyPopupView.findViewById(R.id.iv_reply_img);
        replySendText = (TextView) replyPopupView.findViewById(R.id.tv_reply_send);

        replyImageView.setOnClickListener(this);
        replyCameraLayout.setOnClickListener(this);
        replySendLayout.setOnClickListener(this);
        charCountText.setOnClickListener(this);
        emojiButtonText.setOnClickListener(this);
        replyEditText.setOnClickListener(this);
        // Runs before the text watcher is attached below, so it does not overwrite draftContent
        // with an empty string.
        replyEditText.setText("");

        emojiPanel.setOnEmojiconBackspaceClickedListener(new EmojiconsFragment.OnEmojiconBackspaceClickedListener() {
            @Override
            public void onEmojiconBackspaceClicked(View v) {
                // Deletes from replyEditText as if backspace had been pressed, for the emoji
                // panel's own delete key.
                EmojiconsFragment.backspace(replyEditText);
            }
        });
        emojiPanel.setOnEmojiconClickedListener(new EmojiconGridFragment.OnEmojiconClickedListener() {
            @Override
            public void onEmojiconClicked(Emojicon emojicon) {
                EmojiconsFragment.input(replyEditText, emojicon);
            }
        });

        replyEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The send label switches to the active color at 7 characters or more, the same
                // limit onClick checks; 6 characters keep the inactive color.
                if(replyEditText.getText().length() >= 7){
                    replySendText.setTextColor(getResources().getColor(R.color.reply_send_color));
                }else
                if(replyEditText.getText().length() < 7){
                    replySendText.setTextColor(getResources().getColor(R.color.city_select_color));
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The hint reads as a pending reply while there is text or an image shown, and
                // every change is copied into draftContent.
                setReplyHint(replyEditText.getText().length() > 0 || replyImageView.getVisibility() == View.VISIBLE);
                draftContent = replyEditText.getText().toString();
            }
        });
    }

    void showReplyPopup() {
        // Order matters: the popup must be built before restoreReplyState touches its views, and
        // shown before the keyboard is requested for its edit text.
        initReplyPopup();
        restoreReplyState();
        replyPopup.showAtLocation(rootLayout, Gravity.BOTTOM, 0, 0);
        showKeyboard();
        if (inputMethodManager.isActive()) {
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void showKeyboard() {
        // The keyboard and the emoji panel are shown one at a time: showing the keyboard hides the
        // panel, and showEmojiPanel hides the keyboard.
        inputMethodManager.showSoftInput(replyEditText, 0);
        emojiPanel.setVisibility(View.GONE);
    }

    private void showEmojiPanel() {
        inputMethodManager.hideSoftInputFromWindow(replyEditText.getWindowToken(), 0);
        emojiPanel.setVisibility(View.VISIBLE);
    }

    /**
     * 恢复草稿和图片状态
     */
    private void restoreReplyState() {
        // Shows the image again only when a path was kept; showSelectedImage also needs
        // cameraImageFile to still exist on disk.
        if (!TextUtils.isEmpty(selectedImagePath)) {
            showSelectedImage();
            setReplyHint(true);
        } else {
            setReplyHint(false);
        }
        if (!TextUtils.isEmpty(draftContent)) {
            // Setting the text fires the watcher, which writes the same value back into
            // draftContent.
            replyEditText.setText(draftContent);
            setReplyHint(true);
        } else {
            setReplyHint(false);
        }
    }

    private void setReplyHint(boolean typing) {
        // Switches the reply bar's hint between the pending-reply string and the default prompt.
        if (typing) {
            replyHintView.setHint(getActivity().getString(R.string.reply_no_send));
        } else {
            replyHintView.setHint(getActivity().getString(R.string.send_question));
        }
    }

    private void sendReply(int quoteId) {
        // Posts the reply text, the user's ids, city and the uploaded image name; quoteId 1 sends
        // quote_id "0", and any other value sends no quote_id at all.
        Map params = new HashMap();

        params.put("service", "bitauto.ask.addreply");
        params.put("ask_id", topicList.getAsk_id());

        params.put("drarono_user_id", UserManager.getInstance().getUserInfo().getDrarono_user_id());
        params.put("city_id", UserManager.getInstance().getUserInfo().getCity_id());
        params.put("topic_source", topicList.getSource_type());
        // An empty uploadedImageName passes through extractFileName unchanged, so a reply without
        // an image sends an empty image field.
        params.put("image", extractFileName(uploadedImageName));
        switch (quoteId) {
            case 1:
                params.put("quote_id", "0");
                break;
        }

        params.put("content", replyEditText.getText().toString());

        NetworkRequester requester = new NetworkRequester(getActivity(), 6);

        TypeToken token = new TypeToken<Map>() {
        };

        requester.requestJson(token, params, "1",
                new HttpErrorCallback<Map>() {
                    @Override
                    public void onResponse(Map data, String status) {
                            // Only the success path reloads the thread and clears the image path,
                            // uploaded name and draft, so the next popup opens empty; after a
                            // failed send they are all kept.
                            loadData(sortType);
                            ToastUtils.showToast(getActivity().getString(R.string.reply_success));
                            selectedImagePath = "";
                            uploadedImageName = "";
                            draftContent = "";
                            setReplyHint(false);
                    }
                }

        );
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks are ignored; only RESULT_OK results reach handlePictureResult.
        if (resultCode == Activity.RESULT_OK) {
            handlePictureResult(requestCode, data);
        }
    }

    /**
     * 图片上传
     */
    private void uploadImage(final int imageType) {
        // Uploads the selected image to the file server's upload path, then sends the reply from
        // the success callback so that it carries the returned name.
        String fileUploadUrl = UserManager.getInstance().getRecommendTem().getFile_server_url();
        ImageUtils.uploadImage(selectedImagePath, fileUploadUrl + "upload", imageType,
                new HttpErrorCallback<String>() {
                    @Override
                    public void onResponse(String data, String status) {
                        // The name is the part of status before its first "|"; for example,
                        // "abc.jpg|x" gives "abc.jpg".
                        uploadedImageName = status.substring(0, status.indexOf("|"));
                        sendReply(1);
                    }

                    @Override
                    public void showHttpError(HttpErrorBean httpError) {
                        super.showHttpError(httpError);
                        ToastUtils.showToast(getActivity().getString(R.string.network_disconnect));
                        // On failure no reply is sent; the draft text and the selected path stay
                        // for another attempt.
                        uploadedImageName = "";
                    }
                }
        );
    }

    private void takePhoto() {
        // The target file is created first, then the camera opens only when the network is
        // available; without network nothing is launched.
        cameraImageFile = ImageUtils.createPhotoFile();

        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT makes the camera write the full image into cameraImageFile, which is
            // why handlePictureResult may receive null data for this request.
            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraImageFile));
            startActivityForResult(takePhotoIntent, REQUEST_PHOTO);
        }
    }

    private void pickPhoto() {
        // Also creates cameraImageFile, because handlePictureResult compresses the picked gallery
        // image and saves it into this file.
        cameraImageFile = ImageUtils.createPhotoFile();

        Intent getImage = new Intent();
        getImage.setType("image/*");
        getImage.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(getImage, REQUEST_PHOTO_LIB);
    }


    private void showSelectedImage() {
        // The path comes from cameraImageFile, not from the picker, so whatever was last saved
        // there is the image that gets uploaded.
        if (cameraImageFile != null && cameraImageFile.exists()) {
            selectedImagePath = cameraImageFile.getAbsolutePath();
            replyImageView.setVisibility(View.VISIBLE);
            replyImageView.getSelectedImage().setImageURI(Uri.fromFile(cameraImageFile));
            showKeyboard();
            setReplyHint(true);
        } else {
            setReplyHint(false);
        }
    }

    private String extractFileName(String originalName) {
        // For a value starting with "http" that contains a slash, returns the part after the last
        // slash, so a URL ending in "/p/a.jpg" gives "a.jpg"; any other input, including an empty
        // string, comes back unchanged.
        if (originalName.startsWith("http") && originalName.indexOf("/") > 0) {
            return originalName.substring(originalName.lastIndexOf("/") + 1);
        }

        return originalName;
    }

    /**
     * Distinct request codes that let handlePictureResult tell a camera result from a gallery
     * result.
     */
    private static final int REQUEST_PHOTO = 257;
    private static final int REQUEST_PHOTO_LIB = 258;

    /**
     * 图片处理
     */
    private void handlePictureResult(int requestCode, Intent data) {
        // Camera results can come with null data, since the photo was written to cameraImageFile,
        // so the bitmap is decoded from that file; gallery results carry a content Uri that is
        // read through the resolver.
        Bitmap bitmap = null;
        ContentResolver resolver = getActivity().getContentResolver();
        if (data == null) {
            if (requestCode == REQUEST_PHOTO) {
                ImageUtils.saveImageToGallery(getActivity(), cameraImageFile.getAbsolutePath());
                bitmap = BitmapFactory.decodeFile(cameraImageFile.getAbsolutePath());
            }
        } else {
            Uri uri = data.getData();
            if (uri != null) {
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(resolver, uri);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // A result with data but no Uri shows a failure toast and stops here.
                ToastUtils.showToast("图片获取失败");
                return;
            }
        }

        if (bitmap != null) {
            // The bitmap is compressed by ImageUtils, decoded back and saved over cameraImageFile,
            // so the file later uploaded is this re-encoded image.
            byte[] imgbuff = ImageUtils.compressBitmap(bitmap, true, 50);
            Bitmap compress = BitmapFactory.decodeByteArray(imgbuff, 0, imgbuff.length);
            ImageUtils.saveBitmap(cameraImageFile, compress);
            ImageUtils.scanMediaFile(getActivity(), cameraImageFile.getPath());

            if (cameraImageFile != null && cameraImageFile.exists()) {
                ImageUtils.scanMediaFile(getActivity(), cameraImageFile.getPath());
                showSelectedImage();
            }
        } else {
            // Reached when no bitmap was obtained, for example after an IOException from the
            // resolver.
            ToastUtils.showToast("图片获取失败");
        }
    }

    /**
     * Binds each answer row: the author, the text, the images, a best-answer tag and a preview of
     * the first reply.
     */
    public class AnswerAdapter extends CommonAdapter<TopicAnswer> {
        public AnswerAdapter(Context context, List<TopicAnswer> lst) {
            super(context, lst);
        }

        /**
         * Overwritten in each bindView call, so it holds only the reply list of the row bound
         * last.
         */
        List replyList = new ArrayList();

        @Override
        public int getLayoutId(int position) {
            return R.layout.clue_detail_item;
        }

        @Override
        public View bindView(int position, View convertView, CommonAdapter.ViewHolder holder) {
            ImageView headView = holder.getView(R.id.iv_user_head);
            TextView userNameView = holder.getView(R.id.tv_user_name);
            TextView answerTimeView = holder.getView(R.id.tv_create_data);
            LinearLayout quoteLayout = holder.getView(R.id.quote);
            TextView quoteUserNameView = holder.getView(R.id.tv_quote_user_name);
            EmojiconOfficeTextView quoteTopicView = holder.getView(R.id.tv_quote_topic);
            EmojiconOfficeTextView topicContentView = holder.getView(R.id.tv_topic_content);
            TextView timeView = holder.getView(R.id.answer_time);
            TextView bestAnswer = holder.getView(R.id.is_best_answer);
            TextView moreAnswer = holder.getView(R.id.more_answer);
            LinearLayout mulImgLayout = holder.getView(R.id.reply_mul_pic);

            TopicAnswer data = getItem(position);

            replyList = data.getReply_list();
            // Only the first reply is previewed; the more-answers marker shows whenever at least
            // one reply exists.
            if (replyList != null && replyList.size() != 0) {
                quoteLayout.setVisibility(View.VISIBLE);
                moreAnswer.setVisibility(View.VISIBLE);
                quoteUserNameView.setText(data.getReply_list().get(0).getReply_user());
                quoteTopicView.setText(data.getReply_list().get(0).getReply_full_content());
                timeView.setText(data.getReply_list().get(0).getReply_create_time());
            } else {
                quoteLayout.setVisibility(View.GONE);
                moreAnswer.setVisibility(View.GONE);
            }

            // Only the values 1 and 0 change the tag; any other value leaves the visibility the
            // recycled row already had.
            if (data.getBest_ask() == 1) {
                bestAnswer.setVisibility(View.VISIBLE);
            } else if (data.getBest_ask() == 0) {
                bestAnswer.setVisibility(View.GONE);
            }

            // Cleared first because rows are recycled and would otherwise keep the previous
            // answer's images.
            mulImgLayout.removeAllViews();
            if (data.getAnswer_img() != null) {
                String[] images = data.getAnswer_img().split(",");
                int imageCount = images.length;
                // Same image building as in the header: one padded view per comma-separated URL,
                // read at index j - 1.
                for (int j = 1; j <= imageCount; j++) {
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    ImageView imageView = new ImageView(ClueDetailFragment.this.context);
                    int padding = DensityUtils.dp2px(ClueDetailFragment.this.context, 10);
                    imageView.setPadding(padding, padding, padding, padding);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    mulImgLayout.addView(imageView, params);
                    ImageUtils.display(images[j - 1], imageView, ImageUtils.transparentImageOptions);
                }
            }

            ImageUtils.display(data.getUser_avatar(), headView, ImageUtils.defaultHeadOptions);
            userNameView.setText(data.getUser_name());
            topicContentView.setText(data.getFull_content());

            // An empty answer time shows the same placeholder string the header uses.
            if (TextUtils.isEmpty(data.getAnswer_create_time())) {
                answerTimeView.setText(context.getString(R.string.topic_user_name_isempty));
            } else {
                answerTimeView.setText(data.getAnswer_create_time());
            }

            return convertView;
        }
    }
}
