// Stand-in for the obsatro map library (maplib).
package com.obsatro.pnd.maplib;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Map controller of the Michi renderer, which is its own (drawing nothing) renderer. It draws
 * only when asked, so every change requests a render of the surface; the surface size comes with
 * onSurfaceChanged.
 */
public class MapControllerMichi extends AbstractMapController implements GLSurfaceView.Renderer {

	private final GLSurfaceView mSurface;

	/**
	 * @param surface the surface the map is drawn on.
	 * @param mapView the map view.
	 * @throws InitialisationException when the renderer cannot be set up; nothing native is set up
	 *             here, so it is not thrown.
	 */
	public MapControllerMichi(GLSurfaceView surface, MapView mapView) throws InitialisationException {
		super(mapView.getContext());
		mSurface = surface;
	}

	/** The surface the map is drawn on. */
	public GLSurfaceView getHolder() {
		return mSurface;
	}

	@Override
	void onMapChanged() {
		mSurface.requestRender();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		setViewSize(width, height);
	}

	/** Draws nothing. */
	@Override
	public void onDrawFrame(GL10 gl) {
	}
}
