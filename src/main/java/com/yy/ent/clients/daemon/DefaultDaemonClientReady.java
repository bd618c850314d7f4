/*
 * When a daemon client is ready, fetches the server list for one service name and writes it into
 * the file at path, replacing replaceKey. onReady does the fetch and the write, and sets a
 * volatile finish flag only when the write succeeds. isFinish reports done only when that flag and
 * the client's register-confirm flag are both set.
 */
package com.yy.ent.clients.daemon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultDaemonClientReady implements IDaemonClientReady {
    private static final Logger m_logger = LoggerFactory.getLogger(DefaultDaemonClientReady.class);
    private String localIp;
    private String path;
    private String svName;
    private String replaceKey;
    /**
     * Passed to the server lookup. The four-argument constructor leaves it false.
     */
    private boolean onlySameRoom;
    /**
     * Volatile so that a write in onReady is visible to a thread that later calls isFinish.
     */
    private volatile boolean isFinish;

    public DefaultDaemonClientReady(String localIp, String path, String svName,
            String replaceKey) {
        this.localIp = localIp;
        this.path = path;
        this.svName = svName;
        this.replaceKey = replaceKey;
    }
    public DefaultDaemonClientReady(String localIp, String path, String svName,
            String replaceKey, boolean onlySameRoom) {
        this.localIp = localIp;
        this.path = path;
        this.svName = svName;
        this.replaceKey = replaceKey;
        this.onlySameRoom = onlySameRoom;
    }

    @Override
    public void onReady(DaemonClient client) {
        String serversFromDaemon = ConfigUtil.getServerInfos(client, localIp, svName, onlySameRoom);
        try {
            ConfigUtil.replaceTxtByStr(serversFromDaemon, replaceKey, path);
        } catch (Exception e) {
            m_logger.error("update server list from daemon client failed! " + e);
            // Returning here leaves isFinish false after a failed write, so completion is never
            // reported for it.
            return;
        }
        
        if(m_logger.isDebugEnabled())
        {
            m_logger.debug("update server list to " + path + " successfully!");
        }
        
        isFinish = true;
    }

    @Override
    public boolean isFinish(DaemonClient client) {
        return client.m_registerConfirmFlag && isFinish;
    }
}
