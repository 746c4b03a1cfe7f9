/*
 * Shows the signed-in user's stored notifications in a swipe list, lets the user delete one or all
 * of them, and opens the screen a notification points to. The list is read from NotificationUtils
 * for userInfo. Deleting, clearing and tapping an unread row each end by posting a message to
 * notificationHandler, which reloads or empties the list, toggles the clear button and resets
 * AppConfig.offlineMode. Taps go through openNotificationTarget, which maps the notification's
 * type and source to an Intent and launches it through startIntentSafely. In onAttach a
 * PersonalCommonActivity host is given the same handler, so it can post these messages too.
 */
package com.drarono.cheguwen.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feedss.lib.ViewInjector;
import com.feedss.lib.util.DensityUtils;
import com.feedss.lib.util.LogUtil;
import com.feedss.lib.view.annotation.ViewId;
import com.drarono.cheguwen.App;
import com.drarono.cheguwen.AppConfig;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.base.LoadingHelper;
import com.drarono.cheguwen.bean.NotificationBean;
import com.drarono.cheguwen.bean.TopicList;
import com.drarono.cheguwen.bean.UserInfoBean;
import com.drarono.cheguwen.ui.BaseFragment;
import com.drarono.cheguwen.ui.account.BindBankCardActivity;
import com.drarono.cheguwen.ui.account.CertifiCateActivity;
import com.drarono.cheguwen.ui.account.CustomServiceActivity;
import com.drarono.cheguwen.ui.account.PersonalCommonActivity;
import com.drarono.cheguwen.ui.account.UserManager;
import com.drarono.cheguwen.ui.account.UsedCarCertifiCateActivity;
import com.drarono.cheguwen.ui.orders.OrderDetailActivity;
import com.drarono.cheguwen.ui.orders.ShopOrderDetailActivity;
import com.drarono.cheguwen.ui.price.AnswerDetailActivity;
import com.drarono.cheguwen.ui.price.BookDetailActivity;
import com.drarono.cheguwen.ui.price.ClueDetailActivity;
import com.drarono.cheguwen.ui.usedcar.UsedCarOrderDetailActivity;
import com.drarono.cheguwen.ui.usedcar.UsedCarReserveDetailActivity;
import com.drarono.cheguwen.utils.NotificationUtils;
import com.drarono.cheguwen.view.SwipeListView;
import com.drarono.cheguwen.view.widget.CustomBaseAdapter;

import java.util.List;

public class NotificationFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Current notifications for userInfo, reloaded from NotificationUtils on messages 123 and 1001
     * and in openNotificationTarget; after a handler reload it is the same list object the adapter
     * holds.
     */
    private List<NotificationBean> notifications; //通知列表
    private NotificationAdapter notificationAdapter; // 通知adapter
    /**
     * Captured once in createContentView; when it is null, isSameUser is false, so
     * openNotificationTarget starts no screen.
     */
    UserInfoBean userInfo;  // 会话的用户信息
    private LoadingHelper statusHelper;

    @ViewId(id = R.id.swipe_list_view)
    SwipeListView notificationList;
    @ViewId(id = R.id.tv_title)
    private TextView titleView;
    @ViewId(id = R.id.lyt_header)
    private RelativeLayout headerLayout;
    @ViewId(id = R.id.tv_clear)
    private TextView clearButton;
    /**
     * Message codes: 124 hides the red dot in this view, 123 and 1001 reload the list from
     * storage, and 1002 shows the cleared state. The no-argument Handler is bound to the looper of
     * the thread that constructs the fragment.
     */
    public Handler notificationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 124:
                    rootView.findViewById(R.id.dot_hint_red).setVisibility(View.GONE);
                    break;

                case 123:
                case 1001:
                    // Skipped until initData has built the adapter, so a message the host posts
                    // earlier has no effect.
                    if (notificationAdapter != null) {
                        // Re-reading storage, rather than keeping the adapter's list, makes
                        // positions match storage again after a single delete shifted the rows.
                        notifications = NotificationUtils.getNotifications(userInfo);
                        if (notifications != null && !notifications.isEmpty()) {
                            statusHelper.showContent();
                            clearButton.setVisibility(View.VISIBLE);
                            notificationAdapter.setItems(notifications);
                            notificationAdapter.notifyDataSetChanged();
                            //已经没有未读的了，则修改为离线的样式
                            if (!NotificationUtils.hasUnreadNotification(userInfo, null)) {
                                // Rows remain but none is unread, so the flag and the broadcast
                                // are handled as in the empty case while the list stays on screen.
                                AppConfig.offlineMode = false;
                                sendRefreshBroadcast();
                            }

                        } else {
                            // The reload came back empty, so the clear button is hidden because
                            // there is nothing left to clear.
                            sendRefreshBroadcast();
                            clearButton.setVisibility(View.GONE);
                            AppConfig.offlineMode = false;
                            statusHelper.showEmpty();
                        }
                    }
                    break;
                // Sent after clear-all. No reload is done because the list was just emptied both
                // in memory and in storage.
                case 1002:
                    statusHelper.showEmpty();
                    clearButton.setVisibility(View.GONE);
                    AppConfig.offlineMode = false;
                    sendRefreshBroadcast();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void initData() {
        // Needs createContentView to have run first, because it reads userInfo and rootView and
        // uses the injected clearButton and notificationList.
        notifications = NotificationUtils.getNotifications(userInfo);
        statusHelper = new LoadingHelper(getActivity(),
                rootView.findViewById(R.id.notification_layout));
        statusHelper.setEmptyText(getString(R.string.no_data_notification));
        // The adapter starts with the same list object that is held in notifications.
        notificationAdapter = new NotificationAdapter(context, notifications);
        notificationList.setAdapter(notificationAdapter);
        // clearButton starts visible from createContentView, so only the empty case has to hide
        // it.
        if (notifications != null && !notifications.isEmpty()) {
            statusHelper.showContent();
            notificationAdapter.setItems(notifications);
        } else {
            clearButton.setVisibility(View.GONE);
            statusHelper.showEmpty();
        }
    }

    /**
     * Sent on the application context with action "action_notification" and type 124, which is the
     * same code the handler uses to hide the red dot.
     */
    private void sendRefreshBroadcast() {
        // 发送广播移除红点
        Intent intent = new Intent("action_notification");
        intent.putExtra("action_notification_type", 124);
        App.getAppContext().sendBroadcast(intent);
    }

    public static NotificationFragment newInstance() {
        return new NotificationFragment();
    }

    @Override
    protected View createContentView() {
        rootView = View.inflate(context, R.layout.fragment_notification, null);
        ViewInjector.inject(this, rootView);
        titleView.setText(getString(R.string.notification_title));
        // Read once per view creation; each later reload and openNotificationTarget compare
        // against this value.
        userInfo = UserManager.getInstance().getUserInfo();
        clearButton.setVisibility(View.VISIBLE);
        clearButton.setOnClickListener(this);
        headerLayout.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Gives the host this handler so it can post the codes above, for example 124 to hide the
        // red dot.
        if (getActivity() instanceof PersonalCommonActivity) {
            ((PersonalCommonActivity) getActivity()).setHandler(notificationHandler);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_clear: //清空所有
                // Type 1 clears everything, so index 0 is ignored.
                showConfirmDialog(1, getString(R.string.notification_all_message), 0, notifications);
                break;
            case R.id.lyt_header: //关闭页面
                getActivity().finish();
                break;
        }


    }

    /**
     * Type 2 deletes the entry at index and type 1 deletes every entry. The given list is changed
     * in place, and then a handler message refreshes the screen. Any other type only closes the
     * dialog.
     */
    private void showConfirmDialog(final int type, String msg, final int index, final List<NotificationBean> notifications) {
        new AlertDialog.Builder(context).setMessage(msg).setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (type == 2) { //  删除一条消息，其他消息位置更新
                            // The bounds check skips a position that went stale while the dialog
                            // was open.
                            if (notifications != null && notifications.size() > index) {
                                NotificationUtils.deleteNotification(notifications.get(index));
                                notifications.remove(index);
                                // 1001 reloads from storage, so shifted positions and the empty
                                // state are recomputed.
                                notificationHandler.sendEmptyMessage(1001);
                            }
                        } else if (type == 1) { //  删除所有消息，
                            // A null or empty list skips the delete and sends no message, so the
                            // screen stays unchanged.
                            if (notifications != null && notifications.size() > 0) {
                                NotificationUtils.removeNotifications(notifications);
                                notifications.clear();
                                notificationHandler.sendEmptyMessage(1002);
                            }
                        }
                        dialog.dismiss();
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * 处理点击通知事件
     */
    @SuppressWarnings("deprecation")
    private boolean openNotificationTarget(Context context, NotificationBean notification) {
        // False means nothing was opened. The row click uses this value to choose between a
        // delayed and an immediate reload.
        boolean result = false;
        if (context != null && notification != null) {
            // Before any screen starts, the list is re-read and AppConfig.offlineMode is set to
            // whether any notifications remain.
            notifications = NotificationUtils.getNotifications(userInfo);
            AppConfig.offlineMode = notifications != null && !notifications.isEmpty();
            // getNotificationType and getSource must hold numeric strings; any other value throws
            // NumberFormatException here.
            int notiType = Integer.parseInt(notification.getNotificationType().trim());
            String notiUserId = notification.getUserId(); // 通知所针对用户ID ，用于确认提醒内容针对用户与接收的用户是否一致。
            String orderId = notification.getOrderId();     // 详情参数(订单或者线索)
            int answerId = notification.getAnswer_id();
            int source = Integer.parseInt(notification.getSource());
            // Only notifications addressed to the signed-in user open a screen. A null userInfo or
            // a null user id on the notification makes this false.
            boolean isSameUser = this.userInfo != null && notiUserId != null && this.userInfo.getUser_id().equals(notiUserId);
            int clueId = notification.getClues_id();
            // Built for every type, though only types 29, 30, 37, 38 and 39 read it.
            TopicList topicList = buildTopicList(notification);
            // Cases 2, 8, 10 and 17 have no break, so when their own check fails they fall into
            // the next case. For 2, 8 and 10 that next check also fails and the method returns
            // false. For example, type 2 from another user reaches case 4's check, fails it, and
            // returns result, which is false.
            switch (notiType) {
                case 2:
                    //跳转认证界面
                    if (isSameUser) {
                        return startIntentSafely(CertifiCateActivity.createIntent(context, 1001));
                    }
                case 4:
                case 7:
                case 34:
                case 35:
                    if (isSameUser && !TextUtils.isEmpty(orderId)) { //跳转详情
                        Intent target = null;
                        // Source picks the screen: 1 OrderDetailActivity, 2
                        // ShopOrderDetailActivity, 4 UsedCarOrderDetailActivity. Any other source
                        // leaves target null and startIntentSafely returns false; for example,
                        // type 7 with source 3 opens nothing.
                        if (source == 1) {
                            target = OrderDetailActivity.createIntent(context, orderId);
                        } else if (source == 2) {
                            target = ShopOrderDetailActivity.createIntent(context, orderId);
                        } else if (source == 4) {
                            target = UsedCarOrderDetailActivity.createIntent(context, orderId);
                        }
                        return startIntentSafely(target);
                    }
                    return result;
                case 8:
                    if (isSameUser) {
                        // 绑定银行卡
                        return startIntentSafely(BindBankCardActivity.newIntent(context));
                    }

                case 10:
                    if (isSameUser) {
                        return startIntentSafely(CustomServiceActivity.createIntent(context));
                    }

                case 17:  // 跳转详情
                    if (isSameUser && !TextUtils.isEmpty(orderId)) {
                        Intent target = null;
                        // Only source 2 has a screen for these types; other sources return false.
                        if (source == 2) {
                            target = ShopOrderDetailActivity.createIntent(context, orderId);
                        }
                        return startIntentSafely(target);
                    }
                case 14:
                case 15:
                    if (isSameUser && !TextUtils.isEmpty(orderId)) {
                        Intent target = null;
                        if (source == 2) {
                            target = ShopOrderDetailActivity.createIntent(context, orderId);
                        }
                        return startIntentSafely(target);
                    }
                    return result;

                case 31:
                case 32:
                case 13:
                case 18: {
                    Intent intent;
                    // A clue id of -1 marks a notification without a clue, so nothing opens.
                    if (isSameUser && clueId != -1) {
                        intent = BookDetailActivity.createIntentWithId(context, clueId, 1);
                    } else {
                        intent = null;
                    }
                    return startIntentSafely(intent);
                }
                case 24:
                case 25: {
                    Intent intent;
                    // Used-car order detail opens only for source 4 with an order id.
                    if (isSameUser && source == 4 && !TextUtils.isEmpty(orderId)) { //跳转详情
                        intent = UsedCarOrderDetailActivity.createIntent(context, orderId);
                    } else {
                        intent = null;
                    }
                    return startIntentSafely(intent);
                }
                case 29:
                case 30:
                case 37:
                case 38:
                case 39: {
                    Intent intent;
                    // topicList is null when the notification's topic id is -1.
                    if (isSameUser && topicList != null) {
                        intent = ClueDetailActivity.createIntent(context, topicList);
                    } else {
                        intent = null;
                    }
                    return startIntentSafely(intent);
                }
                case 28: {
                    Intent intent;
                    if (isSameUser && clueId != -1) {
                        intent = UsedCarReserveDetailActivity.createIntentWithClueId(context, clueId, 1);
                    } else {
                        intent = null;
                    }
                    return startIntentSafely(intent);
                }
                // Leaves the switch for the code below, the only path that can report true without
                // starting a screen.
                case 22: //只能跳转二手车
                    break;
                case 42: {
                    Intent intent;
                    if (isSameUser && answerId != -1) {
                        intent = AnswerDetailActivity.createIntent(context, answerId);
                    } else {
                        intent = null;
                    }
                    return startIntentSafely(intent);
                }
                default:
                    return result;

            }
            if (isSameUser) {
                // Started directly, without the FLAG_ACTIVITY_NEW_TASK that startIntentSafely
                // adds.
                startActivity(UsedCarCertifiCateActivity.createIntent(context));
            }
            // Set even when isSameUser is false, so type 22 always reports success and the row
            // click posts the delayed reload.
            result = true;

        }

        return result;
    }

    /**
     * Returns whether a screen was started. A null intent is logged and turned into false, so
     * callers can build the intent conditionally and pass it straight in.
     */
    private boolean startIntentSafely(Intent intent) {
        boolean returnResult;
        if (intent == null) {
            LogUtil.debug("the intent is null return false");
            returnResult = false;
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            returnResult = true;
        }
        return returnResult;
    }

    /**
     * 构造线索对象
     */
    private TopicList buildTopicList(NotificationBean notification) {
        // A topic id of -1 means no topic. Otherwise the same id fills both topic_id and ask_id.
        int topicId = Integer.valueOf(notification.getTopic_id());
        TopicList topicList;
        if (topicId == -1) {
            topicList = null;
        } else {
            topicList = new TopicList();
            topicList.setTopic_id(topicId);
            topicList.setAsk_id(topicId);
            topicList.setSource_type(notification.getSource_type());
        }
        return topicList;

    }

    /**
     * Inflates a new row in createItemView on each call. items starts as the fragment's list and
     * is replaced through setItems on each handler reload. Long-press and the delete view change
     * it in place.
     */
    class NotificationAdapter extends CustomBaseAdapter {
        List<NotificationBean> items;

        public NotificationAdapter(Context context, List<NotificationBean> items) {
            super(context);
            this.items = items;
        }

        public void setItems(List<NotificationBean> items) {
            this.items = items;
        }

        @Override
        protected View createItemView(final int position) {
            final View convertView = LayoutInflater.from(context).inflate(R.layout.layout_notificaion_item, null);
            TextView notificationDesc = (TextView) convertView.findViewById(R.id.tv_not_content);
            TextView notificationTime = (TextView) convertView.findViewById(R.id.tv_not_time);
            notificationDesc.setText(items.get(position).getNotificationContent());
            notificationTime.setText(items.get(position).getNotificationTime());
            final View redDotView = convertView.findViewById(R.id.dot_hint_red);
            if (items != null && items.size() > 0) {
                // The red dot marks an unread row. INVISIBLE keeps the dot's space in the layout,
                // unlike GONE.
                if (items.get(position).isHasRedPointHint()) {//显示红点
                    redDotView.setVisibility(View.VISIBLE);
                } else {
                    redDotView.setVisibility(View.INVISIBLE);
                }
            }
            convertView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // Long-press asks for confirmation before deleting; the swipe delete view
                    // below deletes without asking.
                    if (items != null && items.size() > 0 && items.size() > position) {
                        showConfirmDialog(2, getString(R.string.notification_message), position, items);
                    }
                    return true;
                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Only rows showing the dot react to a tap. Once it is hidden, further taps on
                    // this row view do nothing until the list is rebuilt.
                    if (redDotView.getVisibility() == View.VISIBLE) { //显示未读的
                        redDotView.setVisibility(View.INVISIBLE);
                        // 更新通知
                        NotificationUtils.clearRedPoint(items.get(position));
                        if (openNotificationTarget(getActivity(), items.get(position))) { //更新列表
                            // The red point is cleared before the target opens. When a screen was
                            // opened the reload is posted 500 ms later, otherwise it is posted at
                            // once.
                            notificationHandler.sendEmptyMessageDelayed(1001, 500);
                        } else {
                            notificationHandler.sendEmptyMessage(1001);
                        }
                    }
                }
            });
            return convertView;
        }

        @Override
        protected View createDeleteView(final int position) {
            TextView tv = new TextView(context);
            // A 100 dp wide, full-height red delete label for the swipe list.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DensityUtils.dp2px(getActivity(), 100), LinearLayout.LayoutParams.MATCH_PARENT);
            tv.setLayoutParams(params);
            tv.setText(getString(R.string.delete));
            tv.setTextColor(Color.WHITE);
            tv.setGravity(Gravity.CENTER);
            tv.setBackgroundColor(NotificationFragment.this.getResources().getColor(R.color.hint_red));
            tv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Removes the entry from storage and from the list without confirmation and
                    // redraws the rows. Message 1001 then reloads from storage to resync positions
                    // and the empty state.
                    if (items != null && items.size() > 0 && items.size() > position) {
                        NotificationUtils.deleteNotification(items.get(position));
                        items.remove(position);
                        notifyDataSetChanged();
                        notificationHandler.sendEmptyMessage(1001);
                    }
                }
            });
            return tv;
        }


        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift when earlier rows are deleted.
            return position;
        }

        @Override
        public Object getItem(int position) {
            return items != null ? items.get(position) : null;
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            return items != null ? items.size() : 0;
        }
    }

}
