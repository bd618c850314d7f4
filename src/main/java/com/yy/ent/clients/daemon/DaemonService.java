/*
 * Builds a DaemonClient from a properties file. Every key it reads is one of DaemonConfig's
 * constants, and each value is copied into a DaemonConfig. The finished config goes to the
 * DaemonClient constructor. Listener classes named in the config are then created by reflection
 * and attached to the client. Nothing here registers the host or subscribes, so the caller still
 * has to call registerToDaemon or subscribe.
 */
package com.yy.ent.clients.daemon;

import com.yy.ent.clients.daemon.listener.ServerArrivalListener;
import com.yy.ent.clients.daemon.listener.ServerRemoveListener;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds a DaemonClient from a properties file whose keys are DaemonConfig's constants. It does not
 * register or subscribe: that is left to the caller.
 */
public class DaemonService {
	/**
	 * @param cfgPath an absolute path on disk, or otherwise a classpath resource
	 */
	public static DaemonClient init(String cfgPath) throws Exception {
		// A missing file gives empty Properties, as ConfigUtilTest shows, so every setting below
		// then becomes null or 0 instead of failing here.
		Properties props = ConfigUtil.readProperties(cfgPath);
		DaemonConfig config = new DaemonConfig();
		config.setDaemonHost(props.getProperty(DaemonConfig.DAEMON_HOST));
		// getIntValue gives 0 for an absent key or for a value that is not plain digits, so "-3"
		// also becomes 0.
		config.setDaemonPort(ConfigUtil.getIntValue(props, DaemonConfig.DAEMON_PORT));
		config.setAccessAccount(props.getProperty(DaemonConfig.ACCESS_NAME));
		config.setAccessKey(props.getProperty(DaemonConfig.ACCESS_KEY));
		config.setRegSvPort(ConfigUtil.getIntValue(props, DaemonConfig.REG_SV_PORT));
		// Only the class name is stored at this point; the listener object is created after the
		// client exists.
		config.setServerArrivalListener(props.getProperty(DaemonConfig.SERVER_ARRIVAL_LISTENER));
		config.setServerRemoveListener(props.getProperty(DaemonConfig.SERVER_REMOVE_LISTENER));
		config.setGroupId(ConfigUtil.getIntValue(props, DaemonConfig.GROUP_ID));
		config.setReadyTime(ConfigUtil.getIntValue(props, DaemonConfig.READY_TIME));
		config.setMetaServer(props.getProperty(DaemonConfig.META_SERVER));
		config.setEnableIntranet(props.getProperty(DaemonConfig.ENABLE_INTRANET));
		config.setSetid(props.getProperty(DaemonConfig.SETID));
		config.setS2sType(props.getProperty(DaemonConfig.S2STYPE));

		DaemonClient client = new DaemonClient(config);
		// A blank or absent name adds no listener. A name that is set must be a class with a
		// no-argument constructor that implements the listener interface; otherwise reflection or
		// the cast throws out of init.
		if (StringUtils.isNotBlank(config.getServerArrivalListener())) {
			client.addServerArrivalListener((ServerArrivalListener) newInstance(config.getServerArrivalListener()));
		}
		if (StringUtils.isNotBlank(config.getServerRemoveListener())) {
			client.addServerRemoveListener((ServerRemoveListener) newInstance(config.getServerRemoveListener()));
		}
		return client;
	}

	private static Object newInstance(String className) throws Exception {
		// trim removes trailing blanks, which Properties.load keeps at the end of a value and
		// Class.forName would reject.
		return Class.forName(className.trim()).getDeclaredConstructor().newInstance();
	}
}
