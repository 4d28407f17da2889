/*
 * Static helpers shared by the tests: a FileServer over a fresh temporary site folder, with put
 * writing files into it, a synthetic drag gesture, and a polling wait. serve must run before put
 * and stop, because it is what sets site and server.
 */
package com.norlador.greet;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import server.FileServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** The host's part for the tests: the stand-in server on a site folder, and waiting for background work. */
class Host {
	static FileServer server;
	static File site;

	static void serve() throws Exception {
		site = Files.createTempDirectory("site").toFile();
		server = new FileServer(site);
	}

	static void stop() {
		server.stop();
		server = null;
	}

	static void put(String path, String text) throws Exception {
		put(path, text.getBytes(StandardCharsets.UTF_8));
	}

	static void put(String path, byte[] data) throws Exception {
		File file = new File(site, path);
		// Missing folders are created so nested paths can be written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}

	/** A finger put down on the view, moved by (dx, dy) and lifted. */
	static void drag(View view, int dx, int dy) {
		long now = SystemClock.uptimeMillis();
		// All three events share one time and start at (100,100). greet's listener reads raw
		// coordinates, which equal these for a freshly obtained event, so margins move by exactly
		// dx and dy.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
	}

	/** Runs the main looper until the condition holds (AsyncTasks work on real threads), at most 30 s. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// Idling first lets results posted back to the main thread run before the condition is
			// checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(50);
		}
	}
}
