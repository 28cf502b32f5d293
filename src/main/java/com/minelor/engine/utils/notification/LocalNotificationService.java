/*
 * Schedules a batch of local notifications received in one start intent and stops itself after the
 * last one fires. onStartCommand checks the intent with canStartNotification, then reads two
 * parallel extras (message texts and epoch-millisecond fire times) and schedules one TimerTask per
 * entry on a shared daemon Timer. Each task posts a notification that reopens the game activity.
 * The task whose time reaches latestTime calls stopSelf, and onDestroy cancels the timer and drops
 * any tasks still pending.
 */
package com.minelor.engine.utils.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.IBinder;

import com.minelor.engine.GameActivity;
import com.minelor.engine.R;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 本地推送服务
 */
public class LocalNotificationService extends Service {
	private static final String TAG = LocalNotificationService.class.getSimpleName();
	private static final boolean DEBUG = false;
	
	private static final String Title = "Notification";

	private Timer notifyTaskTimer;
	private NotificationManager notificationManager;
	private CharSequence notifyTitle;
	/**
	 * Largest fire time seen across every start command of this instance; each task compares its
	 * own time against it to decide whether it is the last one.
	 */
	private long latestTime = 0;
	
	public static final String KEY_IS_LOCAL_PUSH_ON_FOREGROUND = "KEY_NOTIFICATION_SERVICE_ON_FOREGROUND";
	// 时间相关
	public static final String KEY_NOTIFICATION_CONTENTS = "NOTIFICATION_CONTENTS";// 记录一段时间内的消息
	public static final String KEY_NOTIFICATION_TIMES = "NOTIFICATION_TIMES";// 记录消息的发出时间
	
	/**
	 * Boolean switches in the game's shared preferences, written by
	 * NotificationUtils.setLocalPushSwitch; a redelivered start is refused when both are off or
	 * missing.
	 */
	public static final String KEY_IS_LOCAL_PUSH_BUILD = "BUILD";
	public static final String KEY_IS_LOCAL_PUSH_COMBAT = "COMBAT";
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notifyTitle = Title;
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int ret = START_NOT_STICKY;
		if (!canStartNotification(intent, flags)) {
			ret = START_NOT_STICKY;
			stopSelf();
		} else {
			String[] notificationContents = intent.getStringArrayExtra(KEY_NOTIFICATION_CONTENTS);
			long[] notificationTimes = intent.getLongArrayExtra(KEY_NOTIFICATION_TIMES);
			// The timer is a daemon, so its thread does not keep the process alive on its own. A
			// later start command adds its tasks to the same timer, which onDestroy cancels.
			if (notifyTaskTimer == null) {
				notifyTaskTimer = new Timer("LocalNotificationService Timer", true);
			}
			// The arrays are parallel: entry i pairs contents[i] with times[i], so the times array
			// must be at least as long as the contents array.
			for (int i = 0; i < notificationContents.length; i++) {
				long notifyTime = notificationTimes[i];
				if (latestTime < notifyTime)
				{
					latestTime = notifyTime;
				}
				Date notifyTimeDate = new Date(notifyTime);
				// Timer runs a task with a past date at once. Ids restart at 200 for each start
				// command, so a later batch reuses ids 200, 201 and so on and replaces
				// notifications that are still shown.
				notifyTaskTimer.schedule(getTimerTask(getId(i), notificationContents[i], notifyTime), notifyTimeDate);
			}
			// After the process is killed, the system restarts the service and redelivers this
			// intent with START_FLAG_REDELIVERY, which sends it through the preference check
			// again.
			ret = START_REDELIVER_INTENT;
		}
		return ret;
	}
	
	private boolean canStartNotification(Intent intent, int flags) {
		boolean ret = true;
		if (GameActivity.gameActivity == null) {
			ret = false;
		}
		// The stored switches are read only on a redelivered start. A first delivery comes from
		// getStartLocalPushIntent, which builds the intent only when a switch is on.
		if (ret && (flags == START_FLAG_REDELIVERY)) {
			SharedPreferences sp = getSharedPreferences(GameActivity.gameActivity.getSharedPreferenceName(), Context.MODE_PRIVATE);
			boolean isBuildEnable = sp.getBoolean(KEY_IS_LOCAL_PUSH_BUILD, false);
			boolean isCombatEnable = sp.getBoolean(KEY_IS_LOCAL_PUSH_COMBAT, false);
			if (!isBuildEnable && !isCombatEnable) {
				ret = false;
			}
		}
		if (ret) {
			if (intent == null) {
				ret = false;
			} else if (intent.getStringArrayExtra(KEY_NOTIFICATION_CONTENTS) == null
					|| intent.getLongArrayExtra(KEY_NOTIFICATION_TIMES) == null) {
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Offsets the index so notification ids begin at 200: entry 0 gets 200 and entry 3 gets 203.
	 */
	private int getId(int i) {
		return i + 200;
	}

	// 定时发出通知的任务，最后一条发出后停止服务
	private TimerTask getTimerTask(final int id, final String content, final long notifyTime) {
		return new TimerTask() {
			@Override
			public void run() {
				notificationManager.notify(id, getNotification(content, notifyTime));
				// With times 1000 and 3000, latestTime is 3000, so only the second task stops the
				// service. If a later batch raises latestTime, earlier tasks no longer stop it.
				if (notifyTime >= latestTime)
				{
					stopSelf();
				}
			}
		};
	}

	// 创建Notification
	private Notification getNotification(String text, long notifyTime) {
		Notification notification = new Notification(R.drawable.icon, text, notifyTime);
		notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;//震动,声音
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;// 使用彩色灯
		notification.flags |= Notification.FLAG_AUTO_CANCEL;//点击通知后通知消失
		notification.ledARGB = Color.RED;
		notification.ledOnMS = 1000;
		notification.ledOffMS = 500;
		notification.setLatestEventInfo(this, notifyTitle, text, getPendingIntent());
		return notification;
	}

	// 创建PendingIntent
	private PendingIntent getPendingIntent() {
		Intent intent = new Intent(this, GameActivity.gameActivity.getClass());
		// These flags bring an existing instance of the activity to the front instead of stacking
		// a new one. Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
		// PendingIntent.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public void onDestroy() {
		if (notifyTaskTimer != null) {
			notifyTaskTimer.cancel();
			notifyTaskTimer.purge();
			notifyTaskTimer = null;
		}
		super.onDestroy();
	}
}
