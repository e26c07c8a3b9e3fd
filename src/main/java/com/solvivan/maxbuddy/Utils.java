/*
 * Turns MAX! cube commands into readable, localized one-line descriptions, picks the temperature
 * source for a room, and looks up rooms and devices in a cube state snapshot. It also keeps the
 * Windows autostart registry entry in step with the stored setting. It reversibly encodes
 * passwords for storage, where encodePW and decodePW share one fixed key derivation. Each method
 * is static and works only on its arguments plus the Settings and measurement-provider registries.
 */
package com.solvivan.maxbuddy;

import com.solvivan.maxbuddy.connection.AdvancedHeatingDeviceState;
import com.solvivan.maxbuddy.connection.AdvancedWallThermostatDeviceState;
import com.solvivan.maxbuddy.launcher.Messages;
import com.solvivan.maxbuddy.measurements.AbstractMeasurementProvider;
import com.solvivan.maxbuddy.measurements.HeatingThermostatsMeasurement;
import com.solvivan.maxbuddy.measurements.MeasurementProviders;
import com.solvivan.maxbuddy.measurements.TemperatureMeasurement;
import com.solvivan.maxbuddy.measurements.WallThermostatMeasurement;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import de.eq3.max.al.core.command.AbstractRoomWithTemperatureClientCommand;
import de.eq3.max.al.core.command.ClientCommand;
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
import de.eq3.max.al.core.cubestate.DeviceType;
import de.eq3.max.al.core.cubestate.IDevice;
import de.eq3.max.al.core.cubestate.IMaxCubeState;
import de.eq3.max.al.core.cubestate.IRoom;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.codec.binary.Base64;

/**
 * General utility methods
 */
public class Utils {
	public static final int VIRTUAL_BASE_ID = 10000;

	/**
	 * F formats with no decimals and TF with exactly one, so 21.46 becomes "21.5" under TF;
	 * toNiceTemp and toString both rely on TF.
	 */
	public static final DecimalFormat F = new DecimalFormat("0");
	public static final DecimalFormat TF = new DecimalFormat("0.0");

	/**
	 * Maps Calendar's DAY_OF_WEEK constants one to one onto DayOfWeek; any other value makes it
	 * throw IllegalArgumentException.
	 */
	public static DayOfWeek getSafeDay(Calendar c) {
		switch (c.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY:
			return DayOfWeek.Sunday;
		case Calendar.MONDAY:
			return DayOfWeek.Monday;
		case Calendar.TUESDAY:
			return DayOfWeek.Tuesday;
		case Calendar.WEDNESDAY:
			return DayOfWeek.Wednesday;
		case Calendar.THURSDAY:
			return DayOfWeek.Thursday;
		case Calendar.FRIDAY:
			return DayOfWeek.Friday;
		case Calendar.SATURDAY:
			return DayOfWeek.Saturday;
		default:
			throw new IllegalArgumentException(c.toString());
		}

	}

	/**
	 * Each branch prefixes the room name from toRoomName, then appends a localized message filled
	 * with the command's values. An unrecognized command falls back to its simple class name. The
	 * offset and valve branches describe only the first radio address, so an empty address list
	 * would make get(0) throw.
	 */
	public static String toString(ClientCommand c, IMaxCubeState s) {
		if (c instanceof SetRoomAutoMode)
			return toRoomName(((SetRoomAutoMode) c).getRoomId(), s) + Messages.getString("mb.enable-auto");
		else if (c instanceof SetRoomPermanentMode)
			return toRoomName(((SetRoomPermanentMode) c).getRoomId(), s)
					+ String.format(Messages.getString("mb.set-target"), toNiceTemp((SetRoomPermanentMode) c));
		else if (c instanceof SetRoomTemporaryMode)
			return toRoomName(((SetRoomTemporaryMode) c).getRoomId(), s)
					+ String.format(Messages.getString("mb.set-temporary"), toNiceTemp((SetRoomTemporaryMode) c), DateFormat.getTimeInstance(DateFormat.SHORT).format(((SetRoomTemporaryMode) c).getDate()));
		else if (c instanceof SetRoomAutoModeWithTemperature)
			return toRoomName(((SetRoomAutoModeWithTemperature) c).getRoomId(), s)
					+ String.format(Messages.getString("mb.set-auto-with-temperature"), toNiceTemp((SetRoomAutoModeWithTemperature) c));
		else if (c instanceof SetRoomComfortTemperature)
			return toRoomName(((SetRoomComfortTemperature) c).getRoomId(), s)
					+ String.format(Messages.getString("mb.set-comfort"), toNiceTemp((SetRoomComfortTemperature) c));
		else if (c instanceof SetRoomEcoTemperature)
			return toRoomName(((SetRoomEcoTemperature) c).getRoomId(), s)
					+ String.format(Messages.getString("mb.set-eco"), toNiceTemp((SetRoomEcoTemperature) c));
		else if (c instanceof SetRoomMaximumTemperature)
			return toRoomName(((SetRoomMaximumTemperature) c).getRoomId(), s)
					+ String.format(Messages.getString("mb.set-max"), toNiceTemp((SetRoomMaximumTemperature) c));
		else if (c instanceof SetRoomWindowOpenTemperature)
			return toRoomName(((SetRoomWindowOpenTemperature) c).getRoomId(), s)
					+ String.format(Messages.getString("mb.set-window-open"), toNiceTemp((SetRoomWindowOpenTemperature) c));
		else if (c instanceof SetRoomConfigDecalcification)
			return toRoomName(((SetRoomConfigDecalcification) c).getRoomId(), s) + Messages.getString("mb.set-decalcification");
		else if ((c instanceof SetRoomConfigBoost))
			return toRoomName(((SetRoomConfigBoost) c).getRoomId(), s) + Messages.getString("mb.set-boost");
		else if (c instanceof SetRoomTemperatureOffset)
			return toRoomName(((SetRoomTemperatureOffset) c).getRoomId(), s)
					+ toDeviceName(((SetRoomTemperatureOffset) c).getDeviceRadioAddresses().get(0), ((SetRoomTemperatureOffset) c).getRoomId(), s)
					+ " - "
					+ String.format(Messages.getString("mb.set-offset"), TF.format(((SetRoomTemperatureOffset) c).getOffset()) + "\u00b0C");
		else if (c instanceof SetRoomConfigValveOffset)
			return toRoomName(((SetRoomConfigValveOffset) c).getRoomId(), s)
					+ toDeviceName(((SetRoomConfigValveOffset) c).getDeviceRadioAddresses().get(0), ((SetRoomConfigValveOffset) c).getRoomId(), s)
					+ " - "
					+ String.format(Messages.getString("mb.set-valve-pos"), String.valueOf(((SetRoomConfigValveOffset) c).getValveOffset()), String.valueOf(((SetRoomConfigValveOffset) c).getValveMax()));
		else if (c instanceof SetRoomWeekTemperatureProfile) return toRoomName(((SetRoomWeekTemperatureProfile) c).getRoomId(), s) + Messages.getString("mb.set-week-profile");
		else return c.getClass().getSimpleName();
	}

	/**
	 * Searches the matching room first, then its devices, and returns the first name whose radio
	 * address matches; if either lookup fails it returns the fixed fallback text.
	 */
	private static String toDeviceName(int radio, int roomID, IMaxCubeState s) {
		for (IRoom r : s.getRooms())
			if (r.getId() == roomID) for (IDevice d : r.getDevices()) {
				if (d.getRadioAddress() == radio) return d.getName();
			}
		return "UNKNOWN_ROOM";
	}

	/**
	 * Uses the "really nice" form, so extreme room temperatures show as on or off.
	 */
	private static String toNiceTemp(AbstractRoomWithTemperatureClientCommand c) {
		return toNiceTemp(c.getTemperature());
	}

	public static String toNiceTemp(double t) {
		return toNiceTemp(t, true);
	}

	/**
	 * With makeReallyNice, 31 gives the "on" text and 4.5 the "off" text. The bounds themselves
	 * are not caught, so 30 gives "30.0°C" and 5 gives "5.0°C".
	 */
	public static String toNiceTemp(double t, boolean makeReallyNice) {
		if (makeReallyNice) {
			if (t > 30) return Messages.getString("mb.on");
			if (t < 5) return Messages.getString("mb.off");
		}
		return TF.format(t) + "\u00b0C";
	}

	/**
	 * Returns the name with ": " already appended so callers can concatenate the action text
	 * directly.
	 */
	private static String toRoomName(int id, IMaxCubeState s) {
		for (IRoom r : s.getRooms())
			if (r.getId() == id) return r.getName() + ": ";
		return "UNKNOWN_ROOM: ";
	}

	/**
	 * Priority order: a sensor assigned in settings, then the first device whose state is a wall
	 * thermostat, then one combined measurement over every heating thermostat state in the room.
	 * Returns null when none of these exist.
	 */
	public static TemperatureMeasurement getTemperatureSensorForRoom(IRoom room) {
		TemperatureMeasurement sensor = getTempSensorForRoom(room.getId());
		if (sensor == null) {
			List<AdvancedHeatingDeviceState> thermostatStates = new LinkedList<AdvancedHeatingDeviceState>();
			for (IDevice d : room.getDevices()) {
				// Returns immediately, so any heating thermostat states collected before a wall
				// thermostat are discarded.
				if (d.getState() instanceof AdvancedWallThermostatDeviceState) // Wallthermostat - take it!
					return new WallThermostatMeasurement((AdvancedWallThermostatDeviceState) d.getState());
				else if (d.getState() instanceof AdvancedHeatingDeviceState) //add to list
					thermostatStates.add((AdvancedHeatingDeviceState) d.getState());
			}
			if (!thermostatStates.isEmpty()) return HeatingThermostatsMeasurement.createSensor(thermostatStates);
		}
		return sensor;
	}

	/**
	 * Reads "sensor.room.<id>" and returns the first sensor across active providers, in provider
	 * order, whose ID equals it; null if unset or unmatched.
	 */
	public static TemperatureMeasurement getTempSensorForRoom(int id) {
		String assignedSensor = Settings.get("sensor.room." + id, null);
		if (assignedSensor != null) {
			for (AbstractMeasurementProvider provider : MeasurementProviders.getActivemeasurementProviders()) {
				for (TemperatureMeasurement s : provider.getSensors()) {
					if (assignedSensor.equals(s.getSensorID())) return s;
				}
			}
		}
		return null;
	}

	public static void sleep(double seconds) {
		try {
			// The cast truncates, so 0.0015 seconds sleeps 1 ms. An interrupt ends the sleep
			// early, and the thread's interrupted flag stays cleared.
			Thread.sleep((long) (seconds * 1000));
		} catch (InterruptedException e) {
			//ignore
		}
	}

	/**
	 * Linear search by ID; null when the room is absent from the snapshot.
	 */
	public static IRoom getRoom(int roomID, IMaxCubeState lastState) {
		for (IRoom r : lastState.getRooms())
			if (r.getId() == roomID) return r;
		return null;
	}

	/**
	 * Brings the HKCU Run value in line with the setting. If the value exists and autostart is on,
	 * it does nothing; if autostart is off, it deletes the value. If the value is missing and
	 * autostart is on, it writes the quoted canonical path of the executable in the working
	 * directory.
	 */
	public static void checkAutostartSetting() throws Exception {
		boolean shouldStart = Settings.getBoolean("launch.autostart", false); //$NON-NLS-1$
		if (Platform.isWindows()) {
			if (Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, "Software\\Microsoft\\Windows\\CurrentVersion\\Run", "MAXBuddy")) { //$NON-NLS-1$ //$NON-NLS-2$
				if (shouldStart) return;
				Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, "Software\\Microsoft\\Windows\\CurrentVersion\\Run", "MAXBuddy"); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				if (!shouldStart) return;
				File target = new File(".", "MAX!Buddy.exe"); //$NON-NLS-1$ //$NON-NLS-2$
				// Checked before writing so the Run entry never points at a missing file.
				if (!target.isFile()) throw new FileNotFoundException("File " + target.getAbsolutePath() + " not found"); //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
				Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, "Software\\Microsoft\\Windows\\CurrentVersion\\Run", "MAXBuddy", "\"" + target.getCanonicalPath() + "\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$//$NON-NLS-4$
			}
		} else Settings.putBoolean("launch.autostart", false); //$NON-NLS-1$
	}

	// Encryption from here
	public static String encodePW(String pass) throws Exception {
		// Encrypts the UTF-8 bytes, Base64-encodes them and strips any CR or LF, giving a
		// single-line string.
		return Base64.encodeBase64String(pwCodec(pass.getBytes("UTF-8"), Cipher.ENCRYPT_MODE)).replace("\r", "").replace("\n", ""); //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
	}

	public static String decodePW(String pass) throws Exception {
		// Exact inverse of encodePW; input not produced by it makes the cipher or charset decoding
		// throw.
		return new String(pwCodec(Base64.decodeBase64(pass), Cipher.DECRYPT_MODE), "UTF-8"); //$NON-NLS-1$
	}

	/**
	 * Derives the key from scratch on every call from the same fixed salt, count and passphrase.
	 * That makes ENCRYPT_MODE and DECRYPT_MODE calls inverses of each other across runs.
	 */
	private static byte[] pwCodec(byte[] data, int mode) throws Exception {
		// Create PBE parameter set
		byte[] salt = { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
		int count = 20; // PBE Iteration count
		PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt, count);

		//A passphrase
		String p = "P"; //$NON-NLS-1$
		for (int i = 0; i < 10; i++) {
			// Random with a fixed seed yields the same first int on every JVM, so the passphrase
			// is identical each time.
			p += new Random(8 * i).nextInt();
		}
		// Create PBE Cipher
		PBEKeySpec pbeKeySpec = new PBEKeySpec(p.toCharArray());
		SecretKeyFactory keyFac = SecretKeyFactory.getInstance("PBEWithMD5AndDES"); //$NON-NLS-1$
		SecretKey pbeKey = keyFac.generateSecret(pbeKeySpec);
		Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES"); //$NON-NLS-1$
		// The same parameter spec must be used in both modes, or decryption fails.
		pbeCipher.init(mode, pbeKey, pbeParamSpec);
		return pbeCipher.doFinal(data);
	}

	/**
	 * Matches on the device type rather than the state class used by getTemperatureSensorForRoom;
	 * returns the first match or null.
	 */
	public static IDevice getWallThermostat(IRoom room) {
		for (IDevice d : room.getDevices())
			if (d.getDeviceType() == DeviceType.WallMountedThermostat) return d;
		return null;
	}

}
