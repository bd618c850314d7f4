/*
 * Plain holder of daemon client settings, read by DaemonClient when it builds its S2SClient and
 * registers this host. The string constants name property keys; this class itself does not read
 * them. Only toString has logic, and it masks the access key.
 */
package com.yy.ent.clients.daemon;

public class DaemonConfig {

	public static final String DAEMON_HOST = "daemonHost";
	public static final String DAEMON_PORT = "daemonPort";
	public static final String ACCESS_NAME = "accessAccount";
	public static final String ACCESS_KEY = "accessKey";
	public static final String REG_SV_PORT = "regSvPort";
	public static final String SERVER_ARRIVAL_LISTENER = "serverArrivalListener";
	public static final String SERVER_REMOVE_LISTENER = "serverRemoveListener";
	public static final String GROUP_ID = "groupId";
	public static final String READY_TIME = "readytime";
	public static final String META_SERVER="metaServer";
	public static final String ENABLE_INTRANET="enableIntranet";
	public static final String SETID = "setid";
	public static final String S2STYPE = "s2stype";
	
	
	private String daemonHost;
	private int daemonPort;
	/**
	 * Default TCP port sent by DaemonClient.registerToDaemon when no port is passed.
	 */
	private int regSvPort;

	/**
	 * Both accessAccount and accessKey must be non-blank, or DaemonClient skips creating its
	 * S2SClient.
	 */
	private String accessAccount;
	private String accessKey;

	private String serverArrivalListener;
	private String serverRemoveListener;

	/**
	 * Used by registerToDaemon when no group is passed; 0 leaves the S2SClient group unset.
	 * DaemonClient.getGroupId does not read it.
	 */
	private int groupId;
	private int readyTime;
	/**
	 * Passed to S2SEnvBuilder only when it is not blank.
	 */
	private String metaServer;
	/**
	 * Compared with "true" ignoring case; any other value, null included, selects external IPs for
	 * registration.
	 */
	private String enableIntranet;
	/**
	 * Sent as the "setid" entry of the registration data when it is not blank.
	 */
	private String setid;
	
	/**
	 * When not null, it is parsed with NumberUtils.toInt, so a non-numeric value becomes type 0.
	 * When null, the client uses the two-argument initialize.
	 */
	private String s2sType;
	
	public String getS2sType() {
		return s2sType;
	}

	public void setS2sType(String s2sType) {
		this.s2sType = s2sType;
	}

	public String getMetaServer() {
		return metaServer;
	}

	public void setMetaServer(String metaServer) {
		this.metaServer = metaServer;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public int getRegSvPort() {
		return regSvPort;
	}

	public void setRegSvPort(int regSvPort) {
		this.regSvPort = regSvPort;
	}

	public String getAccessAccount() {
		return accessAccount;
	}

	public void setAccessAccount(String accessAccount) {
		this.accessAccount = accessAccount;
	}
	
	public String getEnableIntranet(){
		return enableIntranet;
	}
	
	public void setEnableIntranet(String enableIntranet){
		this.enableIntranet = enableIntranet;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}
	
	public String getServerArrivalListener() {
		return serverArrivalListener;
	}

	public void setServerArrivalListener(String serverArrivalListener) {
		this.serverArrivalListener = serverArrivalListener;
	}

	public String getDaemonHost() {
		return daemonHost;
	}

	public void setDaemonHost(String daemonHost) {
		this.daemonHost = daemonHost;
	}

	public int getDaemonPort() {
		return daemonPort;
	}

	public void setDaemonPort(int daemonPort) {
		this.daemonPort = daemonPort;
	}

	public String getServerRemoveListener() {
		return serverRemoveListener;
	}

	public void setServerRemoveListener(String serverRemoveListener) {
		this.serverRemoveListener = serverRemoveListener;
	}

	public String getSetid() {
		return setid;
	}

	public void setSetid(String setid) {
		this.setid = setid;
	}
	
	/**
	 * The access key is masked. metaServer, enableIntranet, setid and s2sType are not included.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("DaemonConfig{");
		sb.append("daemonHost='").append(daemonHost).append('\'');
		sb.append(", daemonPort=").append(daemonPort);
		sb.append(", regSvPort=").append(regSvPort);
		sb.append(", accessAccount='").append(accessAccount).append('\'');
		sb.append(", accessKey='******'");
		sb.append(", serverArrivalListener='").append(serverArrivalListener).append('\'');
		sb.append(", serverRemoveListener='").append(serverRemoveListener).append('\'');
		sb.append(", groupId=").append(groupId);
		sb.append(", readyTime=").append(readyTime);
		sb.append('}');
		return sb.toString();
	}

	public int getReadyTime() {
		return readyTime;
	}

	public void setReadyTime(int readyTime) {
		this.readyTime = readyTime;
	}
}
