/*
 * A text view that turns the emoji characters in any non-empty text into sized emoji spans through
 * the emojicon library's handler. The sizes, text range and system-default flag come from XML
 * attributes or setters, and they are applied whenever text is set.
 */
package com.drarono.cheguwen.view.emojimaster;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.rockerhieu.emojicon.EmojiconHandler;
import com.rockerhieu.emojicon.R;

public class EmojiconOfficeTextView
	extends TextView
{
	private int emojiSize;
	private int textSize;
	private int textStart = 0;
	private int textLength = -1;
    private boolean useSystemDefault = false;

	public EmojiconOfficeTextView(Context context) {
		super(context);
		applyAttributes(null);
	}

	public EmojiconOfficeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyAttributes(attrs);
	}

	public EmojiconOfficeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyAttributes(attrs);
	}

	private void applyAttributes(AttributeSet attrs) {
		textSize = (int) getTextSize();
		if (attrs == null) {
			emojiSize = (int) getTextSize();
		} else {
			TypedArray a = getContext().obtainStyledAttributes(attrs,
					R.styleable.Emojicon);
			emojiSize = (int) a.getDimension(R.styleable.Emojicon_emojiconSize,
					getTextSize());
			textStart = a.getInteger(R.styleable.Emojicon_emojiconTextStart,
					textStart);
			textLength = a.getInteger(R.styleable.Emojicon_emojiconTextLength,
					textLength);
            useSystemDefault = a.getBoolean(R.styleable.Emojicon_emojiconUseSystemDefault,
                    false);
			a.recycle();
		}

		// Re-setting the text after the fields are read makes any initial text get spans built
		// with these values.
		setText(getText());
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		if (!TextUtils.isEmpty(text)) {
			SpannableStringBuilder builder = new SpannableStringBuilder(text);
			EmojiconHandler.addEmojis(getContext(), builder, emojiSize,
					textSize, textStart, textLength, useSystemDefault);
			text = builder;
		}
		super.setText(text, type);
	}

	public void setEmojiconSize(int pixels) {
		emojiSize = pixels;
		// Goes through the overridden setText, so the current text is re-spanned at the new size.
		super.setText(getText());
	}

    /**
     * Only stored; it affects the next text set, so it must be called before setText to apply to
     * the text shown.
     */
    public void setUseSystemDefault(boolean useSystemDefault) {
        this.useSystemDefault = useSystemDefault;
    }
}
