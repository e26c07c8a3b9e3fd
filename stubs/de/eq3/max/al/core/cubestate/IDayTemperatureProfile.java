/*
 * Stand-in for the heating system maker's client library (de.eq3.max.al), which no registry serves:
 * a small working replacement with only the members this program and its cube stand-in call.
 */
package de.eq3.max.al.core.cubestate;

import java.util.List;

public interface IDayTemperatureProfile {
	DayOfWeek getDayOfWeek();

	List<ITemperatureProfileSwitchPoint> getSwitchPoints();

	/** The switch points in order of their stop time, up to the one that ends the day at 00:00. */
	List<ITemperatureProfileSwitchPoint> getSwitchPointsNormalized();

	/** The switch point in force at the start of the given hour. */
	ITemperatureProfileSwitchPoint switchPointAt(int hour);
}
