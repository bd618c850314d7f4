/*
 * Stand-in for the s2s core library: one registration as the meta server stand-in stores it; status
 * 1 means removed.
 */
package com.yy.ent.client.s2s.thrift.protocol;

public class TMeta {
	private final long serverId;
	private final int type;
	private final String name;
	private final int groupId;
	private final byte[] data;
	private final long timestamp;
	private final int status;

	public TMeta(long serverId, int type, String name, int groupId, byte[] data, long timestamp, int status) {
		this.serverId = serverId;
		this.type = type;
		this.name = name;
		this.groupId = groupId;
		this.data = data;
		this.timestamp = timestamp;
		this.status = status;
	}

	public long getServerId() {
		return serverId;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public int getGroupId() {
		return groupId;
	}

	public byte[] getData() {
		return data;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int getStatus() {
		return status;
	}
}
