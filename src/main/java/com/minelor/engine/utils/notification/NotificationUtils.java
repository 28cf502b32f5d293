/*
 * Collects pending local push messages and delivers them in one of two ways. The messages live in
 * a static map from text to epoch-millisecond fire time. startLocalPushService posts them with
 * delays on a main-looper Handler inside this process. getStartLocalPushIntent instead packs them
 * into the parallel-array intent that LocalNotificationService reads. Both paths require the map
 * to be non-empty and at least one of the build or combat switches, saved by setLocalPushSwitch,
 * to be on. init must run before messages are added or cleared, and purge sets the map back to
 * null. The class also shows immediate notifications and dialogs for a message with an optional
 * URL.
 */
package com.minelor.engine.utils.notification;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;

import com.minelor.engine.GameActivity;
import com.minelor.engine.R;
import com.minelor.engine.utils.data.DataUtils;
import com.minelor.engine.utils.system.DebugUtil;

import java.util.Arrays;
import java.util.HashMap;

public class NotificationUtils {
	private static final String TAG = "NotificationUtils";
	private static final boolean DEBUG = true;
	/**
	 * Launcher component that is opened by notifications without a URL.
	 */
	private static final String packageName = "com.minelor.trident303_android_normal";
	private static final String activityName = "com.minelor.trident303_android_normal.CustomGameActivity";
	/**
	 * Keyed by message text, so adding the same text twice keeps only the later fire time. Null
	 * before init and after purge.
	 */
	private static HashMap<String, Long> localPushInfoMap = null;

    /**
     * Every delayed push is posted here, so stopLocalPushService can remove them all with a single
     * call.
     */
    public static Handler pushHandler = new Handler(Looper.getMainLooper());

	public static void init() {
		localPushInfoMap = new HashMap<String, Long>();
		initJNI();
	}

	/**
	 * Empties only the queued map. Callbacks already posted to pushHandler and a service that is
	 * already running are not affected.
	 */
	public static void cancelAllLocalPush() {
		DebugUtil.LogInfo(TAG, "cancelAllLocalPush");
		localPushInfoMap.clear();
	}

	public static void addLocalPush(String alertBody, long fireTime) {
		localPushInfoMap.put(alertBody, fireTime);
	}
	
	/**
	 * Any type other than the two known keys is ignored.
	 */
	public static void setLocalPushSwitch(String type, boolean enabled) {
		DebugUtil.LogInfo(TAG, String.format("setLocalPushSwitch, type: %s, enabled: %s", type, enabled));
		if (type.equals(LocalNotificationService.KEY_IS_LOCAL_PUSH_BUILD)) {
			DataUtils.saveBooleanValue(LocalNotificationService.KEY_IS_LOCAL_PUSH_BUILD, enabled);
		} else if (type.equals(LocalNotificationService.KEY_IS_LOCAL_PUSH_COMBAT)) {
			DataUtils.saveBooleanValue(LocalNotificationService.KEY_IS_LOCAL_PUSH_COMBAT, enabled);
		}
	}

	/**
	 * Does nothing when the map is null, the activity is missing, the map is empty, or both
	 * switches are off; in the last case the entries stay queued. Entries at or before now are
	 * skipped.
	 */
	public static void startLocalPushService() {
		if(localPushInfoMap == null) {
			return;
		}
		if (GameActivity.gameActivity == null) {
			return;
		}
		if (!localPushInfoMap.isEmpty()) {
			if (DataUtils.getSharedPreferences().getBoolean(LocalNotificationService.KEY_IS_LOCAL_PUSH_BUILD, false) ||
				DataUtils.getSharedPreferences().getBoolean(LocalNotificationService.KEY_IS_LOCAL_PUSH_COMBAT, false)) {
				final NotificationManager notificationManager = (NotificationManager) GameActivity.gameActivity
				.getSystemService(Context.NOTIFICATION_SERVICE);
				long currentStamp = System.currentTimeMillis();// in ms
				for (String notifyString : localPushInfoMap.keySet()) {
					long notifyStamp = localPushInfoMap.get(notifyString);
					if (notifyStamp > currentStamp) {
						final Notification notification = new Notification(R.drawable.icon, notifyString, notifyStamp);
						Intent myIntent = new Intent(Intent.ACTION_VIEW, null);
						myIntent.addCategory(Intent.CATEGORY_LAUNCHER);
						myIntent.setComponent(new ComponentName(packageName, activityName));
						myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						PendingIntent pendingIntent = PendingIntent.getActivity(GameActivity.gameActivity, 0,
																			myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						notification.defaults = Notification.DEFAULT_SOUND;//声音
						notification.flags |= Notification.FLAG_AUTO_CANCEL;//点击通知后通知消失
						notification.flags |= Notification.FLAG_SHOW_LIGHTS;// 使用彩色灯
						notification.ledARGB = Color.RED;
						notification.ledOnMS = 1000;
						notification.ledOffMS = 5 * 100;
						notification.setLatestEventInfo(GameActivity.gameActivity, GameActivity.APP_NAME, notifyString, pendingIntent);
						final Runnable r = new Runnable() {
							public void run() {
								// The id comes from the clock at the moment the runnable runs,
								// cast to int.
								notificationManager.notify((int)System.currentTimeMillis(), notification);					
							}
						};
                		// The delay is recomputed against the clock: a stamp 60000 ms ahead gives
                		// about a 60-second delay. The posts exist only in memory and end with the
                		// process.
                		pushHandler.postDelayed(r, notifyStamp - System.currentTimeMillis());
					}
				}
				// The map is cleared only on the path where a switch is on.
				localPushInfoMap.clear();
			}
		}
	}
	
	/**
	 * Returns null when the map is null, empty, or both switches are off. Unlike
	 * startLocalPushService, it leaves the map unchanged.
	 */
	public static Intent getStartLocalPushIntent() {
		if(localPushInfoMap == null) {
			return null;
		}
		Intent intent = null;
		if (!localPushInfoMap.isEmpty()) {
			if (DataUtils.getSharedPreferences().getBoolean(LocalNotificationService.KEY_IS_LOCAL_PUSH_BUILD, false) ||
				DataUtils.getSharedPreferences().getBoolean(LocalNotificationService.KEY_IS_LOCAL_PUSH_COMBAT, false)) {
				int i = 0;
				// Arrays are sized for every entry, then trimmed to the i future ones. For
				// example, with three entries and one already past, both extras have length 2.
				int notifyCount = localPushInfoMap.keySet().size();
				String[] notificationContent = new String[notifyCount];
				long[] notificationTime = new long[notifyCount];
				// Stamps are epoch milliseconds, as in startLocalPushService; entries at or before
				// now are left out.
				long currentStamp = System.currentTimeMillis();// in ms
				for (String notifyString : localPushInfoMap.keySet()) {
					long notifyStamp = localPushInfoMap.get(notifyString);
					if (notifyStamp > currentStamp) {
						notificationContent[i] = notifyString;
						notificationTime[i++] = notifyStamp;
					}
				}
				// If every entry is past, both arrays are empty and the service schedules nothing
				// from this intent.
				intent = new Intent(GameActivity.gameActivity, LocalNotificationService.class);
				intent.putExtra(LocalNotificationService.KEY_NOTIFICATION_CONTENTS, Arrays.copyOf(notificationContent, i));
				intent.putExtra(LocalNotificationService.KEY_NOTIFICATION_TIMES, Arrays.copyOf(notificationTime, i));
			}
		}
		return intent;
	}
	
	/**
	 * Needs GameActivity.gameActivity to be set. Cancels every notification the app has shown,
	 * removes every pending pushHandler post, and stops the service, whose onDestroy cancels its
	 * timer.
	 */
	public static void stopLocalPushService() {
		final NotificationManager notificationManager = (NotificationManager) GameActivity.gameActivity
		.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
		Intent intent = new Intent(GameActivity.gameActivity, LocalNotificationService.class);
		pushHandler.removeCallbacksAndMessages(null);
		if (intent != null || GameActivity.gameActivity != null) {
			GameActivity.gameActivity.stopService(intent);
		}
	}

	/**
	 * The message is parsed as HTML, and the dialog cannot be dismissed with back. With a
	 * non-blank URL, OK opens it through ACTION_VIEW, and a failure to start is only logged; No
	 * just closes the dialog. Without a URL, there is only OK.
	 */
	public static AlertDialog createAlertDialog(final Context context, final String msg,
			final String url) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setMessage(Html.fromHtml(msg)).setCancelable(false);

		if (url != null && url.trim().length() != 0) {
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

					try {
						context.startActivity(intent);
					} catch (Exception e) {
						DebugUtil.LogException(TAG, e);
					}
				}
			}).setNegativeButton(R.string.no, null);
		} else {
			builder.setPositiveButton(R.string.ok, null);
		}

		return builder.create();
	}
	
	/**
	 * Posts one notification immediately. The title is the app name when the game activity exists
	 * and empty otherwise. The id is elapsed realtime cast to int.
	 */
	public static void generateNotification(final Context context, final String msg, final String url)
	{
		final int icon = R.drawable.icon;
		final long when = System.currentTimeMillis();

		final CharSequence text = Html.fromHtml(msg);

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		
		String name = ""; 
		if(GameActivity.gameActivity != null)
			name = GameActivity.APP_NAME;

		Intent notificationIntent = new Intent();

		// A non-blank URL makes the tap open that address. Otherwise the tap opens the launcher
		// component named above.
		if (url != null && url.trim().length() != 0) {
			notificationIntent.setAction(Intent.ACTION_VIEW);
			notificationIntent.setData(Uri.parse(url));
		} else {
			notificationIntent = new Intent(Intent.ACTION_MAIN, null);
			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			ComponentName componentName = new ComponentName(packageName,
					activityName);
			notificationIntent.setComponent(componentName);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		}

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);
		Notification notification = new Notification(icon, text, when);
		notification.defaults = Notification.DEFAULT_SOUND;//声音
		notification.flags |= Notification.FLAG_AUTO_CANCEL;//点击通知后通知消失
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;// 使用彩色灯
		notification.ledARGB = Color.RED;
		notification.ledOnMS = 1000;
		notification.ledOffMS = 5 * 100;
		notification.setLatestEventInfo(context, name, text, contentIntent);
		notificationManager.notify((int) SystemClock.elapsedRealtime(),
				notification);
	}
	
	/**
	 * Queues releaseJNI to each GL target that exists, the thread and the view, then nulls the
	 * map. Because the map is null afterwards, init must run again before any message is added.
	 */
	public static void purge()
	{
		final Runnable tmp = new Runnable() {
			public void run() {
				releaseJNI();
			}
		};
		if(GameActivity.gameActivity != null) {
			if(GameActivity.gameActivity.uGLThread != null) {
				GameActivity.gameActivity.uGLThread.queueEvent(tmp);
			}
			if(GameActivity.gameActivity.mGLView != null) {
				GameActivity.gameActivity.mGLView.queueEvent(tmp);
			}
		}
		if(localPushInfoMap.size() > 0) {
			localPushInfoMap.clear();
		}
		localPushInfoMap = null;
	}
	
	/** @cond */ //hide doxygen comments
	private static native void initJNI();

	private static native void releaseJNI();
	/** @endcond */
	
}
