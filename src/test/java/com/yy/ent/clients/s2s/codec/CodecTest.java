/*
 * Round-trips S2SEntData through its byte form and checks the readers built on it. These are
 * S2SDecoder, ISPDecoder and EntDataAdapter, including what each gives for absent fields and for
 * bad input.
 */
package com.yy.ent.clients.s2s.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.yy.ent.clients.daemon.DaemonServerInfo;
import com.yy.ent.clients.daemon.EntDataAdapter;
import com.yy.ent.clients.s2s.S2SMeta;
import com.yy.ent.clients.s2s.constant.ISPType;
import com.yy.ent.clients.s2s.constant.MetaType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Arrays;

import org.junit.Test;

public class CodecTest {

	/**
	 * Only type and data are set; every other field keeps its default.
	 */
	private static S2SMeta meta(int type, byte[] data) {
		S2SMeta meta = new S2SMeta();
		meta.setType(type);
		meta.setData(data);
		return meta;
	}

	@Test
	public void entDataRoundTripsWithExtraKeys() throws Exception {
		S2SEntData data = new S2SEntData().writeIp(ISPType.CTL, 16909060L).writeIp(ISPType.CNC, 4294967295L)
				.writeTcpPort(80).writeUdpPort(81).writeProtocol(Collections.singletonMap(1, 2))
				.put("setid", "s1").put("weight", 5);
		// Equality after the round trip shows nothing is lost, extra keys included.
		assertEquals(data, S2SEntData.readFromByteArray(data.toByteArray()));
	}

	@Test
	public void decoderReadsPackedFieldsAndDefaultsForAbsentOnes() throws Exception {
		S2SDecoder decoder = new S2SDecoder().decoder(new S2SEntData().writeIp(ISPType.CNC, 4294967295L)
				.writeProtocol(Collections.singletonMap(7, 8)).writeUdpPort(53).toByteArray());
		assertEquals(Collections.singletonMap(ISPType.CNC, 4294967295L), decoder.getIpList());
		assertEquals(Collections.singletonMap(7, 8), decoder.getProtocol());
		// An unwritten TCP port reads as 0 and a missing ip list as empty, but an unwritten
		// protocol reads as null.
		assertEquals(0, decoder.getTcpPort());
		assertEquals(53, decoder.getUdpPort());

		S2SDecoder empty = new S2SDecoder().decoder(new S2SEntData().toByteArray());
		assertTrue(empty.getIpList().isEmpty());
		assertNull(empty.getProtocol());
	}

	@Test
	public void ispDecoderReadsEntMetaOnly() throws Exception {
		byte[] data = new S2SEntData().writeIp(ISPType.CTL, 1L).writeIp(ISPType.HK, 2L).toByteArray();
		ISPDecoder decoder = ISPDecoder.getInstance();
		// For ENT metas, getISP returns the ISP keys of the ip list. Any other type, or data that
		// does not decode, gives an empty set instead of an error.
		assertEquals(new HashSet<Integer>(Arrays.asList(ISPType.CTL, ISPType.HK)), decoder.getISP(meta(MetaType.ENT, data)));
		assertTrue(decoder.getISP(meta(MetaType.TEXTJSON, data)).isEmpty());
		assertTrue(decoder.getISP(meta(MetaType.ENT, new byte[] { 1, 2 })).isEmpty());
	}

	@Test
	public void entDataAdapterGivesDottedAddressesAndTcpPort() throws Exception {
		byte[] data = new S2SEntData().writeIp(ISPType.CTL, 16909060L).writeIp(ISPType.CNC, 4294967295L)
				.writeTcpPort(8080).toByteArray();
		DaemonServerInfo info = new EntDataAdapter().buildServerInfo(meta(MetaType.ENT, data));
		assertEquals("1.2.3.4", info.ipList.get(ISPType.CTL));
		// 4294967295 is 0xFFFFFFFF, so each of the four bytes prints as 255.
		assertEquals("255.255.255.255", info.ipList.get(ISPType.CNC));
		assertEquals(8080, info.port);
		// Empty data gives null, not an exception.
		assertNull(new EntDataAdapter().buildServerInfo(meta(MetaType.ENT, new byte[0])));
	}
}
