/*
 * A RelativeLayout that inflates a selected image together with a delete icon. One click listener
 * is shared by both children and the container. Only the two-argument constructor inflates, so the
 * children exist only in that case.
 */
package com.drarono.cheguwen.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.drarono.cheguwen.R;

public class DeletableImageView extends RelativeLayout {

    private ImageView selectedImage;
    private ImageView deleteImage;

    public DeletableImageView(Context context) {
        super(context);
    }

    public DeletableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DeletableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater layoutInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.deletable_image_view, this);
        initViews();
    }

    private void initViews() {
        selectedImage = (ImageView) findViewById(R.id.iv_selected);
        deleteImage = (ImageView) findViewById(R.id.iv_delete);
    }

    public ImageView getSelectedImage() {
        return selectedImage;
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // The same listener goes on both children and the container, so the View passed to onClick
        // is what tells a delete tap from an image tap.
        deleteImage.setOnClickListener(l);
        selectedImage.setOnClickListener(l);
        super.setOnClickListener(l);
    }
}
