package com.huawei.PELib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;

// Draws the engine's current frame on the holder's canvas (render type CANVAS).
public class PECanvasVideoRenderer
{
	private SurfaceHolder mHolder = null;

	public PECanvasVideoRenderer(SurfaceHolder holder) {
		mHolder = holder;
	}

	public void Render() {
		Canvas canvas = mHolder.lockCanvas();
		if (null == canvas) {
			// Without a canvas nothing is locked, so there is nothing to unlock.
			return;
		}
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		// One ARGB int per canvas pixel: a 16 x 8 canvas needs 128.
		int[] pixels = new int[width * height];
		// 1: the engine has shown no frame yet
		if (0 == PEGetFrameNative(pixels, width, height)) {
			Bitmap frame = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
			canvas.drawBitmap(frame, 0, 0, null);
		}
		// Posted even when no frame was drawn, so the lock is always released.
		mHolder.unlockCanvasAndPost(canvas);
	}

	// the current frame as ARGB pixels, scaled to width x height
	private native int PEGetFrameNative(int[] pixels, int width, int height);
}
