/*
 * Wraps an S2S service handler that registers this process, subscribes to other services, and
 * keeps a local map of live servers keyed by name and then server id. The handler reports session
 * status and server up/down lists through callBack. callBack updates the map under a write lock
 * and then notifies the S2SCallback outside that lock; readers take the read lock. When the
 * session binds, the process's own entry is cached in mine. That entry is later used to prefer
 * same-group or same-ISP servers and by the shutdown hook.
 */
package com.yy.ent.clients.s2s;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.yy.ent.client.s2s.S2SServiceAsyncHandler;
import com.yy.ent.client.s2s.constants.S2SEnvBuilder;
import com.yy.ent.client.s2s.constants.S2SEnvEnum;
import com.yy.ent.client.s2s.core.exception.S2SCoreException;
import com.yy.ent.client.s2s.third.Callable;
import com.yy.ent.client.s2s.thrift.protocol.TMeta;
import com.yy.ent.clients.s2s.codec.ISPDecoder;
import com.yy.ent.clients.s2s.codec.S2SEntData;
import com.yy.ent.clients.s2s.constant.MetaStatus;
import com.yy.ent.clients.s2s.constant.MetaType;
import com.yy.ent.clients.s2s.constant.SessionStatus;
import com.yy.ent.clients.s2s.exception.S2SException;
import com.yy.ent.clients.s2s.util.AdaptUtils;
import com.yy.ent.clients.s2s.util.HostInfoUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S2SClient implements Callable{
	private static final Logger log = LoggerFactory.getLogger(S2SClient.class);
	static private S2SEnvBuilder defaultBuilder = new S2SEnvBuilder();
	/**
	 * Passes this client to the handler as the Callable it calls back into.
	 */
	private final S2SServiceAsyncHandler handler = new S2SServiceAsyncHandler(this);
	private ReadWriteLock lock;
	private S2SCallback callback;
	private ISPDecoder ispDecoder; 
	private Thread shutdownHook;
	/**
	 * Set on session bind and read by server selection and the shutdown hook, so it is volatile.
	 */
	private volatile S2SMeta mine;
	private volatile boolean enableIntranet;
	/**
	 * Guarded by lock. Inner maps are created on the first add and never removed, so a name can
	 * end up mapping to an empty map.
	 */
	private HashMap<String, Map<Long, S2SMeta>> servers;// name, map<serverId, Meta>
	
	static {
		defaultBuilder.setMetaServer("registry.example:2001");
	}

	/**
	 * use default meta server(registry.example:2001)
	 */
	@Deprecated
	public S2SClient(S2SCallback callback) {
		this(callback,defaultBuilder);
	}
	
	/**
	 * A failure to create the meta server becomes an unchecked RuntimeException, so no half-built
	 * client is returned.
	 */
	public S2SClient(S2SCallback callback, S2SEnvBuilder s2SEnvBuilder) {
		super();
		try {
			handler.createMetaServer(s2SEnvBuilder);
		} catch (S2SCoreException e) {
			throw new RuntimeException("createMetaServer error", e);
		}
		

		this.callback = callback;
		this.servers = new HashMap<String, Map<Long,S2SMeta>>();
		this.lock = new ReentrantReadWriteLock();
		this.ispDecoder = ISPDecoder.getInstance();
		this.enableIntranet = (Boolean) s2SEnvBuilder.getConfig(S2SEnvEnum.ENABLE_INTRANET);
	}
	
	/**
	 * Maps level to a log method: up to 3 logs as error, 4 as warn, 5 to 6 as info, and 7 as
	 * debug; higher levels are dropped. For example, level 5 logs at info.
	 */
	static private void soLog(int level, String msg) {
		if (level <= 3) {
			log.error(msg);
		}else if (level <= 4) {
			log.warn(msg);
		}else if (level <= 6) {
			log.info(msg);
		}else if (level <= 7) {
			log.debug(msg);
		}
	}
	
	public void setIspDecoder(ISPDecoder ispDecoder) {
		this.ispDecoder = ispDecoder;
	}

	public void initialize(String name, String key) {
		// ENT is the type passed when none is given.
		initialize(name, key, MetaType.ENT);
	}
	
	public void initialize(String name, String key, int type) {
		// A negative return code becomes an S2SException; zero or positive counts as success.
		int ret = handler.initialize(name, key, type);
		if (ret < 0) {
			throw new S2SException("S2S initialization failed");
		}
	}
	
	/*metaList中包含订阅服务的上下线信息，metaStatus为1表示下线，否则表示上线；
	status为2时表示会话绑定
	*/
	@Override
	public void callBack(int status, List<TMeta> metaList) {
		try {
			// Status is handled first so that, on bind, mine is refreshed before any callback
			// runs.
			handleStatus(status);
			List<S2SMeta> addedremoved = new ArrayList<S2SMeta>();
			if (metaList != null) {
				lock.writeLock().lock();
				try {
					for (TMeta tMeta : metaList) {
						S2SMeta s2sMeta = AdaptUtils
								.metaAdapt(tMeta);
						if (s2sMeta != null){
							// A dead meta counts as a change only if it was present. A live meta
							// counts only if its id was new, so a repeated up for an existing id
							// replaces the entry without any notification.
							if (s2sMeta.getMetaStatus() == MetaStatus.S2SMETA_DIED_C) {// down
								if (removeServer(s2sMeta) != null) {
									addedremoved.add(s2sMeta);
								}
							}else {// up
								if (addServer(s2sMeta) == null) {
									addedremoved.add(s2sMeta);
								}
							}
						}
					}
				} finally{
					lock.writeLock().unlock();
				}
			}
			if (callback != null) {
				if (status == SessionStatus.S2S_SESSIONBIND_C) {
					// onBind fires before the add and remove notifications from the same batch.
					safeCallback(0, null);
				}
				for (S2SMeta s2sMeta : addedremoved) {
					// Action 2 is remove and 1 is add, matching the cases in safeCallback.
					safeCallback(s2sMeta.getMetaStatus() == MetaStatus.S2SMETA_DIED_C ? 2 : 1, s2sMeta);
				}
				// onRefresh receives only the servers changed in this batch, not the full server
				// list.
				if (addedremoved.size() > 0) {
					S2SMeta[] array = new S2SMeta[addedremoved.size()];
					safeCallback(3, addedremoved.toArray(array));
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}
	}
	
	/**
	 * Each callback call is wrapped on its own, so an exception in one does not stop the rest. An
	 * unknown action does nothing.
	 */
	private void safeCallback(int action, Object o) {
		try {
			switch (action) {
			case 0: // bind
				callback.onBind();
				break;
			case 1: // add
				callback.onAdd((S2SMeta) o);
				break;
			case 2: // remove
				callback.onRemove((S2SMeta) o);
				break;
			case 3: // refresh
				callback.onRefresh((S2SMeta[]) o);
				break;
			}
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}
	}
	
	private void handleStatus(int status) {
		switch (status) {
			case SessionStatus.S2S_SESSIONOFF_C:
				log.info(handler+"session loss");
				break;
			case SessionStatus.S2S_SESSIONON_C:
				log.info(handler+"session init ok ");
				break;
			case SessionStatus.S2S_SESSIONBIND_C:
				log.info(handler+"session bind");
				// Caches this process's own registration for the group and ISP preference checks.
				mine = getMine();
				break;		
			case SessionStatus.S2S_DNSERROR_C:
				log.error("session init fail,dns error for more than 5 times");
				// DNS and auth failures end the JVM with status -1; every other status only logs.
				System.exit(-1);
				break;
			case SessionStatus.S2S_AUTHFAILURE_C:
				log.error("session init fail cause key auth fail");
				System.exit(-1);
				break;		
			case SessionStatus.S2S_ERROR_C:
				log.error("session error for unknow reason");
				break;
		}	
	}
	
	private S2SMeta removeServer(S2SMeta s2sMeta) {
		Map<Long,S2SMeta> idmap = servers.get(s2sMeta.getName());
		if (idmap != null) {
			// Returns the removed meta, or null when the name or the id was unknown.
			return idmap.remove(s2sMeta.get32bitMusicServerId());
		}
		return null;
	}
	
	private S2SMeta addServer(S2SMeta s2sMeta) {
		Map<Long,S2SMeta> idmap = servers.get(s2sMeta.getName());
		if (idmap != null) {
			return idmap.put(s2sMeta.get32bitMusicServerId(), s2sMeta);
		} else {
			idmap = new HashMap<Long, S2SMeta>();
			servers.put(s2sMeta.getName(), idmap);
			// put returns the previous meta for that id, or null when the id is new; callBack
			// relies on this to detect additions.
			return idmap.put(s2sMeta.get32bitMusicServerId(), s2sMeta);
		}
	}
	
	public int subscribe(List<SubFilter> filters) {
		try {
			// Returns the handler's result, or -1 if adapting the filters or subscribing throws.
			return handler.subscribe(AdaptUtils.adaptFilterList(filters));
		} catch (Exception e) {
			log.error("subscribe error",e);
		}
		return -1;
	}
	
	public int setMine(byte[] binData) {
		return handler.setMine(binData);
	}
	
	//优先使用entData中已有的IP列表
	public int setMine(S2SEntData entData) {
		try {
			// Host IPs are written only when the IP list is empty, and they are written into the
			// passed object itself.
			if (entData.getIpList().isEmpty()) {
				entData.writeIp(HostInfoUtils.getIpList(false));
			}
			return handler.setMine(entData.toByteArray());
		} catch (JsonProcessingException e) {
			log.error("set Mine exception e:",e);
			return -1 ;
		}
	}
	
	public int delMine() {
		return handler.delMine();
	}
	/**
	 * 关闭客户端
	 */
	public void close() {
		log.info(handler+"-------------->s2s client closing");
		handler.close();
	}
	/**
	 * 获取当前服务器的注册信息接口
	 */
	public S2SMeta getMine() {
		return AdaptUtils.metaAdapt(handler.getMine());
	}
	/**
	 * 设置groupid
	 */
	public int setGroupId(int groupId) {
		return handler.setGroupId(groupId);
	}
	/**
	 * 获取当前所有服务器的信息
	 */
	public List<S2SMeta> getServices() {
		// Copies into a new flat list so the caller can iterate after the lock is released.
		lock.readLock().lock();
		try {
			Collection<Map<Long,S2SMeta>> c = servers.values();
			ArrayList<S2SMeta> rt = new ArrayList<S2SMeta>();
			for (Map<Long,S2SMeta> map : c) {
				rt.addAll(map.values());
			}
			return rt;
		} finally{
			lock.readLock().unlock();
		}
	}
	/**
	 * 获取按name取得的服务器信息
	 */
	public List<S2SMeta> getServicesByName(String name) {
		lock.readLock().lock();
		try {
			Map<Long,S2SMeta> m = servers.get(name);
			if (m == null) {
				// Null means no server of that name has been seen. An empty list means every
				// server of that name has gone down.
				return null;
			}
			return new ArrayList<S2SMeta>(m.values());
		} finally {
			lock.readLock().unlock();
		}
	}
	/**
	 * 获取最优的服务器列表
	 */
	public List<S2SMeta> getOptimizedServices(String name) {
		return getOptimizedServices(name, getSelfGroupId());
	}
	/**
	 * 获取最优的服务器列表
	 */
	public List<S2SMeta> getOptimizedServices(String name, int groupId) {
		lock.readLock().lock();
		try {
			// getServicesByName takes the read lock again; ReentrantReadWriteLock allows this
			// nested read hold.
			List<S2SMeta> metas = getServicesByName(name);
			// A null or empty result is returned as is.
			if (CollectionUtils.isEmpty(metas)) {
				return metas;
			}
			// Selection order is: same group when groupId is nonzero and there is at least one
			// match, then servers that share an ISP with this host, then all servers. For example,
			// groupId 3 with no group-3 servers falls through to the ISP filter.
			if (groupId != 0) {
				List<S2SMeta> sameroom = filterSameGroup(metas, groupId);
				if (CollectionUtils.isNotEmpty(sameroom)) {
					return sameroom;
				}
			}
			Set<Integer> isps = getSelfIsp();
			List<S2SMeta> result = new ArrayList<S2SMeta>();
			for (S2SMeta s2sMeta : metas) {
				if (hasSameIsp(isps, s2sMeta)) {
					result.add(s2sMeta);
				}
			}
			// With no ISP overlap, the whole list is returned rather than nothing.
			if (result.isEmpty()) {
				return metas;
			}
			return result;
		} finally {
			lock.readLock().unlock();
		}
	}
	
	private Set<Integer> getSelfIsp() {
		// ISPs from the cached own registration come first. An empty set falls back to the ISP
		// keys of this host's IP list.
		Set<Integer> isps = this.ispDecoder.getISP(mine);
		if (!isps.isEmpty()) {
			return isps;
		}
		return HostInfoUtils.getIpList(false).keySet();
	}
	
	private int getSelfGroupId() {
		// Group 0 counts as unset, both here and in getOptimizedServices.
		if (mine != null && mine.getGroupId() != 0) {
			return mine.getGroupId();
		}
		return HostInfoUtils.getGroupId();
	}
	
	private boolean hasSameIsp(Set<Integer> myIsp, S2SMeta meta2) {
		Set<Integer> isp2 = this.ispDecoder.getISP(meta2);
		// retainAll leaves only the shared ISPs in isp2; a single shared ISP is enough.
		isp2.retainAll(myIsp);
		return !isp2.isEmpty();
	}
	
	private List<S2SMeta> filterSameGroup(List<S2SMeta> metas, int groupId) {
		List<S2SMeta> result = new ArrayList<S2SMeta>();
		for (int i=0;i<metas.size();i++) {
			if (metas.get(i).getGroupId() == groupId) {
				result.add(metas.get(i));
			}
		}
		return result;
	}
	
	public void registerShutdownHook() {
		// The null check means repeated calls register only one hook.
		if (shutdownHook == null) {
			shutdownHook = new Thread() {
				@Override
				public void run() {
					// Deregisters only if a session has bound and cached mine, and then always
					// closes the handler.
					if (mine != null) {
						delMine();
					}
					close();
				}
			};
			Runtime.getRuntime().addShutdownHook(shutdownHook);
		}
	}
	
	public boolean isPullAllSub() {
		return handler.isPullAllSub();
	}
	
	public boolean isSubscribePulled(String serverName) {
		return handler.isSubscribePulled(serverName);
	}
}
