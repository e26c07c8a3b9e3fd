/*
 * Holds one sensor's temperature and humidity together with the time the object was created,
 * ordered by sensor ID alone.
 */
package com.solvivan.maxbuddy.measurements;

import com.solvivan.maxbuddy.Utils;

/**
 * Temperature and humidity reading of a single sensor.
 */
public class TemperatureMeasurement implements Comparable<TemperatureMeasurement>{

	private final String sensorID;
	private double temperature;
	private int humidity;
	/**
	 * Set once in the constructor, so later calls to the setters do not change it.
	 */
	private final long timestamp;
	
	TemperatureMeasurement(String sensorID, double temperature, int humidity) {
		this.timestamp = System.currentTimeMillis();
		this.sensorID = sensorID;
		this.temperature = temperature;
		this.humidity = humidity;
	}

	TemperatureMeasurement(String sensorID, double temperature) {
		// Humidity stays 0 until setHumidity is called.
		this(sensorID, temperature, 0);
	}
	
	public int getHumidity() {
		return humidity;
	}

	public void setHumidity(int humidity) {
		this.humidity = humidity;
	}

	public String getSensorID() {
		return sensorID;
	}

	public double getTemperature() {
		return temperature;
	}

	public void setTemperature(double temperature) {
		this.temperature = temperature;
	}

	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public String toString() {
		return "TemperatureMeasurement ("+sensorID+", T="+Utils.TF.format(temperature)+",H="+Utils.F.format(humidity)+")";
	}

	@Override
	public int compareTo(TemperatureMeasurement o) {
		// Two readings of the same sensor compare as equal whatever their values or times.
		return sensorID.compareTo(o.sensorID);
	}

	/**
	 * Returns the same creation time as getTimestamp().
	 */
	public long getLastUpdate() {
		return timestamp;
	}	
}
