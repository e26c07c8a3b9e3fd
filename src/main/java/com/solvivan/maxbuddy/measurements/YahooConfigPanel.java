/*
 * Swing settings panel that edits a weather city ID stored under "yahoo.cityid". An underlined
 * label with a hand cursor opens the weather web page in the desktop browser when clicked. The
 * test button passes the typed ID to the owner's fetch on a new thread and treats a null or empty
 * list as failure. Result dialogs and the re-enabling of the controls are queued on the event
 * thread. load() and save() copy the field to and from Settings.
 */
package com.solvivan.maxbuddy.measurements;

import com.solvivan.maxbuddy.Settings;
import com.solvivan.maxbuddy.launcher.Messages;
import com.solvivan.maxbuddy.ui.HintTextField;
import com.solvivan.maxbuddy.ui.settings.AbstractConfigurationPanel;
import com.solvivan.maxbuddy.ui.settings.IConfigParent;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class YahooConfigPanel extends AbstractConfigurationPanel {

	
	private static final Log log = LogFactory.getLog(YahooConfigPanel.class);
	/**
	 * Provider whose fetch the test button calls; its return value decides success.
	 */
	private final YahooMeasurementProvider _owner;
	public YahooConfigPanel(IConfigParent parent, YahooMeasurementProvider owner) {
		super(parent);
		_owner = owner;
		initComponents();
		
		// underline link to look up the city id
		Map<TextAttribute, Integer> fontAttributes = new HashMap<TextAttribute, Integer>();
		// The underline attribute makes the label read as a link.
		fontAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
		lblAccount.setFont(lblAccount.getFont().deriveFont(fontAttributes));
		// set cursor to hand
		lblAccount.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// add click handler
		lblAccount.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				try {
					// Failures, including a platform without desktop browsing support, are caught
					// and logged, and no dialog is shown.
					Desktop.getDesktop().browse(new URI("http://weather.yahoo.com/"));				
				} catch (Exception ex) {
					log.error("Error opening registration link", ex);
				}
			}
		});		
	}

	private void initComponents() {

		btnTest = new JButton();
		// The hint text shows while the field is empty.
		txtCityID = new HintTextField(Messages.getString("yahoo.city-id"));
		lblAccount = new JLabel();

		btnTest.setText(Messages.getString("settings.test"));
		btnTest.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnTestActionPerformed(evt);
			}
		});

		lblAccount.setHorizontalAlignment(SwingConstants.CENTER);
		lblAccount.setText(Messages.getString("yahoo.search-city-id"));

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(txtCityID, GroupLayout.Alignment.TRAILING)
					.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
						.addComponent(lblAccount, GroupLayout.PREFERRED_SIZE, 180, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 135, Short.MAX_VALUE)
						.addComponent(btnTest)))
				.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
				.addGap(16, 16, 16)
				.addComponent(txtCityID, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(btnTest)
					.addComponent(lblAccount))
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
	}

	private void btnTestActionPerformed(ActionEvent evt) {
		
		// Both controls stay disabled until the finally block re-enables them.
		btnTest.setEnabled(false);
		txtCityID.setEnabled(false);
		
		new Thread(new Runnable() {
			public void run() {
				try {
					// Tests the unsaved text in the field rather than the stored setting.
					List<TemperatureMeasurement> sensors = _owner.updateTemperatures(txtCityID.getText());
					if(sensors == null || sensors.isEmpty()) {
						// An empty result is turned into an exception so that it takes the same
						// error dialog path. The dialog then shows "RuntimeException" and "No data
						// found!".
						throw new RuntimeException("No data found!");
					}
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							JOptionPane.showMessageDialog(getParent(), Messages.getString("settings.test-success"), Messages.getString("settings.test-result"), JOptionPane.INFORMATION_MESSAGE);
						}
					});					
				} catch (final Throwable t) {
					// The error template receives the exception's simple class name and its
					// message, which may be null.
					log.error("Failed to test sensor", t);
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							JOptionPane.showMessageDialog(getParent(), String.format(Messages.getString("settings.test-error"), t.getClass().getSimpleName(), t.getMessage()), Messages.getString("mb.error"), JOptionPane.ERROR_MESSAGE);
						}
					});					
				}finally {
					// Queued after the dialog's task on success and on failure, so the controls
					// always come back.
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							btnTest.setEnabled(true);
							txtCityID.setEnabled(true);
						}
					});
				}
			}
		}).start();
	}
	

    private javax.swing.JButton btnTest;
    private javax.swing.JTextField txtCityID;
    private javax.swing.JLabel lblAccount;

	@Override
	public void load() {
		// An unset ID shows as an empty field.
		txtCityID.setText(Settings.get("yahoo.cityid", ""));
	}

	@Override
	public void save() {
		// The text is stored exactly as typed, without any check.
		Settings.put("yahoo.cityid", txtCityID.getText());
	}
}
