/*
 * Settings panel that edits the values ValveObserver reads: the controlled room, the minimum valve
 * opening that counts as demand, and the off and on target temperatures. The room list is taken
 * from the connection's last cube state when the panel is built. Settings holds each temperature
 * as an integer equal to twice the degree value. load halves them into the Doubles the temperature
 * combos show, and save doubles them back.
 */
package com.solvivan.maxbuddy.agents;

import com.solvivan.maxbuddy.Settings;
import com.solvivan.maxbuddy.launcher.Messages;
import com.solvivan.maxbuddy.ui.settings.AbstractConfigurationPanel;
import com.solvivan.maxbuddy.ui.settings.AbstractRenderer;
import com.solvivan.maxbuddy.ui.settings.IConfigParent;
import com.solvivan.maxbuddy.ui.settings.TemperaturesModel;
import com.solvivan.maxbuddy.ui.settings.TemperaturesRenderer;

import de.eq3.max.al.core.cubestate.IRoom;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.LayoutStyle;

class ValveObserverConfigPanel extends AbstractConfigurationPanel {

  /**
   * Creates new form ValveObserverConfigPanel
   */
  public ValveObserverConfigPanel(IConfigParent parent) {
    super(parent);
    initComponents();
    DefaultComboBoxModel mdlRooms = new DefaultComboBoxModel();
    // A leading null entry stands for no room; the renderer shows it with the tswitch.none text
    // and save stores Integer.MIN_VALUE for it.
    mdlRooms.addElement(null);
    // Rooms come from a snapshot taken now, so rooms that appear later are not offered until a new
    // panel is created.
    for (IRoom r : parent.getConnection().getLastState().getRooms()) {
      mdlRooms.addElement(r);
    }
    cmbRoom.setModel(mdlRooms);
    cmbRoom.setRenderer(new AbstractRenderer(Messages.getString("tswitch.room")) {

      @Override
      protected String getDisplayValue(Object value) {
        if (value == null) {
          return Messages.getString("tswitch.none");
        }
        return ((IRoom) value).getName();
      }
    });

    DefaultComboBoxModel mdlValvePos = new DefaultComboBoxModel();
    // Keeps 1 to 5 and then every multiple of 5 up to 100, giving 24 entries: 1, 2, 3, 4, 5, 10,
    // 15, and so on to 100.
    for (int i = 1; i <= 100; i++) {
      if ((i <= 5) || (i % 5 == 0)) {
        mdlValvePos.addElement(Integer.valueOf(i));
      }
    }
    cmbMinValve.setModel(mdlValvePos);
    cmbMinValve.setRenderer(new AbstractRenderer(Messages.getString("tswitch.min-valve")) {

      @Override
      protected String getDisplayValue(Object value) {
        // Appends a percent sign, so 5 renders as 5%.
        return "" + value + "%";
      }
    });

    cmbTargetOff.setModel(new TemperaturesModel());
    cmbTargetOff.setRenderer(new TemperaturesRenderer(Messages.getString("tswitch.target-off")));
    cmbTargetOn.setModel(new TemperaturesModel());
    cmbTargetOn.setRenderer(new TemperaturesRenderer(Messages.getString("tswitch.target-on")));
  }

  @Override
  public void load() {
    // If no room has the stored id, the room selection is left unchanged here.
    for (IRoom r : _parent.getConnection().getLastState().getRooms()) {
      if (r.getId() == Settings.getInt("export.pumproom.roomid", Integer.MIN_VALUE)) {
        cmbRoom.setSelectedItem(r);
      }
    }
    cmbMinValve.setSelectedItem(Settings.getInt("export.pumproom.valveStart", 5));
    // Dividing by 2.0 keeps the half degree, so the default 9 loads as 4.5 and the default 61 as
    // 30.5.
    cmbTargetOff.setSelectedItem(Settings.getInt("export.pumproom.valveOff", 9) / 2.0);
    cmbTargetOn.setSelectedItem(Settings.getInt("export.pumproom.valveOn", 61) / 2.0);
  }

  @Override
  public void save() {
    Settings.putInt("export.pumproom.roomid", cmbRoom.getSelectedItem() == null ? Integer.MIN_VALUE : ((IRoom) cmbRoom.getSelectedItem()).getId());
    // Doubling then truncating to int stores 21.5 as 43; the cast requires the temperature models
    // to hold Double items.
    Settings.putInt("export.pumproom.valveOff", (int) ((Double) cmbTargetOff.getSelectedItem() * 2));
    Settings.putInt("export.pumproom.valveOn", (int) ((Double) cmbTargetOn.getSelectedItem() * 2));
    Settings.putInt("export.pumproom.valveStart", (Integer) cmbMinValve.getSelectedItem());
  }

  /**
   * Stacks the room, minimum valve, off target and on target combos vertically, each stretching to
   * the panel width.
   */
  private void initComponents() {//GEN-BEGIN:initComponents
    cmbMinValve = new JComboBox();
    cmbTargetOff = new JComboBox();
    cmbTargetOn = new JComboBox();
    cmbRoom = new JComboBox();

    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(cmbMinValve, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(cmbTargetOff, GroupLayout.Alignment.TRAILING, 0, 645, Short.MAX_VALUE)
            .addComponent(cmbTargetOn, GroupLayout.Alignment.TRAILING, 0, 645, Short.MAX_VALUE)
            .addComponent(cmbRoom, 0, 645, Short.MAX_VALUE))
            .addContainerGap())
            );
    layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addComponent(cmbRoom, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(cmbMinValve, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(cmbTargetOff, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(cmbTargetOn, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            );
  }//GEN-END:initComponents
  // Variables declaration - do not modify//GEN-BEGIN:variables
  private JComboBox cmbMinValve;
  private JComboBox cmbRoom;
  private JComboBox cmbTargetOff;
  private JComboBox cmbTargetOn;
  // End of variables declaration//GEN-END:variables
}
