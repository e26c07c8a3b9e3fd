/*
 * Agent, run every 30 seconds, that drives one configured room's setpoint from the valve openings
 * in all other rooms of the connection's last cube state. If any heating valve elsewhere is open
 * at least the configured threshold, it switches that room to a permanent setpoint of valveOn / 2.
 * Otherwise it switches the room to valveOff / 2. It reads the export.pumproom settings that
 * ValveObserverConfigPanel writes.
 */
package com.solvivan.maxbuddy.agents;

import com.solvivan.maxbuddy.Settings;
import com.solvivan.maxbuddy.connection.AdvancedHeatingDeviceState;
import com.solvivan.maxbuddy.connection.BuddyConnection;
import com.solvivan.maxbuddy.launcher.Messages;
import com.solvivan.maxbuddy.ui.settings.IConfigParent;
import com.solvivan.maxbuddy.ui.settings.IConfigurationPanel;

import de.eq3.max.al.core.command.SetRoomPermanentMode;
import de.eq3.max.al.core.cubestate.IDevice;
import de.eq3.max.al.core.cubestate.IMaxCubeState;
import de.eq3.max.al.core.cubestate.IRoom;

import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class ValveObserver extends AbstractAgent {

  private static final Log log = LogFactory.getLog(ValveObserver.class);

  public String getAgentName() {
    return Messages.getString("tswitch.name");
  }

  public IConfigurationPanel getConfigurationPanel(IConfigParent configParent) {
    return new ValveObserverConfigPanel(configParent);
  }

  protected long getInterval(TimeUnit unit) {
    return unit.convert(30, TimeUnit.SECONDS);
  }

  public boolean isEnabled() {
    return Settings.getBoolean("export.pumproom.enable", false);
  }

  public void setEnabled(boolean enabled) {
    Settings.putBoolean("export.pumproom.enable", enabled);
  }

  public void runAgent(BuddyConnection connection) throws Exception {
    IRoom pumpRoom = null;
    IMaxCubeState state = connection.getLastState();
    for (IRoom room : state.getRooms()) {
      // With no stored room id the comparison uses Integer.MIN_VALUE, the same value the config
      // panel saves when no room is chosen.
      if (Settings.getInt("export.pumproom.roomid", Integer.MIN_VALUE) == room.getId()) {
        pumpRoom = room;
      }
    }
    // Without a matched room the run ends before any command is sent.
    if (pumpRoom == null) {
      log.debug("No thermostat room defined");
      return;
    }

    boolean desiredState = false;
    for (IRoom room : state.getRooms()) {
      if (room != pumpRoom) {
        for (IDevice device : room.getDevices()) {
          if (device.getState() instanceof AdvancedHeatingDeviceState) {
            int valvePosition = ((AdvancedHeatingDeviceState) device.getState()).getValvePosition();
            // The OR keeps the flag true once any valve reaches the threshold; with the default of
            // 5, a valve at 4 does not count and one at 5 does.
            desiredState |= valvePosition >= Settings.getInt("export.pumproom.valveStart", 5);
            log.debug(device.getName() + " valve: " + valvePosition + " - desired thermostat state: " + desiredState);
          }
        }
      }
    }

    // A command goes out only when the current setpoint disagrees with the desired state. A room
    // already at the default on value 61 / 2.0 = 30.5 or the default off value 9 / 2.0 = 4.5 is
    // therefore not resent on each run.
    if (desiredState && pumpRoom.getSetPointTemperature() < 30.0) {
      log.debug("Thermostat is off, but should be on: enabling");
      connection.execute(new SetRoomPermanentMode(pumpRoom.getId(), Settings.getInt("export.pumproom.valveOn", 61) / 2.0));
    } else if (!desiredState && pumpRoom.getSetPointTemperature() > 5.0) {
      log.debug("Thermostat is on, but should be off: disabling");
      connection.execute(new SetRoomPermanentMode(pumpRoom.getId(), Settings.getInt("export.pumproom.valveOff", 9) / 2.0));
    }
  }
}
