/*
 * Wraps an S2SClient for service registration and discovery. The config constructor builds the
 * client. Its callbacks convert each S2SMeta into a DaemonServerInfo through a per-service
 * DataAdapter, then pass it to the arrival or remove listeners whose listenSv matches the name.
 * The first onRefresh runs the queued IDaemonClientReady tasks and sets m_registerConfirmFlag,
 * which isReady polls; onBind also sets that flag. registerToDaemon publishes this host's port and
 * IPs, and the getService methods turn lookups into DaemonServerInfo lists.
 */
package com.yy.ent.clients.daemon;

import com.yy.ent.client.s2s.constants.S2SEnvBuilder;
import com.yy.ent.clients.daemon.listener.ServerArrivalListener;
import com.yy.ent.clients.daemon.listener.ServerRemoveListener;
import com.yy.ent.clients.s2s.S2SCallback;
import com.yy.ent.clients.s2s.S2SClient;
import com.yy.ent.clients.s2s.S2SMeta;
import com.yy.ent.clients.s2s.SubFilter;
import com.yy.ent.clients.s2s.codec.S2SEntData;
import com.yy.ent.clients.s2s.util.HostInfoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaemonClient {

	public final static int ENT_S2S_TYPE = 0x1000;
	
	private static Logger logger = LoggerFactory.getLogger(DaemonClient.class);

	private S2SClient s2SClient;
	private DaemonConfig config;
	/**
	 * Only the first onRefresh runs these tasks, so a task added after it is not run by the
	 * callbacks.
	 */
	private CopyOnWriteArrayList<IDaemonClientReady> m_clientReadyTaskList = new CopyOnWriteArrayList<IDaemonClientReady>();

	private CopyOnWriteArrayList<ServerArrivalListener> serverArrivalListeners = new CopyOnWriteArrayList<ServerArrivalListener>();
	private CopyOnWriteArrayList<ServerRemoveListener> serverRemoveListeners = new CopyOnWriteArrayList<ServerRemoveListener>();
	/**
	 * Keyed by exact service name; a name without an entry uses defaultDataAdapter.
	 */
	private Map<String,DataAdapter> adapters = new HashMap<String,DataAdapter>();
	private DataAdapter defaultDataAdapter = new EntDataAdapter();
	
	
	/**
	 * Leaves config and s2SClient null, so registerToDaemon returns 0, subscribe does nothing and
	 * getServiceByName returns empty lists. Calling setConfig and then createS2sClient builds a
	 * client.
	 */
	public DaemonClient() {
		// no initialization
	}

	/**
	 * 创造出一个未工作的daemons2s clients。
	 * 只有在进行注册和订阅的时候才会将其置入工作状态。
	 * 本方法只能创造出客户端进行使用，不能处理真正服务端的注册和订阅
	 * 
	 * @param config
	 */
	public DaemonClient(DaemonConfig config) throws Exception {
		this.config = config;
		
		createS2sClient();

	}
	
	public void createS2sClient() {
		// Without both credentials no S2SClient is made. The methods that check s2SClient then
		// become no-ops or return empty results.
		if (this.config == null ||StringUtils.isBlank(config.getAccessAccount())|| StringUtils.isBlank(config.getAccessKey())) {
			logger.warn("The accessAccount or accessKey is blank, skip the s2sclient creation");
			return;
		}
		
        S2SEnvBuilder builder = new S2SEnvBuilder();
		
		if (StringUtils.isNotBlank(config.getMetaServer())) {
			builder.setMetaServer(config.getMetaServer());
		}
		
		s2SClient = new S2SClient(new S2SCallback() {
			public void onAdd(S2SMeta s2SMeta) {
				logger.info("+++++++++++++++++onAdd " + s2SMeta.getName());
				DaemonClient.this.doServerArrivalEvent(s2SMetaToServerInfo(s2SMeta));
			}

			public void onRefresh(S2SMeta[] list) {
				// Only the first refresh runs the ready callbacks, also when onBind came first.
				if (m_refreshedFlag == false) {
					logger.info("===========on refresh server list size : " + list.length);
					for (S2SMeta s2SMeta : list) {
						logger.info("+++++++++++++++++ S2SClient init return server name: "+ s2SMeta.getName());
					}
					doBizCallBackIfNeed();
					m_refreshedFlag = true;
					m_registerConfirmFlag = true;
				}
			}

			public void onRemove(S2SMeta s2SMeta) {
				logger.info("----------------------------onRemove " + s2SMeta.getName());
				DaemonClient.this.doServerRemoveEvent(s2SMetaToServerInfo(s2SMeta));
			}

			public void onBind() {
				logger.info("################# onBind ###############");
				m_registerConfirmFlag = true;
			}
		},builder);
		                
		// A non-numeric s2sType becomes 0 through NumberUtils.toInt.
		if (config.getS2sType() != null){
			s2SClient.initialize(config.getAccessAccount(), config.getAccessKey(),NumberUtils.toInt(config.getS2sType()));
		}else{
			s2SClient.initialize(config.getAccessAccount(), config.getAccessKey());
		}
		
		s2SClient.registerShutdownHook();

	}
	
	
	
	/**
	 * 批量订阅服务
	 * @param filters 订阅过滤规则
	 */
	public void subscribe(List<SubFilter> filters){
		if (s2SClient != null){
			s2SClient.subscribe(filters);
		}
	}
	
	/**
	 * 按s2s类型订阅服务
	 * @param type s2s类型
	 */
	public void subscribe(int type){
		// Wraps a single type filter, so both subscribe overloads share the null-client check.
		List<SubFilter> filters = new ArrayList<SubFilter>();
		SubFilter sf = new SubFilter();
		sf.setS2sType(type);
		
		filters.add(sf);
		subscribe(filters);
	}
	
	/**
	 * 根据配置向daemon注册
	 * 
	 * @return
	 */
	public int registerToDaemon() throws Exception {
		
		return registerToDaemon(null,null,null);
	}

	/**
	 * 向daemon注册
	 * 可以根据实际的情况设置端口，组号，协议等信息
	 * 端口，组号，协议如果为空，将会使用配置中的值
	 * 
	 * @param port 端口号
	 * @param groupId 组号
	 * @param protocol 协议
	 * @return
	 * @throws Exception
	 */
	public int registerToDaemon(Integer port,Integer groupId,Map<Integer,Integer> protocol) throws Exception {
		if (s2SClient != null) {
			S2SEntData data = new S2SEntData();
			
			// Null arguments fall back to the config. A groupId of 0, whether passed or
			// configured, leaves the client's group unset.
			if (port == null){
				port =config.getRegSvPort();
			}
			if (groupId == null){
				groupId = config.getGroupId();
			}
			
			if (config != null && StringUtils.isNoneBlank(config.getSetid())) {
				data.put("setid",config.getSetid());//阉割版S2S
			}

			data.writeTcpPort(port)
					.writeIp(HostInfoUtils.getIpList("true".equalsIgnoreCase(config.getEnableIntranet())));//阉割版S2S,如果本机既有外网也有内网，此处根据是否要开启内网模式传送内网或外网IP
			if (protocol != null) {
				data.writeProtocol(protocol);//阉割版S2S
			}
			
			if (groupId != 0){
				s2SClient.setGroupId(groupId);
			}
			// Returns what setMine returns; 0 is also returned when there is no client.
			return s2SClient.setMine(data);
		}
		return 0;
	}

	public List<DaemonServerInfo> getServiceByName(String name) {

		// Uses the local group from HostInfoUtils, not the configured groupId.
		return getServiceByName(name, getGroupId());

	}

	/**
	 * 从服务商中，返回匹配的服务，不考虑机房
	 * @param name
	 * @return
	 */
	public List<DaemonServerInfo> getServiceByNameFromAllGroup(String name) {
		
		List<DaemonServerInfo> ret = null;
		
		// Needs a created client and ignores group. Returns null, not an empty list, when no
		// service matches.
		List<S2SMeta> metas = s2SClient.getServicesByName(name);
		
		if (metas != null && metas.size() > 0){
			ret = new ArrayList<DaemonServerInfo>();
			for (S2SMeta m : metas) {
				ret.add(s2SMetaToServerInfo(m));
			}
		}
		
		return ret;
	}
	
	
	public List<DaemonServerInfo> getServiceByName(String name, int groupId) {
		if (s2SClient == null)
			return new ArrayList<DaemonServerInfo>();
		// A non-positive group such as 0 or -1 is replaced by the local group from HostInfoUtils.
		if (groupId <= 0){
			groupId = getGroupId();
		}
		
		List<S2SMeta> s2SMetas = s2SClient.getOptimizedServices(name,groupId);
		List<DaemonServerInfo> list = new ArrayList<DaemonServerInfo>();
		if (s2SMetas != null && s2SMetas.size() > 0) {
			for (S2SMeta s2SMeta : s2SMetas) {
				list.add(s2SMetaToServerInfo(s2SMeta));
			}
		}
		logger.info("getServiceByName name=" + name + ",list size=" + list.size());
		return list;
	}

	public List<DaemonServerInfo> getServiceByNameFilter(String name, int groupId) {
		List<DaemonServerInfo> avaiServers = getServiceByName(name, groupId);
		// Shuffles the freshly built list in place, so the order differs between calls while the
		// content stays the same.
		Collections.shuffle(avaiServers);
		return avaiServers;
	}

	public List<DaemonServerInfo> getServiceByNameFilter(String name) {

		return getServiceByNameFilter(name, getGroupId());
	}

	/**
	 * 返回本机所在机房 <br>
	 * 该方法不推荐使用，优先建议使用通过daemonClient.getMine().groupId来获取机房
	 * @see DaemonClient#getMine()
	 * @see DaemonServerInfo#groupId
	 * @return 本机所在机房
	 */
	public int getGroupId() {
		return HostInfoUtils.getGroupId();
	}

	/**
	 * 返回本机所在运营商
	 * @return 本机所处的运营商
	 */
	public int getIspType() {
		return HostInfoUtils.getSimpleIspType();
	}

	/**
	 * Uses the adapter registered for the service name, or the default adapter if none is. If the
	 * adapter throws, the error is logged and an empty DaemonServerInfo gets the fields below.
	 */
	private DaemonServerInfo s2SMetaToServerInfo(S2SMeta s2SMeta) {
		String name = s2SMeta.getName();
		DaemonServerInfo serverInfo = null;
		DataAdapter ad = adapters.get(name);
		if (ad == null){
			ad = this.defaultDataAdapter;
		}
		try {
			serverInfo = ad.buildServerInfo(s2SMeta);
		} catch (Exception e) {
			logger.error("cannot process s2SMeta["+s2SMeta+"], reason:"+e.getMessage(),e);
			serverInfo = new DaemonServerInfo();
		}
		// These fields always come from the meta and overwrite whatever the adapter set. Only the
		// remaining fields, such as port and ipList, keep the adapter's values.
		serverInfo.groupId = s2SMeta.getGroupId();
		serverInfo.name = name;
		serverInfo.serverId = s2SMeta.get32bitMusicServerId();
		serverInfo.status = s2SMeta.getMetaStatus();
		serverInfo.type = s2SMeta.getType();
		logger.info("s2SMetaToServerInfo,"+serverInfo.toString());
		return serverInfo;
	}

	/**
	 * Set by the onRefresh and onBind callbacks on the s2s thread; volatile, so that other threads
	 * polling it see the update.
	 */
	public volatile boolean m_registerConfirmFlag = false;

	/** Set by the first onRefresh, once it has run the ready callbacks. */
	private boolean m_refreshedFlag = false;

	/**
	 * 在给定的毫秒数内等待注册上daemon
	 * @param millisecond
	 * @return
	 * @throws Exception
	 */
	public boolean isReady(int millisecond) throws Exception {
		if (millisecond <= 0)
			return m_registerConfirmFlag;
		
		if (m_registerConfirmFlag == true)
			return m_registerConfirmFlag;
		// Sleeps in slices of at most 500 ms and checks the flag after each one. The wait rounds
		// up to whole slices: 1200 ms leaves 700, then 200, then -300, so three slices and 1500 ms
		// pass before false. A 300 ms wait is a single 300 ms sleep.
		int sleep = millisecond > 500 ? 500 : millisecond;
		do {
			millisecond -= sleep;
			Thread.sleep(sleep);
			if (m_registerConfirmFlag == true)
				return m_registerConfirmFlag;

		} while (millisecond > 0);


		return false;
	}

	public void addDaemonClientReady(IDaemonClientReady daemonClientReady) {
		m_clientReadyTaskList.add(daemonClientReady);
	}


	public void doBizCallBackIfNeed() {
		if (m_clientReadyTaskList == null)
			return;

		// Called by the first onRefresh. A task that throws stops the remaining tasks, and the
		// exception propagates into that callback.
		for (IDaemonClientReady readyTask : m_clientReadyTaskList) {
			readyTask.onReady(this);
		}
	}

	public void addServerArrivalListener(ServerArrivalListener serverArrivalListener) {
		this.serverArrivalListeners.add(serverArrivalListener);
	}

	public void doServerArrivalEvent(DaemonServerInfo serverInfo) {
		if (null == serverArrivalListeners)
			return;
		// Only listeners whose listenSv equals the server name get the event. An exception from
		// one is logged, and the rest still run.
		for (ServerArrivalListener arrivalListener : this.serverArrivalListeners) {
			if (!arrivalListener.listenSv().equals(serverInfo.name))
				continue;
			try {
				arrivalListener.handleEvent(serverInfo,this);
			} catch (Exception e) {
				logger.error("", e);
			}

		}
	}

	public void addServerRemoveListener(ServerRemoveListener serverRemoveListener) {
		this.serverRemoveListeners.add(serverRemoveListener);
	}

	public void doServerRemoveEvent(DaemonServerInfo serverInfo) {
		if (null == serverRemoveListeners)
			return;
		// Uses the same name matching and per-listener error logging as doServerArrivalEvent.
		for (ServerRemoveListener removeListener : this.serverRemoveListeners) {
			if (!removeListener.listenSv().equals(serverInfo.name))
				continue;
			try {
				removeListener.handleEvent(serverInfo,this);
			} catch (Exception e) {
				logger.error("", e);
			}

		}
	}

	public DaemonConfig getConfig() {
		return config;
	}

	/**
	 * A new config affects later registerToDaemon calls but not the s2s client already built from
	 * the old one.
	 */
	public void setConfig(DaemonConfig config) {
		this.config = config;
	}

	/***
	 * 从s2s服务端立即拿到本机的注册的服务信息
	 * @return
	 */
	public DaemonServerInfo getMine(){
		DaemonServerInfo ret = null;
		
		// Needs a created client. Returns null when getMine yields no meta.
		S2SMeta meta =s2SClient.getMine();
		
		if (meta!=null){
			ret = s2SMetaToServerInfo(meta);
		}
		return ret;
	}
	
	/***
	 * 从s2s服务取消本机注册的服务信息
	 * @return
	 */
	public int delMine(){
		return s2SClient.delMine();
	}
	
	/***
	 * 注册服务数据适配器，提供对s2sMeta中数据的解析代理
	 * @param serviceName service名称
	 * @param da 适配器实现
	 */
	public void addDataAdapter(String serviceName,DataAdapter da){
		// A null adapter, or a null or empty name, is ignored. A second adapter for the same name
		// replaces the first.
		if (da== null || serviceName == null || "".equals(serviceName)){
			return ;
		}
		
		adapters.put(serviceName, da);
	}
	
    public boolean isPullAllSub() {
        return s2SClient.isPullAllSub();
    }

    public boolean isSubscribePulled(String serverName) {
        return s2SClient.isSubscribePulled(serverName);
    }

	/**
	 * Returns the live list, so adding to it changes which listeners doServerArrivalEvent calls.
	 */
	public CopyOnWriteArrayList<ServerArrivalListener> getServerArrivalListeners() {
		return serverArrivalListeners;
	}
}
