/*
 * Static creators for each badge kind, letting callers outside the package build badges whose
 * constructors are package-private.
 */
package com.solvivan.maxbuddy.ui.notifications;

import de.eq3.max.al.core.cubestate.IDevice;
import de.eq3.max.al.core.cubestate.IRoom;

public class NotificationFactory
{
    public static NotificationBadge createSimpleBadge(String text)
    {
        return new NotificationBadge(text);
    }

    /**
     * Repeats forever but uses the given timeout in ticks.
     */
    public static NotificationBadge createSimpleBadge(String text, int timeout)
    {
        return new NotificationBadge(text, Integer.MAX_VALUE, timeout);
    }

    public static NotificationBadge createWarning(String text)
    {
        return new WarningBadge(text);
    }

    /**
     * repeat is the badge's repeat counter, so 0 shows it once; the timeout is the default.
     */
    public static NotificationBadge createWarning(String text, int repeat)
    {
        return new WarningBadge(text, repeat, NotificationBadge.DEFAULT_TIMEOUT);
    }

    public static NotificationBadge createBatteryWarningBadge(IRoom room, IDevice device)
    {
        return new BatteryWarningBadge(room, device);
    }

    public static NotificationBadge createRadioWarningBadge(IRoom room, IDevice device)
    {
        return new RadioWarningBadge(room, device);
    }
}
