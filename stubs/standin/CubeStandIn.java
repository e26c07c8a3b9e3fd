/*
 * A plain stand-in for the heating system's LAN gateway (the cube), not the device itself; the
 * device can't be had here. It holds a house read from a text file (see stubs/house.txt) and
 * answers, on 127.0.0.1 only, the stand-in client library of stubs/de/eq3: the search datagram of
 * CubeFinder on UDP port 23272 with "serial;firmware", and on TCP each request of a CubeConnector
 * (null or a command) with the state after it. Commands change the state; each radiator
 * thermostat's valve follows its room's set point against its reported temperature.
 *
 * Start: java -cp target/classes standin.CubeStandIn <house-file> [tcp-port]
 */
package standin;

import de.eq3.max.al.core.command.ClientCommand;
import de.eq3.max.al.core.command.SetDeviceDisplaySetPointActual;
import de.eq3.max.al.core.command.SetRoomAutoMode;
import de.eq3.max.al.core.command.SetRoomAutoModeWithTemperature;
import de.eq3.max.al.core.command.SetRoomComfortTemperature;
import de.eq3.max.al.core.command.SetRoomConfigBoost;
import de.eq3.max.al.core.command.SetRoomConfigDecalcification;
import de.eq3.max.al.core.command.SetRoomConfigValveOffset;
import de.eq3.max.al.core.command.SetRoomEcoTemperature;
import de.eq3.max.al.core.command.SetRoomMaximumTemperature;
import de.eq3.max.al.core.command.SetRoomPermanentMode;
import de.eq3.max.al.core.command.SetRoomTemperatureOffset;
import de.eq3.max.al.core.command.SetRoomTemporaryMode;
import de.eq3.max.al.core.command.SetRoomWeekTemperatureProfile;
import de.eq3.max.al.core.command.SetRoomWindowOpenTemperature;
import de.eq3.max.al.core.cubestate.DayOfWeek;
import de.eq3.max.al.core.cubestate.DayTemperatureProfile;
import de.eq3.max.al.core.cubestate.Device;
import de.eq3.max.al.core.cubestate.DeviceType;
import de.eq3.max.al.core.cubestate.IDayTemperatureProfile;
import de.eq3.max.al.core.cubestate.IDevice;
import de.eq3.max.al.core.cubestate.IRoom;
import de.eq3.max.al.core.cubestate.ITemperatureProfileSwitchPoint;
import de.eq3.max.al.core.cubestate.MaxCubeState;
import de.eq3.max.al.core.cubestate.RadioState;
import de.eq3.max.al.core.cubestate.Room;
import de.eq3.max.al.core.cubestate.RoomControlMode;
import de.eq3.max.al.core.cubestate.Temperature;
import de.eq3.max.al.core.cubestate.TemperatureProfileSwitchPoint;
import de.eq3.max.al.core.cubestate.devices.HeatingThermostatDeviceState;
import de.eq3.max.al.core.cubestate.devices.ShutterContactDeviceState;
import de.eq3.max.al.core.cubestate.devices.WallMountedThermostatDeviceState;
import de.eq3.max.al.local.finder.CubeFinder;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Differs from the real cube: it speaks Java-serialized objects over TCP and a plain text datagram
 * instead of the device's own LAN protocol, holds a house read from a text file instead of paired
 * radio devices, and keeps each reported temperature as the file gave it, so no room ever warms.
 */
public class CubeStandIn {
	public static final int DEFAULT_PORT = 62910;
	/** A key=value field; the value runs up to the next " key=" or the end of the line. */
	private static final Pattern FIELD = Pattern.compile("(\\w+)=(.*?)(?=\\s+\\w+=|\\s*$)");

	private final MaxCubeState _state = new MaxCubeState();
	/** Per room id: when a set point given with SetRoomAutoModeWithTemperature yields to the profile. */
	private final Map<Integer, Date> _autoUntil = new HashMap<Integer, Date>();
	private final List<Socket> _clients = Collections.synchronizedList(new LinkedList<Socket>());
	private final int _port;
	private ServerSocket _server;
	private DatagramSocket _search;
	private Thread _acceptor, _searchAnswerer;

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("Usage: CubeStandIn <house-file> [tcp-port]");
			System.exit(1);
		}
		CubeStandIn cube = new CubeStandIn(Files.readAllLines(Path.of(args[0])), args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
		cube.start();
		System.out.println("Cube stand-in " + cube._state.serialNumber + " on 127.0.0.1, TCP port " + cube.getPort() + ", UDP port " + CubeFinder.PORT);
		Thread.currentThread().join();
	}

	/** A cube with the house of the lines (the format of stubs/house.txt); port 0 takes a free port. */
	public CubeStandIn(List<String> houseLines, int port) {
		_port = port;
		for (String line : houseLines) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] words = line.split("\\s+");
			Map<String, String> f = new HashMap<String, String>();
			for (Matcher m = FIELD.matcher(line); m.find();)
				f.put(m.group(1), m.group(2));
			switch (words[0]) {
			case "cube":
				_state.serialNumber = f.get("serial");
				_state.firmwareVersion = (int) num(f, "firmware", 0);
				_state.dutyCycle = (int) num(f, "dutyCycle", 0);
				break;
			case "room":
				Room r = new Room();
				r.id = (int) num(f, "id", 0);
				r.name = f.get("name");
				r.comfortTemperature = num(f, "comfort", 21);
				r.ecoTemperature = num(f, "eco", 17);
				r.maximumTemperature = num(f, "max", 30.5);
				r.windowOpenTemperature = num(f, "windowOpen", 12);
				r.boostDuration = (int) num(f, "boostDuration", 5);
				r.boostValveAngle = (int) num(f, "boostValve", 80);
				r.decalcificationDay = DayOfWeek.valueOf(f.getOrDefault("decalcDay", "Saturday"));
				r.decalcificationHour = (int) num(f, "decalcHour", 12);
				r.controlMode = RoomControlMode.valueOf(f.getOrDefault("mode", "Auto"));
				r.setPointTemperature = num(f, "setPoint", r.comfortTemperature);
				_state.rooms.add(r);
				break;
			case "device":
				Device d = new Device();
				d.radioAddress = (int) num(f, "address", 0);
				d.serialNumber = f.get("serial");
				d.name = f.get("name");
				d.deviceType = DeviceType.valueOf(f.get("type"));
				boolean radioError = Boolean.parseBoolean(f.get("radioError"));
				d.radioState = radioError ? RadioState.Error : RadioState.Ok;
				if (d.deviceType == DeviceType.HeatingThermostat) {
					HeatingThermostatDeviceState s = new HeatingThermostatDeviceState();
					s.temperature = num(f, "temperature", 0);
					s.temperatureOffset = num(f, "offset", 0);
					s.valveOffset = (int) num(f, "valveOffset", 0);
					s.maxValve = (int) num(f, "maxValve", 100);
					s.batteryLow = Boolean.parseBoolean(f.get("batteryLow"));
					s.transmitError = radioError;
					d.state = s;
				} else if (d.deviceType == DeviceType.WallMountedThermostat) {
					WallMountedThermostatDeviceState s = new WallMountedThermostatDeviceState();
					s.temperature = num(f, "temperature", 0);
					s.displayActualTemperature = Boolean.parseBoolean(f.get("displayActual"));
					s.batteryLow = Boolean.parseBoolean(f.get("batteryLow"));
					s.transmitError = radioError;
					d.state = s;
				} else {
					ShutterContactDeviceState s = new ShutterContactDeviceState();
					s.windowOpen = Boolean.parseBoolean(f.get("windowOpen"));
					s.batteryLow = Boolean.parseBoolean(f.get("batteryLow"));
					s.transmitError = radioError;
					d.state = s;
				}
				(f.containsKey("room") ? room((int) num(f, "room", 0)).devices : _state.house.devices).add(d);
				break;
			case "profile":
				for (String day : words[2].split(",")) {
					DayTemperatureProfile p = new DayTemperatureProfile(DayOfWeek.fromValue(Integer.parseInt(day)));
					for (int i = 3; i < words.length; i++) {
						String[] time = words[i].split("[:=]");
						Calendar stop = Calendar.getInstance();
						stop.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
						stop.set(Calendar.MINUTE, Integer.parseInt(time[1]));
						stop.set(Calendar.SECOND, 0);
						stop.set(Calendar.MILLISECOND, 0);
						TemperatureProfileSwitchPoint sp = new TemperatureProfileSwitchPoint();
						sp.setStop(stop);
						sp.setTemperature(new Temperature(Double.parseDouble(time[2])));
						p.getSwitchPoints().add(sp);
					}
					setDay(room(Integer.parseInt(words[1])), p);
				}
				break;
			default:
				throw new IllegalArgumentException("Unknown house line: " + line);
			}
		}
	}

	/** Opens the TCP port and the search port and answers them on daemon threads. */
	public void start() throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		// Bound to loopback only, while the real cube is reached over the LAN.
		_server = new ServerSocket(_port, 50, loopback);
		_search = new DatagramSocket(new InetSocketAddress(loopback, CubeFinder.PORT));
		_acceptor = daemon(this::accept);
		_searchAnswerer = daemon(this::answerSearches);
	}

	public int getPort() {
		return _server.getLocalPort();
	}

	/** Closes the ports, waiting until their threads are done (only then are they closed), and the clients. */
	public void close() throws IOException {
		_search.close();
		_server.close();
		try {
			_acceptor.join();
			_searchAnswerer.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		synchronized (_clients) {
			for (Socket s : _clients)
				s.close();
		}
	}

	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "CubeStandIn");
		t.setDaemon(true);
		t.start();
		return t;
	}

	private void answerSearches() {
		byte[] buf = new byte[256];
		try {
			while (true) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				_search.receive(p);
				if (!CubeFinder.SEARCH.equals(new String(buf, 0, p.getLength(), StandardCharsets.US_ASCII))) continue;
				// The answer is this program's own plain text, not the device's reply format.
				byte[] answer = (_state.serialNumber + ";" + _state.firmwareVersion).getBytes(StandardCharsets.US_ASCII);
				_search.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
			}
		} catch (IOException e) {
			// closed
		}
	}

	private void accept() {
		try {
			while (true) {
				Socket client = _server.accept();
				_clients.add(client);
				daemon(() -> serve(client));
			}
		} catch (IOException e) {
			// closed
		}
	}

	/** Answers each request of the client, null or a command, with the state after it. */
	private void serve(Socket client) {
		try (client) {
			ObjectOutputStream out = new ObjectOutputStream(client.getOutputStream());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(client.getInputStream());
			while (true) {
				Object request = in.readObject();
				synchronized (this) {
					if (request != null) apply((ClientCommand) request);
					// The state is brought to now only when a client sends a request, so the
					// clock, ended modes and profile set points stand still between requests,
					// unlike the running device.
					update();
					out.writeObject(_state);
					out.reset();
					out.flush();
				}
			}
		} catch (EOFException e) {
			// the client closed
		} catch (IOException | ClassNotFoundException e) {
			if (!_server.isClosed()) System.out.println("Client failed: " + e);
		} finally {
			_clients.remove(client);
		}
	}

	private void apply(ClientCommand c) {
		Room room = room(c.getRoomId());
		if (room == null) {
			System.out.println(c + ": no such room");
			return;
		}
		System.out.println(c + " (" + room.name + ")");
		if (c instanceof SetRoomAutoMode || c instanceof SetRoomPermanentMode || c instanceof SetRoomTemporaryMode || c instanceof SetRoomAutoModeWithTemperature) {
			_autoUntil.remove(room.id);
			room.temporaryModeStopDate = null;
			room.controlMode = RoomControlMode.Auto;
		}
		if (c instanceof SetRoomPermanentMode p) {
			room.controlMode = RoomControlMode.Permanently;
			room.setPointTemperature = p.getTemperature();
		} else if (c instanceof SetRoomTemporaryMode t) {
			room.controlMode = RoomControlMode.Temporary;
			room.setPointTemperature = t.getTemperature();
			room.temporaryModeStopDate = t.getDate();
		} else if (c instanceof SetRoomAutoModeWithTemperature a) {
			room.setPointTemperature = a.getTemperature();
			Calendar now = Calendar.getInstance();
			ITemperatureProfileSwitchPoint sp = switchPointAt(room, now);
			if (sp != null) {
				Calendar next = (Calendar) now.clone();
				next.set(Calendar.HOUR_OF_DAY, sp.getStop().get(Calendar.HOUR_OF_DAY));
				next.set(Calendar.MINUTE, sp.getStop().get(Calendar.MINUTE));
				next.set(Calendar.SECOND, 0);
				next.set(Calendar.MILLISECOND, 0);
				if (!next.after(now)) next.add(Calendar.DATE, 1);
				_autoUntil.put(room.id, next.getTime());
			}
		} else if (c instanceof SetRoomComfortTemperature t) {
			room.comfortTemperature = t.getTemperature();
		} else if (c instanceof SetRoomEcoTemperature t) {
			room.ecoTemperature = t.getTemperature();
		} else if (c instanceof SetRoomMaximumTemperature t) {
			room.maximumTemperature = t.getTemperature();
		} else if (c instanceof SetRoomWindowOpenTemperature t) {
			room.windowOpenTemperature = t.getTemperature();
		} else if (c instanceof SetRoomConfigBoost b) {
			room.boostDuration = b.getDuration();
			room.boostValveAngle = b.getValvePosition();
		} else if (c instanceof SetRoomConfigDecalcification d) {
			room.decalcificationDay = d.getDay();
			room.decalcificationHour = d.getHour();
		} else if (c instanceof SetRoomWeekTemperatureProfile p) {
			for (IDayTemperatureProfile day : p.getWeekTemperatureProfile().getDayTemperatureProfiles())
				setDay(room, day);
		}
		for (IDevice device : room.devices) {
			Device d = (Device) device;
			if (c instanceof SetRoomConfigValveOffset v && v.getDeviceRadioAddresses().contains(d.radioAddress)) {
				((HeatingThermostatDeviceState) d.state).valveOffset = v.getValveOffset();
				((HeatingThermostatDeviceState) d.state).maxValve = v.getValveMax();
			} else if (c instanceof SetRoomTemperatureOffset o && o.getDeviceRadioAddresses().contains(d.radioAddress)) {
				((HeatingThermostatDeviceState) d.state).temperatureOffset = o.getOffset();
			} else if (c instanceof SetDeviceDisplaySetPointActual s && s.getRadioAddress() == d.radioAddress) {
				((WallMountedThermostatDeviceState) d.state).displayActualTemperature = s.isDisplayActual();
			}
		}
	}

	/** Brings the state to now: clock, ended modes, profile set points and valve positions. */
	private void update() {
		Calendar now = Calendar.getInstance();
		_state.cubeTime = now.getTime();
		for (IRoom ir : _state.rooms) {
			Room room = (Room) ir;
			if (room.controlMode == RoomControlMode.Temporary && room.temporaryModeStopDate != null && !now.getTime().before(room.temporaryModeStopDate)) {
				room.controlMode = RoomControlMode.Auto;
				room.temporaryModeStopDate = null;
			}
			Date until = _autoUntil.get(room.id);
			ITemperatureProfileSwitchPoint sp = switchPointAt(room, now);
			// An open shutter contact never lowers the set point to windowOpenTemperature here,
			// and no boost or decalcification is ever run; those settings are only stored, unlike
			// the real system.
			if (room.controlMode == RoomControlMode.Auto && (until == null || !now.getTime().before(until)) && sp != null) {
				_autoUntil.remove(room.id);
				room.setPointTemperature = sp.getTemperature().getValue();
			}
			for (IDevice d : room.devices) {
				if (((Device) d).state instanceof HeatingThermostatDeviceState s) {
					double below = room.setPointTemperature - s.temperature;
					// This is the code's own rule, not the thermostat's control: 25 percent per
					// degree below the set point, so set point 21 and reported 19.5 give
					// round(37.5) = 38, raised to at least valveOffset and capped at maxValve; at
					// or above the set point the valve is 0.
					s.valvePosition = below <= 0 ? 0 : Math.min(s.maxValve, Math.max(s.valveOffset, (int) Math.round(below * 25)));
				}
			}
		}
	}

	/** The room's switch point in force at the time, null when its profile has none. */
	private static ITemperatureProfileSwitchPoint switchPointAt(Room room, Calendar time) {
		IDayTemperatureProfile day = room.weekTemperatureProfile.getDayTemperatureProfile(DayOfWeek.fromValue(time.get(Calendar.DAY_OF_WEEK)));
		if (day == null) return null;
		int minutes = time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE);
		for (ITemperatureProfileSwitchPoint sp : day.getSwitchPointsNormalized()) {
			int stop = sp.getStop().get(Calendar.HOUR_OF_DAY) * 60 + sp.getStop().get(Calendar.MINUTE);
			if (stop == 0 || stop > minutes) return sp;
		}
		return null;
	}

	/** Puts the day's profile in place of the room's profile for that weekday. */
	private static void setDay(Room room, IDayTemperatureProfile day) {
		List<IDayTemperatureProfile> days = room.weekTemperatureProfile.getDayTemperatureProfiles();
		days.removeIf(d -> d.getDayOfWeek() == day.getDayOfWeek());
		days.add(day);
		// The days stay in the order of the week, as the program reads them one after the other.
		days.sort(Comparator.comparingInt(d -> d.getDayOfWeek().getValue()));
	}

	private Room room(int id) {
		for (IRoom r : _state.rooms)
			if (r.getId() == id) return (Room) r;
		return null;
	}

	private static double num(Map<String, String> fields, String key, double missing) {
		String value = fields.get(key);
		return value == null ? missing : Double.parseDouble(value);
	}
}
