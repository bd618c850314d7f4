/*
 * Holds one DaemonClient, either built from a config file path through DaemonService.init or set
 * directly.
 */
package com.yy.ent.clients.daemon;

public class DaemonClientService{
    private DaemonClient client;

    public DaemonClientService(){}

    public DaemonClientService(String cfgPath) throws Exception{
        client=DaemonService.init(cfgPath);
    }

    public DaemonClient getClient() {
        return client;
    }

    public void setClient(DaemonClient client) {
        this.client = client;
    }
}
