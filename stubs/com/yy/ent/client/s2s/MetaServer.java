/*
 * Stand-in for the s2s meta server, the registry behind S2SServiceAsyncHandler. It listens on the
 * given host:port, checks each session's name and key against an accounts file (name=key lines),
 * keeps one registration a session and pushes every registration, update and removal to the
 * sessions whose filters match it.
 *
 * Wire format, over one TCP connection a session, written with DataOutputStream; a meta is
 * serverId, type, name, groupId, data (length and bytes), timestamp, status:
 *   client: 'L' name key type | 'M' groupId data | 'S' subscriptionId count (name group type)... | 'D'
 *   server: 'A' accepted | 'M' meta | 'S' subscriptionId count meta... | 'P' count meta...
 *
 * Usage: MetaServer host:port accounts-file
 */
package com.yy.ent.client.s2s;

import com.yy.ent.client.s2s.model.SubCoreFilter;
import com.yy.ent.client.s2s.thrift.protocol.TMeta;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaServer implements Closeable {
	private static final Logger log = LoggerFactory.getLogger(MetaServer.class);
	private final ServerSocket serverSocket;
	private final Properties accounts;
	private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
	private long lastServerId;

	public MetaServer(String host, int port, Properties accounts) throws IOException {
		this.serverSocket = new ServerSocket(port, 50, InetAddress.getByName(host));
		this.accounts = accounts;
		new Thread("meta-server-" + getPort()) {
			@Override
			public void run() {
				accept();
			}
		}.start();
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2 || args[0].indexOf(':') < 0) {
			System.err.println("usage: MetaServer host:port accounts-file");
			System.exit(2);
		}
		Properties accounts = new Properties();
		InputStream in = new FileInputStream(args[1]);
		try {
			accounts.load(in);
		} finally {
			in.close();
		}
		int colon = args[0].lastIndexOf(':');
		new MetaServer(args[0].substring(0, colon), Integer.parseInt(args[0].substring(colon + 1)), accounts);
		log.info("meta server listening on " + args[0] + " with " + accounts.size() + " accounts");
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
		for (Session session : sessions) {
			session.socket.close();
		}
	}

	private void accept() {
		try {
			while (true) {
				Session session = new Session(serverSocket.accept());
				sessions.add(session);
				new Thread(session, "meta-session-" + session.socket.getPort()).start();
			}
		} catch (IOException e) {
			log.info("meta server stopped: " + e.getMessage());
		}
	}

	/** Sends a meta to every session with a matching filter. Callers hold the server's lock. */
	private void publish(TMeta meta) {
		for (Session session : sessions) {
			if (session.matches(meta)) {
				session.send('P', 0, Collections.singletonList(meta));
			}
		}
	}

	private class Session implements Runnable {
		private final Socket socket;
		private final DataOutputStream out;
		private final List<SubCoreFilter> filters = new CopyOnWriteArrayList<SubCoreFilter>();
		private String name;
		private int type;
		private TMeta mine;

		Session(Socket socket) throws IOException {
			this.socket = socket;
			this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		}

		@Override
		public void run() {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				while (true) {
					byte kind = in.readByte();
					if (kind == 'L') {
						String account = in.readUTF();
						String key = in.readUTF();
						type = in.readInt();
						boolean accepted = key.equals(accounts.getProperty(account));
						log.info("session " + account + (accepted ? " accepted" : " refused: wrong key"));
						synchronized (out) {
							out.writeByte('A');
							out.writeBoolean(accepted);
							out.flush();
						}
						if (!accepted) {
							return;
						}
						name = account;
					} else if (kind == 'M') {
						int groupId = in.readInt();
						byte[] data = readBytes(in);
						synchronized (MetaServer.this) {
							long serverId = mine != null ? mine.getServerId() : ++lastServerId;
							mine = new TMeta(serverId, type, name, groupId, data, System.currentTimeMillis(), 0);
							send('M', 0, Collections.singletonList(mine));
							publish(mine);
						}
					} else if (kind == 'S') {
						int subscriptionId = in.readInt();
						List<SubCoreFilter> added = new ArrayList<SubCoreFilter>();
						for (int i = in.readInt(); i > 0; i--) {
							SubCoreFilter filter = new SubCoreFilter();
							filter.setInterestedName(in.readUTF());
							filter.setInterestedGroup(in.readInt());
							filter.setS2sType(in.readInt());
							added.add(filter);
						}
						synchronized (MetaServer.this) {
							filters.addAll(added);
							List<TMeta> matching = new ArrayList<TMeta>();
							for (Session session : sessions) {
								TMeta meta = session.mine;
								if (meta != null && matches(added, meta)) {
									matching.add(meta);
								}
							}
							send('S', subscriptionId, matching);
						}
					} else if (kind == 'D') {
						removeMine();
					}
				}
			} catch (IOException e) {
				// the connection is closed
			} finally {
				sessions.remove(this);
				removeMine();
				try {
					socket.close();
				} catch (IOException ignore) {
				}
			}
		}

		private void removeMine() {
			synchronized (MetaServer.this) {
				if (mine != null) {
					TMeta m = mine;
					mine = null;
					publish(new TMeta(m.getServerId(), m.getType(), m.getName(), m.getGroupId(), m.getData(),
							System.currentTimeMillis(), 1));
				}
			}
		}

		boolean matches(TMeta meta) {
			return matches(filters, meta);
		}

		private boolean matches(List<SubCoreFilter> list, TMeta meta) {
			for (SubCoreFilter filter : list) {
				if (filter.matches(meta)) {
					return true;
				}
			}
			return false;
		}

		/** 'M' sends the first meta alone; 'S' and 'P' send the count and the metas. */
		void send(int kind, int subscriptionId, List<TMeta> metas) {
			try {
				synchronized (out) {
					out.writeByte(kind);
					if (kind == 'S') {
						out.writeInt(subscriptionId);
					}
					if (kind != 'M') {
						out.writeInt(metas.size());
					}
					for (TMeta meta : metas) {
						writeMeta(out, meta);
					}
					out.flush();
				}
			} catch (IOException e) {
				log.warn("cannot send to session " + name + ": " + e.getMessage());
			}
		}
	}

	static void writeMeta(DataOutputStream out, TMeta meta) throws IOException {
		out.writeLong(meta.getServerId());
		out.writeInt(meta.getType());
		out.writeUTF(meta.getName());
		out.writeInt(meta.getGroupId());
		writeBytes(out, meta.getData());
		out.writeLong(meta.getTimestamp());
		out.writeInt(meta.getStatus());
	}

	static TMeta readMeta(DataInputStream in) throws IOException {
		return new TMeta(in.readLong(), in.readInt(), in.readUTF(), in.readInt(), readBytes(in), in.readLong(),
				in.readInt());
	}

	static void writeBytes(DataOutputStream out, byte[] data) throws IOException {
		out.writeInt(data.length);
		out.write(data);
	}

	static byte[] readBytes(DataInputStream in) throws IOException {
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		return data;
	}
}
