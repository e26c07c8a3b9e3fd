/*
 * List model behind the log viewer, holding every received event and a filtered list of those at
 * or above a minimum level; the JList sees only the filtered list. The constructor first copies
 * the events already held by LogCapture and then installs a root logger appender, so later events
 * arrive through append, which posts addElement to the event dispatch thread. setMinimumLevel
 * rebuilds the filtered list from all events and fires one contents change. The owner must call
 * uninstall to detach the appender when done.
 */
package com.solvivan.maxbuddy.ui.logging;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

class LoggingListModel extends AbstractListModel {
    
    /**
     * Holds events of every level, so lowering the minimum level brings hidden events back.
     */
    private final List<LoggingEvent>   _allEvents = new ArrayList<LoggingEvent>();
    private final List<LoggingEvent>   _visibleEvents = new ArrayList<LoggingEvent>();
    
    private Level                      _currentLevel = Level.INFO;

    private Appender                   _appender;
    
    public LoggingListModel() {
        for (LoggingEvent le : LogCapture.getInstance().getLogging()) {
            addElement(le);
        }
        install();
    }

    @Override
    public int getSize() {
        return _visibleEvents.size();
    }

    @Override
    public LoggingEvent getElementAt(int index) {
        return _visibleEvents.get(index);
    }

    public void setMinimumLevel(Level level) {
        // Reselecting the current level skips the rebuild and fires no event.
        if (_currentLevel.equals(level)) {
            return;
        }
        _currentLevel = level;
        _visibleEvents.clear();
        for (LoggingEvent e : _allEvents) {
            if (e.getLevel().isGreaterOrEqual(_currentLevel)) {
                _visibleEvents.add(e);
            }
        }
        // With no visible events this fires the range 0 to -1.
        fireContentsChanged(this, 0, getSize() - 1);
    }
    
    private void addElement(LoggingEvent event) {
        _allEvents.add(event);
        if (event.getLevel().isGreaterOrEqual(_currentLevel)) {
            _visibleEvents.add(event);
            // The new row is always the last one, so one single-row interval is reported.
            fireIntervalAdded(this, getSize() - 1, getSize() - 1);
        }
    }
    private void install() {
        Logger.getRootLogger().addAppender(_appender = new AppenderSkeleton() {
            @Override
            public boolean requiresLayout() {
                return false;
            }
            
            @Override
            public void close() {
            }

            @Override
            protected void append(final LoggingEvent e) {
                // Posting to the event queue keeps list changes and model events on the event
                // dispatch thread, whatever thread logged the event.
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        addElement(e);
                    }
                });
            }
        });
    }
    
    public void uninstall() {
        Logger.getRootLogger().removeAppender(_appender);
    }
    
}
