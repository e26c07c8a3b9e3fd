/*
 * Builds a single hidden pseudo-sensor whose temperature is the mean of the thermostats' measured
 * temperatures.
 */
package com.solvivan.maxbuddy.measurements;

import com.solvivan.maxbuddy.connection.AdvancedHeatingDeviceState;

import java.util.List;

/**
 * Pseudo measurement created from temperature data obtained from thermostats.
 * 
 */
public class HeatingThermostatsMeasurement extends TemperatureMeasurement
        implements InvisibleSensor {

	public static HeatingThermostatsMeasurement createSensor(
	        List<AdvancedHeatingDeviceState> thermostatStates) {
		int cnt = 0;
		double t = 0;
		for (AdvancedHeatingDeviceState state : thermostatStates) {
			double mt = state.getMeasuredTemperature();
			// Readings of 1 or below are left out, e.g. 20.5, 0 and 21.5 average to 21.0.
			if (mt > 1) {
				cnt++;
				t += mt;
			}
		}
		if (cnt == 0) {
			// With no usable reading there is no sensor.
			return null;
		}
		// The ID comes from the list's hashCode, so it depends on the list's contents.
		return new HeatingThermostatsMeasurement("HT"
		        + thermostatStates.hashCode(), t / cnt);
	}

	private HeatingThermostatsMeasurement(String id, double temperature) {
		super(id, temperature);
	}
}
