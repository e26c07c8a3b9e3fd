/*
 * Swing settings panel for a web thermometer, editing a host and a query interval stored under
 * "wut.host" and "wut.interval". The interval choices run from 5 to 60 in steps of 5. The test
 * button runs the owner's fetch for the typed host on a new thread. Result dialogs and the
 * re-enabling of the controls are posted back to the event thread. load() and save() move values
 * between the widgets and Settings.
 */
package com.solvivan.maxbuddy.measurements;

import com.solvivan.maxbuddy.Settings;
import com.solvivan.maxbuddy.launcher.Messages;
import com.solvivan.maxbuddy.ui.HintTextField;
import com.solvivan.maxbuddy.ui.settings.AbstractConfigurationPanel;
import com.solvivan.maxbuddy.ui.settings.DurationRenderer;
import com.solvivan.maxbuddy.ui.settings.IConfigParent;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * W&T WebThermograph Config Panel
 */
class WUTConfigPanel extends AbstractConfigurationPanel {
	
	private static final Log log = LogFactory.getLog(WUTConfigPanel.class);
	/**
	 * Provider whose fetch the test button calls with the host typed in the field.
	 */
	private final WUTMeasurementProvider _owner;
	public WUTConfigPanel(IConfigParent parent, WUTMeasurementProvider owner) {
		super(parent);
		_owner = owner;
		initComponents();
		
		DefaultComboBoxModel cmb = new DefaultComboBoxModel();
		// Adds the Integers 5, 10, …, 60, twelve entries; the provider reads the stored value as
		// minutes.
		for (int i = 5; i <= 60; i+=5) {
			cmb.addElement(i);
		}
		cmbInterval.setModel(cmb);
		cmbInterval.setRenderer(new DurationRenderer(Messages.getString("settings.query-interval")));
	}

	@SuppressWarnings({ "unchecked" })
	private void initComponents() {

		// The hint text shows while the field is empty.
		txtURL = new HintTextField("Host / IP");
		btnTest = new JButton();
		cmbInterval = new JComboBox();

		setPreferredSize(new Dimension(500, 150));

		btnTest.setText(Messages.getString("settings.test"));
		btnTest.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnTestActionPerformed(evt);
			}
		});

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(txtURL)
					.addComponent(cmbInterval, GroupLayout.Alignment.TRAILING, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
						.addGap(0, 415, Short.MAX_VALUE)
						.addComponent(btnTest)))
				.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(txtURL, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(cmbInterval, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addGap(18, 18, 18)
				.addComponent(btnTest)
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		
		// Gives the text field and the combo box the same height.
		layout.linkSize(SwingConstants.VERTICAL, new Component[] {cmbInterval, txtURL});
	}

	private void btnTestActionPerformed(ActionEvent evt) {
		
		// The controls stay disabled while the test thread runs; the finally block below turns
		// them back on.
		btnTest.setEnabled(false);
		txtURL.setEnabled(false);
		cmbInterval.setEnabled(false);
		
		// The HTTP request runs off the event thread so the window stays responsive during the
		// request.
		new Thread(new Runnable() {
			public void run() {
				try {
					// Tests the unsaved text in the field. A successful fetch also passes its
					// reading to update() like a normal poll.
					_owner.updateTemperatures(txtURL.getText());
					
					EventQueue.invokeLater(new Runnable() {
						
						public void run() {
							JOptionPane.showMessageDialog(getParent(),
									Messages.getString("settings.test-success"), Messages.getString("settings.test-result"), JOptionPane.INFORMATION_MESSAGE);
						}
					});					
				} catch (final Throwable t) {
					// Any failure, including a malformed host or a non-200 status, ends here and
					// is shown with its class name and message.
					log.error("Failed to test sensor", t);
					EventQueue.invokeLater(new Runnable() {
						
						public void run() {
							JOptionPane.showMessageDialog(getParent(),
									String.format(Messages.getString("settings.test-error"), t.getClass().getSimpleName(), t.getMessage()), Messages.getString("mb.error"), JOptionPane.ERROR_MESSAGE);
						}
					});					
				}finally {
					// Runs on success and on failure alike and is queued after the dialog's task,
					// so the controls come back in every case.
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							btnTest.setEnabled(true);
							txtURL.setEnabled(true);
							cmbInterval.setEnabled(true);
						}
					});
				}
			}
		}).start();
	}
	
    private javax.swing.JButton btnTest;
    private javax.swing.JTextField txtURL;
	private javax.swing.JComboBox cmbInterval;

	@Override
	public void load() {
		txtURL.setText(Settings.get("wut.host", ""));
		// The default 3 is not among the offered values, so a non-editable combo keeps its current
		// selection, which is 5 on a fresh panel.
		cmbInterval.setSelectedItem(Settings.getInt("wut.interval", 3));
	}

	@Override
	public void save() {
		Settings.put("wut.host", txtURL.getText());
		// The cast holds because the model contains only Integers.
		Settings.putInt("wut.interval", (Integer) cmbInterval.getSelectedItem());
	}
}
