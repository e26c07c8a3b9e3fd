/*
 * Stand-in for the heating system maker's client library (de.eq3.max.al), which no registry serves:
 * a small working replacement with only the members this program and its cube stand-in call.
 */
package de.eq3.max.al.core.command;

public class SetDeviceDisplaySetPointActual extends ClientCommand {
	private static final long serialVersionUID = 1L;
	private final boolean _displayActual;
	private final int _radioAddress;

	public SetDeviceDisplaySetPointActual(int roomId, boolean displayActual, int radioAddress) {
		this.roomId = roomId;
		_displayActual = displayActual;
		_radioAddress = radioAddress;
	}

	public boolean isDisplayActual() {
		return _displayActual;
	}

	public int getRadioAddress() {
		return _radioAddress;
	}

	@Override
	public String toString() {
		return super.toString() + ": " + _displayActual + " " + _radioAddress;
	}
}
