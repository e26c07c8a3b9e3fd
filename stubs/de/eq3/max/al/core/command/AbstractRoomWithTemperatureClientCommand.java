/*
 * Stand-in for the heating system maker's client library (de.eq3.max.al), which no registry serves:
 * a small working replacement with only the members this program and its cube stand-in call.
 */
package de.eq3.max.al.core.command;

public abstract class AbstractRoomWithTemperatureClientCommand extends ClientCommand {
	private static final long serialVersionUID = 1L;
	private final double _temperature;

	protected AbstractRoomWithTemperatureClientCommand(int roomId, double temperature) {
		this.roomId = roomId;
		_temperature = temperature;
	}

	public double getTemperature() {
		return _temperature;
	}

	@Override
	public String toString() {
		return super.toString() + ": " + _temperature;
	}
}
