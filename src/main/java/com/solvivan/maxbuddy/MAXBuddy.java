/*
 * Starts the application: it captures logging, upgrades and dumps the settings, then picks a cube
 * from -connect arguments or a network search. With exactly one candidate it connects on a
 * background thread; otherwise, unless headless, a login window is shown and a watcher thread
 * waits for the user's choice. Once connected, openMainWindow puts the measurement, agent, script
 * and update tasks on one shared timer and, with a GUI, builds the main window and tray icon. The
 * tray menu is then rebuilt from the latest cube state every minute on the event thread.
 */
package com.solvivan.maxbuddy;

import com.solvivan.maxbuddy.agents.Agents;
import com.solvivan.maxbuddy.connection.BuddyConnection;
import com.solvivan.maxbuddy.connection.CubeInfo;
import com.solvivan.maxbuddy.connection.CubeSearch;
import com.solvivan.maxbuddy.launcher.Launcher;
import com.solvivan.maxbuddy.launcher.Messages;
import com.solvivan.maxbuddy.launcher.Prerequisites;
import com.solvivan.maxbuddy.measurements.MeasurementProviders;
import com.solvivan.maxbuddy.measurements.TemperatureMeasurement;
import com.solvivan.maxbuddy.scripts.Scripts;
import com.solvivan.maxbuddy.ui.LoginWindowBuilder;
import com.solvivan.maxbuddy.ui.MainWindowBuilder;
import com.solvivan.maxbuddy.ui.PopupUtil;
import com.solvivan.maxbuddy.ui.logging.LogCapture;
import com.solvivan.maxbuddy.updater.IUpdateCallback;
import com.solvivan.maxbuddy.updater.UpdateCheck;

import de.eq3.max.al.core.cubestate.IRoom;

import java.awt.EventQueue;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MAXBuddy {

	private static final Log log = LogFactory.getLog(MAXBuddy.class);

	/**
	 * One timer thread runs every periodic task in turn, so a slow task delays the others. It is a
	 * daemon thread only when a GUI exists; headless, it keeps the JVM running after run()
	 * returns.
	 */
	private static final Timer SCHEDULER = new Timer("Scheduler", !Launcher.isHeadless());

	/**
	 * Null in headless mode; every use of it sits in the GUI branch of openMainWindow or in the
	 * tray updater that branch schedules.
	 */
	public static final TrayIcon TRAY = Launcher.isHeadless() ? null : new TrayIcon(Icons.TRAY_ICON, "MAX!Buddy");

	/**
	 * Started on the event dispatch thread by main; connecting and waiting for the login choice
	 * happen on new threads, while the network search runs here.
	 */
	public static void run(String[] args) {
		log.debug("MAXBuddy.run(" + Arrays.toString(args) + ")");
		LogCapture.getInstance().init();
		Settings.upgradeSettings();

		// Dump settings
		log.debug("Settings dump:");
		for (Map.Entry<Object, Object> e : Settings.get().entrySet()) {
			String key = e.getKey().toString();
			String val = e.getValue().toString();
			// Any key containing "password", such as ipwe1.password or dwd.password, has its value
			// masked before logging.
			if (key.contains("password"))
				val = "[HIDDEN]";
			log.debug(key + "=" + val);
		}

		// Process args
		List<CubeInfo> connections = new LinkedList<CubeInfo>();
		for (int i = 0; i < args.length; i++) {
			// Each -connect adds one candidate, so giving it twice leads to the login window
			// instead of a direct connect. A trailing -connect with no value is ignored.
			if ("-connect".equals(args[i]) && i + 1 < args.length) {
				// This consumes the following argument. "cubehost:4000" gives host "cubehost" and
				// port 4000. Without a colon the port stays 62910. A port that is no number drops
				// the option, so the search runs instead.
				String host = args[++i];
				int port = LoginWindowBuilder.DEFAULT_PORT;
				if (host.contains(":")) {
					try {
						port = Integer.parseInt(host.substring(host.indexOf(':') + 1));
					} catch (NumberFormatException e) {
						log.error("Invalid port in -connect " + host);
						continue;
					}
					host = host.substring(0, host.indexOf(':'));
				}
				// Only host and port of each candidate are read in this class.
				connections.add(new CubeInfo("", host, port, 999));
			}
		}

		try {
			// The network search is skipped whenever at least one -connect candidate was parsed.
			if (connections.isEmpty()) {
				log.debug("Searching for MAX!Cube...");
				connections.addAll(CubeSearch.listCubes(2500));
			}

			log.debug("Detected cube(s): " + connections.size());

			// Exactly one candidate connects directly; zero or several fall through to the
			// headless exit or to the login window.
			if (connections.size() == 1) {

				// Only one connection, use it
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							CubeInfo info = connections.get(0);
							// On failure no retry is made; the error is logged and shown in a
							// dialog posted to the event thread.
							openMainWindow(ConnectionUtil.connectCube(info.getHost(), info.getPort()));
						} catch (final Exception ex) {
							log.error("Startup error", ex);
							EventQueue.invokeLater(new Runnable() {
								@Override
								public void run() {
									JOptionPane.showMessageDialog(null, String.format(Messages.getString("mb.starterror"), ex.getClass().getName(), ex.getMessage()), Messages.getString("mb.error"), JOptionPane.ERROR_MESSAGE);
								}
							});
						}
					}
				}).start();
				// The connection is opened in the background thread
				return;
			}
		} catch (IOException ex) {
			// A failed search is logged and handled like finding no cube, so control falls through
			// to the headless exit or the login window.
			log.error("Error searching or connecting", ex);
		}

		// This point is only reached if connections.size() != 1
		if (Launcher.isHeadless()) {
			log.error("Headless Mode: No cube found. Please specifiy a cube ip with the -connect parameter.");
			return;
		}

		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				final LoginWindowBuilder loginBuilder = new LoginWindowBuilder();
				// Scan failed or multiple connections found, offer choice
				final JFrame loginFrame = loginBuilder.buildFrame();
				// Open if not explicitly said not to
				if (!Settings.getBoolean(Settings.LAUNCH_MINIMIZED, false)) {
					loginFrame.setVisible(true);
				}
				// Wait for connection choice in seperate thread
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Polls the login builder until it is unlocked, calling Utils.sleep(1)
						// between checks.
						while (loginBuilder.isLocked()) {
							Utils.sleep(1);
						}
						final BuddyConnection connection = loginBuilder.getSelectedConnection();
						// With no selection the thread returns before the dispose step below, so
						// the login frame is left as it is.
						if (connection == null) {
							return;
						}
						try {
							openMainWindow(connection);
						} catch (final Exception ex) {
							log.error("Startup error", ex);
							EventQueue.invokeLater(new Runnable() {
								@Override
								public void run() {
									JOptionPane.showMessageDialog(null, String.format(Messages.getString("mb.starterror"), ex.getClass().getName(), ex.getMessage()), Messages.getString("mb.error"), JOptionPane.ERROR_MESSAGE);
								}
							});
						}
						// Close login window
						EventQueue.invokeLater(new Runnable() {
							@Override
							public void run() {
								// Runs after openMainWindow has returned or failed; in GUI mode
								// that call waits for the main window, so the login frame closes
								// only once it exists.
								loginFrame.dispose();
							}
						});
					}
				}).start();
			}
		});
	}

	/**
	 * Must be called off the event thread, because the GUI branch uses invokeAndWait, which throws
	 * when called from it; both callers use their own threads. Delays and periods are milliseconds
	 * with fixed-delay scheduling: measurements first run after 0.1 s and then every 30 s, agents
	 * and scripts after 1 s and then every 5 s and every 1 s, and the script repository check
	 * after 10 s and then every 10 s.
	 */
	private static void openMainWindow(BuddyConnection connection) throws Exception {
		// Measurement Providers
		SCHEDULER.schedule(MeasurementProviders.create(), 100, 30000);
		// Agents
		SCHEDULER.schedule(Agents.create(connection), 1000, 5000);
		// Script Engine
		SCHEDULER.schedule(Scripts.create(connection), 1000, 1000);
		// Script repository update
		SCHEDULER.schedule(Scripts.createObserver(connection), 10000, 10000);

		// Build GUI
		if (Launcher.isHeadless()) {
			// Only start update check
			scheduleUpdateCheck(UpdateCheck.createUpdateTask(connection, new IUpdateCallback() {
				@Override
				public void updateAvailable(UpdateCheck.UpdateInfo info) {
					log.info("Update available: r" + info.available);
				}
			}));
			// Connection was opened, application will not exit
			// until user exits them via terminal
		} else {
			// Tray menu refreshes start after 10 s and repeat every 60 s, so its room temperatures
			// can be up to a minute old.
			final MainWindowBuilder mainBuilder = new MainWindowBuilder(connection);
			// Tray Updater
			SCHEDULER.schedule(createTrayUpdater(mainBuilder), 10000, 60000);
			// Update check
			scheduleUpdateCheck(UpdateCheck.createUpdateTask(connection, mainBuilder.createUpdateCallback()));
			// Build main window and tray
			EventQueue.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					// Add tray
					try {
						SystemTray tray = SystemTray.getSystemTray();
						// If the system tray is unavailable the error is only logged; the window
						// is still built and the listener and menu are still attached to TRAY.
						tray.add(TRAY);
					} catch (Exception ex) {
						log.error("Tray unsupported", ex);
					}

					final JFrame mainFrame = mainBuilder.buildFrame();
					// Update GUI close behavior on close
					mainFrame.addWindowListener(new WindowAdapter() {
						@Override
						public void windowClosed(WindowEvent e) {
							// Remove TRAY
							try {
								SystemTray tray = SystemTray.getSystemTray();
								tray.remove(TRAY);
							} catch (Exception ex) {
								log.error("Tray unsupported", ex);
							}
						}
					});

					// A left click on the tray icon shows the main window and brings it to the
					// front.
					TRAY.addMouseListener(new MouseAdapter() {
						@Override
						public void mouseClicked(MouseEvent e) {
							if (e.getButton() == MouseEvent.BUTTON1) {
								mainFrame.setVisible(true);
								mainFrame.toFront();
							}
						}
					});
					// Fills the tray menu once now; the scheduled tray updater replaces it later.
					updateTrayMenu(mainBuilder);
					mainFrame.setLocationRelativeTo(null);
					// Open if not explicitly said not to
					if (!Settings.getBoolean(Settings.LAUNCH_MINIMIZED, false)) {
						mainFrame.setVisible(true);
					}
				}
			});
		}
	}

	/**
	 * Runs on the timer thread and only posts the menu rebuild to the event thread, where AWT
	 * components are meant to be changed.
	 */
	private static TimerTask createTrayUpdater(final MainWindowBuilder mainBuilder) {
		return new TimerTask() {
			@Override
			public void run() {
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						updateTrayMenu(mainBuilder);
					}
				});
			}
		};
	}

	/**
	 * Builds a fresh popup menu on every call and replaces the old one on TRAY; both callers run
	 * it on the event thread.
	 */
	private static void updateTrayMenu(final MainWindowBuilder mainBuilder) {
		PopupMenu popup = new PopupMenu();

		MenuItem temp;
		popup.add(temp = new MenuItem(Messages.getString("mb.open")));
		temp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				mainBuilder.show();
			}
		});
		Menu homeMenu = new Menu(Messages.getString("mb.temperatures"));
		popup.add(homeMenu);

		homeMenu.add(PopupUtil.createHeavyTempSwitch(null, mainBuilder));
		homeMenu.addSeparator();

		// One submenu per room in the connection's last known state; a room without a temperature
		// sensor gets no measured-value line or separator.
		for (IRoom r : mainBuilder.getConnection().getLastState().getRooms()) {
			Menu roomMenu = new Menu();
			TemperatureMeasurement ts = Utils.getTemperatureSensorForRoom(r);
			if (ts != null) {
				roomMenu.add(Messages.getString("mb.measured") + Utils.TF.format(ts.getTemperature()) + Messages.getString("mb.10"));
				roomMenu.addSeparator();
			}
			PopupUtil.createHeavyTempSwitch(r, mainBuilder, roomMenu);
			homeMenu.add(roomMenu);
		}

		popup.addSeparator();

		popup.add(temp = new MenuItem(Messages.getString("mb.settings")));
		temp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				mainBuilder.openSettings();
			}
		});
		popup.add(temp = new MenuItem(Messages.getString("mb.protocol")));
		temp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				mainBuilder.openLogViewer();
			}
		});

		popup.addSeparator();

		popup.add(temp = new MenuItem(Messages.getString("mb.exit")));
		temp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				mainBuilder.exit();
			}
		});

		TRAY.setPopupMenu(popup);
	}

	/**
	 * Configures prerequisites on the calling thread, then starts run on the event dispatch
	 * thread.
	 */
	public static void main(final String[] args) {
		Prerequisites.config();
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				MAXBuddy.run(args);
			}
		});
	}

	private static void scheduleUpdateCheck(TimerTask task) {
		// First check after 10 s, then every 900000 ms, which is 15 minutes.
		SCHEDULER.schedule(task, 10000, 900000 /* 15 min */);
	}

}
