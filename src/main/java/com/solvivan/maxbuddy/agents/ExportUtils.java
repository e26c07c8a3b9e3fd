/*
 * Flattens a cube state snapshot into one row of named values and can write that row as CSV.
 * createData fills two parallel lists, adding each column name to the header at the same moment as
 * its value to the record, so index i of one always belongs to index i of the other. exportDevices
 * appends its per-device columns into those same lists. Cube columns come first, then the
 * house-level devices, then each room followed by its own devices, so the column count and order
 * depend on the installation. writeCSV and the HTTP export both consume the resulting DataSet.
 */
package com.solvivan.maxbuddy.agents;

import com.solvivan.maxbuddy.Utils;
import com.solvivan.maxbuddy.connection.AdvancedHeatingDeviceState;
import com.solvivan.maxbuddy.connection.AdvancedWallThermostatDeviceState;
import com.solvivan.maxbuddy.measurements.TemperatureMeasurement;
import com.csvreader.CsvWriter;

import de.eq3.max.al.core.cubestate.IDevice;
import de.eq3.max.al.core.cubestate.IHouse;
import de.eq3.max.al.core.cubestate.IMaxCubeState;
import de.eq3.max.al.core.cubestate.IRoom;
import de.eq3.max.al.core.cubestate.devices.IHeatingThermostatDeviceState;
import de.eq3.max.al.core.cubestate.devices.IPushButtonDeviceState;
import de.eq3.max.al.core.cubestate.devices.IShutterContactDeviceState;
import de.eq3.max.al.core.cubestate.devices.IWallMountedThermostatDeviceState;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

class ExportUtils {

    /**
     * Two equal-length arrays: _header holds column names and _record holds the matching values at
     * the same index. Only createData builds one.
     */
    public static class DataSet {
        public final String[] _header;
        public final String[] _record;

        private DataSet(String[] header, String[] record) {
            this._header = header;
            this._record = record;
        }
    }

    /**
     * The "0.0" pattern with English symbols gives one decimal and a dot separator whatever the
     * default locale is. For example, 21.46 becomes "21.5" and 5 becomes "5.0".
     */
    private static final DecimalFormat temperatureFormat = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    private static final DecimalFormat humidityFormat = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));

    /**
     * Builds the DataSet in a fixed column order. It starts with the date and time of the call in
     * the default locale's medium format, then the cube serial and firmware, then the house
     * devices. Each room follows with its five settings, measured temperature and humidity, and
     * then its devices.
     */
    public static DataSet createData(IMaxCubeState state, boolean writeSwitchPoints) throws IOException {
        List<String> header = new LinkedList<String>();
        List<String> record = new LinkedList<String>();

        header.add("Date");
        record.add(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date()));
        header.add("Time");
        record.add(DateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date()));
        header.add("Cube.Serial");
        record.add(state.getSerialNumber());
        header.add("Cube.Firmware");
        record.add(String.valueOf(state.getFirmwareVersion()));

        IHouse house = state.getHouse();
        // Devices attached to the house rather than to a room are given 0 in their RoomID column.
        exportDevices(0, house.getDevices(), header, record);

        for (IRoom room : state.getRooms()) {
            // Every room column is keyed by the numeric room ID; room 3, for example, yields
            // "Room.3.ID", "Room.3.Name" and so on.
            int id = room.getId();
            header.add("Room." + id + ".ID");
            record.add(String.valueOf(id));
            header.add("Room." + id + ".Name");
            record.add(room.getName());
            header.add("Room." + id + ".SetpointTemp");
            record.add(String.valueOf(room.getSetPointTemperature()));
            header.add("Room." + id + ".Mode");
            record.add(String.valueOf(room.getControlMode()));
            header.add("Room." + id + ".TempMode");
            record.add(String.valueOf(room.getTemperatureMode()));

            // When the sensor lookup yields null, both measured columns are still added with the
            // literal "0" (not "0.0"). This way every room contributes exactly seven columns
            // before its devices.
            TemperatureMeasurement sensor = Utils.getTemperatureSensorForRoom(room);

            header.add("Room." + id + ".MeasuredTemp");
            if(sensor == null){
                record.add("0");
            }else{
                record.add(temperatureFormat.format(sensor.getTemperature()));
            }
            header.add("Room." + id + ".MeasuredHumidity");
            if(sensor == null){
                record.add("0");
            }else{
                record.add(humidityFormat.format(sensor.getHumidity()));
            }
            exportDevices(id, room.getDevices(), header, record);
        }

        // Both lists have the same size here because every column was added as a header/value
        // pair.
        return ( new DataSet(
                header.toArray(new String[header.size()]),
                record.toArray(new String[record.size()])
                ) );
    }

    /**
     * Appends columns for each device, all prefixed "Device.<serial>.", so a device with serial
     * ABC gives "Device.ABC.Name". Six common columns come first, and the state's type then adds
     * more. A state matching none of the four interfaces gets only the six common columns.
     */
    private static void exportDevices(int id, List<IDevice> devices, List<String> header, List<String> record) {
        for (IDevice device : devices) {
            header.add("Device." + device.getSerialNumber() + ".Name");
            record.add(String.valueOf(device.getName()));
            header.add("Device." + device.getSerialNumber() + ".RoomID");
            // Records the room ID passed in by the caller, not a value read from the device, so
            // house devices show 0.
            record.add(String.valueOf(id));
            header.add("Device." + device.getSerialNumber() + ".Serial");
            record.add(String.valueOf(device.getSerialNumber()));
            header.add("Device." + device.getSerialNumber() + ".Firmware");
            record.add(String.valueOf(device.getFirmwareVersion()));
            header.add("Device." + device.getSerialNumber() + ".Type");
            record.add(String.valueOf(device.getDeviceType()));
            header.add("Device." + device.getSerialNumber() + ".RadioState");
            record.add(String.valueOf(device.getRadioState()));

            // Only the first matching state interface in this chain adds columns. A state
            // implementing two of them gets just the columns of the earlier branch.
            if(device.getState() instanceof IHeatingThermostatDeviceState){
                IHeatingThermostatDeviceState sstate = (IHeatingThermostatDeviceState)device.getState();
                header.add("Device." + device.getSerialNumber() + ".BatteryLow");
                record.add(String.valueOf(sstate.isBatteryLow()));
                header.add("Device." + device.getSerialNumber() + ".TransmitError");
                record.add(String.valueOf(sstate.isTransmitError()));
                // The advanced state adds the last measured temperature and its update time,
                // formatted as medium date and time in the default locale.
                if(sstate instanceof AdvancedHeatingDeviceState){
                    header.add("Device." + device.getSerialNumber() + ".Temperature");
                    record.add(temperatureFormat.format(((AdvancedHeatingDeviceState)sstate).getMeasuredTemperature()));
                    header.add("Device." + device.getSerialNumber() + ".TemperatureTimestamp");
                    record.add(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(((AdvancedHeatingDeviceState)sstate).getLastMeasurementUpdate()));
                }
            }else if(device.getState() instanceof IWallMountedThermostatDeviceState){
                IWallMountedThermostatDeviceState sstate = (IWallMountedThermostatDeviceState)device.getState();
                header.add("Device." + device.getSerialNumber() + ".BatteryLow");
                record.add(String.valueOf(sstate.isBatteryLow()));
                header.add("Device." + device.getSerialNumber() + ".TransmitError");
                record.add(String.valueOf(sstate.isTransmitError()));
                if(sstate instanceof AdvancedWallThermostatDeviceState){
                    header.add("Device." + device.getSerialNumber() + ".Temperature");
                    record.add(temperatureFormat.format(((AdvancedWallThermostatDeviceState)sstate).getTemperature()));
                }
            }else if(device.getState() instanceof IPushButtonDeviceState){
                IPushButtonDeviceState sstate = (IPushButtonDeviceState)device.getState();
                header.add("Device." + device.getSerialNumber() + ".BatteryLow");
                record.add(String.valueOf(sstate.isBatteryLow()));
                header.add("Device." + device.getSerialNumber() + ".TransmitError");
                record.add(String.valueOf(sstate.isTransmitError()));
                header.add("Device." + device.getSerialNumber() + ".UpperButtonPressed");
                record.add(String.valueOf(sstate.isUpperButtonPressed()));
                header.add("Device." + device.getSerialNumber() + ".LowerButtonPressed");
                record.add(String.valueOf(sstate.isLowerButtonPressed()));
            }else if(device.getState() instanceof IShutterContactDeviceState){
                IShutterContactDeviceState sstate = (IShutterContactDeviceState)device.getState();
                header.add("Device." + device.getSerialNumber() + ".BatteryLow");
                record.add(String.valueOf(sstate.isBatteryLow()));
                header.add("Device." + device.getSerialNumber() + ".TransmitError");
                record.add(String.valueOf(sstate.isTransmitError()));
                header.add("Device." + device.getSerialNumber() + ".WindowOpen");
                record.add(String.valueOf(sstate.isWindowOpen()));
            }

            // Checked on its own outside the chain, so an AdvancedHeatingDeviceState gets ValvePos
            // after its thermostat columns.
            if(device.getState() instanceof AdvancedHeatingDeviceState){
                AdvancedHeatingDeviceState astate = (AdvancedHeatingDeviceState)device.getState();
                header.add("Device." + device.getSerialNumber() + ".ValvePos");
                record.add(String.valueOf(astate.getValvePosition()));
            }

        }
    }

    /**
     * Writes the header row only when writeHeader is set, then one data row, using ';' as
     * delimiter and ISO-8859-1 encoding. The stream is flushed but not closed, so the caller keeps
     * ownership and must close it.
     */
    public static void writeCSV(IMaxCubeState state, FileOutputStream os, boolean writeHeader, boolean writeSwitchPoints) throws IOException {

        DataSet ds = createData(state, writeSwitchPoints);

        CsvWriter writer = new CsvWriter(
                os,
                ';',
                Charset.forName("ISO-8859-1"));

        if (writeHeader) writer.writeRecord(ds._header);
        writer.writeRecord(ds._record);

        // Pushes buffered output to the stream before returning, since the writer itself is not
        // closed here.
        writer.flush();

    }

}
