/*
 * Stand-in for the heating system maker's client library (de.eq3.max.al), which no registry serves:
 * a small working replacement with only the members this program and its cube stand-in call.
 */
package de.eq3.max.al.core.cubestate;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class House implements IHouse, Serializable {
	private static final long serialVersionUID = 1L;
	public List<IDevice> devices = new LinkedList<IDevice>();

	public List<IDevice> getDevices() {
		return devices;
	}
}
