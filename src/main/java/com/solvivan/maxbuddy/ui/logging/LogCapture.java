package com.solvivan.maxbuddy.ui.logging;

import java.awt.EventQueue;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Captures all emitted logging events and stores them. Must be initialized
 * using {@link LogCapture#init()} as soon as possible to capture all events.
 */
public class LogCapture {

    /**
     * Shared singleton. LogViewerBuilder's models replay the events stored here.
     */
    private static final LogCapture   instance = new LogCapture();

    public static final LogCapture getInstance() {
        return instance;
    }

    private final LinkedList<LoggingEvent> _logging = new LinkedList<LoggingEvent>();

    public LogCapture() {
    }

    /**
     * Install appender to capture all logging events 
     */
    public void init() {
        // Adds a new root appender on each call, so calling init twice stores every event twice.
        Logger.getRootLogger().addAppender(new AppenderSkeleton() {
            @Override
            public boolean requiresLayout() {
                return false;
            }
            
            @Override
            public void close() {
            }
            
            @Override
            protected void append(final LoggingEvent e) {
                // The list is only changed on the event dispatch thread, so the LinkedList needs
                // no lock. Readers should also run on that thread.
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        _logging.add(e);
                        // Keeps at most the newest 10000 events and drops the oldest first.
                        while (_logging.size() > 10000) {
                            _logging.removeFirst();
                        }
                    }
                });
            }
        });
    }

    /**
     * Get all (captured) logging events
     * @return logging events
     */
    public List<LoggingEvent> getLogging() {
        // Returns the live list, not a snapshot.
        return _logging;
    }

}
