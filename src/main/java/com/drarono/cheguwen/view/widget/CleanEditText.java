/*
 * An EditText that shows a clear icon at its right edge while it has focus and holds text; lifting
 * a finger over the icon empties the field. initView registers the view as its own focus and text
 * listener. Focus changes are also passed to an optional promptListener. Replacing the focus
 * listener from outside stops the icon from updating on focus.
 */
package com.drarono.cheguwen.view.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.feedss.lib.util.DensityUtils;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.callback.ViewSelectListener;

/**
 * @Description:带清空按钮的edittext
 */
public class CleanEditText extends EditText implements TextWatcher, View.OnFocusChangeListener {


    /**
     * Taken from the XML right drawable, or a fallback mipmap. It is kept so it can be removed and
     * put back as the right compound drawable.
     */
    private Drawable clearIcon;
    /**
     * Mirrors focus so onTextChanged toggles the icon only while the field is focused.
     */
    private boolean focused;
    private Context context;
    private ViewSelectListener promptListener;


    public CleanEditText(Context context) {
        this(context, null);
        this.context = context;
    }

    public CleanEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
        this.context = context;
    }

    public CleanEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView();
    }

    private void initView() {
        // Index 2 of getCompoundDrawables is the right drawable, in left, top, right, bottom
        // order.
        clearIcon = getCompoundDrawables()[2];
        if (clearIcon == null) {
            clearIcon = getResources().getDrawable(R.mipmap.clear);
        }
        // The 20dp square bounds matter because setCompoundDrawables uses the drawable's own
        // bounds rather than its intrinsic size.
        clearIcon.setBounds(0, 0, DensityUtils.dp2px(context, 20.0F), DensityUtils.dp2px(context, 20.0F));
        setClearIconVisible(false);
        setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Hit testing runs only while the icon is shown, that is, while the right drawable is
            // non-null.
            if (getCompoundDrawables()[2] != null) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // The x range is the drawable strip between the total right padding and the plain
                // right padding. Example: width 300, total right padding 50 and right padding 10
                // give x in (250, 290).
                boolean isContain = (x > (getWidth() - getTotalPaddingRight()))
                        && (x < (getWidth() - getPaddingRight()));
                int iconHeight = getCompoundDrawables()[2].getBounds().height();
                // Assumes the icon is vertically centred. Example: height 60 and icon height 40
                // give iconTop 10, so y must be in (10, 50).
                int iconTop = (getHeight() - iconHeight) / 2;
                boolean isInnerHeight = (y > iconTop);
                boolean isOuterHeight = (y < iconHeight + iconTop);
                if (isContain && isInnerHeight&&isOuterHeight ) {
                    setText("");
                }
            }
        }
        // Super still runs so normal cursor and selection handling happens after a clear.
        return super.onTouchEvent(event);
    }



    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        this.focused = hasFocus;
        if(hasFocus){
            // On gaining focus the icon appears only if the field already has text.
            setClearIconVisible(getText().length() > 0);
        }else{
            setClearIconVisible(false);
        }
        if(promptListener!=null)
            promptListener.onViewSelectedChanged(v, hasFocus);
    }

    /**
     * 是否显示清除图标
     *
     * @param isVisibility
     */
    protected void setClearIconVisible(boolean isVisibility) {
        // Passing null removes the right drawable; the other three are kept as they are.
        Drawable clearView = isVisibility ? clearIcon : null;
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], clearView,
                getCompoundDrawables()[3]);
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Text changes while unfocused leave the icon alone. Clearing by tap happens while
        // focused, so it hides the icon here.
        if (focused) {
            setClearIconVisible(s.length() > 0);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    public void setPromptListener(ViewSelectListener promptListener) {
        this.promptListener = promptListener;
    }
}
