/*
 * Stand-in for the heating system maker's client library (de.eq3.max.al), which no registry serves:
 * a small working replacement with only the members this program and its cube stand-in call.
 */
package de.eq3.max.al.core.command;

import java.util.Date;

public class SetRoomTemporaryMode extends AbstractRoomWithTemperatureClientCommand {
	private static final long serialVersionUID = 1L;
	private final Date _date;

	public SetRoomTemporaryMode(int roomId, double temperature, Date date) {
		super(roomId, temperature);
		_date = date;
	}

	public Date getDate() {
		return _date;
	}

	@Override
	public String toString() {
		return super.toString() + " until " + _date;
	}
}
