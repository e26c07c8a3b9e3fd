/*
 * Stand-in for the heating system maker's client library (de.eq3.max.al), which no registry serves:
 * a small working replacement with only the members this program and its cube stand-in call.
 */
package de.eq3.max.al.core.cubestate;

import java.util.Calendar;

/** A temperature kept until the stop time of day; 00:00 is the end of the day. */
public interface ITemperatureProfileSwitchPoint {
	Calendar getStop();

	void setStop(Calendar stop);

	Temperature getTemperature();

	void setTemperature(Temperature temperature);
}
