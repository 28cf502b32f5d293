/*
 * Links one shared Android EditText to native engine text fields. The engine creates a TextInput,
 * then shows, edits, hides and releases it through the public methods, while edits flow back to
 * native code through JNI calls queued on the GL thread. The view and some flags are static, so
 * every instance drives the same view, and initInput configures it on the UI thread. Blocking
 * callers wait on a monitor (the instance, showBlock, hideBlock, setPosBlock or textInputBlock)
 * until the posted UI or GL work sets a completion flag and notifies. Each edit is reported in
 * onTextChanged, then afterTextChanged waits for the native verdict and either reverts the text or
 * confirms it.
 */
package com.minelor.engine.utils.input;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minelor.engine.GameActivity;
import com.minelor.engine.utils.system.DebugUtil;
import com.minelor.engine.utils.system.DeviceInfo;
import com.minelor.engine.utils.view.MyRelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

public class TextInput implements TextWatcher, View.OnFocusChangeListener,
		View.OnKeyListener, View.OnTouchListener, TextView.OnEditorActionListener, MyRelativeLayout.IMEBackKeyListener {
	private static final boolean USE_COMPATIBLE_MODE_NO_MOVE = true;

	private static final boolean USE_EXTRA_BOTTOM_PADDING = false;
	private static final int EXTRA_BOTTOM_PADDING = 15;

	private static final boolean USE_SYS_DEFAULT_KEYBOARD_ADJUST = false;

	private static final int ADD_LISTENER_DELAY = 500;

	private static final String TAG = "TextInput";
	private static final boolean DEBUG = false;
	private static final boolean DEBUG_TEXT_INPUT = false;
	private static final boolean DEBUG_EDIT_ACTION = false;
	private static final boolean DEBUG_INIT_INFO = false;
	private static final boolean DEBUG_KEYBOARD_ACTION = false;

	private static final int COLOR_OPAQUE = 0xFFFFFFFF;
	private static final int COLOR_ALPHA = 0x77FFFFFF;
	/**
	 * Text size in sp, applied once when the shared EditText is first created.
	 */
	private static final int FIXED_FONT_SIZE = 22;

	/**
	 * Share of screen height used as the field height for multi-line fields; on a 1080-pixel
	 * screen, 1080 * 0.1904762 truncates to 205 pixels.
	 */
	private static final float FIXED_MULTILINE_LINE_EDITTEXT_HEIGHT_TO_SCREEN_HEIGHT_RATIO = 0.1904762f;

	/**
	 * Share of screen height for one-line fields; on a 1080-pixel screen, 1080 * 0.04761905
	 * truncates to 51 pixels.
	 */
	private static final float FIXED_ONELINE_EDITTEXT_HEIGHT_TO_SCREEN_HEIGHT_RATIO = 0.04761905f;
	private static final float SHOW_KEYBOARD_HEIGHT_TO_SCREEN_HEIGHT_RATIO = 0.6666667f;

	/**
	 * Halves the requested size in setFontSize before the device height scale is applied.
	 */
	private static final float FONTSIZE_IOS_TO_ANDROID_SCALE = 0.5f;
	/**
	 * Set by init and cleared by purge; the show, hide and release paths all call it, so init must
	 * run before any field is used.
	 */
	public static InputMethodManager imeManager = null;

	public static Timer keyboardTimer = null;
	public static TimerTask keyboardTimerTask = null;
	/**
	 * One view shared by all instances: initInput creates it and adds it to the game layout, and
	 * purge removes it and sets it to null so the next initInput builds a new one.
	 */
	public static EditText mEditText = null;
	/**
	 * Static, so it reflects whichever instance changed it last; the TextWatcher and editor-action
	 * callbacks do nothing while it is false.
	 */
	public static boolean isShowing = false;

	/**
	 * Set by show and onTouch and cleared by hide's UI work; onTouch re-registers the listeners
	 * only while it is false.
	 */
	public static boolean isKeyboardShowing = false;

	/**
	 * Set by the runnable that the constructor posts; showEditBox waits on this instance's monitor
	 * until it is true.
	 */
	private volatile boolean isInitComplete = false;
	private String mInputName = null;// 输入框名字
	private boolean isMultiLine = false;
	/**
	 * Start offset of the last edit reported to native code, read back through getMCursorPosition.
	 */
	private int mCursorPosition = 0;
	volatile boolean isNativeComplete = false;
	/**
	 * Completion flag used by showEditBox, hideFromDoneKeyboard, setPos and release: each one
	 * clears it, posts UI work that sets it and notifies, then waits until it is true.
	 */
	volatile boolean isUIComplete = false;
	// ====================私有===================================
	private volatile boolean isEndEditing = false;
	private boolean isFromShowKeyboard = false;
	/**
	 * Set by setSize's UI runnable; isUnconcernedAction reads it and resets it.
	 */
	private boolean isFromSetSize = false;
	private boolean enabled = true;
	/**
	 * Byte limit checked in nativeAfterTextChanged; 0 or less means no limit.
	 */
	private int maxLength = 0;
	/**
	 * Text as it stood before the current edit, captured in beforeTextChanged and restored by
	 * revertText.
	 */
	private String originStr = "";
	/**
	 * True only while revertText rewrites the text, so the watcher callbacks fired by that rewrite
	 * neither capture, report nor validate it.
	 */
	private boolean isFromSelfReverse = false;
	/**
	 * Number of characters replaced by the latest edit, read by getText.
	 */
	private int savedBefore = 0;
	/**
	 * Lock for the canTextChange handshake between the jniChangeCharacter call on the GL thread
	 * and nativeAfterTextChanged.
	 */
	private String textInputBlock = "";
	// null while the engine's answer to the latest change is pending.
	private volatile Boolean canTextChange = true;
	/**
	 * Lock that showEditBox waits on until its posted UI work has run.
	 */
	private String showBlock = "";
	/**
	 * Lock shared by hideFromDoneKeyboard, release and HideKeyboardRunnable.
	 */
	String hideBlock = "";
	String setPosBlock = "";
	/**
	 * Line count and line height are copied from the view on the UI thread after edits and after
	 * setText or addText, so getTextLines and getTextLineHeight can read them from any thread; a
	 * newly created view resets them to 1 and 32.
	 */
	int m_linecount = 1;
	int m_lineheight = 32;

	/**
	 * Must run before any TextInput is built: it fetches the input method service and registers
	 * the native side through initJNI.
	 */
	public static void init() {
		imeManager = (InputMethodManager) GameActivity.gameActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		initJNI();
	}

	private static native void initJNI();

	/**
	 * Returns without waiting, because the setup runs on the UI thread. If the shared view is
	 * missing or hidden, setup is queued at once with runOnUiThread; otherwise it is posted on
	 * gameHandler with a 1000 ms delay.
	 */
	public TextInput(final String inputName, final String type,
			final String keyboardType, final String content, final int x,
			final int y, final int w, final int h, final boolean enabled,
			final int alpha, final int fontSize, final int fontColor) throws InterruptedException {
		isInitComplete = false;

		if (mEditText == null || mEditText.getVisibility() == View.INVISIBLE) {
			GameActivity.gameActivity.runOnUiThread(new Runnable() {
				public void run() {
					// Holding this instance's monitor lets the notify below wake showEditBox,
					// which waits on the same object.
					synchronized (TextInput.this) {
						// initInput ends in showwhileinit, which sets isShowing back to true, so
						// no watcher callback is reported while the view is reconfigured.
						isShowing = false;
						initInput(inputName, type, keyboardType, content, x, y,
								w, h, enabled, alpha, fontSize, fontColor);
						isInitComplete = true;
						TextInput.this.notify();
					}
				}
			});

		} else {
			GameActivity.gameHandler.postDelayed(new Runnable() {
				public void run() {
					synchronized (TextInput.this) {
						isShowing = false;
						initInput(inputName, type, keyboardType, content, x, y,
								w, h, enabled, alpha, fontSize, fontColor);
						isInitComplete = true;
						TextInput.this.notify();
					}
				}
			}, 1000);
		}
	}

	/**
	 * Of the arguments, only inputName, type, keyboardType, content and enabled shape the view; h
	 * is recomputed from the screen height.
	 */
	private void initInput(String inputName, final String type,
			String keyboardType, String content, int x, int y, int w, int h,
			boolean enabled, int alpha, int fontSize, int fontColor) {
		mInputName = inputName;
		this.enabled = enabled;

		// Only the type "TextView" makes the field multi-line, and nothing in this class sets
		// isMultiLine back to false.
		if(type.equals("TextView")){
			this.isMultiLine = true;
		}

		float heightRatio = 0;
		float f = DeviceInfo.getScreenHeight();
		if (isMultiLine){
			heightRatio = FIXED_MULTILINE_LINE_EDITTEXT_HEIGHT_TO_SCREEN_HEIGHT_RATIO;
		}else{
			heightRatio = FIXED_ONELINE_EDITTEXT_HEIGHT_TO_SCREEN_HEIGHT_RATIO;
		}
		// The height is the screen height times the ratio, truncated: on a 1920-pixel screen a
		// one-line field gets 1920 * 0.04761905 = 91.4, so 91 pixels, and a multi-line field gets
		// 365.
		f *= heightRatio;
		h = (int)f;
		// On first use the view is created at full screen width in the top-left corner and kept
		// hidden until shown; on later uses only its height changes.
		if(mEditText == null){
			mEditText = new EditText(GameActivity.gameActivity);
			m_linecount = 1;
			m_lineheight = 32;

			mEditText.setVisibility(View.INVISIBLE);

			mEditText.setPadding(2, 0, 2, 0);

			mEditText.setGravity(Gravity.LEFT | Gravity.TOP);

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					DeviceInfo.getScreenWidth(),
							h);
			layoutParams.leftMargin = 0;
			layoutParams.topMargin = 0;

			GameActivity.gameActivity.getGameLayout().addView(mEditText, layoutParams);
			mEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);

			mEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, FIXED_FONT_SIZE);
		}else{
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mEditText.getLayoutParams();
			layoutParams.height = h;
			mEditText.setLayoutParams(layoutParams);
		}
		// Disabled while its text is replaced; showwhileinit enables it again according to
		// enabled.
		mEditText.setEnabled(false);
		// isShowing was cleared before this call, so a TextWatcher still attached from an earlier
		// field ignores this replacement and nothing reaches native code.
		mEditText.setText(content);
		// Chat keyboards get a Send action and all other types get Done; onEditorAction branches
		// on which action fires.
		setImeAction(keyboardType);
		setKeyboardType(keyboardType);
		// The colour is always black here; the fontColor argument is not used.
		setFontColor(Color.BLACK);

		try{
			// Makes the view visible and focused right away on the UI thread; exceptions are
			// discarded so the caller still sets isInitComplete and notifies.
			showwhileinit();
		}catch(Exception e){

		}

	}

	// 设置软键盘按键动作
	private void setImeAction(String keyboardType) {
		if (keyboardType != null && keyboardType.equals("UIKeyboardTypeChat")) {
			mEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEND);
		} else {
			mEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
		}
	}

	// 输入框透明度
	private void setAlpha(int alpha) {
		// The alpha value moves into the top byte and is combined with white: 119 becomes
		// 0x77000000 | 0xFFFFFF = 0x77FFFFFF, a translucent white background. A negative value
		// leaves the background unchanged.
		if (alpha >= 0) {

			alpha <<= 24;
			mEditText.setBackgroundColor(alpha | 0xFFFFFF);
		}
	}

	// 初始化字体大小[尽量统一IOS和Android的字体大小一致]
	private void setFontSize(int size) {
		if (size >= 0) {

			// A size of 40 with a height scale of 1.5 gives 0.5 * 40 * 1.5 = 30, which is
			// truncated and passed to setTextSize as scaled pixels.
			float f = FONTSIZE_IOS_TO_ANDROID_SCALE
					* size
					* DeviceInfo.getHeightScale();
			size = (int) f;
			mEditText.setTextSize(size);
		}
	}

	// 字体颜色
	private void setFontColor(int color) {
		// 0 counts as no colour, so the current text colour is kept.
		if (color != 0) {
			mEditText.setTextColor(color);
		}
	}

	/**
	 * Maps keyboard-type names to Android input classes: null, empty and unknown names all give
	 * plain text, and multi-line fields get the multi-line flag added on top.
	 */
	private void setKeyboardType(String keyboardType) {
		int type;

		if (keyboardType == null || keyboardType.length() < 1) {
			// IPHONE_UITextBorderStyleRoundedRect
			type = InputType.TYPE_CLASS_TEXT;

		} else if (keyboardType.equals("ASCIICapable")) {
			// IPHONE_UIKeyboardTypeDefault
			type = InputType.TYPE_CLASS_TEXT;

		} else if (keyboardType.equals("NumbersAndPunctuation")) {
			// IPHONE_UIKeyboardTypeNumberPunctuation
			type = InputType.TYPE_CLASS_NUMBER;

		} else if (keyboardType.equals("URL")) {
			// IPHONE_UIKeyboardTypeURL
			type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;

		} else if (keyboardType.equals("NumberPad")) {
			// IPHONE_UIKeyboardTypeNumberPad
			type = InputType.TYPE_CLASS_NUMBER;

		} else if (keyboardType.equals("PhonePad")) {
			// IPHONE_UIKeyboardTypePhonePad
			type = InputType.TYPE_CLASS_PHONE;

		} else if (keyboardType.equals("NamePhonePad")) {
			// IPHONE_UIKeyboardTypeNamePhonePad
			type = InputType.TYPE_CLASS_TEXT;

		} else if (keyboardType.equals("EmailAddress")) {
			// IPHONE_UIKeyboardTypeEmailAddress
			type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;

		} else if (keyboardType.equals("Password")) {
			// IPHONE_UIKeyboardTypePassWord
			type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;

		} else if (keyboardType.equals("UIKeyboardTypeChat")) {
			type = InputType.TYPE_CLASS_TEXT;

		} else {
			// IPHONE_UIKeyboardTypeDefault
			type = InputType.TYPE_CLASS_TEXT;
		}
		// Without this flag a text-class EditText stays single-line even at multi-line height.
		if (isMultiLine) {
			type |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		}
		mEditText.setInputType(type);
	}

	/**
	 * Done hides the soft keyboard here and queues the full close on the GL thread, then returns
	 * false. Send forwards the message and returns true, which consumes the action and leaves the
	 * field open. While isShowing is false nothing happens.
	 */
	@Override
	public boolean onEditorAction(TextView v,int actionId, KeyEvent event) {
		boolean isCloseInput = false;
		if (isShowing) {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				imeManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

				closeInputFromUIThread();
			} else if (actionId == EditorInfo.IME_ACTION_SEND) {
				sendMessage();
				isCloseInput = true;
			}

		}
		return isCloseInput;
	}

	/**
	 * jniSendMessage runs on the GL thread; if gameActivity is missing or neither GL target
	 * exists, the message is dropped.
	 */
	private void sendMessage() {
		Runnable tmp = new Runnable() {
			public void run() {

				jniSendMessage();
			}
		};
		if(GameActivity.gameActivity == null ||(GameActivity.gameActivity.uGLThread == null && GameActivity.gameActivity.mGLView == null)){
			return ;
		}
		if(GameActivity.gameActivity.uGLThread != null){
			GameActivity.gameActivity.uGLThread.queueEvent(tmp);
		}
		if(GameActivity.gameActivity.mGLView!=null){
			GameActivity.gameActivity.mGLView.queueEvent(tmp);
		}
	}

	/**
	 * Returning false lets every key event reach the EditText's default handling.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		return false;
	}

	public void onFocusChange(View v, boolean hasFocus) {
	}

	/**
	 * The game layout calls this while this instance is its IME back-key listener (from showing
	 * until stopEventListening), and it treats Back the same as Done.
	 */
	public void onIMEBackKeyPressed() {
		imeManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		closeInputFromUIThread();
	}

	/**
	 * hideFromDoneKeyboard blocks until the work it posts to gameHandler has run, so it is queued
	 * on the GL thread instead of being called from this UI callback; its exceptions, interruption
	 * included, are discarded.
	 */
	private void closeInputFromUIThread() {
		Runnable tmp = new Runnable() {
			public void run() {
				try {
					hideFromDoneKeyboard(true);
				} catch (Exception e) {
				}
			}
		};
		if (GameActivity.gameActivity == null
				|| (GameActivity.gameActivity.uGLThread == null && GameActivity.gameActivity.mGLView == null)) {
			return;
		}
		if (GameActivity.gameActivity.uGLThread != null) {
			GameActivity.gameActivity.uGLThread.queueEvent(tmp);
		}
		if (GameActivity.gameActivity.mGLView != null) {
			GameActivity.gameActivity.mGLView.queueEvent(tmp);
		}
	}

	/**
	 * Removing before adding keeps this object from being registered twice as a TextWatcher,
	 * because addTextChangedListener adds duplicates; this lets show and onTouch both call it
	 * without doubling callbacks.
	 */
	private void setEditListener() {
		// Removes all the listeners first.
		mEditText.setOnFocusChangeListener(null);
		mEditText.setOnKeyListener(null);
		mEditText.setOnEditorActionListener(null);
		mEditText.removeTextChangedListener(this);

		// Adds the listeners.
		mEditText.setOnFocusChangeListener(this);
		mEditText.setOnKeyListener(this);
		mEditText.setOnEditorActionListener(this);
		mEditText.addTextChangedListener(this);
	}

	/**
	 * Consumes the setSize flag: returns true once after setSize's UI runnable has run, then false
	 * until the next setSize.
	 */
	private boolean isUnconcernedAction() {
		boolean returnValue = false;
		if (isFromSetSize) {
			isFromSetSize = false;
			returnValue = true;
		}
		return returnValue;
	}

	// 在EditText内容将要改变之前调用 s为改变之前,没有变动的内容
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		if(DEBUG_TEXT_INPUT) DebugUtil.LogWarn(TAG, String.format("%s beforeTextChanged, content: %s, isShowing? %s, isFromSelfReverse? %s", mInputName, s, isShowing, isFromSelfReverse));

		// Captures the text before the edit for revertText; this is skipped during a revert, so
		// the snapshot keeps the last accepted text.
		if (isShowing) {
			if (!isFromSelfReverse) {
				originStr = s.toString();
			}
		}
	}

	/**
	 * Reports each edit to native code; afterTextChanged, which runs right after this, then waits
	 * for the verdict.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		savedBefore = before;
		if(DEBUG_TEXT_INPUT) DebugUtil.LogWarn(TAG, String.format("%s onTextChanged, content: %s, start: %d, before: %d, count: %d, isShowing? %s, isFromSelfReverse? %s", mInputName, s, start, before, count, isShowing, isFromSelfReverse));

		if (isShowing) {
			if (!isFromSelfReverse) {
				mCursorPosition = start;
				// The string sent is the whole tail from start, not only the inserted characters:
				// typing X at offset 2 of "hello" gives "heXllo", start 2, count 1, so "Xllo" with
				// range 1. A pure deletion (count 0) sends "\b" with range 0.
				final String textChangedStr = count == 0 ? "\b" : s.toString().substring(start);
				final int textChangedRange = count == 0 ? 0 : count;
				final int textChangeStart = start;
				// Runs on the GL thread, where nativeOnTextChanged queues the jniChangeCharacter
				// call as a further GL event.
				Runnable tmp = new Runnable(){
			    	public void run(){
						try {
							nativeOnTextChanged(textChangedStr, textChangeStart, textChangedRange);
						} catch (InterruptedException e) {
							DebugUtil.LogException(TAG, e);
						}
			    	}
			    };
			    // With no GL target the edit is not reported and canTextChange keeps its last
			    // value, so afterTextChanged does not block.
			    if(GameActivity.gameActivity == null||(GameActivity.gameActivity.uGLThread == null&&GameActivity.gameActivity.mGLView==null)){
			    	return ;
			    }
			    // Cleared before anything is queued, so afterTextChanged cannot read a verdict
			    // left over from the previous edit.
			    canTextChange = null;
		        if(GameActivity.gameActivity.uGLThread != null){
		        	GameActivity.gameActivity.uGLThread.queueEvent(tmp);
		        }
		        if(GameActivity.gameActivity.mGLView!=null){
		    	GameActivity.gameActivity.mGLView.queueEvent(tmp);
		    }
			}
		}
	}

	// EditText内容发生改变后调用
	public void afterTextChanged(Editable s) {
		if(DEBUG_TEXT_INPUT) DebugUtil.LogWarn(TAG, String.format("%s afterTextChanged, content: %s, isShowing? %s, isFromSelfReverse? %s", mInputName, s, isShowing, isFromSelfReverse));

		// nativeAfterTextChanged blocks this UI callback until the GL thread answers; the line
		// metrics are then refreshed by a posted runnable that runs after this callback returns.
		if (isShowing) {
			if (!isFromSelfReverse) {
				try{
					// If this reverts the text, the watcher fires again inside the call, but
					// isFromSelfReverse makes those nested callbacks return at once.
					nativeAfterTextChanged(s);

					GameActivity.gameActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							m_linecount = mEditText.getLineCount();
							m_lineheight = mEditText.getLineHeight();

						}
					});
				}catch(InterruptedException e){
					DebugUtil.LogException(TAG, e);
				}
			}
		}
	}

	/**
	 * Only the back-key listener is removed; the EditText listeners stay attached until
	 * setEditListener replaces them or releaseSelf removes them.
	 */
	private void stopEventListening() {
		GameActivity.gameActivity.getGameLayout().setImeBackKeyListener(null);
	}

	public native void jniNotifyKeyboardShown(int x, int y);
	public native void jniNotifyKeyboardHidden();

	public native void jniBeginEditing();
	public native void jniEndEditing();
	public native void jniSendMessage();

	private static native void releaseJNI();

	public native boolean jniTextActionUp();
	/**
	 * Runs on the GL thread; its result decides whether nativeAfterTextChanged keeps or reverts
	 * the edit.
	 */
	public native boolean jniChangeCharacter(String str, int position, int range);
	/**
	 * Confirms an accepted edit to native code.
	 */
	public native void jniDidChange();

	private void nativeOnTextChanged(final String str,final int position,final int range) throws InterruptedException{
		if(DEBUG_TEXT_INPUT) DebugUtil.LogVerbose(TAG, String.format("nativeOnTextChanged start, str: %s, length: %d, position: %d, range: %d", str, str.length(), position, range));
		// onTextChanged cleared canTextChange; jniChangeCharacter's answer sets it when the
		// queued GL-thread call runs, and nativeAfterTextChanged waits for it.
		isNativeComplete = false;
		Runnable tmp = new Runnable(){
	    	public void run(){
	    		// Setting canTextChange while holding textInputBlock means the waiter cannot miss
	    		// it between its null check and its wait; notifyAll then wakes it.
	    		synchronized (textInputBlock) {
	    			canTextChange = jniChangeCharacter(str, position, range);
	    			isNativeComplete = true;
	    			textInputBlock.notifyAll();
	    		}
	    	}
	    };
	    if(GameActivity.gameActivity != null){
	        if(GameActivity.gameActivity.uGLThread != null){
	        	GameActivity.gameActivity.uGLThread.queueEvent(tmp);
	        }
	        if(GameActivity.gameActivity.mGLView!=null){
	    	GameActivity.gameActivity.mGLView.queueEvent(tmp);
	        }
	    }
		if(DEBUG_TEXT_INPUT) DebugUtil.LogVerbose(TAG, "finish nativeOnTextChanged, canTextChange? " + canTextChange);
	}

	/**
	 * Three outcomes: a native rejection or text over maxLength bytes restores originStr, and
	 * otherwise jniDidChange is queued on the GL thread.
	 */
	private void nativeAfterTextChanged(Editable s) throws InterruptedException{
		synchronized (textInputBlock) {
			// Loops so that a wakeup from an unrelated notify on the same lock does not end the
			// wait early.
			while (canTextChange == null) {
				textInputBlock.wait();
			}
		}
		if (!canTextChange) {
			revertText(s);
		} else if ( maxLength > 0 && getStringLengthInUTF8(s.toString()) > maxLength) {

			revertText(s);
		} else {
			isNativeComplete = false;
			Runnable tmp = new Runnable(){
		    	public void run(){
		    		jniDidChange();
					isNativeComplete = true;
		    	}
		    };
		    // Without a GL target, an accepted edit is not confirmed to native code.
		    if(GameActivity.gameActivity == null||(GameActivity.gameActivity.uGLThread == null&&GameActivity.gameActivity.mGLView==null)){
		    	return ;
		    }
	        if(GameActivity.gameActivity.uGLThread != null){
	        	GameActivity.gameActivity.uGLThread.queueEvent(tmp);
	        }
	        if(GameActivity.gameActivity.mGLView!=null){
	    	GameActivity.gameActivity.mGLView.queueEvent(tmp);
	    }
		}
	}

	/**
	 * Uses the platform default charset, which is UTF-8 on Android: "abcé" counts as 5 bytes, so
	 * with maxLength 4 the edit that produced it is reverted to "abc".
	 */
	private int getStringLengthInUTF8(String str) {
		return str.getBytes().length;
	}

	/**
	 * Clearing and appending each fire the watcher callbacks; the flag makes them skip capture,
	 * reporting and validation, so a revert is never sent to native code.
	 */
	private void revertText(Editable s) {
		isFromSelfReverse = true;
		s.clear();
		s.append(this.originStr);
		isFromSelfReverse = false;
	}

	/**
	 * HideKeyboardRunnable calls this on the GL thread; after the native notice it posts to the UI
	 * thread, because the window's system UI flags have to be set there.
	 */
	public void jniNotifyKeyboardHidden_custom() {
		jniNotifyKeyboardHidden();

		GameActivity.gameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Immersive sticky mode exists only from API 19, so older devices keep their
				// current bars.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					// Immersive sticky fullscreen, navigation hidden.
					GameActivity.gameActivity.getWindow().getDecorView().setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							| View.SYSTEM_UI_FLAG_FULLSCREEN);
				}
			}
		});
	}
	public String getInputName() {
		return mInputName;
	}
	/**
	 * A UI-thread version of showEditBox used at the end of initInput: it runs the same enable,
	 * focus and cursor-to-end steps inline with no handshake, and also attaches the touch
	 * listener. It neither opens the soft keyboard nor adds the edit listeners; show and onTouch
	 * do that.
	 */
	public void showwhileinit(){
		isEndEditing = false;
		isUIComplete = false;
		mEditText.setEnabled(enabled);
		mEditText.requestFocus();
		mEditText.setVisibility(View.VISIBLE);
		// Puts the cursor after the last character so typing appends.
		mEditText.setSelection(mEditText.getText().toString().length());
		GameActivity.gameActivity.getGameLayout().invalidate();
		GameActivity.gameActivity.getGameLayout().requestLayout();
		isUIComplete = true;
		mEditText.setOnTouchListener(this);
		isShowing = true;

		GameActivity.gameActivity.getGameLayout().setImeBackKeyListener(this);

	}
	/**
	 * Order matters: showEditBox has to finish first, since it waits for setup and for the UI
	 * work, and its exceptions are swallowed so the keyboard is still requested. The keyboard
	 * opens 100 ms later from the view's own queue, after the focus change has run, and listeners
	 * are added last.
	 */
	public void show() {
		try{
			showEditBox();
		}catch(Exception e){

		}
		mEditText.postDelayed(new Runnable() {
			public void run() {
				imeManager.showSoftInput(mEditText,InputMethodManager.SHOW_IMPLICIT);
			}
		}, 100);

		isKeyboardShowing = true;

		jniBeginEditing();

		setEditListener();
	}

	/**
	 * Two waits: first on this instance until the constructor's UI runnable has configured the
	 * view, then on showBlock until the posted enable and focus work has run.
	 */
	public void showEditBox() throws InterruptedException {
		synchronized (this) {
			while (!isInitComplete) {
				this.wait();
			}
		}
		isEndEditing = false;
		isUIComplete = false;

		GameActivity.gameHandler.post(new Runnable() {
			public void run() {
				synchronized (showBlock) {
					mEditText.setEnabled(enabled);
					mEditText.setVisibility(View.VISIBLE);
					mEditText.setSelection(mEditText.getText().toString()
						.length());
					mEditText.requestFocus();
					isUIComplete = true;
					showBlock.notify();
				}
			}
		});

		synchronized (showBlock) {
			while (!isUIComplete) {
				showBlock.wait();
			}
		}

		// Set only after both waits, so the TextWatcher ignores anything that happens before the
		// field is really visible.
		isShowing = true;

		GameActivity.gameActivity.getGameLayout().setImeBackKeyListener(this);
	}

	/**
	 * Runs the same close sequence as the Done key, from the caller's thread.
	 */
	public void hide() throws InterruptedException {
		hideFromDoneKeyboard(false);
	}

	/**
	 * Removes the back-key hook, clears focus and hides the keyboard on gameHandler, waits for
	 * that work on hideBlock, then queues HideKeyboardRunnable on the GL thread so native code
	 * learns that editing ended. The checkkeyboardstate flag does not change any of these steps.
	 */
	private void hideFromDoneKeyboard(boolean checkkeyboardstate)
			throws InterruptedException {

		boolean success = imeManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		if (!success && !checkkeyboardstate) {

		}

		// Removes the event listen.
		stopEventListening();

		imeManager.showSoftInput(mEditText,InputMethodManager.SHOW_IMPLICIT);

		isEndEditing = true;
		isUIComplete = false;
		// Focus is cleared on the handler thread because view calls have to be made on the thread
		// that owns the view.
		GameActivity.gameHandler.post(new Runnable() {
			public void run() {

				synchronized (hideBlock) {
					mEditText.clearFocus();
					imeManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

					isKeyboardShowing = false;
					isUIComplete = true;
					hideBlock.notify();
				}
			}
		});

		// The GL notice is queued only after the UI work has finished, so native code hears of the
		// hide after focus is gone.
		synchronized (hideBlock) {
			while (!isUIComplete) {
				hideBlock.wait();
			}

			Runnable tmp = new HideKeyboardRunnable(this);
		    // With no GL target, native code is never told that editing ended.
		    if(GameActivity.gameActivity == null||(GameActivity.gameActivity.uGLThread == null&&GameActivity.gameActivity.mGLView==null)){
		    	return ;
		    }
	        if(GameActivity.gameActivity.uGLThread != null){
	        	GameActivity.gameActivity.uGLThread.queueEvent(tmp);
	        }
	        if(GameActivity.gameActivity.mGLView!=null){
	    	GameActivity.gameActivity.mGLView.queueEvent(tmp);
	    }
		}
	}

	/**
	 * Puts str on the system clipboard as plain text with no label.
	 */
	public static void copyStr(String str) {
		ClipboardManager clipboard = (ClipboardManager) GameActivity.gameActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText(null, str));
	}

	/**
	 * Converts engine units to pixels with the device scale factors: w 200 at a width scale of 1.5
	 * becomes 300 pixels. Unlike setPos, it does not wait for the layout change.
	 */
	public void setSize(int w, int h) {
		if (mEditText != null) {
			final int newW = (int) (DeviceInfo.getWidthScale() * w);
			final int newH = (int) (DeviceInfo.getHeightScale() * h);

			if (DEBUG || DEBUG_TEXT_INPUT) {
				DebugUtil.LogDebug(TAG, String.format(
						"setSize, w %d, h %d, newW %d, newH %d", w, h, newW,
						newH));
			}
			GameActivity.gameActivity.runOnUiThread(new Runnable() {
				public void run() {
					isFromSetSize = true;
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mEditText
							.getLayoutParams();
					layoutParams.width = newW;
					layoutParams.height = newH;
					mEditText.setLayoutParams(layoutParams);
				}
			});
		}
	}

	/**
	 * Scales the coordinates the same way (x 100 at a scale of 2.0 becomes a 200-pixel margin) and
	 * blocks until SetPositionRunnable has run; an interruption is logged and ends the wait early.
	 */
	public void setPos(final int x, final int y) {
		isUIComplete = false;
		GameActivity.gameHandler.post(new SetPositionRunnable(this, (int) (DeviceInfo.getWidthScale() * x),
				(int) (DeviceInfo.getHeightScale() * y)));
		try {
			synchronized (setPosBlock) {
				while (!isUIComplete) {
					setPosBlock.wait();
				}
			}
		} catch (InterruptedException e) {
			DebugUtil.LogException(TAG, e);
		}
	}
	/**
	 * Byte limit where 0 means none; it applies from the next edit on, and text already present is
	 * not trimmed.
	 */
	public void setMaxLength(int len){
		maxLength=len;
	}
	/**
	 * Values cached on the UI thread, reflecting the latest edit, setText or addText.
	 */
	public int getTextLines(){
		return m_linecount;
	}
	public int getTextLineHeight(){
		return m_lineheight;
	}
	/**
	 * Returns UTF-8 bytes for the native side; the result is null only if encoding fails.
	 */
	public byte[] getText() {
		String result = null;

		boolean useMainInfo = savedBefore <= 0 && !isEndEditing;
		if (useMainInfo) {
			result = originStr;
		} else {
			result = mEditText.getText().toString();
		}
		// Whenever the view exists, its current text is returned, whichever branch ran above.
		if(mEditText != null)	{
			result = mEditText.getText().toString();
		}

		if (DEBUG || DEBUG_TEXT_INPUT) {
			DebugUtil.LogDebug(TAG, String.format("getText: %s", result));
		}

		byte[] resultArray = null;
		try{
			resultArray = result.getBytes("UTF-8");
		}catch(Exception e){

		}

		return resultArray;
	}

	/**
	 * Decodes the bytes with the platform default charset and appends them by replacing the whole
	 * text. If the watcher is attached and isShowing is true, that replacement is reported and
	 * validated like a typed edit.
	 */
	public void addText(final byte[] text) {
		GameActivity.gameActivity.runOnUiThread(new Runnable(){
        	public void run(){
        		mEditText.setText(mEditText.getText().toString()+new String(text));

				m_linecount = mEditText.getLineCount();
				m_lineheight = mEditText.getLineHeight();
        	}
        });
	}
	/**
	 * Same as addText but replaces the text; line metrics are refreshed in the same UI-thread
	 * step.
	 */
	public void setText(final byte[] text) {
		GameActivity.gameActivity.runOnUiThread(new Runnable(){
        	public void run(){
        		mEditText.setText(new String(text));

				m_linecount = mEditText.getLineCount();
				m_lineheight = mEditText.getLineHeight();
        	}
        });

	}

	/**
	 * Posted, so the cursor moves after this returns; position must lie between 0 and the text
	 * length when the runnable runs, or setSelection throws.
	 */
	public void setCursorPosition(final int position) {
		if (DEBUG || DEBUG_TEXT_INPUT) {
			DebugUtil.LogDebug(TAG, String.format("setCursorPosition: %d", position));
		}
		if (mEditText != null) {
			GameActivity.gameActivity.runOnUiThread(new Runnable() {
				public void run() {
					mEditText.setSelection(position);
				}
			});
		}
	}

	/**
	 * Reads the live selection directly from the caller's thread; getMCursorPosition instead
	 * returns the start of the last reported edit.
	 */
	public int getCursorPosition() {
		return mEditText.getSelectionStart();
	}
	public int getMCursorPosition() {
		if (DEBUG || DEBUG_TEXT_INPUT) {
			DebugUtil.LogVerbose(TAG, "getMCursorPosition: "+mCursorPosition);
		}
		return mCursorPosition;
	}
	public void setMCursorPosition(int position) {
		mCursorPosition = position;
	}
	/**
	 * Like hide but with no native end-editing notice: on gameHandler it detaches all listeners,
	 * hides and disables the view, then waits on hideBlock. The view stays in the layout for the
	 * next field, and every exception, interruption included, is swallowed.
	 */
	public void release() {
		try {
			// Removes the event listen.
			stopEventListening();

			isEndEditing = true;
			isUIComplete = false;
			GameActivity.gameHandler.post(new Runnable() {
				public void run() {
					synchronized (hideBlock) {
						releaseSelf();
						imeManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
						isUIComplete = true;
						hideBlock.notify();
					}
				}
			});

			synchronized (hideBlock) {
				while (!isUIComplete) {
					hideBlock.wait();
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * isShowing is cleared first, so any watcher callback fired by the steps after it is ignored.
	 */
	private void releaseSelf() {
		isShowing = false;

		mEditText.clearFocus();
		mEditText.setEnabled(false);
		mEditText.setOnFocusChangeListener(null);
		mEditText.setOnKeyListener(null);
		mEditText.setOnEditorActionListener(null);
		mEditText.removeTextChangedListener(this);
		mEditText.setVisibility(View.INVISIBLE);
	}

	/**
	 * Tears down the static state: it queues releaseJNI on the GL thread, cancels the keyboard
	 * timers, removes the shared view from the layout and drops the IME manager, so init has to
	 * run again before another TextInput.
	 */
	public static void purge() {
		Runnable tmp = new Runnable(){
	    	public void run(){
	    		releaseJNI();
	    	}
	    };
	    if(GameActivity.gameActivity != null){
	        if(GameActivity.gameActivity.uGLThread != null){
	        	GameActivity.gameActivity.uGLThread.queueEvent(tmp);
	        }
	        if(GameActivity.gameActivity.mGLView!=null){
	    	GameActivity.gameActivity.mGLView.queueEvent(tmp);
	        }
	    }

		if (keyboardTimerTask != null) {
			keyboardTimerTask.cancel();
			keyboardTimerTask = null;
		}

		if (keyboardTimer != null) {
			keyboardTimer.cancel();
			keyboardTimer.purge();
			keyboardTimer = null;
		}


		// Setting the view to null makes the next initInput build and attach a fresh one.
		if(mEditText != null){
			GameActivity.gameActivity.getGameLayout().removeView(mEditText);
			mEditText = null;
		}
		imeManager = null;

	}

	/**
	 * The first touch after a hide, while isKeyboardShowing is false, re-registers the listeners;
	 * returning false lets the EditText still handle the touch as usual.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (!isKeyboardShowing) {
			isKeyboardShowing = true;
			DebugUtil.LogDebug(TAG, "ontouched");
			setEditListener();
		}

		return false;
	}
}
