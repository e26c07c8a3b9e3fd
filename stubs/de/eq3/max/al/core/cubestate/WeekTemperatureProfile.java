/*
 * Stand-in for the heating system maker's client library (de.eq3.max.al), which no registry serves:
 * a small working replacement with only the members this program and its cube stand-in call.
 */
package de.eq3.max.al.core.cubestate;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class WeekTemperatureProfile implements IWeekTemperatureProfile, Serializable {
	private static final long serialVersionUID = 1L;
	private List<IDayTemperatureProfile> _days = new LinkedList<IDayTemperatureProfile>();

	public List<IDayTemperatureProfile> getDayTemperatureProfiles() {
		return _days;
	}

	public void setDayTemperatureProfiles(List<IDayTemperatureProfile> days) {
		_days = days;
	}

	public IDayTemperatureProfile getDayTemperatureProfile(DayOfWeek day) {
		for (IDayTemperatureProfile d : _days)
			if (d.getDayOfWeek() == day) return d;
		return null;
	}
}
