/*
 * A RelativeLayout that calls a listener when the back key is released, before the input method
 * sees it. With no listener set, it behaves exactly like its parent.
 */
package com.minelor.engine.utils.view;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

/**
 * The game layout. It reports the back key that closes the soft keyboard, which reaches the
 * views before the input method consumes it.
 */
public class MyRelativeLayout extends RelativeLayout {
	public interface IMEBackKeyListener {
		void onIMEBackKeyPressed();
	}

	private IMEBackKeyListener mImeBackKeyListener = null;

	public MyRelativeLayout(Context context) {
		super(context);
	}

	public void setImeBackKeyListener(IMEBackKeyListener listener) {
		mImeBackKeyListener = listener;
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		// Only ACTION_UP counts, so one press fires once. The event still goes on to super, so the
		// input method handles it as usual.
		if (mImeBackKeyListener != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			mImeBackKeyListener.onIMEBackKeyPressed();
		}
		return super.dispatchKeyEventPreIme(event);
	}
}
