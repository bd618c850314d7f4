/*
 * Stand-in for the s2s core library: the settings of one session. ENABLE_INTRANET is Boolean.FALSE
 * until it is set.
 */
package com.yy.ent.client.s2s.constants;

import java.util.EnumMap;
import java.util.Map;

public class S2SEnvBuilder {
	private final Map<S2SEnvEnum, Object> config = new EnumMap<S2SEnvEnum, Object>(S2SEnvEnum.class);

	public S2SEnvBuilder() {
		config.put(S2SEnvEnum.ENABLE_INTRANET, Boolean.FALSE);
	}

	/**
	 * @param metaServer "host:port"
	 */
	public void setMetaServer(String metaServer) {
		config.put(S2SEnvEnum.META_SERVER, metaServer);
	}

	public Object getConfig(S2SEnvEnum key) {
		return config.get(key);
	}
}
