package com.solvivan.maxbuddy;

import com.solvivan.maxbuddy.launcher.Launcher;
import com.solvivan.maxbuddy.launcher.Prerequisites;

import java.nio.file.Files;
import java.nio.file.Path;

import standin.CubeStandIn;

/**
 * Starts the program's paths and logging as the launcher does, headless, with the data folder
 * under target/home (the tests' user.home). Call init() before anything touches Settings.
 */
public class TestSupport {

	static {
		Launcher.PARAMETERS.setProperty("isheadless", "true");
		Prerequisites.config();
	}

	public static void init() {
	}

	/** A cube stand-in with the sample house on a free port, started. */
	public static CubeStandIn startCube() throws Exception {
		init();
		CubeStandIn cube = new CubeStandIn(Files.readAllLines(Path.of("stubs/house.txt")), 0);
		cube.start();
		return cube;
	}
}
