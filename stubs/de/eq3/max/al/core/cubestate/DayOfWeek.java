/*
 * Stand-in for the heating system maker's client library (de.eq3.max.al), which no registry serves:
 * a small working replacement with only the members this program and its cube stand-in call.
 */
package de.eq3.max.al.core.cubestate;

import java.util.Calendar;

/** A weekday; getValue() is its fixed number, the one of java.util.Calendar. */
public enum DayOfWeek {
	Sunday(Calendar.SUNDAY), Monday(Calendar.MONDAY), Tuesday(Calendar.TUESDAY), Wednesday(Calendar.WEDNESDAY),
	Thursday(Calendar.THURSDAY), Friday(Calendar.FRIDAY), Saturday(Calendar.SATURDAY);

	private final int _value;

	DayOfWeek(int value) {
		_value = value;
	}

	public int getValue() {
		return _value;
	}

	public static DayOfWeek fromValue(int value) {
		for (DayOfWeek d : values())
			if (d._value == value) return d;
		throw new IllegalArgumentException("No day of week: " + value);
	}

	/** A calendar of now, moved to this weekday. */
	public Calendar getCalendar() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_WEEK, _value);
		return c;
	}
}
