/*
 * Stand-in for the heating system maker's client library (de.eq3.max.al), which no registry serves:
 * a small working replacement with only the members this program and its cube stand-in call.
 */
package de.eq3.max.al.local.finder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

/**
 * Searches cubes with a datagram to UDP port 23272. It is sent to the address the system property
 * cube.search.address names (loopback by default), never broadcast. A cube answers "serial;firmware".
 */
public class CubeFinder {
	public static final int PORT = 23272;
	public static final String SEARCH = "CUBE-SEARCH";

	public static List<CubeConnectionInfo> listCubes(int timeoutMillis) throws IOException {
		List<CubeConnectionInfo> cubes = new LinkedList<CubeConnectionInfo>();
		try (DatagramSocket socket = new DatagramSocket()) {
			byte[] search = SEARCH.getBytes(StandardCharsets.US_ASCII);
			InetAddress target = InetAddress.getByName(System.getProperty("cube.search.address", "127.0.0.1"));
			socket.send(new DatagramPacket(search, search.length, target, PORT));
			long end = System.currentTimeMillis() + timeoutMillis;
			byte[] buf = new byte[256];
			for (long left; (left = end - System.currentTimeMillis()) > 0;) {
				socket.setSoTimeout((int) left);
				DatagramPacket answer = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(answer);
				} catch (SocketTimeoutException e) {
					break;
				}
				String[] parts = new String(buf, 0, answer.getLength(), StandardCharsets.US_ASCII).split(";");
				if (parts.length == 2)
					cubes.add(new CubeConnectionInfo(parts[0], Integer.parseInt(parts[1].trim()), answer.getAddress()));
			}
		}
		return cubes;
	}
}
