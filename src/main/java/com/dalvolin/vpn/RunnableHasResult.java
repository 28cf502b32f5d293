/*
 * Passes one value from the looper thread to a waiting caller through this object's monitor.
 */
package com.dalvolin.vpn;

/**
 * A task for the vpn looper whose value comes back to the caller: run hands it over with setResult,
 * and waitResult blocks until it has.
 */
public abstract class RunnableHasResult<T> implements Runnable {
	private T result;
	private boolean hasResult = false;

	public synchronized void setResult(T result) {
		this.result = result;
		hasResult = true;
		notifyAll();
	}

	public synchronized T waitResult() {
		// Loops on the flag, so a null result still counts and an interrupt does not end the wait.
		while (!hasResult) {
			try {
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
