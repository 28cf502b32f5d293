package com.minelor.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.google.android.gcm.GCMRegistrar;
import com.minelor.engine.google.gcm.GCMUtils;
import com.minelor.testing.TestGame;
import com.minelor.trident303_android_normal.CustomGameActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /**
     * Written on the server's handler thread and read on the test thread, hence a thread-safe
     * list; it needs no clearing because JUnit makes a fresh instance for each test.
     */
    private final List<String> hits = new CopyOnWriteArrayList<String>();
    /**
     * Volatile so that a status set by a test is seen by the handler thread; it stays 200 unless a
     * test changes it.
     */
    private volatile int status = 200;
    private HttpServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the URL; a backlog
        // of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            try (InputStream in = ex.getRequestBody()) {
                hits.add(ex.getRequestURI().getPath() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // A length of -1 sends no response body, and close ends the exchange so the service's
            // request completes.
            ex.sendResponseHeaders(status, -1);
            ex.close();
        });
        server.start();
        // SERVER_URL is static, so every setUp overwrites it with the port of its own server.
        GCMUtils.SERVER_URL = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void handle(Intent intent) {
        // Builds, creates and runs the service for one intent on the calling thread, so the
        // assertions that follow can read its effects at once.
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
    }

    private static Intent message(String text) throws Exception {
        // The text is UTF-8, then Base64 without line breaks, then URL-encoded, so characters such
        // as "+", "/" and "=" arrive escaped.
        String data = Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        return new Intent(RECEIVE).putExtra("message", URLEncoder.encode(data, "UTF-8"));
    }

    @Test
    public void launchRegistersWithGcmAndTheMessageServer() {
        TestGame.launch();
        ShadowApplication shadowApp = shadowOf(app);
        Intent request;
        // The launch may start other services first, so the loop skips queued services until it
        // reaches the REGISTER request.
        do {
            request = shadowApp.getNextStartedService();
        } while (!"com.google.android.c2dm.intent.REGISTER".equals(request.getAction()));
        assertEquals("com.google.android.gsf", request.getPackage());
        assertEquals("YOUR_GCM_SENDER_ID", request.getStringExtra("sender"));

        // GCM answers through the app's receiver, which hands the answer to the app's service.
        new GCMBroadcastReceiver().onReceive(app, new Intent(REGISTRATION).putExtra("registration_id", "reg-1"));
        // The receiver only starts the app's service with the answer; the test takes that intent
        // from the queue and runs it.
        Intent answer = shadowApp.getNextStartedService();
        assertEquals(app.getPackageName(), answer.getPackage());
        handle(answer);
        // The registration id reaches /message/register as a form body, and the device counts as
        // registered on the server only after this request.
        assertEquals(Arrays.asList("/message/register regId=reg-1"), hits);
        assertTrue(GCMRegistrar.isRegisteredOnServer(app));

        // An unregistered extra carrying the package name reports that GCM dropped this device.
        Intent unregistered = new Intent(REGISTRATION).putExtra("unregistered", app.getPackageName());
        handle(unregistered);
        assertEquals("/message/unregister regId=reg-1", hits.get(1));
        assertFalse(GCMRegistrar.isRegisteredOnServer(app));
        // Not registered on the server: it is not told again.
        handle(unregistered);
        assertEquals(2, hits.size());
    }

    @Test
    public void serverRefusingRegistrationLeavesDeviceUnregistered() {
        // With a 500 reply, the register request is still sent once, but the device stays
        // unregistered on the server.
        status = 500;
        handle(new Intent(REGISTRATION).putExtra("registration_id", "reg-2"));
        assertEquals(Arrays.asList("/message/register regId=reg-2"), hits);
        assertFalse(GCMRegistrar.isRegisteredOnServer(app));
    }

    @Test
    public void messageNotifiesOnlyInBackgroundAndReportsActivity() throws Exception {
        ActivityController<CustomGameActivity> game = TestGame.launch();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        handle(message("Hello <b>knight</b>"));
        // The game is resumed in front, so a message posts no notification.
        assertEquals(0, shadowOf(manager).size());

        game.pause();
        // In the background, an empty message with reserved fields posts nothing and sends no
        // activity report.
        handle(new Intent(RECEIVE).putExtra("message", "").putExtra("reserved_type", "t").putExtra("reserved_id", "7"));
        assertEquals(0, shadowOf(manager).size());
        assertTrue(hits.isEmpty());

        handle(message("Hello <b>knight</b>").putExtra("reserved_type", "t").putExtra("reserved_id", "7"));
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        // The HTML tags are stripped from the notification text.
        assertEquals("Hello knight", shadowOf(posted.get(0)).getContentText().toString());
        // reserved_type and reserved_id become message_type and message_token in the activity
        // report.
        assertEquals(Arrays.asList("/message/active message_type=t&message_token=7"), hits);
    }

    @Test
    public void gcmErrorsShowTheirDialogsUnlessMuted() {
        // With no game activity, as when the push arrives before any launch, nothing is shown.
        GameActivity.gameActivity = null;
        handle(new Intent(REGISTRATION).putExtra("error", "ACCOUNT_MISSING"));
        handle(new Intent(REGISTRATION).putExtra("error", "AUTHENTICATION_FAILED"));
        shadowOf(Looper.getMainLooper()).idle();

        CustomGameActivity activity = TestGame.launch().get();
        try {
            // isAlertMute is static, so the finally restores it even if the assertion fails,
            // leaving later tests unmuted.
            GCMIntentService.isAlertMute = true;
            handle(new Intent(REGISTRATION).putExtra("error", "ACCOUNT_MISSING"));
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(activity).getLastShownDialogId());
        } finally {
            GCMIntentService.isAlertMute = false;
        }
        handle(new Intent(REGISTRATION).putExtra("error", "ACCOUNT_MISSING"));
        shadowOf(Looper.getMainLooper()).idle();
        // Each error shows its own dialog id: 8 for ACCOUNT_MISSING and 9 for
        // AUTHENTICATION_FAILED.
        assertEquals(Integer.valueOf(8), shadowOf(activity).getLastShownDialogId());
        handle(new Intent(REGISTRATION).putExtra("error", "AUTHENTICATION_FAILED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(9), shadowOf(activity).getLastShownDialogId());
    }
}
