/*
 * Shows one kind of used-car search condition (price, mileage or age, chosen by the int extra
 * "condition") as a single-choice list loaded from the server, and hands the tapped entry back to
 * the caller. onCreate runs setupHeader first, which sets the title and conditionType. It then
 * runs setupList, which builds the adapter and the loading presenter, and then loadConditions,
 * whose request carries conditionType, so that order matters. The reply is shown after a leading
 * "no limit" entry. A tap finishes with the entry under "used_car_basic" and the condition type as
 * the result code, while the header and the back key just finish.
 */
package com.drarono.cheguwen.ui.usedcar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feedss.lib.util.LogUtil;
import com.feedss.lib.view.annotation.ViewId;
import com.google.gson.reflect.TypeToken;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.base.LoadingHelper;
import com.drarono.cheguwen.base.SimpleBaseActivity;
import com.drarono.cheguwen.bean.HttpErrorBean;
import com.drarono.cheguwen.bean.UsedCarBasicBean;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.utils.http.NetworkRequester;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsedCarSearchConditionActivity extends SimpleBaseActivity implements View.OnClickListener {
    @ViewId(id = R.id.tv_used_car_title)
    private TextView title;
    @ViewId(id = R.id.tv_used_car_close)
    private TextView closeView;
    @ViewId(id = R.id.lyt_header)
    private RelativeLayout header;
    @ViewId(id = R.id.list)
    private ListView list;

    private ConditionAdapter adapter;
    /**
     * The adapter is given this same list instance, so appending to it here and calling setItems
     * is enough to refresh the rows.
     */
    private List<UsedCarBasicBean> conditionItems = new ArrayList<>();
    /**
     * Stays 0 unless the extra is 2, 3 or 4; it is sent as the request's type and reused as the
     * result code.
     */
    private int conditionType;

    @Override
    public int getLayoutId() {
        return R.layout.activity_used_car_search_condition;
    }

    /**
     * conditionType should be 2, 3 or 4; any other value leaves the default title and makes the
     * screen request type 0.
     */
    public static Intent createIntent(Context context,int conditionType){
        Intent intent = new Intent(context, UsedCarSearchConditionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("condition",conditionType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        setupHeader();
        setupList();
        loadConditions();
        // presenter is only created in setupList, so this call must stay after it.
        presenter.showLoading();
    }

    private void setupHeader() {
        closeView.setVisibility(View.GONE);
        header.setVisibility(View.VISIBLE);
        header.setOnClickListener(this);

        // This local shadows the field, which is written only in the three matching cases below.
        int conditionType = getIntent().getIntExtra("condition",0);
        switch (conditionType){
            case 2:
                title.setText(getString(R.string.condition_price));
                this.conditionType = 2;
                break;
            case 3:
                title.setText(getString(R.string.condition_mileage));
                this.conditionType = 3;
                break;
            case 4:
                title.setText(getString(R.string.condition_age));
                this.conditionType = 4;
                break;
        }
    }

    private void setupList(){
        if(adapter == null) {
            adapter = new ConditionAdapter(this, conditionItems);
        }
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Marking and redrawing have no visible effect, because getView never shows the
                // selection and the activity finishes right after.
                adapter.setSelected(adapter.getItemAt(position));
                adapter.notifyDataSetChanged();
                Intent intent = new Intent();
                intent.putExtra("used_car_basic",adapter.getItemAt(position));
                // The result code is the condition type rather than RESULT_OK, so the caller tells
                // which condition came back by it, for example 3 for mileage.
                setResult(conditionType, intent);
                finish();
            }
        });
        presenter = new LoadingHelper(this, list);
    }

    private void loadConditions(){
        Map params = new HashMap();
        params.put("service", "bitauto.basedicinfo");
        // Sends the condition as text, for example "4" for age.
        params.put("type", conditionType + "");

        LogUtil.log(params.toString());

        NetworkRequester requester = new NetworkRequester(UsedCarSearchConditionActivity.this);

        TypeToken<List<UsedCarBasicBean>> token = new TypeToken<List<UsedCarBasicBean>>() {};
        requester.requestJson(token, params, "2", new HttpErrorCallback<List<UsedCarBasicBean>>() {

            @Override
            public void onResponse( List<UsedCarBasicBean> response, String message) {
                // Loading is hidden before the empty check, so an empty reply still clears the
                // indicator but leaves the list blank, without even the "no limit" row.
                presenter.hideLoading();
                if (response == null || response.isEmpty()) {
                    return;
                }
                // Prepends a synthetic entry with code "0" so the user can clear this condition; a
                // two-item reply therefore ends up as three rows.
                UsedCarBasicBean bean = new UsedCarBasicBean();
                bean.setDic_code("0");
                bean.setDic_name(getString(R.string.no_limit));
                // Items are appended, not replaced; the request runs once per onCreate, so nothing
                // is duplicated.
                conditionItems.add(bean);
                conditionItems.addAll(response);
                adapter.setItems(conditionItems);
            }

            @Override
            public void showHttpError(HttpErrorBean errorData) {
                // Keeps the base error handling and then clears the loading indicator so it does
                // not stay up after a failure.
                super.showHttpError(errorData);
                presenter.hideLoading();
            }
        });

    }

    @Override
    public void onClick(View v){
        switch (v.getId()){
            case R.id.lyt_header:
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // Routes back through the header click so both paths finish the same way; returning
            // true stops the default back handling.
            header.performClick();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Holds the activity's list by reference rather than a copy. selectedItem is only recorded,
     * and getView never reads it.
     */
    class ConditionAdapter extends BaseAdapter {
        private Context context;
        List<UsedCarBasicBean> items;
        private UsedCarBasicBean selectedItem;

        public ConditionAdapter(Context context,List<UsedCarBasicBean> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public void setItems(List<UsedCarBasicBean> items){
            this.items = items;
            notifyDataSetChanged();
        }

        public void setSelected(UsedCarBasicBean bean){
            // A null bean leaves the earlier selection in place.
            if (null != bean) {
                this.selectedItem = bean;
            }
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        public UsedCarBasicBean getItemAt(int position) {
            // Throws IndexOutOfBoundsException for a position outside the list.
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, so ids only stay stable while the list is
            // unchanged.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates a row only when there is no recycled view; recycled rows keep their holder
            // in the view tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(context, R.layout.layout_used_car_selected_item, null);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_used_car_item_name);
                holder.checkIcon = (ImageView) convertView.findViewById(R.id.iv_used_car_selected);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.nameView.setText(items.get(position).getDic_name());
            // The check icon is hidden on every row, whatever was selected.
            holder.checkIcon.setVisibility(View.INVISIBLE);
            return convertView;
        }

        class ViewHolder {
            TextView nameView;
            ImageView checkIcon;
        }

    }
}
