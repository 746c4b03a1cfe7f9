/*
 * Lists topics for one rule, taken from the "type" argument, in the area the host CommonActivity
 * reports as current. Requests are built in getRequestParams, each reply's timestamp and list are
 * kept by onDataLoaded, and TopicAdapter displays them. The static AppConfig.reloadClues flag
 * controls reloads: onItemClick clears it when a detail screen opens, onResume reloads only while
 * it is set, and setUserVisibleHint reloads when the page becomes visible and then sets it back to
 * true.
 */
package com.drarono.cheguwen.ui.price;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.umeng.analytics.MobclickAgent;
import com.drarono.cheguwen.AppConfig;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.adapter.TopicAdapter;
import com.drarono.cheguwen.bean.AskBean;
import com.drarono.cheguwen.bean.TopicList;
import com.drarono.cheguwen.ui.account.UserManager;

import java.util.HashMap;
import java.util.Map;

public class ClueFragment extends BaseListFragment<AskBean> {

    /**
     * Timestamp from the previous reply; it is null before the first load, which makes the request
     * send "0".
     */
    private String timestamp;
    private String cityId;
    /**
     * Reread from the arguments each time parameters are built, defaulting to 0 when "type" is
     * absent.
     */
    private int ruleId;

    public static ClueFragment newInstance(int type) {
        ClueFragment f = new ClueFragment();
        Bundle bundle = new Bundle();
        // Read back in getRequestParams and sent as rule_id.
        bundle.putInt("type", type);
        f.setArguments(bundle);
        return f;
    }

    /**
     * Reloads from the start when the page becomes visible while AppConfig.reloadClues is set. The
     * flag is then set again regardless, so only the first visit after opening a detail skips the
     * reload.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && AppConfig.reloadClues) {
            reloadFromStart();
        }
        AppConfig.reloadClues = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same reload when getUserVisibleHint() holds, unless an item was just opened, which cleared the flag.
        if (getUserVisibleHint() && AppConfig.reloadClues) {
            reloadFromStart();
        }
    }

    private void reloadFromStart() {
        loadData("1");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reports the end of the page to the Umeng analytics agent under the name
        // "CommonActivity".
        MobclickAgent.onPageEnd("CommonActivity");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_myclue, container, false);
        return view;
    }

    @Override
    protected String getEmptyText() {
        return "暂无内容";
    }

    @Override
    protected Class getModelClass() {
        return AskBean.class;
    }

    @Override
    protected Map getRequestParams() {
        Bundle bundle = getArguments();
        ruleId = bundle.getInt("type", 0);
        // The host returned by getActivity() must be a CommonActivity, or this cast throws
        // ClassCastException.
        cityId = ((CommonActivity)getActivity()).getCurrentAreaId();
        HashMap<String, String> map = new HashMap<>();
        map.put("service", "bitauto.ask.list");
        map.put("user_id", UserManager.getInstance().getUserId());
        map.put("rule_id", ruleId + "");
        // The area id is sent exactly as the host activity returns it.
        map.put("city_id", cityId);
        map.put("start_index", startIndex + "");
        map.put("page_size", "20");
        // Before any reply, "0" is sent as the timestamp.
        if (TextUtils.isEmpty(timestamp)) {
            map.put("timestamp", "0");
        } else {
            map.put("timestamp", timestamp);
        }
        return map;
    }

    @Override
    protected void onDataLoaded(AskBean data) {
        timestamp = data.getTimestamp();
        dataList = data.getAsk_list();
    }

    @Override
    protected com.feedss.lib.BaseListAdapter createAdapter() {
        return new TopicAdapter(getActivity(), dataList);
    }

    @Override
    public void onItemClick(AbsListView parent, View view, int position, long id) {
        TopicList topicList = (TopicList) parent.getItemAtPosition(position);
        Intent intent = new Intent(getActivity(), ClueDetailActivity.class);
        Bundle bundle = new Bundle();
        // The selected topic travels to the detail screen as a Serializable extra under the key
        // "topicList".
        bundle.putSerializable("topicList",topicList);
        intent.putExtras(bundle);
        startActivity(intent);
        // With the flag cleared, the onResume that runs on returning from the detail skips its
        // reload.
        AppConfig.reloadClues = false;
    }


}
