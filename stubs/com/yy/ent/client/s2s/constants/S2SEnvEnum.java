/*
 * Stand-in for the s2s core library: the keys of an S2SEnvBuilder.
 */
package com.yy.ent.client.s2s.constants;

public enum S2SEnvEnum {
	META_SERVER, ENABLE_INTRANET
}
