/*
 * Wraps a wall thermostat's current temperature as an InvisibleSensor measurement whose ID is "WT"
 * plus the state's hash code.
 */
package com.solvivan.maxbuddy.measurements;

import com.solvivan.maxbuddy.connection.AdvancedWallThermostatDeviceState;

public class WallThermostatMeasurement extends TemperatureMeasurement implements InvisibleSensor {

	public WallThermostatMeasurement(AdvancedWallThermostatDeviceState state) {
		super("WT"+state.hashCode(), state.getTemperature());
	}
}
