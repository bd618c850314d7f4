/*
 * Stand-in for the s2s core library: writes an ENT payload as BSON in the layout that S2SDecoder
 * reads: "iplist" and "protocol" as arrays of int64 (key << 32 | value), "tcp_port" and "udp_port"
 * as int32, other keys as given.
 */
package com.yy.ent.client.s2s.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.undercouch.bson4jackson.BsonFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class S2SCoreEncoder {
	private final Map<String, Object> document = new LinkedHashMap<String, Object>();

	public void writeIpList(Map<Integer, Long> ipList) {
		document.put("iplist", pack(ipList));
	}

	public void writeTcpPort(int port) {
		document.put("tcp_port", port);
	}

	public void writeUdpPort(int port) {
		document.put("udp_port", port);
	}

	public void writeProtocol(Map<Integer, Integer> protocol) {
		document.put("protocol", pack(protocol));
	}

	public void insert(String key, Object value) {
		document.put(key, value);
	}

	public byte[] endToByteArray() throws JsonProcessingException {
		return new ObjectMapper(new BsonFactory()).writeValueAsBytes(document);
	}

	private static List<Long> pack(Map<Integer, ? extends Number> map) {
		List<Long> packed = new ArrayList<Long>(map.size());
		for (Map.Entry<Integer, ? extends Number> e : map.entrySet()) {
			packed.add(((long) e.getKey() << 32) | (e.getValue().longValue() & 0xFFFFFFFFL));
		}
		return packed;
	}
}
