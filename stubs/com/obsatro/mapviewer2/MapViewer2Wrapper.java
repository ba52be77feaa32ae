// Stand-in for the obsatro native map renderer (mapviewer2).
package com.obsatro.mapviewer2;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of the map view; it draws nothing.
 */
public class MapViewer2Wrapper implements GLSurfaceView.Renderer {

	public MapViewer2Wrapper() {
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	@Override
	public void onDrawFrame(GL10 gl) {
	}
}
