/*
 * Builds each test's engine with two views whose holders are replaced, writes YUV4MPEG2 clips into
 * a temporary folder, and polls for events the listener methods append to a synchronised list.
 * Tests call create() first, then start the engine and wait with await() or awaitHeard();
 * releaseEngine() runs after each test and waits until the engine reports Status_End. heard() and
 * playTimes() read snapshots, so callbacks can keep appending while a test inspects them.
 */
package com.huawei.PELib;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives PowerEngine as an app does, on the stand-in engine (target/pelib) and the stand-in
 * surface, and records what its listeners hear as "begin", "update:P", "complete", "time:MS",
 * "completion" and "error:WHAT".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestBase implements OnErrorListener, OnCompletionListener,
		OnBufferingUpdateListener, OnPlayTimeListener
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Ten frames of grey 126 make a 400 ms clip at 40 ms a frame.
	 */
	protected static final int[] TEN_FRAMES = {126, 126, 126, 126, 126, 126, 126, 126, 126, 126};

	/**
	 * Appended to by listener callbacks while tests poll it, hence the synchronised wrapper; read
	 * it through heard().
	 */
	protected final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
	protected final StandInSurfaceHolder holder = new StandInSurfaceHolder(16, 8);
	protected final StandInSurfaceHolder glHolder = new StandInSurfaceHolder(16, 8);
	/**
	 * Counts calls to the GL view's requestRender(), which is overridden to count rather than
	 * render.
	 */
	protected int renderRequests;
	/**
	 * The renderer last passed to the GL view's setRenderer(), captured for DrawTest.
	 */
	protected GLSurfaceView.Renderer glRenderer;
	protected SurfaceView view;
	protected GLSurfaceView glView;
	protected PowerEngine engine;
	/** Whether create() registers the buffering listener, which an app may leave out. */
	protected boolean bufferingListener = true;

	/** A 25 fps clip (40 ms a frame) of w x h, each frame one solid grey level. */
	protected String clip(int width, int height, int... greys) throws IOException {
		File file = folder.newFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Stream header: size, 25:1 frame rate, progressive, square pixels, 4:2:0 chroma.
			out.write(("YUV4MPEG2 W" + width + " H" + height + " F25:1 Ip A1:1 C420jpeg\n").getBytes());
			for (int grey : greys) {
				// A 4:2:0 frame is w*h luma bytes then two quarter-size chroma planes, w*h*3/2 in
				// all; for 16 x 8 that is 128 + 64 = 192 bytes.
				byte[] frame = new byte[width * height * 3 / 2];
				Arrays.fill(frame, 0, width * height, (byte) grey);
				// Both chroma planes get 128, neutral, so each frame is a plain grey.
				Arrays.fill(frame, width * height, frame.length, (byte) 128);
				out.write("FRAME\n".getBytes());
				out.write(frame);
			}
		}
		return file.getPath();
	}

	/** create(), the listeners and setRenderParam(), as an app calls them. */
	protected PowerEngine create(String url, int bufferTime, String renderType) {
		Context context = RuntimeEnvironment.getApplication();
		// The anonymous views return the test holders, so the engine registers on and draws into
		// them.
		view = new SurfaceView(context) {
			@Override
			public SurfaceHolder getHolder() {
				return holder;
			}
		};
		glView = new GLSurfaceView(context) {
			@Override
			public SurfaceHolder getHolder() {
				return glHolder;
			}

			@Override
			public void setRenderer(Renderer renderer) {
				glRenderer = renderer;
				super.setRenderer(renderer);
			}

			@Override
			public void requestRender() {
				renderRequests++;
			}
		};
		// The library directory comes from the pelib.dir system property.
		engine = PowerEngine.create(url, System.getProperty("pelib.dir"), (byte) 0, bufferTime,
				null, view, glView);
		engine.setOnErrorListener(this);
		engine.setOnCompletionListener(this);
		if (bufferingListener) {
			engine.setOnBufferingUpdateListener(this);
		}
		engine.setOnPlayTimeListener(this);
		// Called after the listeners are set, so the error listener is in place to hear a refused
		// render type.
		engine.setRenderParam(renderType, "OVERLAY_FORMAT_YCbCr_420_SP", null);
		return engine;
	}

	protected void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 25 ms up to 200 times, about 5 s, then asserts once more so a late success
		// still passes.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
		}
		assertTrue("timed out; heard " + heard(), condition.getAsBoolean());
	}

	protected void awaitHeard(String what) throws InterruptedException {
		await(() -> heard().contains(what));
	}

	protected List<String> heard() {
		synchronized (heard) {
			// Copies under the list's lock, as iterating a synchronised list requires.
			return new ArrayList<String>(heard);
		}
	}

	/** The play times heard, in order. */
	protected List<Integer> playTimes() {
		List<Integer> times = new ArrayList<Integer>();
		for (String what : heard()) {
			if (what.startsWith("time:")) {
				// Strips the 5-character "time:" prefix, so "time:240" gives 240.
				times.add(Integer.valueOf(what.substring(5)));
			}
		}
		return times;
	}

	@After
	public void releaseEngine() throws InterruptedException {
		// Null only when a test never called create().
		if (null != engine) {
			engine.release();
			await(() -> PowerEngine.Status_End == engine.getStatus());
		}
	}

	@Override
	public void onError(PowerEngine pe, int what, int extra) {
		heard.add("error:" + what);
	}

	@Override
	public void onCompletion(PowerEngine pe) {
		heard.add("completion");
	}

	@Override
	public void onBufferingBegin(PowerEngine pe) {
		heard.add("begin");
	}

	@Override
	public void onBufferingUpdate(PowerEngine pe, int percent) {
		heard.add("update:" + percent);
	}

	@Override
	public void onBufferingComplete(PowerEngine pe) {
		heard.add("complete");
	}

	@Override
	public void onPlayTime(PowerEngine pe, int msec) {
		heard.add("time:" + msec);
	}
}
