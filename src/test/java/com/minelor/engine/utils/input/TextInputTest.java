/*
 * Builds the engine's text box from a background thread, then drives it from the test thread as a
 * keyboard would. Each test checks both the view's state and the JNI calls recorded after a mark.
 * open and onEngineThread impose the order every test relies on: show must finish, with the main
 * looper idled meanwhile, before the box is touched, and release runs the same way at the end.
 */
package com.minelor.engine.utils.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;

import com.minelor.engine.GameActivity;
import com.minelor.engine.utils.system.DeviceInfo;
import com.minelor.testing.TestGame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.locks.LockSupport;

/** The engine's text box, driven from a thread of its own as the engine does. */
@RunWith(RobolectricTestRunner.class)
public class TextInputTest {

	@Before
	public void launch() {
		// mEditText is static and outlives each test, so it is cleared first, so that a box left
		// by an earlier test is never mistaken for this one's.
		TextInput.mEditText = null;
		TestGame.launch();
	}

	@Test
	public void theEngineEditsTextThroughTheBox() throws Exception {
		TextInput input = open("TextField", "", "abc");
		assertEquals(View.VISIBLE, TextInput.mEditText.getVisibility());
		assertTrue(TextInput.mEditText.isFocused());

		int mark = TestGame.mark();
		// Inserting "x" at index 1 of "abc" is reported with the arguments xbc, 1, 1, after which
		// the engine's text reads "axbc".
		TextInput.mEditText.getText().insert(1, "x");
		TestGame.await(mark, "TextInput.jniChangeCharacter(xbc, 1, 1)");
		TestGame.await(mark, "TextInput.jniDidChange()");
		assertEquals("axbc", new String(input.getText(), StandardCharsets.UTF_8));
		assertEquals(TextInput.mEditText.getLineHeight(), input.getTextLineHeight());

		TextInput.mEditText.onEditorAction(EditorInfo.IME_ACTION_SEND);
		TestGame.await(mark, "TextInput.jniSendMessage()");

		// Engine coordinates are multiplied by DeviceInfo's scales and truncated to int; for
		// example, 10 at a width scale of 1.5 gives a left margin of 15.
		onEngineThread(() -> input.setPos(10, 20));
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) TextInput.mEditText.getLayoutParams();
		assertEquals((int) (10 * DeviceInfo.getWidthScale()), params.leftMargin);
		assertEquals((int) (20 * DeviceInfo.getHeightScale()), params.topMargin);

		TextInput.copyStr("hi");
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("hi", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		mark = TestGame.mark();
		TextInput.mEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
		TestGame.await(mark, "TextInput.jniEndEditing()");
		TestGame.await(mark, "TextInput.jniNotifyKeyboardHidden()");
		// DONE both ends editing and hides the keyboard, which clears the static isKeyboardShowing
		// flag.
		assertFalse(TextInput.isKeyboardShowing);

		onEngineThread(input::release);
		assertEquals(View.INVISIBLE, TextInput.mEditText.getVisibility());
	}

	@Test
	public void aRefusedOrTooLongChangeIsRevertedAndTheBackKeyEndsEditing() throws Exception {
		TextInput input = open("TextField", "", "abc");
		// The engine's font has no emoji: it refuses the change, and the box goes back, even when
		// the engine is busy with a frame as the player types.
		GameActivity.gameActivity.mGLView.queueEvent(() -> LockSupport.parkNanos(200_000_000L));
		TextInput.mEditText.getText().append("\uD83D\uDE00");
		assertEquals("abc", TextInput.mEditText.getText().toString());
		// With a max length of 3, a fourth character is dropped; raising the limit to 4 lets the
		// same append through.
		input.setMaxLength(3);
		TextInput.mEditText.getText().append("d");
		assertEquals("abc", TextInput.mEditText.getText().toString());
		input.setMaxLength(4);
		TextInput.mEditText.getText().append("d");
		assertEquals("abcd", TextInput.mEditText.getText().toString());

		int mark = TestGame.mark();
		((View) TextInput.mEditText.getParent()).dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Back is dispatched to the box's parent before the IME sees it, and it ends editing just
		// as DONE does.
		TestGame.await(mark, "TextInput.jniEndEditing()");
		onEngineThread(input::release);
	}

	@Test
	public void theKeyboardTypeChoosesTheInputType() throws Exception {
		// Each pair holds a type and a keyboard type and is matched by index to an expected input
		// type: NumberPad gives the number class, and TextView adds the multi-line flag.
		String[][] types = {{"TextField", ""}, {"TextField", "NumberPad"}, {"TextView", ""}};
		int[] expected = {InputType.TYPE_CLASS_TEXT, InputType.TYPE_CLASS_NUMBER,
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE};
		for (int i = 0; i < types.length; i++) {
			TextInput input = open(types[i][0], types[i][1], "");
			assertEquals(expected[i], TextInput.mEditText.getInputType());
			onEngineThread(input::release);
		}
	}

	@Test
	public void typedPasswordsStayOutOfTheLog() throws Exception {
		TextInput input = open("TextField", "Password", "");
		TextInput.mEditText.getText().append("s3cret");
		// Scans every log line under the TextInput tag, so any line that logged the typed text
		// would fail the test.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TextInput")) {
			assertFalse(item.msg, item.msg.contains("s3cret"));
		}
		onEngineThread(input::release);
	}

	/** Creates a box and shows it from another thread, as the engine does. */
	private static TextInput open(String type, String keyboardType, String content) throws Exception {
		// Only the type, keyboard type and content vary between tests; the other constructor
		// arguments stay fixed.
		TextInput input = new TextInput("name", type, keyboardType, content, 0, 0, 100, 30, true, 255, 20, 0);
		onEngineThread(input::show);
		return input;
	}

	private static void onEngineThread(Runnable call) throws Exception {
		Thread thread = new Thread(call);
		thread.start();
		// Idles the main looper every 10 ms while the thread lives, so main-thread work the call
		// posts can run, and the method returns only after the call has finished.
		while (thread.isAlive()) {
			shadowOf(Looper.getMainLooper()).idle();
			thread.join(10);
		}
	}
}
