/*
 * Gives each test a fresh MetaServer on a free loopback port, with account svc_x taking the key
 * key_svc_x. It also provides helpers to write client configs, build DaemonClients, register bare
 * S2SClient servers, poll for conditions that come true on other threads, and compare port lists.
 * The two recorder classes are named in configs and keep their events in static lists, so those
 * lists are cleared before every test.
 */
package com.yy.ent.clients.daemon;

import static org.junit.Assert.fail;

import com.yy.ent.client.s2s.MetaServer;
import com.yy.ent.client.s2s.constants.S2SEnvBuilder;
import com.yy.ent.clients.daemon.listener.ServerArrivalListener;
import com.yy.ent.clients.daemon.listener.ServerRemoveListener;
import com.yy.ent.clients.s2s.S2SClient;
import com.yy.ent.clients.s2s.codec.S2SEntData;
import com.yy.ent.clients.s2s.util.IpUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the meta server stand-in on a free loopback port for each test; account NAME has the key
 * key_NAME.
 */
public abstract class MetaServerTestBase {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected MetaServer server;

	@Before
	public void startMetaServer() throws Exception {
		Properties accounts = new Properties();
		for (String name : new String[] { "svc_a", "svc_b", "svc_c", "svc_d" }) {
			accounts.setProperty(name, "key_" + name);
		}
		// Port 0 lets the system choose a free port, and configText reads it back with getPort.
		// The server starts accepting connections as soon as it is constructed.
		server = new MetaServer("127.0.0.1", 0, accounts);
		// Listeners created by reflection fill these static lists, so a previous test's events
		// would otherwise remain.
		ArrivalRecorder.events.clear();
		RemoveRecorder.events.clear();
	}

	@After
	public void stopMetaServer() throws Exception {
		// Closing the server also closes every open session, and the stub then deletes each
		// session's registration.
		server.close();
	}

	protected String configText(String account, String... lines) {
		// Every config points at this test's server and uses the account's matching key. Extra
		// lines such as regSvPort=8080 are appended one per line, so a later duplicate key
		// overrides an earlier one when loaded.
		StringBuilder sb = new StringBuilder("metaServer=127.0.0.1:" + server.getPort() + "\naccessAccount=" + account
				+ "\naccessKey=key_" + account + "\n");
		for (String line : lines) {
			sb.append(line).append('\n');
		}
		return sb.toString();
	}

	protected String writeConfig(File file, String account, String... lines) throws Exception {
		Files.write(file.toPath(), configText(account, lines).getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	protected DaemonClient client(String account, String... lines) throws Exception {
		// Each call writes a new temp file, so clients never share a config file.
		return new DaemonClientService(writeConfig(folder.newFile(), account, lines)).getClient();
	}

	/** Registers one server of the account through its own S2SClient, with one address. */
	protected S2SClient register(String account, int groupId, int isp, String ip, int port) {
		// This path bypasses DaemonClient: a bare S2SClient logs in, sets its group, and publishes
		// one address and TCP port through setMine.
		S2SEnvBuilder builder = new S2SEnvBuilder();
		builder.setMetaServer("127.0.0.1:" + server.getPort());
		S2SClient s2sClient = new S2SClient(null, builder);
		s2sClient.initialize(account, "key_" + account);
		s2sClient.setGroupId(groupId);
		s2sClient.setMine(new S2SEntData().writeIp(isp, IpUtils.ipToLong(ip)).writeTcpPort(port));
		return s2sClient;
	}

	protected static void await(Callable<Boolean> condition) throws Exception {
		// Polls every 20 ms for up to 5 s. A condition that throws ends the wait at once with that
		// exception.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			if (condition.call()) {
				return;
			}
		}
		fail("condition not met in 5 s");
	}

	protected static List<Integer> ports(List<DaemonServerInfo> infos) {
		List<Integer> ports = new ArrayList<Integer>();
		// A null list, as returned for an unknown name, yields an empty list. Sorting makes the
		// comparison independent of server order.
		if (infos != null) {
			for (DaemonServerInfo info : infos) {
				ports.add(info.port);
			}
		}
		Collections.sort(ports);
		return ports;
	}

	/** Named in configs as serverArrivalListener; listens to svc_a. */
	public static class ArrivalRecorder implements ServerArrivalListener {
		/**
		 * Copy-on-write because listeners may append from other threads while the test reads the
		 * list.
		 */
		static final List<DaemonServerInfo> events = new CopyOnWriteArrayList<DaemonServerInfo>();

		public void handleEvent(DaemonServerInfo svr, DaemonClient client) {
			events.add(svr);
		}

		public String listenSv() {
			return "svc_a";
		}
	}

	/** Named in configs as serverRemoveListener; listens to svc_a. */
	public static class RemoveRecorder implements ServerRemoveListener {
		static final List<DaemonServerInfo> events = new CopyOnWriteArrayList<DaemonServerInfo>();

		public void handleEvent(DaemonServerInfo svr, DaemonClient client) {
			events.add(svr);
		}

		public String listenSv() {
			return "svc_a";
		}
	}
}
