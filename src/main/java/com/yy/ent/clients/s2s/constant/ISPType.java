/*
 * Integer ISP type codes used as map keys; HostInfoUtils stores MULTI when a host has more than
 * one.
 */
package com.yy.ent.clients.s2s.constant;

public interface ISPType {
	int AUTO_DETECT = 0;
	int CTL = 1;
	int CNC = 2;
	int MULTI = 3;
	int CNII = 4;
	int EDU = 8;
	int WBN = 16;
	int MOB = 32;
	int BGP = 64;
	int HK = 128;
	int BRA = 256;

	int INTRANET = 0x8000;
}
