package com.yy.ent.clients.daemon.example;

import com.yy.ent.clients.daemon.DaemonClient;
import com.yy.ent.clients.daemon.DaemonClientService;
import com.yy.ent.clients.daemon.DaemonServerInfo;
import com.yy.ent.clients.daemon.listener.ServerArrivalListener;
import com.yy.ent.clients.daemon.listener.ServerRemoveListener;
import com.yy.ent.clients.s2s.SubFilter;

import java.io.File;
import java.util.Collections;

import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Example: starts the Spring context example/daemon-context.xml, in which
 * S2SRegAfterSpringContextService registers this host once the context has refreshed; then
 * subscribes to the service named on the command line and prints each arrival and removal of it,
 * with what getServiceByName returns for it. Runs until it is stopped.
 * <p>
 * Usage: DaemonExample config-file service-name
 */
public class DaemonExample {

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: DaemonExample config-file service-name");
			System.exit(2);
		}
		System.setProperty("daemon.config", new File(args[0]).getAbsolutePath());
		final String service = args[1];
		FileSystemXmlApplicationContext context = new FileSystemXmlApplicationContext("example/daemon-context.xml");
		DaemonClient client = context.getBean(DaemonClientService.class).getClient();
		client.addServerArrivalListener(new ServerArrivalListener() {
			public void handleEvent(DaemonServerInfo svr, DaemonClient client) {
				print("arrival", svr, client);
			}

			public String listenSv() {
				return service;
			}
		});
		client.addServerRemoveListener(new ServerRemoveListener() {
			public void handleEvent(DaemonServerInfo svr, DaemonClient client) {
				print("removal", svr, client);
			}

			public String listenSv() {
				return service;
			}
		});
		client.subscribe(Collections.singletonList(new SubFilter(service)));
		Thread.currentThread().join();
	}

	private static void print(String event, DaemonServerInfo svr, DaemonClient client) {
		System.out.println(event + " of " + svr.name + ": " + svr.toIpPortStr());
		System.out.println("getServiceByName(" + svr.name + "): " + client.getServiceByName(svr.name));
	}
}
