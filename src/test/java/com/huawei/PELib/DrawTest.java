/*
 * Checks how the render type picks a view: CANVAS shows the plain view and OPENGLES hides it, each
 * registering the engine as callback on its own holder, plus refusal of unknown types and what
 * each path draws.
 */
package com.huawei.PELib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PixelFormat;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;

public class DrawTest extends EngineTestBase
{
	@Test(timeout = 20000)
	public void setsTheRenderParameters() throws Exception {
		create(clip(16, 8, 16), 100, "CANVAS");
		// With CANVAS the GL view is hidden and the plain view shown, with the holder's format
		// starting at RGB_565.
		assertEquals(View.GONE, glView.getVisibility());
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals(PixelFormat.RGB_565, holder.format);
		assertTrue(holder.callbacks.contains(engine));
		// Passing RGBX as the third argument switches the holder to RGBA_8888.
		engine.setRenderParam("CANVAS", "OVERLAY_FORMAT_YCbCr_420_SP", "RGBX");
		assertEquals(PixelFormat.RGBA_8888, holder.format);
		engine.release();
		await(() -> PowerEngine.Status_End == engine.getStatus());

		create(clip(16, 8, 16), 100, "OPENGLES");
		assertEquals(View.GONE, view.getVisibility());
		assertEquals(PixelFormat.RGB_565, glHolder.format);
		assertTrue(glHolder.callbacks.contains(engine));
		assertFalse(holder.callbacks.contains(engine));
	}

	@Test(timeout = 20000)
	public void refusesUnknownRenderParameters() throws Exception {
		String error = "error:" + PowerEngine.PE_ERROR_INVOKE_ERROR;
		create(clip(16, 8, 16), 100, "BOGUS");
		// An unknown render type reports exactly one invoke error and leaves the engine unable to
		// start.
		assertEquals(Arrays.asList(error), heard());
		assertFalse(engine.start(-1));
		engine.setRenderParam("CANVAS", "OVERLAY_FORMAT_YCbCr_420_SP", "BOGUS");
		assertEquals(Arrays.asList(error, error), heard());
		assertFalse(engine.start(-1));
	}

	@Test(timeout = 20000)
	public void drawsEachFrameOnTheCanvas() throws Exception {
		create(clip(16, 8, 16, 235, 60, 126), 100, "CANVAS");
		engine.start(-1);
		awaitHeard("completion");
		// Both corners are checked, so the last frame must cover the whole 16 x 8 canvas.
		assertEquals(0xFF808080, holder.bitmap.getPixel(0, 0));
		assertEquals(0xFF808080, holder.bitmap.getPixel(15, 7));
	}

	@Test(timeout = 20000)
	public void asksTheGLViewToRenderEachFrame() throws Exception {
		create(clip(16, 8, 16, 16, 16, 16, 16), 100, "OPENGLES");
		assertTrue(glRenderer instanceof PEGLVideoRenderer);
		engine.start(-1);
		awaitHeard("completion");
		// Five frames bring five render requests, counted by the GL view's overridden
		// requestRender().
		assertEquals(5, renderRequests);
	}
}
