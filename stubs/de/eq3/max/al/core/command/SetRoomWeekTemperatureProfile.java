/*
 * Stand-in for the heating system maker's client library (de.eq3.max.al), which no registry serves:
 * a small working replacement with only the members this program and its cube stand-in call.
 */
package de.eq3.max.al.core.command;

import de.eq3.max.al.core.cubestate.IWeekTemperatureProfile;

public class SetRoomWeekTemperatureProfile extends ClientCommand {
	private static final long serialVersionUID = 1L;
	private IWeekTemperatureProfile _profile;

	public void setRoomId(int roomId) {
		this.roomId = roomId;
	}

	public IWeekTemperatureProfile getWeekTemperatureProfile() {
		return _profile;
	}

	public void setWeekTemperatureProfile(IWeekTemperatureProfile profile) {
		_profile = profile;
	}
}
