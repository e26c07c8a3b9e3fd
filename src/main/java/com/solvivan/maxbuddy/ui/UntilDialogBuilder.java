/*
 * Builds a dialog where the user picks a future day and half-hour time slot; the temperature
 * passed to the constructor only appears in the heading. buildDialog creates the dialog, lets init
 * fill its content and packs it; the caller shows it and, once it has been disposed, reads
 * getSelectedDate. The OK and Cancel buttons share the _dialog and _selectedDate fields: OK stores
 * the combined date and closes, Cancel clears it and closes. The result is null until OK has
 * accepted a time that is not in the past.
 */
package com.solvivan.maxbuddy.ui;

import com.solvivan.maxbuddy.UIUtils;
import com.solvivan.maxbuddy.Utils;
import com.solvivan.maxbuddy.launcher.Messages;
import com.solvivan.maxbuddy.ui.settings.AbstractRenderer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.jdesktop.swingx.JXMonthView;
import org.jdesktop.swingx.calendar.DateSelectionModel;

public class UntilDialogBuilder {
    
    private final double    _temperature;
    
    private JDialog         _dialog;
    /**
     * Stays null until OK accepts a time, and Cancel sets it back to null.
     */
    private Date            _selectedDate;

    public UntilDialogBuilder(double temperature) {
        _temperature = temperature;
    }

    /**
     * Each call creates a new dialog and replaces _dialog, which the button actions close and use
     * as the parent of the error message.
     */
    public JDialog buildDialog() {
        _dialog = new JDialog((JFrame) null, "MAX!Buddy :: " + Messages.getString("mb.select-time"));
        init();
        _dialog.pack();
        return _dialog;
    }

    private void init() {
        final JXMonthView monthView = new JXMonthView(new Date());
        monthView.setTraversable(true);
        monthView.setSelectionMode(DateSelectionModel.SelectionMode.SINGLE_SELECTION);
        monthView.setSelectionDate(new Date());
        
        // Only hour and minute are reset, so each slot keeps the current seconds and milliseconds;
        // the loop yields 48 slots of today, 00:00, 00:30 and so on up to 23:30.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        DefaultComboBoxModel mdlTime = new DefaultComboBoxModel();
        Date now = new Date();
        boolean selected = false;
        for (int i = 0; i < 48; i++) {
            Date d = c.getTime();
            mdlTime.addElement(d);
            // Preselects the first slot later than now, e.g. at 14:10 the 14:30 slot; after 23:30
            // none matches, and the model keeps the first element 00:00, which
            // DefaultComboBoxModel selects when it is added.
            if (!selected && d.after(now)) {
                mdlTime.setSelectedItem(d);
                selected = true;
            }
            c.add(Calendar.MINUTE, 30);
        }
        // Always reporting no focus keeps the look and feel from painting the combo box in its
        // focused state.
        final JComboBox timePicker = new JComboBox(mdlTime) {
            @Override
            public boolean hasFocus() {
                return false;
            }
        };
        timePicker.setRenderer(new AbstractRenderer(Messages.getString("mb.time")) {
            // Short time style of the default locale, e.g. "14:30" or "2:30 PM".
            DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
            @Override
            protected String getDisplayValue(Object value) {
                return timeFormat.format(value);
            }
        });
        
        JPanel innerPanel = new JPanel(new BorderLayout(10, 10));
        innerPanel.add(monthView, BorderLayout.CENTER);
        innerPanel.add(timePicker, BorderLayout.SOUTH);
        
        JLabel heading = new JLabel(String.format(Messages.getString("mb.select-time-heading"), Utils.toNiceTemp(_temperature)), JLabel.CENTER);
        heading.setFont(UIUtils.FONT_BOLD);
        
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
        buttons.add(new JButton(new AbstractAction(Messages.getString("mb.ok")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only hour and minute come from the chosen slot; every other field keeps the
                // month view's selected date, e.g. the chosen day with the 14:30 slot gives that
                // day at 14:30.
                Calendar date = Calendar.getInstance();
                date.setTime(monthView.getSelectionDate());
                
                Calendar time = Calendar.getInstance();
                time.setTime((Date) timePicker.getSelectedItem());
                date.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
                date.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
                
                Date now = new Date();
                // A past time shows an error and returns with the dialog still open and
                // _selectedDate unchanged, so the user can choose again.
                if (date.getTime().before(now)) {
                    JOptionPane.showMessageDialog(_dialog, Messages.getString("mb.select-time-error-past"), Messages.getString("mb.error"), JOptionPane.ERROR_MESSAGE);
                    return;
                }
                _selectedDate = date.getTime();
                _dialog.dispose();
            }
        }));
        buttons.add(new JButton(new AbstractAction(Messages.getString("mb.cancel")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                _selectedDate = null;
                _dialog.dispose();
            }
        }));

        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(heading, BorderLayout.NORTH);
        // Added without a constraint, the inner panel goes to the centre of the BorderLayout.
        panel.add(innerPanel);
        panel.add(buttons, BorderLayout.SOUTH);
            
        _dialog.setContentPane(panel);
    }
    
    /**
     * Returns null after Cancel, or when OK has never accepted a time.
     */
    public Date getSelectedDate() {
        return _selectedDate;
    }

}
