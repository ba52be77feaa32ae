/*
 * Measures an image view at the full width offered by its parent, with a height that keeps the
 * drawable's aspect ratio. When no drawable is set, it falls back to the default measuring.
 */
package com.selnerix.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.selnerix.statusandroid.Tools;

public class DynamicImageView extends ImageView {

    public DynamicImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) { 
        try {
            final Drawable drawable = this.getDrawable();

            if (drawable != null) {
                final int width = View.MeasureSpec.getSize(widthMeasureSpec); 
                final int diw = drawable.getIntrinsicWidth();
                final int dih = drawable.getIntrinsicHeight();
                //Calculate the new height to keep the image aspect ratio 
                final int height = (int) Math.ceil(((float) width * (float) dih) / diw);
                this.setMeasuredDimension(width, height);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } catch (Exception ex) {
            Tools.handleException(ex);
        }
    }
}
