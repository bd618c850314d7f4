/*
 * Mutable record of one discovered server, filled by DaemonClient from an S2SMeta. Equality
 * depends only on serverId. toIpPortStr gives the ip:port text that ConfigUtil.getServerInfos
 * joins.
 */
package com.yy.ent.clients.daemon;

import java.util.HashMap;
import java.util.Map;

public class DaemonServerInfo {

	public DaemonServerInfo() {

	}

	public int port;
	public Map<Integer, String> ipList = new HashMap<Integer, String>();
	public long serverId;
	public int groupId;
	public int status;
	public String name;
	public int type;

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("DaemonServerInfo{");
		sb.append("port=").append(port);
		sb.append(", ipList=").append(ipList);
		sb.append(", serverId=").append(serverId);
		sb.append(", groupId=").append(groupId);
		sb.append(", status=").append(status);
		sb.append(", name='").append(name).append('\'');
		sb.append(", type=").append(type);
		sb.append('}');
		return sb.toString();
	}

	@Override
	public boolean equals(Object obj) {

		if (obj == null)
			return false;
		if (!(obj instanceof DaemonServerInfo))
			return false;
		DaemonServerInfo info = (DaemonServerInfo) obj;
		// Two infos with the same serverId are equal even if their name, group or IPs differ.
		if (this.serverId == info.serverId) {
			return true;
		}
		return false;
	}

    /**
     * Each ip gets ":port", and entries are separated by ",", as in ConfigUtil.getServerInfos.
     */
    public String toIpPortStr() {
		if (ipList == null || ipList.isEmpty()) {
			return "";
		}
        StringBuilder stringBuilder = new StringBuilder();
		// Keys are not written, and order follows HashMap iteration over the values: {1=a, 2=b}
		// with port 80 gives "a:80,b:80".
		for (String ip : ipList.values()) {
			if (stringBuilder.length() > 0) {
				stringBuilder.append(",");
			}
			stringBuilder.append(ip).append(":").append(port);
		}
        return stringBuilder.toString();
    }

}
