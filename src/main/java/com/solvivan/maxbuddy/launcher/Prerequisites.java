/*
 * Prepares the environment before anything else runs: it picks the data directory and its
 * subfolders and points log4j at the log folder. Unless the mode is headless, it also installs the
 * Substance look and feel and a default font on the event thread. config fixes the order:
 * configPath has to run first because configLogging reads Launcher.LOG_DIR.
 */
package com.solvivan.maxbuddy.launcher;

import com.sun.jna.Platform;

import java.awt.EventQueue;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;
import org.pushingpixels.substance.api.skin.SubstanceGraphiteGlassLookAndFeel;

public class Prerequisites {
	/**
	 * DEFAULT_FONT_NAME is a compile-time constant, so it is inlined here even though it is
	 * declared below.
	 */
	public final static Font DEFAULT_FONT = new Font(
			Prerequisites.DEFAULT_FONT_NAME,
			Font.PLAIN, 14);
	public static final String DEFAULT_FONT_NAME = "Verdana";

	public static void configLogging() {
		

		// Exposed as a system property so that log.properties can point log output into the logs
		// directory.
		System.setProperty("mb.logdir", Launcher.LOG_DIR.getAbsolutePath());
		InputStream is = null;
		Properties p = new Properties();
		try {
			// If log.properties can't be read, the stack trace is printed and log4j is configured
			// from an empty property set.
			p.load(is = FileUtils.openInputStream(new File("log.properties")));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(is);
		}
		PropertyConfigurator.configure(p);
	}

	private static void configLNF() {
		try {
			UIManager.setLookAndFeel(new SubstanceGraphiteGlassLookAndFeel());
			JFrame.setDefaultLookAndFeelDecorated(true);
			JDialog.setDefaultLookAndFeelDecorated(true);
		} catch (Throwable t) {
			LogFactory.getLog(Prerequisites.class).error(
					"Error applying LnF: " + t.getMessage(), t);
		}
	}

	/**
	 * Only keys whose current value is a FontUIResource are replaced, so fonts set explicitly by
	 * the application are left alone.
	 */
	private static void setUIFont(FontUIResource f) {
		Enumeration<Object> keys = UIManager.getDefaults().keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = UIManager.get(key);
			if (value instanceof FontUIResource)
				UIManager.put(key, f);
		}
	}

	private static void configPath() {
		if (Launcher.isPortable()) {
			Launcher.DATA_PATH = new File("data");
		} else {
			if (Platform.isWindows()) {
				// Taken from the APPDATA environment variable on Windows; every other non-portable
				// platform uses .maxbuddy in the home directory.
				Launcher.DATA_PATH = new File(System.getenv("APPDATA"), "MAXBuddy");
			} else {
				// TODO mac/etc
				Launcher.DATA_PATH = new File(System.getProperty("user.home"), ".maxbuddy");
			}
		}
		// Make sure directories exist
		Launcher.DATA_PATH.mkdirs();
		Launcher.EXT_DIR = new File(Launcher.DATA_PATH, "ext-libs");
		Launcher.EXT_DIR.mkdirs();
		Launcher.LOG_DIR = new File(Launcher.DATA_PATH, "logs");
		Launcher.LOG_DIR.mkdirs();
		Launcher.SCRIPT_DIR = new File(Launcher.DATA_PATH, "scripts");
		Launcher.SCRIPT_DIR.mkdirs();
		// Clear the whole temp dir on startup
		Launcher.TMP_DIR = new File(Launcher.DATA_PATH, "temp");
		// Temp contents never outlive a run: the folder is deleted on each start and then
		// recreated empty.
		FileUtils.deleteQuietly(Launcher.TMP_DIR);
		Launcher.TMP_DIR.mkdirs();
	}

	public static void config() {
		configPath();
		configLogging();
		if (Launcher.isHeadless()) return;
		
		
		try {
			// invokeAndWait blocks until the look and feel is applied, so no window is built
			// before it; any failure stops startup as a RuntimeException.
			EventQueue.invokeAndWait(
				new Runnable() {
					@Override
					public void run() {
						Prerequisites.configLNF();
						Prerequisites.setUIFont(new FontUIResource(
								Prerequisites.DEFAULT_FONT
								));
					}
				});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
