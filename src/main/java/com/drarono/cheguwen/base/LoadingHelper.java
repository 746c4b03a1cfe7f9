/*
 * Builds one overlay holding a spinner, a message and a login button, and switches a page among
 * four states by toggling that overlay and the content view. The constructor re-parents the
 * content view once. After that, every public show method goes through show(), which records the
 * state string and sets all five visibilities together, so nothing from an earlier state stays
 * visible. hideLoading and setEmptyText check the recorded state, so each affects only its own
 * state.
 */
package com.drarono.cheguwen.base;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarono.cheguwen.R;
import com.drarono.cheguwen.ui.account.LoginActivity;

/**
 * 页面状态切换：加载中 / 空数据 / 内容 / 未登录。内容视图在原位置被包进一个帧布局，状态视图盖在其上。
 */
public class LoadingHelper {

    public static final String LOADING = "LOADING";
    public static final String EMPTY = "EMPTY";
    public static final String CONTENT = "CONTENT";
    public static final String NOT_LOGIN = "NOT_LOGIN";

    private final View contentView;
    private final LinearLayout stateView;
    private final ProgressBar progressBar;
    private final TextView textView;
    private final Button loginButton;
    private String emptyText;
    /**
     * Starts as CONTENT, which matches the initial visibilities: overlay GONE, content untouched.
     */
    private String state = CONTENT;

    public LoadingHelper(final Context context, View contentView) {
        this.contentView = contentView;
        emptyText = context.getString(R.string.empty_default_text);

        stateView = new LinearLayout(context);
        stateView.setOrientation(LinearLayout.VERTICAL);
        stateView.setGravity(Gravity.CENTER);
        // Clickable so that touches on the overlay are consumed instead of reaching the content
        // beneath it.
        stateView.setClickable(true);
        progressBar = new ProgressBar(context);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        loginButton = new Button(context);
        loginButton.setText(R.string.login_now);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(LoginActivity.createIntent(context));
            }
        });
        stateView.addView(progressBar);
        stateView.addView(textView);
        stateView.addView(loginButton);
        stateView.setVisibility(View.GONE);

        // Wrapping needs a parent. A detached view is left alone, so the overlay is never attached
        // and the show methods only change the content view's visibility.
        ViewGroup parent = (ViewGroup) contentView.getParent();
        if (parent != null) {
            FrameLayout frame = new FrameLayout(context);
            int index = parent.indexOfChild(contentView);
            // The content view's own layout params move to the frame, so the frame takes exactly
            // the old slot (same index, same size rules) while content and overlay both fill it.
            ViewGroup.LayoutParams params = contentView.getLayoutParams();
            parent.removeViewAt(index);
            frame.addView(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            frame.addView(stateView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            parent.addView(frame, index, params);
        }
    }

    private void show(String newState, boolean progress, String text, boolean login) {
        state = newState;
        boolean content = CONTENT.equals(newState);
        // INVISIBLE rather than GONE keeps the content's space, so the frame's size does not jump
        // between states.
        contentView.setVisibility(content ? View.VISIBLE : View.INVISIBLE);
        stateView.setVisibility(content ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(progress ? View.VISIBLE : View.GONE);
        textView.setText(text);
        loginButton.setVisibility(login ? View.VISIBLE : View.GONE);
    }

    public void showLoading() {
        show(LOADING, true, textView.getContext().getString(R.string.loading_text), false);
    }

    public void hideLoading() {
        // Only ends a loading state: after showEmpty or showNotLogin this does nothing, so a late
        // hideLoading can't reveal the content.
        if (LOADING.equals(state)) {
            showContent();
        }
    }

    public void setEmptyText(String text) {
        emptyText = text;
        if (EMPTY.equals(state)) {
            textView.setText(text);
        }
    }

    public void showEmpty() {
        show(EMPTY, false, emptyText, false);
    }

    public void showContent() {
        show(CONTENT, false, "", false);
    }

    public void showNotLogin() {
        show(NOT_LOGIN, false, textView.getContext().getString(R.string.not_login_text), true);
    }

    public String getState() {
        return state;
    }
}
