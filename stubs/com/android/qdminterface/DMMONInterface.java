/*
 * Stand-in for the phone maker's diagnostic-monitor library (see QDMInterface): hands out its one
 * shared instance.
 */
package com.android.qdminterface;

public class DMMONInterface {
	private static final QDMInterface INSTANCE = new QDMInterface();

	public static QDMInterface getDMMONInterfaceInstance() {
		return INSTANCE;
	}
}
