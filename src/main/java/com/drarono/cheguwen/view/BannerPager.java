/*
 * Shows banner pictures in an endless loop, moving one page right every three seconds while auto
 * play is on, lighting the matching dot and reporting short taps as link clicks. startAutoScroll
 * sets up a LoopPagerAdapter on its first call, or notifies the existing one, and then posts
 * AutoScrollTask on the shared handler. The task sends message 0, which scrolls one page and calls
 * startAutoScroll again, so the cycle runs until the handler's callbacks are removed. setPics must
 * be called before the adapter builds pages, because instantiateItem reads pics directly. Pressing
 * a page stops the cycle and a cancelled touch restarts it.
 */
package com.drarono.cheguwen.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.drarono.cheguwen.R;
import com.drarono.cheguwen.bean.Pic;
import com.drarono.cheguwen.utils.ImageUtils;

import java.util.List;

/**
 * 自定义的ViewPager 每3秒自动滑动
 */
public class BannerPager extends ViewPager {

    /**
     * Kept from ACTION_DOWN so each ACTION_MOVE can compare its total horizontal and vertical
     * travel since the press.
     */
    private int downX; //按下X坐标
    private int downY; //按下Y坐标
    private AutoScrollTask autoScrollTask;//ViewPager自动滑动类
    /**
     * One indicator view per picture; page i lights dot i % dots.size().
     */
    List<View> dots;
    private List<Pic> pics;//图片数据
    private OnLinkClickListener listener;//链接点击接口
    private boolean autoPlay = true;//是否自动切换

    public BannerPager(Context context, List<View> dots, OnLinkClickListener listener, boolean autoPlay) {
        super(context);
        this.autoPlay = autoPlay;
        this.dots = dots;
        this.listener = listener;
        autoScrollTask = new AutoScrollTask();
        //设置圆点选择
        setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                // With an empty dots list the loop body never runs, so the modulo by zero is never
                // evaluated.
                for (int j = 0; j < dots.size(); j++) {
                    // With 3 dots, page 7 lights dot 1 because 7 % 3 = 1.
                    if (j == i % dots.size()) {
                        dots.get(j).setBackgroundResource(R.mipmap.dot_change_1);
                    } else {
                        dots.get(j).setBackgroundResource(R.mipmap.dot_change_2);
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes any pending AutoScrollTask and message 0 so the loop stops once the view leaves
        // the window.
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    /**
     * 关闭自动滑动
     */
    public void stopAutoScroll() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * 开始自动滑动
     */
    public void startAutoScroll() {

        // Later calls, including each handler tick, only call notifyDataSetChanged on the existing
        // adapter.
        if (adapter == null) {
            adapter = new LoopPagerAdapter();
            setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        // When autoPlay is false the adapter is still set, but no task is posted.
        if(autoPlay){
            handler.postDelayed(autoScrollTask, 3 * 1000);
        }

    }


    /**
     * 重写scrollTo 如果不是自动滑动就不滑动
     * @param x
     * @param y
     */
    @Override
    public void scrollTo(int x, int y) {

        // When autoPlay is false every scrollTo call is dropped, so the pager's scroll offset does
        // not change.
        if (autoPlay){
            super.scrollTo(x, y);
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {
            //手指按下
            case MotionEvent.ACTION_DOWN:
                downX = (int) ev.getX();
                downY = (int) ev.getY();
                // Claims the gesture from the start so the parent cannot take a horizontal swipe
                // before this pager sees it.
                getParent().requestDisallowInterceptTouchEvent(true);//禁用父View拦截点击事件
                break;

            //手指移动
            case MotionEvent.ACTION_MOVE:
                int moveX = (int) ev.getX();
                int moveY = (int) ev.getY();

                // For example, a move of 10 px sideways and 30 px down counts as vertical, so the
                // parent may take over and scroll.
                if (Math.abs(moveY - downY) > Math.abs(moveX - downX)) {//垂直移动距离>水平移动距离时允许父View拦截事件，使父View可以滑动
                    getParent().requestDisallowInterceptTouchEvent(false);
                } else {

                    int mov = moveX - downX;
                    // At the last item a left swipe, and at item 0 a right swipe, hand the gesture
                    // back to the parent.
                    if (mov < 0 && getCurrentItem() == getAdapter().getCount() - 1) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    } else if (mov < 0 && getCurrentItem() > 0) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    } else if (mov > 0 && getCurrentItem() == 0) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    } else if (mov > 0 && getCurrentItem() < getAdapter().getCount()) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            default:
                break;
        }

        // The parent flag is set first, and the event still always reaches ViewPager's own touch
        // handling.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 设置图片数据
     * @param picData
     */
    public void setPics(List<Pic> picData) {
        // Stored as given; it must be non-null before startAutoScroll sets the adapter, since each
        // new page reads it.
        pics = picData;
    }


    /**
     * 实现自动播放的handler
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Only message 0 is handled: it moves one page right and then schedules the next tick
            // through startAutoScroll.
            switch (msg.what) {
                case 0:
                    arrowScroll(FOCUS_RIGHT);
                    startAutoScroll();
                    break;
            }
        }
    };

    /**
     * 自动滑动的任务
     */
    class AutoScrollTask implements Runnable {

        @Override
        public void run() {
            // Removing any queued message 0 first leaves at most one such message waiting in the
            // queue.
            handler.removeMessages(0);
            handler.sendEmptyMessage(0);
        }
    }

    private LoopPagerAdapter adapter;

    /**
     * viewpager的适配器
     */
    class LoopPagerAdapter extends PagerAdapter {


        @Override
        public int getCount() {
            // A count of Integer.MAX_VALUE makes the pager look endless, and the position modulo
            // the list size picks the picture.
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View view = View.inflate(getContext(), R.layout.viewpager_item, null);
            ImageView image = (ImageView) view.findViewById(R.id.image);
            // With an empty list the page is inflated without an image, which also avoids a modulo
            // by zero.
            if (!pics.isEmpty()) {
                // With 4 pictures, position 10 shows picture 2.
                ImageUtils.display(pics.get(position % pics.size()).getPhoto_url(), image, ImageUtils.carStyleOptions);
            }
            view.setOnTouchListener(new OnTouchListener() {

                private long downTime;
                private long upTime;
                private int upX;
                private int downX;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            downX = (int) event.getX();
                            downTime = System.currentTimeMillis();
                            // A press cancels the pending auto scroll; ACTION_UP does not restart
                            // it, and only ACTION_CANCEL below does.
                            handler.removeCallbacksAndMessages(null);
                            break;
                        case MotionEvent.ACTION_UP:
                            upX = (int) event.getX();
                            upTime = System.currentTimeMillis();

                            // A tap counts as a click when the finger moved at most 20 px sideways
                            // and was lifted within 500 ms; a press at x=100 released at x=115
                            // after 300 ms qualifies.
                            if (!pics.isEmpty() && downX <= upX + 20 && downX >= upX - 20 && upTime - downTime < 500) {
                                listener.onLinkClick(pics.get(position % pics.size()).getLink_adress());
                            }
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            upX = (int)event.getX();
                            startAutoScroll();
                            break;

                    }
                    // Returning true consumes the gesture so that UP and CANCEL also reach this
                    // listener.
                    return true;
                }
            });
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * 链接接口
     */
    public interface OnLinkClickListener {
        public void onLinkClick(String url);
    }

}
