/*
 * Checks the library bootstrap against a LinkStandIn server that serves two small jars from a
 * temporary lib folder. setUp points the global Launcher.PARAMETERS "link.url" and
 * Launcher.EXT_DIR at that server and at a temporary ext folder, and tearDown restores both for
 * other tests. The tests cover the first download and a cached second start through
 * InitialSetup.doSetup, a checksum mismatch, and a headless Launcher.main with no server, where no
 * new non-daemon thread may outlive the call.
 */
package com.solvivan.maxbuddy.launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solvivan.maxbuddy.TestSupport;

import standin.LinkStandIn;

class InitialSetupTest {
	@TempDir
	File tmp;
	File ext;
	LinkStandIn link;
	String oldUrl;
	File oldExt;
	List<String> messages = new ArrayList<>();

	@BeforeEach
	void setUp() throws Exception {
		TestSupport.init();
		File lib = new File(tmp, "lib");
		lib.mkdir();
		Files.writeString(new File(lib, "a.jar").toPath(), "alpha");
		Files.writeString(new File(lib, "b.jar").toPath(), "beta");
		link = new LinkStandIn(lib, "1.1", 0);
		link.start();
		ext = new File(tmp, "ext");
		oldUrl = Launcher.PARAMETERS.getProperty("link.url");
		oldExt = Launcher.EXT_DIR;
		// The server must be started before base() is called, because the URL is built from the
		// port it reports.
		Launcher.PARAMETERS.setProperty("link.url", base() + "/libs.xml");
		Launcher.EXT_DIR = ext;
	}

	@AfterEach
	void tearDown() {
		link.close();
		Launcher.PARAMETERS.setProperty("link.url", oldUrl);
		Launcher.EXT_DIR = oldExt;
	}

	String base() {
		return "http://127.0.0.1:" + link.getPort();
	}

	@Test
	void downloadsCheckedLibrariesAndUsesCache() throws Exception {
		List<File> files = new InitialSetup(messages::add).doSetup();
		assertEquals(List.of(new File(ext, "files/a.jar"), new File(ext, "files/b.jar")), files);
		assertEquals("alpha", Files.readString(files.get(0).toPath()));
		assertEquals("beta", Files.readString(files.get(1).toPath()));
		assertTrue(new File(ext, "libs.xml").isFile());
		assertEquals(List.of("Download libs.xml", "Download a.jar", "Download b.jar"), messages);

		// second start: list and files come from the cache, the server is not needed
		link.close();
		messages.clear();
		assertEquals(files, new InitialSetup(messages::add).doSetup());
		assertEquals(List.of(), messages);
	}

	/** Without the download server the headless launcher gives up and leaves no thread running. */
	@Test
	void launcherEndsWhenLibrariesCannotBeLoaded() throws Exception {
		link.close();
		Launcher.PARAMETERS.setProperty("link.url", base() + "/launcher-test.xml");
		// Launcher.main may install its own default handler, so the old one is saved here and put
		// back in finally for the tests that follow.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Threads alive before the call are recorded so only threads started by main are checked;
		// each of those must end within two seconds.
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		try {
			Launcher.main(new String[] { "-headless" });
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t) && !t.isDaemon()) {
				t.join(2000);
				assertFalse(t.isAlive(), t.getName());
			}
		}
	}

	@Test
	void refusesFileWithWrongChecksum() throws Exception {
		File md5 = new File(tmp, "md5");
		// The line uses the "checksum  file name" layout, and its value does not match the served
		// b.jar, so the download has to be refused.
		Files.writeString(md5.toPath(), "0123456789abcdef0123456789abcdef  b.jar\n");
		ext.mkdirs();
		// A prepared libs.xml in ext is used as it stands: the messages show only "Download b.jar"
		// and no list download.
		Files.writeString(new File(ext, "libs.xml").toPath(), """
				<sets><set checksums="%s"><ext>%s/files/b.jar</ext></set></sets>
				""".formatted(md5.toURI(), base()));
		RuntimeException e = assertThrows(RuntimeException.class, () -> new InitialSetup(messages::add).doSetup());
		assertEquals("Failed to download required libraries", e.getMessage());
		assertEquals(List.of("Download b.jar"), messages);
		// The refused download leaves nothing in files/, the place where the cached jars of the
		// first test are found.
		assertFalse(new File(ext, "files/b.jar").exists());
	}
}
