/*
 * Agent that switches up to two relays on a relay board according to the valve positions in the
 * last cube state, at intervals of at least 30 seconds. runAgent reads both relay states once. For
 * each relay enabled in Settings, it then computes the wanted state from the start and stop
 * thresholds and hands it to a ToggleHelper, which sends a toggle only when the wanted state
 * differs from the reading.
 */
package com.solvivan.maxbuddy.agents;

import com.solvivan.maxbuddy.Settings;
import com.solvivan.maxbuddy.connection.AdvancedHeatingDeviceState;
import com.solvivan.maxbuddy.connection.BuddyConnection;
import com.solvivan.maxbuddy.connection.ETHRLYConnection;
import com.solvivan.maxbuddy.ui.settings.IConfigParent;
import com.solvivan.maxbuddy.ui.settings.IConfigurationPanel;

import de.eq3.max.al.core.cubestate.IDevice;
import de.eq3.max.al.core.cubestate.IMaxCubeState;
import de.eq3.max.al.core.cubestate.IRoom;

import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class ETHRLYObserver extends AbstractAgent
{
    private static final Log log = LogFactory.getLog(ETHRLYObserver.class);

    @Override
    public String getAgentName()
    {
        return "ETH-RLY2";
    }

    @Override
    public IConfigurationPanel getConfigurationPanel(IConfigParent configParent)
    {
        return new ETHRLYConfigPanel(configParent);
    }

    @Override
    protected long getInterval(TimeUnit unit)
    {
        return unit.convert(30, TimeUnit.SECONDS);
    }

    @Override
    public boolean isEnabled()
    {
        return Settings.getBoolean("export.ethrly.enable", false);
    }

    @Override
    public void setEnabled(boolean enable)
    {
        Settings.putBoolean("export.ethrly.enable", enable);
    }

    @Override
    public void runAgent(BuddyConnection connection) throws Exception
    {
        IMaxCubeState state = connection.getLastState();
        
        // The relay states are read once per run and shared by both relays. An exception here
        // propagates to tick, which logs it and skips this run.
        final ETHRLYConnection relayConnection = new ETHRLYConnection();
        ETHRLYConnection.ETHRLYRelayState relayState = relayConnection.getRelayStates();
        
        if(Settings.getBoolean("export.ethrly.relais1", false))
            checkDesiredState(state, Settings.getInt("export.ethrly.relais1.start",20),
                    Settings.getInt("export.ethrly.relais1.stop",20), new ToggleHelper(relayState.isRelay1())
            {
    
                @Override
                protected void toggle()
                {
                    // Toggle errors are caught here so that a failure on relay 1 does not stop
                    // relay 2 from being checked.
                    try
                    {
                        relayConnection.toggleRelay(1);
                    }
                    catch(Exception e)
                    {
                        log.error("Error toggling relay 1", e);
                    }
    
                }
    
            });
        
        if(Settings.getBoolean("export.ethrly.relais2", false))
            checkDesiredState(state, Settings.getInt("export.ethrly.relais2.start",20),
                    Settings.getInt("export.ethrly.relais2.stop",20), new ToggleHelper(relayState.isRelay2())
            {
    
                @Override
                protected void toggle()
                {
                    try
                    {
                        relayConnection.toggleRelay(2);
                    }
                    catch(Exception e)
                    {
                        log.error("Error toggling relay 2", e);
                    }
                }
            });
        
    }
    
    /**
     * Applies a hysteresis: the relay goes on if any valve exceeds start, goes off only if no
     * valve exceeds stop, and is otherwise left alone. With start 20 and stop 10, valves at 25 and
     * 5 give on; 15 and 5 give no change, since 15 is above stop; 8 and 5 give off. With no
     * matching devices, the wanted state is off.
     */
    private void checkDesiredState(IMaxCubeState state, int start, int stop, ToggleHelper toggle)
    {
        log.debug("checkDesiredState()");
        boolean desiredStateOn = false;
        boolean desiredStateOff = true;

        for(IRoom room : state.getRooms())
        {
            for(IDevice device : room.getDevices())
            {
                // Only devices whose state is an AdvancedHeatingDeviceState supply a valve
                // position; all others are ignored.
                if(device.getState() instanceof AdvancedHeatingDeviceState)
                {
                    AdvancedHeatingDeviceState advState = (AdvancedHeatingDeviceState) device.getState();
                    int valvePos = advState.getValvePosition();
                    desiredStateOn |= valvePos > start;
                    if(valvePos > stop)
                        desiredStateOff = false;
                    
                    log.debug(device.getName() + " valve: " + valvePos + " ON: " + desiredStateOn + " OFF: " +
                            desiredStateOff);
                }
            }
        }
        
        // On takes priority. When start is at or below stop, a valve above start turns the relay
        // on even though it also exceeds stop.
        if(desiredStateOn)
        {
            toggle.set(true);
        }
        else if(desiredStateOff)
        {
            toggle.set(false);
        }
    }
    
    /**
     * Compares a wanted state with the relay state read at the start of the run and calls toggle
     * only when they differ. For example, wanted true with read false leads to one toggle, while
     * wanted true with read true does nothing.
     */
    private static abstract class ToggleHelper
    {
        private final boolean _currentState;

        private ToggleHelper(boolean currentState)
        {
            _currentState = currentState;
        }

        private void set(boolean on)
        {
            log.debug("ToggleHelper#set(" + on + ") -> prev: " + _currentState);
            if(on != _currentState)
                toggle();
        }

        protected abstract void toggle();
    }
}
