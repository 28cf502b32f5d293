/*
 * Posted to gameHandler by setPos: it moves the shared EditText by rewriting its RelativeLayout
 * margins to the given pixel offsets, then sets isUIComplete and notifies setPos, which waits on
 * setPosBlock until this has run.
 */
package com.minelor.engine.utils.input;

import android.widget.RelativeLayout;

class SetPositionRunnable implements Runnable {
	final TextInput textInput;
	final int newX;
	final int newY;

	SetPositionRunnable(TextInput textInput, int newX, int newY) {
		this.textInput = textInput;
		this.newX = newX;
		this.newY = newY;
	}

	public void run() {
		synchronized (textInput.setPosBlock) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) TextInput.mEditText.getLayoutParams();
			layoutParams.leftMargin = newX;
			layoutParams.topMargin = newY;
			TextInput.mEditText.setLayoutParams(layoutParams);

			textInput.isUIComplete = true;
			textInput.setPosBlock.notify();
		}
	}
}
