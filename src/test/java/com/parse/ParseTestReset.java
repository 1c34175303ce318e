package com.parse;

/** Lets a test process set Parse up again: Robolectric creates the Application for every test. */
public class ParseTestReset {

	/**
	 * Both plugin registries are cleared so that Parse can be set up again.
	 */
	public static void reset() {
		ParseCorePlugins.getInstance().reset();
		ParsePlugins.reset();
	}
}
