/*
 * Warning badge for a device with a radio problem; its text joins the localized radio-error string
 * with the room and device names.
 */
package com.solvivan.maxbuddy.ui.notifications;

import com.solvivan.maxbuddy.launcher.Messages;

import de.eq3.max.al.core.cubestate.IDevice;
import de.eq3.max.al.core.cubestate.IRoom;

public class RadioWarningBadge extends RoomDeviceWarningBadge
{
    RadioWarningBadge(IRoom room, IDevice device)
    {
        super(Messages.getString("mb.radio-error") + ": " + room.getName() + ", " + device.getName(), room, device);
    }
}
