/*
 * Settings panel for the networked sensor provider. It edits the host, the polling interval and an
 * optional login, and it has a test button. load() fills the fields from the "ipwe1." settings
 * keys and save() writes them back; the provider reads the same keys when it polls. The test
 * button passes the values currently typed in, not the saved ones, to the provider's fetch on a
 * background thread. It then reports the outcome and restores the inputs on the event thread. The
 * username and password fields are editable only while the login box is ticked.
 */
package com.solvivan.maxbuddy.measurements;

import com.solvivan.maxbuddy.Settings;
import com.solvivan.maxbuddy.Utils;
import com.solvivan.maxbuddy.launcher.Messages;
import com.solvivan.maxbuddy.ui.HintPasswordField;
import com.solvivan.maxbuddy.ui.HintTextField;
import com.solvivan.maxbuddy.ui.settings.AbstractConfigurationPanel;
import com.solvivan.maxbuddy.ui.settings.DurationRenderer;
import com.solvivan.maxbuddy.ui.settings.IConfigParent;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class IPWEConfigPanel extends AbstractConfigurationPanel
{
	private static final Log log = LogFactory.getLog(IPWEConfigPanel.class);
	
	/**
	 * The test button calls this provider's three-argument fetch directly, so a configuration can
	 * be checked before it is saved.
	 */
	private final IPWEMeasurementProvider _owner;
	private JButton btnTest;
	private JCheckBox chkLogin;
	private JComboBox cmbInterval;
	private JPasswordField txtPassword;
	private JTextField txtURL;
	private JTextField txtUsername;

	public IPWEConfigPanel(IConfigParent parent, IPWEMeasurementProvider owner)
	{
		super(parent);
		_owner = owner;
		initComponents();
		
		// The choices are 3, then 5 to 60 in steps of 5 (5, 10, …, 60), which gives 13 Integer
		// items. load() selects by Integer value, so a stored interval outside this list leaves
		// the combo's selection as it was.
		DefaultComboBoxModel cmb = new DefaultComboBoxModel();
		cmb.addElement(3);
		for(int i=5; i<=60; i+=5)
			cmb.addElement(i);
		cmbInterval.setModel(cmb);
		cmbInterval.setRenderer(new DurationRenderer(Messages.getString("settings.query-interval")));
	}
	
	private void initComponents()
	{
		txtURL =  new HintTextField("Host / IP");
		btnTest = new JButton();
		txtUsername = new HintTextField(Messages.getString("settings.username"));
		txtPassword = new HintPasswordField(Messages.getString("settings.password"));
		chkLogin = new JCheckBox();
		cmbInterval = new JComboBox();

		btnTest.setText(Messages.getString("settings.test"));
		btnTest.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				btnTestActionPerformed(evt);
			}
		});

		chkLogin.setText(Messages.getString("ipwe.login-required"));
		chkLogin.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				chkLoginActionPerformed(evt);
			}
		});

		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(
			GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addGap(0, 0, Short.MAX_VALUE).addComponent(
				btnTest)).addGroup(layout.createSequentialGroup().addComponent(chkLogin, GroupLayout.PREFERRED_SIZE, 433, GroupLayout.PREFERRED_SIZE).addGap(0, 0, Short.MAX_VALUE)).addComponent(txtURL, GroupLayout.Alignment.TRAILING).addComponent(
				cmbInterval, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(txtPassword, GroupLayout.Alignment.TRAILING).addComponent(
				txtUsername)).addContainerGap()));

		layout.setVerticalGroup(layout.createParallelGroup(
			GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addComponent(txtURL, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(
				LayoutStyle.ComponentPlacement.UNRELATED).addComponent(cmbInterval, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18).addComponent(chkLogin).addPreferredGap(
				LayoutStyle.ComponentPlacement.UNRELATED).addComponent(txtUsername, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(
				txtPassword, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(
				btnTest).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
	}

	/**
	 * Also called from load() with a null event, so this method must not use its argument.
	 */
	private void chkLoginActionPerformed(ActionEvent evt)
	{
		txtUsername.setEnabled(chkLogin.isSelected());
		txtPassword.setEnabled(chkLogin.isSelected());
	}

	private void btnTestActionPerformed(ActionEvent evt)
	{
		// Every input is locked while the test runs, so a second test cannot start and the values
		// read on the background thread stay fixed.
		btnTest.setEnabled(false);
		txtURL.setEnabled(false);
		txtUsername.setEnabled(false);
		txtPassword.setEnabled(false);
		chkLogin.setEnabled(false);
		cmbInterval.setEnabled(false);
		
		// Run the test in the background so the UI stays responsive
		new Thread(new Runnable() 
			{
				@Override
				public void run()
				{
					try
					{
						// Credentials are sent only when the login box is ticked; otherwise both
						// are passed as null and the request goes out without authentication.
						if(chkLogin.isSelected())
							_owner.updateTemperatures(txtURL.getText(), txtUsername.getText(), new String(txtPassword.getPassword()));
						else
							_owner.updateTemperatures(txtURL.getText(), null, null);
						
						// Dialogs are posted with invokeLater because Swing components must be
						// touched on the event dispatch thread, not on this worker thread.
						EventQueue.invokeLater(new Runnable()
						{
							@Override
							public void run()
							{
								JOptionPane.showMessageDialog(IPWEConfigPanel.this.getParent(), Messages.getString("settings.test-success"), Messages.getString("settings.test-result"), JOptionPane.INFORMATION_MESSAGE);
							}
						});
					}
					catch(final Throwable t)
					{
						// Any Throwable, including runtime errors from parsing the page, ends up
						// here. Its simple class name and message are formatted into the error
						// dialog text.
						log.error("Failed to test sensor", t);
						EventQueue.invokeLater(new Runnable()
						{
							@Override
							public void run()
							{
								JOptionPane.showMessageDialog(IPWEConfigPanel.this.getParent(), String.format(Messages.getString("settings.test-error"), t.getClass().getSimpleName(), t.getMessage()), Messages.getString("mb.error"), JOptionPane.ERROR_MESSAGE);
							}
						});
					}
					finally
					{
						// Runs after either dialog has been queued, so the inputs come back once
						// the test ends. Username and password follow the checkbox, as in
						// chkLoginActionPerformed.
						EventQueue.invokeLater(new Runnable()
						{
							@Override
							public void run()
							{
								btnTest.setEnabled(true);
								txtURL.setEnabled(true);
								chkLogin.setEnabled(true);
								txtUsername.setEnabled(chkLogin.isSelected());
								txtPassword.setEnabled(chkLogin.isSelected());
								cmbInterval.setEnabled(true);
							}
						});						
					}
				}
			}).start();
	}

	@Override
	public void load()
	{
		txtURL.setText(Settings.get("ipwe1.url", "192.168.178.25"));
		chkLogin.setSelected(Settings.getBoolean("ipwe1.authenable", false));
		// setSelected does not fire action listeners, so the field enablement is synced by hand
		// after the stored flag is applied.
		chkLoginActionPerformed(null);
		txtUsername.setText(Settings.get("ipwe1.username", ""));
		// A missing password leaves the field empty. If the stored value cannot be decoded, the
		// error is only logged and the field is not changed.
		String p = Settings.get("ipwe1.password", null);
		if(p != null)
		{
			try
			{
				txtPassword.setText(Utils.decodePW(p));
			}
			catch(Exception e)
			{
				log.error("Error decoding pw ", e);
			}
		}
		// The int from settings is autoboxed to Integer, which matches the Integer items in the
		// model. The default 3 selects the first item.
		cmbInterval.setSelectedItem(Settings.getInt("ipwe1.interval", 3));
	}

	@Override
	public void save()
	{
		Settings.put("ipwe1.url", txtURL.getText());
		Settings.putBoolean("ipwe1.authenable", chkLogin.isSelected());
		Settings.put("ipwe1.username", txtUsername.getText());
		try
		{
			// If encoding throws, put is never reached, so the previously stored password remains
			// in settings.
			Settings.put("ipwe1.password", Utils.encodePW(new String(txtPassword.getPassword())));
		}
		catch(Exception e)
		{
			log.error("Error storing password", e);
		}
		Settings.putInt("ipwe1.interval", (Integer)cmbInterval.getSelectedItem());
	}
}
