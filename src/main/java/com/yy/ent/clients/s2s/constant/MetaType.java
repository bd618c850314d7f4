/*
 * Integer meta type codes; ISPDecoder only decodes meta whose type is ENT.
 */
package com.yy.ent.clients.s2s.constant;

public interface MetaType {
	int ANY_TYPE = 0;
	int DAEMON_TYPE = 0x02;
	int TEXTPLAIN = 0x80;
	int S2SDECODER = 0x81;
	int YYPROTOCOL = 0x82;
	int TEXTJSON = 0x83;
	int ENT = 0x1000;
}
