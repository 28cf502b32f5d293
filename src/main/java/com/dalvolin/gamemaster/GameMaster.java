/*
 * Starts the acceleration proxy inside the game process and passes the game's settings and
 * foreground state on to it. init loads the native library, registers Callback, builds a
 * VPNStartParam from the files folder, the node list resource and the app version, then starts the
 * manager in SDK mode. Every other static method sends one request through VPNManager. Callback
 * mostly logs what the proxy reports, but it also records the last node detection outcome and
 * writes the proxy's files into the data folder. The static fields are shared by init, the
 * callback and callers on any thread.
 */
package com.dalvolin.gamemaster;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.dalvolin.vpn.VPNJni;
import com.dalvolin.vpn.VPNJniCallback;
import com.dalvolin.vpn.VPNManager;
import com.dalvolin.vpn.VPNStartParam;
import com.minelor.engine.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The game's entry to the acceleration proxy. init loads the proxy library from the app's native
 * library folder and starts it, once, on the vpn looper (VPNManager) in SDK mode; every other call
 * reaches the proxy through that looper.
 */
public class GameMaster {
	private static final String TAG = "GameMaster";
	/** setLong key: how long, in seconds, the proxy may take to connect. */
	public static final int KEY_CONNECT_TIMEOUT = 308;

	/**
	 * Set only after both start and setSDKMode have succeeded, and read under init's lock. A
	 * failed attempt leaves it false, so the next init call runs the whole sequence again.
	 */
	private static boolean sStarted = false;
	/**
	 * Written by Callback.onNodeDetect and read from any thread; volatile makes the latest report
	 * visible without locking. It holds only the last outcome, so a later failure overwrites an
	 * earlier success.
	 */
	private static volatile boolean sNodeDetectSucceed = false;
	/**
	 * Set by init before the proxy starts, so saveToFile resolves names against the app's files
	 * folder.
	 */
	private static String sDataPath;

	/**
	 * Returns 0 when the proxy runs (also when an earlier call started it) and a negative value when
	 * it could not start; a library that could not be loaded is tried again on the next call.
	 */
	public static synchronized int init(Context context, int type, String guid, String channel, String hookModule) {
		if (sStarted) {
			return 0;
		}
		try {
			// The library is loaded by absolute path from the app's native library folder. Only
			// UnsatisfiedLinkError is caught, and that path returns -1 with sStarted still false.
			VPNJni.loadLibrary(context.getApplicationInfo().nativeLibraryDir + "/libvpn.so");
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, "cannot load the proxy library", e);
			return -1;
		}
		// Registered before start, so the callback is already in place when the running proxy
		// sends its first report.
		VPNJni.SetCallback(new Callback());
		sDataPath = context.getFilesDir().getPath();
		// guid fills the imsi slot and the nodes string resource fills the node list. The log
		// level is LOG_INFO, both ports are 0 and UDP support is off.
		VPNStartParam param = new VPNStartParam(guid, context.getString(R.string.gamemaster_nodes), VPNManager.LOG_INFO,
				type, 0, 0, sDataPath, appVersion(context), channel, Build.VERSION.SDK_INT, false);
		param.hookModule = hookModule;
		VPNManager manager = VPNManager.getInstance();
		// A false from either step returns -2. setSDKMode is skipped when start has already
		// failed, because || stops at the first true operand.
		if (!manager.start(param) || !manager.setSDKMode()) {
			Log.e(TAG, "the proxy did not start");
			return -2;
		}
		sStarted = true;
		return 0;
	}

	public static boolean isNodeDetectSucceed() {
		return sNodeDetectSucceed;
	}

	/** Before init has started the looper there is nothing to wait for, so this returns false. */
	public static boolean start(int vpnfd) {
		// The && means startProxy is never reached until init has succeeded.
		return sStarted && VPNManager.getInstance().startProxy(vpnfd);
	}

	public static void stop() {
		VPNManager.getInstance().stopProxy();
	}

	/**
	 * Only KEY_CONNECT_TIMEOUT is passed on, mapped to the proxy's own key; every other key is
	 * dropped. The value is narrowed to int, so anything outside int range wraps: 4294967326
	 * becomes 30.
	 */
	public static void setLong(int key, long value) {
		if (key == KEY_CONNECT_TIMEOUT) {
			VPNManager.getInstance().sendSetJNIValue(VPNJni.KEY_CONNECT_TIMEOUT, (int) value);
		}
	}

	public static void setGameServerIP(String ip) {
		VPNManager.getInstance().sendSetJNIValue(VPNJni.KEY_GAME_SERVER_IP, ip);
	}

	/**
	 * Marks this process's uid as the foreground game; gameBackground sends 0 in its place.
	 */
	public static void gameForeground() {
		VPNManager.getInstance().sendSetFrontGameUid(Process.myUid());
	}

	public static void gameBackground() {
		VPNManager.getInstance().sendSetFrontGameUid(0);
	}

	/**
	 * Sends this process's uid with the request.
	 */
	public static void loadCacheDetectResult() {
		VPNManager.getInstance().loadCacheDetectResult(Process.myUid());
	}

	/**
	 * Falls back to an empty version name when the package manager does not know this package.
	 */
	private static String appVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	private static class Callback implements VPNJniCallback {
		public void onRepairConnection(int uid, int taskId, boolean succ, int count) {
			Log.i(TAG, "repair connection uid:" + uid + " task:" + taskId + " succ:" + succ + " count:" + count);
		}

		public void updateState(int state) {
			Log.i(TAG, "state:" + state);
		}

		public void onNodeDetect(int code, int uid, boolean succ) {
			Log.i(TAG, "node detect code:" + code + " uid:" + uid + " succ:" + succ);
			// This is the only report that changes a field; the other reports are only logged.
			sNodeDetectSucceed = succ;
		}

		public void onGameDelayDetectResult(int delay) {
			Log.i(TAG, "game delay:" + delay);
		}

		public void onNode2GameServerDelay(int uid, int delay) {
			Log.i(TAG, "node to game server delay uid:" + uid + " delay:" + delay);
		}

		/** The proxy's own files (e.g. its detection cache) live in the data folder it was given. */
		public void saveToFile(String filename, String data) {
			// Resolves filename against sDataPath and overwrites any existing file. The bytes use
			// the platform default charset, and an I/O failure is only logged, never passed back
			// to the proxy.
			try (FileOutputStream out = new FileOutputStream(new File(sDataPath, filename))) {
				out.write(data.getBytes());
			} catch (IOException e) {
				Log.e(TAG, "cannot save " + filename, e);
			}
		}

		public void onGameConnected(int uid, int successCount) {
			Log.i(TAG, "game connected uid:" + uid + " count:" + successCount);
		}

		public void onGameLog(String logData) {
			Log.i(TAG, logData);
		}
	}
}
