/*
 * Lets the user type a search term or tap one of the saved recent terms, and returns the choice to
 * the caller as the "search_content" extra with RESULT_OK. The history list read from
 * AppConfigManager backs the on-screen adapter and is saved back after each new non-empty search.
 */
package com.drarono.cheguwen.ui.orders;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.feedss.lib.view.annotation.ViewId;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.base.SimpleBaseActivity;
import com.drarono.cheguwen.utils.AppConfigManager;

import java.util.List;

public class OrderSearchAccountActivity extends SimpleBaseActivity implements View.OnClickListener{

    @ViewId(id = R.id.et_search)
    EditText searchEdit;

    @ViewId(id = R.id.lv_searchcontent)
    ListView resultList;

    @ViewId(id = R.id.btn_search)
    Button searchButton;

    List<String> history;

    private ArrayAdapter<String> adapter;

    public static Intent createIntent(Context context){
        return new Intent(context,OrderSearchAccountActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_searchaccount;
    }

    private void initViews(){
        searchButton.setOnClickListener(this);

        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // The tapped position indexes the same history list that the adapter displays.
                intent.putExtra("search_content",history.get(position));
                setResult(RESULT_OK,intent);
                finish();
            }
        });

        history = AppConfigManager.getInstance(this).getSearchContent();
        adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,history);

        resultList.setAdapter(adapter);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_search:
                String result = searchEdit.getText().toString().trim();
                // A non-empty term is put first and the list is cut to its five newest entries
                // before being saved, so a sixth search drops the oldest one. The same term
                // searched twice is stored twice. Blank input saves nothing and returns an empty
                // string.
                if (!TextUtils.isEmpty(result)) {
                    history.add(0,result);
                    while(history.size() > 5){
                        history.remove(history.size()-1);
                    }
                    AppConfigManager.getInstance(this).setSearchContent(history);
                }else{
                    result = "";
                }
               Intent intent = new Intent();
                intent.putExtra("search_content",result);
                setResult(RESULT_OK,intent);
                finish();
                searchEdit.setText("");
                break;
        }
    }
}
