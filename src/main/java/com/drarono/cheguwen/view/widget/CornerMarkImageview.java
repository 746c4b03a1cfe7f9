/*
 * A RelativeLayout that inflates a car image with a corner icon over it; setSource picks the
 * corner icon's background. Only the two-argument constructor inflates the child layout, so the
 * child images exist only for instances built through it.
 */
package com.drarono.cheguwen.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.drarono.cheguwen.R;

/**
 * @Description: 带有角标展示的layout
 */
public class CornerMarkImageview extends RelativeLayout {

    private ImageView carImage;
    private ImageView iconImage;

    public CornerMarkImageview(Context context) {
        super(context);
    }

    public CornerMarkImageview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CornerMarkImageview(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater layoutInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.imageview_corner_mark, this);
        initViews();
    }

    private void initViews() {
        carImage = (ImageView) findViewById(R.id.iv_car);
        iconImage = (ImageView)findViewById(R.id.iv_icon);
    }



    /**
     * Gives callers the car image to load content into.
     */
    public ImageView getIv_car() {
        return carImage;
    }

    // picks the corner mark icon by the source type
    public void setSource(int source) {
        // Values 2, 1 and 4 select the shop, hui and used-car mipmaps. Any other value leaves the
        // current background unchanged.
        switch (source) {
            case 2:
                iconImage.setBackgroundResource(R.mipmap.icon_corner_shop);
                break;
            case 1:
                iconImage.setBackgroundResource(R.mipmap.icon_corner_hui);
                break;
            //二手车
            case 4:
                iconImage.setBackgroundResource(R.mipmap.icon_corner_usedcar);
                break;

        }

    }


}
