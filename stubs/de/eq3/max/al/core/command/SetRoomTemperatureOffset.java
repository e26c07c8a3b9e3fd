/*
 * Stand-in for the heating system maker's client library (de.eq3.max.al), which no registry serves:
 * a small working replacement with only the members this program and its cube stand-in call.
 */
package de.eq3.max.al.core.command;

import java.util.List;

public class SetRoomTemperatureOffset extends ClientCommand {
	private static final long serialVersionUID = 1L;
	private final double _offset;
	private final List<Integer> _radioAddresses;

	public SetRoomTemperatureOffset(int roomId, double offset, List<Integer> radioAddresses) {
		this.roomId = roomId;
		_offset = offset;
		_radioAddresses = radioAddresses;
	}

	public double getOffset() {
		return _offset;
	}

	public List<Integer> getDeviceRadioAddresses() {
		return _radioAddresses;
	}

	@Override
	public String toString() {
		return super.toString() + ": " + _offset + " " + _radioAddresses;
	}
}
