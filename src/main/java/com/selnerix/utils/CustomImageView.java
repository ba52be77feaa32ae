/*
 * Shows one image that the user can drag with one finger and pinch-zoom with two, by keeping its
 * own Matrix and drawing the bitmap through it. The first window focus with an image present fits
 * the image centred in the view and keeps that scale as the lower zoom limit. Touch events switch
 * between the NONE, DRAG and ZOOM states, and each move rebuilds the matrix from the copy saved
 * when the gesture began. After each change, checkBounds corrects the translation so the image
 * stays inside the view, or covers it when larger.
 */
package com.selnerix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.selnerix.statusandroid.Tools;

public class CustomImageView extends ImageView implements View.OnTouchListener
{
    //initial setup
    private Paint backgroundPaint=null;
    /**
     * Stays true until the first fit has been done, so the fit happens once and later focus
     * changes leave the user's zoom and position alone.
     */
    private boolean firstopen =true;
    float imageWidth =0;
    float imageHeight =0;
    Matrix matrix = new Matrix();
    /**
     * Copy of the matrix taken when a gesture starts; each move restarts from this copy, so the
     * offset or scale is measured from the gesture's start and does not add up event by event.
     */
    Matrix savedMatrix = new Matrix();
    int mode = NONE;
    PointF start = new PointF();
    PointF mid = new PointF();
    /**
     * Finger spacing when the second finger went down; the zoom factor is the current spacing
     * divided by this.
     */
    float oldDist = 1f;

    boolean inputEnabled =true;

    public void setInputEnabled(boolean enabled) {

        inputEnabled =enabled;
    }

    private float mScaleFactor = 1.f;
    /**
     * Matrix values of the first centred fit; its x-scale is the smallest scale a pinch may shrink
     * the image to.
     */
    float[] minScaleVals = new float[9];
    float pivotPointX = 0;
    float pivotPointY = 0;
//we can be in one of these 3 states
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;

    //constructors
    public CustomImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        try
        {
            backgroundPaint = new Paint();
            backgroundPaint.setARGB(32, 255, 255, 255);
            backgroundPaint.setStyle(Paint.Style.FILL);
        }
        catch(Exception e)
        {Tools.handleException(e);}
    }
    public CustomImageView(Context context)
    {
        this(context, null);
    }
    public CustomImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    //set the bitmap we want to display
    public void setBitmap(Bitmap bit)
    {
        this.setImageBitmap(bit);
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        try
        {
            super.onWindowFocusChanged(hasFocus);
            if(firstopen && this.getDrawable() != null)
            {
                firstopen = false;
                imageWidth = this.getDrawable().getIntrinsicWidth();
                imageHeight = this.getDrawable().getIntrinsicHeight();
                RectF drawableRect = new RectF(0, 0, imageWidth, imageHeight);
                RectF viewRect = new RectF(0, 0, getWidth(), getHeight());
                // CENTER scales the image by the smaller of the two view/image ratios and centres
                // it, e.g. a 1000x500 image in a 500x500 view gets scale 0.5 and a 125 px top
                // offset.
                matrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
                matrix.getValues(minScaleVals);
                setImageMatrix(matrix);
                invalidate();
            }	
        }
        catch(Exception e)
        {Tools.handleException(e);}
    }
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // With input off, every touch is still reported as handled, so it does not pass on to
        // other views.
        if(!inputEnabled)
            return true;
        try
        {
            switch (event.getAction() & MotionEvent.ACTION_MASK)
            {
                case MotionEvent.ACTION_DOWN:
                    //single touch, which starts the move of the view
                    savedMatrix.set(matrix);
                    start.set(event.getX(), event.getY());
                    mode = DRAG;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    //second finger touched, its a pinch zoom
                    oldDist = spacing(event);
                    // Pinches with fingers 10 px apart or less are ignored, which keeps the
                    // division by oldDist away from near-zero values.
                    if (oldDist > 10f)
                    {
                        savedMatrix.set(matrix);
                        midPoint(mid, event);
                        mode = ZOOM;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    //we are done moving the view
                    mode = NONE;
                    break;
                case MotionEvent.ACTION_MOVE:
                    //drag mode, then were dragging view
                    if (mode == DRAG)
                    {
                        matrix.set(savedMatrix);
                        // Passes the whole offset since ACTION_DOWN; checkBounds may shorten it
                        // before it is applied.
                        checkBounds(event.getX() - start.x, event.getY() - start.y);
                    }

                    //pinch zoom, then we are scaling
                    else if (mode == ZOOM)
                    {
                        float newDist = spacing(event);
                        if (newDist > 10f)
                        {
                            float scale = (newDist/ oldDist);
                            float[] values = new float[9];
                            matrix.getValues(values);
                            // Zooming in is always allowed; zooming out only while the current
                            // x-scale is above the first fit's. The check uses the matrix before
                            // this move, so one move may still go a little below the limit.
                            if(scale>1 || (scale<1 && values[0]>minScaleVals[0]))
                            {
                                matrix.set(savedMatrix);
                                matrix.postScale(scale, scale, mid.x, mid.y);
                            }
                            // Even with no drag, the zoom can leave a gap at an edge, so the
                            // bounds are checked again with a zero offset.
                            checkBounds(0, 0);
                        }

                    }
                    break;
            }
            this.setImageMatrix(matrix);
        }
        catch(Exception e)
        {
            Tools.handleException(e);
        }
        return true; // indicate event was handled
    }
    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);
    }
    @Override
    public void onDraw(Canvas canvas)
    {
        try
        {
            // A white fill at alpha 32 sits behind the image; super.onDraw is not called, so only
            // the bitmap drawn here through matrix is shown.
            canvas.drawRect(0, 0, getWidth()-1, getHeight()-1, backgroundPaint);
            if (this.getDrawable() != null)
            {
            canvas.save();
            canvas.translate(0, 0);
            // Only BitmapDrawables can be drawn here; any other drawable fails the cast and ends
            // in the exception handler.
            canvas.drawBitmap(((BitmapDrawable)this.getDrawable()).getBitmap(), matrix, null);
            canvas.restore();
            }	
        }
        catch(Exception e)
        {Tools.handleException(e);}
    }
    /**
     * Changes the wanted offset (X, Y) so the image stays within the view when it fits, and covers
     * it fully when it is larger, then applies the offset. Example: view width 500, image 800 wide
     * at x -100, X 150 gives x+X 50 > 0, so X becomes 100 and the left edge lands at 0.
     */
    public void checkBounds(float X, float Y)
    {
        try
        {
            float[] v = new float[9];
            matrix.getValues(v);

            float x = v[Matrix.MTRANS_X];
            float y = v[Matrix.MTRANS_Y];
            float w = (v[Matrix.MSCALE_X]* this.getDrawable().getIntrinsicWidth());
            float h = (v[Matrix.MSCALE_Y]* this.getDrawable().getIntrinsicHeight());

            // The cast to int truncates w, so a width a fraction above the view's still counts as
            // fitting.
            if ((int)w <= getWidth())
            {
                if (x + X < 0)
                    X = -x;
                if (x + X + w > getWidth())
                {
                    X = getWidth() - x - w;
                }
            }
            else
            {
                if (x + X > 0)
                    X = -x;
                if (x + X + w < getWidth())
                    X = getWidth() - x - w;
            }

            if ((int)h <= getHeight())
            {
                if (y + Y < 0)
                    Y = -y;
                if (y + Y + h > getHeight())
                    Y = getHeight() - y - h;
            }
            else
            {
                if (y + Y > 0)
                    Y = -y;
                if (y + Y + h < getHeight())
                    Y = getHeight() - y - h;
            }	
            matrix.postTranslate(X, Y);
        }
        catch(Exception e) 
        {Tools.handleException(e);}
    }
    @Override
    public void setImageDrawable(Drawable drawable)
    {
        try
        {
            int drawableWidth = drawable.getIntrinsicWidth();
            int drawableHeight = drawable.getIntrinsicHeight();
            // The fit is worked out from the layout params, which must be set by now; a null
            // drawable fails here and only super is called.
            mScaleFactor = Math.min((float) this.getLayoutParams().width / (float) drawableWidth, (float) this.getLayoutParams().height / (float) drawableHeight);
            int newWidth = (int) (drawableWidth * mScaleFactor);
            int newHeight = (int) (drawableHeight * mScaleFactor);
            pivotPointX = (this.getLayoutParams().width - newWidth) / 2f;
            pivotPointY = (this.getLayoutParams().height - newHeight) / 2f;
        }
        catch(Exception e)
        {Tools.handleException(e);}
        super.setImageDrawable(drawable);
        // An image that arrives after the window got its focus gets its first fit now.
        if (firstopen && hasWindowFocus())
            onWindowFocusChanged(true);
    }
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        onTouchEvent(event);
        // Returning false lets the touch go on to the next handler after onTouchEvent has used it.
        return false;
    }
    //only used for pinch zoom
    private float spacing(MotionEvent event)
    {
        // Straight-line distance between the first two pointers, e.g. (0,0) and (30,40) give 50.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }
    private void midPoint(PointF point, MotionEvent event)
    {
        point.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
    }
}
