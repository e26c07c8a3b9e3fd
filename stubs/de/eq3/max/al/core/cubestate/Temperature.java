/*
 * Stand-in for the heating system maker's client library (de.eq3.max.al), which no registry serves:
 * a small working replacement with only the members this program and its cube stand-in call.
 */
package de.eq3.max.al.core.cubestate;

import java.io.Serializable;

public class Temperature implements Serializable {
	private static final long serialVersionUID = 1L;
	private double _value;

	public Temperature() {
	}

	public Temperature(double value) {
		_value = value;
	}

	public double getValue() {
		return _value;
	}

	public void setValue(double value) {
		_value = value;
	}
}
