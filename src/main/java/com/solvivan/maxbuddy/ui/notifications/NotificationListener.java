/*
 * Callback for badge additions and removals; the controller notifies both on the event dispatch
 * thread.
 */
package com.solvivan.maxbuddy.ui.notifications;

import java.util.EventListener;

public interface NotificationListener extends EventListener
{
    void badgeAdded(NotificationBadge badge);

    void badgeRemoved(NotificationBadge badge);
}
