/*
 * Stand-in for the heating system maker's client library (de.eq3.max.al), which no registry serves:
 * a small working replacement with only the members this program and its cube stand-in call.
 */
package de.eq3.max.al.core.command;

import java.io.Serializable;

/** A command to the cube; each one concerns a room. */
public abstract class ClientCommand implements Serializable {
	private static final long serialVersionUID = 1L;
	protected int roomId;

	public int getRoomId() {
		return roomId;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " room " + roomId;
	}
}
