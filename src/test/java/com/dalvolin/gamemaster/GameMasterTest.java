/*
 * Follows the network proxy through one long test, checking effects in the call record kept by
 * TestGame. mark fixes a point in that record; count tallies matching entries after it, and await
 * is used to wait for an entry. Each phase takes a fresh mark, so its checks see only the calls it
 * caused. The phases must stay in this order because the proxy, once started, stays alive for the
 * rest of the JVM.
 */
package com.dalvolin.gamemaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import android.os.Looper;

import com.dalvolin.vpn.VPNJni;
import com.dalvolin.vpn.VPNManager;
import com.minelor.engine.utils.sdk.CommonMarketSDKUtils;
import com.minelor.engine.utils.sdk.NetworkAccelerationManager;
import com.minelor.testing.TestGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The proxy starts once per JVM, so one test follows it from a launch that cannot load it, as in
 * tests that launch the game before this one, through its start to a relaunch.
 */
@RunWith(RobolectricTestRunner.class)
public class GameMasterTest {
	/**
	 * The engine callback that signals readiness; it is counted or awaited after a mark to tell
	 * whether a launch signalled it.
	 */
	private static final String READY = "GameActivity.nativeNetworkAccelerationReady()";

	@Test
	public void launchStartsTheProxyOnceAndAcceleratesTheGame() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		VPNManager vpn = VPNManager.getInstance();

		// No native library folder: the game launches without the proxy.
		int mark = TestGame.mark();
		assertNotNull(TestGame.launch().get());
		// The proxy stays off, and not a single VPNJni call is recorded after the mark.
		assertFalse(vpn.isAlive());
		assertEquals(0, TestGame.count(mark, "VPNJni."));

		// The folder an installer sets: the launch (two inits) starts one proxy with the app's values.
		app.getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
		mark = TestGame.mark();
		TestGame.launch();
		assertTrue(vpn.isAlive());
		// Compared exactly as recorded, including the empty last value after the final comma.
		assertEquals("VPNJni.init(0, 0, YOUR_DALVOLIN_GUID, 127.0.0.1:40000, 2, 0, )", TestGame.await(mark, "VPNJni.init("));
		TestGame.await(mark, "VPNJni.setStrValue(6, " + app.getFilesDir().getPath() + ")");
		TestGame.await(mark, "VPNJni.setStrValue(7, 1.0)");
		TestGame.await(mark, "VPNJni.setStrValue(8, googleplay)");
		TestGame.await(mark, "VPNJni.setIntValue(11, " + Build.VERSION.SDK_INT + ")");
		TestGame.await(mark, "VPNJni.setMode(2)");
		TestGame.await(mark, READY);
		assertTrue(GameMaster.isNodeDetectSucceed());
		assertTrue(NetworkAccelerationManager.getInstance().isNetworkAccelerationReady());
		// Counting after this launch's mark shows init ran once, even though the launch
		// initialises twice.
		assertEquals(1, TestGame.count(mark, "VPNJni.init("));

		// The engine's calls reach the proxy under their keys.
		mark = TestGame.mark();
		CommonMarketSDKUtils.setNetworkAccelerationIP("127.0.0.1");
		CommonMarketSDKUtils.setNetworkAccelerationTimeOut(5);
		CommonMarketSDKUtils.startNetworkAcceleration();
		CommonMarketSDKUtils.stopNetworkAcceleration();
		// These two are called directly on the manager, and their records are awaited below along
		// with the engine's calls.
		assertTrue(vpn.networkCheck());
		assertEquals(VPNJni.SOCKET_STATE_OK, vpn.checkSocketState());
		TestGame.await(mark, "VPNJni.setStrValue(" + VPNJni.KEY_GAME_SERVER_IP + ", 127.0.0.1)");
		TestGame.await(mark, "VPNJni.setIntValue(" + VPNJni.KEY_CONNECT_TIMEOUT + ", 5)");
		TestGame.await(mark, "VPNJni.startProxy(0)");
		TestGame.await(mark, "VPNJni.stopProxy()");
		TestGame.await(mark, "VPNJni.networkCheck()");
		TestGame.await(mark, "VPNJni.checkSocketState()");

		// Detection follows the proxy; a relaunch waits for it, starts no second proxy and sends the
		// stored game server IP again.
		VPNJni.onNodeDetect(1, 0, false);
		// A failed detection report clears the success flag that the earlier launch set.
		assertFalse(GameMaster.isNodeDetectSucceed());
		mark = TestGame.mark();
		TestGame.launch();
		// Idling runs every task posted to the main thread, so the zero count below means
		// readiness is held back, not merely late.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, TestGame.count(mark, READY));
		// A successful detection releases the held-back readiness and resends the IP stored
		// earlier by setNetworkAccelerationIP.
		VPNJni.onNodeDetect(0, 0, true);
		assertTrue(GameMaster.isNodeDetectSucceed());
		TestGame.await(mark, READY);
		TestGame.await(mark, "VPNJni.setStrValue(" + VPNJni.KEY_GAME_SERVER_IP + ", 127.0.0.1)");
		// No init after this mark: the relaunch reused the proxy that was already running.
		assertEquals(0, TestGame.count(mark, "VPNJni.init("));
	}
}
