package com.solvivan.maxbuddy.connection;

import java.util.Date;

/**
 * A temperature order for a room or the house. Double.MAX_VALUE stands for the comfort and
 * Double.MIN_VALUE for the eco temperature.
 */
public class Order {

	public enum TargetMode {
		AUTO, PERMAMENT, TEMPORARY, TEMPORARY_AUTO
	}

	private final TargetMode _targetMode;
	private final double _temperature;
	private final Date _setpoint;

	/** Back to the week profile. */
	public Order() {
		this(TargetMode.AUTO, 0, null);
	}

	/** The temperature for good. */
	public Order(double temperature) {
		this(TargetMode.PERMAMENT, temperature, null);
	}

	/** The temperature until the date, or until auto takes over when the date is null. */
	public Order(double temperature, Date until) {
		this(until == null ? TargetMode.TEMPORARY_AUTO : TargetMode.TEMPORARY, temperature, until);
	}

	private Order(TargetMode targetMode, double temperature, Date setpoint) {
		_targetMode = targetMode;
		_temperature = temperature;
		_setpoint = setpoint;
	}

	public TargetMode getTargetMode() {
		return _targetMode;
	}

	public double getTemperature() {
		return _temperature;
	}

	public Date getSetpoint() {
		return _setpoint;
	}

	@Override
	public String toString() {
		String temperature = _temperature == Double.MAX_VALUE ? "comfort" : _temperature == Double.MIN_VALUE ? "eco" : String.valueOf(_temperature);
		switch (_targetMode) {
		case AUTO:
			return "Order[AUTO]";
		case TEMPORARY:
			return "Order[TEMPORARY " + temperature + " until " + _setpoint + "]";
		default:
			return "Order[" + _targetMode + " " + temperature + "]";
		}
	}
}
