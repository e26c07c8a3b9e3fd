package com.solvivan.maxbuddy.connection;

/**
 * PLACEHOLDER - being written (issue 7).
 */
public class ETHRLYConnection {

	public static class ETHRLYRelayState {
		public boolean isRelay1() {
			return false;
		}

		public boolean isRelay2() {
			return false;
		}

		public double getVoltage() {
			return 0;
		}
	}

	public ETHRLYConnection() {
	}

	public ETHRLYConnection(String address, String username, String password) {
	}

	public ETHRLYRelayState getRelayStates() throws Exception {
		throw new UnsupportedOperationException();
	}

	public void toggleRelay(int relay) throws Exception {
		throw new UnsupportedOperationException();
	}
}
