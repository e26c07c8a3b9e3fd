/*
 * Loads the cube's rooms into AllRoomsConfigPanel and saves twice: once untouched, and once after
 * the comfort combo box of the first SingleRoomConfigPanel found is changed. It checks the
 * commands collected, then executes the command and reads it back from the state. The anonymous
 * IConfigParent hands over TestSupport's connection and ignores refresh requests.
 */
package com.solvivan.maxbuddy.ui.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvivan.maxbuddy.TestSupport;
import com.solvivan.maxbuddy.connection.BuddyConnection;

import de.eq3.max.al.core.command.ClientCommand;
import de.eq3.max.al.core.command.SetRoomComfortTemperature;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

class AllRoomsConfigPanelTest extends TestSupport {

	/** The "Räume" tab: unchanged rooms give no command, a changed comfort temperature gives its own. */
	@Test
	void changedComfortTemperatureIsSentToTheCube() throws Exception {
		IConfigParent parent = new IConfigParent() {
			public void requestRefresh() {
			}

			public BuddyConnection getConnection() {
				return connection;
			}
		};
		List<ClientCommand> unchanged = new ArrayList<>();
		List<ClientCommand> changed = new ArrayList<>();
		// All Swing work runs on the event thread; the lists are read only after invokeAndWait
		// returns.
		EventQueue.invokeAndWait(() -> {
			AllRoomsConfigPanel rooms = new AllRoomsConfigPanel(parent);
			// loadCube fills the fields, giving saveCube the values to compare against, so the
			// untouched save yields no command.
			rooms.loadCube();
			rooms.saveCube(unchanged);
			// On a non-editable JComboBox, setSelectedItem changes the selection only if an equal
			// item is in its list, so 23.5 must be one of the offered values.
			comfortBox(firstRoomPanel(rooms)).setSelectedItem(23.5);
			rooms.saveCube(changed);
		});
		assertEquals(List.of(), unchanged);
		assertEquals(1, changed.size());
		SetRoomComfortTemperature cmd = (SetRoomComfortTemperature) changed.get(0);
		assertEquals(1, cmd.getRoomId());
		assertEquals(23.5, cmd.getTemperature());

		connection.execute(cmd);
		// Read straight after execute, so the check relies on the state being updated when execute
		// returns.
		assertEquals(23.5, connection.getLastState().getRooms().get(0).getComfortTemperature());
	}

	private static SingleRoomConfigPanel firstRoomPanel(Container c) {
		// Depth-first in component order; returns null when no room panel lies anywhere below.
		for (Component child : c.getComponents()) {
			if (child instanceof SingleRoomConfigPanel)
				return (SingleRoomConfigPanel) child;
			if (child instanceof Container) {
				SingleRoomConfigPanel found = firstRoomPanel((Container) child);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static JComboBox<?> comfortBox(SingleRoomConfigPanel panel) {
		try {
			// Reads the private field by name, so renaming cmbComfort breaks this lookup; a
			// failure becomes an AssertionError that fails the test.
			Field f = SingleRoomConfigPanel.class.getDeclaredField("cmbComfort");
			f.setAccessible(true);
			return (JComboBox<?>) f.get(panel);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
