/*
 * Checks ConfigUtil's three readers against files written to a temporary folder: getRoomId,
 * readProperties from disk or classpath, and getIntValue with its fallback to 0.
 */
package com.yy.ent.clients.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigUtilTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes the text as UTF-8 to a fresh file in the rule's folder, which is deleted after each
	 * test.
	 */
	private File file(String text) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void roomIdIsReadFromIdcIdLineOrNotFound() throws Exception {
		// The room id comes from the idc_id line even with spaces around '=' and another key
		// before it. Without that line, or without the file, the result is Daemon.FIND_NO_ROOM.
		assertEquals(12, ConfigUtil.getRoomId(file("pri_group_id=3\nidc_id = 12\n").getPath()));
		assertEquals(Daemon.FIND_NO_ROOM, ConfigUtil.getRoomId(file("pri_group_id=3\n").getPath()));
		assertEquals(Daemon.FIND_NO_ROOM, ConfigUtil.getRoomId(new File(folder.getRoot(), "missing").getPath()));
	}

	@Test
	public void propertiesFromAbsolutePathOrClasspathAndEmptyWhenMissing() throws Exception {
		// This directory is the root of the test classpath, so a file written there is found by
		// its bare name below.
		File classpathDir = new File(getClass().getResource("/").toURI());
		Files.write(new File(classpathDir, "config-util-test.properties").toPath(), "k=cp".getBytes(StandardCharsets.UTF_8));
		// An absolute path is read from disk and a bare name is looked up on the classpath. A
		// missing file in either case gives empty Properties, not an exception.
		assertEquals("disk", ConfigUtil.readProperties(file("k=disk").getAbsolutePath()).getProperty("k"));
		assertEquals("cp", ConfigUtil.readProperties("config-util-test.properties").getProperty("k"));
		assertTrue(ConfigUtil.readProperties("missing.properties").isEmpty());
		assertTrue(ConfigUtil.readProperties(new File(folder.getRoot(), "missing").getAbsolutePath()).isEmpty());
	}

	@Test
	public void intValueIsZeroWhenAbsentOrNotDigits() {
		Properties props = new Properties();
		props.setProperty("port", "8080");
		props.setProperty("negative", "-3");
		assertEquals(8080, ConfigUtil.getIntValue(props, "port"));
		// A minus sign counts as not digits, so the value falls back to 0, the same as an absent
		// key.
		assertEquals(0, ConfigUtil.getIntValue(props, "negative"));
		assertEquals(0, ConfigUtil.getIntValue(props, "absent"));
	}
}
