package com.solvivan.maxbuddy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Timer;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import standin.CubeStandIn;

class MAXBuddyTest {

	/** Headless start with -connect: connects in the background and runs the scheduled tasks. */
	@Test
	void runConnectsAndStartsTheTasks() throws Exception {
		TestSupport.init();
		// The file export task shows that the tasks run with the connection.
		File csv = new File("target/maxbuddy-run.csv");
		csv.delete();
		Settings.put(Settings.EXPORT_FILE, csv.getAbsolutePath());
		Settings.putInt(Settings.EXPORT_INTERVAL, 0);
		Settings.putBoolean(Settings.EXPORT_ENABLE, true);
		CubeStandIn cube = TestSupport.startCube();
		try {
			MAXBuddy.run(new String[] { "-connect", "127.0.0.1:" + cube.getPort() });
			String text = "";
			for (long end = System.currentTimeMillis() + 15000; !text.contains("STANDIN001") && System.currentTimeMillis() < end; Thread.sleep(200)) {
				text = csv.isFile() ? FileUtils.readFileToString(csv, StandardCharsets.ISO_8859_1) : "";
			}
			assertTrue(text.contains("STANDIN001"), text);
			assertEquals("127.0.0.1", Settings.get(Settings.CONNECT_IP, null));
			assertEquals(cube.getPort(), Settings.getInt(Settings.CONNECT_PORT, 0));
		} finally {
			// The scheduled tasks would go on running beside the other tests' agents and scripts.
			Field scheduler = MAXBuddy.class.getDeclaredField("SCHEDULER");
			scheduler.setAccessible(true);
			((Timer) scheduler.get(null)).cancel();
			Settings.putBoolean(Settings.EXPORT_ENABLE, false);
			cube.close();
		}
	}
}
