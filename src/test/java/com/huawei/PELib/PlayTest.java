/*
 * Plays whole clips and checks the events heard and the engine's state after completion, with a
 * normal buffer time, none, and no buffering listener.
 */
package com.huawei.PELib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PlayTest extends EngineTestBase
{
	@Test(timeout = 20000)
	public void playsAClipToCompletion() throws Exception {
		create(clip(16, 8, 16, 16, 16, 16, 16, 16), 100, "OVERLAY");
		assertTrue(engine.start(-1));
		awaitHeard("completion");

		List<String> heard = heard();
		// Each 40 ms frame fills 40 of the 100 ms buffer, so the first three events are the start
		// and then progress at 40 and 80 percent.
		assertEquals(Arrays.asList("begin", "update:40", "update:80"), heard.subList(0, 3));
		assertTrue(heard.indexOf("complete") > heard.indexOf("time:40"));
		assertEquals("completion", heard.get(heard.size() - 1));
		List<Integer> times = playTimes();
		for (int i = 1; i < times.size(); i++) {
			assertTrue(times.toString(), times.get(i) >= times.get(i - 1));
		}
		// Six frames at 40 ms end at 240 ms.
		assertEquals(Integer.valueOf(240), times.get(times.size() - 1));

		assertEquals(240, engine.getDuration());
		assertEquals(240, engine.getCurrentPosition());
		assertEquals(16, engine.getVideoWidth());
		assertEquals(8, engine.getVideoHeight());
		// After completion the engine still reports itself playing and started.
		assertTrue(engine.isPlaying());
		assertEquals(PowerEngine.Status_Started, engine.getStatus());
	}

	@Test(timeout = 20000)
	public void playsAtOnceWithNoBufferTime() throws Exception {
		create(clip(16, 8, TEN_FRAMES), 0, "OVERLAY");
		assertTrue(engine.start(-1));
		awaitHeard("completion");
		assertEquals(400, engine.getCurrentPosition());
	}

	@Test(timeout = 20000)
	public void playsWithNoBufferingListener() throws Exception {
		// Must be set before create(), which reads it when registering listeners.
		bufferingListener = false;
		create(clip(16, 8, 16, 16, 16), 1000, "OVERLAY");
		assertTrue(engine.start(-1));
		awaitHeard("completion");
		assertEquals(120, engine.getCurrentPosition());
	}
}
