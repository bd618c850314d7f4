/*
 * DaemonListener subtype with no methods of its own; only its type sets it apart.
 */
package com.yy.ent.clients.daemon.listener;

public interface ServerRemoveListener extends DaemonListener{

	
}
