/*
 * Notification badge with the small warning icon; the one-argument form repeats forever with the
 * default timeout.
 */
package com.solvivan.maxbuddy.ui.notifications;

import com.solvivan.maxbuddy.Icons;

public class WarningBadge extends NotificationBadge
{
    /**
     * Creates a simple warning badge.
     */
    WarningBadge(String message)
    {
        super(message, Icons.WARN_SMALL);
    }
    
    WarningBadge(String message, int repeatCounter, int timeoutValue)
    {
        super(message, Icons.WARN_SMALL, repeatCounter, timeoutValue);
    }
}
