/*
 * A TextView with two ways to strike through its text: setStriked switches the paint's
 * strike-through flag, and onDraw draws a thick red line over the text while the striked field is
 * true. The three capitalised setters only request a redraw.
 */
package com.selnerix.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextView extends TextView {
    Paint paint = new Paint();

    boolean striked = false;

    Rect bounds = new Rect();

    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Requests a redraw through invalidate; the argument is not read.
     */
    public void SetColor(int newcolor)
    {
        invalidate();
    }

    public void SetRotation(int newangle, int neww, int newh)
    {
        invalidate();
    }

    public void SetText(String newtext)
    {
        invalidate();
    }

    /**
     * Uses OR to set the strike-through bit and AND with its complement to clear it, so every
     * other paint flag keeps its value.
     */
    public void setStriked (boolean striked) {
        if(striked)
            setPaintFlags (getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        else
            setPaintFlags (getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
    }

    /**
     * The extra red line is drawn only while the striked field is true, over the text. The text
     * itself is always drawn once by the base class.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (striked)
        {
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.FILL);
            paint.setFakeBoldText(true);
            paint.setStrikeThruText(true);
            paint.setStrokeWidth(10);
            // setFlags replaces the whole flag set, so this paint keeps only anti-aliasing.
            paint.setFlags(paint.ANTI_ALIAS_FLAG);

            // The base class draws the text first, so the red line is painted on top of it.
            super.onDraw(canvas);

            // The bounds are measured with the view's own text paint. For example, if left is 2
            // and width is 80, the line runs from x 2 to x 82 at half the bounds height.
            getPaint().getTextBounds("" + getText(), 0, getText().length(), bounds);

            if (bounds != null)
                canvas.drawLine(bounds.left, bounds.height() / 2, bounds.left + bounds.width(), bounds.height() / 2, paint);
            return;
        }

        super.onDraw(canvas);
    }
}
