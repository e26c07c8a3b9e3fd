/*
 * Builds the connect window, where the user picks a cube found by a background network search or
 * types an address, and then connects on a worker thread. buildFrame creates the frame, fills it
 * through init, and may start an autoconnect at once. isLocked stays true until a connection
 * succeeds or the window is closed. After that, getSelectedConnection holds the connection, or
 * null if none was made. The connecting screen replaces the frame content and is swapped back if
 * the attempt fails.
 */
package com.solvivan.maxbuddy.ui;

import com.solvivan.maxbuddy.ConnectionUtil;
import com.solvivan.maxbuddy.Icons;
import com.solvivan.maxbuddy.Settings;
import com.solvivan.maxbuddy.UIUtils;
import com.solvivan.maxbuddy.connection.BuddyConnection;
import com.solvivan.maxbuddy.launcher.Messages;

import de.eq3.max.al.local.finder.CubeConnectionInfo;
import de.eq3.max.al.local.finder.CubeFinder;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.VerticalLayout;

/**
 * Window builder for the login dialog.
 */
public class LoginWindowBuilder {
	
	private static final Log log = LogFactory.getLog(LoginWindowBuilder.class);
	
	/** Default communication port */
	public static final int DEFAULT_PORT = 62910;
	/**
	 * Default for the autoconnect.port setting, unlike the list and address paths, which use
	 * DEFAULT_PORT.
	 */
	public static final int DEFAULT_PORT_LEGACY = 80;
	
	private JFrame _frame;
	/**
	 * Written by the connect worker thread and read from other threads, so it is kept in an atomic
	 * reference.
	 */
	private final AtomicReference<BuddyConnection> _selectedConnection = new AtomicReference<BuddyConnection>();
	/**
	 * Starts true and is cleared only by a successful connect or by the window closing.
	 */
	private final AtomicBoolean _locked = new AtomicBoolean(true);
	
	/**
	 * Must run before any connect call, because init and connect both use _frame.
	 */
	public JFrame buildFrame() {
		_frame = new JFrame("MAX!Buddy :: " + Messages.getString("mb.title-connect"));
		_frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		_frame.setIconImages(Icons.APP_LOGO);
		_frame.setSize(520, 420);
		_frame.setResizable(false);
		_frame.setLocationRelativeTo(null);
		_frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				_locked.set(false);
			}
		});
		// init also starts the cube search thread straight away.
		init();
		
		// Check if we should autoconnect
		if (Settings.getBoolean("autoconnect.enabled", false)) {
			// Runs before the frame is returned, so the connecting screen is already in place.
			// With no stored host, connect opens the address prompt instead.
			connect(Settings.get("autoconnect.host", null), Settings.getInt("autoconnect.port", DEFAULT_PORT_LEGACY));
		}
		return _frame;
	}

	public BuddyConnection getSelectedConnection() {
		return _selectedConnection.get();
	}

	public boolean isLocked() {
		return _locked.get();
	}
	
	private void init() {
		// Content pane
		JPanel contentPane = new JPanel(new BorderLayout(10, 10));
		contentPane.setBorder(new EmptyBorder(10, 10, 10, 10));
		
		// Cube list
		final DefaultComboBoxModel model = new DefaultComboBoxModel();
		// Maps each discovered host address to its display text, filled on the event thread
		// together with the model.
		final Map<String, String> descriptionMap = new HashMap<String, String>();
		// Stays true until both search rounds finish, and controls the watermark logo.
		final AtomicBoolean searchActive = new AtomicBoolean(true);
		final JList lst = new JList(model) {
			private final BufferedImage logo = Icons.APP_LOGO.getLast();
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				// Draws the logo centred at half opacity only while the list is empty and the
				// search runs. For example, a 200-wide list and a 64-wide logo put it at x 68.
				if (model.getSize() == 0 && searchActive.get()) {
					final Graphics2D g2 = (Graphics2D) g.create();
					g2.setComposite(AlphaComposite.SrcOver.derive(0.5f));
					g2.drawImage(logo,
							getWidth() / 2 - logo.getWidth() / 2,
							getHeight() / 2 - logo.getHeight() / 2,
							null);
					g2.dispose();
				}
			}
		};
		lst.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				setHorizontalAlignment(JLabel.CENTER);
				// Entries are shown by their description text, and any value without one shows
				// ERROR.
				if (descriptionMap.containsKey(value)) {
					setText(descriptionMap.get(value));
				} else {
					setText("ERROR");
				}
				return this;
			}
		});
		lst.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Only a left click on a selected entry connects, using the discovered address
				// with DEFAULT_PORT.
				if (e.getButton() != MouseEvent.BUTTON1) return;
				final Object o = lst.getSelectedValue();
				if (o == null) return;
				connect(String.valueOf(o), DEFAULT_PORT);
			}
		});
		lst.setBorder(new EmptyBorder(5, 5, 5, 5));
		lst.setFont(new Font("Verdana", Font.BOLD, 16));
		
		// IP text field button
		final JButton btnIPConnect = new JButton(new AbstractAction(Messages.getString("mb.button-enter-address")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A null address makes connect open the address prompt.
				connect(null, DEFAULT_PORT);
			}
		});
		btnIPConnect.setFocusPainted(false);
		btnIPConnect.setFont(new Font("Verdana", Font.BOLD, 16));
		final JPanel buttonWrapper = new JPanel(new FlowLayout());
		buttonWrapper.add(btnIPConnect);
		
		final JPanel centerPane = new JPanel(new BorderLayout(0, 10));
		centerPane.add(new JScrollPane(lst));
		centerPane.add(buttonWrapper, BorderLayout.SOUTH);
		contentPane.add(centerPane);
		
		// Status bar
		final JLabel lblSearch = new JLabel(Messages.getString("mb.searching-cube"));
		lblSearch.setFont(UIUtils.FONT_BOLD);
		// The search runs off the event thread in two rounds with 2 s and 5 s timeouts. cnt sums
		// only cubes not seen in an earlier round.
		new Thread(new Runnable() {
			public void run() {
				int cnt = 0;
				lblSearch.setText(Messages.getString("mb.searching-cube"));
				cnt += findCube(2000);
				cnt += findCube(5000);
				lblSearch.setIcon(null);
				// For example, two cubes give "2" followed by the found message, and zero gives
				// the no-cube message.
				lblSearch.setText(cnt == 0 ? Messages.getString("mb.no-cube") : cnt + Messages.getString("mb.cubes-found"));
				// Clearing the flag and repainting removes the watermark from an empty list.
				searchActive.set(false);
				lst.repaint();
			}
			// Serial numbers seen across both rounds, so a cube answering twice is listed once.
			Set<String> existingCubes = new TreeSet<String>();
			
			private int findCube(int timeout) {
				log.debug("findCube(" + timeout + ")");
				int hit = 0;
				try {
					for (final CubeConnectionInfo c : CubeFinder.listCubes(timeout)) {
						// add returns false for a known serial, so that cube is skipped and not
						// counted.
						if (!existingCubes.add(c.getSerialNumber())) continue;
						log.debug("Found cube: " + c.getSerialNumber() + " - " + c.getFirmwareVersion());
						hit++;
						// Model and map change on the event thread. Inserting at index 0 puts
						// later finds on top.
						java.awt.EventQueue.invokeLater(new Runnable() {
							public void run() {
								descriptionMap.put(c.getAddress().getHostAddress(), "MAX!Cube @ " + c.getAddress().getHostAddress());
								model.insertElementAt(c.getAddress().getHostAddress(), 0);
							}
						});
					}
				} catch (IOException e) {
					// An I/O failure ends this round, but the hits counted so far are still
					// returned.
					log.error("Error finding cube: " + e.getMessage(), e);
				}
				return hit;
			}
		}).start();
		
		final JPanel statusBar = new JPanel(new VerticalLayout(5));
		statusBar.add(new JSeparator(JSeparator.HORIZONTAL));
		statusBar.add(lblSearch);
		contentPane.add(statusBar, BorderLayout.SOUTH);
		
		// Assemble dialog
		_frame.setContentPane(contentPane);
	}
	
	/**
	 * Builds dialog for connecting with given IP & port. If IP is null,
	 * an IP-input dialog will be shown.
	 */
	private void connect(String ip, int port) {
		// The prompt is prefilled with the last address, plus ":port" when the last port differs
		// from DEFAULT_PORT; for example, a last port of 80 gives "host:80".
		if (ip == null) {
			final int lastPort = Settings.getInt("connect.lastport", DEFAULT_PORT);
			ip = JOptionPane.showInputDialog(_frame,
					Messages.getString("mb.enter-cube-ip"),
					Settings.get("connect.lastip", "192.168.178.25") + (lastPort != DEFAULT_PORT ? ":" + lastPort : ""));
			// Cancelling the prompt returns null and nothing happens.
			if (ip == null) return;
		}
		// "host:80" splits at the first colon into host and port 80, overriding the given port. A
		// non-numeric port makes parseInt throw before any connection starts.
		if (ip.contains(":")) {
			port = Integer.parseInt(ip.substring(ip.indexOf(':') + 1));
			ip = ip.substring(0, ip.indexOf(':'));
		}
		connectCube(ip, port);
	}
	
	/**
	 * Changes frame content to connection box and connects to the cube. On success the lock gets released.
	 * On failure, old content will be restored.
	 * 
	 * @param ip   IP-Address to use
	 * @param port Port to use
	 */
	private void connectCube(final String ip, final int port) {
		// Unlike the list, this panel always draws the half-opacity logo behind the connecting
		// label.
		final JPanel contentPane = new JPanel(new BorderLayout()) {
			private final BufferedImage logo = Icons.APP_LOGO.getLast();
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				final Graphics2D g2 = (Graphics2D) g.create();
				g2.setComposite(AlphaComposite.SrcOver.derive(0.5f));
				g2.drawImage(logo,
						getWidth() / 2 - logo.getWidth() / 2,
						getHeight() / 2 - logo.getHeight() / 2,
						null);
				g2.dispose();
			}
		};
		final JLabel lbl = new JLabel(Messages.getString("mb.connecting"), JLabel.CENTER);
		lbl.setBorder(new EmptyBorder(0,0,20,0));
		contentPane.add(lbl, BorderLayout.SOUTH);
		// The old content is kept so a failed attempt can put the cube list back.
		final Container oldContent = _frame.getContentPane();
		_frame.setContentPane(contentPane);
		_frame.validate();
		// Connecting runs off the event thread so the frame keeps painting.
		new Thread(new Runnable() {
			public void run() {
				try {
					// Connect
					final BuddyConnection conn = ConnectionUtil.connectCube(ip, port);
					// The connection is stored before the lock is released, so anyone who sees the
					// lock cleared finds it set.
					_selectedConnection.set(conn);
										
					_locked.set(false);
				} catch (final Exception e) {
					log.error("Connection error: " + e.getMessage(), e);
					// Failure handling runs on the event thread: it raises the frame, shows the
					// exception class and message, and restores the old content. The lock stays
					// set, so another attempt can be made.
					java.awt.EventQueue.invokeLater(new Runnable() {
						public void run() {
							_frame.setVisible(true);
							_frame.toFront();
							JOptionPane.showMessageDialog(null, String.format(Messages.getString("mb.starterror"), e.getClass().getName(), e.getMessage()), Messages.getString("mb.error"), JOptionPane.ERROR_MESSAGE);
							_frame.setContentPane(oldContent);
							_frame.validate();
						}
					});
				}
			}
		}).start();
	}
	
}
