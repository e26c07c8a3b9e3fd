/*
 * Builds and owns the settings window. buildFrame creates the frame, fills it with a
 * SettingsContentPanel loaded from the cube and then from saved settings, and returns it. Closing
 * the window saves the page, lets it add cube change commands to the shared list, flushes Settings
 * and then clears the lock flag.
 */
package com.solvivan.maxbuddy.ui.settings;

import com.solvivan.maxbuddy.Icons;
import com.solvivan.maxbuddy.Settings;
import com.solvivan.maxbuddy.connection.BuddyConnection;
import com.solvivan.maxbuddy.launcher.Messages;

import de.eq3.max.al.core.command.ClientCommand;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SettingsWindowBuilder implements IConfigParent {

    private static final Log log = LogFactory.getLog(SettingsWindowBuilder.class);

    private final List<ClientCommand> changeCommands = new LinkedList<>();
    /**
     * Starts true and is cleared only while the window is being closed, after the save attempt.
     * isLocked therefore reports whether that has happened yet.
     */
    private final AtomicBoolean _locked = new AtomicBoolean(true);

    private JFrame _frame;
    private final BuddyConnection _connection;
    private SettingsContentPanel _mainPage;

    public SettingsWindowBuilder(BuddyConnection connection) {
        _connection = connection;
    }

    public JFrame buildFrame() {
        _frame = new JFrame("MAX!Buddy :: " + Messages.getString("mb.settings"));
        _frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        _frame.setIconImages(Icons.APP_LOGO);
        _frame.setSize(900, 700);

        _frame.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                try {
                    log.debug("Saving preferences...");
                    // The order is local save, then cube changes collected into changeCommands,
                    // then Settings.flush. An exception stops the remaining steps and is shown in
                    // a dialog, but the lock is still released and the window still closes.
                    _mainPage.save();
                    _mainPage.saveCube(changeCommands);
                    Settings.flush();
                } catch (Exception ex) {
                    log.error("Error saving preferences: " + ex.getMessage(), ex);
                    JOptionPane.showMessageDialog(_frame,
                            String.format(Messages.getString("mb.save-error"), ex.getMessage()),
                            Messages.getString("mb.error"),
                            JOptionPane.ERROR_MESSAGE);
                }
                _locked.set(false);
            }
        });
        init();
        return _frame;
    }

    public boolean isLocked() {
        return _locked.get();
    }

    private void init() {
        _mainPage = new SettingsContentPanel(this);
        _mainPage.loadCube();
        _mainPage.load();
        final JPanel contentPane = new JPanel(new BorderLayout());
        contentPane.add(_mainPage);
        _frame.setContentPane(contentPane);
    }

    @Override
    public void requestRefresh() {
        // Tab changes can call this before init has assigned _mainPage, for example while the
        // content panel is still being constructed. Such calls do nothing.
        if (_mainPage == null) {
            return;
        }
        _mainPage.save();
        _mainPage.load();
    }

    @Override
    public BuddyConnection getConnection() {
        return _connection;
    }

    /**
     * Returns the live list, not a copy, so it holds whatever saveCube added when the window
     * closed.
     */
    public List<ClientCommand> getChangeCommands() {
        return changeCommands;
    }

}
