package com.dranerex.vision;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text until it fits its box, and can draw an outline round the
 * letters so that tinted text stays readable on any background.
 */
public class AutoResizeTextView extends TextView {
    private final float maxTextSize;
    private boolean outline = false;
    private boolean drawingOutline = false;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    public void setOutline(boolean outline) {
        this.outline = outline;
        invalidate();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        fitText(width, height);
    }

    private void fitText(int width, int height) {
        int textWidth = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int textHeight = height - getCompoundPaddingTop() - getCompoundPaddingBottom();
        if (textWidth <= 0 || textHeight <= 0)
            return;
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        // One pixel smaller each time until the wrapped text fits, words unbroken, or the size is minimal
        while (size > 8) {
            paint.setTextSize(size);
            StaticLayout layout = new StaticLayout(getText(), paint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            if (layout.getHeight() <= textHeight && widestWord(paint) <= textWidth)
                break;
            size--;
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    private float widestWord(TextPaint paint) {
        float widest = 0;
        for (String word : getText().toString().split("\\s+"))
            widest = Math.max(widest, paint.measureText(word));
        return widest;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (outline) {
            // The letters' outline in black first, then the letters in their own colour on top
            ColorStateList colors = getTextColors();
            drawingOutline = true;
            getPaint().setStyle(Paint.Style.STROKE);
            getPaint().setStrokeWidth(getTextSize() / 10);
            setTextColor(android.graphics.Color.BLACK);
            super.onDraw(canvas);
            getPaint().setStyle(Paint.Style.FILL);
            setTextColor(colors);
            drawingOutline = false;
        }
        super.onDraw(canvas);
    }

    @Override
    public void invalidate() {
        // Swapping colours to draw the outline must not ask for another draw
        if (!drawingOutline)
            super.invalidate();
    }
}
