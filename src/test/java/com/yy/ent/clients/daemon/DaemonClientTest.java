/*
 * Exercises DaemonClient end to end against the MetaServer that MetaServerTestBase starts for each
 * test. The tests cover config loading, registration and readiness, subscriptions by type or by
 * filter, listeners, lookups by group and ISP, data adapters, ready callbacks, and failure to
 * reach the server. Each test builds clients from config lines and lets other clients or bare
 * S2SClients register. It then polls with await until the watcher's view changes, because pushes
 * from the server arrive on other threads.
 */
package com.yy.ent.clients.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.yy.ent.clients.s2s.S2SClient;
import com.yy.ent.clients.s2s.S2SMeta;
import com.yy.ent.clients.s2s.SubFilter;
import com.yy.ent.clients.s2s.codec.S2SEntData;
import com.yy.ent.clients.s2s.constant.ISPType;
import com.yy.ent.clients.s2s.exception.S2SException;
import com.yy.ent.clients.s2s.util.HostInfoUtils;
import com.yy.ent.clients.s2s.util.IpUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

public class DaemonClientTest extends MetaServerTestBase {

	/**
	 * The host's own CTL address, computed once for the class; registerToDaemon is expected to
	 * advertise it.
	 */
	private static final String HOST_IP = IpUtils.longToIp(HostInfoUtils.getIpList().get(ISPType.CTL));

	private static List<SubFilter> byName(String name) {
		return Collections.singletonList(new SubFilter(name));
	}

	/**
	 * A condition for await that becomes true once the client holds exactly count servers of name
	 * across all groups. ports turns a null lookup into an empty list, so a count of 0 also
	 * matches a name that has gone.
	 */
	private static Callable<Boolean> sees(final DaemonClient client, final String name, final int count) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return ports(client.getServiceByNameFromAllGroup(name)).size() == count;
			}
		};
	}

	@Test
	public void clientFromClasspathConfigRegistersWithConfigPortAndListeners() throws Exception {
		// The file is written to the test classpath root so that DaemonClientService can load it
		// by bare name, through the classpath branch of readProperties.
		File classpathDir = new File(getClass().getResource("/").toURI());
		writeConfig(new File(classpathDir, "daemon-test.properties"), "svc_a", "regSvPort=8080",
				"serverArrivalListener=" + ArrivalRecorder.class.getName());
		DaemonClient client = new DaemonClientService("daemon-test.properties").getClient();
		// The listener named in the config was created by reflection and attached first.
		assertTrue(client.getServerArrivalListeners().get(0) instanceof ArrivalRecorder);
		// The config's string form must not reveal the access key.
		assertFalse(client.getConfig().toString().contains("key_svc_a"));

		// registerToDaemon returns 0 here. isReady then waits up to 3 s for the server's answer
		// that fills getMine.
		assertEquals(0, client.registerToDaemon());
		assertTrue(client.isReady(3000));
		DaemonServerInfo mine = client.getMine();
		// The port comes from regSvPort in the config, while the address comes from the host
		// itself.
		assertEquals(8080, mine.port);
		assertEquals(HOST_IP, mine.ipList.get(ISPType.CTL));
		assertEquals("svc_a", mine.name);
	}

	@Test
	public void registerWithArgumentsCarriesSetidAndProtocolAndDelMineRemovesIt() throws Exception {
		// setid is carried as an extra key in the registered S2SEntData, which the adapter below
		// captures.
		DaemonClient client = client("svc_a", "regSvPort=8080", "setid=set1");
		final S2SEntData[] sent = new S2SEntData[1];
		// The client's own svc_a registration is decoded through this adapter, which is why
		// sent[0] is set. It delegates to EntDataAdapter so that getMine still gets the normal
		// result.
		client.addDataAdapter("svc_a", new DataAdapter() {
			public DaemonServerInfo buildServerInfo(S2SMeta meta) throws Exception {
				sent[0] = S2SEntData.readFromByteArray(meta.getData());
				return new EntDataAdapter().buildServerInfo(meta);
			}
		});
		// The arguments win over the config: port 9090 instead of 8080, group 7, and a protocol
		// map of 1 to 2.
		client.registerToDaemon(9090, 7, Collections.singletonMap(1, 2));
		assertTrue(client.isReady(3000));

		DaemonServerInfo mine = client.getMine();
		assertEquals(9090, mine.port);
		assertEquals(7, mine.groupId);
		assertEquals("set1", sent[0].getParamMap().get("setid"));
		assertEquals(Collections.singletonMap(1, 2), sent[0].getProtocol());

		// getMine is null straight after delMine, with no wait for the server.
		client.delMine();
		assertNull(client.getMine());
	}

	@Test
	public void isReadyIsFalseInTimeWhenNothingBinds() throws Exception {
		// Nothing is registered, so isReady must return false after about its 600 ms timeout. The
		// 500 to 2000 ms window allows for timer and scheduling slack.
		DaemonClient client = client("svc_a");
		long start = System.currentTimeMillis();
		assertFalse(client.isReady(600));
		long waited = System.currentTimeMillis() - start;
		assertTrue(waited >= 500 && waited < 2000);
	}

	@Test
	public void listenersGetOnlyTheirServiceAndSubscribeByTypeSeesArrivalAndRemoval() throws Exception {
		// Both listeners come from the config and listen to svc_a only.
		DaemonClient watcher = client("svc_b", "serverArrivalListener=" + ArrivalRecorder.class.getName(),
				"serverRemoveListener=" + RemoveRecorder.class.getName());
		// Subscribing by ENT_S2S_TYPE sees every server of that type, whatever its name.
		watcher.subscribe(DaemonClient.ENT_S2S_TYPE);
		// s2stype=7 registers svc_d under another type, so the type subscription must never show
		// it.
		DaemonClient otherType = client("svc_d", "s2stype=7");
		otherType.registerToDaemon();
		assertTrue(otherType.isReady(3000));
		DaemonClient a = client("svc_a", "regSvPort=1001");
		DaemonClient c = client("svc_c", "regSvPort=1003");
		a.registerToDaemon();
		c.registerToDaemon();
		await(sees(watcher, "svc_a", 1));
		await(sees(watcher, "svc_c", 1));
		// For a name it has never held, the all-group lookup gives null rather than an empty list.
		assertNull(watcher.getServiceByNameFromAllGroup("svc_d"));
		// svc_c's arrival reached the client but not ArrivalRecorder, because that recorder
		// listens only to svc_a.
		assertEquals(1, ArrivalRecorder.events.size());
		assertEquals(1001, ArrivalRecorder.events.get(0).port);

		c.delMine();
		a.delMine();
		await(sees(watcher, "svc_a", 0));
		await(sees(watcher, "svc_c", 0));
		assertEquals(1, RemoveRecorder.events.size());
		assertEquals("svc_a", RemoveRecorder.events.get(0).name);
		// A removal arrives as the server's meta with status 1, which is what the stub server
		// publishes when a registration is deleted.
		assertEquals(1, RemoveRecorder.events.get(0).status);
	}

	@Test
	public void subscribeByFilterSeesOnlyMatchingServices() throws Exception {
		DaemonClient watcher = client("svc_b");
		// Two filters are joined by or: svc_a in group 5 only, and svc_c in any group.
		watcher.subscribe(Arrays.asList(new SubFilter("svc_a", 5), new SubFilter("svc_c")));
		register("svc_a", 6, ISPType.CTL, "1.1.1.1", 1);
		register("svc_a", 5, ISPType.CTL, "1.1.1.1", 2);
		register("svc_c", 6, ISPType.CTL, "1.1.1.1", 3);
		await(sees(watcher, "svc_c", 1));
		await(sees(watcher, "svc_a", 1));
		// Of the two svc_a servers, only port 2, the one in group 5, passed the filter.
		assertEquals(Arrays.asList(2), ports(watcher.getServiceByNameFromAllGroup("svc_a")));
	}

	@Test
	public void lookupPrefersSameGroupThenSameIspElseAll() throws Exception {
		DaemonClient watcher = client("svc_b");
		watcher.subscribe(byName("svc_a"));
		// Port 1 is in group 5 on CNC; port 2 is in group 6 on CTL, the ISP this host advertises.
		register("svc_a", 5, ISPType.CNC, "2.2.2.2", 1);
		S2SClient sameIsp = register("svc_a", 6, ISPType.CTL, "1.1.1.1", 2);
		await(sees(watcher, "svc_a", 2));

		assertEquals(Arrays.asList(1), ports(watcher.getServiceByName("svc_a", 5)));
		assertEquals(Arrays.asList(1), ports(watcher.getServiceByNameFilter("svc_a", 5)));
		// Group 9 has no server, so the lookup falls back to servers that share an ISP with the
		// host, which gives port 2. Giving no group at all does the same.
		assertEquals(Arrays.asList(2), ports(watcher.getServiceByName("svc_a", 9)));
		assertEquals(Arrays.asList(2), ports(watcher.getServiceByName("svc_a")));
		assertEquals(Arrays.asList(1, 2), ports(watcher.getServiceByNameFromAllGroup("svc_a")));
		assertNull(watcher.getServiceByNameFromAllGroup("svc_x"));
		// For an unknown name, getServiceByName gives an empty list, while the all-group lookup
		// gives null.
		assertTrue(watcher.getServiceByName("svc_x").isEmpty());

		sameIsp.delMine();
		await(sees(watcher, "svc_a", 1));
		// With no server on a shared ISP left, the lookup falls back to every server, which is now
		// only port 1.
		assertEquals(Arrays.asList(1), ports(watcher.getServiceByName("svc_a", 9)));
	}

	@Test
	public void dataAdapterIsUsedForItsServiceOnly() throws Exception {
		DaemonClient watcher = client("svc_b");
		// The adapter replaces decoding for svc_a only. Its server reads as port 4242, while svc_c
		// keeps the port from its own data.
		watcher.addDataAdapter("svc_a", new DataAdapter() {
			public DaemonServerInfo buildServerInfo(S2SMeta meta) {
				DaemonServerInfo info = new DaemonServerInfo();
				info.port = 4242;
				return info;
			}
		});
		watcher.subscribe(DaemonClient.ENT_S2S_TYPE);
		register("svc_a", 0, ISPType.CTL, "1.1.1.1", 1);
		register("svc_c", 0, ISPType.CTL, "1.1.1.1", 3);
		await(sees(watcher, "svc_c", 1));
		await(sees(watcher, "svc_a", 1));
		assertEquals(Arrays.asList(4242), ports(watcher.getServiceByName("svc_a")));
		assertEquals(Arrays.asList(3), ports(watcher.getServiceByName("svc_c")));
	}

	@Test
	public void readyCallbacksWriteServerListOnFirstRefreshOnly() throws Exception {
		File present = folder.newFile();
		File absent = folder.newFile();
		Files.write(present.toPath(), "a=1\nservers=old\nz=2\n".getBytes(StandardCharsets.UTF_8));
		Files.write(absent.toPath(), "a=1\n".getBytes(StandardCharsets.UTF_8));
		DaemonClient watcher = client("svc_b");
		// The callback writes the svc_a servers, as seen from HOST_IP, into its file under the key
		// servers.
		DefaultDaemonClientReady presentReady = new DefaultDaemonClientReady(HOST_IP, present.getPath(), "svc_a", "servers");
		watcher.addDaemonClientReady(presentReady);
		watcher.addDaemonClientReady(new DefaultDaemonClientReady(HOST_IP, absent.getPath(), "svc_a", "servers"));
		// Nothing has refreshed yet, so the callback is not finished.
		assertFalse(presentReady.isFinish(watcher));
		watcher.subscribe(byName("svc_a"));
		// a client bound by its own registration before it subscribed runs them on its first refresh too
		DaemonClient bound = client("svc_c");
		// This client already holds its own registration when it subscribes, and its callback must
		// still run on the first refresh.
		DefaultDaemonClientReady boundReady = new DefaultDaemonClientReady(HOST_IP, folder.newFile().getPath(), "svc_a", "servers");
		bound.addDaemonClientReady(boundReady);
		bound.registerToDaemon();
		assertTrue(bound.isReady(3000));
		bound.subscribe(byName("svc_a"));

		register("svc_a", 0, ISPType.CTL, "1.1.1.1", 80);
		await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return presentReady.isFinish(watcher) && boundReady.isFinish(bound);
			}
		});
		String n = System.getProperty("line.separator");
		// The existing servers line is replaced in place and line order is kept. The file is
		// rewritten with line.separator and without a trailing separator; an absent key is
		// appended at the end.
		assertEquals("a=1" + n + "servers=1.1.1.1:80" + n + "z=2", read(present));
		assertEquals("a=1" + n + "servers=1.1.1.1:80", read(absent));

		// a second arrival is a later refresh: the files are not written again
		S2SClient second = register("svc_a", 0, ISPType.CTL, "1.1.1.1", 81);
		// setMine again updates the same server with a second address. getServerInfos lists one
		// ip:port pair per address of each server, joined by commas: port 80 with one address
		// gives one pair, and port 81 with two addresses gives two.
		second.setMine(new S2SEntData().writeIp(ISPType.CTL, IpUtils.ipToLong("1.1.1.1"))
				.writeIp(ISPType.CNC, IpUtils.ipToLong("2.2.2.2")).writeTcpPort(81));
		await(new Callable<Boolean>() {
			public Boolean call() {
				return ConfigUtil.getServerInfos(watcher, HOST_IP, "svc_a", false).contains("2.2.2.2");
			}
		});
		// The pause gives a late write time to appear before the file is checked to be unchanged.
		Thread.sleep(200);
		assertEquals("1.1.1.1:80,1.1.1.1:81,2.2.2.2:81", ConfigUtil.getServerInfos(watcher, HOST_IP, "svc_a", false));
		assertEquals("a=1" + n + "servers=1.1.1.1:80", read(absent));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void subscriptionIsPulledAfterItsFirstAnswer() throws Exception {
		DaemonClient watcher = client("svc_b");
		// Before any subscription, nothing counts as pulled.
		assertFalse(watcher.isPullAllSub());
		assertFalse(watcher.isSubscribePulled("svc_a"));
		watcher.subscribe(byName("svc_a"));
		await(new Callable<Boolean>() {
			public Boolean call() {
				return watcher.isPullAllSub();
			}
		});
		assertTrue(watcher.isSubscribePulled("svc_a"));
		// Only names that were subscribed count as pulled, even after the first answer has
		// arrived.
		assertFalse(watcher.isSubscribePulled("svc_c"));
	}

	@Test
	public void creationFailsWithoutMetaServer() throws Exception {
		int port = server.getPort();
		// Closing the meta server first makes the connection fail; the port is kept only for the
		// failure message.
		server.close();
		try {
			new DaemonClientService(writeConfig(folder.newFile(), "svc_a")).getClient();
			fail("no meta server listens on " + port);
		} catch (S2SException e) {
			// The failure surfaces from building the client as an S2SException with this message.
			assertEquals("S2S initialization failed", e.getMessage());
		}
		try {
			// A metaServer value without a port fails too, but as a RuntimeException with a
			// different message.
			client("svc_a", "metaServer=localhost");
			fail("metaServer without a port");
		} catch (RuntimeException e) {
			assertEquals("createMetaServer error", e.getMessage());
		}
	}
}
