/*
 * Rotates notification badges through one panel. A one-second Swing timer counts ticks, and when
 * the shown badge's timeout is reached, the next queued badge slides up from below while the
 * current one slides out the top. buildPanel must run before start(), since it creates the panel
 * and queues the default badge. Badges go back to the tail of the queue while their repeat()
 * allows it. Adding must happen on the event dispatch thread; removal is deferred onto it.
 */
package com.solvivan.maxbuddy.ui.notifications;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.event.EventListenerList;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTargetAdapter;

public class NotificationController
{
    private final EventListenerList _listeners = new EventListenerList();

    private Timer _timer;

    private NotificationBadge _currentContent; 
    private NotificationBadge _nextContent;


    /**
     * Slide progress from 0 to 1, read by doLayout to place both badges.
     */
    private volatile float _currentFraction = 0;
    private Animator _currentAnimation;
    private JPanel _panel;

    private long _currentBadgeTick = 0;

    private final Queue<NotificationBadge> _queue = new ConcurrentLinkedQueue<NotificationBadge>();

    public JPanel buildPanel(final NotificationBadge defaultContent)
    {
        _panel = new JPanel()
        {
            @Override
            public void doLayout()
            {
                if (_currentContent != null)
                {
                    // Shifts both badges by the slide progress: with height 40 and fraction 0.5,
                    // the current badge sits at y -20 and the next at y 20, so together they fill
                    // the panel.
                    _currentContent.setLocation(0, 0 - (int) (getHeight() * _currentFraction));
                    _currentContent.setSize(getWidth(), getHeight());
                }
                if (_nextContent != null)
                {
                    _nextContent.setLocation(0, (int) (getHeight() - (getHeight() * _currentFraction)));
                    _nextContent.setSize(getWidth(), getHeight());
                }
            }
        };
        // Null layout so that only doLayout positions the badges; the preferred size is copied
        // from the default badge.
        _panel.setLayout(null);
        _panel.setPreferredSize(defaultContent.getPreferredSize());

        addBadge(defaultContent);
        
        return _panel;
    }

    public synchronized boolean isRunning()
    {
        return _timer != null && _timer.isRunning();
    }

    public synchronized void start()
    {
        if (_timer != null)
            return;

        _timer = new Timer(1000, new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                tick();
            }
        });
        _timer.start();
    }

    public synchronized void stop()
    {
        if (_timer == null)
            return;
        _timer.stop();
        _timer = null;
    }

    public void addNotificationListener(NotificationListener l)
    {
        _listeners.add(NotificationListener.class, l);
    }

    public void removeNotificationListener(NotificationListener l)
    {
        _listeners.remove(NotificationListener.class, l);
    }

    private void tick()
    {
        if (_currentAnimation != null)
            return;

        _currentBadgeTick++;
        // A null current badge switches on the very first tick. The counter resets even when the
        // queue is empty or the same badge comes back, so the next check waits a full timeout.
        if (_currentContent == null || _currentBadgeTick >= _currentContent.getTimeoutValue())
        {
            toggleContent();
            _currentBadgeTick = 0;
        }
    }

    private void toggleContent()
    {
        if (_queue.peek() == null)
            return;

        _nextContent = _queue.poll();

        // add the current to the back of the queue ...
        if (_nextContent.repeat())
            _queue.offer(_nextContent);

        // If the polled badge is the one already shown (for example, it is alone in the queue), it
        // stays without sliding.
        if (_nextContent == _currentContent)
        {
            _nextContent = null;
            return;
        }

        _panel.add(_nextContent);
        _nextContent.setSize(_panel.getWidth(), _panel.getHeight());
        _nextContent.setLocation(0, _panel.getHeight());
        _panel.revalidate();

        Animator a = new Animator(300, new TimingTargetAdapter()
        {
            @Override
            public void timingEvent(float fraction)
            {
                _currentFraction = fraction;
                _panel.revalidate();
            }

            @Override
            public void end()
            {
                // When the 300 ms slide ends, the old badge leaves the panel and the incoming one
                // becomes current; the fraction is reset so doLayout places it at y 0.
                _currentFraction = 0;

                if (_currentContent != null)
                    _panel.remove(_currentContent);

                _currentContent = _nextContent;
                _nextContent = null;

                _currentAnimation = null;
                _panel.revalidate();
            }
        });
        a.start();
    }

    public void addBadge(NotificationBadge badge)
    {
        if (!EventQueue.isDispatchThread())
            throw new RuntimeException("Call addBadge() on EDT please!");

        if (_queue.contains(badge))
            return;

        // Offering the badge and then, when the queue holds exactly two, moving the head to the
        // tail makes the new badge the next one shown: [default] plus A becomes [A, default].
        _queue.offer(badge);

        for (NotificationListener l : _listeners.getListeners(NotificationListener.class))
            l.badgeAdded(badge);

        // if we have 2 badges, then swap the current and the next set
        if (_queue.size() == 2)
            _queue.offer(_queue.poll());
    }

    /**
     * Runs later on the event dispatch thread and changes only the queue, so a badge already on
     * screen stays until the next switch.
     */
    public void removeBadge(final NotificationBadge badge)
    {
        EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
                _queue.remove(badge);

                for (NotificationListener l : _listeners.getListeners(NotificationListener.class))
                    l.badgeRemoved(badge);
            }
        });
    }

    public List<NotificationBadge> getBadges()
    {
        // Returns a copy, so callers can iterate it while badges are being removed from the queue.
        return new LinkedList<NotificationBadge>(_queue);
    }
}
