/*
 * Builds and refreshes a three-label Swing panel for one room: a header status line with setpoint
 * and valve opening, a large centre label with measured temperature, humidity and trend icon, and
 * a footer with the next scheduled switch point. Subclasses supply the room through getRoom().
 * buildPanel must run before refresh, because refresh writes into the labels that buildPanel
 * creates. Each refresh looks up the room's temperature sensor, chooses the sensor or no-sensor
 * display, then adds the thermostat-dependent footer and header text. Trend state survives between
 * refreshes in a short history of readings.
 */
package com.solvivan.maxbuddy.ui.room;

import com.solvivan.maxbuddy.Icons;
import com.solvivan.maxbuddy.UIUtils;
import com.solvivan.maxbuddy.Utils;
import com.solvivan.maxbuddy.connection.AdvancedHeatingDeviceState;
import com.solvivan.maxbuddy.connection.AdvancedWallThermostatDeviceState;
import com.solvivan.maxbuddy.launcher.Messages;
import com.solvivan.maxbuddy.measurements.TemperatureMeasurement;
import com.solvivan.maxbuddy.profile.ProfileUtil;
import com.solvivan.maxbuddy.ui.IRoomPanel;

import de.eq3.max.al.core.cubestate.DeviceType;
import de.eq3.max.al.core.cubestate.IDevice;
import de.eq3.max.al.core.cubestate.IRoom;
import de.eq3.max.al.core.cubestate.RoomControlMode;

import java.awt.BorderLayout;
import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedList;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RoomPanel shows the current state of a room
 */
public abstract class RoomPanel implements IRoomPanel {

    private static final Log log = LogFactory.getLog(RoomPanel.class);

    /**
     * Sensor found by the latest refresh. It is null when the room has none, which selects
     * refreshNoSensor and drops the setpoint prefix from the header.
     */
    protected TemperatureMeasurement _sensor;
    protected JLabel _lblCurrentTemp;
    protected JLabel _lblHeader;
    protected JLabel _lblFooter;

    /**
     * Last-update timestamp of the reading last used for the trend. It starts at 0, so the first
     * reading passes the ten-minute check.
     */
    private long _lastTempUpdate = 0;
    /**
     * Icon shown beside the temperature. It is kept between refreshes and replaced only when
     * updateTrend computes a new trend.
     */
    private ImageIcon _currentTrend = null;
    /**
     * The four or fewer most recent analysed readings, newest first, averaged as the baseline for
     * the trend.
     */
    private LinkedList<Double> _measuredTempHistory = new LinkedList<Double>();

    public JPanel buildPanel() {
        // The wide placeholder text sizes the label, and pinning that as the preferred size keeps
        // the layout from jumping when shorter values are set later.
        _lblCurrentTemp = new JLabel("WWWWWW", SwingConstants.CENTER);
        _lblCurrentTemp.setFont(UIUtils.FONT_BOLD.deriveFont(28.0F));
        _lblCurrentTemp.setPreferredSize(_lblCurrentTemp.getPreferredSize());

        // Same sizing step for the header, using sample text about as long as a full status line.
        _lblHeader = new JLabel("Ziel: WWWWW | Ventil WWW% geöffnet", SwingConstants.CENTER);
        _lblHeader.setPreferredSize(_lblHeader.getPreferredSize());

        // The footer is not pinned, so its preferred size follows whatever text it holds.
        _lblFooter = new JLabel("--------", SwingConstants.CENTER);

        JPanel roomPanel = new JPanel(new BorderLayout(0, 0));
        roomPanel.setBorder(new EmptyBorder(3, 3, 3, 3));
        roomPanel.add(_lblHeader, BorderLayout.NORTH);
        roomPanel.add(_lblCurrentTemp, BorderLayout.CENTER);
        roomPanel.add(_lblFooter, BorderLayout.SOUTH);
        return roomPanel;
    }

    @Override
    public void refresh() {
        // Looked up again on every refresh, so the display follows whatever sensor the lookup
        // returns now.
        _sensor = Utils.getTemperatureSensorForRoom(getRoom());
        // Per-refresh decorations are cleared first, so an icon, tooltip or footer from the
        // previous pass does not survive when the new branch does not set them.
        _lblCurrentTemp.setIcon(null);
        _lblCurrentTemp.setToolTipText(null);
        _lblFooter.setText(" ");
        _lblFooter.setIcon(null);

        if (_sensor == null) {
            // Es gibt keinen Sensor
            refreshNoSensor();
        } else {
            // Es gibt einen Sensor
            refreshWithSensor();
        }

        // The switch-point text replaces the blank footer only for rooms with a heating
        // thermostat.
        if (hasThermostat()) {
            _lblFooter.setText(getNextSwitchpointString(getRoom()));
        }
        updateStatusline();
    }

    /**
     * Zeigt Temperatur, Luftfeuchte und Trend des Sensors an
     */
    protected void refreshWithSensor() {

        // Runs before the icon is set, so the label shows the trend for this reading, or the
        // previous trend if the analysis was skipped.
        updateTrend(_sensor);

        // Temperaturanzeige
        _lblCurrentTemp.setToolTipText(createThermostatsTooltip());
        _lblCurrentTemp.setIcon(_currentTrend);
        String text = Utils.TF.format(_sensor.getTemperature()) + "°C";
        // Humidity is appended only when it is above 0 and at most 100, so 0 counts as no humidity
        // reading.
        if (_sensor != null && _sensor.getHumidity() > 0 && _sensor.getHumidity() <= 100) {
            text += " - " + _sensor.getHumidity() + "%";
        }
        _lblCurrentTemp.setText(text);
    }

    /**
     * Wenn kein Wandthermostat da ist, wird der TT HT ausgelesen
     */
    private String createThermostatsTooltip() {
        StringBuilder sb = new StringBuilder();
        IRoom room = getRoom();
        // Wall thermostat readings take precedence. Heating thermostats are listed only when no
        // wall thermostat state was found.
        for (IDevice device : room.getDevices()) {
            if (device.getState() instanceof AdvancedWallThermostatDeviceState) {
                AdvancedWallThermostatDeviceState state = (AdvancedWallThermostatDeviceState) device.getState();
                sb.append(device.getName()).append(": ").append(Utils.TF.format(state.getTemperature()) + "°C").append("<br/>");
            }
        }
        if (sb.length() == 0) {
            for (IDevice device : room.getDevices()) {
                if (device.getState() instanceof AdvancedHeatingDeviceState) {
                    AdvancedHeatingDeviceState state = (AdvancedHeatingDeviceState) device.getState();
                    sb.append(device.getName()).append(": ");
                    // A measured value of 1.0 or below counts as not yet reported and shows '?'
                    // instead of a temperature and time.
                    if (state.getMeasuredTemperature() > 1.0) {
                        sb.append(Utils.TF.format(state.getMeasuredTemperature()) + "°C ");
                        sb.append(Messages.getString("mb.measured-at") + DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(state.getLastMeasurementUpdate())));
                    } else {
                        sb.append("?");
                    }
                    sb.append("<br/>");
                }
            }
        }
        // Returns null rather than an empty html string, so rooms without reporting thermostats
        // get no tooltip.
        if (sb.length() == 0) {
            return null;
        }
        sb.append("</html>");
        return "<html><b>" + Messages.getString("mb.reported-temp") + ":</b><br/>" + sb.toString();
    }

    /**
     * No normal temperature sensor found for this room
     */
    private void refreshNoSensor() {
        _lblCurrentTemp.setText(getSetpointTemperature());
    }

    /**
     * Fills the status line
     */
    private void updateStatusline() {

        _lblHeader.setText("");
        _lblHeader.setIcon(null);
        // Statuszeile
        StringBuilder statusText = new StringBuilder();

        // hat ein Thermostat
        if (hasThermostat()) {

            // Wenn es ein Sensor gibt wird die eingestellte Temperatur angezeigt
            if (_sensor != null) {
                // The setpoint prefix appears only with a sensor, because without one the setpoint
                // already fills the centre label.
                statusText.append(Messages.getString("mb.target")).append(" ").append(getSetpointTemperature()).append(" | ");
            }

            // Zeigt die Ventilposition an
            String valvePositions = "";
            int thermostats = 0;
            double avgValvePos = 0;
            // Valve positions come from devices whose state is AdvancedHeatingDeviceState, a
            // different test from the DeviceType check in hasThermostat. Each such device adds a
            // tooltip line and its share of the average.
            for (IDevice d : getRoom().getDevices()) {
                if (d.getState() instanceof AdvancedHeatingDeviceState) {
                    thermostats++;
                    int valvePos = ((AdvancedHeatingDeviceState) d.getState()).getValvePosition();
                    valvePositions += "<br/>" + d.getName() + ": " + valvePos + "%";
                    avgValvePos += valvePos;
                }
            }
            // Avoids dividing by zero. With no such device the average stays 0.
            if (thermostats > 0) {
                avgValvePos = avgValvePos / thermostats;
            }
            _lblHeader.setToolTipText("<html><b>" + Messages.getString("mb.valve-pos") + ":</b>" + valvePositions + "</html>");

            // More than one valve selects the plural message. For example, positions 20 and 45
            // average to 32.5, which Utils.F formats into mb.valves.
            if (thermostats > 1) {
                statusText.append(String.format(Messages.getString("mb.valves"), Utils.F.format(avgValvePos)));
            } else {
                statusText.append(String.format(Messages.getString("mb.valve"), Utils.F.format(avgValvePos)));
            }
            statusText.append(" | ");
        }
        // Every appended section ends with ' | ', so after trimming, the trailing '|' is cut. For
        // example, 'Target 21 | Valve 30% | ' becomes 'Target 21 | Valve 30%'.
        String text = statusText.toString().trim();
        if (text.endsWith("|")) {
            text = text.substring(0, text.length() - 1).trim();
        }
        _lblHeader.setText(text);
    }

    /**
     * Ermittelt, ob eine Temperaturänderung richtung "höher" oder "niediger", oder gar nicht vorkommt
     *
     */
    private void updateTrend(TemperatureMeasurement sensor) {

        // Wenn exakt der gleiche Messwert für die Analyse verwendet wurde, wird nicht erneut gerechnet
        if (_lastTempUpdate == sensor.getLastUpdate() || System.currentTimeMillis() - _lastTempUpdate < (1000 * 60 * 10)) {
            return;
        }

        _lastTempUpdate = sensor.getLastUpdate();
        log.debug("updateTrend(" + sensor + ")");
        double currentTemp = sensor.getTemperature();

        // A trend needs at least two earlier readings. Until then the previous icon, initially
        // none, stays.
        if (_measuredTempHistory.size() > 1) {

            // Durchschnitt der Werte berechnen
            double average = 0;
            for (Double d : _measuredTempHistory) {
                average += d.doubleValue();
            }
            average = average / _measuredTempHistory.size();
            log.debug("AVG of " + _measuredTempHistory + "=" + average);

            // A 0.1 band around the average suppresses noise. With history 20.0 and 20.2 (average
            // 20.1), a reading of 20.3 shows up, 19.9 shows down, and 20.15 clears the icon.
            if (currentTemp > average + 0.1) {
                _currentTrend = Icons.TEMP_UP;
            } else if (currentTemp < average - 0.1) {
                _currentTrend = Icons.TEMP_DOWN;
            } else {
                _currentTrend = null;
            }
        }
        // The current reading is added after the comparison, so it is not part of its own
        // baseline. Dropping the oldest entries keeps at most four.
        _measuredTempHistory.addFirst(currentTemp);
        while (_measuredTempHistory.size() > 4) {
            _measuredTempHistory.removeLast();
        }

    }

    /**
     * formats temperatures
     */
    private String getSetpointTemperature() {
        // Returns '--' when the room has no heating thermostat or reports its setpoint as invalid.
        if (!hasThermostat()) {
            return "--";
        }
        if (!getRoom().isSetPointTemperatureValid()) {
            return "--";
        }
        return Utils.toNiceTemp(getRoom().getSetPointTemperature());
    }

    /**
     * Ermittelt, ob ein Heizthermostat im Raum ist
     *
     */
    public boolean hasThermostat() {
        for (IDevice d : getRoom().getDevices()) {
            if (d.getDeviceType() == DeviceType.HeatingThermostat) {
                return true;
            }
        }
        return false;
    }

    private String getNextSwitchpointString(IRoom room) {
        // Only Auto and Temporary modes follow the week profile. Any other mode, including null,
        // reports automatic mode as disabled.
        if (room.getControlMode() != RoomControlMode.Auto && room.getControlMode() != RoomControlMode.Temporary) {
            return Messages.getString("mb.auto-disabled");
        }

        ProfileUtil.SwitchPoint sp = ProfileUtil.getNextSwitchPoint(room);
        if (sp == null) {
            return Messages.getString("mb.nothing-programmed");
        }

        // A switch point later today shows only the time. Later days also show the medium-style
        // date.
        if (DateUtils.isSameDay(sp.start, new Date())) {
            return String.format(Messages.getString("mb.auto-today"), DateFormat.getTimeInstance(DateFormat.SHORT).format(sp.start), Utils.toNiceTemp(sp.temp));
        } else {
            return String.format(Messages.getString("mb.auto-future"), DateFormat.getDateInstance(DateFormat.MEDIUM).format(sp.start), DateFormat.getTimeInstance(DateFormat.SHORT).format(sp.start), Utils.toNiceTemp(sp.temp));
        }
    }

    public String getRoomName() {
        return getRoom().getName();
    }
}
