/*
 * Stand-in for the s2s core library: the callback through which S2SServiceAsyncHandler reports the
 * session status and each batch of metas.
 */
package com.yy.ent.client.s2s.third;

import com.yy.ent.client.s2s.thrift.protocol.TMeta;

import java.util.List;

public interface Callable {

	void callBack(int status, List<TMeta> metaList);
}
