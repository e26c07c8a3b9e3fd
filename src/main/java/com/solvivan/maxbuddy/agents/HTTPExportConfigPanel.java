/*
 * Settings panel for the HTTP push export, with a combo box for the push interval and a text field
 * for the target URL. load and save read and write both values in Settings under the export.push
 * keys. The Test button sends one push, through an HTTPExport and the parent's connection, to
 * whatever URL is currently typed in the field. It runs on a background thread and then shows the
 * HTTP status or the thrown error in a dialog on the event thread. The button stays disabled from
 * the click until that dialog has been posted.
 */
package com.solvivan.maxbuddy.agents;

import com.solvivan.maxbuddy.Settings;
import com.solvivan.maxbuddy.launcher.Messages;
import com.solvivan.maxbuddy.ui.settings.AbstractConfigurationPanel;
import com.solvivan.maxbuddy.ui.settings.DurationRenderer;
import com.solvivan.maxbuddy.ui.settings.IConfigParent;

import java.awt.EventQueue;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

class HTTPExportConfigPanel extends AbstractConfigurationPanel {
  private static final Log log = LogFactory.getLog(HTTPExportConfigPanel.class);

  /**
   * Creates new form HTTPExportConfigPanel
   */
  public HTTPExportConfigPanel(IConfigParent parent) {
    super(parent);
    initComponents();

    // Interval choices are 1 and then every multiple of 5 from 5 to 60, thirteen Integers in all;
    // save stores these Integers, so a stored value outside this list finds no matching entry on
    // load.
    DefaultComboBoxModel mdlPushInterval = new DefaultComboBoxModel();
    mdlPushInterval.addElement(Integer.valueOf(1));
    for (int i = 5; i <= 60; i += 5) {
      mdlPushInterval.addElement(Integer.valueOf(i));
    }
    cmbExportInterval.setModel(mdlPushInterval);
    cmbExportInterval.setRenderer(new DurationRenderer(Messages.getString("settings.export-interval")));

  }

  @Override
  public void load() {
    // A missing URL loads as an empty string and a missing interval as 5, which is one of the
    // listed choices.
    txtExportURL.setText(Settings.get("export.push.url", ""));
    cmbExportInterval.setSelectedItem(Settings.getInt("export.push.interval", 5));
  }

  @Override
  public void save() {
    Settings.put("export.push.url", txtExportURL.getText());
    // The selected item is cast back to the Integer type the interval model was filled with.
    Settings.putInt("export.push.interval", (Integer) cmbExportInterval.getSelectedItem());
  }

  /**
   * Places the interval combo at a fixed width of 350, the URL field stretching across the panel
   * and the 95-wide Test button aligned right, stacked top to bottom in that order.
   */
  private void initComponents() {//GEN-BEGIN:initComponents
    cmbExportInterval = new JComboBox();
    txtExportURL = new JTextField();
    btnURLExport = new JButton();

    btnURLExport.setText(Messages.getString("settings.test"));
    btnURLExport.addActionListener(new java.awt.event.ActionListener() {

      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnURLExportActionPerformed(evt);
      }
    });

    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
            .addComponent(cmbExportInterval, GroupLayout.PREFERRED_SIZE, 350, GroupLayout.PREFERRED_SIZE)
            .addGap(0, 113, Short.MAX_VALUE))
            .addComponent(txtExportURL)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
            .addGap(0, 0, Short.MAX_VALUE)
            .addComponent(btnURLExport, GroupLayout.PREFERRED_SIZE, 95, GroupLayout.PREFERRED_SIZE)))
            .addContainerGap())
            );
    layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addComponent(cmbExportInterval, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
            .addComponent(txtExportURL, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
            .addComponent(btnURLExport)
            .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            );
  }//GEN-END:initComponents

  private void btnURLExportActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnURLExportActionPerformed
    // Disabling the clicked button blocks a second test while one is in flight; every completion
    // path below re-enables it.
    final JButton button = (JButton) evt.getSource();
    button.setEnabled(false);
    // The push runs on its own thread so the network call does not block the Swing event thread.
    new Thread(new Runnable() {

      public void run() {
        final HTTPExport export = new HTTPExport();
        try {
          // Uses the unsaved text field contents, so a URL can be tested before save stores it.
          final StatusLine code = export.runPush(_parent.getConnection(), txtExportURL.getText());
          // The dialog and the button change are posted back to the event thread with invokeLater.
          EventQueue.invokeLater(new Runnable() {

            public void run() {
              // Only status 200 counts as success; any other code, including other 2xx codes,
              // shows the whole status line as an error.
              if (code.getStatusCode() == HttpStatus.SC_OK) {
                JOptionPane.showMessageDialog(getParent(), Messages.getString("settings.test-success"), Messages.getString("settings.test-result"), JOptionPane.INFORMATION_MESSAGE);
              } else {
                JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(button), "Server code: " + code, Messages.getString("mb.error"), JOptionPane.ERROR_MESSAGE);
              }
              button.setEnabled(true);
            }
          });
        } catch (final Throwable t) {
          // Catching Throwable means any failure, not only I/O exceptions, is logged and reported,
          // and the button is still re-enabled.
          log.error("Http push error", t);
          EventQueue.invokeLater(new Runnable() {

            public void run() {
              // The message is built by formatting the localized template with the exception's
              // simple class name and its message.
              JOptionPane.showMessageDialog(getParent(), String.format(Messages.getString("settings.test-error"), t.getClass().getSimpleName(), t.getMessage()), Messages.getString("mb.error"), JOptionPane.ERROR_MESSAGE);
              button.setEnabled(true);
            }
          });
        }
      }
    }).start();
  }//GEN-LAST:event_btnURLExportActionPerformed
  // Variables declaration - do not modify//GEN-BEGIN:variables
  private JButton btnURLExport;
  private JComboBox cmbExportInterval;
  private JTextField txtExportURL;
  // End of variables declaration//GEN-END:variables
}
