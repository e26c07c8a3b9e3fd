/*
 * Checks that upgradeSettings moves version 0 elw1 keys to ipwe1, drops the reconnect keys,
 * records version 1 both in memory and in the settings file, and leaves everything alone on a
 * second run; also checks that the password codec round-trips.
 */
package com.solvivan.maxbuddy;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.solvivan.maxbuddy.launcher.Launcher;

class SettingsTest {
	/**
	 * The ipwe1 keys the upgrade overwrites; their earlier values are saved first and written back
	 * afterwards.
	 */
	static final String[] KEYS = { "ipwe1.enabled", "ipwe1.url", "ipwe1.interval" };

	@Test
	void upgradeFromV0MovesElw1KeysAndDropsReconnect() throws Exception {
		TestSupport.init();
		String[] old = new String[KEYS.length];
		for (int i = 0; i < KEYS.length; i++) {
			old[i] = Settings.get(KEYS[i], null);
		}
		try {
			// Forces the stored version to 0 so the upgrade path runs even when the settings were
			// already upgraded.
			Settings.putInt("settings.version", 0);
			Settings.put("elw1.enabled", "false");
			Settings.put("elw1.url", "http://10.1.2.3/");
			Settings.put("elw1.interval", "7");
			Settings.put("reconnect.interval", "30");
			Settings.put("reconnect.enabled", "true");
			Settings.upgradeSettings();
			assertEquals("false", Settings.get("ipwe1.enabled", null));
			assertEquals("http://10.1.2.3/", Settings.get("ipwe1.url", null));
			assertEquals(7, Settings.getInt("ipwe1.interval", 0));
			for (String k : new String[] { "elw1.enabled", "elw1.url", "elw1.interval", "reconnect.interval", "reconnect.enabled" }) {
				assertNull(Settings.get(k, null), k);
			}
			assertEquals(1, Settings.getInt("settings.version", 0));
			Properties file = new Properties();
			// Reads the settings file under Launcher.DATA_PATH to show the upgrade was also
			// written to disk, not only changed in memory.
			try (InputStream in = new FileInputStream(new java.io.File(Launcher.DATA_PATH, "settings"))) {
				file.load(in);
			}
			assertEquals("1", file.getProperty("settings.version"));
			assertEquals("http://10.1.2.3/", file.getProperty("ipwe1.url"));

			// already at version 1: nothing is moved
			Settings.put("elw1.url", "http://10.9.9.9/");
			Settings.upgradeSettings();
			assertEquals("http://10.1.2.3/", Settings.get("ipwe1.url", null));
			assertEquals("http://10.9.9.9/", Settings.get("elw1.url", null));
		} finally {
			for (int i = 0; i < KEYS.length; i++) {
				if (old[i] != null) {
					Settings.put(KEYS[i], old[i]);
				}
			}
			Settings.flush();
		}
	}

	@Test
	void passwordCodecRoundTrip() throws Exception {
		// Spaces, digits and umlauts check the codec beyond plain ASCII letters.
		String pw = "geheim äöü 123";
		String enc = Utils.encodePW(pw);
		assertNotEquals(pw, enc);
		assertFalse(enc.contains("geheim"));
		assertEquals(pw, Utils.decodePW(enc));
		assertEquals("", Utils.decodePW(Utils.encodePW("")));
	}
}
