package com.obsatro.pnd.maplib;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Interprets android touch and gesture events and calls appropriate callback
 * implementation function in {@link MapActionListenerImp}.
 * 
 * Note: This class is not thread-safe, and it should only be used from the UI thread.
 */
class MapGestureListener extends GestureDetector.SimpleOnGestureListener {
    /**
     * Distance in inches, scaled by the screen's dpi in the constructor. At 160 dpi this is 6 px,
     * stored squared as 36.
     */
    private static final float DRAG_THRESHOLD_MULTIPLIER = 0.0375f;
    /**
     * Kept squared so the move check can compare against dx*dx + dy*dy without a square root. It
     * is computed once per instance.
     */
    private final int DRAG_DISTANCE_SQUARED_THRESHOLD_PIXELS;
    /**
     * A pinch step whose distance ratio lies within 1% of 1.0 is not reported as a pinch.
     */
    private static final float SCALE_THRESHOLD = 0.01f;
    /**
     * Equal to MotionEvent.INVALID_POINTER_ID (-1), so handleScale's checks against that constant
     * also catch pointers cleared here.
     */
    private static final int POINTER_NOT_SET = -1;
    private static final int COORD_NOT_SET = -1;

    private final GestureDetector mGestureScanner;
    private MapActionListener mActionListener;
    private boolean mDragThresholdExceeded;
    private boolean mNewScaleGesture;
    private boolean mIsDragging;
    private boolean mIsPinching;
    private int mLongPressPointerId = POINTER_NOT_SET;
    private int mPrevX = COORD_NOT_SET;
    private int mPrevY = COORD_NOT_SET;
    private int mPointerId1 = POINTER_NOT_SET;
    private int mPointerId2 = POINTER_NOT_SET;
    private int mPrevX2 = COORD_NOT_SET;
    private int mPrevY2 = COORD_NOT_SET;
    /**
     * We keep a reference to the event for pinch gesture recognition, because
     * the required information is stored in this entity.
     */
    private MotionEvent mLastEvent;

    /**
     * Constructor of {@link MapGestureListener}.
     * 
     * @param context Context in which the map is shown.
     * @param listener The renderer specific {@link MapActionListenerImp}.
     */
    MapGestureListener(final Context context, final MapActionListener listener) {
        super();
        if (context == null) {
            throw new IllegalArgumentException("No Context given.");
        }
        if (listener == null) {
            throw new IllegalArgumentException("No renderer specific implementation given.");
        }
        // Example: at 480 dpi, 480 * 0.0375 = 18 px, giving a threshold of 324.
        DRAG_DISTANCE_SQUARED_THRESHOLD_PIXELS = distanceToPixelsSquared(DRAG_THRESHOLD_MULTIPLIER, context);
        // The detector calls back into this object for tap, double tap and long press.
        mGestureScanner = new GestureDetector(context, this);
        mActionListener = listener;
    }

    /**
     * Calculate squared pixels from distance.
     * 
     * @param distance - distance in inches.
     * @return Squared number of screen pixels in given distance.
     */
    private int distanceToPixelsSquared(final float distance, final Context context) {
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Rounded only after squaring, so a fractional pixel distance still counts.
        return Math.round(displayMetrics.densityDpi * distance * (displayMetrics.densityDpi * distance));
    }

    /**
     * Handle a touch screen motion event and call a callback implementation.
     * 
     * This method handles the following gestures: touch/long touch, drag, pinch,
     * double tap, and tap. Pinching is recognized using the android
     * {@link MotionEvent#getPointerCount()} function.
     * 
     * @param event The motion event.
     * @return True if the event is consumed, false if the event should continue to
     *         propagate in the Android view hierarchy.
     */
    boolean onTouch(final MotionEvent event) {
        // Stored so handleScale can read both pointers' positions from the current event.
        mLastEvent = event;
        // Every event goes to the detector, whatever this method returns.
        mGestureScanner.onTouchEvent(event);

        int x;
        int y;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A repeated down while a drag is active neither restarts the translation nor
                // moves the anchor.
                if (!mIsDragging) {
                    mIsDragging = true;
                    mDragThresholdExceeded = false;
                    mLongPressPointerId = POINTER_NOT_SET;
                    // Anchor for the drag threshold and for the first onDrag call.
                    mPrevX = (int)event.getX();
                    mPrevY = (int)event.getY();
                    mActionListener.startTranslation(mPrevX, mPrevY);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
                // A cancel ends a pinch like a drag: no finger stays down to drag on.
                if (mIsPinching && event.getActionMasked() != MotionEvent.ACTION_CANCEL) {
                    // Only lifting one of the two tracked pinch pointers ends the pinch. Releases
                    // of other pointers are ignored.
                    if ((mPointerId1 == event.getPointerId(event.getActionIndex()) || mPointerId2 == event
                            .getPointerId(event.getActionIndex()))) {
                        // The remaining pointer's position becomes the drag anchor, so the map
                        // does not jump when one finger lifts.
                        if (mPointerId1 == event.getPointerId(event.getActionIndex())) {
                            mPointerId1 = POINTER_NOT_SET;
                            int pointerIndex = event.findPointerIndex(mPointerId2);
                            // The index is -1 when the other pointer is no longer in the event.
                            // The old anchor is then kept.
                            if (pointerIndex != MotionEvent.INVALID_POINTER_ID) {
                                mPrevX = (int)event.getX(pointerIndex);
                                mPrevY = (int)event.getY(pointerIndex);
                            }
                        }

                        if (mPointerId2 == event.getPointerId(event.getActionIndex())) {
                            mPointerId2 = POINTER_NOT_SET;
                            int pointerIndex = event.findPointerIndex(mPointerId1);
                            if (pointerIndex != MotionEvent.INVALID_POINTER_ID) {
                                mPrevX = (int)event.getX(pointerIndex);
                                mPrevY = (int)event.getY(pointerIndex);
                            }
                        }

                        // The pinch falls back to a one-finger drag. The drag threshold has to be
                        // crossed again before onDrag is reported.
                        mPrevX2 = COORD_NOT_SET;
                        mPrevY2 = COORD_NOT_SET;
                        mIsPinching = false;
                        mIsDragging = true;
                        mDragThresholdExceeded = false;
                        handleLongPressRelease(event);
                        // The translation is restarted at the remaining pointer so later drags are
                        // relative to it.
                        mActionListener.endTranslation();
                        mActionListener.startTranslation(mPrevX, mPrevY);
                    }
                } else if (mIsDragging || mIsPinching) {
                    // Ends a plain one-finger drag, or a cancelled drag or pinch.
                    mIsDragging = false;
                    mIsPinching = false;
                    mDragThresholdExceeded = false;
                    handleLongPressRelease(event);
                    mActionListener.endTranslation();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mIsDragging) {
                    x = (int)event.getX();
                    y = (int)event.getY();
                    int deltaX = x - mPrevX;
                    int deltaY = y - mPrevY;

                    // Once exceeded, every move is passed on. Example with threshold 36: a move of
                    // (4,4) gives 32 and is held back, while (5,4) gives 41 and is reported.
                    if (mDragThresholdExceeded
                            || DRAG_DISTANCE_SQUARED_THRESHOLD_PIXELS < (deltaX * deltaX + deltaY * deltaY)) {
                        // The anchor moves only when a drag is reported, so small moves add up
                        // until they cross the threshold.
                        mActionListener.onDrag(mPrevX, mPrevY, x, y);
                        mPrevX = x;
                        mPrevY = y;
                        mDragThresholdExceeded = true;
                        return true;
                    }
                    // While under the threshold the event is reported as not consumed.
                    return false;
                }
                if (mIsPinching) {
                    return handleScale();
                }
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger going down starts a pinch. A third finger changes
                // nothing.
                if (event.getPointerCount() == 2) {
                    mPointerId1 = event.getPointerId(0);
                    mPrevX = (int)event.getX(0);
                    mPrevY = (int)event.getY(0);
                    mPointerId2 = event.getPointerId(1);
                    mPrevX2 = (int)event.getX(1);
                    mPrevY2 = (int)event.getY(1);
                    mIsPinching = true;
                    // The first handleScale call after this only records positions.
                    mNewScaleGesture = true;
                    mIsDragging = false;
                    mDragThresholdExceeded = false;
                    mActionListener.endTranslation();
                    // The translation restarts at the second pointer's position.
                    mActionListener.startTranslation(mPrevX2, mPrevY2);
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Release long press onscreen.
     * 
     * @param event {@link MotionEvent} that holds the position.
     */
    private void handleLongPressRelease(final MotionEvent event) {
        // Only the pointer that started the long press reports its release. The position comes
        // from the event's first pointer.
        if (mLongPressPointerId == event.getPointerId(event.getActionIndex())) {
            mActionListener.onLongPressReleased((int)event.getX(), (int)event.getY());
            mLongPressPointerId = POINTER_NOT_SET;
        }
    }

    @Override
    public boolean onSingleTapConfirmed(final MotionEvent e) {
        // Null after onDestroy, so detector callbacks are dropped from then on.
        if (mActionListener != null) {
            mActionListener.onTap((int)e.getX(), (int)e.getY());
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(final MotionEvent e) {
        if (mActionListener != null) {
            mActionListener.onDoubleTap((int)e.getX(), (int)e.getY());
        }
        return true;
    }

    /**
     * Remembers the long pressing pointer, so that its release can be reported.
     */
    @Override
    public void onLongPress(final MotionEvent e) {
        // Recorded before the callback so a later up or cancel can match it.
        mLongPressPointerId = e.getPointerId(e.getActionIndex());

        if (mActionListener != null) {
            mActionListener.onLongPress((int)e.getX(), (int)e.getY());
        }
    }

    public void onDestroy() {
        // Tap, double tap and long press callbacks check for null after this.
        mActionListener = null;
    }

    /**
     * Handle scaling when two pointers are used.
     * 
     * @return Always returns true (indicating event is used).
     */
    private boolean handleScale() {
        // POINTER_NOT_SET equals INVALID_POINTER_ID, so this requires both pinch pointers to still
        // be tracked.
        if (mPointerId1 != MotionEvent.INVALID_POINTER_ID && mPointerId2 != MotionEvent.INVALID_POINTER_ID) {

            int nonNullX1;
            int nonNullY1;
            int nonNullX2;
            int nonNullY2;

            // Both pointers must still be part of the event
            int pointerIndex1 = mLastEvent.findPointerIndex(mPointerId1);
            int pointerIndex2 = mLastEvent.findPointerIndex(mPointerId2);
            if (pointerIndex1 != MotionEvent.INVALID_POINTER_ID && pointerIndex2 != MotionEvent.INVALID_POINTER_ID) {
                nonNullX1 = (int)mLastEvent.getX(pointerIndex1);
                nonNullY1 = (int)mLastEvent.getY(pointerIndex1);
                nonNullX2 = (int)mLastEvent.getX(pointerIndex2);
                nonNullY2 = (int)mLastEvent.getY(pointerIndex2);
            } else {
                // Previous positions stay unchanged when a pointer is missing from the event.
                return true;
            }

            // The ratio needs a previous pair of positions, so the first event only stores them.
            if (mNewScaleGesture) {
                /*
                 * We need two consecutive gesture events to get relative
                 * movements.
                 */
                mNewScaleGesture = false;
            } else {
                /*
                 * Ratio of current distance to previous distance.
                 */
                final float scale =
                        (float)Math.sqrt((float)((nonNullY2 - nonNullY1) * (nonNullY2 - nonNullY1) + (nonNullX2 - nonNullX1)
                                * (nonNullX2 - nonNullX1))
                                / ((mPrevY2 - mPrevY) * (mPrevY2 - mPrevY) + (mPrevX2 - mPrevX) * (mPrevX2 - mPrevX)));

                /*
                 * To prevent false positives, we threshold for a minimum relative
                 * scaling, e.g. when the user is trying to pan using two fingers.
                 */
                if (Math.abs(scale - 1.0f) < SCALE_THRESHOLD) {
                    // Skipped steps do not update the previous positions, so a slow pinch builds
                    // up until it passes the 1% band. Example: distances of 100 then 100.5 give
                    // 1.005, which is skipped.
                    return true;
                }

                /*
                 * The virtual center is the point from which the pinch gesture scales
                 * out in all directions. The following calculations find that location
                 * in a robust way, i.e. also when the scaling gesture is partially
                 * horizontal and partially vertical.
                 */

                final float centerY;
                // The center is where the line through the two current touch points crosses y=0 or
                // x=0.
                final float centerX;
                // The vertical-crossing branch is taken when dx is zero or |dx| <= |dy|.
                if ((nonNullX2 - nonNullX1) == 0 || ((nonNullY2 - nonNullY1) != 0 && Math.abs(nonNullX2 - nonNullX1) <= Math.abs(nonNullY2 - nonNullY1))) {
                    // Less horizontal than vertical, solve for y=0.
                    centerY = 0.0f;
                    // Example: points (10,20) and (20,60) give 20 - 10/40 * 60 = 5, so the center
                    // is (5,0).
                    centerX = nonNullX2 - (float)(nonNullX2 - nonNullX1) / (nonNullY2 - nonNullY1) * nonNullY2;
                } else {
                    // Less vertical than horizontal, solve for x=0.
                    centerX = 0.0f;
                    centerY = nonNullY2 - (float)(nonNullY2 - nonNullY1) / (nonNullX2 - nonNullX1) * nonNullX2;
                }

                // r11/r21 are the current distances of pointers 1 and 2 from the center, and
                // r12/r22 their previous distances.
                final float r11 = (float)Math.sqrt((nonNullY1 - centerY) * (nonNullY1 - centerY) + (nonNullX1 - centerX)
                        * (nonNullX1 - centerX));
                final float r12 = (float)Math.sqrt((mPrevY - centerY) * (mPrevY - centerY) + (mPrevX - centerX)
                        * (mPrevX - centerX));
                final float r21 = (float)Math.sqrt((nonNullY2 - centerY) * (nonNullY2 - centerY) + (nonNullX2 - centerX)
                        * (nonNullX2 - centerX));
                final float r22 = (float)Math.sqrt((mPrevY2 - centerY) * (mPrevY2 - centerY) + (mPrevX2 - centerX)
                        * (mPrevX2 - centerX));

                // Offsets of the midpoint from the center.
                final float offsetY = (float)(nonNullY1 + nonNullY2) / 2 - centerY;
                final float offsetX = (float)(nonNullX1 + nonNullX2) / 2 - centerX;

                // Distance from the center to the point that is fixed under the linear map sending
                // r12 to r11 and r22 to r21.
                final float pivot = (r12 * r21 - r11 * r22) / (r12 - r11 - r22 + r21);

                final float dist = (float)Math.sqrt(offsetY * offsetY + offsetX * offsetX);

                // The pivot is placed along the line from the center through the midpoint, at
                // distance pivot.
                mActionListener.onPinch((int)(centerX + offsetX * (pivot / dist)), (int)(centerY + offsetY * (pivot / dist)), scale);
            }

            // Becomes the baseline for the next ratio only after a step was reported or the
            // gesture was new.
            mPrevX = nonNullX1;
            mPrevY = nonNullY1;
            mPrevX2 = nonNullX2;
            mPrevY2 = nonNullY2;
        }
        return true;
    }
}
