/*
 * Keeps all application settings in one static Properties map, loaded from the "settings" file in
 * the data directory when the class is first used. If that file doesn't exist yet, values are
 * copied from the java.util.prefs node of this package instead. Setters change only memory, and
 * flush writes the whole map back to the file. upgradeSettings moves old keys and stamps the
 * format version, and the typed getters fall back to a caller's default when a key is missing or
 * can't be parsed.
 */
package com.solvivan.maxbuddy;

import com.solvivan.maxbuddy.launcher.Launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Settings {

	// ----------------------------------------------
	// Runtimes
	// ----------------------------------------------
	private static final Log log = LogFactory.getLog(Settings.class);

	// ----------------------------------------------
	// Keys
	// ----------------------------------------------
	private static final String SETTINGS_VERSION = "settings.version";
	/**
	 * These strings are the keys stored in the file; changing one leaves saved values under the
	 * old key unless upgradeSettings moves them, as it does for the elw1 keys.
	 */
	public static final String EXPORT_ENABLE = "export.enable";
	public static final String EXPORT_ENABLE_LAUNCH = "export.launch.enable";
	public static final String EXPORT_FILE = "export.file";
	public static final String EXPORT_FILE_LAUNCH = "export.launch.file";
	public static final String EXPORT_INTERVAL = "export.interval";
	public static final String EXPORT_PUSH_ENABLED = "export.push.enabled";
	public static final String EXPORT_PUSH_URL = "export.push.url";
	public static final String EXPORT_PUSH_INTERVAL = "export.push.interval";
	public static final String EXPORT_PUMPROOM_ENABLED = "export.pumproom.enable";
	public static final String EXPORT_PUMPROOM_ROOM = "export.pumproom.roomid";
	public static final String EXPORT_PUMPROOM_VALVE_START = "export.pumproom.valveStart";
	public static final String EXPORT_PUMPROOM_VALVE_OFF = "export.pumproom.valveOff";
	public static final String EXPORT_PUMPROOM_VALVE_ON = "export.pumproom.valveOn";
	public static final String EXPORT_ETHRLY_ENABLED = "export.ethrly.enable";
	public static final String EXPORT_ETHRLY_ADDRESS = "export.ethrly.address";
	public static final String EXPORT_ETHRLY_USERNAME = "export.ethrly.username";
	public static final String EXPORT_ETHRLY_PASSWORD = "export.ethrly.password";
	public static final String EXPORT_ETHRLY_RELAIS_1 = "export.ethrly.relais1";
	public static final String EXPORT_ETHRLY_RELAIS_1_START = "export.ethrly.relais1.start";
	public static final String EXPORT_ETHRLY_RELAIS_1_STOP = "export.ethrly.relais1.stop";
	public static final String EXPORT_ETHRLY_RELAIS_2 = "export.ethrly.relais2";
	public static final String EXPORT_ETHRLY_RELAIS_2_START = "export.ethrly.relais2.start";
	public static final String EXPORT_ETHRLY_RELAIS_2_STOP = "export.ethrly.relais2.stop";

	public static final String CONNECT_IP = "connect.lastip";
	public static final String CONNECT_PORT = "connect.lastport";
	public static final String CONNECTION_DISCONNECT = "connection.disconnect";
	public static final String CONNECTION_RECONNECT = "connection.reconnect";
	public static final String CONNECTION_REFRESH = "connection.refresh";
	public static final String IPWE1_ENABLED = "ipwe1.enabled"; // old: elw1.enabled
	public static final String IPWE1_URL = "ipwe1.url"; // old: elw1.url
	public static final String IPWE1_REQUIRES_PASSWORD = "ipwe1.authenable";
	public static final String IPWE1_USERNAME = "ipwe1.username";
	public static final String IPWE1_PASSWORD = "ipwe1.password";
	public static final String IPWE1_INTERVAL = "ipwe1.interval"; // old:
																	// elw1.interval
	public static final String WUT_ENABLED = "wut.enabled";
	public static final String WUT_HOST = "wut.host";
	public static final String WUT_INTERVAL = "wut.interval";
	public static final String TFA_ENABLED = "tfa.enabled";
	public static final String TFA_FILE = "tfa.file";
	public static final String DWD_ENABLED = "dwd.enabled";
	public static final String DWD_USERNAME = "dwd.username";
	public static final String DWD_PASSWORD = "dwd.password";
	public static final String YAHOO_ENABLED = "yahoo.enabled";
	public static final String YAHOO_CITY_ID = "yahoo.cityid";
	/**
	 * Ends with a dot and, like VIRTUAL_ROOM_NAME and SCRIPT_ENABLED_PREFIX, is a key prefix
	 * rather than a full key.
	 */
	public static final String ROOM_ASSIGNED_SENSOR = "sensor.room.";

	public static final String UPDATE_LAST_NOTIFICATION = "update.notification";

	public static final String AUTOCONNECT_ENABLED = "autoconnect.enabled";
	public static final String AUTOCONNECT_HOST = "autoconnect.host";
	public static final String AUTOCONNECT_PORT = "autoconnect.port";

	public static final String HONOR_OFFSET = "honor.offset";

	public static final String LAYOUT_COLS = "layout.cols";
	public static final String VIRTUAL_ROOMS_COUNT = "virtual.rooms";
	public static final String VIRTUAL_ROOM_NAME = "virtual.room.name.";

	public static final String LAUNCH_MINIMIZED = "launch.minimized";
	public static final String LAUNCH_AUTOSTART = "launch.autostart";

	public static final String DISPLAY_PROFILE_IN_TITLE = "title.display.profile";

	public static final String BACKGROUND_NOTIFICATION = "background.notification";
	public static final String CLOSE_TO_TRAY = "background.active";

	public static final String ACTIVE_PROFILE = "active.profile";

	public static final String WINDOW_OPEN_WARNING_DISPLAYED = "window.temperature.warning";

	public static final String SCRIPT_ENABLED_PREFIX = "script.enabled.";

	// ----------------------------------------------
	// Internal storage
	// ----------------------------------------------
	private static final File SETTINGS_FILE = new File(Launcher.DATA_PATH, "settings");
	/**
	 * Shared by all callers with no lock of its own besides flush; Properties extends Hashtable,
	 * so each single get or put is synchronized.
	 */
	private static final Properties store = new Properties();

	static {
		// With no settings file yet, values come from the prefs store. A file that exists but
		// fails to load is only logged, and defaults then apply to every key that was not read.
		if (!SETTINGS_FILE.isFile()) {
			importSettings();
		} else {
			FileInputStream fis = null;
			try {
				// fis stays null if opening fails; IOUtils.closeQuietly ignores null.
				store.load(fis = FileUtils.openInputStream(SETTINGS_FILE));
			} catch (Exception ex) {
				log.error("Error loading preferences!", ex);
			} finally {
				IOUtils.closeQuietly(fis);
			}
		}
	}

	/**
	 * Little helper when usage of java.util.prefs is no more desired
	 */
	private static void importSettings() {
		log.info("Settings#importSettings()");
		// Imported values live only in memory until the next flush, which upgradeSettings performs
		// at startup.
		Preferences p = Preferences.userNodeForPackage(Settings.class);
		try {
			for (String key : p.keys()) {
				String val = p.get(key, null);
				log.debug("Import " + key + " = " + val);
				// A key removed after keys() was listed reads as null here and is skipped.
				if (val != null)
					store.put(key, val);
			}
		} catch (BackingStoreException e) {
			log.error("Error during importPreferences()", e);
		}
	}

	/**
	 * Synchronized only against other flush calls; it rewrites the whole file from the current
	 * map. A write error is logged and not rethrown, so callers cannot tell that saving failed.
	 */
	public static synchronized void flush() {
		log.debug("Settings#flush()");
		FileOutputStream fos = null;
		try {
			store.store(fos = FileUtils.openOutputStream(SETTINGS_FILE), "MAX!Buddy Settings File");
		} catch (Exception ex) {
			log.error("Error storing preferences", ex);
		} finally {
			IOUtils.closeQuietly(fos);
		}
	}

	/**
	 * Run this to upgrade settings
	 */
	static void upgradeSettings() {
		// Every call sets the version to 1 and flushes, so the settings file is rewritten on each
		// startup even when nothing changed.
		log.debug("Settings#upgradeSettings() ");
		// Check version
		if (getInt(SETTINGS_VERSION, 0) == 0) {
			// Reached when the version key is missing, unparseable or "0".
			log.info("Upgrade from v0");

			// Old ELW1 keys
			if (store.containsKey("elw1.enabled")) {
				log.info("Transfer elw1.enabled");
				// remove returns the old value, so it moves to the new key in one step, for
				// example elw1.url=x becomes ipwe1.url=x; an existing ipwe1 value is overwritten.
				store.put(IPWE1_ENABLED, store.remove("elw1.enabled"));
			}
			if (store.containsKey("elw1.url")) {
				log.info("Transfer elw1.url");
				store.put(IPWE1_URL, store.remove("elw1.url"));
			}
			if (store.containsKey("elw1.interval")) {
				log.info("Transfer elw1.interval");
				store.put(IPWE1_INTERVAL, store.remove("elw1.interval"));
			}
			// Remove keys we no longer need
			store.remove("reconnect.interval");
			store.remove("reconnect.enabled");

		}
		// Increase version
		putInt(SETTINGS_VERSION, 1);
		// Flush to disk
		flush();
	}

	public static void putBoolean(String key, boolean value) {
		put(key, String.valueOf(value));
	}

	public static void putInt(String key, int value) {
		put(key, String.valueOf(value));
	}

	public static void putLong(String key, long value) {
		put(key, String.valueOf(value));
	}

	/**
	 * Every typed setter ends here and stores a string; nothing reaches disk until flush. As with
	 * any Hashtable, a null key or value throws NullPointerException.
	 */
	public static void put(String key, String value) {
		store.put(key, value);
	}

	/**
	 * Boolean.parseBoolean never fails: "TRUE" gives true, but "yes" gives false rather than def.
	 */
	public static boolean getBoolean(String key, boolean def) {
		try {
			if (!store.containsKey(key))
				return def;
			return Boolean.parseBoolean(store.getProperty(key));
		} catch (RuntimeException ex) {
			log.error("Error deserializing: " + key + " = " + store.getProperty(key), ex);
		}
		return def;
	}

	/**
	 * def is returned only when the key is absent.
	 */
	public static String get(String key, String def) {
		if (store.containsKey(key))
			return store.getProperty(key);
		return def;
	}

	/**
	 * "12" gives 12, while "12a" or a number beyond int range logs an error and returns def.
	 */
	public static int getInt(String key, int def) {
		try {
			if (!store.containsKey(key))
				return def;
			return Integer.parseInt(store.getProperty(key));
		} catch (RuntimeException ex) {
			log.error("Error deserializing: " + key + " = " + store.getProperty(key), ex);
		}
		return def;
	}

	/**
	 * Same rules as getInt, but parsed as long, so values up to 2^63-1 fit.
	 */
	public static long getLong(String key, long def) {
		try {
			if (!store.containsKey(key))
				return def;
			return Long.parseLong(store.getProperty(key));
		} catch (RuntimeException ex) {
			log.error("Error deserializing: " + key + " = " + store.getProperty(key), ex);
		}
		return def;
	}

	/**
	 * Return a snapshot of all defined settings
	 */
	static HashMap<Object, Object> get() {
		// Copies into a new HashMap, so callers such as the settings dump in MAXBuddy.run iterate
		// over a snapshot that later changes don't affect.
		return new HashMap<Object, Object>(store);
	}

}
