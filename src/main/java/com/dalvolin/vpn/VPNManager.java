/*
 * Serializes all access to the native proxy onto one thread. Public methods wrap each VPNJni call
 * in a Runnable and add it to a concurrent queue, and the singleton thread drains that queue in
 * run() before each proxyLoop call or 100 ms sleep. Fire-and-forget methods return at once.
 * startProxy, isNodeAlreadyDetected, networkCheck, checkSocketState, setMode and start return what
 * a RunnableHasResult yields through waitResult. start(VPNStartParam) launches the thread and runs
 * native init on it, while postStop and waitFor end it.
 */
package com.dalvolin.vpn;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class VPNManager extends Thread {
	public static final int LOG_DEBUG = 1;
	public static final int LOG_INFO = 2;
	public static final int LOG_WARNING = 3;
	public static final int LOG_ERROR = 4;
	public static final int LOG_FATAL = 5;

	private static final VPNManager instance = new VPNManager();

	/**
	 * Filled from any thread and drained only by the looper thread; tasks added while proxyLoop is
	 * executing run only after that call returns.
	 */
	private final ConcurrentLinkedQueue<Runnable> callList = new ConcurrentLinkedQueue<Runnable>();
	/**
	 * volatile because postStop clears it from another thread while run() checks it on every pass.
	 */
	private volatile boolean isrun = false;
	/**
	 * Set on the looper thread after a successful init; until then run() sleeps instead of calling
	 * proxyLoop.
	 */
	private boolean isProxyStart = false;

	/**
	 * Makes setMode request the native mode at most once for the life of the singleton.
	 */
	private final AtomicBoolean setModeFunctionAlreadyCalled = new AtomicBoolean();

	private VPNManager() {
		super("vpn looper");
	}

	public void sendUpdateNodeList(final String nodelist) {
		callList.add(new Runnable() {
			@Override
			public void run() {
				VPNJni.setNodelist(nodelist.getBytes());
			}
		});
	}

	public void sendSetSupportUidList(final String uidlist) {
		callList.add(new Runnable() {
			@Override
			public void run() {
				VPNJni.setSupportUid(uidlist.getBytes());
			}
		});
	}

	public void sendAddSupportUid(final String uidline) {
		callList.add(new Runnable() {
			@Override
			public void run() {
				VPNJni.addSupportUid(uidline.getBytes());
			}
		});
	}

	public void sendSetJNIValue(final int key,final String value) {
		callList.add(new Runnable() {

			@Override
			public void run() {
				VPNJni.setValue(key,value);
			}
		});
	}

	public void sendSetJNIValue(final int key,final int value) {
		callList.add(new Runnable() {

			@Override
			public void run() {
				VPNJni.setIntValue(key, value);
			}
		});
	}

	public void sendSetJNIValueAndWait(final int key,final String value) {
		final Runnable r = new Runnable() {

			@Override
			public void run() {
				VPNJni.setValue(key,value);
				// Here this is the Runnable r itself, so this notify wakes the caller's r.wait(),
				// and the caller stays blocked until the looper thread has run the task.
				synchronized(this)
				{
					notify();
				}
			}
		};
		synchronized(r)
		{
			// queued while holding the lock so the notify cannot happen before wait
			callList.add(r);
			try {
				r.wait();
			} catch (InterruptedException e) {
				// An interrupt ends the wait early, and the method then returns whether or not the
				// value has been set yet.
				e.printStackTrace();
			}

		}
	}

	public void sendClearUDPCache() {
		callList.add(new Runnable() {

			@Override
			public void run() {
				VPNJni.clearUDPCache();
			}
		});
	}

	public boolean setSDKMode() {
		return setMode(VPNJni.PROXY_MODE_SDK);
	}

	private boolean setMode(final int mode) {
		boolean result = true;
		// Only the first caller queues the native call and returns its result; any later call
		// skips the queue and returns true.
		if (setModeFunctionAlreadyCalled.compareAndSet(false, true)) {
			RunnableHasResult<Boolean> r = new RunnableHasResult<Boolean>() {

				@Override
				public void run() {
					setResult(VPNJni.setMode(mode));
				}
			};
			callList.add(r);
			result = r.waitResult();
			if (result) {
				setModeFunctionAlreadyCalled.set(true);
			}
		}
		return result;
	}

	public boolean startProxy(final int vpnfd) {
		RunnableHasResult<Boolean> r = new RunnableHasResult<Boolean>() {

			@Override
			public void run() {
				setResult(VPNJni.startProxy(vpnfd));
			}
		};
		callList.add(r);
		return r.waitResult();
	}

	public void stopProxy() {
		callList.add(new Runnable() {
			@Override
			public void run() {
				VPNJni.stopProxy();
			}
		});
	}

	public void sendSetFrontGameUid(final int uid) {
		callList.add(new Runnable() {

			@Override
			public void run() {
				VPNJni.setFrontGameUid(uid);
			}
		});
	}

	public void sendSetLogLevel(final int logLevel) {
		callList.add(new Runnable() {

			@Override
			public void run() {
				VPNJni.setLogLevel(logLevel);
			}
		});
	}

	public void sendSetNetworkState(final int state) {
		callList.add(new Runnable() {

			@Override
			public void run() {
				VPNJni.setNetworkState(state);
			}
		});
	}

	public void sendSetDebugServer(final String ip) {
		callList.add(new Runnable() {

			@Override
			public void run() {
				VPNJni.setDebugServer(ip);
			}
		});
	}

	public boolean isNodeAlreadyDetected(final int uid) {
		RunnableHasResult<Boolean> r = new RunnableHasResult<Boolean>() {

			@Override
			public void run() {
				setResult(VPNJni.isNodeAlreadyDetected(uid));
			}
		};
		callList.add(r);
		return r.waitResult();
	}

	public boolean networkCheck() {
		RunnableHasResult<Boolean> r = new RunnableHasResult<Boolean>() {

			@Override
			public void run() {
				// The native check reports 0 for a pass, and any other value becomes false.
				setResult(VPNJni.networkCheck() == 0);
			}
		};
		callList.add(r);
		return r.waitResult();
	}

	public int checkSocketState() {
		RunnableHasResult<Integer> r = new RunnableHasResult<Integer>() {

			@Override
			public void run() {
				setResult(VPNJni.checkSocketState());
			}
		};
		callList.add(r);
		return r.waitResult();
	}

	public void sendStartGameDelayDetect() {
		callList.add(new Runnable() {

			@Override
			public void run() {
				VPNJni.setBoolValue(VPNJni.KEY_GAME_DELAY_DETECT,true);
			}
		});
	}

	public void sendStopGameDelayDetect() {
		callList.add(new Runnable() {

			@Override
			public void run() {
				VPNJni.setBoolValue(VPNJni.KEY_GAME_DELAY_DETECT,false);
			}
		});
	}

	public void loadCacheDetectResult(final int uid) {
		callList.add(new Runnable() {

			@Override
			public void run() {
				VPNJni.loadCacheDetectResult(uid);
			}
		});
	}

	public boolean start(final VPNStartParam vsp) {
		boolean result = false;
		// A second call while isrun is already true returns false without queuing anything.
		if (!isrun) {
			isrun = true;
			isProxyStart = false;
			// The thread is started before the task is queued, so the task runs during its first
			// checkCallList while the caller waits for the result.
			start();
			RunnableHasResult<Boolean> r = new RunnableHasResult<Boolean>() {

				@Override
				public void run() {
					setResult(VPNManager.this.startProxy(vsp));
				}
			};
			callList.add(r);
			result = r.waitResult();
		}
		return result;
	}

	public static void postStop() {
		// Clearing isrun ends the loop at its next check; interrupt cuts a 100 ms sleep short, but
		// a running proxyLoop call must return on its own first.
		instance.isrun = false;
		instance.interrupt();
	}

	public static void waitFor(long timeoutMsec) {
		try {
			// Waits at most timeoutMsec for the looper to finish, where 0 means no limit as
			// Thread.join defines; an interrupt just returns early.
			instance.join(timeoutMsec);
		} catch (InterruptedException e) {
		}
	}

	public static VPNManager getInstance() {
		return instance;
	}

	private boolean startProxy(VPNStartParam vsp) {
		boolean succ = false;
		if (vsp.getNodelist().length() < 8) {
			return false;
		}
		String id=vsp.getImsi();
		String nodelist=vsp.getNodelist();
		String hook_module = vsp.hookModule;
		int logLevel=vsp.getLogLevel();
		int startNetState=vsp.getNetState();
		int proxyPort=vsp.getProxyPort();
		int httpPort=vsp.getHttpPort();
		// Strings are encoded with the platform default charset, and a null hookModule is sent as
		// an empty array; id and nodelist must be non-null here.
		succ = VPNJni.init(proxyPort, httpPort, id.getBytes(), nodelist.getBytes(), logLevel, startNetState,hook_module==null?"".getBytes():hook_module.getBytes());
		if (succ) {
			// Follow-up settings go only after init succeeds, and they are called directly rather
			// than queued because this already runs on the looper thread.
			VPNJni.setValue(VPNJni.KEY_DATA_FILE_DIRECTORY, vsp.getDataPath());
			VPNJni.setValue(VPNJni.KEY_VERSION_APP, vsp.getVersion());
			VPNJni.setValue(VPNJni.KEY_CHANNEL, vsp.getChannel());
			VPNJni.setIntValue(VPNJni.KEY_ANDROID_VERSION, vsp.getAndroidVersion());
			// UDP support is only ever switched on here; when isSupportUdp is false no value is
			// sent for that key.
			if(vsp.isSupportUdp())
			{
				VPNJni.setBoolValue(VPNJni.KEY_SUPPORT_UDP, true);
			}
			// Set last, so run() starts calling proxyLoop only after every setting above is in
			// place.
			isProxyStart = true;
		}
		return succ;
	}

	@Override
	public void run() {
		// Each pass runs queued tasks first, so the startup task queued by start() sets
		// isProxyStart before the proxyLoop check in that same pass.
		while (isrun) {
			checkCallList();
			if (isProxyStart) {
				VPNJni.proxyLoop();
			} else {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	private void checkCallList() {
		Runnable r = null;
		// Drains until the queue is empty, including tasks added during draining, running them in
		// insertion order on this thread.
		while ((r = callList.poll()) != null) {
			r.run();
		}
	}
}
