/*
 * Checks, under Robolectric, how pushes queued through NotificationUtils reach the notification
 * manager. Pausing the launched game should start LocalNotificationService with only the future
 * pushes, and the service should post each one when due and then stop itself. The second test
 * covers the rest: the switches, a redelivered start, a destroyed service, and
 * startLocalPushService with stopLocalPushService, which run without any service. Every result is
 * read back from the shadow of the shared NotificationManager.
 */
package com.minelor.engine.utils.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.minelor.engine.R;
import com.minelor.testing.TestGame;
import com.minelor.trident303_android_normal.CustomGameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** Local notifications scheduled by the engine. */
@RunWith(RobolectricTestRunner.class)
public class NotificationUtilsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private ActivityController<CustomGameActivity> game;

	@Before
	public void launch() {
		game = TestGame.launch();
		// Clearing the record left by launch makes getNextStartedService return only what the
		// test's own steps start.
		shadowOf(app).clearStartedServices();
	}

	@Test
	public void pushesAddedBeforeTheGamePausesArePostedByTheServiceInTime() throws Exception {
		// The BUILD switch is turned on so the pushes below are queued; with both switches off, as
		// the next test shows, pause starts no service.
		NotificationUtils.setLocalPushSwitch("BUILD", true);
		long now = System.currentTimeMillis();
		NotificationUtils.addLocalPush("Crops are ready", now + 300);
		NotificationUtils.addLocalPush("Troops are trained", now + 600);
		// This time is one day in the past and must be dropped, so the started intent carries 2
		// contents, not 3.
		NotificationUtils.addLocalPush("Yesterday's harvest", now - 86400000L);
		game.pause();

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(LocalNotificationService.class.getName(), started.getComponent().getClassName());
		assertEquals(2, started.getStringArrayExtra(LocalNotificationService.KEY_NOTIFICATION_CONTENTS).length);
		// Robolectric only records started services, so the service is built from the very intent
		// pause sent and given its start command by hand.
		ServiceController<LocalNotificationService> service = Robolectric.buildService(LocalNotificationService.class, started)
				.create().startCommand(0, 1);
		// Polls for up to five seconds until the service stops itself. The pushes are due after
		// 300 and 600 ms, so the stop is expected only after both are posted.
		long end = System.currentTimeMillis() + 5000;
		while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}

		Set<String> texts = new HashSet<String>();
		// Both pushes are expected under ids 200 and 201; the texts go into a set because which
		// text gets which id is not asserted.
		for (int id = 200; id <= 201; id++) {
			Notification notification = shadowOf(manager).getNotification(id);
			assertEquals(R.drawable.icon, notification.icon);
			texts.add(notification.tickerText.toString());
			assertEquals(CustomGameActivity.class.getName(),
					shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		}
		assertEquals(Set.of("Crops are ready", "Troops are trained"), texts);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());

		// Resuming the game is expected to clear every posted notification.
		game.resume();
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void theSwitchesAndStopRuleWhatIsPosted() throws Exception {
		NotificationUtils.setLocalPushSwitch("BUILD", false);
		NotificationUtils.setLocalPushSwitch("COMBAT", false);
		NotificationUtils.addLocalPush("Off", System.currentTimeMillis() + 1000);
		game.pause();
		// With every switch off, pause starts no service even though a push was added.
		assertNull(shadowOf(app).getNextStartedService());
		// This intent is built as the system would redeliver it. The test expects the service to
		// stop itself at once rather than schedule "Again".
		Intent redelivered = new Intent(app, LocalNotificationService.class)
				.putExtra(LocalNotificationService.KEY_NOTIFICATION_CONTENTS, new String[] {"Again"})
				.putExtra(LocalNotificationService.KEY_NOTIFICATION_TIMES, new long[] {System.currentTimeMillis() + 1000});
		LocalNotificationService service = Robolectric.buildService(LocalNotificationService.class, redelivered)
				.create().startCommand(Service.START_FLAG_REDELIVERY, 1).get();
		assertTrue(shadowOf(service).isStoppedBySelf());
		// Stopping the service drops what every start command scheduled.
		Intent batch = new Intent(app, LocalNotificationService.class)
				.putExtra(LocalNotificationService.KEY_NOTIFICATION_CONTENTS, new String[] {"Late"})
				.putExtra(LocalNotificationService.KEY_NOTIFICATION_TIMES, new long[] {System.currentTimeMillis() + 300});
		// Two start commands schedule "Late" twice. Destroy must drop both, so after waiting past
		// its 300 ms due time nothing is posted.
		Robolectric.buildService(LocalNotificationService.class, batch).create()
				.startCommand(0, 1).startCommand(0, 2).destroy();
		Thread.sleep(600);
		assertEquals(0, shadowOf(manager).size());
		game.resume();
		NotificationUtils.cancelAllLocalPush();

		NotificationUtils.setLocalPushSwitch("COMBAT", true);
		NotificationUtils.addLocalPush("Soon", System.currentTimeMillis() + 1000);
		// Here the push is posted through the main looper, so nothing shows until idleFor moves
		// the clock 1100 ms, past the 1000 ms due time.
		NotificationUtils.startLocalPushService();
		assertEquals(0, shadowOf(manager).size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(1, shadowOf(manager).size());
		assertEquals("Soon", shadowOf(manager).getAllNotifications().get(0).tickerText.toString());

		NotificationUtils.addLocalPush("Never", System.currentTimeMillis() + 1000);
		NotificationUtils.startLocalPushService();
		// Stopping right after starting must leave the manager empty: "Never" is not posted and
		// the "Soon" posted above is gone too.
		NotificationUtils.stopLocalPushService();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(0, shadowOf(manager).size());
	}
}
