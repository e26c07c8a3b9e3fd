/*
 * Stand-in for the heating system maker's client library (de.eq3.max.al), which no registry serves:
 * a small working replacement with only the members this program and its cube stand-in call.
 */
package de.eq3.max.al.core.cubestate;

import java.io.Serializable;
import java.util.Calendar;

public class TemperatureProfileSwitchPoint implements ITemperatureProfileSwitchPoint, Serializable {
	private static final long serialVersionUID = 1L;
	private Calendar _stop;
	private Temperature _temperature;

	public Calendar getStop() {
		return _stop;
	}

	public void setStop(Calendar stop) {
		_stop = stop;
	}

	public Temperature getTemperature() {
		return _temperature;
	}

	public void setTemperature(Temperature temperature) {
		_temperature = temperature;
	}
}
