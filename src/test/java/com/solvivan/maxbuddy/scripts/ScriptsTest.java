/*
 * Writes JavaScript files into Launcher.SCRIPT_DIR, lets Scripts.checkScripts load them into
 * Scripts.SCRIPTS, and runs the TimerTask from Scripts.create against the test connection. A
 * script runs only once its "script.enabled." key is set, and its run() changes room set points
 * through util. The tests also check that a script that fails to evaluate keeps its file name and
 * an error description, that one looping past its timeout is stopped, and that a repaired file is
 * loaded again. removeScripts disables and deletes every file written, then scans again, so no
 * script carries over to the next test.
 */
package com.solvivan.maxbuddy.scripts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvivan.maxbuddy.Settings;
import com.solvivan.maxbuddy.TestSupport;
import com.solvivan.maxbuddy.launcher.Launcher;
import com.solvivan.maxbuddy.launcher.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ScriptsTest extends TestSupport {

	/**
	 * Holds every script file written by a test, so removeScripts can delete it afterwards.
	 */
	final List<File> files = new ArrayList<>();

	@AfterEach
	void removeScripts() {
		for (File f : files) {
			Settings.putBoolean("script.enabled." + f.getName(), false);
			f.delete();
		}
		Scripts.checkScripts();
	}

	/** A script in the script folder runs on the scripts' timer task once enabled by its key. */
	@Test
	void enabledScriptDrivesARoom() throws Exception {
		// interval 0: due on every tick
		JavaScript js = script("drive.js", """
			function getInfo(info) { info.name = "Drive"; info.interval = 0; }
			function run() {
				var bad = util.getRoomID("Bad");
				util.setRoomMode(bad, "MANUAL", util.isWindowOpen(bad) ? "12.0" : "23.5");
			}
			""");
		assertEquals("Drive", js.getInfo().getName());
		TimerTask task = Scripts.create(connection);
		// The script is not yet enabled, so the tick leaves room 2 at its 22.0.
		task.run();
		assertEquals(22.0, setPoint(2));
		Settings.putBoolean("script.enabled.drive.js", true);
		task.run();
		// Once enabled, the same task runs the script; the window is not open, so 23.5 is set
		// rather than 12.0.
		assertEquals(23.5, setPoint(2));
	}

	/** A script that does not evaluate is marked as such; one past its timeout is stopped. */
	@Test
	void failingAndEndlessScriptsAreContained() throws Exception {
		JavaScript broken = script("broken.js", "function getInfo(info) { info.name = ; }");
		// Without a valid getInfo, the name falls back to the file name.
		assertEquals("broken.js", broken.getInfo().getName());
		assertEquals(Messages.getString("script.evaluation-failed"), broken.getInfo().getDescription());
		script("loop.js", """
			function getInfo(info) { info.name = "Loop"; info.timeout = 1; info.interval = 0; }
			function run() { while (true) {} }
			""");
		Settings.putBoolean("script.enabled.broken.js", true);
		Settings.putBoolean("script.enabled.loop.js", true);

		long start = System.currentTimeMillis();
		Scripts.create(connection).run();
		long took = System.currentTimeMillis() - start;
		// A timeout of 1 makes the run take at least 1000 ms, and the upper bound catches a loop
		// that is never stopped.
		assertTrue(took >= 1000 && took < 15000, "took " + took + " ms");
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// The looping script runs on a thread named "Script:" plus its file name, and that
			// thread must end within five seconds.
			if (t.getName().equals("Script:loop.js")) {
				t.join(5000);
				assertFalse(t.isAlive());
			}
		}
	}

	/** A script fixed after a failed evaluation gets its own info again and runs on schedule. */
	@Test
	void fixedScriptRunsAgain() throws Exception {
		JavaScript js = script("fixed.js", "function getInfo(info) { info.name = ; }");
		Settings.putBoolean("script.enabled.fixed.js", true);
		TimerTask task = Scripts.create(connection);
		task.run();
		File f = js.getScriptFile();
		FileUtils.writeStringToFile(f, """
			function getInfo(info) { info.name = "Fixed"; }
			function run() { util.setRoomMode(util.getRoomID("Wohnzimmer"), "MANUAL", "19.5"); }
			""", "UTF-8");
		// The modified time is pushed two seconds ahead so the rewrite counts as a change even if
		// it lands in the same time step as the first write.
		f.setLastModified(f.lastModified() + 2000);
		task.run();
		assertEquals("Fixed", js.getInfo().getName());
		// The fixed getInfo sets no interval, so the 60 seen here is the default.
		assertEquals(60, js.getInfo().getInterval());
		assertEquals(19.5, setPoint(1));
	}

	private JavaScript script(String name, String text) throws Exception {
		File f = new File(Launcher.SCRIPT_DIR, name);
		// The file is registered for cleanup before checkScripts loads it, and the JavaScript
		// returned is the one whose file matches.
		FileUtils.writeStringToFile(f, text, "UTF-8");
		files.add(f);
		Scripts.checkScripts();
		return Scripts.SCRIPTS.stream().filter(s -> s.getScriptFile().equals(f)).findFirst().orElseThrow();
	}

	private static double setPoint(int roomId) {
		return connection.getLastState().getRooms().stream().filter(r -> r.getId() == roomId).findFirst().orElseThrow()
				.getSetPointTemperature();
	}
}
