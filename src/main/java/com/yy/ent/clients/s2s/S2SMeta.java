package com.yy.ent.clients.s2s;

/**
 * One server's registration as the meta server reports it; metaStatus 1 means the server is down.
 */
public class S2SMeta {
	private long serverId;
	private int type;
	private String name;
	private int groupId;
	private byte[] data;
	private long timestamp;
	private int metaStatus;

	/**
	 * The low 32 bits of serverId, the key under which S2SClient stores this server.
	 */
	public long get32bitMusicServerId() {
		return serverId & 0xFFFFFFFFL;
	}

	public void setServerId(long serverId) {
		this.serverId = serverId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getMetaStatus() {
		return metaStatus;
	}

	public void setMetaStatus(int metaStatus) {
		this.metaStatus = metaStatus;
	}
}
