/*
 * Runs UpdateCheck's task against a LinkStandIn offering version 1.1 over HTTP and a CubeStandIn
 * connection, with Launcher.PARAMETERS pointed at the local server. A newer version must be
 * reported once per task, with the report time stored in Settings. An equal version must report
 * nothing and leave that time at 0. The global properties and the setting are put back in finally.
 */
package com.solvivan.maxbuddy.updater;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solvivan.maxbuddy.ConnectionUtil;
import com.solvivan.maxbuddy.Settings;
import com.solvivan.maxbuddy.TestSupport;
import com.solvivan.maxbuddy.connection.BuddyConnection;
import com.solvivan.maxbuddy.launcher.Launcher;

import standin.CubeStandIn;
import standin.LinkStandIn;

class UpdateCheckTest {
	@TempDir
	File tmp;

	@Test
	void reportsNewerVersionOnceAndEqualVersionNever() throws Exception {
		Properties p = Launcher.PARAMETERS;
		// PARAMETERS is global, so the old values are kept to restore later.
		String oldUpdate = p.getProperty("app.update"), oldUrl = p.getProperty("app.url"), oldMinor = p.getProperty("app.minor");
		List<UpdateCheck.UpdateInfo> infos = new ArrayList<>();
		CubeStandIn cube = TestSupport.startCube();
		LinkStandIn link = new LinkStandIn(tmp, "1.1", 0);
		try {
			link.start();
			String base = "http://127.0.0.1:" + link.getPort();
			p.setProperty("app.update", base + "/version");
			p.setProperty("app.url", base + "/");
			// With minor 0 the installed version reads r1.0 against the offered r1.1.
			p.setProperty("app.minor", "0");
			BuddyConnection conn = ConnectionUtil.connectCube("127.0.0.1", cube.getPort());
			try {
				// A last notification of 0 keeps the time window from holding back the first
				// report.
				Settings.putLong(Settings.UPDATE_LAST_NOTIFICATION, 0);
				Runnable task = UpdateCheck.createUpdateTask(conn, infos::add);
				task.run();
				assertEquals(1, infos.size());
				UpdateCheck.UpdateInfo info = infos.get(0);
				assertEquals("r1.1", info.available);
				assertEquals("r1.0", info.installed);
				assertEquals(base + "/", info.url);
				// The stored notification time must lie within the last 60 s.
				assertTrue(System.currentTimeMillis() - Settings.getLong(Settings.UPDATE_LAST_NOTIFICATION, 0) < 60000);
				task.run(); // within the 7-day window
				// Clearing the time opens the window again, so only the task's own memory can stop
				// the next report.
				Settings.putLong(Settings.UPDATE_LAST_NOTIFICATION, 0);
				task.run(); // this task has already told
				assertEquals(1, infos.size());

				// Minor 1 makes installed equal to available, so a fresh task reports nothing and
				// leaves the time at 0.
				p.setProperty("app.minor", "1");
				Settings.putLong(Settings.UPDATE_LAST_NOTIFICATION, 0);
				UpdateCheck.createUpdateTask(conn, infos::add).run();
				assertEquals(1, infos.size());
				assertEquals(0, Settings.getLong(Settings.UPDATE_LAST_NOTIFICATION, 0));
			} finally {
				conn.close();
			}
		} finally {
			link.close();
			cube.close();
			p.setProperty("app.update", oldUpdate);
			p.setProperty("app.url", oldUrl);
			p.setProperty("app.minor", oldMinor);
			Settings.putLong(Settings.UPDATE_LAST_NOTIFICATION, 0);
		}
	}
}
