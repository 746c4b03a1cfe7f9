/*
 * Draws a vertical letter index as equal-height cells, one per letter. A touch maps its y to a
 * cell, highlights that cell, reports the letter to the listener and shows it in the optional
 * dialog TextView. Release or cancel clears the highlight and hides the dialog. Replacing the
 * letters re-measures the view.
 */
package com.drarono.cheguwen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 右侧字母导航条：按下或滑过某个字母时回调该字母，并在提示框中显示
 */
public class SideBar extends View {

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    private String[] letters = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
            "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
    /**
     * -1 means no letter; onDraw compares against it to highlight a cell, and onTouchEvent uses it
     * to report only changes.
     */
    private int choose = -1; //当前按下的字母
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 12sp converted to pixels; onMeasure uses it as the preferred cell size and onDraw as the
     * largest text size allowed.
     */
    private final float textSize;
    private TextView textDialog;
    private OnTouchingLetterChangedListener listener;

    public SideBar(Context context) {
        this(context, null);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTextView(TextView textDialog) {
        this.textDialog = textDialog;
        // The dialog stays hidden until a letter is touched.
        textDialog.setVisibility(View.INVISIBLE);
    }

    public void setLetters(String[] letters) {
        this.letters = letters;
        requestLayout();
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (textSize * 2) + getPaddingLeft() + getPaddingRight();
        // Each letter asks for 1.5 × textSize, so at 36 px text the 27 default letters want 1458
        // px plus padding.
        int height = (int) (textSize * 1.5f * letters.length) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (letters.length == 0) {
            return;
        }
        // Cells split the real content height, and the text shrinks to 80% of a cell when the view
        // is shorter than it asked for.
        float cell = (float) (getHeight() - getPaddingTop() - getPaddingBottom()) / letters.length;
        paint.setTextSize(Math.min(textSize, cell * 0.8f));
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        // Moves the baseline so that each letter sits vertically centred in its cell.
        float textOffset = -(paint.ascent() + paint.descent()) / 2;
        for (int i = 0; i < letters.length; i++) {
            paint.setColor(i == choose ? Color.parseColor("#1E88E5") : Color.parseColor("#616161"));
            paint.setFakeBoldText(i == choose);
            canvas.drawText(letters[i], x, getPaddingTop() + cell * i + cell / 2 + textOffset, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // The touch's fraction of the content height times the letter count; at 40% of the
        // 27-letter bar this is 10.8, which gives index 10, "K".
        int index = (int) ((event.getY() - getPaddingTop()) / (getHeight() - getPaddingTop() - getPaddingBottom()) * letters.length);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            choose = -1;
            // Up or cancel removes the highlight, the tint and the dialog whatever the index.
            setBackgroundColor(Color.TRANSPARENT);
            if (textDialog != null) {
                textDialog.setVisibility(View.INVISIBLE);
            }
            invalidate();
            return true;
        }
        // The tint shows on every down or move, even outside the letters.
        setBackgroundColor(0x33000000);
        // The listener fires only when the index changes, so sliding within one cell reports it
        // once; out-of-range indexes are ignored.
        if (index != choose && index >= 0 && index < letters.length) {
            choose = index;
            if (listener != null) {
                listener.onTouchingLetterChanged(letters[index]);
            }
            if (textDialog != null) {
                textDialog.setText(letters[index]);
                textDialog.setVisibility(View.VISIBLE);
            }
            invalidate();
        }
        return true;
    }
}
