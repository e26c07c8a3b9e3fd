/*
 * Stand-in for the heating system maker's client library (de.eq3.max.al), which no registry serves:
 * a small working replacement with only the members this program and its cube stand-in call.
 */
package de.eq3.max.al.core.command;

import java.util.List;

public class SetRoomConfigValveOffset extends ClientCommand {
	private static final long serialVersionUID = 1L;
	private final int _valveMax, _valveOffset;
	private final List<Integer> _radioAddresses;

	public SetRoomConfigValveOffset(int roomId, int valveMax, int valveOffset, List<Integer> radioAddresses) {
		this.roomId = roomId;
		_valveMax = valveMax;
		_valveOffset = valveOffset;
		_radioAddresses = radioAddresses;
	}

	public int getValveOffset() {
		return _valveOffset;
	}

	public int getValveMax() {
		return _valveMax;
	}

	public List<Integer> getDeviceRadioAddresses() {
		return _radioAddresses;
	}

	@Override
	public String toString() {
		return super.toString() + ": " + _valveOffset + "-" + _valveMax + "% " + _radioAddresses;
	}
}
