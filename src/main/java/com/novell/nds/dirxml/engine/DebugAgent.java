package com.novell.nds.dirxml.engine;

class DebugAgent {

	// legal characters for the cookie (MUST BE LOWER CASE)
	private static String PSWDCHARS = "23456789abcdefghijkmnpqrstuvwxyz";


	/**
	 * Convert an incoming cookie (an integer) into a string which contains
	 * only characters in PSWDCHARS.
	 */
	private static String cookieToString(long cookie) {

		int cookieRemainder;
		int cookieBase = PSWDCHARS.length();
		int len = 0;
		StringBuffer password = new StringBuffer(32);

		while (cookie > 0) {
			if (cookie < cookieBase) {
				cookieRemainder = (int) cookie;
				cookie = 0;
			}
			else {
				cookieRemainder = (int) (cookie % cookieBase);
				cookie = cookie / cookieBase;
			}
			password.append(PSWDCHARS.charAt(cookieRemainder));
			len++;
		}

		if (len > 0) {
			char[] reversedString = new char[password.length()];
			int reversedLen = password.length();

			int i = 0;
			while (reversedLen-- > 0)
				reversedString[reversedLen] = password.charAt(i++);
			return String.valueOf(reversedString);
		}
		else
			return "0";
	}

	/**
	 * given a port number to listen for remote debug requests on, construct
	 * a remote password that the debug console will respond to.
	 *
	 * @param port - The port that the VRD is listening to
	 * @return a String password that can be used to connect the client with the server
	 */
	public static String getRemotePassword(int port) {

		if (port > 65535) {
			System.err.println("Invalid port number (" + port + ")???");
			System.exit(1);
		}

		int mask;
		long rem, password;
		long random = new java.security.SecureRandom().nextLong() >>> 17;

		password = 0;
		mask = 3;

		// use the lower order 16 bits so that the password length is reasonable
		for (int i = 0; i < 8; i++) {
			password |= ((port & mask) << (i+1)) |
						(((int) random & (1 << i)) << (i * 2));
			mask <<= 2;
		}
		// the high order bits are the rest of the random number (39 bits), above the 24 low ones
		rem = random & ~0xffL;
		password |= (rem << 16);
		return cookieToString(password);
	}

}
