/*
 * Stand-in for the phone maker's diagnostic-monitor library, which drives the modem's (CP) and the
 * ADB (AP) logging on the device and can't be had here. It keeps each log's state, and a commit
 * writes a file that says which log it is, when it started and stopped and the size it was given;
 * it has no modem or logcat data.
 */
package com.android.qdminterface;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class QDMInterface {
	public enum LogState { LOG_ON, LOG_OFF }

	private static final int DEFAULT_LOG_SIZE = 100;

	private volatile LogState logState = LogState.LOG_OFF;
	private volatile LogState adbLogState = LogState.LOG_OFF;
	private volatile int logSize, adbLogSize;
	private volatile Date logStart, adbLogStart;

	/** The device loads its message-name database here; the stand-in has none to load. */
	public void loadNameDB() {
	}

	public int getLogSize() {
		return DEFAULT_LOG_SIZE;
	}

	public int getAdbLogSize() {
		return DEFAULT_LOG_SIZE;
	}

	public LogState getLogState() {
		return logState;
	}

	public LogState getAdbLogState() {
		return adbLogState;
	}

	public void startLog(int size) {
		logSize = size;
		logStart = new Date();
		logState = LogState.LOG_ON;
	}

	public void startAdbLog(int size) {
		adbLogSize = size;
		adbLogStart = new Date();
		adbLogState = LogState.LOG_ON;
	}

	public void commitLog(String path) {
		write(path, "CP", logStart, logSize);
	}

	public void commitAdbLog() {
		write("/sdcard/syslog/adblog", "AP", adbLogStart, adbLogSize);
	}

	public void terminateLog() {
		logState = LogState.LOG_OFF;
	}

	public void terminateAdbLog() {
		adbLogState = LogState.LOG_OFF;
	}

	/** Writes path_yyyyMMdd_HHmmss.txt, stamped with the stop time. */
	private static void write(String path, String log, Date start, int size) {
		Date stop = new Date();
		File file = new File(path + new SimpleDateFormat("_yyyyMMdd_HHmmss").format(stop) + ".txt");
		file.getParentFile().mkdirs();
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(log + " log\nstarted " + start + "\nstopped " + stop + "\nsize " + size + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
