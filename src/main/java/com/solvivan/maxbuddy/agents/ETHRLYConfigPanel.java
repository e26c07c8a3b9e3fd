/*
 * Swing settings panel for the relay board agent. It edits the board address and login, plus an
 * on/off flag and start and stop valve thresholds for each of two relays, mapping each control to
 * a key under export.ethrly in Settings. load fills the controls from Settings with defaults, and
 * save writes them back. The test button queries the board on a background thread and reports the
 * result in a dialog. initComponents must run before the constructor sets the combo models,
 * because it creates the combo boxes.
 */
package com.solvivan.maxbuddy.agents;

import com.solvivan.maxbuddy.Settings;
import com.solvivan.maxbuddy.Utils;
import com.solvivan.maxbuddy.connection.ETHRLYConnection;
import com.solvivan.maxbuddy.launcher.Messages;
import com.solvivan.maxbuddy.ui.HintPasswordField;
import com.solvivan.maxbuddy.ui.HintTextField;
import com.solvivan.maxbuddy.ui.settings.AbstractConfigurationPanel;
import com.solvivan.maxbuddy.ui.settings.AbstractRenderer;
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

class ETHRLYConfigPanel extends AbstractConfigurationPanel
{
    private static final Log log = LogFactory.getLog(ETHRLYConfigPanel.class);
    
    public ETHRLYConfigPanel(IConfigParent configParent)
    {
        super(configParent);
        initComponents();
        
        // Each combo box gets its own model because a DefaultComboBoxModel also holds the selected
        // item; a shared model would make the four selections move together.
        DefaultComboBoxModel mdlValvePos1On = new DefaultComboBoxModel();
        DefaultComboBoxModel mdlValvePos2On = new DefaultComboBoxModel();
        DefaultComboBoxModel mdlValvePos1Off = new DefaultComboBoxModel();
        DefaultComboBoxModel mdlValvePos2Off = new DefaultComboBoxModel();
        // Builds 31 threshold choices: 1 to 10 in steps of 1, 12 to 20 in steps of 2, and 25 to
        // 100 in steps of 5. For example, 11 and 21 are skipped, while 20 and 25 are kept.
        for(int i=1;i<=100;i++)
        {
            if(i <= 10 || (i <= 20 && i % 2 == 0) || (i > 20 && i % 5 == 0))
            {
                // Boxed as Integer so the items match the Integer values that load selects and
                // save casts back.
                Integer v = i;
                mdlValvePos1On.addElement(v);
                mdlValvePos2On.addElement(v);
                mdlValvePos1Off.addElement(v);
                mdlValvePos2Off.addElement(v);
            }
        }
        cmbRelais1Start.setModel(mdlValvePos1On);
        // The renderer shows each number with a percent sign, e.g. 20 as "20%"; the stored item
        // stays the plain Integer.
        cmbRelais1Start.setRenderer(new AbstractRenderer(Messages.getString("ethrly.valveON"))
        {
            @Override
            protected String getDisplayValue(Object value)
            {
                return value + "%";
            }
        });
        cmbRelais1Stop.setModel(mdlValvePos1Off);
        cmbRelais1Stop.setRenderer(new AbstractRenderer(Messages.getString("ethrly.valveOFF"))
        {
            @Override
            protected String getDisplayValue(Object value)
            {
                return value + "%";
            }
        });
        
        // The relay 2 controls repeat the relay 1 setup, each with its own model.
        cmbRelais2Start.setModel(mdlValvePos2On);
        cmbRelais2Start.setRenderer(new AbstractRenderer(Messages.getString("ethrly.valveON"))
        {
            @Override
            protected String getDisplayValue(Object value)
            {
                return value + "%";
            }
        });
        
        cmbRelais2Stop.setModel(mdlValvePos2Off);
        cmbRelais2Stop.setRenderer(new AbstractRenderer(Messages.getString("ethrly.valveOFF"))
        {
            @Override
            protected String getDisplayValue(Object value)
            {
                return value + "%";
            }
        });
    }
    
    @Override
    public void load()
    {
        // Missing settings fall back to empty text, unchecked boxes, a start of 20 and a stop of
        // 10; both defaults are in the choice list.
        txtIP.setText(Settings.get("export.ethrly.address", ""));
        txtUsername.setText(Settings.get("export.ethrly.username", ""));
        // The password is stored encoded. If decoding fails, the error is only logged and the
        // field keeps whatever text it had.
        String p = Settings.get("export.ethrly.password", null);
        if(p != null)
            try
            {
                txtPassword.setText(Utils.decodePW(p));
            }
            catch(Exception e)
            {
                log.error("Error decoding pw ", e);
            }
        
        chkRelais1.setSelected(Settings.getBoolean("export.ethrly.relais1", false));
        chkRelais2.setSelected(Settings.getBoolean("export.ethrly.relais2", false));

        // JComboBox.setSelectedItem leaves a non-editable box unchanged when the value is not one
        // of its items, so a stored threshold outside the 31 choices, such as 11, is not shown.
        cmbRelais1Start.setSelectedItem(Settings.getInt("export.ethrly.relais1.start", 20));
        cmbRelais2Start.setSelectedItem(Settings.getInt("export.ethrly.relais2.start", 20));

        cmbRelais1Stop.setSelectedItem(Settings.getInt("export.ethrly.relais1.stop", 10));
        cmbRelais2Stop.setSelectedItem(Settings.getInt("export.ethrly.relais2.stop", 10));
    }

    @Override
    public void save()
    {
        // Written under the same keys that load reads, so a save followed by a load restores the
        // panel.
        Settings.put("export.ethrly.address", txtIP.getText());
        Settings.put("export.ethrly.username", txtUsername.getText());
        // If encoding fails, the error is logged and no password key is written, so the previously
        // stored value remains; the other settings are still saved.
        try
        {
            Settings.put("export.ethrly.password", Utils.encodePW(new String(txtPassword.getPassword())));
        }
        catch(Exception e)
        {
            log.error("Error storing password", e);
        }
        
        Settings.putBoolean("export.ethrly.relais1", chkRelais1.isSelected());
        Settings.putBoolean("export.ethrly.relais2", chkRelais2.isSelected());

        // The casts rely on the selected items being the Integer choices added in the constructor.
        Settings.putInt("export.ethrly.relais1.start", (Integer) cmbRelais1Start.getSelectedItem());
        Settings.putInt("export.ethrly.relais1.stop", (Integer) cmbRelais1Stop.getSelectedItem());
        
        Settings.putInt("export.ethrly.relais2.start", (Integer) cmbRelais2Start.getSelectedItem());
        Settings.putInt("export.ethrly.relais2.stop", (Integer) cmbRelais2Stop.getSelectedItem());
    }

    /**
     * Creates every control and lays them out in one column; the address, username and password
     * fields are each given a hint text.
     */
    @SuppressWarnings("unchecked")
    private void initComponents()
    {

        cmbRelais1Start = new JComboBox();
        txtIP = new HintTextField("IP[:Port]");
        chkRelais1 = new JCheckBox();
        cmbRelais1Stop = new JComboBox();
        chkRelais2 = new JCheckBox();
        cmbRelais2Start = new JComboBox();
        cmbRelais2Stop = new JComboBox();
        btnTestRelais = new JButton();
        txtUsername = new HintTextField(Messages.getString("ethrly.username"));
        txtPassword = new HintPasswordField(Messages.getString("ethrly.password"));

        // The same message template is filled with the relay number, 1 or 2.
        chkRelais1.setText(String.format(Messages.getString("ethrly.toggleRelais"), "1"));

        chkRelais2.setText(String.format(Messages.getString("ethrly.toggleRelais"), "2"));

        btnTestRelais.setText(Messages.getString("ethrly.test-relais"));
        btnTestRelais.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                btnTestRelaisActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Horizontally, every control shares one column between container gaps and stretches from
        // a preferred 645 pixels; a flexible leading gap pushes the test button to the right edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(cmbRelais1Start, 0, 645, Short.MAX_VALUE)
                    .addComponent(txtIP, GroupLayout.DEFAULT_SIZE, 645, Short.MAX_VALUE)
                    .addComponent(chkRelais1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(cmbRelais1Stop, 0, 645, Short.MAX_VALUE)
                    .addComponent(cmbRelais2Start, 0, 645, Short.MAX_VALUE)
                    .addComponent(chkRelais2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(cmbRelais2Stop, 0, 645, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(btnTestRelais))
                    .addComponent(txtPassword, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 645, Short.MAX_VALUE)
                    .addComponent(txtUsername))
                .addContainerGap())
        );
        // Vertically the order is address, username and password, then relay 1 checkbox, start and
        // stop, then relay 2 checkbox, start and stop, then the test button, with 18-pixel gaps
        // between these groups.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(txtIP, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(txtUsername, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txtPassword, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(chkRelais1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(cmbRelais1Start, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cmbRelais1Stop, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(chkRelais2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(cmbRelais2Start, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cmbRelais2Stop, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(btnTestRelais)
                .addContainerGap())
        );
    }

    /**
     * Disables the panel while the test runs. It reads the current, unsaved field values, so the
     * board can be tested before saving.
     */
    private void btnTestRelaisActionPerformed(ActionEvent evt)
    {
        this.setEnabled(false);
        // The board is queried on a new thread so the network call does not block the Swing event
        // thread; each dialog and the re-enable are posted back with invokeLater.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final ETHRLYConnection connection = new ETHRLYConnection(txtIP.getText(), txtUsername.getText(),
                        new String(txtPassword.getPassword()));
                try
                {
                    // The success message is filled with the reported voltage and the on or off
                    // text for each relay.
                    final ETHRLYConnection.ETHRLYRelayState state = connection.getRelayStates();
                    EventQueue.invokeLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            JOptionPane.showMessageDialog(ETHRLYConfigPanel.this,
                                    String.format(Messages.getString("ethrly.connection-success"), String.valueOf(state.getVoltage()),
                                            state.isRelay1() ? Messages.getString("mb.on") : Messages.getString("mb.off"),
                                            state.isRelay2() ? Messages.getString("mb.on") : Messages.getString("mb.off")),
                                    Messages.getString("ethrly.connection-test"), JOptionPane.INFORMATION_MESSAGE);
                        }
                    });
                    
                }
                catch(final Exception e)
                {
                    // A failed query is logged and shown to the user with the exception's
                    // toString.
                    log.error("Connection test failure", e);
                    EventQueue.invokeLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            JOptionPane.showMessageDialog(ETHRLYConfigPanel.this, String.format(
                                    Messages.getString("ethrly.connection-test-error"), e.toString()),
                                    Messages.getString("mb.error"), JOptionPane.ERROR_MESSAGE);
                        }
                    });
                }
                
                // Queued after the dialog in both the success and the failure path, so the panel
                // is re-enabled once the test ends either way.
                EventQueue.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setEnabled(true);
                    }
                });
            }
        }).start();
    }

    /**
     * Controls created in initComponents; they stay null until it runs.
     */
    private JButton btnTestRelais;
    private JCheckBox chkRelais1;
    private JCheckBox chkRelais2;
    private JComboBox cmbRelais1Start;
    private JComboBox cmbRelais1Stop;
    private JComboBox cmbRelais2Start;
    private JComboBox cmbRelais2Stop;
    private JTextField txtIP;
    private JPasswordField txtPassword;
    private JTextField txtUsername;
}
