/*
 * Draws two overlays after the normal EditText drawing: a label once something is typed, and an
 * optional counter at the bottom right. The constructor reserves one line of label-sized space
 * above and below the text for them. The setters invalidate the view, so a change shows on the
 * next draw.
 */
package com.obvalin.plugin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText that keeps its label visible: once there is text, the floating label (by default the
 * hint) is drawn small above it. With a maximum set, a "count / maximum" counter is drawn under the
 * text, red while the text is longer; the maximum does not stop typing.
 */
public class MaterialEditText extends AppCompatEditText {

    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CharSequence floatingLabelText;
    private int maxCharacters;

    public MaterialEditText(Context context) {
        this(context, null);
    }

    public MaterialEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public MaterialEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 12sp: scaledDensity follows the user's font-size setting, so at scaledDensity 3 the
        // label text is 36px.
        labelPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        // The extra padding is one label line, added on top of any padding already set so the
        // label and counter do not cover the text. A later setPadding call replaces it.
        int extra = (int) labelPaint.getFontSpacing();
        setPadding(getPaddingLeft(), getPaddingTop() + extra, getPaddingRight(), getPaddingBottom() + extra);
    }

    public CharSequence getFloatingLabelText() {
        return floatingLabelText != null ? floatingLabelText : getHint();
    }

    public void setFloatingLabelText(CharSequence floatingLabelText) {
        this.floatingLabelText = floatingLabelText;
        invalidate();
    }

    public void setMaxCharacters(int maxCharacters) {
        this.maxCharacters = maxCharacters;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A null text counts as length 0, so the label is hidden and the counter shows 0.
        int length = getText() == null ? 0 : getText().length();
        // The canvas is shifted by the scroll offset, so adding getScrollX and getScrollY keeps
        // the overlays fixed to the view while the text scrolls.
        int left = getScrollX() + getPaddingLeft();
        CharSequence label = getFloatingLabelText();
        if (length > 0 && !TextUtils.isEmpty(label)) {
            labelPaint.setColor(getCurrentHintTextColor());
            // ascent is negative, so a baseline at scrollY minus ascent puts the top of the label
            // on the view's top edge, inside the reserved padding.
            canvas.drawText(label.toString(), left, getScrollY() - labelPaint.ascent(), labelPaint);
        }
        if (maxCharacters > 0) {
            String counter = length + " / " + maxCharacters;
            // The counter turns red only past the limit: 10 / 10 keeps the hint colour and 11 / 10
            // is red.
            labelPaint.setColor(length > maxCharacters ? Color.RED : getCurrentHintTextColor());
            // The counter is right-aligned: its measured width is taken off the inner right edge.
            float x = getScrollX() + getWidth() - getPaddingRight() - labelPaint.measureText(counter);
            canvas.drawText(counter, x, getScrollY() + getHeight() - labelPaint.descent(), labelPaint);
        }
    }
}
