/*
 * Checks profile files read by ProfileUtil against the room state held by the connection from
 * TestSupport. A profile made by createNewProfile from that state is edited and written in
 * ISO-8859-1 to ProfileWindowBuilder.PROFILE_PATH. processProfile turns it into commands, which
 * are executed, and the room profiles read back through day() must show only the edited switch
 * point changed. Further tests check the errors for misplaced lines and the next switch point of a
 * room in temporary mode.
 */
package com.solvivan.maxbuddy.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solvivan.maxbuddy.TestSupport;
import com.solvivan.maxbuddy.ui.ProfileWindowBuilder;

import de.eq3.max.al.core.command.ClientCommand;
import de.eq3.max.al.core.cubestate.DayOfWeek;
import de.eq3.max.al.core.cubestate.IRoom;
import de.eq3.max.al.core.cubestate.ITemperatureProfileSwitchPoint;
import de.eq3.max.al.core.cubestate.Room;
import de.eq3.max.al.core.cubestate.RoomControlMode;
import de.eq3.max.al.core.cubestate.WeekTemperatureProfile;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class ProfileUtilTest extends TestSupport {

	/** Import as the profiles window writes it, change one switch point of the Küche, enable. */
	@Test
	void importedProfileEditedAndEnabledReachesTheCube() throws Exception {
		// Monday is captured before the import so it can be compared, unchanged, afterwards.
		String monday = day(3, DayOfWeek.Monday);
		List<String> profile = ProfileUtil.createNewProfile(connection.getLastState());
		// The header lines that the profiles window writes are put in front of the created lines.
		profile.addAll(0, List.of("# MAX!Buddy Profile", "", "ProfileName=Test"));
		// Days are written Sunday first: the Küche's first "=20.0" is Sunday's stop at 09:00.
		int line = profile.indexOf("RoomID=3");
		while (!profile.get(line).endsWith("=20.0"))
			line++;
		profile.set(line, profile.get(line).replace("=20.0", "=21.5"));
		// The file is created in the profiles folder, and the finally block removes it even when
		// an assertion fails.
		File f = File.createTempFile("profile", ".txt", ProfileWindowBuilder.PROFILE_PATH);
		try {
			FileUtils.writeLines(f, "ISO-8859-1", profile);
			List<ClientCommand> cmds = ProfileUtil.processProfile(f);
			// Three commands are expected from this profile, and each one is run against the
			// connection so the room state changes.
			assertEquals(3, cmds.size());
			for (ClientCommand cmd : cmds)
				connection.execute(cmd);
		} finally {
			f.delete();
		}
		// Only Sunday's 09:00 stop changed, from 20.0 to 21.5; room 3's Monday and room 1's
		// Saturday stay as they were.
		assertEquals("06:30=17.0 09:00=21.5 17:00=17.0 20:00=20.0 00:00=17.0", day(3, DayOfWeek.Sunday));
		assertEquals(monday, day(3, DayOfWeek.Monday));
		assertEquals("08:00=17.0 23:00=21.0 00:00=17.0", day(1, DayOfWeek.Saturday));
	}

	@Test
	void misplacedProfileLinesAreRejected() throws Exception {
		// A time line before any DayID and a DayID before any RoomID are each rejected with
		// IllegalArgumentException and exactly these texts.
		assertProfileError("RoomID=1\n08:00=17.0", "Profile error: Misplaced time");
		assertProfileError("DayID=1\n08:00=17.0", "Profile error: Detected DayID without previous RoomID");
	}

	/** Temporary mode: the next set point is the profile's at the stop date (a Saturday, 10:30). */
	@Test
	void nextSwitchPointAfterTemporaryMode() {
		Room room = new Room();
		room.weekTemperatureProfile = (WeekTemperatureProfile) room(1).getWeekTemperatureProfile();
		room.controlMode = RoomControlMode.Temporary;
		// The temporary set point of 25.0 must not be the answer; the value comes from the week
		// profile instead.
		room.setPointTemperature = 25.0;
		Calendar stop = Calendar.getInstance();
		stop.set(2024, Calendar.JANUARY, 13, 10, 30);
		room.temporaryModeStopDate = stop.getTime();
		ProfileUtil.SwitchPoint sp = ProfileUtil.getNextSwitchPoint(room);
		assertEquals(stop.getTime(), sp.start);
		// Room 1's Saturday runs at 17.0 until 08:00 and at 21.0 until 23:00, so at 10:30 the set
		// point is 21.0.
		assertEquals(21.0, sp.temp);
	}

	private static void assertProfileError(String text, String message) throws Exception {
		// Unlike the import test, this file lies in the default temporary folder, and
		// processProfile reads it from there.
		File f = File.createTempFile("profile", ".txt");
		try {
			FileUtils.writeStringToFile(f, text, "ISO-8859-1");
			assertEquals(message, assertThrows(IllegalArgumentException.class, () -> ProfileUtil.processProfile(f)).getMessage());
		} finally {
			f.delete();
		}
	}

	private static IRoom room(int id) {
		return connection.getLastState().getRooms().stream().filter(r -> r.getId() == id).findFirst().orElseThrow();
	}

	private static String day(int roomId, DayOfWeek day) {
		StringBuilder sb = new StringBuilder();
		for (ITemperatureProfileSwitchPoint sp : room(roomId).getWeekTemperatureProfile().getDayTemperatureProfile(day).getSwitchPoints())
			sb.append(String.format(" %tR=%s", sp.getStop(), sp.getTemperature().getValue()));
		return sb.toString().trim();
	}
}
