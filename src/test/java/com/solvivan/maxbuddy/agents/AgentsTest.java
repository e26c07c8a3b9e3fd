/*
 * Runs the FileExport, HTTPExport, ValveObserver and ETHRLYObserver tasks against one connection
 * to a CubeStandIn shared by the class. Tests change settings only through set, which first
 * records each key's earlier value; restore writes those values straight back into the Settings
 * store after every test, so no test sees another's settings. setPoints sends room commands over
 * the connection, the CubeStandIn answers with moved valves, and the valve-driven tasks then read
 * them from the last state. Each test method is limited to 60 seconds.
 */
package com.solvivan.maxbuddy.agents;

import static com.solvivan.maxbuddy.Settings.*;
import static org.junit.jupiter.api.Assertions.*;

import com.solvivan.maxbuddy.ConnectionUtil;
import com.solvivan.maxbuddy.Settings;
import com.solvivan.maxbuddy.TestSupport;
import com.solvivan.maxbuddy.Utils;
import com.solvivan.maxbuddy.connection.BuddyConnection;
import com.solvivan.maxbuddy.connection.ETHRLYConnection;
import com.sun.net.httpserver.HttpServer;

import de.eq3.max.al.core.command.SetRoomPermanentMode;
import de.eq3.max.al.core.cubestate.IRoom;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import standin.CubeStandIn;
import standin.RelayStandIn;

/** The export and relay tasks, each run against a real connection to the cube stand-in. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class AgentsTest {

	static CubeStandIn cube;
	static BuddyConnection connection;
	/**
	 * Key to its value before the current test; a null value means the key was unset.
	 */
	static final Map<String, String> saved = new HashMap<>();

	@TempDir
	File dir;

	@BeforeAll
	static void connect() throws Exception {
		cube = TestSupport.startCube();
		// Remembered before connecting, so restore puts them back even if connecting changed them.
		remember(CONNECT_IP);
		remember(CONNECT_PORT);
		connection = ConnectionUtil.connectCube("127.0.0.1", cube.getPort());
	}

	@AfterAll
	static void close() throws Exception {
		connection.close();
		cube.close();
	}

	static void remember(String key) {
		// putIfAbsent keeps the first, earliest value when a test sets the same key twice.
		saved.putIfAbsent(key, Settings.get(key, null));
	}

	static void set(String key, Object value) {
		remember(key);
		Settings.put(key, String.valueOf(value));
	}

	/** Puts back the settings changed by the last test (and by connect). */
	@AfterEach
	void restore() throws Exception {
		// Reaches the private store by reflection so that keys which were unset can be removed,
		// not merely overwritten.
		java.lang.reflect.Field f = Settings.class.getDeclaredField("store");
		f.setAccessible(true);
		Properties store = (Properties) f.get(null);
		saved.forEach((k, v) -> {
			if (v == null) store.remove(k);
			else store.put(k, v);
		});
		// Cleared so the next test records fresh earlier values.
		saved.clear();
	}

	/** Sets the rooms 1, 2, 3 permanently to these set points; the stand-in moves the valves. */
	static void setPoints(double... temperatures) {
		// Room ids are 1-based positions: setPoints(30.0, 5.0) sets room 1 to 30 and room 2 to 5
		// and leaves room 3 as it was.
		for (int i = 0; i < temperatures.length; i++)
			connection.execute(new SetRoomPermanentMode(i + 1, temperatures[i]));
	}

	/**
	 * Reads from the connection's last state, which execute refreshed from the cube's answer to
	 * each command.
	 */
	static double setPoint(int roomId) {
		for (IRoom r : connection.getLastState().getRooms())
			if (r.getId() == roomId) return r.getSetPointTemperature();
		throw new AssertionError("no room " + roomId);
	}

	/**
	 * Pairs each header name with the field in the same column; the callers split with limit -1 so
	 * trailing empty fields are kept and the counts match.
	 */
	static Map<String, String> row(String[] header, String[] record) {
		assertEquals(header.length, record.length);
		Map<String, String> row = new HashMap<>();
		for (int i = 0; i < header.length; i++) row.put(header[i], record[i]);
		return row;
	}

	@Test
	void fileExportWritesTheHeaderOnceAndOneRecordPerRunThenStartsTheProgram() throws Exception {
		File csv = new File(dir, "export.csv");
		File script = new File(dir, "copy.sh");
		// The script copies the file it is given to the same path plus ".copy", so the copy shows
		// the export started it with the file as first argument.
		Files.writeString(script.toPath(), "#!/bin/sh\ncp \"$1\" \"$1.copy\"\n");
		assertTrue(script.setExecutable(true));
		set(EXPORT_FILE, csv.getPath());
		set(EXPORT_INTERVAL, 0);
		set(EXPORT_ENABLE, false);
		// Ticked by hand: disabled, and then enabled with interval 5, neither of which writes a
		// file.
		FileExport export = new FileExport();
		export.tick(connection);
		assertFalse(csv.exists(), "disabled");

		set(EXPORT_ENABLE, true);
		set(EXPORT_INTERVAL, 5);
		export.tick(connection);
		assertFalse(csv.exists(), "interval not passed yet");

		set(EXPORT_INTERVAL, 0);
		// With interval 0 every tick writes: this one writes the header and a record, the next
		// one, with the launch program set, only a record, giving three lines.
		export.tick(connection);
		set(EXPORT_ENABLE_LAUNCH, true);
		set(EXPORT_FILE_LAUNCH, script.getPath());
		export.tick(connection);

		List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.ISO_8859_1);
		assertEquals(3, lines.size());
		assertTrue(lines.get(0).startsWith("Date;Time;Cube.Serial;Cube.Firmware;"), lines.get(0));
		// Line three is the second record, read by column name rather than position.
		Map<String, String> row = row(lines.get(0).split(";", -1), lines.get(2).split(";", -1));
		assertEquals("STANDIN001", row.get("Cube.Serial"));
		assertEquals("Küche", row.get("Room.3.Name"));
		assertEquals("2", row.get("Device.HT00000003.RoomID"));
		assertEquals("true", row.get("Device.HT00000003.BatteryLow"));
		assertNotNull(row.get("Device.HT00000003.ValvePos"));
		assertEquals("true", row.get("Device.SC00000002.WindowOpen"));

		File copy = new File(csv.getPath() + ".copy");
		// The copy may appear after tick returns, so it is polled up to 100 times at 50 ms, at
		// most 5 s, until it holds all three lines.
		for (int i = 0; i < 100 && !(copy.isFile() && Files.readAllLines(copy.toPath(), StandardCharsets.ISO_8859_1).size() == 3); i++)
			Thread.sleep(50);
		assertEquals(3, Files.readAllLines(copy.toPath(), StandardCharsets.ISO_8859_1).size(), "program got the export file");
	}

	@Test
	void httpExportPostsTheFormAndSurvivesFailingTargets() throws Exception {
		Map<String, String> form = new HashMap<>();
		// A one-element array so the handler lambda sees the status the test changes later.
		int[] status = { 200 };
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Collects the posted form fields and the User-Agent header; the answer is sent in finally
		// so the client always gets a status, with no body (-1).
		server.createContext("/push", ex -> {
			try {
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII);
				for (NameValuePair p : URLEncodedUtils.parse(body, StandardCharsets.UTF_8))
					form.put(p.getName(), p.getValue());
				form.put("User-Agent", ex.getRequestHeaders().getFirst("User-Agent"));
			} finally {
				ex.sendResponseHeaders(status[0], -1);
				ex.close();
			}
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/push";
		HTTPExport export = new HTTPExport();
		try {
			set(EXPORT_PUSH_ENABLED, true);
			set(EXPORT_PUSH_INTERVAL, 0);
			set(EXPORT_PUSH_URL, url);
			export.tick(connection);
			assertEquals("STANDIN001", form.get("Cube.Serial"));
			assertEquals("Bad", form.get("Room.2.Name"));
			assertEquals("Küche", form.get("Room.3.Name"));
			assertEquals("Fensterkontakt", form.get("Device.SC00000001.Name"));
			assertTrue(form.get("User-Agent").startsWith("MAXBuddy/"), form.get("User-Agent"));

			// The panel's test button shows the status line; a 500 is returned, not thrown.
			status[0] = 500;
			// Cleared first, so the serial found afterwards proves this push sent the form again.
			form.clear();
			assertEquals(500, export.runPush(connection, url).getStatusCode());
			assertEquals("STANDIN001", form.get("Cube.Serial"));
		} finally {
			server.stop(0);
		}
		int closed;
		// A port bound and released again, so the push is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		set(EXPORT_PUSH_URL, "http://127.0.0.1:" + closed + "/push");
		// runAgent lets the refused connection escape as IOException.
		assertThrows(IOException.class, () -> export.runAgent(connection));
		export.tick(connection); // refused: logged by tick, not thrown
	}

	@Test
	void valveObserverSwitchesThePumpRoomByTheOtherRoomsValves() throws Exception {
		set(EXPORT_PUMPROOM_ROOM, 3);
		set(EXPORT_PUMPROOM_VALVE_START, 5);
		set(EXPORT_PUMPROOM_VALVE_ON, 56);
		set(EXPORT_PUMPROOM_VALVE_OFF, 10);
		ValveObserver observer = new ValveObserver();

		// With rooms 1 and 2 asked for 30 their valves open; the observer then sets room 3 to 28,
		// which the test takes as the pump room being on.
		setPoints(30.0, 30.0);
		observer.runAgent(connection);
		assertEquals(28.0, setPoint(3), "pump room on");

		// Only the pump room's own valve stays open now: that does not count.
		setPoints(5.0, 5.0);
		// With rooms 1 and 2 back at 5 the observer returns room 3 to 5, taken as off.
		observer.runAgent(connection);
		assertEquals(5.0, setPoint(3), "pump room off");
	}

	@Test
	void ethrlyObserverSwitchesRelay1WithHysteresis() throws Exception {
		// Port 0 picks a free port; the board accepts only user admin with password secret.
		RelayStandIn relay = new RelayStandIn(0, "admin", "secret");
		relay.start();
		try {
			String address = "127.0.0.1:" + relay.getPort();
			// A second, direct connection that reads the relays independently of the observer.
			ETHRLYConnection board = new ETHRLYConnection(address, "admin", "secret");
			set(EXPORT_ETHRLY_ADDRESS, address);
			set(EXPORT_ETHRLY_USERNAME, "admin");
			set(EXPORT_ETHRLY_PASSWORD, Utils.encodePW("secret"));
			set(EXPORT_ETHRLY_RELAIS_1, true);
			set(EXPORT_ETHRLY_RELAIS_1_START, 20);
			set(EXPORT_ETHRLY_RELAIS_1_STOP, 10);
			set(EXPORT_ETHRLY_RELAIS_2, false);
			ETHRLYObserver observer = new ETHRLYObserver();

			// Room 1 at 30 opens its valve above 20, while rooms 2 and 3 at 5 stay low.
			setPoints(30.0, 5.0, 5.0);
			observer.runAgent(connection);
			assertTrue(board.getRelayStates().isRelay1(), "valve above start: on");
			observer.runAgent(connection);
			assertTrue(board.getRelayStates().isRelay1(), "still on, not toggled back");

			setPoints(20.0); // valve 13: between stop and start keeps the state
			observer.runAgent(connection);
			assertTrue(board.getRelayStates().isRelay1(), "kept");

			// Room 1 at 5 brings every valve to 10 or below, so relay 1 goes off.
			setPoints(5.0);
			observer.runAgent(connection);
			assertFalse(board.getRelayStates().isRelay1(), "all at or below stop: off");
			assertFalse(board.getRelayStates().isRelay2(), "relay 2 not enabled");

			// The settings panel's connection test with a wrong password.
			assertThrows(IOException.class, () -> new ETHRLYConnection(address, "admin", "wrong").getRelayStates());
		} finally {
			relay.close();
		}
	}
}
