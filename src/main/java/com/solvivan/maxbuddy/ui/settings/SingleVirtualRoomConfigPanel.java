/*
 * Edits one virtual room's display name and the temperature sensor that feeds it, both kept in
 * Settings. The room has two keys: its index names the name key, and an ID offset by
 * Utils.VIRTUAL_BASE_ID names the sensor key and the sensor lookup. load rebuilds the sensor list
 * from the currently active providers each time it runs, and save writes both keys back.
 */
package com.solvivan.maxbuddy.ui.settings;

import com.solvivan.maxbuddy.Settings;
import com.solvivan.maxbuddy.Utils;
import com.solvivan.maxbuddy.launcher.Messages;
import com.solvivan.maxbuddy.measurements.AbstractMeasurementProvider;
import com.solvivan.maxbuddy.measurements.MeasurementProviders;
import com.solvivan.maxbuddy.measurements.TemperatureMeasurement;
import com.solvivan.maxbuddy.ui.HintTextField;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

class SingleVirtualRoomConfigPanel extends AbstractConfigurationPanel {

	private final int _virtualID;
	private final int _mappedID;

	public SingleVirtualRoomConfigPanel(IConfigParent parent, int virtualID) {
		super(parent);
		_virtualID = virtualID;
		// Example: index 2 maps to VIRTUAL_BASE_ID + 2, and the sensor setting is stored under
		// "sensor.room." followed by that sum.
		_mappedID = Utils.VIRTUAL_BASE_ID + virtualID;
		initComponents();

		// Any value that is not a measurement, including the leading null entry, renders as the
		// no-assignment text.
		cmbSensor.setRenderer(new AbstractRenderer(Messages.getString("settings.temperature-sensor")) {
			@Override
			protected String getDisplayValue(Object value) {
				if (value instanceof TemperatureMeasurement) {
					return ((TemperatureMeasurement) value).getSensorID();
				} else {
					return Messages.getString("settings.no-assignment");
				}
			}
		});
	}

	@Override
	public void load() {
		txtRoomName.setText(Settings.get("virtual.room.name." + _virtualID, ""));
		DefaultComboBoxModel mdlTempSensors = new DefaultComboBoxModel();
		// The leading null stands for "no sensor"; save stores it as the literal NONE.
		mdlTempSensors.addElement(null);
		for (AbstractMeasurementProvider provider : MeasurementProviders.getActivemeasurementProviders()) {
			for (TemperatureMeasurement sensor : provider.getSensors()) {
				mdlTempSensors.addElement(sensor);
			}
		}
		// The stored sensor for the mapped ID is preselected on the model before the model is
		// attached to the combo box.
		mdlTempSensors.setSelectedItem(
			Utils.getTempSensorForRoom(_mappedID)
		);
		cmbSensor.setModel(mdlTempSensors);
	}

	@Override
	public void save() {
		Settings.put("virtual.room.name." + _virtualID, txtRoomName.getText());
		Settings.put(
			"sensor.room." + _mappedID,
			(cmbSensor.getSelectedItem() == null) ? "NONE" : ((TemperatureMeasurement) cmbSensor.getSelectedItem()).getSensorID()
		);
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private void initComponents() {
		txtRoomName = new HintTextField(Messages.getString("settings.room-name"));
		cmbSensor = new JComboBox();

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
					.addContainerGap()
					.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(txtRoomName)
						.addComponent(cmbSensor, 0, 381, Short.MAX_VALUE)
					)
					.addContainerGap()
				)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
					.addContainerGap()
					.addComponent(txtRoomName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(cmbSensor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				)
		);
	}
	private JComboBox cmbSensor;
	private JTextField txtRoomName;
}
