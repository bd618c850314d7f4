/*
 * Stand-in for the s2s core library: one session with the meta server (see MetaServer for the wire
 * format). Answers come back through Callable.callBack on the session's own reader thread: status 1
 * when the key is accepted, 4 when it is refused, 2 once setMine is confirmed, 0 when the connection
 * is lost; each batch of subscribed metas comes with the current status. Int results are 0 on
 * success and negative on failure. A registration carries this host's group (HostInfoUtils) unless
 * setGroupId was called.
 */
package com.yy.ent.client.s2s;

import com.yy.ent.client.s2s.constants.S2SEnvBuilder;
import com.yy.ent.client.s2s.constants.S2SEnvEnum;
import com.yy.ent.client.s2s.core.exception.S2SCoreException;
import com.yy.ent.client.s2s.model.SubCoreFilter;
import com.yy.ent.client.s2s.third.Callable;
import com.yy.ent.client.s2s.thrift.protocol.TMeta;
import com.yy.ent.clients.s2s.util.HostInfoUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class S2SServiceAsyncHandler {
	private final Callable callable;
	private final List<List<SubCoreFilter>> subscriptions = new CopyOnWriteArrayList<List<SubCoreFilter>>();
	private final Set<Integer> pulled = ConcurrentHashMap.newKeySet();
	private String host;
	private int port;
	private String name;
	private Socket socket;
	private DataOutputStream out;
	private int groupId = HostInfoUtils.getGroupId();
	private volatile int status;
	private volatile boolean closed;
	private volatile TMeta mine;

	public S2SServiceAsyncHandler(Callable callable) {
		this.callable = callable;
	}

	public void createMetaServer(S2SEnvBuilder builder) throws S2SCoreException {
		Object address = builder.getConfig(S2SEnvEnum.META_SERVER);
		String[] hostPort = address == null ? new String[0] : address.toString().trim().split(":");
		if (hostPort.length != 2 || !hostPort[1].matches("\\d+")) {
			throw new S2SCoreException("meta server is not host:port: " + address);
		}
		host = hostPort[0];
		port = Integer.parseInt(hostPort[1]);
	}

	public int initialize(String name, String key, int type) {
		this.name = name;
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(host, port), 5000);
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			final DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			synchronized (out) {
				out.writeByte('L');
				out.writeUTF(name);
				out.writeUTF(key);
				out.writeInt(type);
				out.flush();
			}
			Thread reader = new Thread("s2s-session-" + name) {
				@Override
				public void run() {
					read(in);
				}
			};
			reader.setDaemon(true);
			reader.start();
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	private void read(DataInputStream in) {
		try {
			while (true) {
				byte kind = in.readByte();
				if (kind == 'A') {
					status = in.readBoolean() ? 1 : 4;
					callable.callBack(status, null);
					if (status == 4) {
						return;
					}
				} else if (kind == 'M') {
					mine = MetaServer.readMeta(in);
					status = 2;
					callable.callBack(status, null);
				} else {
					// 'S' is the first answer to a subscription, 'P' a later push
					if (kind == 'S') {
						pulled.add(in.readInt());
					}
					List<TMeta> metas = new ArrayList<TMeta>();
					for (int i = in.readInt(); i > 0; i--) {
						metas.add(MetaServer.readMeta(in));
					}
					callable.callBack(status, metas);
				}
			}
		} catch (IOException e) {
			if (!closed) {
				status = 0;
				callable.callBack(status, null);
			}
		}
	}

	public int setGroupId(int groupId) {
		this.groupId = groupId;
		return 0;
	}

	public int setMine(byte[] data) {
		try {
			synchronized (out) {
				out.writeByte('M');
				out.writeInt(groupId);
				MetaServer.writeBytes(out, data);
				out.flush();
			}
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	public TMeta getMine() {
		return mine;
	}

	public int delMine() {
		mine = null;
		try {
			synchronized (out) {
				out.writeByte('D');
				out.flush();
			}
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	public int subscribe(List<SubCoreFilter> filters) {
		try {
			synchronized (out) {
				out.writeByte('S');
				out.writeInt(subscriptions.size());
				out.writeInt(filters.size());
				for (SubCoreFilter filter : filters) {
					out.writeUTF(filter.getInterestedName() == null ? "" : filter.getInterestedName());
					out.writeInt(filter.getInterestedGroup());
					out.writeInt(filter.getS2sType());
				}
				subscriptions.add(filters);
				out.flush();
			}
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	public boolean isPullAllSub() {
		return !subscriptions.isEmpty() && pulled.size() == subscriptions.size();
	}

	public boolean isSubscribePulled(String serverName) {
		for (Integer id : pulled) {
			for (SubCoreFilter filter : subscriptions.get(id)) {
				String interested = filter.getInterestedName();
				if (interested == null || interested.isEmpty() || interested.equals(serverName)) {
					return true;
				}
			}
		}
		return false;
	}

	public void close() {
		closed = true;
		try {
			socket.close();
		} catch (IOException ignore) {
		}
	}

	@Override
	public String toString() {
		return "[s2s session " + name + "@" + host + ":" + port + "] ";
	}
}
