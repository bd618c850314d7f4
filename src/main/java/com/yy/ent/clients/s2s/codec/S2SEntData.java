/*
 * Holds one ENT payload as typed fields (IP map, TCP and UDP ports, protocol map) plus a map of
 * any other keys, and converts it to and from BSON bytes. readFromByteArray decodes through
 * S2SDecoder and sorts the known keys into fields and the rest into paramMap; toByteArray writes
 * them back through S2SEncoder. The write methods return this so calls can be chained.
 */
package com.yy.ent.clients.s2s.codec;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S2SEntData implements Serializable {
	private static final Logger LOG = LoggerFactory.getLogger(S2SEntData.class);
	private static final long serialVersionUID = -4420584016916007227L;
	private Map<Integer, Long> ipList = new HashMap<Integer, Long>();
	private int tcpPort;
	private int udpPort;
	private Map<Integer, Integer> protocol;
	private Map<String, Object> paramMap = new HashMap<String, Object>();

	/**
	 * Decode failures are logged, not thrown: the caller gets whatever fields were filled before
	 * the failure, or an empty instance if the bytes could not be parsed at all.
	 */
	public static S2SEntData readFromByteArray(byte[] data) {
		S2SEntData rt = new S2SEntData();
		try {
			S2SDecoder de = new S2SDecoder().decoder(data);
			rt.writeIp(de.getIpList());
			rt.writeTcpPort(de.getTcpPort());
			rt.writeUdpPort(de.getUdpPort());
			rt.writeProtocol(de.getProtocol());

			Map m = de.getBson();
			// The four keys already copied into typed fields are skipped so they are not written a
			// second time when toByteArray emits paramMap after them.
			for (Object key : m.keySet()) {
				if (key.equals("iplist") || key.equals("tcp_port") || key.equals("udp_port")
						|| key.equals("protocol")) {
					continue;
				}
				rt.put((String) key, m.get(key));
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		return rt;
	}

	public S2SEntData writeTcpPort(int port) {
		this.tcpPort = port;
		return this;
	}

	public S2SEntData writeUdpPort(int port) {
		this.udpPort = port;
		return this;
	}

	public S2SEntData writeIp(int type, long ip) {
		this.ipList.put(type, ip);
		return this;
	}

	/**
	 * Merges into the existing map: an entry with the same ISP type is replaced, others are kept.
	 */
	public S2SEntData writeIp(Map<Integer, Long> ips) {
		this.ipList.putAll(ips);
		return this;
	}

	public S2SEntData writeProtocol(Map<Integer, Integer> protocol) {
		this.protocol = protocol;
		return this;
	}

	public S2SEntData put(String key, Object value) {
		paramMap.put(key, value);
		return this;
	}

	public S2SEntData putAll(Map<String, Object> map) {
		paramMap.putAll(map);
		return this;
	}

	public Map<Integer, Long> getIpList() {
		return ipList;
	}

	public int getTcp_port() {
		return tcpPort;
	}

	public int getUdp_port() {
		return udpPort;
	}

	public Map<Integer, Integer> getProtocol() {
		return protocol;
	}

	public Map<String, Object> getParamMap() {
		return paramMap;
	}

	public byte[] toByteArray() throws JsonProcessingException {
		S2SEncoder en = new S2SEncoder();
		en.writeIpList(ipList);

		// Zero ports and a null protocol are not written; decoding such bytes gives 0 and null
		// again, so a round trip keeps these values.
		if (tcpPort != 0) {
			en.writeTcpPort(tcpPort);
		}
		if (udpPort != 0) {
			en.writeUdpPort(udpPort);
		}
		if (protocol != null) {
			en.writeProtocol(protocol);
		}
		for (String key : paramMap.keySet()) {
			en.insert(key, paramMap.get(key));
		}
		return en.endToByteArray();
	}

	/**
	 * Uses the same five fields as equals, so equal instances hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((ipList == null) ? 0 : ipList.hashCode());
		result = prime * result + ((paramMap == null) ? 0 : paramMap.hashCode());
		result = prime * result + ((protocol == null) ? 0 : protocol.hashCode());
		result = prime * result + tcpPort;
		result = prime * result + udpPort;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		S2SEntData other = (S2SEntData) obj;
		if (ipList == null) {
			if (other.ipList != null) {
				return false;
			}
		} else if (!ipList.equals(other.ipList)) {
			return false;
		}
		if (paramMap == null) {
			if (other.paramMap != null) {
				return false;
			}
		} else if (!paramMap.equals(other.paramMap)) {
			return false;
		}
		if (protocol == null) {
			if (other.protocol != null) {
				return false;
			}
		} else if (!protocol.equals(other.protocol)) {
			return false;
		}
		if (tcpPort != other.tcpPort) {
			return false;
		}
		if (udpPort != other.udpPort) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "S2SEntData{" + "ipList=" + ipList + ", tcpPort=" + tcpPort + ", udpPort=" + udpPort + ", protocol="
				+ protocol + ", paramMap=" + paramMap + '}';
	}
}
