/*
 * Builds a scrollable page with one titled section per room, each holding a
 * SingleThermostatConfigPanel for every heating thermostat in the connection's last known state.
 * Rooms without such a device get no section. Each thermostat panel is registered through
 * addSubPanel. The room and device lists are read once, at construction.
 */
package com.solvivan.maxbuddy.ui.settings;

import de.eq3.max.al.core.cubestate.DeviceType;
import de.eq3.max.al.core.cubestate.IDevice;
import de.eq3.max.al.core.cubestate.IRoom;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import org.jdesktop.swingx.JXTitledPanel;
import org.jdesktop.swingx.VerticalLayout;

class ThermostatsConfigPanel extends AbstractConfigurationPanel {

	public ThermostatsConfigPanel(IConfigParent parent) {
		super(parent);
		initComponents();
	}

	@SuppressWarnings("unchecked")
	private void initComponents() {
		JPanel thermostatsConfigWrapper = new JPanel(new VerticalLayout(10));
		thermostatsConfigWrapper.setBorder(new EmptyBorder(10, 10, 10, 10));

		for (IRoom room : _parent.getConnection().getLastState().getRooms()) {
			JPanel roomPanel = new JPanel(new VerticalLayout(10));
			roomPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
			for (IDevice d : room.getDevices()) {
				// Only HeatingThermostat devices are listed, so wall-mounted thermostats get no
				// panel on this page.
				if (d.getDeviceType() == DeviceType.HeatingThermostat) {
					SingleThermostatConfigPanel thermConfig = new SingleThermostatConfigPanel(_parent, room, d);
					addSubPanel(thermConfig);
					roomPanel.add(thermConfig);
				}
			}
			if (roomPanel.getComponentCount() > 0) {
				JXTitledPanel titledPane = new JXTitledPanel(room.getName(), roomPanel);
				thermostatsConfigWrapper.add(titledPane);
			}
		}

		// FlowLayout keeps the column of rooms at its preferred width, centred, instead of
		// stretching it across the scroll pane.
		JPanel wrapper = new JPanel(new FlowLayout());
		wrapper.add(thermostatsConfigWrapper);

		JScrollPane scrl = new JScrollPane(wrapper);
		scrl.setBorder(new EmptyBorder(5, 5, 5, 5));
		// Scroll steps in pixels: 10 per arrow step and 30 per page step.
		scrl.getVerticalScrollBar().setBlockIncrement(30);
		scrl.getVerticalScrollBar().setUnitIncrement(10);
		setLayout(new BorderLayout());
		add(scrl);
	}
}
