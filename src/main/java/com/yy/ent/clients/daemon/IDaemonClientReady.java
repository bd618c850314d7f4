/*
 * Hook a DaemonClient calls when ready, plus a completion check based on that client's state.
 */
package com.yy.ent.clients.daemon;

public interface IDaemonClientReady {

    void onReady(DaemonClient client);
    
    /** 通过 DaemonClient的状态来监听下daemon的客户端注册情况
    *   比如 DaemonClient有一个m_registerConfirmFlag状态来监听
    */
    boolean isFinish(DaemonClient client);
}
