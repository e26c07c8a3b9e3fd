/*
 * Builds the window that lists and manages profile text files in a profiles folder under the data
 * path. The user can create a profile from the connection's last state, open one in the desktop
 * editor, copy or delete it, or activate it. Activating turns the profile into cube commands, runs
 * them through MainWindowBuilder, and records the profile name in Settings. Two maps cache each
 * file's ProfileName value and modification time. updateFiles refills both maps and rebuilds the
 * list model sorted by name, and the cell renderer triggers a rescan when a file is new or
 * changed. buildFrame must run before anything else, because init creates the list that every
 * action uses.
 */
package com.solvivan.maxbuddy.ui;

import com.solvivan.maxbuddy.Icons;
import com.solvivan.maxbuddy.Settings;
import com.solvivan.maxbuddy.launcher.Launcher;
import com.solvivan.maxbuddy.launcher.Messages;
import com.solvivan.maxbuddy.profile.ProfileUtil;

import de.eq3.max.al.core.command.ClientCommand;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProfileWindowBuilder {

	private static final Log log = LogFactory.getLog(ProfileWindowBuilder.class);

	public static final File PROFILE_PATH = new File(Launcher.DATA_PATH, "profiles0"); //$NON-NLS-1$
	static {
		// Runs once at class load, so the folder exists before any scan or file creation.
		PROFILE_PATH.mkdirs();
	}

	/**
	 * Maps a file to the text after the first '=' of its ProfileName line, or to an error text if
	 * reading failed. Files without such a line have no entry and are shown as unnamed.
	 */
	private final Map<File, String> _descriptionMap = new HashMap<File, String>();
	/**
	 * Last-modified time of each file at the last scan. The renderer compares it with the disk to
	 * detect outside edits.
	 */
	private final Map<File, Long> _fileAgeMap = new HashMap<File, Long>();
	private final MainWindowBuilder _main;

	private JFrame _frame;
	private JList _profileList;

	ProfileWindowBuilder(MainWindowBuilder main) {
		_main = main;
	}

	JFrame buildFrame() {
		_frame = new JFrame("MAX!Buddy :: " + Messages.getString("profiles.title")); //$NON-NLS-1$ //$NON-NLS-2$
		_frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		_frame.setIconImages(Icons.APP_LOGO);
		_frame.setSize(530, 320);
		_frame.setResizable(false);
		_frame.setLocationRelativeTo(null);

		// Must follow frame creation, since the actions in init refer to _frame as the dialog
		// parent.
		init();
		return _frame;
	}

	private void init() {

		JLabel lbl = new JLabel(Messages.getString("profiles.heading")); //$NON-NLS-1$
		lbl.setFont(new Font("Verdana", Font.BOLD, 14)); //$NON-NLS-1$
		lbl.setBorder(new EmptyBorder(10, 20, 0, 0));

		// List Box
		_profileList = new JList();
		_profileList.setBorder(new EmptyBorder(5, 5, 5, 5));
		_profileList.setFont(new Font("Verdana", Font.BOLD, 16)); //$NON-NLS-1$
		_profileList.setCellRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				File f = (File)value;
				// All files are re-read when this file is unknown or has changed on disk since the
				// last scan, so edits made outside show up on repaint. Every scanned file has an age.
				if (!_fileAgeMap.containsKey(value) || !_fileAgeMap.get(value).equals(f.lastModified()) ) {
					updateFiles();
				}
				if (_descriptionMap.containsKey(value)) {
					setText(_descriptionMap.get(value));
				} else {
					setText(Messages.getString("profiles.unnamed") + " [" + f.getName() + "]"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				return this;
			}
		});
		updateFiles();

		// Button Bar
		JPanel buttonBar = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonBar.add(new JButton(new AbstractAction(Messages.getString("profiles.import")) { //$NON-NLS-1$
			public void actionPerformed(ActionEvent e) {

				String input = null;
				// The prompt repeats while the entered name already belongs to a listed profile.
				// Cancelling returns without creating anything.
				while (input == null) {
					input = JOptionPane.showInputDialog(_frame, Messages.getString("profiles.name-prompt"), Messages.getString("profiles.name-suggest")); //$NON-NLS-1$ //$NON-NLS-2$
					if (input == null)
						return;
					if (_descriptionMap.containsValue(input)) {
						JOptionPane.showMessageDialog(_frame,
								Messages.getString("profiles.duplicate-name-error"), Messages.getString("mb.error"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
						input = null;
					}
				}
				final String profileName = input;
				// Inside the anonymous action, setEnabled disables this action and so its button.
				// The finally block re-enables it on the event thread once the background work
				// ends.
				setEnabled(false);
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							log.debug("createNewProfile()"); //$NON-NLS-1$
							// Profile generation runs off the event thread. The three header lines
							// are placed in front, so the file starts with a comment, a blank line
							// and its ProfileName.
							List<String> profile = ProfileUtil.createNewProfile(_main.getConnection().getLastState());

							List<String> header = new LinkedList<String>();
							header.add("# MAX!Buddy Profile"); //$NON-NLS-1$
							header.add(""); //$NON-NLS-1$
							header.add("ProfileName=" + profileName); //$NON-NLS-1$
							profile.addAll(0, header);

							try {
								// createTempFile yields a unique "profile…txt" name in the
								// profiles folder. ISO-8859-1 matches the encoding used when
								// reading.
								File f = File.createTempFile("profile", ".txt", PROFILE_PATH); //$NON-NLS-1$ //$NON-NLS-2$
								FileUtils.writeLines(f, "ISO-8859-1", profile); //$NON-NLS-1$
								// The list is refreshed through invokeLater because Swing
								// components must be touched on the event thread.
								EventQueue.invokeLater(new Runnable() {
									@Override
									public void run() {
										updateFiles();
									}
								});
							} catch (final IOException e) {
								log.error("Profile creation failed: " + e.getMessage(), e); //$NON-NLS-1$
								EventQueue.invokeLater(new Runnable() {
									@Override
									public void run() {
										JOptionPane.showMessageDialog(_frame, Messages.getString("profiles.creation-error") + e.getMessage(), Messages.getString("mb.error"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
									}
								});
							}
						} finally {
							EventQueue.invokeLater(new Runnable() {
								@Override
								public void run() {
									setEnabled(true);
								}
							});
						}
					}
				}).start();
			}
		}));

		final JButton btnEdit;
		buttonBar.add(btnEdit = new JButton(new AbstractAction(Messages.getString("profiles.edit")) { //$NON-NLS-1$
			public void actionPerformed(ActionEvent ae) {
				File f = (File)_profileList.getSelectedValue();
				if (f == null)
					return;
				try {
					// Opens the system editor. Saved changes appear when the window is activated
					// again, which triggers a repaint and the renderer's change check.
					Desktop.getDesktop().edit(f);
				} catch (IOException e) {
					log.error("Error launching Desktop: " + e.getMessage(), e); //$NON-NLS-1$
					JOptionPane.showMessageDialog(_frame, String.format(Messages.getString("mb.detailed-error"), e.getClass().getSimpleName(), e.getMessage()), Messages.getString("mb.error"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}));

		final JButton btnCopy;
		buttonBar.add(btnCopy = new JButton(new AbstractAction(Messages.getString("profiles.copy")) { //$NON-NLS-1$
			public void actionPerformed(ActionEvent ae) {
				File f = (File)_profileList.getSelectedValue();
				if (f == null)
					return;
				try {
					List<String> profile = FileUtils.readLines(f, "ISO-8859-1"); //$NON-NLS-1$
					List<String> copy = new LinkedList<String>();
					for (String line: profile) {
						// The name line is matched after trimming, and the prefix is added to it.
						// Example: "ProfileName=Work" becomes "ProfileName=" plus the localized
						// copy prefix, a space and "Work". All other lines are copied unchanged.
						if (line.trim().startsWith("ProfileName=")) { //$NON-NLS-1$
							copy.add(line.replace("ProfileName=", "ProfileName=" + Messages.getString("profiles.copy-of") + " "));	 //$NON-NLS-1$ //$NON-NLS-2$
						} else {
							copy.add(line);
						}

					}
					File temp = File.createTempFile("profile", ".txt", PROFILE_PATH); //$NON-NLS-1$ //$NON-NLS-2$
					FileUtils.writeLines(temp, "ISO-8859-1", copy); //$NON-NLS-1$

					EventQueue.invokeLater(new Runnable() {
						@Override
						public void run() {
							updateFiles();
						}
					});

				} catch (IOException e) {
					log.error("Profile duplication failed: " + e.getMessage(), e); //$NON-NLS-1$
					JOptionPane.showMessageDialog(_frame, Messages.getString("profiles.duplicate-error") + e.getMessage(), Messages.getString("mb.error"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}));

		final JButton btnDel;
		buttonBar.add(btnDel = new JButton(new AbstractAction(Messages.getString("profiles.delete")) { //$NON-NLS-1$
			public void actionPerformed(ActionEvent e) {
				File f = (File)_profileList.getSelectedValue();
				if (f == null)
					return;
				int decision = JOptionPane.showConfirmDialog(_frame, Messages.getString("profiles.delete-confirm"), //$NON-NLS-1$
						Messages.getString("profiles.delete-confirm-title"), //$NON-NLS-1$
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (decision != JOptionPane.YES_OPTION)
					return;
				// deleteOnExit is registered first, so a file that cannot be deleted now is still
				// scheduled for removal when the JVM exits.
				f.deleteOnExit();
				if (f.delete()) {
					_descriptionMap.remove(f);
					updateFiles();
				} else {
					JOptionPane.showMessageDialog(_frame, Messages.getString("profiles.delete-error"), Messages.getString("mb.error"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}));

		final JButton btnActivate;
		buttonBar.add(btnActivate = new JButton(new AbstractAction(Messages.getString("profiles.enable")) { //$NON-NLS-1$
			public void actionPerformed(ActionEvent ae) {
				File f = (File)_profileList.getSelectedValue();
				if (f == null)
					return;

				// The action is disabled while the commands run synchronously on the event thread.
				// The finally block enables it again whether the run succeeds or fails.
				setEnabled(false);
				try {
					// The commands are executed in the order processProfile returns them. Any
					// exception stops the loop, skips saving the name, and leaves the window open.
					List<ClientCommand> cmds = ProfileUtil.processProfile(f);
					log.debug("Execute " + cmds.size() + " commands on cube..."); //$NON-NLS-1$ //$NON-NLS-2$
					for (ClientCommand cmd: cmds) {
						_main.executeCommand(cmd);
					}

					// store the name of the active profile
					Settings.put("active.profile", _descriptionMap.get(f)); //$NON-NLS-1$
					Settings.flush();

					_frame.dispose();
				} catch (final Exception e) {
					log.error("Error enabling profile: " + e.getMessage(), e); //$NON-NLS-1$
					EventQueue.invokeLater(new Runnable() {
						@Override
						public void run() {
							JOptionPane.showMessageDialog(_frame, String.format(Messages.getString("profiles.enable-error"), e.getMessage()), //$NON-NLS-1$
							Messages.getString("mb.error"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
						}
					});

				} finally {
					setEnabled(true);
				}
			}
		}));

		// Buttons are only enabled while a profile is selected
		btnActivate.setEnabled(false);
		btnDel.setEnabled(false);
		btnEdit.setEnabled(false);
		btnCopy.setEnabled(false);
		_profileList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Intermediate events, for example during a drag, are skipped; the buttons follow
				// only the final selection.
				if (e.getValueIsAdjusting())
					return;
				btnActivate.setEnabled(_profileList.getSelectedValue() != null);
				btnDel.setEnabled(_profileList.getSelectedValue() != null);
				btnEdit.setEnabled(_profileList.getSelectedValue() != null);
				btnCopy.setEnabled(_profileList.getSelectedValue() != null);
			}
		});


		JLabel dummy = new JLabel(" "); //$NON-NLS-1$
		dummy.setFont(new Font("Verdana", Font.BOLD, 14)); //$NON-NLS-1$

		_frame.addWindowListener(new WindowAdapter() {
			public void windowActivated(WindowEvent e) { // repaint so the renderer picks up changed profile files
				_profileList.repaint();
			}

			// Repaints the list on a window state change.
			public void windowStateChanged(WindowEvent e) {
				_profileList.repaint();
			}
		});

		JScrollPane scrlList = new JScrollPane(_profileList);
		JPanel wrapper = new JPanel(new BorderLayout(0, 5));
		wrapper.setBorder(new EmptyBorder(10, 10, 10, 10));
		wrapper.add(scrlList, BorderLayout.CENTER);
		wrapper.add(buttonBar, BorderLayout.SOUTH);

		JPanel contentPane = new JPanel(new BorderLayout());
		contentPane.add(wrapper);
		_frame.setContentPane(contentPane);
	}

	/**
	 * Rereads every entry in the profiles folder and replaces both caches. listFiles returns null
	 * if the folder cannot be listed, and that case yields an empty list. Only lines that start
	 * exactly with "ProfileName=" count, and if several match, the last one wins. A file that
	 * fails to read still gets an age and an error description, so the renderer does not rescan it
	 * on every paint.
	 */
	private void updateFiles() {
		_descriptionMap.clear();
		_fileAgeMap.clear();
		List<File> sortedFiles = new LinkedList<File>();

		File[] fs = PROFILE_PATH.listFiles();
		if (fs != null && fs.length > 0) {
			for (File f: fs) {
				try {
					List<String> c = FileUtils.readLines(f, "ISO-8859-1"); //$NON-NLS-1$
					for (String s: c) {
						if (s.startsWith("ProfileName=")) { //$NON-NLS-1$
							_descriptionMap.put(f, s.substring(s.indexOf('=') +1));
						}
					}
					_fileAgeMap.put(f, f.lastModified());
				} catch (IOException e) {
					log.error("Error parsing profile: " + e.getMessage(), e); //$NON-NLS-1$
					_descriptionMap.put(f, Messages.getString("mb.error") + e.getMessage()); //$NON-NLS-1$
					_fileAgeMap.put(f, f.lastModified());
				}
				sortedFiles.add(f);
			}

		}

		// Names compare without regard to case, and files without a name go to the end. Example:
		// "beta", "Alpha" and one unnamed file sort as Alpha, beta, unnamed.
		Collections.sort(sortedFiles, new Comparator<File>() {
			@Override
			public int compare(File o1, File o2) {
				String d1 = _descriptionMap.get(o1);
				String d2 = _descriptionMap.get(o2);
				// unnamed profiles are sorted last
				if (d1 == null)
					return d2 == null ? 0 : 1;
				if (d2 == null)
					return -1;
				return d1.compareToIgnoreCase(d2);
			}
		});

		DefaultListModel model = new DefaultListModel();
		for (File f: sortedFiles) {
			model.addElement(f);
		}
		// Replacing the model clears the selection, which fires the selection listener and
		// disables the four buttons until the user selects again.
		_profileList.setModel(model);
	}
}
