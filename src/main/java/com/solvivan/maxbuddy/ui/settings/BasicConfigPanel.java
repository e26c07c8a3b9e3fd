/*
 * Settings page that maps checkboxes and a column-count combo box onto persistent Settings keys.
 * The constructor builds the form with initComponents, then overwrites the built-in German texts
 * with strings from Messages and installs a renderer for the column choice. load copies stored
 * values, or their defaults, into the widgets, and save writes them back, together with the host
 * and port of the parent's current connection. Both load and the launch-minimized listener apply
 * one rule: while 'launch minimized' is checked, 'auto-connect' is forced on and cannot be edited.
 */
package com.solvivan.maxbuddy.ui.settings;

import com.solvivan.maxbuddy.Settings;
import com.solvivan.maxbuddy.launcher.Launcher;
import com.solvivan.maxbuddy.launcher.Messages;
import com.sun.jna.Platform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.LayoutStyle;

import org.jdesktop.swingx.JXTitledSeparator;

@SuppressWarnings("serial")
class BasicConfigPanel extends AbstractConfigurationPanel {

	/**
	 * Holds the column counts 1 to 5 as Integers; initComponents installs it as the combo's model,
	 * so load and save read and write the selection here rather than on the combo.
	 */
	private DefaultComboBoxModel _mdlLayout = new DefaultComboBoxModel(new Integer[]{1, 2, 3, 4, 5});

	public BasicConfigPanel(final IConfigParent parent) {
		super(parent);
		// Must run before the setText calls below, because it is what creates the checkbox,
		// separator and combo fields.
		initComponents();

		this.chkAutoconnect.setText(Messages.getString("settings.auto-connect"));
		this.chkLaunchMinimized.setText(Messages.getString("settings.launch-minimized"));
		this.chkLaunchWithWindows.setText(Messages.getString("settings.auto-launch"));
		this.chkHideOnClose.setText(Messages.getString("settings.hide-on-close"));
		this.chkShowProfileInTitle.setText(Messages.getString("settings.show-last-profile"));

		this.jXTitledSeparator1.setTitle(Messages.getString("settings.layout"));
		this.jXTitledSeparator2.setTitle(Messages.getString("settings.misc"));

		this.chkHonorOffset.setText(Messages.getString("settings.honor-offset"));

		// The renderer turns the selected Integer into text such as "3 " plus the plural columns
		// string, or "1 " plus the singular string; for the closed combo (index below zero)
		// AbstractRenderer also shows the window-layout title beside it.
		this.cmbLayout.setRenderer(new AbstractRenderer(Messages.getString("settings.window-layout")) {
			@Override
			protected String getDisplayValue(final Object value) {
				// The cast relies on the model holding only Integers; i == 1 unboxes the value
				// before comparing.
				final Integer i = (Integer) value;
				if (i == 1) {
					return "1 " + Messages.getString("settings.column"); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					return i + " " + Messages.getString("settings.columns"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		});

		// Autostart can only be changed on Windows and when not running portable; elsewhere the
		// box is disabled, but load still sets its checked state and save still stores it.
		chkLaunchWithWindows.setEnabled(Platform.isWindows() && !Launcher.isPortable());
	}

	@Override
	public void load() {
		// Defaults when a key is missing: 2 columns, hide on close and honor offset on, everything
		// else off. DefaultComboBoxModel keeps whatever Integer is passed, even one outside 1 to
		// 5.
		_mdlLayout.setSelectedItem(Settings.getInt("layout.cols", 2));
		chkHideOnClose.setSelected(Settings.getBoolean("background.active", true));
		chkShowProfileInTitle.setSelected(Settings.getBoolean("title.display.profile", false));

		chkAutoconnect.setSelected(Settings.getBoolean("autoconnect.enabled", false)); //$NON-NLS-1$
		chkLaunchMinimized.setSelected(Settings.getBoolean("launch.minimized", false)); //$NON-NLS-1$
		chkLaunchWithWindows.setSelected(Settings.getBoolean("launch.autostart", false)); //$NON-NLS-1$

		chkHonorOffset.setSelected(Settings.getBoolean("honor.offset", true)); //$NON-NLS-1$

		/* Launching minimized implies auto-connect, so disable the
		 * 'Auto-connect' checkbox when 'Launch minimized' is checked
		 */
		chkAutoconnect.setEnabled(!chkLaunchMinimized.isSelected());
		// Example: stored autoconnect false and launch minimized true gives a checked, disabled
		// auto-connect box, so the next save writes autoconnect.enabled as true.
		chkAutoconnect.setSelected(chkAutoconnect.isSelected() || chkLaunchMinimized.isSelected());
	}

	@Override
	public void save() {
		// The cast assumes the selection is an Integer, which holds for the model's entries and
		// for values set by load.
		Settings.putInt("layout.cols", (Integer) _mdlLayout.getSelectedItem());
		Settings.putBoolean("background.active", chkHideOnClose.isSelected());
		Settings.putBoolean("title.display.profile", chkShowProfileInTitle.isSelected());

		Settings.putBoolean("launch.minimized", chkLaunchMinimized.isSelected());
		Settings.putBoolean("autoconnect.enabled", chkAutoconnect.isSelected());
		Settings.putBoolean("launch.autostart", chkLaunchWithWindows.isSelected());

		Settings.putBoolean("honor.offset", chkHonorOffset.isSelected());

		// AutoConnect
		Settings.put("autoconnect.host", _parent.getConnection().getHostname());
		// Host and port are read from the parent's live connection at save time, so they describe
		// whatever connection is active, not anything edited on this panel.
		Settings.putInt("autoconnect.port", _parent.getConnection().getPort());
	}

	/**
	 * This method is called from within the constructor to
	 * initialize the form.
	 * WARNING: Do NOT modify this code. The content of this method is
	 * always regenerated by the Form Editor.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		// Each widget field is created here; the German literal texts set below are only seen
		// until the constructor replaces them with Messages strings.
		chkAutoconnect = new JCheckBox();
		chkLaunchMinimized = new JCheckBox();
		chkLaunchWithWindows = new JCheckBox();
		chkHideOnClose = new JCheckBox();
		chkShowProfileInTitle = new JCheckBox();
		jXTitledSeparator1 = new JXTitledSeparator();
		jXTitledSeparator2 = new JXTitledSeparator();
		chkHonorOffset = new JCheckBox();
		cmbLayout = new JComboBox<>();

		chkAutoconnect.setText("Beim Start automatisch verbinden");

		chkLaunchMinimized.setText("Minimiert starten");
		// Reapplies the auto-connect rule each time the user toggles 'launch minimized', so the
		// widgets never show minimized launch without auto-connect.
		chkLaunchMinimized.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				chkLaunchMinimizedActionPerformed(evt);
			}
		});

		chkLaunchWithWindows.setText("MAX!Buddy automatisch starten");

		chkHideOnClose.setText("Hauptfenster verstecken beim Schlie\u00dfen");

		chkShowProfileInTitle.setText("Zuletzt aktiviertes Profil im Titel anzeigen");

		jXTitledSeparator1.setTitle("Layout");

		jXTitledSeparator2.setTitle("Sonstiges");

		chkHonorOffset.setLabel("Offset bei der Temperaturberechnung ber\u00fccksichtigen");

		// Binding the shared model is what makes the selections done in load and read in save
		// appear in the combo.
		cmbLayout.setModel(this._mdlLayout);

		// Horizontally, the combo keeps a fixed preferred width of 300 while the separators
		// stretch to the panel's width.
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(Alignment.LEADING)
								.addGroup(layout.createSequentialGroup()
										.addComponent(cmbLayout, GroupLayout.PREFERRED_SIZE, 300, GroupLayout.PREFERRED_SIZE)
										.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
										.addGroup(layout.createSequentialGroup()
												.addGroup(layout.createParallelGroup(Alignment.LEADING)
														.addComponent(jXTitledSeparator1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
														.addComponent(jXTitledSeparator2, GroupLayout.DEFAULT_SIZE, 633, Short.MAX_VALUE)
														.addGroup(layout.createSequentialGroup()
																.addGroup(layout.createParallelGroup(Alignment.LEADING)
																		.addComponent(chkLaunchWithWindows)
																		.addComponent(chkLaunchMinimized)
																		.addComponent(chkAutoconnect)
																		.addComponent(chkHideOnClose)
																		.addComponent(chkShowProfileInTitle)
																		.addComponent(chkHonorOffset))
																		.addGap(0, 0, Short.MAX_VALUE)))
																		.addGap(14, 14, 14)))
																		)
				);
		// Vertically: autostart, minimized, auto-connect and hide-on-close, then the layout
		// separator with the profile-in-title box and the combo, then the misc separator with the
		// offset box.
		layout.setVerticalGroup(
				layout.createParallelGroup(Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(chkLaunchWithWindows)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(chkLaunchMinimized)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(chkAutoconnect)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(chkHideOnClose)
						.addGap(18, 18, 18)
						.addComponent(jXTitledSeparator1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(chkShowProfileInTitle)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(cmbLayout, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addGap(18, 18, 18)
						.addComponent(jXTitledSeparator2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(chkHonorOffset)
						.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				);
	}// </editor-fold>//GEN-END:initComponents

	/**
	 * Mirrors the end of load, keeping the rule in effect while the panel is open.
	 */
	private void chkLaunchMinimizedActionPerformed(final ActionEvent evt) {//GEN-FIRST:event_chkLaunchMinimizedActionPerformed
		// Launch minimized implies autoconnect, so disable autoconnect checkbox when launching minimized
		chkAutoconnect.setEnabled(!chkLaunchMinimized.isSelected());
		// Unchecking 'launch minimized' re-enables auto-connect but leaves it checked; e.g. off
		// then on then off ends with auto-connect enabled and still selected.
		chkAutoconnect.setSelected(chkAutoconnect.isSelected() || chkLaunchMinimized.isSelected());
	}//GEN-LAST:event_chkLaunchMinimizedActionPerformed

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private JCheckBox chkAutoconnect;
	private JCheckBox chkHideOnClose;
	private JCheckBox chkHonorOffset;
	private JCheckBox chkLaunchMinimized;
	private JCheckBox chkLaunchWithWindows;
	private JCheckBox chkShowProfileInTitle;
	private JComboBox cmbLayout;
	private JXTitledSeparator jXTitledSeparator1;
	private JXTitledSeparator jXTitledSeparator2;
	// End of variables declaration//GEN-END:variables
}
