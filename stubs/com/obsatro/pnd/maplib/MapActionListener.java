// Stand-in for the obsatro map library (maplib).
package com.obsatro.pnd.maplib;

/**
 * The gestures {@link MapGestureListener} recognises, in screen pixels.
 */
interface MapActionListener {

	void startTranslation(int x, int y);

	void endTranslation();

	/** A drag from (prevX,prevY) to (x,y). */
	void onDrag(int prevX, int prevY, int x, int y);

	/** A pinch by the factor scale about the pivot (x,y). */
	void onPinch(int x, int y, float scale);

	void onTap(int x, int y);

	void onDoubleTap(int x, int y);

	void onLongPress(int x, int y);

	void onLongPressReleased(int x, int y);
}
