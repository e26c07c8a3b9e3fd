/*
 * Turns the answers of the cube finder's network search into CubeInfo entries.
 */
package com.solvivan.maxbuddy.connection;

import com.solvivan.maxbuddy.ui.LoginWindowBuilder;

import de.eq3.max.al.local.finder.CubeConnectionInfo;
import de.eq3.max.al.local.finder.CubeFinder;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class CubeSearch {

	/** The cubes that answer the search within the timeout. */
	public static List<CubeInfo> listCubes(int timeoutMillis) throws IOException {
		List<CubeInfo> cubes = new LinkedList<CubeInfo>();
		// Each found cube is given LoginWindowBuilder.DEFAULT_PORT rather than a port from the
		// reply; no answers yield an empty list, and an IOException from the search propagates.
		for (CubeConnectionInfo c : CubeFinder.listCubes(timeoutMillis)) {
			cubes.add(new CubeInfo(c.getSerialNumber(), c.getAddress().getHostAddress(), LoginWindowBuilder.DEFAULT_PORT, c.getFirmwareVersion()));
		}
		return cubes;
	}
}
