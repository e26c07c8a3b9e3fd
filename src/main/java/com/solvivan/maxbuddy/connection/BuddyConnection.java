package com.solvivan.maxbuddy.connection;

import de.eq3.max.al.core.command.ClientCommand;
import de.eq3.max.al.core.cubestate.IMaxCubeState;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * The connection to a cube that every part of the program holds.
 */
public abstract class BuddyConnection {

	public abstract void connect() throws IOException;

	public abstract void close();

	/** The last state read from the cube. */
	public abstract IMaxCubeState getLastState();

	public abstract void execute(ClientCommand command);

	public abstract boolean isConnected();

	/** True while a close or reconnect is under way. */
	public abstract boolean isDisconnectPending();

	/** True when the last successful read is older than the given time. */
	public abstract boolean isLastConnectOlderThan(long time, TimeUnit unit);

	/** The cube's clock. */
	public abstract Date getCubeTime();

	public abstract int getDutyCycle();

	public abstract String getHostname();

	public abstract int getPort();
}
