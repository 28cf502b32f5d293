/*
 * Gives the Robolectric tests their shared launch and call-log reading. launch builds and resumes
 * the game, and mark, since, count and await reread the whole log file on every call. Tests
 * bracket a step with mark and read only the later lines, which works only while the log keeps
 * growing.
 */
package com.minelor.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.minelor.trident303_android_normal.CustomGameActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Launches the game as the launcher does, and reads the calls that the native stand-ins record,
 * one line a call ("Class.method(arg, arg)"), in the file named by STUB_CALL_LOG.
 */
public final class TestGame {
	/**
	 * The path comes from STUB_CALL_LOG, or else is stub-calls.log relative to the working
	 * directory. It must be the same file the recording side writes.
	 */
	private static final File LOG = new File(System.getenv().getOrDefault("STUB_CALL_LOG", "stub-calls.log"));

	private TestGame() {
	}

	/** onCreate, onStart and onResume; Bugly's crash handler would end the test JVM, so the old one stays. */
	public static ActivityController<CustomGameActivity> launch() {
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		try {
			return Robolectric.buildActivity(CustomGameActivity.class).setup();
		} finally {
			// The earlier handler is put back even when setup throws.
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}

	/** The number of calls recorded so far: pass it to since and await to see only later calls. */
	public static int mark() {
		return lines().size();
	}

	public static List<String> since(int mark) {
		List<String> all = lines();
		// Math.min keeps a mark past the end, as after the log shrank, from throwing. The copy
		// lets callers edit the list, as GooglePlayInterfaceTest does with removeIf.
		return new ArrayList<String>(all.subList(Math.min(mark, all.size()), all.size()));
	}

	public static long count(int mark, String prefix) {
		return since(mark).stream().filter(line -> line.startsWith(prefix)).count();
	}

	/**
	 * Waits up to ten seconds for a call recorded after mark that starts with prefix; on the main
	 * thread it runs the main looper's tasks meanwhile.
	 */
	public static String await(int mark, String prefix) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Only the main thread may idle the main looper; called from another thread, await
			// just polls.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				shadowOf(Looper.getMainLooper()).idle();
			}
			for (String line : since(mark)) {
				if (line.startsWith(prefix)) {
					return line;
				}
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early and falls through to fail.
				break;
			}
		}
		fail("no call " + prefix + " in " + since(mark));
		// fail always throws AssertionError, so this return is never reached.
		return null;
	}

	private static List<String> lines() {
		try {
			// A missing file reads as no calls, so mark returns 0 before anything has been
			// recorded.
			return LOG.exists() ? Files.readAllLines(LOG.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
