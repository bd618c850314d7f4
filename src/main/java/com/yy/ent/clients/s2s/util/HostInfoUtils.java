/*
 * Loads this host's group id, server id and per-ISP IP addresses in a static initializer from an
 * ini file and serves them through static getters. When the file cannot be opened it falls back to
 * the local host address filed under CTL; any other failure is logged and keeps whatever was
 * parsed so far. The initializer runs once per class load.
 */
package com.yy.ent.clients.s2s.util;

import com.google.common.collect.Maps;
import com.yy.ent.clients.s2s.constant.ISPType;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostInfoUtils {

	private static final Logger logger = LoggerFactory.getLogger(HostInfoUtils.class);
	private static int groupId = 0;
	private static Map<Integer, Long> ipList = new HashMap<Integer, Long>();
	private static int srvid = 0;
	/**
	 * Stays 1 unless setSimpleIspType runs, which the initializer does only when the file was
	 * opened.
	 */
	private static int simpleIspType = 1;

	static {
		BufferedReader reader = null;
		try {
			try {
				reader = new BufferedReader(new FileReader("/home/dspeak/yyms/hostinfo.ini"));
			} catch (FileNotFoundException e) {
				logger.info("can not find hostinfo.ini, try to boot default config");
				// not throw
			}
			if (reader != null) {
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						// An ip_isp_list line holds comma-separated ip:LABEL pairs after '='; only
						// the CTL, CNC, HK and INTRANET labels are stored, and a pair without ':'
						// throws, which ends parsing of the rest of the file.
						if (line.indexOf("ip_isp_list") > -1) {
							int pos = line.indexOf("=");
							line = line.substring(pos + 1);

							final String[] ips = line.split(",");
							for (String ip : ips) {
								final String[] ispAndIp = ip.split(":");
								if (ispAndIp[1].equals("CTL")) {
									ipList.put(ISPType.CTL, IpUtils.ipToLong(ispAndIp[0]));
								} else if (ispAndIp[1].equals("CNC")) {
									ipList.put(ISPType.CNC, IpUtils.ipToLong(ispAndIp[0]));
								} else if (ispAndIp[1].equals("HK")) {
									ipList.put(ISPType.HK, IpUtils.ipToLong(ispAndIp[0]));
								} else if (ispAndIp[1].equals("INTRANET")) {
									ipList.put(ISPType.INTRANET, IpUtils.ipToLong(ispAndIp[0]));
								}
							}
						} else if (line.indexOf("pri_group_id") > -1) {
							int pos = line.indexOf("=");
							line = line.substring(pos + 1);
							groupId = Integer.parseInt(line);
						} else if (line.indexOf("server_id") > -1) {
							int pos = line.indexOf("=");
							srvid = Integer.parseInt(line.substring(pos + 1));
						}
						// 三个同时满足后不再继续解析
						if (groupId != 0 && !ipList.isEmpty() && srvid != 0) {
							break;
						}
					}
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				} finally {
					try {
						if (reader != null) {
							reader.close();
						}
					} catch (IOException e) {
						logger.error(e.getMessage(), e);
					}
				}

				// set simpleIspType
				setSimpleIspType();
			} else {// go default
				// Fallback when the file is missing: the local host's IPv4 text becomes the single
				// CTL entry.
				final String localhostIp = Inet4Address.getLocalHost().getHostAddress();
				ipList.put(ISPType.CTL, IpUtils.ipToLong(localhostIp));
			}
		} catch (Throwable e) {
			logger.error("HostInfoUtils init error", e);
		}
	}

	public static Map<Integer, Long> getIpList() {
		return getIpList(false);
	}

	/**
	 * With enableIntranet the live static map is returned, so changes by the caller affect later
	 * calls; otherwise the caller gets a copy without the INTRANET entry.
	 */
	public static Map<Integer, Long> getIpList(boolean enableIntranet) {
		if (enableIntranet) {
			return ipList;
		}
		Map<Integer, Long> ret = Maps.newHashMap(ipList);
		ret.remove(ISPType.INTRANET);
		return ret;
	}

	public static int getGroupId() {
		return groupId;
	}

	public static int getSrvid() {
		return srvid;
	}

	/**
	 * INTRANET is ignored here: CTL plus INTRANET gives CTL (1), CTL plus CNC gives MULTI (3), and
	 * an empty map leaves the value unchanged.
	 */
	public static void setSimpleIspType() {
		Set<Integer> ipsSet = getIpList(false).keySet();
		if (!ipsSet.isEmpty()) {
			if (ipsSet.size() > 1) {
				// 多ISP
				simpleIspType = ISPType.MULTI;
			} else {
				simpleIspType = ipsSet.iterator().next();
			}
		}
	}

	public static int getSimpleIspType() {
		return simpleIspType;
	}

	/**
	 * Checks the full map, so INTRANET counts here even though getIpList() hides it.
	 */
	public static boolean ispExist(int isp) {
		return ipList.containsKey(isp);
	}
}
