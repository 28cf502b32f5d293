/*
 * Base activity for a game built on the native engine. Subclasses name the project and the
 * preferences file. This class publishes itself in static fields for the engine's helpers, builds
 * the GL view inside the game layout, and forwards each lifecycle step to the notification, text
 * input and market SDK helpers. Rendering runs on the GLSurfaceView thread, which calls into the
 * native engine. networkAccelerationReady is how other code reaches the engine on that thread.
 */
package com.minelor.engine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;

import com.google.android.gcm.GCMRegistrar;
import com.minelor.engine.utils.input.TextInput;
import com.minelor.engine.utils.notification.NotificationUtils;
import com.minelor.engine.utils.sdk.CommonMarketSDKUtils;
import com.minelor.engine.utils.view.MyRelativeLayout;
import com.minelor.googleplay.GameAppInfo;
import com.minelor.googleplay.GooglePlayInterface;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Hosts the native engine: a GL view inside the game layout, whose renderer hands the engine its
 * surface and frames, and the lifecycle calls of the engine's Java helpers.
 */
public abstract class GameActivity extends Activity {
	private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Set in onCreate. DataUtils, DeviceInfo and networkAccelerationReady read it, so they may
	 * only run after the activity has been created.
	 */
	public static GameActivity gameActivity = null;
	public static String APP_NAME = "";
	public static String Game_Name = "";
	/**
	 * Created in onCreate on the UI thread, so runnables posted to it run on that thread.
	 */
	public static Handler gameHandler = null;

	/**
	 * False between onResume and onPause, and true after onPause.
	 */
	public boolean isEnterBackground = false;
	public GLSurfaceView mGLView = null;
	/** A second GL target that the helpers queue to as well; this activity has none. */
	public GLSurfaceView uGLThread = null;
	private MyRelativeLayout mGameLayout = null;

	static {
		// Runs when the class is loaded, before any of the native methods below can be called.
		System.loadLibrary("game");
	}

	public abstract String getProjectID();

	public abstract String getSharedPreferenceName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gameActivity = this;
		gameHandler = new Handler();
		GameAppInfo.setMainActivity(this);

		mGLView = new GLSurfaceView(this);
		// Must come before setRenderer, which GLSurfaceView enforces; it asks for an OpenGL ES 2.0
		// context.
		mGLView.setEGLContextClientVersion(2);
		mGLView.setRenderer(new GLSurfaceView.Renderer() {
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				// Runs on the GL thread every time a surface is created. That can happen again
				// after the context is lost, so nativeInit may run more than once.
				nativeInit();
			}

			public void onSurfaceChanged(GL10 gl, int width, int height) {
				nativeResize(width, height);
			}

			public void onDrawFrame(GL10 gl) {
				nativeRender();
			}
		});
		mGameLayout = new MyRelativeLayout(this);
		mGameLayout.addView(mGLView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		setContentView(mGameLayout);

		TextInput.init();
		NotificationUtils.init();
		CommonMarketSDKUtils.onCreate(this);
		GCMRegistrar.register(this, GCM_SENDER_ID);
	}

	public MyRelativeLayout getGameLayout() {
		return mGameLayout;
	}

	@Override
	protected void onStart() {
		super.onStart();
		CommonMarketSDKUtils.onStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isEnterBackground = false;
		// GLSurfaceView needs its onResume and onPause calls to restart and stop its render
		// thread; without them it would keep rendering while the activity is hidden.
		mGLView.onResume();
		NotificationUtils.stopLocalPushService();
		CommonMarketSDKUtils.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		isEnterBackground = true;
		mGLView.onPause();
		// The local push service is started only when the helper returns an intent.
		Intent localPush = NotificationUtils.getStartLocalPushIntent();
		if (localPush != null) {
			startService(localPush);
		}
		CommonMarketSDKUtils.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		CommonMarketSDKUtils.onStop(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		CommonMarketSDKUtils.onNewIntent(this, intent);
	}

	@Override
	public void onBackPressed() {
		// The market SDK gets the back key first; the activity handles it itself only when the SDK
		// did not.
		if (!CommonMarketSDKUtils.onBackPressed(this)) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result goes to the Google Play helper, whatever the request code.
		GooglePlayInterface.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		TextInput.purge();
		NotificationUtils.purge();
		CommonMarketSDKUtils.purge(this);
		super.onDestroy();
	}

	/** 8: no Google account for GCM; 9: GCM authentication failed. */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 8:
			return NotificationUtils.createAlertDialog(this, getString(R.string.gcm_account_missing), null);
		case 9:
			return NotificationUtils.createAlertDialog(this, getString(R.string.gcm_authentication_failed), null);
		default:
			return super.onCreateDialog(id);
		}
	}

	/** Tells the engine, on the GL thread, that network acceleration is ready. */
	public static void networkAccelerationReady() {
		// Fails if called before onCreate, because gameActivity and mGLView are set there. The
		// runnable runs later on the GL thread, in turn with the frames.
		gameActivity.mGLView.queueEvent(new Runnable() {
			public void run() {
				nativeNetworkAccelerationReady();
			}
		});
	}

	private static native void nativeInit();

	private static native void nativeResize(int width, int height);

	private static native void nativeRender();

	private static native void nativeNetworkAccelerationReady();
}
