/*
 * Provides a room panel for a room that exists only in local settings. It builds a stub IRoom with
 * a configured name and an offset ID, and reports no thermostat. Because the stub has no devices
 * and hasThermostat is false, the base refresh shows only sensor values or '--' and never adds
 * setpoint, valve or switch-point text. After the base refresh, an advanced sensor's own strings
 * overwrite the header and footer.
 */
package com.solvivan.maxbuddy.ui.room;

import com.solvivan.maxbuddy.Settings;
import com.solvivan.maxbuddy.Utils;
import com.solvivan.maxbuddy.measurements.AdvancedTemperatureMeasurement;

import de.eq3.max.al.core.cubestate.DayOfWeek;
import de.eq3.max.al.core.cubestate.IDevice;
import de.eq3.max.al.core.cubestate.IRoom;
import de.eq3.max.al.core.cubestate.IWeekTemperatureProfile;
import de.eq3.max.al.core.cubestate.RoomControlMode;
import de.eq3.max.al.core.cubestate.RoomTemperatureMode;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Implementiert einen Panel für "virtuelle" Räume
 */
public class VirtualRoomPanel extends RoomPanel {


    private final String _roomName;
    private final int _roomID;
    private final IRoom _room;

    public VirtualRoomPanel(int virtualID) {
        // The name comes from the setting keyed by the virtual number, with 'Unnamed' as the
        // default value passed to Settings.get.
        _roomName = Settings.get("virtual.room.name." + virtualID, "Unnamed");
        // Offset by Utils.VIRTUAL_BASE_ID. For example, virtual number 2 becomes VIRTUAL_BASE_ID +
        // 2.
        _roomID = Utils.VIRTUAL_BASE_ID + virtualID;
        // Created last, after the name and ID fields that the stub returns have been assigned.
        _room = createRoom();
    }

    @Override
    public IRoom getRoom() {
        return _room;
    }

    @Override
    public void refresh() {
        // Essentialle Sachen machen lassen, unter anderem den Sensor holen
        super.refresh();
        // Without a sensor the base class has already shown '--' and there is nothing more to
        // display.
        if (_sensor == null) {
            return;
        }

        // Repeats the sensor display after the base refresh. updateTrend finds the same timestamp
        // or the same ten-minute window and returns early, so the trend is not computed twice.
        refreshWithSensor();
        // Advanced measurements fill the header and footer, which the base class left empty for
        // this thermostat-less room.
        if (_sensor instanceof AdvancedTemperatureMeasurement) {
            AdvancedTemperatureMeasurement ats = (AdvancedTemperatureMeasurement) _sensor;
            _lblHeader.setText(ats.getAdvancedString());
            _lblFooter.setText(ats.getAdvancedAnnotation());
        }
    }

    @Override
    public boolean hasThermostat() {
        // Returning false keeps the base class away from the setpoint, valve and switch-point
        // logic, which this stub room cannot supply.
        return false;
    }

    /**
     * Erzeugt einen IRoom "Dummy"
     */
    private IRoom createRoom() {
        // Most getters return neutral values (0, false, null) and setters do nothing, so no state
        // can be changed through this room.
        return new IRoom() {
            public int getId() {
                return _roomID;
            }

            public String getName() {
                // Falls back to 'Unbenannt' when the configured name is null or empty.
                if (_roomName != null && !_roomName.isEmpty()) {
                    return _roomName;
                } else {
                    return "Unbenannt";
                }
            }

            public int getMasterDeviceRadioAddress() {
                return 0;
            }

            // Null control mode. With hasThermostat false, the base class never asks for a switch
            // point.
            public RoomControlMode getControlMode() {
                return null;
            }

            // Returns a fresh empty list on each call, so device loops in the base class find
            // nothing and addDevice has no lasting effect.
            public List<IDevice> getDevices() {
                return new LinkedList<IDevice>();
            }

            public IDevice getDevice(int moduleId) {
                return null;
            }

            public void addDevice(IDevice _value) {
            }

            // Always invalid, which makes the base setpoint text '--'.
            public boolean isSetPointTemperatureValid() {
                return false;
            }

            public IWeekTemperatureProfile getWeekTemperatureProfile() {
                return null;
            }

            public void removeDevice(IDevice _value) {
            }

            public void computeStateFlags() {
            }

            public Date getTemporaryModeStopDate() {
                return null;
            }

            public int getBoostValveAngle() {
                return 0;
            }

            public RoomTemperatureMode getTemperatureMode() {
                return null;
            }

            public double getWindowOpenTemperature() {
                return 0;
            }

            public double getSetPointTemperature() {
                return 0;
            }

            public double getMaximumTemperature() {
                return 0;
            }

            public DayOfWeek getDecalcificationDay() {
                return null;
            }

            public void setMasterDeviceRadioAddress(int masterRadioAdress) {
            }

            public boolean hasMasterThermostat() {
                return false;
            }

            public double getEcoTemperature() {
                return 0;
            }

            public boolean isStateChanged() {
                return false;
            }

            public void setName(String name) {
            }

            public int getBoostDuration() {
                return 0;
            }

            public boolean isStateDirty() {
                return false;
            }

            public int getWindowOpenDuration() {
                return 0;
            }

            public void setStateDirty() {
            }

            public void setComfortTemperature(double comfortTemperature) {
            }

            public double getComfortTemperature() {
                return 0;
            }

            public void setWindowOpenTemperature(double windowOpenTemperature) {
            }

            public void setBoostDuration(int boostDuration) {
            }

            public void resetChangedState() {
            }

            public void setDecalcificationHour(int hour) {
            }

            public void setOrder(int order) {
            }

            // Returns null rather than an empty list, unlike getDevices.
            public List<IDevice> getDevicesFiltered(int[] deviceTypeValues) {
                return null;
            }

            public int getDecalcificationHour() {
                return 0;
            }

            public void setWeekTemperatureProfile(
                    IWeekTemperatureProfile weekTemperatureProfile) {
            }

            public void setTemperatureMode(RoomTemperatureMode mode) {
            }

            public void setTemporaryModeStopDate(Date temporaryModeStopDate) {
            }

            public void setEcoTemperature(double ecoTemperature) {
            }

            public void setBoostValveAngle(int boostValveAngle) {
            }

            public int getOrder() {
                return 0;
            }

            public void setDecalcificationDay(DayOfWeek decalcificationDay) {
            }

            public void setMaximumTemperature(double maximumTemperature) {
            }

            public void setWindowOpenDuration(int windowOpenDuration) {
            }

            public boolean isTemperatureControllable() {
                return false;
            }

            public void setId(int newId) {
            }

            public void setSetPointTemperature(double setPointTemperature) {
            }

            public void setSetPointTemperatureValid(boolean setPointTemperatureValid) {
            }

            public void setControlMode(RoomControlMode controlMode) {
            }

            // The device-count limits throw UnsupportedOperationException instead of returning a
            // neutral value.
            public int getMaximumNoOfHeatingThermostats() {
                throw new UnsupportedOperationException();
            }

            public int getMaximumNoOfWallMountedThermostats() {
                throw new UnsupportedOperationException();
            }

            public int getMaximumNoOfShutterContacts() {
                throw new UnsupportedOperationException();
            }

            public void setMaximumNoOfHeatingThermostats(int maximumNoOfHeatingThermostats) {
                throw new UnsupportedOperationException();
            }

            public void setMaximumNoOfWallMountedThermostats(int maximumNoOfWallMountedThermostats) {
                throw new UnsupportedOperationException();
            }

            public void setMaximumNoOfShutterContacts(int maximumNoOfShutterContacts) {
                throw new UnsupportedOperationException();
            }
        };
    }
}
