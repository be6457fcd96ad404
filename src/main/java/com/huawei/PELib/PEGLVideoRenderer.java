package com.huawei.PELib;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import android.opengl.GLSurfaceView;

// Hands the GL view's callbacks to the engine, which draws with OpenGL ES (render type OPENGLES).
public class PEGLVideoRenderer implements GLSurfaceView.Renderer
{
	/**
	 * GLSurfaceView calls this again after the GL context is lost, so PEGLInit runs again then.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		PEGLInit();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		PEGLResize(width, height);
	}

	/**
	 * Runs once for each render the view performs.
	 */
	@Override
	public void onDrawFrame(GL10 gl) {
		PEGLRender();
	}

	private native int PEGLInit();
	private native int PEGLResize(int width, int height);
	private native int PEGLRender();
}
