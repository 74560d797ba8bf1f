/*
 * Holds the debug-log switch and the logging notification id.
 */
package com.android.syslog;

public class SyslogConstance {
	public static final boolean SYSLOG_DBG = true;
	
	public static final int LOG_ON_NOTIFICATION = 23;
}
