/*
 * Stand-in for the heating system maker's client library (de.eq3.max.al), which no registry serves:
 * a small working replacement with only the members this program and its cube stand-in call.
 */
package de.eq3.max.al.core.cubestate;

import java.util.Date;
import java.util.List;

public interface IRoom {
	int getId();

	String getName();

	RoomControlMode getControlMode();

	List<IDevice> getDevices();

	boolean isSetPointTemperatureValid();

	IWeekTemperatureProfile getWeekTemperatureProfile();

	Date getTemporaryModeStopDate();

	int getBoostValveAngle();

	int getBoostDuration();

	RoomTemperatureMode getTemperatureMode();

	double getSetPointTemperature();

	double getComfortTemperature();

	double getEcoTemperature();

	double getMaximumTemperature();

	double getWindowOpenTemperature();

	DayOfWeek getDecalcificationDay();

	int getDecalcificationHour();
}
