/*
 * Launches the game twice to check first-install setup. The first launch, with no
 * makeFirstInstall.txt marker, should create the marker and delete files under trident303 and
 * Caches in the files directory. The second launch, with the marker present, should keep them.
 * Between the launches it checks the full-screen window, the nesting of game layout and GL view,
 * the app constants, the OBB path, the native init calls, and the isEnterBackground flag across
 * pause and resume.
 */
package com.minelor.trident303_android_normal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.minelor.engine.GameActivity;
import com.minelor.engine.utils.system.DeviceInfo;
import com.minelor.testing.TestGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** The README's start: launches the game as the launcher does and prints its window. */
@RunWith(RobolectricTestRunner.class)
public class CustomGameActivityTest {

	@Test
	public void firstLaunchSetsUpTheGameAndClearsOldDataWhichASecondLaunchKeeps() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File marker = new File(app.getFilesDir(), "makeFirstInstall.txt");
		File asset = new File(app.getFilesDir(), "trident303/old.pak");
		File cache = new File(app.getFilesDir(), "Caches/old.tmp");
		// Deleting the marker makes this launch a first install, whatever earlier tests left
		// behind.
		marker.delete();
		create(asset);
		create(cache);
		int mark = TestGame.mark();

		ActivityController<CustomGameActivity> game = TestGame.launch();
		CustomGameActivity activity = game.get();
		System.out.println("The game's window holds:\n" + describe(activity.getWindow().getDecorView(), "  "));

		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The game layout must be the first child of the content view, and the GL view must be the
		// first child of that layout.
		assertSame(activity.getGameLayout(), content.getChildAt(0));
		assertSame(activity.mGLView, activity.getGameLayout().getChildAt(0));
		assertEquals("Trident", GameActivity.APP_NAME);
		assertEquals("Trident", GameActivity.Game_Name);
		assertTrue(DeviceInfo.OBB_FILE_PATH.endsWith("/main.1.com.minelor.trident303_android_normal.obb"));
		TestGame.await(mark, "FlurryAgent.logEvent(Obb_Is_Not_Exisit, {ObbPath=" + DeviceInfo.OBB_FILE_PATH + "})");
		TestGame.await(mark, "TextInput.initJNI()");
		TestGame.await(mark, "NotificationUtils.initJNI()");
		assertTrue(marker.exists());
		assertFalse(asset.exists());
		assertFalse(cache.exists());

		game.pause();
		assertTrue(activity.isEnterBackground);
		game.resume();
		assertFalse(activity.isEnterBackground);

		// The file is recreated while the marker now exists, so the second launch must leave it in
		// place.
		create(asset);
		TestGame.launch();
		assertTrue(asset.exists());
	}

	private static void create(File file) throws Exception {
		// mkdirs comes first because createNewFile throws when the parent folder is missing.
		file.getParentFile().mkdirs();
		file.createNewFile();
	}

	/**
	 * Walks the tree depth first and indents each level two spaces more. Sizes are the laid-out
	 * width and height, which stay 0x0 for views not yet measured.
	 */
	private static String describe(View view, String indent) {
		StringBuilder text = new StringBuilder(indent + view.getClass().getSimpleName() + " "
				+ view.getWidth() + "x" + view.getHeight() + "\n");
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text.append(describe(((ViewGroup) view).getChildAt(i), indent + "  "));
			}
		}
		return text.toString();
	}
}
