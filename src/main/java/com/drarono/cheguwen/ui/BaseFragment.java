/*
 * Abstract fragment base. Subclasses build the view in createContentView and load data in
 * initData, which runs from onActivityCreated after the view exists. rootView is cached, so
 * onCreateView returns the first built view for the fragment's lifetime. The root view is its own
 * touch listener and consumes every touch that reaches it.
 */
package com.drarono.cheguwen.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * 基础业务页
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener, View.OnTouchListener
{

    /**
     * 每个界面的层次view
     */
    protected View rootView;

    protected Context context;

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // Built only once; later onCreateView calls, for example after onDestroyView, return the
        // same instance.
        if (rootView == null)
        {
            rootView = createContentView();
        }
        return rootView;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The host activity as of onCreate, kept for subclasses that need a Context.
        this.context = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Runs after createContentView, so initData can use rootView.
        initData();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // onTouch returns true, so touches that reach the root are consumed here instead of
        // reaching views below.
        view.setOnTouchListener(this);
        super.onViewCreated(view, savedInstanceState);
        Log.i("info", "BaseFragment -------->>onViewCreated");
    }

    /**
     * 设置fragment的view,子类需要实现且必须实现
     * 
     * @return 返回view到fragment的rootView
     */
    protected abstract View createContentView();

    /**
     * 初始化数据,子类需要实现
     */
    public abstract void initData();

    /**
     * 这样可以以防点击穿透
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        return true;
    }

    /**
     * 点击事件处理
     */
    @Override
    public void onClick(View v)
    {}



}
