/*
 * Stand-in for the heating system maker's client library (de.eq3.max.al), which no registry serves:
 * a small working replacement with only the members this program and its cube stand-in call.
 */
package de.eq3.max.al.core.command;

import de.eq3.max.al.core.cubestate.DayOfWeek;

public class SetRoomConfigDecalcification extends ClientCommand {
	private static final long serialVersionUID = 1L;
	private final DayOfWeek _day;
	private final int _hour;

	public SetRoomConfigDecalcification(int roomId, DayOfWeek day, int hour) {
		this.roomId = roomId;
		_day = day;
		_hour = hour;
	}

	public DayOfWeek getDay() {
		return _day;
	}

	public int getHour() {
		return _hour;
	}

	@Override
	public String toString() {
		return super.toString() + ": " + _day + " " + _hour + ":00";
	}
}
