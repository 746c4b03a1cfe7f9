/*
 * Hosts ClueDetailFragment and hands it the TopicList extra from the launch intent as a fragment
 * argument under the same "topicList" key. createIntent builds the matching intent.
 */
package com.drarono.cheguwen.ui.price;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.drarono.cheguwen.R;
import com.drarono.cheguwen.base.SimpleBaseActivity;
import com.drarono.cheguwen.bean.TopicList;

public class ClueDetailActivity extends SimpleBaseActivity {

    private TopicList topicList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        topicList = (TopicList) getIntent().getSerializableExtra("topicList");
        if (savedInstanceState != null) {
            // recreated: the fragment manager has restored the fragment already
            return;
        }

        // Added only on first creation, and commitAllowingStateLoss lets the add go through even
        // after state has been saved.
        Fragment fragment = ClueDetailFragment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putSerializable("topicList", topicList);
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * The extra key must match the one onCreate reads.
     */
    public static Intent createIntent(Context context, TopicList topicList) {
        Intent intent = new Intent(context, ClueDetailActivity.class);
        intent.putExtra("topicList", topicList);
        return intent;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_clue_detail;
    }
}
