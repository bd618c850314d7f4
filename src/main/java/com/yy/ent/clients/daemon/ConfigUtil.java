/*
 * Static helpers for local configuration and service lookup. getRoomId scans a key=value text file
 * for the room key and parses its value, falling back to Daemon.FIND_NO_ROOM. readProperties loads
 * a file from an absolute path or from the classpath. replaceTxtByStr rewrites one key's line in
 * place. getServerInfos turns a DaemonClient lookup into a comma-joined ip:port string, and
 * getIntValue reads a digits-only property.
 */
package com.yy.ent.clients.daemon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigUtil {
	private static Logger m_logger = LoggerFactory.getLogger(ConfigUtil.class);
	private static final String ROOM_ID_KEY = "idc_id";


	/**
	 * A blank value such as "idc_id =" gives FIND_NO_ROOM, as do an absent file or key. A value
	 * that is present but not an integer, such as "3a", makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	public static int getRoomId(String path) {

		String roomId = readFileByLines(path);
		if (StringUtils.isNotBlank(roomId)) {
			m_logger.info(" getRoomId  roomId:" + roomId);
			return Integer.valueOf(roomId);
		}

		return Daemon.FIND_NO_ROOM;
	}


	private static String readFileByLines(String fileName) {
		File file = new File(fileName);
		if (!file.exists()) {
			m_logger.warn("file: " + fileName + ", is not exist!");
			return null;
		}
		BufferedReader reader = null;
		String tempString = null;

		try {
			reader = new BufferedReader(new FileReader(file));

			while ((tempString = reader.readLine()) != null) {
				// The first line that contains the key anywhere wins. The key and every "=" are
				// removed and the rest is trimmed, so "idc_id = 12" gives "12". If no line
				// matches, the loop ends with tempString null.
				if (tempString.trim().indexOf(ROOM_ID_KEY) >= 0) {
					tempString = tempString.replace(ROOM_ID_KEY, "").trim();
					tempString = tempString.replace("=", "").trim();
					break;
				}

			}
		} catch (IOException e) {
			// On a read error the exception is printed and null is returned.
			e.printStackTrace();
			tempString = null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ignore) {
				}
			}
		}
		return tempString;
	}

	/**
	 * 读取属性文件(key=value形式)的便携方法
	 *
	 * @param fileName
	 *            属性文件名
	 * @return Properties对象
	 */
	public static Properties readProperties(String fileName) {
		InputStream in = null;
		Properties pros = new Properties();
		try {
			// A null name returns an empty Properties. A relative name that is not on the
			// classpath gives a null stream, and load then throws NullPointerException. That
			// exception is caught below, so the result is again empty.
			if (null != fileName){
				if (Paths.get(fileName).isAbsolute()) {
					in = new FileInputStream(fileName);
				} else {
					in = ConfigUtil.class.getClassLoader().getResourceAsStream(fileName);
				}
				pros.load(in);
			}
			return pros;
		} catch (Exception e) {
			m_logger.error("reading file: " + fileName + " failed!" + e);
		} finally {
			try {
				if (null != in) {
					in.close();
				}
			} catch (IOException e) {
				m_logger.error("fileInputStream close failed!");
			}
		}
		return pros;
	}
	
   /**
    * Copies lines up to the first one starting with replaceKey, writes replaceKey=replaceStr in
    * its place, then copies the rest and overwrites the file. For lines a=1, b=2, c=3 with key b
    * and value 9, the file becomes a=1, b=9, c=3. With no match, the new pair becomes the last
    * line. Matching is by prefix, so key b would also replace a line bb=5.
    */
   public static void replaceTxtByStr(String replaceStr,String replaceKey,String path) throws Exception {
       File file = new File(path);
       FileInputStream fis = new FileInputStream(file);
       InputStreamReader isr = new InputStreamReader(fis);
       BufferedReader br = new BufferedReader(isr);
       StringBuffer buf = new StringBuffer();
       String temp = null;
       while ((temp = br.readLine()) != null) {
           if(temp.startsWith(replaceKey) ){
        	   break;
           }
           buf = buf.append(temp);
           buf = buf.append(System.getProperty("line.separator"));
           
       }
       buf.append(replaceKey).append("=").append(replaceStr);
       while ((temp = br.readLine()) != null) {
           buf.append(System.getProperty("line.separator"));
           buf.append(temp);
       }
       br.close();
       FileOutputStream fos = new FileOutputStream(file);
       PrintWriter pw = new PrintWriter(fos);
       pw.write(buf.toString().toCharArray());
       pw.flush();
       pw.close();
   }
   
   
	public static String getServerInfos(DaemonClient daemonClient, String localIp, String svName, boolean onlySameRoom) {
		List<DaemonServerInfo> serverInfos = daemonClient.getServiceByName(svName);
		StringBuilder sb = new StringBuilder();
		long groupId = daemonClient.getGroupId();
		int m_ipType = daemonClient.getIspType();
		if (serverInfos != null) {
			for (DaemonServerInfo serverInfo : serverInfos) {
				// Servers outside the local group are skipped only when onlySameRoom is set.
				// Entries with no IPs are always skipped.
				if (onlySameRoom && groupId != serverInfo.groupId) {
					continue;
				}
				if (m_logger.isDebugEnabled()) {
					m_logger.debug("appIsDip is: " + m_ipType + ", sstr: " + serverInfo.name + ", dip: "
							+ serverInfo.ipList + ", serverId: " + serverInfo.serverId + ", port: "
							+ serverInfo.port + ", groupId: " + serverInfo.groupId);
				}	
				
				if (serverInfo.ipList != null && serverInfo.ipList.size() > 0) {
					sb.append(serverInfo.toIpPortStr()).append(",");
				}
			}

		}

		// Drops the trailing comma: two servers with one IP each, on ports 80 and 81, give
		// "a:80,b:81". No servers give an empty string.
		return (sb.length() == 0) ? sb.toString() : sb.toString().substring(0, sb.length() - 1);
	}
	
	
	public static int getIntValue(Properties properties, String key) {
		String value = properties.getProperty(key);
		// StringUtils.isNumeric accepts only digits, so null, empty, negative or decimal values
		// give 0. A digit string beyond the int range makes parseInt throw NumberFormatException.
		if (StringUtils.isNumeric(value)) {
			return Integer.parseInt(value);
		} else {
			return 0;
		}
	}
	

}
