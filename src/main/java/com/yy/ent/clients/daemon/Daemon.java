/*
 * Shared constants for the daemon client: the room-id file path, the FIND_NO_ROOM result of
 * ConfigUtil.getRoomId, ISP type codes, server status values and message URI codes.
 */
package com.yy.ent.clients.daemon;

public class Daemon {
	public static final int DAEMON_SVID = 18;

	public static final String configPath = "/home/dspeak/yyms/hostinfo.ini";

	/**
	 * Returned by ConfigUtil.getRoomId when the file, the key or its value is absent or blank.
	 */
	public final static int FIND_NO_ROOM = -1;


	public static final int D_IP = 1; // 电信

	public static final int W_IP = 2;// 网通


	/**
	 * Status values are plain ints, rising from INITIAL through WAITING and READY to RUNNING.
	 */
	public static class ServerStatus {

		public static final int INITIAL = 0;

		public static final int WAITING = 1;

		public static final int READY = 2;

		public static final int RUNNING = 3;

	}

	/**
	 * Message type codes identified only by their int value, so each code here must stay distinct
	 * from the others.
	 */
	public static class URI {

		/**
		 * 发送负载信息到daemon
		 */
		public final static int LOAD_REPORT = 4114;

		/**
		 * 新服务器启动时，查询和自己负载均衡的服务器
		 */
		public final static int ALLOW_IPS = 5138;

		/**
		 * 应答服务查询请求
		 */
		public final static int REGISTER_STR2_SV = 5394;

		/**
		 * 服务查询返回结果
		 */
		public final static int REGISTER_SERVER_RES2_SV = 5906;

		/**
		 * 服务启动查询请求
		 */
		public final static int SERVER_START_SV = 6162;

		/**
		 * 服务新增通知
		 */
		public final static int SERVER_ADD_STR_SV = 6418;

		/**
		 * 服务恢复通知
		 */
		public final static int SERVER_RECOVER_SV = 6674;

		public final static int REG_FAVREC_STR_RES_SV = 7698;

		/**
		 * 服务状态改变通知
		 */
		public final static int SERVERS_STATUS_CHANGE_SV = 7954;

		/**
		 * 客户端状态改变通知
		 */
		public final static int CLIENT_STATUS_CHANGE = 7186;

		/**
		 * 客户端恢复通知
		 */
		public final static int CLIENT_RECOVER = 3858;

		public final static int SERVER_PING2 = 8210;

		public final static int SERVER_REMOVE2 = 8466;

		public final static int SERVER_ADD_STR = 3090;

	}
}
