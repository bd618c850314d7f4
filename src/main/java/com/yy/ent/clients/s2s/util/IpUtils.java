package com.yy.ent.clients.s2s.util;

/**
 * Converts a dotted IPv4 address to its unsigned 32-bit value and back.
 */
public class IpUtils {

	public static long ipToLong(String ip) {
		String[] parts = ip.trim().split("\\.");
		if (parts.length != 4) {
			throw new IllegalArgumentException("not an IPv4 address: " + ip);
		}
		long value = 0;
		for (String part : parts) {
			value = (value << 8) | (Integer.parseInt(part) & 0xFF);
		}
		return value;
	}

	public static String longToIp(long ip) {
		return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
	}
}
