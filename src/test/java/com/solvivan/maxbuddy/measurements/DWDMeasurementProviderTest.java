/*
 * Runs a MockFtpServer fake on port 21 with one login and a directory holding two observation
 * tables, then reads them with DWDMeasurementProvider.updateTemperatures using that login. The
 * newer table must be picked, and the Aachen row of the older one must not appear. Its rows become
 * AdvancedTemperatureMeasurement objects with a condition text and a time annotation taken from
 * the header line. A refused login must throw and leave getSensors empty.
 */
package com.solvivan.maxbuddy.measurements;

import static org.junit.jupiter.api.Assertions.*;

import com.solvivan.maxbuddy.TestSupport;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

class DWDMeasurementProviderTest {

	private static final String DIR = "/gds/gds/specials/observations/tables/germany/";
	/**
	 * The rows cover the cases checked below: Zugspitze has only dashes and is left out, and
	 * Bremen comes after the source line and is not read either.
	 */
	private static final String NEWEST = """
			Wetterbeobachtungen von 12 UTC, 05.03.2024 12:00 UTC

			Station        Hoehe  Luftd.  Temp.  RF  Richt  Wind  Boeen  Wetter  Wolken
			Berlin-Tegel     36   1015.2   7.4   80  SW     11    20     leicht bewoelkt
			Zugspitze      2964   ---      ---   --  ---    ---   ---    ---  ---
			Hamburg Fuhlsbuettel  11  1013.0  -1.6  90  N  30  45  Regen ---
			Quelle: DWD
			Bremen           5   1012.0   6.0   85  W      20    30     Regen Regen
			""";
	private static final String OLDER = """
			Station        Hoehe  Luftd.  Temp.  RF  Richt  Wind  Boeen  Wetter  Wolken
			Aachen          202   1010.0   4.0   70  O       5    10     heiter wolkig
			""";
	private static FakeFtpServer ftp;

	/** The code names ftp-outgoing2.dwd.de port 21; the test hosts file maps it here. */
	@BeforeAll
	static void start() throws Exception {
		TestSupport.init();
		UnixFakeFileSystem fs = new UnixFakeFileSystem();
		fs.add(new DirectoryEntry(DIR));
		FileEntry older = new FileEntry(DIR + "obs_20240304.txt", OLDER);
		// The two tables get distinct last-modified times, with the older table given the earlier
		// one.
		older.setLastModified(new Date(1_709_550_000_000L));
		FileEntry newest = new FileEntry(DIR + "obs_20240305.txt", NEWEST);
		newest.setLastModified(new Date(1_709_640_000_000L));
		fs.add(newest);
		fs.add(older);
		ftp = new FakeFtpServer();
		ftp.setServerControlPort(21);
		ftp.setFileSystem(fs);
		ftp.addUserAccount(new UserAccount("dwd", "secret", "/"));
		// The server starts in the background, so the loop that follows waits until it is up
		// before any test connects.
		ftp.start();
		while (!ftp.isStarted()) Thread.sleep(10);
	}

	@AfterAll
	static void stop() {
		ftp.stop();
	}

	/** As the panel's test button calls it: login, list, download and parse the newest table. */
	@Test
	void readsNewestTable() throws Exception {
		List<TemperatureMeasurement> sensors = new DWDMeasurementProvider().updateTemperatures("dwd", "secret");
		// The readings keep no fraction: 7.4 in the table comes out as 7.0 and -1.6 as -1.0, and
		// humidity stays 0.
		assertEquals(List.of("DWD: Berlin-Tegel=7.0/0", "DWD: Hamburg Fuhlsbuettel=-1.0/0"),
				IPWEMeasurementProviderTest.readings(sensors));
		AdvancedTemperatureMeasurement berlin = (AdvancedTemperatureMeasurement) sensors.get(0);
		// The text joins the weather column, the wind speed with km/h, and the direction spelled
		// out, so SW becomes Süd-West.
		assertEquals("leicht bewoelkt 11 km/h Süd-West", berlin.getAdvancedString());
		assertEquals("Stand: 05.03.2024 12:00 UTC", berlin.getAdvancedAnnotation());
		assertEquals("Regen  -  30 km/h Nord", ((AdvancedTemperatureMeasurement) sensors.get(1)).getAdvancedString());
	}

	@Test
	void failsOnWrongPassword() {
		DWDMeasurementProvider provider = new DWDMeasurementProvider();
		assertThrows(Exception.class, () -> provider.updateTemperatures("dwd", "wrong"));
		// The failed call stores no sensors.
		assertTrue(provider.getSensors().isEmpty());
	}
}
