/*
 * Starts a CubeStandIn with the two rooms in HOUSE, connects to it, builds RealRoomPanel for each
 * room, and checks their labels and the badges gathered by the builder's NotificationController.
 * The cube and connection are shared by the class: opened once before all tests and closed after.
 */
package com.solvivan.maxbuddy.ui.room;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvivan.maxbuddy.ConnectionUtil;
import com.solvivan.maxbuddy.TestSupport;
import com.solvivan.maxbuddy.Utils;
import com.solvivan.maxbuddy.connection.BuddyConnection;
import com.solvivan.maxbuddy.ui.MainWindowBuilder;
import com.solvivan.maxbuddy.ui.notifications.NotificationBadge;

import java.awt.EventQueue;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.CubeStandIn;

class RealRoomPanelTest {

	/**
	 * One entry per line: room Bad has a wall thermostat, two valves (one with a low battery, one
	 * with a radio error) and an open window contact; room Flur has one valve with no temperature.
	 */
	static final String HOUSE = """
			cube serial=T1 firmware=1
			room id=1 name=Bad mode=Permanently setPoint=22.0
			room id=2 name=Flur mode=Permanently setPoint=20.0
			device address=1 serial=W1 name=Wand type=WallMountedThermostat room=1 temperature=21.5
			device address=2 serial=H1 name=Heizkörper type=HeatingThermostat room=1 temperature=21.0 batteryLow=true
			device address=3 serial=H2 name=Handtuch type=HeatingThermostat room=1 temperature=19.0 radioError=true
			device address=4 serial=S1 name=Fenster type=ShutterContact room=1 windowOpen=true
			device address=5 serial=H3 name=Heizung type=HeatingThermostat room=2
			""";

	static CubeStandIn cube;
	static BuddyConnection connection;

	@BeforeAll
	static void start() throws Exception {
		TestSupport.init();
		// lines() splits the text block into one entry per line.
		cube = new CubeStandIn(HOUSE.lines().toList(), 0);
		cube.start();
		connection = ConnectionUtil.connectCube("127.0.0.1", cube.getPort());
	}

	@AfterAll
	static void stop() throws Exception {
		// The connection is closed before the cube it talks to.
		connection.close();
		cube.close();
	}

	@Test
	void panelsShowTheRoomsAndEmitBadges() throws Exception {
		MainWindowBuilder main = new MainWindowBuilder(connection);
		RealRoomPanel bad = new RealRoomPanel(main, 1), flur = new RealRoomPanel(main, 2);
		EventQueue.invokeAndWait(() -> {
			for (RealRoomPanel p : new RealRoomPanel[] { bad, flur }) {
				// buildPanel comes before refresh; both run on the event thread, as Swing
				// components need.
				p.buildPanel();
				p.refresh();
			}
			bad.refresh(); // a second refresh emits no badge twice
		});

		// Wall thermostat measures; valves 25% and 75% for 1 and 3 degrees below the set point
		assertEquals(t(21.5), bad._lblCurrentTemp.getText());
		// The 50% matches the mean of the 25% and 75% valves: 21.0 is 1 degree and 19.0 is 3
		// degrees below 22.0.
		assertEquals("Ziel: " + t(22.0) + " | Ventile 50% geöffnet", bad._lblHeader.getText());
		assertEquals("Fenster offen!", bad._lblFooter.getText());
		// No temperature reported: the set point is the large text
		assertEquals(t(20.0), flur._lblCurrentTemp.getText());
		// With a single valve the header uses the singular wording.
		assertEquals("Ventil 100% geöffnet", flur._lblHeader.getText());
		assertEquals("Automatik deaktiviert", flur._lblFooter.getText());

		// The set drops duplicates, so the size check below is what catches a badge emitted twice.
		Set<String> badges = main.getNotificationController().getBadges().stream().map(NotificationBadge::getMessage).collect(Collectors.toSet());
		// Battery and radio badges name room and device; the window badge names only the device.
		assertEquals(Set.of("Batterie schwach: Bad, Heizkörper", "Funkfehler: Bad, Handtuch", "Fenster offen: Fenster"), badges);
		assertEquals(3, main.getNotificationController().getBadges().size());
	}

	private static String t(double temperature) {
		// Formats with Utils.TF so the expected text follows the same number format as the panels.
		return Utils.TF.format(temperature) + "°C";
	}
}
