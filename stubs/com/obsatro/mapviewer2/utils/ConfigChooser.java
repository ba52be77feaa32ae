// Stand-in for the obsatro native map renderer (mapviewer2).
package com.obsatro.mapviewer2.utils;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks an RGB888 EGL config for an OpenGL ES version with at least the given stencil and depth
 * sizes, with an alpha channel if asked.
 */
public class ConfigChooser implements GLSurfaceView.EGLConfigChooser {

	private static final int EGL_OPENGL_ES_BIT = 0x0001;
	private static final int EGL_OPENGL_ES2_BIT = 0x0004;

	private final int mGlesVersion;
	private final int mStencilSize;
	private final int mDepthSize;
	private final boolean mAlpha;

	public ConfigChooser(int glesVersion, int stencilSize, int depthSize, boolean alpha) {
		mGlesVersion = glesVersion;
		mStencilSize = stencilSize;
		mDepthSize = depthSize;
		mAlpha = alpha;
	}

	@Override
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		int[] attributes = {
			EGL10.EGL_RED_SIZE, 8,
			EGL10.EGL_GREEN_SIZE, 8,
			EGL10.EGL_BLUE_SIZE, 8,
			EGL10.EGL_ALPHA_SIZE, mAlpha ? 8 : 0,
			EGL10.EGL_DEPTH_SIZE, mDepthSize,
			EGL10.EGL_STENCIL_SIZE, mStencilSize,
			EGL10.EGL_RENDERABLE_TYPE, mGlesVersion >= 2 ? EGL_OPENGL_ES2_BIT : EGL_OPENGL_ES_BIT,
			EGL10.EGL_NONE
		};
		EGLConfig[] configs = new EGLConfig[1];
		int[] count = new int[1];
		if (!egl.eglChooseConfig(display, attributes, configs, 1, count) || count[0] < 1) {
			throw new IllegalArgumentException("No EGL config matches");
		}
		return configs[0];
	}
}
