/*
 * Room panel for a real room that, on each refresh, reads the room's devices from the connection's
 * latest state and turns their flags into footer content and notification badges. The battery and
 * radio checks each gather the failing devices. Each check then withdraws this room's badges of
 * its kind whose device no longer fails and adds badges for failing devices not yet covered. The
 * window check warns once per opening by remembering which windows were open at the last refresh.
 * Because addBadge throws off the event dispatch thread, refresh must run on that thread whenever
 * it may add a badge.
 */
package com.solvivan.maxbuddy.ui.room;

import com.solvivan.maxbuddy.Icons;
import com.solvivan.maxbuddy.Utils;
import com.solvivan.maxbuddy.launcher.Messages;
import com.solvivan.maxbuddy.ui.MainWindowBuilder;
import com.solvivan.maxbuddy.ui.PopupUtil;
import com.solvivan.maxbuddy.ui.notifications.BatteryWarningBadge;
import com.solvivan.maxbuddy.ui.notifications.NotificationBadge;
import com.solvivan.maxbuddy.ui.notifications.NotificationFactory;
import com.solvivan.maxbuddy.ui.notifications.RadioWarningBadge;

import de.eq3.max.al.core.cubestate.IDevice;
import de.eq3.max.al.core.cubestate.IRoom;
import de.eq3.max.al.core.cubestate.RadioState;
import de.eq3.max.al.core.cubestate.RoomControlMode;
import de.eq3.max.al.core.cubestate.devices.IHeatingThermostatDeviceState;
import de.eq3.max.al.core.cubestate.devices.IShutterContactDeviceState;
import de.eq3.max.al.core.cubestate.devices.IWallMountedThermostatDeviceState;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RealRoomPanel extends RoomPanel
{
    private static final Log log = LogFactory.getLog(RealRoomPanel.class);

    private final int _roomID;
    private final MainWindowBuilder _main;
    
    public RealRoomPanel(MainWindowBuilder main, int roomID)
    {
        this._main = main;
        this._roomID = roomID;
    }
    
    @Override
    public JPanel buildPanel()
    {
        JPanel panel = super.buildPanel();
        
        // Clicking the current temperature opens a popup for switching the set point, but only
        // when the room reports a valid set point temperature.
        _lblCurrentTemp.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                if (!getRoom().isSetPointTemperatureValid())
                    return;
                
                JPopupMenu popup = PopupUtil.createTempSwitch(getRoom(), _main);
                popup.show(e.getComponent(), e.getX(), e.getY());
            }
        });
        
        return panel;
    }
    
    @Override
    public IRoom getRoom()
    {
        // Resolved anew on each call from the connection's last state, so each call sees the most
        // recent update rather than a stored room.
        return Utils.getRoom(_roomID, _main.getConnection().getLastState());
    }
    
    @Override
    public void refresh()
    {
        super.refresh();
        
        StringBuilder errorMessages = new StringBuilder();
        
        updateBatteryStatus(errorMessages);
        updateRadioStatus(errorMessages);
        
        updateWindowIcon();
    }
    
    /**
     * Devices with open windows at the previous refresh, used so that only windows that have newly
     * opened get a badge.
     */
    private List<IDevice> _previouslyOpenedWindows = new LinkedList<IDevice>();
    
    private void updateWindowIcon()
    {
        List<IDevice> windowOpenDevice = new LinkedList<IDevice>();
        
        for (IDevice d : getRoom().getDevices())
        {
            if (d.getState() instanceof IShutterContactDeviceState)
            {
                if (((IShutterContactDeviceState) d.getState()).isWindowOpen())
                    windowOpenDevice.add(d);
            }
        }

        // When any window is open, the footer gets the warning icon and text; otherwise only the
        // icon changes, showing the clock in temporary control mode, and the text is left as it
        // was.
        if (!windowOpenDevice.isEmpty())
        {
            _lblFooter.setIcon(Icons.WARN_SMALL);
            _lblFooter.setText(Messages.getString("mb.window-open") + "!");
        }
        else
        {
            _lblFooter.setIcon(getRoom().getControlMode() == RoomControlMode.Temporary ? Icons.CLOCK : null);
        }
        
        for (IDevice d : windowOpenDevice)
        {
            if (_previouslyOpenedWindows.contains(d))
                continue;

            // A repeat count of 0 makes the warning show once and then drop out of rotation, since
            // repeat() turns 0 into -1. For example, a window open across three refreshes gets a
            // badge only at the first; closing and reopening it gives a new one.
            _main.getNotificationController().addBadge(NotificationFactory.createWarning(Messages.getString("mb.window-open") + ": " + d.getName(), 0));
        }
        
        // remember only the windows open at this refresh
        _previouslyOpenedWindows.clear();
        _previouslyOpenedWindows.addAll(windowOpenDevice);
    }

    private void updateBatteryStatus(StringBuilder errorMessages) 
    {
        List<IDevice> lowBattDevice = new LinkedList<IDevice>();
        
        for (IDevice d : getRoom().getDevices())
        {
            // Only these three state types report battery level; any other device is logged and
            // never counts as low.
            if (d.getState() instanceof IHeatingThermostatDeviceState)
            {
                if (((IHeatingThermostatDeviceState)  d.getState()).isBatteryLow())
                    lowBattDevice.add(d);
            }
            else if (d.getState() instanceof IShutterContactDeviceState)
            {
                if (((IShutterContactDeviceState)  d.getState()).isBatteryLow())
                    lowBattDevice.add(d);
            }
            else if (d.getState() instanceof IWallMountedThermostatDeviceState)
            {
                if (((IWallMountedThermostatDeviceState)  d.getState()).isBatteryLow())
                    lowBattDevice.add(d);
                
            }
            else
            {
                log.warn("Unknown device state: " + d + " [" + d.getState().getClass());
            }
        }
        
        // remove badges
        for (NotificationBadge b : _main.getNotificationController().getBadges())
        {
            if (!(b instanceof BatteryWarningBadge))
                continue;
            
            // Only this room's battery badges are candidates for removal; a badge stays if any
            // still-low device has the same radio address as the badge's device.
            if (((BatteryWarningBadge) b).getRoom().getId() != getRoom().getId())
                continue;
            
            boolean stayAlive = false;
            for (IDevice d : lowBattDevice)
                stayAlive |= d.getRadioAddress() == ((BatteryWarningBadge)b).getDevice().getRadioAddress();
            
            // Removal is deferred to the event dispatch thread, so getBadges in the add loop below
            // may still list the removed badge. It matches no low device, so it blocks no new
            // badge.
            if (!stayAlive)
                _main.getNotificationController().removeBadge(b);
        }
        
        // add new badges
        for (IDevice d : lowBattDevice)
        {
            // check if its exists
            boolean badgeAlreadyEmitted = false;
            // Unlike removal, this check spans badges of every room, so a device already warned
            // about anywhere gets no second battery badge.
            for (NotificationBadge b : _main.getNotificationController().getBadges())
            {
                if (!(b instanceof BatteryWarningBadge))
                    continue;
                
                badgeAlreadyEmitted |= d.getRadioAddress() == ((BatteryWarningBadge)b).getDevice().getRadioAddress();
            }
            
            if (badgeAlreadyEmitted)
                continue;

            _main.getNotificationController().addBadge(NotificationFactory.createBatteryWarningBadge(getRoom(), d));
        }
    }

    private void updateRadioStatus(StringBuilder errorMessages)
    {
        List<IDevice> radioError = new LinkedList<IDevice>();

        for (IDevice d : getRoom().getDevices())
        {
            // A device whose radio state is anything but Ok counts at once, skipping the
            // transmit-error check below.
            if (d.getRadioState() != RadioState.Ok)
            {
                radioError.add(d);
                continue;
            }
            
            boolean addMe = false; 
            if (d.getState() instanceof IHeatingThermostatDeviceState)
            {
                if (((IHeatingThermostatDeviceState)  d.getState()).isTransmitError())
                    addMe = true;
            }
            else if (d.getState() instanceof IShutterContactDeviceState)
            {
                if (((IShutterContactDeviceState)  d.getState()).isTransmitError())
                    addMe = true;
            }
            else if (d.getState() instanceof IWallMountedThermostatDeviceState)
            {
                if (((IWallMountedThermostatDeviceState)  d.getState()).isTransmitError())
                    addMe = true;
                
            }
            else
            {
                // Other state types are logged and, with an Ok radio state, never count as
                // failing.
                log.warn("Unknown device state: " + d + " [" + d.getState().getClass());
            }
            
            if (addMe)
                radioError.add(d);
        }
        
        // remove unnecessary badges
        for (NotificationBadge b : _main.getNotificationController().getBadges())
        {
            if (!(b instanceof RadioWarningBadge))
                continue;
            
            // Same pruning as for battery badges: this room's radio badges stay only while a
            // device with the badge's radio address is still failing.
            if (((RadioWarningBadge) b).getRoom().getId() != getRoom().getId())
                continue;
            
            boolean stayAlive = false;
            for (IDevice d : radioError)
                stayAlive |= d.getRadioAddress() == ((RadioWarningBadge)b).getDevice().getRadioAddress();
            
            if (!stayAlive)
                _main.getNotificationController().removeBadge(b);
        }
        
        // add new badges
        for (IDevice d : radioError)
        {
            // check if its exists
            boolean badgeAlreadyEmitted = false;
            // A radio badge in any room for the same radio address suppresses a new one.
            for (NotificationBadge b : _main.getNotificationController().getBadges())
            {
                if (!(b instanceof RadioWarningBadge))
                    continue;
                
                badgeAlreadyEmitted |= d.getRadioAddress() == ((RadioWarningBadge)b).getDevice().getRadioAddress();
            }
            
            if (badgeAlreadyEmitted)
                continue;

            _main.getNotificationController().addBadge(NotificationFactory.createRadioWarningBadge(getRoom(), d));
        }
    }
}
