package com.caltavel;

/**
 * The class the Launcher starts by default: hands its arguments to the program's real main.
 */
public class Main {

	public static void main(String[] args) {
		// The arguments arrive unchanged, including any key=value ones the Launcher already
		// applied as properties.
		com.caltavel.ui.ui.main(args);
	}
}
