/*
 * Checks how playback reacts to its surface going away and coming back, both through suspend and
 * resume and through the holder's announcements.
 */
package com.huawei.PELib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SurfaceTest extends EngineTestBase
{
	@Test(timeout = 20000)
	public void suspendsAndResumesAnOverlay() throws Exception {
		create(clip(16, 8, TEN_FRAMES), 100, "OVERLAY");
		engine.start(-1);
		await(() -> !playTimes().isEmpty());
		engine.suspend();
		await(() -> PowerEngine.Status_Paused == engine.getStatus());

		engine.resume();
		assertTrue(engine.start(-1));
		// After resume, start alone does not play: the engine stays paused until the surface
		// announces a change.
		Thread.sleep(300);
		assertEquals(PowerEngine.Status_Paused, engine.getStatus());
		holder.announceChanged();
		awaitHeard("completion");
		assertEquals(400, engine.getCurrentPosition());
	}

	@Test(timeout = 20000)
	public void suspendsAnOverlayWhenItsSurfaceGoes() throws Exception {
		create(clip(16, 8, TEN_FRAMES), 100, "OVERLAY");
		engine.start(-1);
		await(() -> !playTimes().isEmpty());
		holder.announceDestroyed();
		// Destroying the surface has paused the engine by the time the callback returns.
		assertEquals(PowerEngine.Status_Paused, engine.getStatus());

		holder.announceChanged();
		assertTrue(engine.start(-1));
		awaitHeard("completion");
	}

	@Test(timeout = 20000)
	public void redrawsThePausedFrameOnANewSurface() throws Exception {
		create(clip(16, 8, TEN_FRAMES), 100, "CANVAS");
		engine.start(-1);
		await(() -> !playTimes().isEmpty());
		engine.pause();
		await(() -> PowerEngine.Status_Paused == engine.getStatus());
		// Clears the bitmap so only a redraw can bring the grey back.
		holder.bitmap.eraseColor(0);

		holder.announceChanged();
		await(() -> 0xFF808080 == holder.bitmap.getPixel(8, 4));
	}
}
