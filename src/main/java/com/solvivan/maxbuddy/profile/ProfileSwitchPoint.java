/*
 * Pairs a Calendar with a temperature as one weekly profile entry. The getters expose only the
 * calendar's day of week (Calendar constants, Sunday is 1), hour and minute, so the date itself
 * plays no part in matching. The calendar is kept as passed, not copied.
 */
package com.solvivan.maxbuddy.profile;

import java.util.Calendar;

class ProfileSwitchPoint
{
    private final Calendar _cal;
    private final double _temperature;
    
    public ProfileSwitchPoint(Calendar cal, double temperature)
    {
        this._cal = cal;
        this._temperature = temperature;
    }
    
    public int getDay()
    {
        return this._cal.get(Calendar.DAY_OF_WEEK);
    }
    
    public int getHour()
    {
        return this._cal.get(Calendar.HOUR_OF_DAY);
    }
    
    public int getMinute()
    {
        return this._cal.get(Calendar.MINUTE);
    }
    
    public double getTemperature()
    {
        return this._temperature;
    }
    
    @Override
    public String toString()
    {
        return "SwitchPoint: " + this.getDay() + " | " + this.getHour() + ":" + this.getMinute() + " -> " + this.getTemperature();
    }
}
