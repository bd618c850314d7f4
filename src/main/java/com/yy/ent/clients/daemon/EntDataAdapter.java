/*
 * Turns a registry entry's raw data into a DaemonServerInfo. It decodes the data as S2SEntData,
 * converts each numeric IP to text under the same ISP key, and copies the TCP port. Missing or
 * empty data yields null instead of an info object.
 */
package com.yy.ent.clients.daemon;

import com.yy.ent.clients.s2s.S2SMeta;
import com.yy.ent.clients.s2s.codec.S2SEntData;
import com.yy.ent.clients.s2s.util.IpUtils;

import java.util.Map;

/**
 * 
 * @desction 适配娱乐化的Mine数据
 */
public class EntDataAdapter implements DataAdapter{

	@Override
	public DaemonServerInfo buildServerInfo(S2SMeta s2sMeta) throws Exception {
		byte[] data = s2sMeta.getData();
		if (data == null || data.length == 0) {
			return null;
		}
		DaemonServerInfo ret = new DaemonServerInfo();
		S2SEntData ent = S2SEntData.readFromByteArray(data);
		Map<Integer, Long> ips = ent.getIpList();
		if (ips != null) {
			for (Integer isp : ips.keySet()) {
				ret.ipList.put(isp, IpUtils.longToIp(ips.get(isp)));
			}
		}
		ret.port = ent.getTcp_port();
		
		return ret;
	}

}
