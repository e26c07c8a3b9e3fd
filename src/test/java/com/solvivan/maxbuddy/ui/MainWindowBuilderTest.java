/*
 * Drives MainWindowBuilder.changeRoomTemp with each kind of Order, then polls the connection's
 * last state until the room shows the expected mode, set point or stop date. It also checks that a
 * NotificationController can be started again after it was stopped. Each order gets a fresh
 * builder and is issued on the Swing event thread, while the shared connection comes from
 * TestSupport.
 */
package com.solvivan.maxbuddy.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvivan.maxbuddy.TestSupport;
import com.solvivan.maxbuddy.Utils;
import com.solvivan.maxbuddy.connection.Order;
import com.solvivan.maxbuddy.ui.notifications.NotificationController;

import de.eq3.max.al.core.cubestate.IRoom;
import de.eq3.max.al.core.cubestate.RoomControlMode;

import java.awt.EventQueue;
import java.util.Date;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

class MainWindowBuilderTest extends TestSupport {

	/** Each kind of order on the room Bad (comfort 22, eco 18) reaches the cube. */
	@Test
	void changeRoomTempSendsEachOrder() throws Exception {
		// Two hours ahead (7,200,000 ms), so the stop date lies in the future; the predicate
		// compares it with equals, so it must come back to the millisecond.
		Date until = new Date(System.currentTimeMillis() + 7200000);
		order(new Order(19.5), r -> r.getControlMode() == RoomControlMode.Permanently && r.getSetPointTemperature() == 19.5);
		// The assertions expect these extreme values to come back as the room's comfort (22.0) and
		// eco (18.0) temperatures rather than as literal set points.
		order(new Order(Double.MAX_VALUE), r -> r.getControlMode() == RoomControlMode.Permanently && r.getSetPointTemperature() == 22.0);
		order(new Order(Double.MIN_VALUE), r -> r.getControlMode() == RoomControlMode.Permanently && r.getSetPointTemperature() == 18.0);
		order(new Order(23.0, until), r -> r.getControlMode() == RoomControlMode.Temporary && r.getSetPointTemperature() == 23.0 && until.equals(r.getTemporaryModeStopDate()));
		order(new Order(), r -> r.getControlMode() == RoomControlMode.Auto && r.getTemporaryModeStopDate() == null);
		// A temperature with a null stop date is expected to give Auto mode with that set point,
		// not Temporary mode.
		order(new Order(24.0, null), r -> r.getControlMode() == RoomControlMode.Auto && r.getSetPointTemperature() == 24.0);
	}

	/** The badge rotation, stopped when the window closes, runs again once started. */
	@Test
	void notificationRotationResumesAfterStop() {
		NotificationController rotation = new NotificationController();
		rotation.start();
		rotation.stop();
		rotation.start();
		assertTrue(rotation.isRunning());
		// Stopping again leaves no rotation running into later tests.
		rotation.stop();
	}

	/** A builder per order, since a builder holds its queue 3 s after each command for its badge. */
	private static void order(Order order, Predicate<IRoom> shown) throws Exception {
		MainWindowBuilder main = new MainWindowBuilder(connection);
		// invokeAndWait only waits for changeRoomTemp to return on the event thread, so the
		// resulting state change is polled for below.
		EventQueue.invokeAndWait(() -> main.changeRoomTemp(bad(), order));
		// Checks every 100 ms for up to 10 s and stops early once the predicate holds; the
		// assertion after the loop re-tests so a timeout fails with the order's text as message.
		for (long end = System.currentTimeMillis() + 10000; !shown.test(bad()) && System.currentTimeMillis() < end;)
			Thread.sleep(100);
		assertTrue(shown.test(bad()), order.toString());
	}

	/**
	 * Reads the last state on each call, so every check sees the newest state.
	 */
	private static IRoom bad() {
		return Utils.getRoom(2, connection.getLastState());
	}
}
