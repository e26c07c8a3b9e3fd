/*
 * Edits one thermostat's temperature offset and, for radiator thermostats, its lowest and highest
 * valve positions, and turns the user's choices into cube commands. The constructor fills the
 * combo boxes with fixed steps. loadCube selects the device's current values from its state.
 * saveCube compares the selections against that same state and appends commands to the caller's
 * list: one when a valve limit or offset differs, or, for a wall-mounted thermostat, one whenever
 * an offset is picked. Wall-mounted thermostats get an extra empty offset entry that means leave
 * the offset unchanged, and their valve boxes are disabled.
 */
package com.solvivan.maxbuddy.ui.settings;

import com.solvivan.maxbuddy.launcher.Messages;

import de.eq3.max.al.core.command.ClientCommand;
import de.eq3.max.al.core.command.SetRoomConfigValveOffset;
import de.eq3.max.al.core.command.SetRoomTemperatureOffset;
import de.eq3.max.al.core.cubestate.DeviceType;
import de.eq3.max.al.core.cubestate.IDevice;
import de.eq3.max.al.core.cubestate.IRoom;
import de.eq3.max.al.core.cubestate.devices.IDeviceState;
import de.eq3.max.al.core.cubestate.devices.IHeatingThermostatDeviceState;
import de.eq3.max.al.core.cubestate.devices.IWallMountedThermostatDeviceState;

import java.awt.GridLayout;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

class SingleThermostatConfigPanel extends AbstractConfigurationPanel {

	private final IRoom _room;
	private final IDevice _device;

	public SingleThermostatConfigPanel(IConfigParent parent, IRoom room, IDevice device) {
		super(parent);
		// initComponents must run first because it creates the combo boxes that the rest of the
		// constructor configures.
		initComponents();

		_room = room;
		_device = device;

		DefaultComboBoxModel mdlOffset = new DefaultComboBoxModel();
		// Only wall-mounted thermostats get a leading null entry; saveCube treats null as "send no
		// offset", and loadCube's renderer shows it as the dont-touch text.
		if (_device.getDeviceType() == DeviceType.WallMountedThermostat) {
			mdlOffset.addElement(null);
		}
		// Fifteen steps from -3.5 to +3.5 in halves; 0.5 is exact in binary, so the sums hit +3.5
		// exactly and the <= bound includes it.
		for (double off = -3.5; off <= (+3.5); off += .5) {
			mdlOffset.addElement(off);
		}
		cmbOffset.setModel(mdlOffset);

		DefaultComboBoxModel mdlValveMin = new DefaultComboBoxModel();
		DefaultComboBoxModel mdlValveMax = new DefaultComboBoxModel();
		// Twenty-one Integer entries, 0, 5, ... 100; a loaded valve value off this 5% grid matches
		// no entry, and JComboBox then leaves the selection as it was.
		for (int valve = 0; valve <= 100; valve += 5) {
			mdlValveMin.addElement(valve);
			mdlValveMax.addElement(valve);
		}
		// Valve limits are edited only for non-wall-mounted devices; saveCube likewise sends valve
		// commands only when the state is heating thermostat state.
		cmbValveMin.setEnabled(_device.getDeviceType() != DeviceType.WallMountedThermostat);
		cmbValveMax.setEnabled(_device.getDeviceType() != DeviceType.WallMountedThermostat);
		cmbValveMin.setModel(mdlValveMin);
		cmbValveMax.setModel(mdlValveMax);

		cmbValveMin.setRenderer(new AbstractRenderer(Messages.getString("settings.valve-min")) {
			@Override
			protected String getDisplayValue(Object value) {
				// The cast relies on the model holding only the Integer entries added above.
				return ((Integer) value).intValue() + "%";
			}
		});

		cmbValveMax.setRenderer(new AbstractRenderer(Messages.getString("settings.valve-max")) {
			@Override
			protected String getDisplayValue(Object value) {
				return ((Integer) value).intValue() + "%";
			}
		});
	}

	@Override
	public void loadCube() {
		// The type of the state, not the device type, decides what is preselected; wall-mounted
		// state selects the null "leave unchanged" entry.
		IDeviceState state = _device.getState();
		if (state instanceof IHeatingThermostatDeviceState) {
			cmbOffset.setSelectedItem(((IHeatingThermostatDeviceState) state).getTemperatureOffset());
			cmbValveMin.setSelectedItem(((IHeatingThermostatDeviceState) state).getValveOffset());
			cmbValveMax.setSelectedItem(((IHeatingThermostatDeviceState) state).getMaxValve());
		} else if (state instanceof IWallMountedThermostatDeviceState) {
			cmbOffset.setSelectedItem(null);
		}

		// The renderer is installed on each load: null becomes the dont-touch text, and a number
		// uses the shared temperature format with the false flag plus " Offset".
		cmbOffset.setRenderer(new TemperaturesRenderer(_device.getName(), false) {
			@Override
			protected String getDisplayValue(Object value) {
				if (value == null) {
					return Messages.getString("settings.dont-touch");
				} else {
					return super.getDisplayValue(value) + " Offset";
				}
			}
		});
	}

	@Override
	public void saveCube(List<ClientCommand> commands) {
		// Both limits go in a single command when either differs from the state. For example,
		// state min 0 and max 100 with a new max of 80 sends (room, 80, 0, [address]); the command
		// takes max before min.
		if (_device.getState() instanceof IHeatingThermostatDeviceState) {
			IHeatingThermostatDeviceState state = (IHeatingThermostatDeviceState) _device.getState();
			if (state.getValveOffset() != ((Integer) cmbValveMin.getSelectedItem()).intValue()
				|| state.getMaxValve() != ((Integer) cmbValveMax.getSelectedItem()).intValue()) {
				commands.add(
					new SetRoomConfigValveOffset(
						_room.getId(),
						((Integer) cmbValveMax.getSelectedItem()).intValue(),
						((Integer) cmbValveMin.getSelectedItem()).intValue(),
						Arrays.asList(_device.getRadioAddress())
					)
				);
			}
		}

		// A null selection, which only the wall-mounted list contains, ends the method without an
		// offset command.
		if (cmbOffset.getSelectedItem() == null) {
			return;
		} else if (_device.getDeviceType() == DeviceType.WallMountedThermostat) {
			commands.add(new SetRoomTemperatureOffset(
				_room.getId(), (Double) cmbOffset.getSelectedItem(),
				Arrays.asList(_device.getRadioAddress())
			));
		} else if (((Double) cmbOffset.getSelectedItem()).doubleValue() != ((IHeatingThermostatDeviceState) _device.getState()).getTemperatureOffset()) {
			commands.add(new SetRoomTemperatureOffset(
				_room.getId(), (Double) cmbOffset.getSelectedItem(),
				Arrays.asList(_device.getRadioAddress())
			));
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void initComponents() {
		cmbOffset = new JComboBox();
		jPanel1 = new JPanel();
		cmbValveMin = new JComboBox();
		cmbValveMax = new JComboBox();

		// One row and two columns with a 10-pixel gap: the minimum box on the left, the maximum on
		// the right.
		jPanel1.setLayout(new GridLayout(1, 2, 10, 0));

		jPanel1.add(cmbValveMin);
		jPanel1.add(cmbValveMax);

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(cmbOffset, 0, 526, Short.MAX_VALUE)
				.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
					.addGap(5, 5, 5)
					.addComponent(cmbOffset, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addGap(5, 5, 5)
				)
		);
	}
	private JComboBox cmbOffset;
	private JComboBox cmbValveMax;
	private JComboBox cmbValveMin;
	private JPanel jPanel1;
}
