/*
 * Shows a paged list of the signed-in user's appointments. It plugs into BaseListFragment:
 * getRequestParams builds each request, onDataLoaded keeps the reply's timestamp and list, and
 * createAdapter wraps that list in a BookAdapter. The static AppConfig.refreshPending flag, set by
 * requestRefresh, defers a reload until the next onResume.
 */
package com.drarono.cheguwen.ui.price;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;

import com.drarono.cheguwen.AppConfig;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.adapter.BookAdapter;
import com.drarono.cheguwen.bean.Book;
import com.drarono.cheguwen.bean.BookBean;
import com.drarono.cheguwen.ui.account.UserManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Paged list of the current user's appointments.
 */

public class AppointmentFragment extends BaseListFragment<BookBean> {
    /**
     * Server timestamp from the last reply, sent back with the next request; it is null until the
     * first reply arrives.
     */
    private String timestamp;

    public static AppointmentFragment newInstance() {
        AppointmentFragment f = new AppointmentFragment();
        Bundle bundle = new Bundle();
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // reload once if a refresh was requested while this page was hidden
        if (AppConfig.refreshPending){
            refreshData();
        }
        // Cleared on every resume, set or not, so one refresh request causes at most one reload.
        AppConfig.refreshPending = false;
    }

    @Override
    protected String getEmptyText() {
        return this.getActivity().getString(R.string.new_book_no_data);
    }

    @Override
    protected Class getModelClass() {
        return BookBean.class;
    }
    private boolean loaded = false;
    @Override
    protected Map getRequestParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("service", "bitauto.autoprice.appointmentlist");
        params.put("user_id", UserManager.getInstance().getUserInfo().getUser_id());
        // startIndex comes from the base class; the page size is fixed at 20.
        params.put("start_index", startIndex +"");
        params.put("page_size", "20");
        // Before any reply, timestamp is null or empty, so "0" is sent instead.
        if (TextUtils.isEmpty(timestamp)) {
            params.put("timestamp", "0");
        } else {
            params.put("timestamp", timestamp);
        }
        return params;
    }

    @Override
    protected void onDataLoaded(BookBean model) {
        timestamp = model.getTimestamp();
        // The reply's list is assigned to dataList, the list that createAdapter hands to
        // BookAdapter.
        dataList = model.getAppointment_list();
    }

    @Override
    protected com.feedss.lib.BaseListAdapter createAdapter() {
        return new BookAdapter(getActivity(), dataList);
    }

    @Override
    public void onItemClick(AbsListView parent, View view, int position, long id) {
        Book book = (Book)parent.getItemAtPosition(position);
        Intent openBook =  BookDetailActivity.createIntentWithBook(getActivity(),book, 0);
        // The detail screen is started through the host activity with request code 1, so its
        // result is delivered to the activity's onActivityResult and not to this fragment.
        getActivity().startActivityForResult(openBook, 1);
    }

    /**
     * Marks the list to be reloaded on the next resume.
     */
    public void requestRefresh(){
        AppConfig.refreshPending = true;
    }
}
