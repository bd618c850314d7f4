/*
 * Converts an S2SMeta into a DaemonServerInfo; DaemonClient keeps one per service name.
 */
package com.yy.ent.clients.daemon;

import com.yy.ent.clients.s2s.S2SMeta;

/***
 * 在无法直接使用S2SMeta对象结构需求的时候，提供相应的data adapter，将meta中的data对象转换成业务可以理解的实体或字段
 *
 */
public interface DataAdapter {
	public DaemonServerInfo buildServerInfo(S2SMeta meta) throws Exception;

}
