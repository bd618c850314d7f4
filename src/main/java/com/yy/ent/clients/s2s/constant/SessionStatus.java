/*
 * Integer session status codes, running from off (0) through error (5).
 */
package com.yy.ent.clients.s2s.constant;

public interface SessionStatus {
	int S2S_SESSIONOFF_C = 0x00;
	int S2S_SESSIONON_C = 0x01;
	int S2S_SESSIONBIND_C = 0x02;
	int S2S_DNSERROR_C = 0x03;
	int S2S_AUTHFAILURE_C = 0x04;
	int S2S_ERROR_C = 0x05;
}
