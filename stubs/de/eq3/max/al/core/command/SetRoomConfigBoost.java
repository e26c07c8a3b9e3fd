/*
 * Stand-in for the heating system maker's client library (de.eq3.max.al), which no registry serves:
 * a small working replacement with only the members this program and its cube stand-in call.
 */
package de.eq3.max.al.core.command;

public class SetRoomConfigBoost extends ClientCommand {
	private static final long serialVersionUID = 1L;
	private final int _duration, _valvePosition;

	public SetRoomConfigBoost(int roomId, int duration, int valvePosition) {
		this.roomId = roomId;
		_duration = duration;
		_valvePosition = valvePosition;
	}

	public int getDuration() {
		return _duration;
	}

	public int getValvePosition() {
		return _valvePosition;
	}

	@Override
	public String toString() {
		return super.toString() + ": " + _duration + " min, " + _valvePosition + "%";
	}
}
