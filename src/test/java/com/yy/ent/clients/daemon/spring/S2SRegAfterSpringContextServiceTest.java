/*
 * Checks that S2SRegAfterSpringContextService registers the client exactly once when the root
 * context refreshes, and not again when a child context refreshes. A DaemonClient subclass counts
 * calls to registerToDaemon while still registering with the test meta server.
 */
package com.yy.ent.clients.daemon.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.yy.ent.clients.daemon.DaemonClient;
import com.yy.ent.clients.daemon.DaemonClientService;
import com.yy.ent.clients.daemon.DaemonConfig;
import com.yy.ent.clients.daemon.MetaServerTestBase;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

public class S2SRegAfterSpringContextServiceTest extends MetaServerTestBase {

	@Test
	public void registersOnceWhenTheRootContextRefreshes() throws Exception {
		DaemonConfig config = new DaemonConfig();
		config.setMetaServer("127.0.0.1:" + server.getPort());
		config.setAccessAccount("svc_a");
		config.setAccessKey("key_svc_a");
		config.setRegSvPort(8080);
		final AtomicInteger registrations = new AtomicInteger();
		DaemonClientService service = new DaemonClientService();
		// The override only counts calls; super still registers, so getMine can be checked
		// afterwards.
		service.setClient(new DaemonClient(config) {
			@Override
			public int registerToDaemon() throws Exception {
				registrations.incrementAndGet();
				return super.registerToDaemon();
			}
		});

		GenericApplicationContext root = new GenericApplicationContext();
		root.registerBean(DaemonClientService.class, () -> service);
		root.registerBean(S2SRegAfterSpringContextService.class, () -> {
			S2SRegAfterSpringContextService listener = new S2SRegAfterSpringContextService();
			listener.setDaemonClientService(service);
			// With no delay, the assertions right after refresh expect the registration to be
			// complete by then.
			listener.setDelay(0);
			return listener;
		});
		root.refresh();
		assertEquals(1, registrations.get());
		assertNotNull(service.getClient().getMine());

		GenericApplicationContext child = new GenericApplicationContext(root);
		// A child context also publishes its refresh event to its parent's listeners. The count
		// staying at 1 shows that this second event is ignored.
		child.refresh();
		assertEquals(1, registrations.get());
		child.close();
		root.close();
	}
}
