/*
 * Queued on the GL thread when the field closes: it ends native editing, reports the keyboard as
 * hidden, sets isNativeComplete and wakes one thread waiting on hideBlock.
 */
package com.minelor.engine.utils.input;

class HideKeyboardRunnable implements Runnable {
	final TextInput textInput;

	HideKeyboardRunnable(TextInput textInput) {
		this.textInput = textInput;
	}

	public void run() {
		synchronized (textInput.hideBlock) {
			textInput.jniEndEditing();

			textInput.jniNotifyKeyboardHidden_custom();
			textInput.isNativeComplete = true;
			textInput.hideBlock.notify();
		}
	}
}
