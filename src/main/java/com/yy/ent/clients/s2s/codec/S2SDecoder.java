/*
 * Parses a BSON byte array into a plain map and exposes typed views of its known fields. Call
 * decoder first: it fills the bson field and returns this for chaining, and every getter reads
 * that field, so calling one before a successful decode throws NullPointerException. A second
 * decoder call replaces the earlier document.
 */
package com.yy.ent.clients.s2s.codec;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.yy.ent.clients.s2s.exception.S2SException;

import de.undercouch.bson4jackson.BsonFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S2SDecoder {

	private static final Logger logger = LoggerFactory.getLogger(S2SDecoder.class);

	ObjectMapper mapper;

	private Map bson;

	public S2SDecoder() {
		mapper = new ObjectMapper(new BsonFactory());
	}

	// assume the little-endian
	private static long ToUint4(byte[] arr) {
		// Reassembles four little-endian bytes as an unsigned value held in a long, so the result
		// is never negative.
		return ((long) (arr[3] & 0xFF) << 24) + ((long) (arr[2] & 0xFF) << 16) + ((long) (arr[1] & 0xFF) << 8)
				+ ((long) (arr[0] & 0xFF));
	}

	// assume the little-endian
	private static byte[] int2byte(int res) {
		byte[] targets = new byte[4];
		targets[0] = (byte) (res & 0xff);// 最低位
		targets[1] = (byte) ((res >> 8) & 0xff);// 次低位
		targets[2] = (byte) ((res >> 16) & 0xff);// 次髙位
		targets[3] = (byte) (res >>> 24);// 最高位,無符號右移。
		return targets;
	}

	public S2SDecoder decoder(byte[] data) {
		try {
			bson = mapper.readValue(data, Map.class);
			return this;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new S2SException("data can not be decoded, not valid yy.s2s.bson object!");
		}
	}

	@SuppressWarnings("unchecked")
	public Map<Integer, Long> getIpList() {
		List<Long> ips = (List<Long>) bson.get("iplist");
		if (CollectionUtils.isEmpty(ips)) {
			return new HashMap<Integer, Long>();
		}
		Map<Integer, Long> map = new HashMap<Integer, Long>(ips.size());
		for (Long isp : ips) {
			// Each entry packs the ISP type in the high 32 bits and the IPv4 value in the low 32;
			// for example 0x00000002FFFFFFFF gives key 2 and int -1, which the byte round trip
			// turns into 4294967295. A repeated ISP type keeps the last entry.
			int ispType = (int) ((isp >> 32) & 0xFFFFFFFF);
			int ip = (int) (isp & 0xFFFFFFFF);
			map.put(ispType, ToUint4(int2byte(ip)));
		}
		return map;
	}

	@SuppressWarnings("unchecked")
	public Map<Integer, Integer> getProtocol() {
		List<Long> protocols = (List<Long>) bson.get("protocol");
		// Unlike getIpList, an absent field yields null rather than an empty map.
		if (protocols == null) {
			return null;
		}
		Map<Integer, Integer> map = new HashMap<Integer, Integer>(protocols.size());
		for (Long protocol : protocols) {
			int key = (int) ((protocol >> 32) & 0xFFFFFFFF);
			int value = (int) (protocol & 0xFFFFFFFF);
			map.put(key, value);
		}
		return map;
	}

	public int getTcpPort() {
		Integer port = (Integer) bson.get("tcp_port");
		// A missing port reads as 0, which matches S2SEntData omitting zero ports when it encodes.
		if (port != null) {
			return port;
		}
		return 0;
	}

	public int getUdpPort() {
		Integer port = (Integer) bson.get("udp_port");
		if (port != null) {
			return port;
		}
		return 0;
	}

	public Object select(String key) {
		return bson.get(key);
	}

	public Map getBson() {
		return bson;
	}
}
