/*
 * Builds the per-room settings page once, at construction, from the rooms in the connection's last
 * known state. Each room panel is registered through addSubPanel, stacked vertically with 10 pixel
 * gaps, and the stack is wrapped for scrolling; rooms added later to the cube do not appear until
 * the panel is built again.
 */
package com.solvivan.maxbuddy.ui.settings;

import de.eq3.max.al.core.cubestate.IRoom;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import org.jdesktop.swingx.JXTitledPanel;
import org.jdesktop.swingx.VerticalLayout;

/**
 * One SingleRoomConfigPanel per room, each under a titled panel with the room's name, inside a
 * scroll pane.
 */
@SuppressWarnings("serial")
public class AllRoomsConfigPanel extends AbstractConfigurationPanel {

	public AllRoomsConfigPanel(IConfigParent parent) {
		super(parent);
		initComponents();
	}

	private void initComponents() {
		JPanel roomsConfigWrapper = new JPanel(new VerticalLayout(10));
		roomsConfigWrapper.setBorder(new EmptyBorder(10, 10, 10, 10));

		// Built once from the connection's last known state.
		for (IRoom room : _parent.getConnection().getLastState().getRooms()) {
			SingleRoomConfigPanel roomConfig = new SingleRoomConfigPanel(_parent, room);
			addSubPanel(roomConfig);
			roomsConfigWrapper.add(new JXTitledPanel(room.getName(), roomConfig));
		}

		// The FlowLayout wrapper lays the stack out at its preferred width instead of stretching
		// it across the scroll pane's viewport.
		JPanel wrapper = new JPanel(new FlowLayout());
		wrapper.add(roomsConfigWrapper);

		JScrollPane scrl = new JScrollPane(wrapper);
		scrl.setBorder(new EmptyBorder(5, 5, 5, 5));
		// Scroll steps in pixels: 30 per block step and 10 per unit step.
		scrl.getVerticalScrollBar().setBlockIncrement(30);
		scrl.getVerticalScrollBar().setUnitIncrement(10);
		setLayout(new BorderLayout());
		add(scrl);
	}
}
