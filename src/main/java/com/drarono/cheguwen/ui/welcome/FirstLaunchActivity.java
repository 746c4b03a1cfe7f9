/*
 * Shows four guide images in a ViewFlipper that the user swipes through, then opens the login
 * screen. Every touch goes to a GestureDetector in dispatchTouchEvent, and onFling decides the
 * direction. A left swipe on the last image leaves for login, and on the second-last image it
 * moves on and, after half a second, swaps the skip button for the enter button. A right swipe
 * moves back and brings the skip button back. Both buttons open login and finish this screen.
 */
package com.drarono.cheguwen.ui.welcome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.feedss.lib.util.DensityUtils;
import com.feedss.lib.view.annotation.ViewId;
import com.drarono.cheguwen.AppConfig;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.base.SimpleBaseActivity;
import com.drarono.cheguwen.ui.account.LoginActivity;

public class FirstLaunchActivity extends SimpleBaseActivity implements GestureDetector.OnGestureListener {
    private GestureDetector gestureDetector;
    @ViewId(id = R.id.tv_into)
    TextView tvInto;
    @ViewId(id = R.id.tv_skip)
    TextView tvSkip;
    /**
     * The array order is the page order; onFling reads indexes length-1 and length-2, so it needs
     * at least two images.
     */
    private int guideImages[] = {
            R.mipmap.guide1,
            R.mipmap.guide2,
            R.mipmap.guide3,
            R.mipmap.guide4};
    private ViewFlipper viewFlipper;

    public static Intent newIntent(Context context) {
        return new Intent(context, FirstLaunchActivity.class);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_first_launch;
    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gestureDetector = new GestureDetector(this);
        viewFlipper = (ViewFlipper) findViewById(R.id.viewflipper);
        for (int i : guideImages) {
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(i);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            viewFlipper.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Screen width in dp divided by 384, so the buttons scale against a 384dp-wide design. A
        // 1080 px screen at density 3 is 360dp, which gives a scale of 0.9375 and a skip button of
        // 56.25 by 23.4375 dp.
        float scale = AppConfig.screenWidth / AppConfig.screenDensity / 384f;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DensityUtils.dp2px(this, 60 * scale), DensityUtils.dp2px(this, 25 * scale));
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.topMargin = DensityUtils.dp2px(this, 10 * scale);
        params.rightMargin = DensityUtils.dp2px(this, 10 * scale);
        tvSkip.setLayoutParams(params);

        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(DensityUtils.dp2px(this, 170 * scale), DensityUtils.dp2px(this, 40 * scale));
        params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params2.setMargins(0, 0, 0, DensityUtils.dp2px(this, 45 * scale));
        tvInto.setLayoutParams(params2);

        // Skip and enter both lead to the same place: login opens and this screen finishes.
        tvSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(LoginActivity.createIntent(FirstLaunchActivity.this));
                finish();
            }
        });
        tvInto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(LoginActivity.createIntent(FirstLaunchActivity.this));
                finish();
            }
        });

    }

    @Override
    public boolean onDown(MotionEvent e) {
        viewFlipper.setClickable(true);
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        viewFlipper.setClickable(false);
        // A horizontal travel of more than 120 px counts as a swipe. A start x of 400 and an end x
        // of 250 give 150, which is a left swipe to the next page. Shorter moves change nothing
        // but still return true.
        if (e1.getX() - e2.getX() > 120) {
            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
            // The page position is found by comparing the current view by identity with the last
            // and second-last children.
            View lastChild = viewFlipper.getChildAt(guideImages.length - 1);
            View secondLastChild = viewFlipper.getChildAt(guideImages.length - 2);
            View currentView = viewFlipper.getCurrentView();
            if (lastChild == currentView) {
                startActivity(LoginActivity.createIntent(this));
                finish();
            } else {
                if (currentView == secondLastChild) {
                    viewFlipper.showNext();
                    // The page changes at once, and 500 ms later the handler shows tvInto and
                    // hides tvSkip.
                    handler.sendEmptyMessageDelayed(0, 500);
                } else {
                    viewFlipper.showNext();
                }
            }
            return true;
        } else if (e1.getX() - e2.getX() < -120) {
            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
            // Every right swipe, even on the first page, hides enter and shows skip.
            tvInto.setVisibility(View.GONE);
            tvSkip.setVisibility(View.VISIBLE);
            View firstChild = viewFlipper.getChildAt(0);
            if (firstChild == viewFlipper.getCurrentView()) {
                Toast.makeText(this, "已经滑到第一页啦", Toast.LENGTH_LONG).show();
            } else {
                viewFlipper.showPrevious();
            }
            return true;
        }
        return true;
    }


    /**
     * dispatchTouchEvent -> onTouchEvent
     */
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Every event reaches the detector before normal dispatch, so swipes are seen even when a
     * child view consumes the touch, and the event is always reported as handled.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        super.dispatchTouchEvent(ev);
        return true;
    }

    /**
     * Built while the activity is constructed on the main thread, so handleMessage runs on the UI
     * thread; the message contents are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            tvInto.setVisibility(View.VISIBLE);
            tvSkip.setVisibility(View.GONE);
        }
    };


}
