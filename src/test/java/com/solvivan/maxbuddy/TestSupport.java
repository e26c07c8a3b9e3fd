package com.solvivan.maxbuddy;

import com.solvivan.maxbuddy.connection.BuddyConnection;
import com.solvivan.maxbuddy.launcher.Launcher;
import com.solvivan.maxbuddy.launcher.Prerequisites;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import standin.CubeStandIn;

/**
 * Starts the program's paths and logging as the launcher does, headless, with the data folder
 * under target/home (the tests' user.home). Call init() before anything touches Settings. A test
 * class that extends it gets a cube stand-in with the sample house and a connection to it.
 */
public abstract class TestSupport {

	protected static CubeStandIn cube;
	protected static BuddyConnection connection;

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

	@BeforeAll
	static void connectCube() throws Exception {
		cube = startCube();
		connection = ConnectionUtil.connectCube("127.0.0.1", cube.getPort());
	}

	@AfterAll
	static void closeCube() throws Exception {
		connection.close();
		cube.close();
	}
}
