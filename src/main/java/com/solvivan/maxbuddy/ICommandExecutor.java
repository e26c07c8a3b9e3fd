/*
 * Contract for applying an order to one room's temperature.
 */
package com.solvivan.maxbuddy;

import com.solvivan.maxbuddy.connection.Order;

import de.eq3.max.al.core.cubestate.IRoom;

public interface ICommandExecutor {

	public void changeRoomTemp(IRoom r, Order o);

}
