/*
 * Warning badge for a device with a low battery; its text joins the localized battery-warning
 * string with the room and device names.
 */
package com.solvivan.maxbuddy.ui.notifications;

import com.solvivan.maxbuddy.launcher.Messages;

import de.eq3.max.al.core.cubestate.IDevice;
import de.eq3.max.al.core.cubestate.IRoom;

public class BatteryWarningBadge extends RoomDeviceWarningBadge
{
    BatteryWarningBadge(IRoom room, IDevice device)
    {
        super(Messages.getString("mb.battery-warn") + ": " + room.getName() + ", " + device.getName(), room, device);
    }
}
