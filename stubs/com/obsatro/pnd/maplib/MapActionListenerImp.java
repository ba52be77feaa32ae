// Stand-in for the obsatro map library (maplib).
package com.obsatro.pnd.maplib;

import android.opengl.GLSurfaceView;

import com.obsatro.mapviewer2.MapViewer2Wrapper;

import java.util.List;

/**
 * Turns gestures into map changes and tells the map listeners what a touch hit. Drags pan the map
 * (if panning is enabled; a user pan can turn auto-centre off), pinches and double taps zoom about
 * the touch (if zooming is enabled). A touch on a marker is reported as onMarkerSelected, else one
 * on a line as onRenderableSelected, else onMapTouched.
 */
class MapActionListenerImp implements MapActionListener {

	private final AbstractMapController mController;
	private final List<MapListener> mListeners;
	/** Pinch factor not yet turned into whole zoom levels. */
	private float mPinchScale = 1f;

	/** For the Richfield renderer, which redraws continuously. */
	MapActionListenerImp(MapViewer2Wrapper mapViewer, MapControllerRichfield controller, List<MapListener> listeners) {
		this((AbstractMapController)controller, listeners);
	}

	/** For the Michi renderer; the controller asks its surface for each redraw. */
	MapActionListenerImp(GLSurfaceView holder, MapControllerMichi controller, List<MapListener> listeners) {
		this((AbstractMapController)controller, listeners);
	}

	/**
	 * @param listeners the view's synchronized listener list; it is iterated while holding its lock.
	 */
	private MapActionListenerImp(AbstractMapController controller, List<MapListener> listeners) {
		mController = controller;
		mListeners = listeners;
	}

	@Override
	public void startTranslation(int x, int y) {
		mPinchScale = 1f;
	}

	@Override
	public void endTranslation() {
		mPinchScale = 1f;
	}

	@Override
	public void onDrag(int prevX, int prevY, int x, int y) {
		int changeX = x - prevX;
		int changeY = y - prevY;
		if (mController.isPanEnabled()) {
			mController.panBy(changeX, changeY);
			if (mController.isUserPanDisablesAutoCenterEnabled()) {
				mController.setAutoCenterEnabled(false);
			}
		}
		synchronized (mListeners) {
			for (MapListener listener : mListeners) {
				listener.onDrag(x, y, changeX, changeY);
			}
		}
	}

	/** Each doubling of the pinch zooms in one level, each halving out one. */
	@Override
	public void onPinch(int x, int y, float scale) {
		if (!mController.isZoomEnabled()) {
			return;
		}
		mPinchScale *= scale;
		while (mPinchScale >= 2f) {
			mController.zoomAbout(x, y, mController.getZoomLevel() + 1);
			mPinchScale /= 2f;
		}
		while (mPinchScale <= 0.5f) {
			mController.zoomAbout(x, y, mController.getZoomLevel() - 1);
			mPinchScale *= 2f;
		}
	}

	@Override
	public void onTap(int x, int y) {
		dispatchTouch(x, y, MapListener.TouchType.TAP);
	}

	@Override
	public void onDoubleTap(int x, int y) {
		if (mController.isZoomEnabled()) {
			mController.zoomAbout(x, y, mController.getZoomLevel() + 1);
		}
		dispatchTouch(x, y, MapListener.TouchType.DOUBLE_TAP);
	}

	@Override
	public void onLongPress(int x, int y) {
		dispatchTouch(x, y, MapListener.TouchType.LONG_PRESS);
	}

	@Override
	public void onLongPressReleased(int x, int y) {
		dispatchTouch(x, y, MapListener.TouchType.LONG_PRESS_RELEASE);
	}

	private void dispatchTouch(int x, int y, MapListener.TouchType touchType) {
		Marker marker = mController.findMarkerAt(x, y);
		Renderable renderable = marker == null ? mController.findRenderableAt(x, y) : null;
		synchronized (mListeners) {
			for (MapListener listener : mListeners) {
				if (marker != null) {
					listener.onMarkerSelected(marker, touchType);
				} else if (renderable != null) {
					listener.onRenderableSelected(renderable, x, y, touchType);
				} else {
					listener.onMapTouched(x, y, touchType);
				}
			}
		}
	}
}
