/*
 * Tests ConnectionUtil.connectCube and CubeSearch against a CubeStandIn serving stubs/house.txt:
 * the search finds it, the connection delivers rooms whose thermostats carry the advanced states,
 * a closed port throws IOException, and a lost cube leaves the last state in place until the
 * connection returns by itself. The class shares one cube, started before all tests and closed
 * after them.
 */
package com.solvivan.maxbuddy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvivan.maxbuddy.connection.AdvancedHeatingDeviceState;
import com.solvivan.maxbuddy.connection.AdvancedWallThermostatDeviceState;
import com.solvivan.maxbuddy.connection.BuddyConnection;
import com.solvivan.maxbuddy.connection.CubeInfo;
import com.solvivan.maxbuddy.connection.CubeSearch;

import de.eq3.max.al.core.cubestate.DeviceType;
import de.eq3.max.al.core.cubestate.IDevice;
import de.eq3.max.al.core.cubestate.IMaxCubeState;
import de.eq3.max.al.core.cubestate.IRoom;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.CubeStandIn;

class ConnectionUtilTest {

	static CubeStandIn cube;

	@BeforeAll
	static void start() throws Exception {
		cube = TestSupport.startCube();
	}

	@AfterAll
	static void stop() throws IOException {
		cube.close();
	}

	@Test
	void connectBringsTheCubeState() throws Exception {
		List<CubeInfo> found = CubeSearch.listCubes(1000);
		assertEquals(1, found.size());
		assertEquals("127.0.0.1", found.get(0).getHost());
		// Expected as 62910 although the cube listens on a free port, because CubeSearch fills in
		// LoginWindowBuilder.DEFAULT_PORT instead of the real port.
		assertEquals(62910, found.get(0).getPort());

		BuddyConnection c = ConnectionUtil.connectCube("127.0.0.1", cube.getPort());
		try {
			IMaxCubeState s = c.getLastState();
			assertEquals(List.of("Wohnzimmer", "Bad", "Küche"), s.getRooms().stream().map(IRoom::getName).toList());
			for (IRoom r : s.getRooms())
				for (IDevice d : r.getDevices())
					if (d.getDeviceType() == DeviceType.HeatingThermostat)
						assertInstanceOf(AdvancedHeatingDeviceState.class, d.getState());
			IRoom bad = Utils.getRoom(2, s);
			assertEquals(21.5, ((AdvancedWallThermostatDeviceState) bad.getDevices().get(0).getState()).getTemperature());
			AdvancedHeatingDeviceState towel = (AdvancedHeatingDeviceState) bad.getDevices().get(1).getState();
			assertEquals(21.0, towel.getMeasuredTemperature());
			assertEquals(25, towel.getValvePosition()); // 1 degree below the permanent 22

			// honor.offset: Wohnzimmer's thermostats report 19.5 and 20.0, the second with offset -0.5
			IRoom wohnzimmer = Utils.getRoom(1, s);
			// The expected values are averages of the two readings: honoured, 19.5 and 20.0 − 0.5
			// give 19.5; ignored, (19.5 + 20.0) / 2 gives 19.75.
			Settings.putBoolean(Settings.HONOR_OFFSET, true);
			assertEquals(19.5, Utils.getTemperatureSensorForRoom(wohnzimmer).getTemperature());
			Settings.putBoolean(Settings.HONOR_OFFSET, false);
			assertEquals(19.75, Utils.getTemperatureSensorForRoom(wohnzimmer).getTemperature());
		} finally {
			// Puts honor offset back to its default of true so later tests see the usual setting.
			Settings.putBoolean(Settings.HONOR_OFFSET, true);
			c.close();
		}
	}

	@Test
	void unreachableCubeThrows() throws Exception {
		// Binds a free port and releases it again, so nothing listens there when connectCube tries
		// it.
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		assertThrows(IOException.class, () -> ConnectionUtil.connectCube("127.0.0.1", port));
	}

	@Test
	void lostConnectionKeepsTheLastStateAndComesBack() throws Exception {
		// A one second refresh lets the connection notice the loss and retry well within the await
		// loops.
		Settings.putInt(Settings.CONNECTION_REFRESH, 1);
		int port = cube.getPort();
		BuddyConnection c = ConnectionUtil.connectCube("127.0.0.1", port);
		try {
			cube.close();
			await(() -> c.isLastConnectOlderThan(2, TimeUnit.SECONDS));
			IMaxCubeState last = c.getLastState();
			assertEquals(3, last.getRooms().size());
			// Longer than one refresh period: failing retries must neither replace nor clear the
			// last state.
			Thread.sleep(1500);
			assertSame(last, c.getLastState());
			assertFalse(c.isConnected());

			// A new CubeStandIn on the same port lets the periodic retry reconnect without any
			// call from the test.
			cube = new CubeStandIn(Files.readAllLines(Path.of("stubs/house.txt")), port);
			cube.start();
			await(() -> !c.isLastConnectOlderThan(2, TimeUnit.SECONDS));
			assertTrue(c.isConnected());
		} finally {
			// Restores the 30 second refresh that the connection also uses when the key is unset.
			Settings.putInt(Settings.CONNECTION_REFRESH, 30);
			c.close();
		}
	}

	/**
	 * Polls every 100 ms for up to 10 s, then asserts the condition once more so that a timeout
	 * fails the test.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end;)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}
}
