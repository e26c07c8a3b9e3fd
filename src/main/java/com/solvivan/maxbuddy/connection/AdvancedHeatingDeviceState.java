package com.solvivan.maxbuddy.connection;

import com.solvivan.maxbuddy.Settings;

import de.eq3.max.al.core.cubestate.devices.IHeatingThermostatDeviceState;

/**
 * A radiator thermostat's own state, its valve position and the last temperature it reported with
 * the time of that report.
 */
public class AdvancedHeatingDeviceState implements IHeatingThermostatDeviceState {

	private final IHeatingThermostatDeviceState _state;
	private final int _valvePosition;
	private final double _measuredTemperature;
	private final long _lastMeasurementUpdate;

	AdvancedHeatingDeviceState(IHeatingThermostatDeviceState state, int valvePosition, double measuredTemperature, long lastMeasurementUpdate) {
		_state = state;
		_valvePosition = valvePosition;
		_measuredTemperature = measuredTemperature;
		_lastMeasurementUpdate = lastMeasurementUpdate;
	}

	public int getValvePosition() {
		return _valvePosition;
	}

	/**
	 * The last reported temperature, 0 while none was reported. With "honor offset" set the
	 * device's temperature offset is added.
	 */
	public double getMeasuredTemperature() {
		if (_measuredTemperature == 0 || !Settings.getBoolean(Settings.HONOR_OFFSET, true)) return _measuredTemperature;
		return _measuredTemperature + getTemperatureOffset();
	}

	/** When the temperature was reported, in milliseconds since 1970. */
	public long getLastMeasurementUpdate() {
		return _lastMeasurementUpdate;
	}

	public double getTemperatureOffset() {
		return _state.getTemperatureOffset();
	}

	public int getValveOffset() {
		return _state.getValveOffset();
	}

	public int getMaxValve() {
		return _state.getMaxValve();
	}

	public boolean isBatteryLow() {
		return _state.isBatteryLow();
	}

	public boolean isTransmitError() {
		return _state.isTransmitError();
	}
}
