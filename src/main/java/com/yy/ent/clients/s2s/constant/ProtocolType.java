/*
 * Integer codes for the two protocols, YYP (0) and THRIFT (1).
 */
package com.yy.ent.clients.s2s.constant;

public interface ProtocolType {
	public static final int YYP = 0;
	public static final int THRIFT = 1;
}
