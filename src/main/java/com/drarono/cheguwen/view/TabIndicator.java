/*
 * A tab item that inflates tab_indicator into itself, showing a title, an icon and a BadgeView
 * attached to the indicator container. Both constructors do the same setup and leave the badge
 * hidden. setNewMsgCountBadge shows a positive count and setNewMsgBoolBadge shows a red marker;
 * each hides the badge otherwise.
 */
package com.drarono.cheguwen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;
import com.drarono.cheguwen.R;

/**
 * tab项 单指示器 显示title 和 icon
 */
public class TabIndicator extends RelativeLayout {
    private LayoutInflater inflater;
    private View indicatorContainer;
    private ImageView iconView;
    private TextView titleView;
    private BadgeView badge;
    private Context  context;
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only defers to the RelativeLayout measurement.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public TabIndicator(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
        this.context = context;
        View view = inflater.inflate(R.layout.tab_indicator, this);
        indicatorContainer = view.findViewById(R.id.indicator_container);
        titleView = (TextView) view.findViewById(R.id.title);
        iconView = (ImageView) view.findViewById(R.id.icon);
        // The badge targets indicatorContainer and is styled small and single-line; it stays
        // hidden until one of the setters shows it.
        badge = new  BadgeView(context,indicatorContainer);
        badge.setTextSize(5);
        badge.setBackgroundResource(R.drawable.ic_emoji_nature_light);
        badge.setMaxEms(1);
        badge.setSingleLine(true);
        badge.hide();
    }

    public TabIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
        this.context = context;
        View view = inflater.inflate(R.layout.tab_indicator, this);
        indicatorContainer = view.findViewById(R.id.indicator_container);
        titleView = (TextView) view.findViewById(R.id.title);
        iconView = (ImageView) view.findViewById(R.id.icon);
        badge = new  BadgeView(context,indicatorContainer);
        badge.setTextSize(5);
        badge.setBackgroundResource(R.drawable.ic_emoji_nature_light);
        badge.setMaxEms(1);
        badge.setSingleLine(true);
        badge.hide();
    }

    /**
     * Both arguments are resource ids, and the icon is set as the ImageView's background rather
     * than its image.
     */
    public void setTitleAndIcon(int title,int icon){
        titleView.setText(title);
        iconView.setBackgroundResource(icon);
    }

    private BadgeView getBadge(){
        return badge;
    }

    /**
     * 设置角标并显示数字
     * @param countNum 未读数量，大于0显示，小于等于0不显示
     */
    public void setNewMsgCountBadge(int countNum){
        // A count of 3 shows "3", while zero or a negative count hides the badge.
        if(countNum > 0){
            getBadge().setText(""+countNum);
            getBadge().show();
        }else{
            getBadge().hide();
        }
    }

    /**
     * 设置角标小圆点
     * @param isShow  是否显示
     */
    public void setNewMsgBoolBadge(boolean isShow){
        if(isShow){
            getBadge().setText("○");
            // The red text colour stays on the badge afterwards, because setNewMsgCountBadge never
            // resets the colour.
            getBadge().setTextColor(0xffff0000);
            getBadge().show();
        }else{
            getBadge().hide();
        }
    }
}
