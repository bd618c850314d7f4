/*
 * Listener that S2SClient notifies of a session bind, each server add or remove, and each batch of
 * changed servers.
 */
package com.yy.ent.clients.s2s;

public interface S2SCallback {

	void onRefresh(S2SMeta[] serverList);
	
	void onAdd(S2SMeta meta);
	
	void onRemove(S2SMeta meta);
	
	void onBind();
}
