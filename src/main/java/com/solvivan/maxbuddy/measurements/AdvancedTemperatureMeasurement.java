package com.solvivan.maxbuddy.measurements;

/**
 * Temperature measurement carrying an additional description and annotation.
 * 
 */
public class AdvancedTemperatureMeasurement extends TemperatureMeasurement {

	private String advancedString;
	private String advancedAnnotation;

	/**
	 * Creates a new Sensor with the given SensorID and temperature.
	 * 
	 * @param sensorID
	 * @param temperature
	 * @param humidity
	 */
	private AdvancedTemperatureMeasurement(String sensorID, double temperature,
	        int humidity) {
		super(sensorID, temperature, humidity);
	}

	/**
	 * Creates a new Sensor with the given SensorID and temperature.
	 * 
	 * @param sensorID
	 * @param temperature
	 */
	AdvancedTemperatureMeasurement(String sensorID, double temperature) {
		this(sensorID, temperature, 0);
	}

	public void setAdvancedString(String advancedString) {
		this.advancedString = advancedString;
	}

	public String getAdvancedString() {
		return advancedString;
	}

	public void setAdvancedAnnotation(String advancedAnnotation) {
		this.advancedAnnotation = advancedAnnotation;
	}

	public String getAdvancedAnnotation() {
		return advancedAnnotation;
	}
}
