/*
 * Shows and edits the configuration of one room: its comfort, eco, maximum and window-open
 * temperatures, boost duration and valve position, decalcification day and hour, whether its wall
 * thermostat displays the actual temperature, and which temperature sensor is assigned to it. The
 * constructor fills each combo box with a model and a renderer and adds nested thermostat panels
 * for the room's devices. loadCube copies the room's current values into the combos, and saveCube
 * turns every selection that differs from the room into a command appended to the caller's list.
 * load and save handle only the sensor choice, which goes to Settings instead of into a command.
 * Each of these four methods calls the superclass version first.
 */
package com.solvivan.maxbuddy.ui.settings;

import com.solvivan.maxbuddy.Settings;
import com.solvivan.maxbuddy.Utils;
import com.solvivan.maxbuddy.launcher.Messages;
import com.solvivan.maxbuddy.measurements.AbstractMeasurementProvider;
import com.solvivan.maxbuddy.measurements.InvisibleSensor;
import com.solvivan.maxbuddy.measurements.MeasurementProviders;
import com.solvivan.maxbuddy.measurements.TemperatureMeasurement;

import de.eq3.max.al.core.command.ClientCommand;
import de.eq3.max.al.core.command.SetDeviceDisplaySetPointActual;
import de.eq3.max.al.core.command.SetRoomComfortTemperature;
import de.eq3.max.al.core.command.SetRoomConfigBoost;
import de.eq3.max.al.core.command.SetRoomConfigDecalcification;
import de.eq3.max.al.core.command.SetRoomEcoTemperature;
import de.eq3.max.al.core.command.SetRoomMaximumTemperature;
import de.eq3.max.al.core.command.SetRoomWindowOpenTemperature;
import de.eq3.max.al.core.cubestate.DayOfWeek;
import de.eq3.max.al.core.cubestate.DeviceType;
import de.eq3.max.al.core.cubestate.IDevice;
import de.eq3.max.al.core.cubestate.IRoom;
import de.eq3.max.al.core.cubestate.devices.IWallMountedThermostatDeviceState;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import org.jdesktop.swingx.JXTitledSeparator;

/**
 * Settings panel for a single room; every cube read and write goes through the room object given
 * to the constructor.
 */
class SingleRoomConfigPanel extends AbstractConfigurationPanel {
	/**
	 * Room whose values loadCube reads and saveCube compares against; its id keys every command
	 * and the sensor setting.
	 */
	private final IRoom _room;
	/**
	 * The eight value combos below are the ones whose heights initComponents links; cmbSensor and
	 * cmbWallThermostat are sized separately.
	 */
	private JComboBox cmbBoostValvePos;
    private JComboBox cmbComfort;
    private JComboBox cmbDecalcDay;
    private JComboBox cmbDecalcTime;
    private JComboBox cmbDuration;
    private JComboBox cmbEco;
    private JComboBox cmbMax;
    private JComboBox cmbSensor;
    private JComboBox cmbWallThermostat;
    private JComboBox cmbWindowOpen;
    private JXTitledSeparator jXTitledSeparator1;
    private JXTitledSeparator jXTitledSeparator2;
    private JXTitledSeparator jXTitledSeparator3;
    private JXTitledSeparator jXTitledSeparator4;
    private JXTitledSeparator jXTitledSeparator5;
    private JXTitledSeparator jXTitledSeparator6;
    /**
     * Holds the nested thermostat panels in a single column, one row per panel.
     */
    private JPanel pnlThermostats;

    /**
     * initComponents must run first because it creates every field used below; the placeholder
     * titles and models it sets are then replaced here.
     */
    public SingleRoomConfigPanel(IConfigParent parent, IRoom room) {
    	super(parent);
    	_room = room;
    	initComponents();
    	
    	jXTitledSeparator1.setTitle(Messages.getString("settings.temperatures"));
    	jXTitledSeparator2.setTitle(Messages.getString("settings.boost"));
    	jXTitledSeparator3.setTitle(Messages.getString("settings.decalc"));
    	jXTitledSeparator4.setTitle(Messages.getString("settings.temperature-sensor"));
    	jXTitledSeparator5.setTitle(Messages.getString("settings.wall-thermostat"));
    	jXTitledSeparator6.setTitle(Messages.getString("settings.thermostat-settings"));
    	
    	// Boost durations on offer; with the DurationRenderer these are the only durations a user
    	// can pick.
    	final int[] DURATION_VALUES = new int[] {0, 5, 10, 15, 20, 25, 30, 60};
    	
    	// The four temperature combos each get their own model instance, so a selection in one
    	// combo does not move the others.
    	cmbComfort.setModel(new TemperaturesModel());
    	cmbComfort.setRenderer(new TemperaturesRenderer(Messages.getString("settings.comfort-temperature")));
    	
    	cmbEco.setModel(new TemperaturesModel());
    	cmbEco.setRenderer(new TemperaturesRenderer(Messages.getString("settings.eco-temperature")));
    	
    	cmbMax.setModel(new TemperaturesModel());
    	cmbMax.setRenderer(new TemperaturesRenderer(Messages.getString("settings.max-temperature")));
    	
    	cmbWindowOpen.setModel(new TemperaturesModel());
    	cmbWindowOpen.setRenderer(new TemperaturesRenderer(Messages.getString("settings.window-open-temperature")));
    	
    	// Stores the integer DayOfWeek.getValue() rather than the enum, so that loadCube and
    	// saveCube can compare entries directly with the room's day value.
    	DefaultComboBoxModel mdlDayOfWeekday = new DefaultComboBoxModel();
    	for(DayOfWeek d : DayOfWeek.values()) {
    		mdlDayOfWeekday.addElement(d.getValue());
    	}
    	cmbDecalcDay.setModel(mdlDayOfWeekday);
    	cmbDecalcDay.setRenderer(new AbstractRenderer(Messages.getString("settings.decalc-day")) {

			@Override
			protected String getDisplayValue(Object value) {
				// Converts the stored integer back to a DayOfWeek and shows that day's full name
				// in the default locale.
				Calendar c = DayOfWeek.fromValue((Integer)value).getCalendar();
				return c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
			}
    		
    	});
    	
    	// Hours 0 to 23; the renderer shows each one as a whole-hour time in the locale's short
    	// format, e.g. 14 becomes 14:00 or 2:00 PM.
    	DefaultComboBoxModel mdlHourOfDay = new DefaultComboBoxModel();
    	for(int i = 0; i < 24; i++) {
    		mdlHourOfDay.addElement(i);
    	}
    	cmbDecalcTime.setModel(mdlHourOfDay);
    	cmbDecalcTime.setRenderer(new AbstractRenderer(Messages.getString("settings.decalc-time")) {
    		// One format and one Calendar are reused for every cell; each call sets the hour and
    		// zeroes the minute before formatting, so no earlier value leaks into the result.
    		final DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);
    		final Calendar c = Calendar.getInstance();
    		@Override
			protected String getDisplayValue(Object value) {
				int i = (Integer) value;
				c.set(Calendar.HOUR_OF_DAY, i);
				c.set(Calendar.MINUTE, 0);
				return format.format(c.getTime());
    		}
		});
    	
    	// Each duration is boxed as an Integer, so saveCube's Integer casts and loadCube's equals
    	// checks match these entries.
    	DefaultComboBoxModel mdlBoostDuration = new DefaultComboBoxModel();
    	for(int i : DURATION_VALUES) {
    		mdlBoostDuration.addElement(i);
    	}
    	cmbDuration.setModel(mdlBoostDuration);
    	cmbDuration.setRenderer(new DurationRenderer(Messages.getString("settings.boost-duration")));
    	
    	// Eleven entries from 0 to 100 in steps of 10; for example 40 is shown as "40%".
    	DefaultComboBoxModel mdlBoostValvePos = new DefaultComboBoxModel();
    	for(int i = 0; i <= 100; i += 10) {
    		mdlBoostValvePos.addElement(i);
    	}
    	cmbBoostValvePos.setModel(mdlBoostValvePos);
    	cmbBoostValvePos.setRenderer(new AbstractRenderer(Messages.getString("settings.boost-angle")) {
			@Override
			protected String getDisplayValue(Object value) {
				int i = (Integer) value;
				return i + "%";
			}
		});
    	
    	// No model is set here because load() builds the sensor list. A null entry means no
    	// assignment. Any value that is not a TemperatureMeasurement, such as the placeholder
    	// strings from initComponents before load() runs, is shown with an "S:" prefix.
    	cmbSensor.setRenderer(new AbstractRenderer(Messages.getString("settings.temperature-sensor")) {
			@Override
			protected String getDisplayValue(Object value) {
				if(value == null) return Messages.getString("settings.no-assignment");
				if(value instanceof TemperatureMeasurement) {
					TemperatureMeasurement sensor = (TemperatureMeasurement) value;
					return sensor.getSensorID();
				} else
					return "S:" + value.toString();
			}
		});
    	
    	// Yes/no choice held as Boolean objects, so saveCube can compare the selection with the
    	// device state using equals.
    	DefaultComboBoxModel mdlYesNo = new DefaultComboBoxModel(new Object[] { Boolean.TRUE, Boolean.FALSE });
    	cmbWallThermostat.setModel(mdlYesNo);
    	// Disabled until a wall thermostat is found below, so rooms without one cannot change this
    	// setting.
    	cmbWallThermostat.setEnabled(false);
    	cmbWallThermostat.setRenderer(new AbstractRenderer(Messages.getString("settings.display-as-is")) {
			@Override
			protected String getDisplayValue(Object value) {
				return Boolean.TRUE.equals(value) ? Messages.getString("settings.yes") : Messages.getString("settings.no");
			}
		});
    	
    	// If the room has a wall thermostat, only that device gets a nested panel; otherwise each
    	// HeatingThermostat in the room gets one, loaded immediately with loadCube. Each nested
    	// panel is registered through addSubPanel as well as added to the visible column.
    	IDevice wallThermostat = Utils.getWallThermostat(room);
    	if(wallThermostat != null) {
    		cmbWallThermostat.setEnabled(true);
    		SingleThermostatConfigPanel thermConfig = new SingleThermostatConfigPanel(_parent, room, wallThermostat);
    		addSubPanel(thermConfig);
    		pnlThermostats.add(thermConfig);
    	} else {
    		for(IDevice d : room.getDevices()) {
    			// Devices of any other type are skipped, so a room with no heating thermostats
    			// ends up with an empty column.
    			if(d.getDeviceType() != DeviceType.HeatingThermostat) continue;
    			SingleThermostatConfigPanel t = new SingleThermostatConfigPanel(_parent, room, d);
    			t.loadCube();
    			
        		addSubPanel(t);
        		pnlThermostats.add(t);
    		}
        }
  
    }

	/**
	 * Puts the room's current values into the combos. A non-editable JComboBox changes its
	 * selection only when the value equals one of its entries, so a room value that is not in a
	 * model leaves the earlier selection in place. For example, a boost duration of 45 is not in
	 * the list, so the earlier choice stays selected.
	 */
	public void loadCube() {
		super.loadCube();
		
		cmbComfort.setSelectedItem(_room.getComfortTemperature());
		cmbEco.setSelectedItem(_room.getEcoTemperature());
		cmbMax.setSelectedItem(_room.getMaximumTemperature());
		cmbWindowOpen.setSelectedItem(_room.getWindowOpenTemperature());
		
		// Passes the day's integer value, to match the integers stored in the day model.
		cmbDecalcDay.setSelectedItem(_room.getDecalcificationDay().getValue());
		cmbDecalcTime.setSelectedItem(_room.getDecalcificationHour());
		cmbDuration.setSelectedItem(_room.getBoostDuration());
		cmbBoostValvePos.setSelectedItem(_room.getBoostValveAngle());
		
		// The wall thermostat is looked up again rather than cached, and its state is cast to the
		// wall-thermostat state type to read the display flag.
		IDevice wallThermostat = Utils.getWallThermostat(_room);
		if(wallThermostat != null) {
			cmbWallThermostat.setSelectedItem(((IWallMountedThermostatDeviceState)wallThermostat.getState()).isDisplayActualTemperature());
		}
	}

	/**
	 * Rebuilds the sensor list on every call from the currently active measurement providers, with
	 * a leading null entry for "no assignment".
	 */
	public void load() {
		super.load();
		
		DefaultComboBoxModel mdlTempSensors = new DefaultComboBoxModel();
		// Adding the first element to a DefaultComboBoxModel with no selection selects it, so the
		// list starts with null selected.
		mdlTempSensors.addElement(null);
		for(AbstractMeasurementProvider provider : MeasurementProviders.getActivemeasurementProviders()) {
			for(TemperatureMeasurement sensor : provider.getSensors()) {
				mdlTempSensors.addElement(sensor);
			}
		}
		// An InvisibleSensor is never selected, so in that case the selection stays on the null
		// entry and the combo shows "no assignment".
		TemperatureMeasurement sensor = Utils.getTemperatureSensorForRoom(_room);
		if(!(sensor instanceof InvisibleSensor)) {
			mdlTempSensors.setSelectedItem(sensor);
		}
		// The model is installed only after its selection is set, so the combo opens showing the
		// room's sensor.
		cmbSensor.setModel(mdlTempSensors);
	}
	
	/**
	 * Stores the sensor choice under "sensor.room." followed by the room id; no selection is saved
	 * as "NONE", otherwise the sensor's id is saved.
	 */
	public void save() {
		super.save();
		
		Settings.put("sensor.room." + _room.getId(), cmbSensor.getSelectedItem() == null ? "NONE" : ((TemperatureMeasurement)cmbSensor.getSelectedItem()).getSensorID());
	}
	
	/**
	 * Appends commands only for values that differ from the room, so an unchanged panel adds
	 * nothing beyond what the superclass adds. The temperature selections are cast to Double,
	 * which relies on TemperaturesModel holding Double entries.
	 */
	public void saveCube(List<ClientCommand> commands) {
		super.saveCube(commands);
		
		// Exact double comparison: selecting 21.0 when the room holds 21.0 sends nothing, while
		// 21.5 sends one SetRoomComfortTemperature.
		if(((Double)cmbComfort.getSelectedItem()).doubleValue() != _room.getComfortTemperature()) 
			commands.add(new SetRoomComfortTemperature(_room.getId(), (Double)cmbComfort.getSelectedItem()));
		if(((Double)cmbEco.getSelectedItem()).doubleValue() != _room.getEcoTemperature()) 
			commands.add(new SetRoomEcoTemperature(_room.getId(), (Double)cmbEco.getSelectedItem()));
		if(((Double)cmbMax.getSelectedItem()).doubleValue() != _room.getMaximumTemperature()) 
			commands.add(new SetRoomMaximumTemperature(_room.getId(), (Double)cmbMax.getSelectedItem()));
		if(((Double)cmbWindowOpen.getSelectedItem()).doubleValue() != _room.getWindowOpenTemperature()) 
			commands.add(new SetRoomWindowOpenTemperature(_room.getId(), (Double)cmbWindowOpen.getSelectedItem()));
		
		// Day and hour go together in one command, so changing either one sends both, e.g. moving
		// only the hour from 12 to 14 still resends the current day.
		if(((Integer)cmbDecalcDay.getSelectedItem()).intValue() != _room.getDecalcificationDay().getValue() ||
		   ((Integer)cmbDecalcTime.getSelectedItem()).intValue() != _room.getDecalcificationHour()) 
			commands.add(new SetRoomConfigDecalcification(_room.getId(), DayOfWeek.fromValue((Integer)cmbDecalcDay.getSelectedItem()), (Integer)cmbDecalcTime.getSelectedItem()));

		// The boost command carries duration first and valve position second, which is the reverse
		// of the order in this comparison; a change to either field sends both.
		if(((Integer)cmbBoostValvePos.getSelectedItem()).intValue() != _room.getBoostValveAngle() ||
		   ((Integer)cmbDuration.getSelectedItem()).intValue()      != _room.getBoostDuration())
			commands.add(new SetRoomConfigBoost(_room.getId(), (Integer)cmbDuration.getSelectedItem(), (Integer)cmbBoostValvePos.getSelectedItem()));
		
		// Only checked when the room has a wall thermostat, which matches the combo being enabled
		// only in that case.
		IDevice wallThermostat = Utils.getWallThermostat(_room);
		if(wallThermostat != null) {
			// Boolean equality between the Yes/No selection and the device's current display flag;
			// the command is addressed with the room id and the thermostat's radio address.
			if(!cmbWallThermostat.getSelectedItem().equals(((IWallMountedThermostatDeviceState)wallThermostat.getState()).isDisplayActualTemperature())) {
				commands.add(new SetDeviceDisplaySetPointActual(_room.getId(), (Boolean)cmbWallThermostat.getSelectedItem(), wallThermostat.getRadioAddress()));
			}
		}
	}

	
	/**
	 * Creates the components, installs placeholder models and German titles that the constructor
	 * overwrites (cmbSensor's model is replaced only in load()), and sets up a GroupLayout. From
	 * top to bottom it shows temperatures, boost, decalcification, wall thermostat, nested
	 * thermostat panels and sensor.
	 */
	private void initComponents() {//GEN-BEGIN:initComponents
        cmbEco = new JComboBox<>();
        cmbComfort = new JComboBox<>();
        jXTitledSeparator1 = new JXTitledSeparator();
        cmbWindowOpen = new JComboBox<>();
        cmbMax = new JComboBox<>();
        jXTitledSeparator2 = new JXTitledSeparator();
        cmbDuration = new JComboBox<>();
        cmbBoostValvePos = new JComboBox<>();
        jXTitledSeparator3 = new JXTitledSeparator();
        cmbDecalcDay = new JComboBox<>();
        cmbDecalcTime = new JComboBox<>();
        jXTitledSeparator4 = new JXTitledSeparator();
        cmbSensor = new JComboBox<>();
        jXTitledSeparator5 = new JXTitledSeparator();
        cmbWallThermostat = new JComboBox<>();
        jXTitledSeparator6 = new JXTitledSeparator();
        pnlThermostats = new JPanel();

        cmbEco.setModel(new DefaultComboBoxModel<>(new String[] {
            "Item 1",
            "Item 2",
            "Item 3",
            "Item 4"
        }));

        cmbComfort.setModel(new DefaultComboBoxModel<>(new String[] {
            "Item 1",
            "Item 2",
            "Item 3",
            "Item 4"
        }));

        jXTitledSeparator1.setTitle("Temperaturen");

        cmbWindowOpen.setModel(new DefaultComboBoxModel<>(new String[] {
            "Item 1",
            "Item 2",
            "Item 3",
            "Item 4"
        }));
        // The only listener in this panel; it is routed to cmbWindowOpenActionPerformed.
        cmbWindowOpen.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cmbWindowOpenActionPerformed(e);
            }
        });

        cmbMax.setModel(new DefaultComboBoxModel<>(new String[] {
            "Item 1",
            "Item 2",
            "Item 3",
            "Item 4"
        }));

        jXTitledSeparator2.setTitle("Boost");

        cmbDuration.setModel(new DefaultComboBoxModel<>(new String[] {
            "Item 1",
            "Item 2",
            "Item 3",
            "Item 4"
        }));

        cmbBoostValvePos.setModel(new DefaultComboBoxModel<>(new String[] {
            "Item 1",
            "Item 2",
            "Item 3",
            "Item 4"
        }));

        jXTitledSeparator3.setTitle("Entkalkung");

        cmbDecalcDay.setModel(new DefaultComboBoxModel<>(new String[] {
            "Item 1",
            "Item 2",
            "Item 3",
            "Item 4"
        }));

        cmbDecalcTime.setModel(new DefaultComboBoxModel<>(new String[] {
            "Item 1",
            "Item 2",
            "Item 3",
            "Item 4"
        }));

        jXTitledSeparator4.setTitle("IST-Sensor");

        cmbSensor.setModel(new DefaultComboBoxModel<>(new String[] {
            "Item 1",
            "Item 2",
            "Item 3",
            "Item 4"
        }));

        jXTitledSeparator5.setTitle("Wandthermostat");

        cmbWallThermostat.setModel(new DefaultComboBoxModel<>(new String[] {
            "Item 1",
            "Item 2",
            "Item 3",
            "Item 4"
        }));

        jXTitledSeparator6.setTitle("Thermostat-Offsets");

        // Zero rows with one column lets GridLayout add as many rows as there are nested
        // thermostat panels.
        pnlThermostats.setLayout(new GridLayout(0, 1));

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // Every row stretches to the panel width; the first separator sits between fixed 10-pixel
        // gaps, and the other rows use container gaps.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addGap(10, 10, 10)
                    .addComponent(jXTitledSeparator1, GroupLayout.DEFAULT_SIZE, 180, Short.MAX_VALUE)
                    .addGap(10, 10, 10))
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                        .addComponent(cmbComfort, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(cmbEco, GroupLayout.Alignment.LEADING, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(cmbWindowOpen, GroupLayout.Alignment.LEADING, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addContainerGap())
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(cmbWallThermostat, 0, 180, Short.MAX_VALUE)
                        .addComponent(jXTitledSeparator5, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addContainerGap())
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(pnlThermostats, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jXTitledSeparator6, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jXTitledSeparator2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jXTitledSeparator3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(cmbMax, GroupLayout.Alignment.TRAILING, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(cmbBoostValvePos, GroupLayout.Alignment.TRAILING, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(cmbDuration, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(cmbDecalcTime, GroupLayout.Alignment.TRAILING, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(cmbDecalcDay, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addContainerGap())
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jXTitledSeparator4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addContainerGap())
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(cmbSensor, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addContainerGap())
        );
        // The order of components in this sequential group sets the top-to-bottom order on screen,
        // and the trailing flexible container gap takes up any extra height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jXTitledSeparator1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(cmbEco, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(cmbComfort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(cmbWindowOpen, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(cmbMax, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jXTitledSeparator2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(cmbDuration, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(cmbBoostValvePos, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                    .addComponent(jXTitledSeparator3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(cmbDecalcDay, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(cmbDecalcTime, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                    .addComponent(jXTitledSeparator5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(cmbWallThermostat, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                    .addComponent(jXTitledSeparator6, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(pnlThermostats, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                    .addComponent(jXTitledSeparator4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(cmbSensor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Gives the eight value combos the same height; the sensor and wall-thermostat combos are
        // not linked.
        layout.linkSize(SwingConstants.VERTICAL, new Component[] {cmbBoostValvePos, cmbComfort, cmbDecalcDay, cmbDecalcTime, cmbDuration, cmbEco, cmbMax, cmbWindowOpen});
    }//GEN-END:initComponents

    /**
     * Shows a one-time warning when the window-open selection equals the Double 4.5. The flag is
     * stored before the dialog opens, so the warning appears only once for as long as Settings
     * keeps it true.
     */
    private void cmbWindowOpenActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cmbWindowOpenActionPerformed
    	// The selected item is compared using equals against an autoboxed Double, so an entry
    	// matches only if it is a Double of exactly 4.5.
    	if(!Settings.getBoolean("window.temperature.warning", false) && cmbWindowOpen.getSelectedItem().equals(4.5)) {
    		Settings.putBoolean("window.temperature.warning", true);
    		JOptionPane.showMessageDialog(this, Messages.getString("settings.window-open-temperature-warning"),
    				Messages.getString("settings.window-open-temperature"), JOptionPane.WARNING_MESSAGE);
    	}
    }//GEN-LAST:event_cmbWindowOpenActionPerformed



}
