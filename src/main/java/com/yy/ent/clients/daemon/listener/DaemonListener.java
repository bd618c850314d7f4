/*
 * Handler for daemon server events for the service named by listenSv.
 */
package com.yy.ent.clients.daemon.listener;

import com.yy.ent.clients.daemon.DaemonClient;
import com.yy.ent.clients.daemon.DaemonServerInfo;

public interface DaemonListener {

	void handleEvent(DaemonServerInfo svr, DaemonClient client);

	String listenSv();
}
