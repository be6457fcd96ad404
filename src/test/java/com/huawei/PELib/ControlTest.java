/*
 * Checks playback control on 25 fps clips: starting at a time, pausing, seeking, stopping and
 * switching clips, releasing and recreating, open errors, and a clip shorter than the buffer time.
 * Each test builds the engine through the base class's create() and then waits on what the
 * listeners heard.
 */
package com.huawei.PELib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

public class ControlTest extends EngineTestBase
{
	@Test(timeout = 20000)
	public void startsAtATimeStamp() throws Exception {
		create(clip(16, 8, TEN_FRAMES), 100, "OVERLAY");
		assertTrue(engine.start(200));
		awaitHeard("completion");
		// The first play time heard must lie past the requested 200 ms start.
		assertTrue(playTimes().toString(), playTimes().get(0) > 200);
		// Ten 40 ms frames give a 400 ms clip, so a run that completes ends at 400.
		assertEquals(400, engine.getCurrentPosition());
	}

	@Test(timeout = 20000)
	public void pausesAndGoesOn() throws Exception {
		create(clip(16, 8, TEN_FRAMES), 100, "OVERLAY");
		engine.start(-1);
		await(() -> engine.getCurrentPosition() >= 200);
		assertTrue(engine.pause());
		await(() -> PowerEngine.Status_Paused == engine.getStatus());
		int paused = engine.getCurrentPosition();
		int heardWhenPaused = playTimes().size();
		// No play times may arrive during 300 ms of pause.
		Thread.sleep(300);
		assertEquals(heardWhenPaused, playTimes().size());
		assertFalse(engine.isPlaying());

		assertTrue(engine.start(-1));
		awaitHeard("completion");
		// The first time heard after resuming sits at index heardWhenPaused and must lie past
		// where pausing left off.
		assertTrue(playTimes().toString(), playTimes().get(heardWhenPaused) > paused);
		assertEquals(400, engine.getCurrentPosition());
	}

	@Test(timeout = 20000)
	public void seeksWhilePlaying() throws Exception {
		create(clip(16, 8, TEN_FRAMES), 100, "OVERLAY");
		engine.start(-1);
		await(() -> !playTimes().isEmpty());
		engine.seekTo(engine.getDuration());
		// Seeking to the duration completes at once: completion is already the latest event when
		// seekTo returns.
		assertEquals("completion", heard().get(heard().size() - 1));
		heard.clear();

		engine.seekTo(320);
		awaitHeard("completion");
		// After seeking to 320, every play time heard is at or past 320.
		assertTrue(playTimes().toString(), Collections.min(playTimes()) >= 320);
		assertEquals(400, engine.getCurrentPosition());
	}

	@Test(timeout = 20000)
	public void stopsAndPlaysAnotherClip() throws Exception {
		create(clip(16, 8, TEN_FRAMES), 100, "OVERLAY");
		engine.start(-1);
		await(() -> !playTimes().isEmpty());
		engine.stop();
		assertEquals(PowerEngine.Status_Stoped, engine.getStatus());

		engine.setPlayUrl(clip(8, 4, 16, 16, 16, 16));
		heard.clear();
		assertTrue(engine.start(-1));
		awaitHeard("completion");
		// Four 40 ms frames make 160 ms, and the size comes from the new clip's 8 x 4 header.
		assertEquals(160, engine.getDuration());
		assertEquals(8, engine.getVideoWidth());
		assertEquals(4, engine.getVideoHeight());

		// Setting a URL while the engine is still started after completion is refused with an
		// invoke error.
		engine.setPlayUrl(clip(16, 8, TEN_FRAMES));
		assertTrue(heard().contains("error:" + PowerEngine.PE_ERROR_INVOKE_ERROR));
	}

	@Test(timeout = 20000)
	public void releasesAndCreatesAgain() throws Exception {
		create(clip(16, 8, TEN_FRAMES), 100, "OVERLAY");
		engine.start(-1);
		await(() -> !playTimes().isEmpty());
		engine.release();
		// Holds the released engine so the wait checks it rather than the instance create() makes
		// next.
		PowerEngine released = engine;
		await(() -> PowerEngine.Status_End == released.getStatus());

		heard.clear();
		create(clip(16, 8, 16, 16, 16), 100, "OVERLAY");
		assertTrue(engine.start(-1));
		awaitHeard("completion");
	}

	@Test(timeout = 20000)
	public void reportsOpenErrors() throws Exception {
		// A path that does not exist fails to open; an empty new file opens but is not a
		// recognised format.
		create(folder.getRoot() + "/missing.y4m", 100, "OVERLAY");
		engine.start(-1);
		awaitHeard("error:" + PowerEngine.PE_ERROR_OPEN_FAILED);

		engine.stop();
		engine.setPlayUrl(folder.newFile().getPath());
		engine.start(-1);
		awaitHeard("error:" + PowerEngine.PE_ERROR_UNSUPPORT_FORMAT);
	}

	@Test(timeout = 20000)
	public void playsAClipShorterThanTheBufferTime() throws Exception {
		create(clip(16, 8, 16, 16, 16), 1000, "OVERLAY");
		engine.start(-1);
		awaitHeard("completion");
		assertTrue(heard().toString(), heard().contains("complete"));
		// Three frames make 120 ms; buffering still reports complete though the clip holds less
		// than the 1000 ms buffer.
		assertEquals(120, engine.getCurrentPosition());
	}
}
