package com.solvivan.maxbuddy.connection;

import com.solvivan.maxbuddy.Settings;

import de.eq3.max.al.core.command.ClientCommand;
import de.eq3.max.al.core.cubestate.Device;
import de.eq3.max.al.core.cubestate.IDevice;
import de.eq3.max.al.core.cubestate.IMaxCubeState;
import de.eq3.max.al.core.cubestate.IRoom;
import de.eq3.max.al.core.cubestate.MaxCubeState;
import de.eq3.max.al.core.cubestate.devices.HeatingThermostatDeviceState;
import de.eq3.max.al.core.cubestate.devices.WallMountedThermostatDeviceState;
import de.eq3.max.al.local.CubeConnector;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The connection to a cube on the network. After connect() it reads a fresh state every
 * connection.refresh seconds; a failed read keeps the last state and reconnects on the next period.
 */
public class LiveCubeConnection extends BuddyConnection {

	private static final Log log = LogFactory.getLog(LiveCubeConnection.class);

	private final String _host;
	private final int _port;
	/** Made once the first read succeeded. */
	private Timer _refresh;

	/** Null while not connected. */
	private volatile CubeConnector _connector;
	private volatile MaxCubeState _lastState;
	private volatile long _lastRead;
	private volatile boolean _disconnectPending;

	/** Last reported temperature of each radiator thermostat, by radio address: value and time. */
	private final Map<Integer, double[]> _measurements = new HashMap<Integer, double[]>();

	public LiveCubeConnection(String host, int port) {
		_host = host;
		_port = port;
	}

	@Override
	public synchronized void connect() throws IOException {
		open();
		long period = TimeUnit.SECONDS.toMillis(Settings.getInt(Settings.CONNECTION_REFRESH, 30));
		_refresh = new Timer("CubeRefresh", true);
		_refresh.schedule(new TimerTask() {
			@Override
			public void run() {
				refresh();
			}
		}, period, period);
	}

	private void open() throws IOException {
		log.debug("Connecting to " + _host + ":" + _port);
		_connector = new CubeConnector(_host, _port);
		update(_connector.readState());
	}

	private synchronized void refresh() {
		try {
			if (_connector == null) {
				_disconnectPending = true;
				open();
			} else {
				update(_connector.readState());
			}
		} catch (IOException e) {
			log.warn("Reading the cube failed: " + e.getMessage());
			disconnect();
		} finally {
			_disconnectPending = false;
		}
	}

	private void disconnect() {
		if (_connector == null) return;
		try {
			_connector.close();
		} catch (IOException e) {
			log.debug("Close failed", e);
		}
		_connector = null;
	}

	/**
	 * Takes a state read from the cube, with each thermostat's state replaced by its advanced
	 * state.
	 */
	private void update(MaxCubeState state) {
		long now = System.currentTimeMillis();
		List<IDevice> devices = new LinkedList<IDevice>(state.getHouse().getDevices());
		for (IRoom r : state.getRooms()) {
			devices.addAll(r.getDevices());
		}
		for (IDevice d : devices) {
			Device device = (Device) d;
			if (device.state instanceof HeatingThermostatDeviceState) {
				HeatingThermostatDeviceState s = (HeatingThermostatDeviceState) device.state;
				// The cube reports a thermostat's temperature only now and then, 0 otherwise.
				if (s.getTemperature() != 0) {
					_measurements.put(device.getRadioAddress(), new double[] { s.getTemperature(), now });
				}
				double[] m = _measurements.getOrDefault(device.getRadioAddress(), new double[2]);
				device.state = new AdvancedHeatingDeviceState(s, s.getValvePosition(), m[0], (long) m[1]);
			} else if (device.state instanceof WallMountedThermostatDeviceState) {
				WallMountedThermostatDeviceState s = (WallMountedThermostatDeviceState) device.state;
				device.state = new AdvancedWallThermostatDeviceState(s, s.getTemperature());
			}
		}
		_lastState = state;
		_lastRead = now;
	}

	@Override
	public synchronized void close() {
		_disconnectPending = true;
		if (_refresh != null) {
			_refresh.cancel();
		}
		disconnect();
		_disconnectPending = false;
	}

	@Override
	public IMaxCubeState getLastState() {
		return _lastState;
	}

	/**
	 * Sends the command and reads the state again. A failed send is logged and the link reopens on
	 * the next period.
	 */
	@Override
	public synchronized void execute(ClientCommand command) {
		try {
			if (_connector == null) {
				open();
			}
			update(_connector.send(command));
		} catch (IOException e) {
			log.error("Error executing " + command + ": " + e.getMessage(), e);
			disconnect();
		}
	}

	@Override
	public boolean isConnected() {
		return _connector != null;
	}

	@Override
	public boolean isDisconnectPending() {
		return _disconnectPending;
	}

	@Override
	public boolean isLastConnectOlderThan(long time, TimeUnit unit) {
		return System.currentTimeMillis() - _lastRead > unit.toMillis(time);
	}

	/** The cube's clock, running on from the last read. */
	@Override
	public Date getCubeTime() {
		return new Date(_lastState.getCubeTime().getTime() + System.currentTimeMillis() - _lastRead);
	}

	@Override
	public int getDutyCycle() {
		return _lastState.getDutyCycle();
	}

	@Override
	public String getHostname() {
		return _host;
	}

	@Override
	public int getPort() {
		return _port;
	}
}
