/*
 * Stand-in for the heating system maker's client library (de.eq3.max.al), which no registry serves:
 * a small working replacement with only the members this program and its cube stand-in call.
 */
package de.eq3.max.al.local;

import de.eq3.max.al.core.command.ClientCommand;
import de.eq3.max.al.core.cubestate.MaxCubeState;

import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A link to a cube at host:port. Each request is one serialized object (null to read the state, or a
 * command), each answer the cube's state after it.
 */
public class CubeConnector implements Closeable {
	private final Socket _socket = new Socket();
	private final ObjectOutputStream _out;
	private final ObjectInputStream _in;

	public CubeConnector(String host, int port) throws IOException {
		try {
			_socket.connect(new InetSocketAddress(host, port), 5000);
			_socket.setSoTimeout(10000);
			_out = new ObjectOutputStream(_socket.getOutputStream());
			_out.flush();
			_in = new ObjectInputStream(_socket.getInputStream());
		} catch (IOException e) {
			_socket.close();
			throw e;
		}
	}

	public MaxCubeState readState() throws IOException {
		return send(null);
	}

	/** Sends the command and returns the state the cube is in afterwards. */
	public synchronized MaxCubeState send(ClientCommand command) throws IOException {
		_out.writeObject(command);
		_out.reset();
		_out.flush();
		try {
			return (MaxCubeState) _in.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
	}

	public void close() throws IOException {
		_socket.close();
	}
}
