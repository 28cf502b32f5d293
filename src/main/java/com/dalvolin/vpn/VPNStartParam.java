/*
 * Holds the proxy's start settings. They are set once in the constructor and read through getters;
 * hookModule is the only public, mutable field and is assigned after construction.
 */
package com.dalvolin.vpn;

/**
 * What VPNManager.start hands the proxy: the values of its init call, then the settings it sends
 * once init succeeds. hookModule may stay null.
 */
public class VPNStartParam {
	public String hookModule = null;

	/**
	 * GameMaster passes its guid argument here.
	 */
	private final String imsi;
	/**
	 * The node list text, which GameMaster takes from a string resource.
	 */
	private final String nodelist;
	private final int logLevel;
	private final int netState;
	/**
	 * GameMaster passes 0 for both ports.
	 */
	private final int proxyPort;
	private final int httpPort;
	private final String dataPath;
	private final String version;
	private final String channel;
	/**
	 * GameMaster passes Build.VERSION.SDK_INT.
	 */
	private final int androidVersion;
	private final boolean supportUdp;

	public VPNStartParam(String imsi, String nodelist, int logLevel, int netState, int proxyPort, int httpPort,
			String dataPath, String version, String channel, int androidVersion, boolean supportUdp) {
		this.imsi = imsi;
		this.nodelist = nodelist;
		this.logLevel = logLevel;
		this.netState = netState;
		this.proxyPort = proxyPort;
		this.httpPort = httpPort;
		this.dataPath = dataPath;
		this.version = version;
		this.channel = channel;
		this.androidVersion = androidVersion;
		this.supportUdp = supportUdp;
	}

	public String getImsi() {
		return imsi;
	}

	public String getNodelist() {
		return nodelist;
	}

	public int getLogLevel() {
		return logLevel;
	}

	public int getNetState() {
		return netState;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public int getHttpPort() {
		return httpPort;
	}

	public String getDataPath() {
		return dataPath;
	}

	public String getVersion() {
		return version;
	}

	public String getChannel() {
		return channel;
	}

	public int getAndroidVersion() {
		return androidVersion;
	}

	public boolean isSupportUdp() {
		return supportUdp;
	}
}
