package com.solvivan.maxbuddy.ui;

import de.eq3.max.al.core.cubestate.IRoom;

/**
 * Common interface for room panels.
 */
public interface IRoomPanel {

	/**
	 * Triggers a refresh of all data presented on the panel.
	 */
	public void refresh();
	
	/**
	 * Returns the room currently assigned to the panel.
	 * @return Room instance.
	 */
	public IRoom getRoom();
	
}
