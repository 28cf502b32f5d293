/*
 * Declares the reports the proxy sends back to Java, one method each; GameMaster.Callback
 * implements them.
 */
package com.dalvolin.vpn;

/**
 * What the proxy reports back; VPNJni's on* methods forward to the one callback set with
 * VPNJni.SetCallback.
 */
public interface VPNJniCallback {
	void onRepairConnection(int uid, int taskId, boolean succ, int count);

	void updateState(int state);

	void onNodeDetect(int code, int uid, boolean succ);

	void onGameDelayDetectResult(int delay);

	void onNode2GameServerDelay(int uid, int delay);

	/**
	 * The implementation decides where filename lands; GameMaster resolves it against its data
	 * folder.
	 */
	void saveToFile(String filename, String data);

	void onGameConnected(int uid, int successCount);

	void onGameLog(String logData);
}
