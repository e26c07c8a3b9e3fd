/*
 * Stand-in for the heating system maker's client library (de.eq3.max.al), which no registry serves:
 * a small working replacement with only the members this program and its cube stand-in call.
 */
package de.eq3.max.al.core.cubestate;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class Room implements IRoom, Serializable {
	private static final long serialVersionUID = 1L;
	public int id;
	public String name;
	public RoomControlMode controlMode = RoomControlMode.Auto;
	public List<IDevice> devices = new LinkedList<IDevice>();
	public boolean setPointTemperatureValid = true;
	public WeekTemperatureProfile weekTemperatureProfile = new WeekTemperatureProfile();
	public Date temporaryModeStopDate;
	public int boostValveAngle, boostDuration;
	public double setPointTemperature, comfortTemperature, ecoTemperature, maximumTemperature, windowOpenTemperature;
	public DayOfWeek decalcificationDay = DayOfWeek.Saturday;
	public int decalcificationHour;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public RoomControlMode getControlMode() {
		return controlMode;
	}

	public List<IDevice> getDevices() {
		return devices;
	}

	public boolean isSetPointTemperatureValid() {
		return setPointTemperatureValid;
	}

	public IWeekTemperatureProfile getWeekTemperatureProfile() {
		return weekTemperatureProfile;
	}

	public Date getTemporaryModeStopDate() {
		return temporaryModeStopDate;
	}

	public int getBoostValveAngle() {
		return boostValveAngle;
	}

	public int getBoostDuration() {
		return boostDuration;
	}

	public RoomTemperatureMode getTemperatureMode() {
		if (setPointTemperature == comfortTemperature) return RoomTemperatureMode.Comfort;
		if (setPointTemperature == ecoTemperature) return RoomTemperatureMode.Eco;
		return RoomTemperatureMode.Other;
	}

	public double getSetPointTemperature() {
		return setPointTemperature;
	}

	public double getComfortTemperature() {
		return comfortTemperature;
	}

	public double getEcoTemperature() {
		return ecoTemperature;
	}

	public double getMaximumTemperature() {
		return maximumTemperature;
	}

	public double getWindowOpenTemperature() {
		return windowOpenTemperature;
	}

	public DayOfWeek getDecalcificationDay() {
		return decalcificationDay;
	}

	public int getDecalcificationHour() {
		return decalcificationHour;
	}
}
