/*
 * Extracts the set of ISP type codes advertised by an ENT-type S2SMeta by decoding its BSON
 * payload through S2SDecoder and keeping only the keys of the resulting IP map. The single shared
 * instance holds no state.
 */
package com.yy.ent.clients.s2s.codec;

import com.yy.ent.clients.s2s.S2SMeta;
import com.yy.ent.clients.s2s.constant.MetaType;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ISPDecoder {

	private static final Logger logger = LoggerFactory.getLogger(ISPDecoder.class);

	private static ISPDecoder instance = new ISPDecoder();

	private ISPDecoder() {
	}

	public static ISPDecoder getInstance() {
		return instance;
	}

	public Set<Integer> getISP(S2SMeta meta) {
		if (meta == null) {
			return new HashSet<Integer>();
		}
		if (ArrayUtils.isEmpty(meta.getData())) {
			return new HashSet<Integer>();
		}
		if (meta.getType() != MetaType.ENT) {
			return new HashSet<Integer>();
		}
		// Any decode failure is logged and reported as an empty set, so callers never see an
		// exception from this method.
		try {
			Map<Integer, Long> ipMap = new S2SDecoder().decoder(meta.getData()).getIpList();
			if (ipMap.isEmpty()) {
				return new HashSet<Integer>();
			} else {
				// The returned set is the key set of the decoded map, not a copy.
				return ipMap.keySet();
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return new HashSet<Integer>();
	}
}
