/*
 * Settings panel for the file export. load copies the "export.*" settings that FileExport reads
 * into the widgets, and save writes the widget contents back under the same keys and defaults. The
 * interval combo box offers minute values, and two browse buttons fill the text fields through
 * file choosers. initComponents creates every widget, so it must run before anything touches one.
 */
package com.solvivan.maxbuddy.agents;

import com.solvivan.maxbuddy.Settings;
import com.solvivan.maxbuddy.launcher.Messages;
import com.solvivan.maxbuddy.ui.settings.AbstractConfigurationPanel;
import com.solvivan.maxbuddy.ui.settings.DurationRenderer;
import com.solvivan.maxbuddy.ui.settings.IConfigParent;

import java.io.File;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.io.FilenameUtils;

class FileExportConfigPanel extends AbstractConfigurationPanel {

    /**
     * Creates new form FileExportConfigPanel
     */
    public FileExportConfigPanel(IConfigParent parent) {
        super(parent);
        initComponents();
        // initComponents must come first because the combo box it creates receives this model. The
        // loop yields the Integers 1, 5, 10 up to 60, thirteen choices in all.
        DefaultComboBoxModel mdlFileInterval = new DefaultComboBoxModel();
        DefaultComboBoxModel mdlPushInterval = new DefaultComboBoxModel();
        mdlFileInterval.addElement(1);
        mdlPushInterval.addElement(1);
        for (int i = 5; i <= 60; i += 5) {
            mdlFileInterval.addElement(i);
            mdlPushInterval.addElement(i);
        }
        cmbExportInterval.setModel(mdlFileInterval);
        // The renderer shows each Integer as a duration next to the localized label.
        cmbExportInterval.setRenderer(new DurationRenderer(Messages.getString("settings.export-interval")));
    }

    public void load() {
        chkLaunchAfterExport.setSelected(Settings.getBoolean("export.launch.enable", false));
        txtExportFile.setText(Settings.get("export.file", ""));
        txtExecuteAfterExport.setText(Settings.get("export.launch.file", ""));
        // Selection works by Integer equality against the model. A stored value not in the list,
        // such as 7, leaves the previous selection (initially 1) in place, so the next save stores
        // that value instead.
        cmbExportInterval.setSelectedItem(Settings.getInt("export.interval", 5));
    }

    public void save() {
        Settings.putBoolean("export.launch.enable", chkLaunchAfterExport.isSelected());
        Settings.put("export.file", txtExportFile.getText());
        Settings.put("export.launch.file", txtExecuteAfterExport.getText());
        // The cast holds because the model contains only Integers.
        Settings.putInt("export.interval", (Integer) cmbExportInterval.getSelectedItem());
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        txtExportFile = new javax.swing.JTextField();
        btnBrowseExportFile = new javax.swing.JButton();
        chkLaunchAfterExport = new javax.swing.JCheckBox();
        txtExecuteAfterExport = new javax.swing.JTextField();
        btnBrowseExportProgram = new javax.swing.JButton();
        cmbExportInterval = new javax.swing.JComboBox();

        btnBrowseExportFile.setText(Messages.getString("settings.browse"));
        btnBrowseExportFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnBrowseExportFileActionPerformed(evt);
            }
        });

        chkLaunchAfterExport.setText(Messages.getString("fileexport.execute") + ":");

        btnBrowseExportProgram.setText(Messages.getString("settings.browse"));
        btnBrowseExportProgram.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnBrowseExportProgramActionPerformed(evt);
            }
        });

        // Lays the panel out in two columns: the combo box, text fields and check box are stacked
        // on the left, and the browse buttons sit on the right beside their text fields. The combo
        // box has a fixed preferred width of 350.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(txtExecuteAfterExport)
                    .addComponent(chkLaunchAfterExport)
                    .addComponent(txtExportFile)
                    .addComponent(cmbExportInterval, javax.swing.GroupLayout.PREFERRED_SIZE, 350, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(btnBrowseExportProgram, javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(btnBrowseExportFile, javax.swing.GroupLayout.Alignment.TRAILING))
                .addContainerGap())
        );

        // Both browse buttons get the same width regardless of their label text.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {btnBrowseExportFile, btnBrowseExportProgram});

        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(cmbExportInterval, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(txtExportFile, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnBrowseExportFile))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(chkLaunchAfterExport)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(txtExecuteAfterExport, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnBrowseExportProgram))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // The two text fields share one height, and the two buttons share another, so each field
        // lines up with its button.
        layout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {txtExecuteAfterExport, txtExportFile});

        layout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {btnBrowseExportFile, btnBrowseExportProgram});

    }// </editor-fold>//GEN-END:initComponents

    /**
     * Opens a save dialog filtered to .csv files; cancelling leaves the field untouched.
     */
    private void btnBrowseExportFileActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnBrowseExportFileActionPerformed
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileFilter() {

            public String getDescription() {
                return "Comma separated values (*.csv)";
            }

            // Directories must pass the filter, or the user could not navigate into them.
            public boolean accept(File f) {
                return (f.isDirectory() || FilenameUtils.getExtension(f.getName()).equalsIgnoreCase("csv"));
            }
        });
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File f = chooser.getSelectedFile();
        // Appends ".csv" when the chosen name lacks that extension, compared case-insensitively.
        // For example, "data" becomes "data.csv", "Data.CSV" stays as it is, and "data.txt"
        // becomes "data.txt.csv".
        if (!FilenameUtils.getExtension(f.getName()).equalsIgnoreCase("csv")) {
            f = new File(f.getAbsolutePath() + ".csv");
        }
        // Only the text field changes here; the setting is written when save runs.
        txtExportFile.setText(f.getAbsolutePath());
}//GEN-LAST:event_btnBrowseExportFileActionPerformed

    /**
     * Opens a dialog without a filter, so any file can be picked as the program to run after
     * export.
     */
    private void btnBrowseExportProgramActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnBrowseExportProgramActionPerformed
        JFileChooser chooser = new JFileChooser();
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        txtExecuteAfterExport.setText(chooser.getSelectedFile().getAbsolutePath());
}//GEN-LAST:event_btnBrowseExportProgramActionPerformed
    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JButton btnBrowseExportFile;
    private javax.swing.JButton btnBrowseExportProgram;
    private javax.swing.JCheckBox chkLaunchAfterExport;
    /**
     * Holds the Integer minute values set up in the constructor.
     */
    private javax.swing.JComboBox cmbExportInterval;
    private javax.swing.JTextField txtExecuteAfterExport;
    private javax.swing.JTextField txtExportFile;
    // End of variables declaration//GEN-END:variables
}
