/*
 * Status codes for a meta entry: OK (0) or died (1).
 */
package com.yy.ent.clients.s2s.constant;

public interface MetaStatus {
	int S2SMETA_OK_C = 0x00;
	int S2SMETA_DIED_C = 0x01;
}
