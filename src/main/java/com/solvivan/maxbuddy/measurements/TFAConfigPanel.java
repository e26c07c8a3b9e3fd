/*
 * Settings panel for a provider that reads a local history file. The user types a path or browses
 * to one, and the path is stored under "tfa.file". Every change to the path field runs update().
 * Once the path names an existing regular file, update() asks the provider to read it and lists
 * each detected sensor with its temperature in the text area. load() and save() only move the path
 * between the field and settings; setting the text in load() also triggers a read.
 */
package com.solvivan.maxbuddy.measurements;

import com.solvivan.maxbuddy.Settings;
import com.solvivan.maxbuddy.launcher.Messages;
import com.solvivan.maxbuddy.ui.HintTextField;
import com.solvivan.maxbuddy.ui.settings.AbstractConfigurationPanel;
import com.solvivan.maxbuddy.ui.settings.IConfigParent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

import org.jdesktop.swingx.JXTitledSeparator;

class TFAConfigPanel extends AbstractConfigurationPanel
{
	private final TFAMeasurementProvider _owner;
	private JButton btnBrowse;
	private JScrollPane jScrollPane1;
	private JXTitledSeparator jXTitledSeparator1;
	private JTextArea txtDetected;
	private JTextField txtHistory;

	public TFAConfigPanel(IConfigParent parent, TFAMeasurementProvider owner)
	{
		super(parent);
		_owner = owner;
		initComponents();

		// The listener reacts to typing, to the browse button and to setText in load(), so the
		// file is read again each time the text changes and names a file.
		txtHistory.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void insertUpdate(DocumentEvent e)
			{
				update();
			}

			@Override
			public void removeUpdate(DocumentEvent e)
			{
				update();
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
				update();
			}
		});
	}

	private void update()
	{
		File f = new File(txtHistory.getText());
		// Partial paths while typing, directories and missing files are ignored without changing
		// the sensor list.
		if(!f.isFile())
			return;

		// The list is rewritten only when the provider reports success; on false the previous list
		// stays visible.
		if(_owner.updateTemperatures(f))
		{
			// Each sensor is added as its own line, for example "->ID = 21.5°C", after a heading
			// line.
			txtDetected.setText("Suche sensoren...");
			for(TemperatureMeasurement s : _owner.getSensors())
				txtDetected.setText(txtDetected.getText() + "\n->" + s.getSensorID()+" = "+s.getTemperature()+"°C");
		}
	}

	private void initComponents()
	{
		txtHistory = new HintTextField(Messages.getString("tfa.history"));
		btnBrowse = new JButton();
		jXTitledSeparator1 = new JXTitledSeparator();
		jScrollPane1 = new JScrollPane();
		txtDetected = new JTextArea();

		btnBrowse.setText(Messages.getString("tfa.browse"));
		btnBrowse.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				btnBrowseActionPerformed(evt);
			}
		});

		jXTitledSeparator1.setTitle(Messages.getString("tfa.sensors-title"));

		txtDetected.setColumns(20);
		txtDetected.setRows(5);
		jScrollPane1.setViewportView(txtDetected);

		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(
			GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addComponent(jScrollPane1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 485, Short.MAX_VALUE).addComponent(
				jXTitledSeparator1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addGroup(layout.createSequentialGroup().addComponent(
				txtHistory).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(btnBrowse))).addContainerGap()));

		layout.setVerticalGroup(layout.createParallelGroup(
			GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(
				GroupLayout.Alignment.BASELINE).addComponent(txtHistory, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(
				btnBrowse)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jXTitledSeparator1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(
				LayoutStyle.ComponentPlacement.RELATED).addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 336, Short.MAX_VALUE).addContainerGap()));

	}

	private void btnBrowseActionPerformed(ActionEvent evt)
	{
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new FileFilter()
		{
			@Override
			public String getDescription()
			{
				return Messages.getString("tfa.file-filter");
			}

			@Override
			public boolean accept(File f)
			{
				// Directories are accepted so the user can navigate through them; files are shown
				// only if their name begins with the fixed prefix.
				return (f.isDirectory()) || (f.getName().startsWith("KlimaLogg.dat"));
			}
		});
		// A save dialog also lets the user type a name that does not exist yet, which update()
		// then ignores. Cancelling leaves the field unchanged.
		if(chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
			return;

		txtHistory.setText(chooser.getSelectedFile().getAbsolutePath());
	}

	@Override
	public void load()
	{
		txtHistory.setText(Settings.get("tfa.file", ""));
	}

	@Override
	public void save()
	{
		Settings.put("tfa.file", txtHistory.getText());
	}
}
