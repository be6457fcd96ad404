package com.huawei.PELib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's display surface, which the test host's SurfaceView lacks: a frame of
 * a given size, a Surface, and a canvas over a bitmap of its own that tests read. It keeps its
 * callbacks and announces surface changes to them as the window system does.
 */
public class StandInSurfaceHolder implements SurfaceHolder
{
	public final Bitmap bitmap;
	public final List<Callback> callbacks = new ArrayList<Callback>();
	public int format;
	private final Surface surface = new Surface(new SurfaceTexture(0));

	public StandInSurfaceHolder(int width, int height) {
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	public void announceChanged() {
		for (Callback callback : new ArrayList<Callback>(callbacks)) {
			callback.surfaceChanged(this, format, bitmap.getWidth(), bitmap.getHeight());
		}
	}

	public void announceDestroyed() {
		for (Callback callback : new ArrayList<Callback>(callbacks)) {
			callback.surfaceDestroyed(this);
		}
	}

	@Override
	public void addCallback(Callback callback) {
		callbacks.add(callback);
	}

	@Override
	public void removeCallback(Callback callback) {
		callbacks.remove(callback);
	}

	@Override
	public boolean isCreating() {
		return false;
	}

	@Override
	public void setType(int type) {
	}

	@Override
	public void setFixedSize(int width, int height) {
	}

	@Override
	public void setSizeFromLayout() {
	}

	@Override
	public void setFormat(int format) {
		this.format = format;
	}

	@Override
	public void setKeepScreenOn(boolean screenOn) {
	}

	@Override
	public Canvas lockCanvas() {
		// Never null here, unlike Android's lockCanvas, which gives null while no surface exists.
		return new Canvas(bitmap);
	}

	@Override
	public Canvas lockCanvas(Rect dirty) {
		return lockCanvas();
	}

	/**
	 * Posts nothing, unlike Android. What was drawn stays in the bitmap.
	 */
	@Override
	public void unlockCanvasAndPost(Canvas canvas) {
	}

	@Override
	public Rect getSurfaceFrame() {
		return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	}

	@Override
	public Surface getSurface() {
		return surface;
	}
}
