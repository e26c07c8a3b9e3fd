/*
 * Saves a cube's host and port as the last used address, then builds a connection to it and opens
 * it.
 */
package com.solvivan.maxbuddy;

import com.solvivan.maxbuddy.connection.BuddyConnection;
import com.solvivan.maxbuddy.connection.LiveCubeConnection;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConnectionUtil {

	private static final Log log = LogFactory.getLog(ConnectionUtil.class);

	public static BuddyConnection connectCube(String ip, int port) throws IOException {
		// The address is written and flushed before any connection attempt, so it stays saved even
		// when connecting fails.
		Settings.put(Settings.CONNECT_IP, ip);
		Settings.putInt(Settings.CONNECT_PORT, port);
		Settings.flush();
		BuddyConnection connection;
		try {
			connection = new LiveCubeConnection(ip, port);
		} catch (Throwable t) {
			// Any failure while constructing the connection is logged and rethrown as an
			// IOException; failures from connect() below propagate unchanged.
			log.error("Error preparing connection: " + t.getMessage(), t);
			throw new IOException("Preparation error", t);
		}
		connection.connect();
		return connection;
	}

}
