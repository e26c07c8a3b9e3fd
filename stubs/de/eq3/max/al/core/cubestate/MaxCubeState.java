/*
 * Stand-in for the heating system maker's client library (de.eq3.max.al), which no registry serves:
 * a small working replacement with only the members this program and its cube stand-in call.
 */
package de.eq3.max.al.core.cubestate;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/** The cube's state as read from it: its rooms and devices, serial, firmware, clock and duty cycle. */
public class MaxCubeState implements IMaxCubeState, Serializable {
	private static final long serialVersionUID = 1L;
	public String serialNumber;
	public int firmwareVersion;
	public List<IRoom> rooms = new LinkedList<IRoom>();
	public House house = new House();
	public Date cubeTime = new Date();
	public int dutyCycle;

	public List<IRoom> getRooms() {
		return rooms;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public int getFirmwareVersion() {
		return firmwareVersion;
	}

	public IHouse getHouse() {
		return house;
	}

	public Date getCubeTime() {
		return cubeTime;
	}

	public int getDutyCycle() {
		return dutyCycle;
	}
}
