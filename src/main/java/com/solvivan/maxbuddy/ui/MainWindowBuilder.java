/*
 * Builds and runs the main overview window: buildFrame calls init to create the badges, room grid,
 * menus and notification area, then starts a one-second Swing timer whose refresh updates the cube
 * clock every tick, room panels every 8th tick, duty-cycle and connection badges every 10th tick
 * and the Home menu every 60th. Room changes flow from changeRoomTemp into executeCommand, which
 * queues one ClientCommand per room on a single worker thread, shows a badge while each runs and
 * keeps its Future. hasActiveTasks uses those futures to refuse profile and settings changes while
 * commands are pending. Closing the window only hides it unless background mode is off, and exit
 * tears everything down, with a forced exit after eight seconds.
 */
package com.solvivan.maxbuddy.ui;

import com.solvivan.maxbuddy.ICommandExecutor;
import com.solvivan.maxbuddy.Icons;
import com.solvivan.maxbuddy.MAXBuddy;
import com.solvivan.maxbuddy.Settings;
import com.solvivan.maxbuddy.UIUtils;
import com.solvivan.maxbuddy.Utils;
import com.solvivan.maxbuddy.connection.BuddyConnection;
import com.solvivan.maxbuddy.connection.Order;
import com.solvivan.maxbuddy.launcher.Messages;
import com.solvivan.maxbuddy.ui.logging.LogViewerBuilder;
import com.solvivan.maxbuddy.ui.notifications.NotificationBadge;
import com.solvivan.maxbuddy.ui.notifications.NotificationController;
import com.solvivan.maxbuddy.ui.notifications.NotificationFactory;
import com.solvivan.maxbuddy.ui.notifications.NotificationListener;
import com.solvivan.maxbuddy.ui.notifications.WarningBadge;
import com.solvivan.maxbuddy.ui.room.RealRoomPanel;
import com.solvivan.maxbuddy.ui.room.RoomPanel;
import com.solvivan.maxbuddy.ui.room.VirtualRoomPanel;
import com.solvivan.maxbuddy.ui.settings.SettingsWindowBuilder;
import com.solvivan.maxbuddy.updater.IUpdateCallback;
import com.solvivan.maxbuddy.updater.UpdateCheck;

import de.eq3.max.al.core.command.ClientCommand;
import de.eq3.max.al.core.command.SetRoomAutoMode;
import de.eq3.max.al.core.command.SetRoomAutoModeWithTemperature;
import de.eq3.max.al.core.command.SetRoomPermanentMode;
import de.eq3.max.al.core.command.SetRoomTemporaryMode;
import de.eq3.max.al.core.cubestate.IRoom;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.text.DateFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXTitledPanel;
import org.jdesktop.swingx.VerticalLayout;

/**
 * The main window builder. Cares for boot up and signaling of closing
 */
@SuppressWarnings("serial")
public class MainWindowBuilder implements ICommandExecutor, NotificationListener {

    private static final Log log = LogFactory.getLog(MainWindowBuilder.class);

    /**
     * Shared by room panels, the status checks and the worker thread; every command is executed
     * through it.
     */
    private final BuddyConnection _connection;

    private JFrame _frame;
    private JPanel _roomsPanel;
    private JMenu _mnuHome;

    /**
     * The timer is created here but only started in buildFrame after init, because refresh
     * dereferences badges that init creates. Swing timers fire on the event dispatch thread, so
     * refresh may touch components directly.
     */
    private Timer _uiRefresh = new Timer(1000, new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            refresh();
        }
    });

    /**
     * Each badge is created once in init and reused; the status methods find them in the
     * controller by identity (==), not by message.
     */
    private NotificationBadge _clockBadge, _dutyCycleWarnBadge, _dutyCycleErrorBadge, _noConnectionErrorBadge;

    private final NotificationController _notificationController = new NotificationController();
    /**
     * A single worker thread, so queued commands run one after another in submission order.
     */
    private ExecutorService _exec = Executors.newSingleThreadExecutor();

    /**
     * Replaced as a whole by initRooms; refresh and changeRoomTemp iterate whichever list is
     * current.
     */
    private List<RoomPanel> _lstRoomPanels = new LinkedList<RoomPanel>();

    /**
     * Non-null only while that window exists; each is reset to null in its windowClosed handler so
     * the next open builds a fresh one.
     */
    private JFrame _settingsFrame, _logFrame;

    private static final String WINDOW_TITLE = "MAX!Buddy :: " + Messages.getString("mb.overview");

    public MainWindowBuilder(final BuddyConnection connection) {
        _connection = connection;
    }

    public JFrame buildFrame() {
        _frame = new JFrame(WINDOW_TITLE);
        // Closing only hides the frame; the windowClosing handler decides whether the application
        // actually exits.
        _frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

        _frame.setIconImages(Icons.APP_LOGO);
        updateTitle();
        init();
        // Packing must come after init has filled the content pane, or the size would ignore the
        // rooms.
        _frame.pack();
        // make sure that frame is not taller than screen - 20 pixels
        final Rectangle rect = _frame.getGraphicsConfiguration().getBounds();
        // Example: on a 1080-pixel-high screen a frame packed to 1200 pixels is cut to 1060 pixels
        // high and made 30 pixels wider.
        if (_frame.getHeight() > (rect.height - 20)) {
            log.debug("Limit max size");
            _frame.setSize(_frame.getWidth() + 30, rect.height - 20);
        }
        initWindowListener();
        _notificationController.start();
        _uiRefresh.start();

        // When starting minimized the frame is not shown yet, so new badges go to the tray until
        // windowOpened or windowActivated removes this listener.
        if (Settings.getBoolean("launch.minimized", false)) {
            registerWarningReceiver();
        }
        return _frame;
    }

    /** update the frame title to contain the current active profile */
    private void updateTitle() {
        // With profile display on but no active profile the title is left as it was; with profile
        // "Winter" it becomes WINDOW_TITLE + " [Winter]".
        if (!Settings.getBoolean("title.display.profile", false)) {
            _frame.setTitle(WINDOW_TITLE);
            return;
        }

        final String currentProfile = Settings.get("active.profile", null);
        if (currentProfile != null) {
            _frame.setTitle(WINDOW_TITLE + " [" + currentProfile + "]");
        }
    }

    private void initWindowListener() {
        _frame.addWindowListener(new WindowAdapter() {

            // While the window is visible badges appear in it, so tray popups are switched off.
            @Override
            public void windowOpened(WindowEvent e) {
                removeWarningReceiver();
            }

            @Override
            public void windowActivated(WindowEvent e) {
                // Showing the window again from the tray fires no windowOpened, so the receiver
                // is removed here as well.
                removeWarningReceiver();
            }

            // Fires when the user closes the window; since the frame is only hidden, windowClosed
            // does not follow here.
            @Override
            public void windowClosing(WindowEvent e) {
                // Background mode defaults to on when the setting is absent.
                if (!Settings.getBoolean("background.active", true)) {
                    exit();
                    return;
                }

                // Run in background
                registerWarningReceiver();
                // The explanatory tray message is shown at most twice: counter 0 shows it and
                // stores 1, 1 shows it and stores 2, and from 2 on it is skipped. Settings.flush
                // persists the count across restarts.
                if (Settings.getInt("background.notification", 0) >= 2) {
                    return;
                }
                Settings.putInt("background.notification", Settings.getInt("background.notification", 0) + 1);
                Settings.flush();
                MAXBuddy.TRAY.displayMessage(Messages.getString("mb.still-running"),
                        Messages.getString("mb.still-running-explain"), TrayIcon.MessageType.INFO);
            }

            // Only reached after dispose, which exit performs; hiding the window does not stop the
            // timer or the controller.
            @Override
            public void windowClosed(WindowEvent e) {
                _uiRefresh.stop();
                _notificationController.stop();
            }
        });
    }

    private void registerWarningReceiver() {
        _notificationController.addNotificationListener(this);
    }

    private void removeWarningReceiver() {
        _notificationController.removeNotificationListener(this);
    }

    /**
     * Called by the controller for each badge added while this listener is registered;
     * WarningBadge instances use the tray's WARNING type, all others INFO.
     */
    public void badgeAdded(NotificationBadge badge) {
        MAXBuddy.TRAY.displayMessage("MAX!Buddy", badge.getMessage(),
                (badge instanceof WarningBadge ? TrayIcon.MessageType.WARNING : TrayIcon.MessageType.INFO));
    }

    public void badgeRemoved(NotificationBadge badge) {
    }

    private int _refreshTicks;

    /**
     * Medium date style with short time style in the default locale, for the cube clock badge.
     */
    private DateFormat timeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

    /**
     * With the one-second timer, room panels refresh every 8 s, duty-cycle and connection badges
     * every 10 s and the Home menu every 60 s. For example tick 40 runs both the room and status
     * updates, and tick 120 runs all three.
     */
    private void refresh() {
        _refreshTicks++;
        _clockBadge.setMessage(String.format(Messages.getString("mb.cube-time"),
                timeFormat.format(_connection.getCubeTime())));
        if (_refreshTicks % 8 == 0) {
            for (final RoomPanel p : _lstRoomPanels) {
                p.refresh();
            }
        }
        if (_refreshTicks % 10 == 0) {
            updateDutyCycleStatus();
            updateConnectionStatus();
        }

        // Update home menu every minute
        if (_refreshTicks % 60 == 0) {
            updateHomeMenu();
        }
    }

    private void updateConnectionStatus() {
        // The connection counts as lost once its last successful connect is more than 60 seconds
        // old.
        final boolean warn = _connection.isLastConnectOlderThan(60, TimeUnit.SECONDS);
        boolean warnEmitted = false;

        // Scanning the current badges makes the error badge appear only once and go away as soon
        // as the connection recovers.
        for (NotificationBadge b : _notificationController.getBadges()) {
            warnEmitted |= (b == _noConnectionErrorBadge);
        }

        if (warn && !warnEmitted) {
            _notificationController.addBadge(_noConnectionErrorBadge);
        }

        if (!warn && warnEmitted) {
            _notificationController.removeBadge(_noConnectionErrorBadge);
        }

    }

    /**
     * Above 70 the warning applies and at 98 or more the error replaces it. At 85 the warning is
     * shown and any error badge removed; at 99 the error is added and the warning removed; at 50
     * both are removed.
     */
    private void updateDutyCycleStatus() {
        final int dutyCycle = _connection.getDutyCycle();
        final boolean warn = dutyCycle > 70;
        final boolean error = dutyCycle >= 98;

        if (warn) {
            // The warning text is rewritten on every check, so an already shown badge follows the
            // current percentage.
            _dutyCycleWarnBadge.setMessage(String.format(Messages.getString("mb.dutycycle"), dutyCycle + "%"));
        }

        boolean warnEmitted = false;
        boolean errorEmitted = false;

        for (NotificationBadge b : _notificationController.getBadges()) {
            warnEmitted |= (b == _dutyCycleWarnBadge);
            errorEmitted |= (b == _dutyCycleErrorBadge);
            if ((b == _dutyCycleWarnBadge) && (error || !warn)) {
                _notificationController.removeBadge(_dutyCycleWarnBadge);
            } else if ((b == _dutyCycleErrorBadge) && !error) {
                _notificationController.removeBadge(_dutyCycleErrorBadge);
            }
        }

        // The else branch means the warning is never added while the error applies.
        if (error && !errorEmitted) {
            _notificationController.addBadge(_dutyCycleErrorBadge);
        } else if (warn && !warnEmitted) {
            _notificationController.addBadge(_dutyCycleWarnBadge);
        }
    }

    public IUpdateCallback createUpdateCallback() {
        // The dialog is posted with invokeLater so it is built on the event dispatch thread
        // whatever thread reports the update.
        return new IUpdateCallback() {

            public void updateAvailable(final UpdateCheck.UpdateInfo info) {
                EventQueue.invokeLater(new Runnable() {

                    public void run() {

                        final int decision = JOptionPane.showConfirmDialog(_frame,
                                Messages.getString("mb.update-notification") + info.installed
                                        + Messages.getString("mb.7") + info.available + Messages.getString("mb.8")
                                        + info.url + Messages.getString("mb.9"), Messages
                                        .getString("mb.update-notification-title"), JOptionPane.YES_NO_OPTION,
                                JOptionPane.INFORMATION_MESSAGE);
                        // Only an explicit Yes opens the browser; No and closing the dialog do
                        // nothing.
                        if (decision != JOptionPane.YES_OPTION) {
                            return;
                        }

                        try {
                            Desktop.getDesktop().browse(new URL(info.url).toURI());
                        } catch (Exception e) {
                            // Errors from building the URL or opening the browser are only logged,
                            // not shown to the user.
                            log.error("Error opening url", e);
                        }
                    }
                });
            }
        };
    }

    /**
     * Rebuilds the room grid from the connection's last state: one RealRoomPanel per room, then
     * VirtualRoomPanels numbered 1 to the virtual.rooms setting. Also called after the settings
     * window closes, when rooms or the layout may have changed.
     */
    private void initRooms() {
        final List<RoomPanel> newRooms = new LinkedList<RoomPanel>();
        for (IRoom r : _connection.getLastState().getRooms()) {
            newRooms.add(new RealRoomPanel(this, r.getId()));
        }

        final int vRooms = Settings.getInt("virtual.rooms", 0);
        for (int i = 1; i <= vRooms; i++) {
            newRooms.add(new VirtualRoomPanel(i));
        }

        // remove all components
        _roomsPanel.removeAll();

        // build the layout
        _roomsPanel.setBorder(new EmptyBorder(5, 0, 0, 0));
        LayoutManager layout;
        // A single room fills the area through BorderLayout. Otherwise GridLayout with 0 rows adds
        // rows as needed, for example 5 rooms in the default 2 columns give 3 rows, with 6-pixel
        // gaps.
        if (newRooms.size() == 1) {
            layout = new BorderLayout();
        } else {
            layout = new GridLayout(0, Settings.getInt("layout.cols", 2), 6, 6);
        }

        _roomsPanel.setLayout(layout);

        // fill all rooms
        for (final RoomPanel builder : newRooms) {
            final JXTitledPanel roomPanel = new JXTitledPanel(builder.getRoomName(), builder.buildPanel());
            roomPanel.setTitleFont(UIUtils.FONT_BOLD.deriveFont(16f));
            _roomsPanel.add(roomPanel);
            builder.refresh();
        }

        // The list is swapped only after every panel is built and refreshed, so refresh and
        // changeRoomTemp never see a half-filled list.
        _lstRoomPanels = newRooms;
        // Needed because components change after the frame has been packed and shown.
        _roomsPanel.revalidate();
        _roomsPanel.repaint();
    }

    private void init() {
        // The badges must exist before the notification panel is built around the clock badge and
        // before the timer starts.
        _clockBadge = NotificationFactory.createSimpleBadge("---", 4);
        _dutyCycleWarnBadge = NotificationFactory.createWarning("---");
        _dutyCycleErrorBadge = NotificationFactory.createWarning(Messages.getString("mb.dutycycle-error"));
        _noConnectionErrorBadge = NotificationFactory.createWarning(Messages.getString("mb.connection-error"));

        _roomsPanel = new JPanel();
        initRooms();

        final JMenuBar menu = new JMenuBar();
        JMenu mnuFile;
        menu.add(mnuFile = new JMenu(Messages.getString("mb.file")));
        mnuFile.add(new JMenuItem(new AbstractAction(Messages.getString("mb.profiles")) {

            public void actionPerformed(ActionEvent event) {
                // Switching profiles is refused while queued commands are still pending.
                if (hasActiveTasks()) {
                    JOptionPane.showMessageDialog(_frame, Messages.getString("mb.changes-active-error"),
                            Messages.getString("mb.error"), JOptionPane.WARNING_MESSAGE);
                    return;
                }
                final ProfileWindowBuilder profileBuilder = new ProfileWindowBuilder(MainWindowBuilder.this);
                final JFrame f = profileBuilder.buildFrame();
                f.setLocationRelativeTo(_frame);
                f.setVisible(true);
                f.addWindowListener(new WindowAdapter() {

                    @Override
                    public void windowClosed(final WindowEvent e) {
                        // The listener removes itself so a closed profile frame keeps no reference
                        // to it.
                        f.removeWindowListener(this);
                        updateTitle(); // update the titlebar in case the profile was changed
                    }

                });

            }
        }));
        mnuFile.addSeparator();
        mnuFile.add(new JMenuItem(new AbstractAction(Messages.getString("mb.settings")) {

            public void actionPerformed(ActionEvent ae) {
                openSettings();
            }

        }));
        mnuFile.add(new JMenuItem(new AbstractAction(Messages.getString("mb.protocol")) {

            public void actionPerformed(ActionEvent ae) {
                openLogViewer();
            }

        }));
        mnuFile.addSeparator();
        // Adding the Action directly lets JMenu create the menu item for it.
        mnuFile.add(new AbstractAction(Messages.getString("mb.exit")) {

            public void actionPerformed(final ActionEvent event) {
                exit();
            }
        });

        // _mnuHome must be assigned before updateHomeMenu, which fills it.
        menu.add(_mnuHome = new JMenu(Messages.getString("mb.home")));
        updateHomeMenu();

        _frame.setJMenuBar(menu);

        // The FlowLayout wrapper keeps the room grid at its preferred size, centered, instead of
        // stretching it over the whole scroll viewport.
        final JPanel roomsWrapper = new JPanel(new FlowLayout(FlowLayout.CENTER));
        roomsWrapper.add(_roomsPanel);

        final JScrollPane scrlRooms = new JScrollPane(roomsWrapper);
        scrlRooms.setBorder(new EmptyBorder(0, 0, 0, 0));

        _clockBadge.setHorizontalAlignment(SwingConstants.CENTER);

        // The clock badge is handed to the controller's panel together with the other
        // notifications.
        final JPanel notificationContainer = _notificationController.buildPanel(_clockBadge);
        final JPanel notificationWrapper = new JPanel(new VerticalLayout(5));
        notificationWrapper.setBorder(BorderFactory.createEmptyBorder(5, 0, 10, 0));
        notificationWrapper.add(new JSeparator(JSeparator.HORIZONTAL));
        notificationWrapper.add(notificationContainer);

        final JPanel contentPane = new JPanel(new BorderLayout());
        contentPane.add(scrlRooms);
        contentPane.add(notificationWrapper, BorderLayout.SOUTH);
        _frame.setContentPane(contentPane);
    }

    private void updateHomeMenu() {
        // While the menu is open it is left alone, so items the user is about to click are not
        // replaced; the next 60-second tick tries again.
        if (_mnuHome.isPopupMenuVisible()) {
            return;
        }
        log.debug("updateHomeMenu()");
        _mnuHome.removeAll();

        // The popup is built only as a source of items: every component from index 1 on is moved
        // into the Home menu and the first is left out.
        final JPopupMenu popup = PopupUtil.createTempSwitch(null, this);

        while (popup.getComponentCount() > 1) {
            // Adding a Swing component to another container removes it from its old parent, so the
            // popup shrinks on each pass and the loop ends.
            _mnuHome.add(popup.getComponents()[1]);
        }
    }

    /**
     * A null caller means the whole house: every RealRoomPanel's room is included once, virtual
     * rooms never are, and with export.pumproom.enable the room whose id matches
     * export.pumproom.roomid is skipped. One command per affected room is then queued through
     * executeCommand.
     */
    public void changeRoomTemp(final IRoom caller, final Order order) {
        final List<IRoom> affectedRooms = new LinkedList<IRoom>();

        if (caller == null) {
            log.debug("changeRoomTemp(HOUSE, " + order + ")");
        } else {
            log.debug("changeRoomTemp(" + caller.getName() + " [" + caller.getId() + "] " + order + ")");
            affectedRooms.add(caller);
        }

        if (caller == null) { // whole house is affected
            for (final RoomPanel p : _lstRoomPanels) {
                if ((p instanceof RealRoomPanel) && !affectedRooms.contains(p.getRoom())) {
                    // Exclude room for pump adjustment
                    if (!Settings.getBoolean("export.pumproom.enable", false)
                            || (Settings.getInt("export.pumproom.roomid", Integer.MIN_VALUE) != p.getRoom().getId())) {
                        affectedRooms.add(p.getRoom());
                    }
                }
            }
        }

        // Build commands

        switch (order.getTargetMode()) {
        case AUTO:
            for (final IRoom r : affectedRooms) {
                MainWindowBuilder.this.executeCommand(new SetRoomAutoMode(r.getId()));
            }
            break;
        case PERMAMENT:
            for (final IRoom r : affectedRooms) {
                MainWindowBuilder.this.executeCommand(new SetRoomPermanentMode(r.getId(), //
                        getResolvedTemperature(r, order)));
            }
            break;
        case TEMPORARY:
            for (final IRoom r : affectedRooms) {
                // Only temporary mode also passes the order's setpoint to the command.
                executeCommand(new SetRoomTemporaryMode(r.getId(), getResolvedTemperature(r, order), order
                        .getSetpoint()));
            }
            break;
        case TEMPORARY_AUTO:
            for (final IRoom r : affectedRooms) {
                executeCommand(new SetRoomAutoModeWithTemperature(r.getId(), getResolvedTemperature(r, order)));
            }
            break;
        default:
            log.error("Unknown target mode: " + order);
        }
    }

    /**
     * Resolve the in fact desired temperature because the specified order is just a placeholder for comfort/eco.
     * 
     * @param r
     *            The room
     * @param order
     *            The order
     * @return The temperature
     */
    private double getResolvedTemperature(final IRoom r, final Order order) {
        // Double.MAX_VALUE in the order selects the room's comfort temperature and
        // Double.MIN_VALUE (the smallest positive double) its eco temperature; any other value,
        // such as 21.5, is used as given.
        if (order.getTemperature() == Double.MAX_VALUE) {
            return r.getComfortTemperature();
        }
        if (order.getTemperature() == Double.MIN_VALUE) {
            return r.getEcoTemperature();
        }
        return order.getTemperature();
    }

    /** pending queue */
    private ConcurrentLinkedQueue<Future<?>> _clientCommands = new ConcurrentLinkedQueue<Future<?>>();

    /**
     * Removes finished futures from the queue and reports whether any are left; both profile
     * switching and opening settings use it as a gate.
     */
    private synchronized boolean hasActiveTasks() {
        log.debug("hasActiveTasks() " + _clientCommands.size());
        for (final Iterator<Future<?>> iterator = _clientCommands.iterator(); iterator.hasNext();) {
            if (iterator.next().isDone()) {
                iterator.remove();
            }
        }
        log.debug("hasActiveTasks() = " + _clientCommands.size());
        return !_clientCommands.isEmpty();
    }

    /**
     * Execute a client command in background. The execution will be shown as a notification message.
     * 
     * @param command
     *            The command
     */
    void executeCommand(final ClientCommand command) {
        // Callers must be on the event dispatch thread, otherwise a RuntimeException is thrown;
        // the description and badge are built here before the work is queued.
        if (!EventQueue.isDispatchThread()) {
            throw new RuntimeException("I'm not on EDT!");
        }
        final String order = Utils.toString(command, _connection.getLastState());
        log.info("Enqueue: " + command.getClass() + "/" + order);
        final NotificationBadge badge = NotificationFactory.createSimpleBadge(order);
        // The Future is stored so hasActiveTasks can tell whether this command is still queued or
        // running.
        _clientCommands.offer(_exec.submit(new Runnable() {

            public void run() {
                log.debug("Prepare execute: " + order);
                // show notification on event queue
                EventQueue.invokeLater(new Runnable() {

                    public void run() {
                        _notificationController.addBadge(badge);
                    }
                });
                log.debug("Checking connection...");
                // Polls once a second until the connection is up with no disconnect pending; a
                // connection that never comes back keeps this and all later commands waiting.
                while (!_connection.isConnected() || _connection.isDisconnectPending()) {
                    log.debug("Waiting - Connected: " + _connection.isConnected() + " / Disconnect pending: "
                            + _connection.isDisconnectPending());
                    Utils.sleep(1.0);
                }
                log.debug("Execute: " + order);
                _connection.execute(command);
                log.debug("Executed: " + order);
                // keep the message for some time
                Utils.sleep(3.0);
                EventQueue.invokeLater(new Runnable() {

                    public void run() {
                        _notificationController.removeBadge(badge);
                        badge.setTimeoutValue(0);
                    }
                });
            }
        }));
    }

    public NotificationController getNotificationController() {
        return _notificationController;
    }

    public BuddyConnection getConnection() {
        return _connection;
    }

    /**
     * Show settings window or bring the existing frame to the front.
     */
    public void openSettings() {
        // An existing settings window is brought back even while commands are pending; only
        // creating a new one is refused.
        if (_settingsFrame != null) {
            _settingsFrame.setVisible(true);
            _settingsFrame.toFront();
            return;
        }

        if (hasActiveTasks()) {
            JOptionPane.showMessageDialog(_frame, Messages.getString("mb.changes-active-error"), Messages
                    .getString("mb.error"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        final SettingsWindowBuilder settingsBuilder = new SettingsWindowBuilder(_connection);
        _settingsFrame = settingsBuilder.buildFrame();
        _settingsFrame.setLocationRelativeTo(_frame); // Center
        _settingsFrame.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosed(final WindowEvent we) {

                // windowClosed runs on the event dispatch thread, so the executeCommand calls
                // below pass its thread check.
                we.getWindow().removeWindowListener(this);
                MainWindowBuilder.this._settingsFrame = null;

                try {
                    // Update autostart settings
                    Utils.checkAutostartSetting();
                } catch (Exception e) {
                    log.error("Error storing settings", e);
                    JOptionPane.showMessageDialog(MainWindowBuilder.this._frame, String.format(Messages.getString("mb.save-error"),
                            e.getMessage()), Messages.getString("mb.error"), JOptionPane.ERROR_MESSAGE);
                }

                // rebuild UI
                initRooms();
                updateTitle(); // update the titlebar in case the profile was changed

                // Commands collected by the settings window are only sent after the UI has been
                // rebuilt.
                final List<ClientCommand> cmds = settingsBuilder.getChangeCommands();

                for (final ClientCommand cmd : cmds) {
                    executeCommand(cmd);
                }
            }
        });
        _settingsFrame.setVisible(true);
    }

    /**
     * Show log viewer window or bring the existing frame to the front.
     */
    public void openLogViewer() {
        if (_logFrame != null) {
            _logFrame.setVisible(true);
            _logFrame.toFront();
            return;
        }

        final LogViewerBuilder logviewBuilder = new LogViewerBuilder();
        _logFrame = logviewBuilder.buildFrame();
        // A null argument centers the log window on the screen rather than over the main frame.
        _logFrame.setLocationRelativeTo(null); // Center
        _logFrame.setVisible(true);
        _logFrame.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosed(final WindowEvent e) {
                e.getWindow().removeWindowListener(this);
                MainWindowBuilder.this._logFrame = null;

            }
        });
    }

    /**
     * A daemon thread ends the JVM after eight seconds in case the normal shutdown leaves it
     * running; being a daemon, it does not itself keep the JVM alive. The executor is shut down so
     * it accepts no new commands, but already queued ones may still run until then.
     */
    public void exit() {
        log.info("exit()");

        final Thread t = new Thread(new Runnable() {

            public void run() {
                Utils.sleep(8.0);
                log.warn("Forcing shutdown");
                System.exit(0);
            }
        });
        t.setDaemon(true);
        t.start();

        _exec.shutdown();
        _connection.close();

        _notificationController.stop();
        _uiRefresh.stop();

        // Each frame field is copied into a local before the null check and dispose.
        JFrame temp = _logFrame;
        if (temp != null) {
            temp.dispose();
        }
        temp = _settingsFrame;
        if (temp != null) {
            temp.dispose();
        }

        _frame.dispose();
        try {
            // Exceptions from tray removal are deliberately ignored so the shutdown goes on.
            SystemTray.getSystemTray().remove(MAXBuddy.TRAY);
        } catch (Exception ignorable) {
        }
    }

    /**
     * toFront after setVisible raises a frame that was already visible behind other windows.
     */
    public void show() {
        _frame.setVisible(true);
        _frame.toFront();
    }
}
