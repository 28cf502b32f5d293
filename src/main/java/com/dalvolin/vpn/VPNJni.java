/*
 * Exposes a native proxy library to Java as static methods: loadLibrary loads it by path, init and
 * startProxy bring it up, and proxyLoop, stopProxy and the set* calls drive it. Typed settings
 * travel as numbered keys, and strings are turned into byte arrays before they cross to native
 * code. The second half holds static hooks in the native interface section. Some hooks have empty
 * bodies; the rest forward to the single VPNJniCallback stored by SetCallback, so that callback
 * must be set before any forwarding hook runs.
 */
package com.dalvolin.vpn;

import android.text.TextUtils;

public class VPNJni {
	/**
	 * Values passed to setMode; VPNManager.setSDKMode sends PROXY_MODE_SDK, which is 2.
	 */
	public static final int PROXY_MODE_VPN = 0;	//SDK以VPN模式运行
	public static final int PROXY_MODE_ROOT = 1;	//SDK以ROOT模式运行
	public static final int PROXY_MODE_SDK = 2;	//SDK以SDK模式运行

	/**
	 * Keys for setIntValue, setBoolValue and setValue; each wrapper below pairs one fixed key with
	 * its value, e.g. setLogLevel(3) sends key 2 with value 3.
	 */
	public static final int KEY_NETWORK_STATE = 1;
	public static final int KEY_LOG_LEVEL = 2;
	public static final int KEY_GAME_DELAY_DETECT = 3;
	public static final int KEY_FRONT_GAME_UID = 4;
    public static final int KEY_DATA_FILE_DIRECTORY = 6;
    public static final int KEY_VERSION_APP = 7;
    public static final int KEY_CHANNEL = 8;
    public static final int KEY_ANDROID_VERSION = 11;
    public static final int KEY_DEBUG_SERVER = 13;
	public static final int KEY_SUPPORT_UDP = 14;
	public static final int KEY_GAME_SERVER_IP = 16;
	public static final int KEY_CONNECT_TIMEOUT = 17;

	public static final int SOCKET_STATE_OK = 0;
	public static final int SOCKET_STATE_INVALID = -1;
	public static final int SOCKET_STATE_ENFILE = 1;
	public static final int SOCKET_STATE_ENOMEM = 2;
	public static final int SOCKET_STATE_FIREWALL = 3;
	public static final int SOCKET_STATE_OTHER = 4;
	public static final int SOCKET_STATE_PROTECT_ERROR = 5;

	public static final int STATE_NET_RIGHTS_DISABLED = -1001;

	/**
	 * Shared zero-length array that setValue sends for null or empty strings, so no new array is
	 * allocated for them.
	 */
	private final static byte[] EMPTY_BYTE_ARRAY = new byte[0];

	/**
	 * Private constructor: every member of this class is static, so no instance is ever needed.
	 */
	private VPNJni() {}

	public native static boolean init(int proxyPort,int httpPort,byte[] imsi,byte[] nodes,int logLevel,int startNetState,byte[] hookModule);
	
	public native static int proxyLoop();
	public native static void stopProxy();
	
	public native static boolean setNodelist(byte[] nodelist);
    private native static void setStrValue(int key,byte[] valueStr);
	public native static void setIntValue(int key,int value);
	public native static void setBoolValue(int key,boolean value);
	public native static void clearUDPCache();

	public native static boolean startProxy(int vpnfd);
	public native static boolean setSupportUid(byte[] uidlist);
	public native static boolean addSupportUid(byte[] uidline);
	
	public native static boolean setMode(int mode);
	public native static boolean isNodeAlreadyDetected(int uid);

	public native static int networkCheck();
	public native static int checkSocketState();
	public native static void loadCacheDetectResult(int uid); 

	/**
	 * Takes a full file path, as System.load requires, not a bare library name; it has to run
	 * before any native method here is called, or those calls throw UnsatisfiedLinkError.
	 */
	public static void loadLibrary(String filepath) {
		System.load(filepath);
	}
	
	public static void setNetworkState(int state) {
		setIntValue(KEY_NETWORK_STATE,state);
	}
	
	public static void setLogLevel(int logLevel) {
		setIntValue(KEY_LOG_LEVEL,logLevel);
	}
	
	public static void setFrontGameUid(int uid) {
		setIntValue(KEY_FRONT_GAME_UID,uid);
	}
	
	public static void setValue(int key,String value) {
		// TextUtils.isEmpty covers both null and "", so setDebugServer(null) sends a zero-length
		// array; other strings are encoded with the platform default charset.
		byte[] valueStr = TextUtils.isEmpty(value)?EMPTY_BYTE_ARRAY:value.getBytes();
		setStrValue(key, valueStr);
	}
	
	public static void setDebugServer(String ip) {
	    setValue(KEY_DEBUG_SERVER,ip);
	}
	
	//设置Callback
	private static VPNJniCallback cb = null;
	/**
	 * Replaces any earlier callback; the field is static, so one callback serves every forwarding
	 * hook.
	 */
	public static void SetCallback(VPNJniCallback cb)
	{
		VPNJni.cb = cb;
	}
	
	//---------------Native 接口---------------
	@Deprecated
	public static int protectFd(int fd) {
		// Always returns -1 and never touches fd.
		return -1;
	}
	
	/**
	 * Empty hooks like this one accept their arguments and do nothing, while the forwarding ones
	 * hand theirs unchanged to cb.
	 */
	public static void onTestConnectDelay(boolean result,int dly) {
	}
	
	public static void onCreateConnect(int errcode,boolean transparent){
	}
	
	public static void onCloseConnect(int errcode)
	{
	}
	
	public static void onRepairConnection(int uid,int taskId,boolean succ,int count) 
	{
		cb.onRepairConnection(uid,taskId,succ,count);
	}

    public static void updateState(int state)
    {
        cb.updateState(state);
    }
    
	public static void onAccelState(int state)
	{
	}
	
	public static void onNodeDetect(int code,int uid,boolean succ)
	{
		cb.onNodeDetect(code, uid, succ);
	}
	
	public static void onGameDelayDetectResult(int delay) {
		cb.onGameDelayDetectResult(delay);
	}

	public static void onNode2GameServerDelay(int uid, int delay) {
		cb.onNode2GameServerDelay(uid, delay);
	}
    public static void saveToFile(String filename,String data)
    {
        cb.saveToFile(filename, data);
    }
    
	public static void onGameConnected(int uid,int successCount)
	{
		cb.onGameConnected(uid, successCount);
	}
	
	public static void onFlowIntercept(int uid)
	{
	}
	
	public static void onSecondDetect(boolean enabled)
	{
	}
	
	public static void onGameLog(String logData)
	{
		cb.onGameLog(logData);
	}

}
