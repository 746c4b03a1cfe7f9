/*
 * A two-state switch built from an inflated layout. State changes swap the background drawable and
 * move the knob ImageView between two 25dp layout params, one aligned right for on and one aligned
 * left for off. setIsOn applies a state without animation, while toggle flips the state and plays
 * an animation on the knob. State lives only in the on field and starts off. Only the two-argument
 * constructor inflates and builds the params.
 */
package com.drarono.cheguwen.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.feedss.lib.util.DensityUtils;
import com.drarono.cheguwen.R;

public class ToggleButton extends RelativeLayout {

    private RelativeLayout toggleLayout;
    private ImageView toggleButton;
    /**
     * The only record of the state, read through isOn. No listener is told when it changes.
     */
    private boolean on;

    private Context context;

    /**
     * The two param sets differ only in their parent-alignment rule, so swapping them moves the
     * knob to the other side.
     */
    private RelativeLayout.LayoutParams onLayoutParams;
    private RelativeLayout.LayoutParams offLayoutParams;

    public ToggleButton(Context context) {
        super(context);
        // Kept for loading the knob animations in animateState.
        this.context = context;
    }

    /**
     * Applies the state without animation, which suits restoring a saved value.
     */
    public void setIsOn(boolean on) {
        this.on = on;
        applyState(on);
    }

    public boolean isOn() {
        return this.on;
    }

    @SuppressWarnings("deprecation")
    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);


        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.btn_toggle, this);

        onLayoutParams = new RelativeLayout.LayoutParams(DensityUtils.dp2px(context, 25.0F), DensityUtils.dp2px(context, 25.0F));
        onLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        onLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        offLayoutParams = new RelativeLayout.LayoutParams(DensityUtils.dp2px(context, 25.0F), DensityUtils.dp2px(context, 25.0F));
        offLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        offLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        this.context = context;
        initViews();

        // At this point on still has its default false, so the switch starts in the off
        // appearance.
        refreshState();
    }

    private void initViews() {
        toggleLayout = (RelativeLayout) findViewById(R.id.lyt_toggle);
        toggleButton = (ImageView) findViewById(R.id.iv_toggle_btn);
    }

    @SuppressWarnings("deprecation")
    private void refreshState() {
        if (on) {
            toggleLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.toggle_on_back));
            toggleButton.setLayoutParams(onLayoutParams);
        } else {
            toggleLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.toggle_off_back));
            toggleButton.setLayoutParams(offLayoutParams);
        }
    }

    /**
     * Flips the state and animates it; nothing else is notified.
     */
    public void toggle() {
        on = !on;
        animateState(on);
    }

    @SuppressWarnings("deprecation")
    private void animateState(boolean on) {
        if (on) {
            toggleLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.toggle_on_back));
            // The animation is started on the knob just before its params move it to the target
            // side.
            toggleButton.startAnimation(AnimationUtils.loadAnimation(context, R.anim.toggle_on));
            toggleButton.setLayoutParams(onLayoutParams);
        } else {
            toggleLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.toggle_off_back));
            toggleButton.startAnimation(AnimationUtils.loadAnimation(context, R.anim.toggle_off));
            toggleButton.setLayoutParams(offLayoutParams);
        }
    }

    @SuppressWarnings("deprecation")
    private void applyState(boolean on) {
        if (on) {
            toggleLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.toggle_on_back));
            toggleButton.setLayoutParams(onLayoutParams);
        } else {
            toggleLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.toggle_off_back));
            toggleButton.setLayoutParams(offLayoutParams);
        }
    }

}
