/*
 * Warning badge that keeps the room and device it refers to, so the room panel can match badges by
 * room id and device radio address when adding or removing them.
 */
package com.solvivan.maxbuddy.ui.notifications;

import de.eq3.max.al.core.cubestate.IDevice;
import de.eq3.max.al.core.cubestate.IRoom;

/**
 * A warning badge linking to a specific device.
 */
class RoomDeviceWarningBadge extends WarningBadge
{
    private final IRoom _room;
    private final IDevice _device;
    
    RoomDeviceWarningBadge(String message, IRoom room, IDevice device)
    {
        super(message);
        
        this._room = room;
        this._device = device;
    }

    public IDevice getDevice()
    {
        return _device;
    }

    public IRoom getRoom()
    {
        return _room;
    }
}
