/*
 * Swing panel showing one centered bold label, with an optional icon, that the notification
 * controller rotates through. Each badge carries a repeat counter and a timeout. repeat() uses up
 * the counter each time the controller takes the badge from its queue. The timeout is counted in
 * one-second controller ticks and sets how long the badge stays on screen. The public constructors
 * chain down to the private one, which sets the counter, timeout, font, border and layout before
 * the message and icon are applied.
 */
package com.solvivan.maxbuddy.ui.notifications;

import com.solvivan.maxbuddy.UIUtils;

import java.awt.BorderLayout;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class NotificationBadge extends JPanel
{
    private final JLabel _text = new JLabel(" ");
    
    private int _repeatCounter;
    
    /**
     * One tick is one second (one timer interval).
     */
    private int _timeoutValue;
    
    static final int DEFAULT_TIMEOUT = 8;
    /**
     * Integer.MAX_VALUE means repeat forever, because repeat() never decrements it.
     */
    private static final int DEFAULT_REPEAT = Integer.MAX_VALUE;

    /**
     * Creates a simple badge.
     */
    NotificationBadge()
    {
        this(DEFAULT_REPEAT, DEFAULT_TIMEOUT);
    }

    /**
     * Creates a simple badge.
     */
    NotificationBadge(String message)
    {
        this(message, DEFAULT_REPEAT, DEFAULT_TIMEOUT);
    }

    /**
     * Creates a simple badge.
     */
    NotificationBadge(String message, ImageIcon logo)
    {
        this(message, logo, DEFAULT_REPEAT, DEFAULT_TIMEOUT);
    }

    private NotificationBadge(int repeatCounter, int timeoutValue)
    {
        _repeatCounter = repeatCounter;
        _timeoutValue = timeoutValue;
        
        _text.setFont(UIUtils.FONT_BOLD);
        _text.setHorizontalAlignment(SwingConstants.CENTER);
        
        setBorder(new EmptyBorder(5, 5, 5, 5));
        
        setLayout(new BorderLayout(5, 5));
        add(_text);
    }

    NotificationBadge(String message, int repeatCounter, int timeoutValue)
    {
        this(repeatCounter, timeoutValue);
        _text.setText(message);
    }
    
    NotificationBadge(String message, ImageIcon logo, int repeatCounter, int timeoutValue)
    {
        this(message, repeatCounter, timeoutValue);
        _text.setIcon(logo);
    }

    public int getRepeatCounter()
    {
        return _repeatCounter;
    }

    public void setRepeatCounter(int repeatCounter)
    {
        this._repeatCounter = repeatCounter;
    }
    
    /**
     * Tells the controller whether to put the badge back in its queue. A counter of 0 gives false
     * on the first call (0 becomes -1), so the badge shows once; a counter of 2 gives true, true,
     * then false, so it shows three times.
     */
    boolean repeat()
    {
        return _repeatCounter == Integer.MAX_VALUE || --_repeatCounter >= 0;
    }

    public void setMessage(String message)
    {
        _text.setText(message);
    }

    public void setMessage(ImageIcon icon)
    {
        _text.setIcon(icon);
    }

    public void setHorizontalAlignment(int alignment)
    {
        _text.setHorizontalAlignment(alignment);
    }

    public void setTimeoutValue(int timeoutValue)
    {
        this._timeoutValue = timeoutValue;
    }

    public long getTimeoutValue()
    {
        return _timeoutValue;
    }

    public String getMessage()
    {
        return _text.getText();
    }
}
