/*
 * Runs tcpdump as a child process while the service is started, writing a packet capture into the
 * syslog folder on external storage. onStartCommand calls runLogProcess, which builds a
 * timestamped name into the static fields pcap_fileName and arg_pcap and starts a worker thread
 * that launches tcpdump with arg_pcap as its output file. On stop, onDestroy joins that thread,
 * then destroyLogProcess appends the stop time to pcap_fileName and pcapDestroyLogProcess kills
 * the process and renames the capture to that name. The shared name fields must be set by
 * runLogProcess before the rename reads them.
 */
package com.android.syslog;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;

public class PcapProcessService extends Service {
	private static final String LOG_TAG = "PCAP_PROC";
	/**
	 * Computed once when the class loads; it ends in a slash so file names are appended directly.
	 */
	static final String Folder_path = Environment.getExternalStorageDirectory().getPath() + 
			"/syslog/";
	
	public static String pcap_fileName = null;
	public static String arg_pcap = null;
	
	Process pcap_process = null;
	Timer pcapTimer = null;
	Thread pcapThread = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}	

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(LOG_TAG, "PcapProcessService onCreate");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Waits for a capture that is still starting, so that it is killed too.
		if (pcapThread != null) {
			try {
				pcapThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		destroyLogProcess();
		Log.d(LOG_TAG, "PcapProcessService onDestroy");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(LOG_TAG, "PcapProcessService onStartCommand - runLogProcess !!");
		// Runs on every startService call, so each call makes a new name and a new worker thread,
		// replacing pcapThread and both static names.
		runLogProcess();
		return super.onStartCommand(intent, flags, startId);
	}
	
	public void runLogProcess(){
		Log.d(LOG_TAG, "runLogProcess start");
		File file = new File(Folder_path);
		// mkdirs returns false when the folder already exists, so isDirectory lets an existing
		// folder pass; only a folder that is neither created nor present fails.
		if (file.mkdirs() || file.isDirectory()) {
			// getTime(true) gives date, underscore, time, so the name reads
			// tcpdump_yyyyMMdd_HHmmss with no extension yet.
			pcap_fileName = Folder_path + "tcpdump_" + getTime(true);
			arg_pcap = pcap_fileName + ".pcap";
			Log.d(LOG_TAG, "runLogProcess : pcap_fileName = " + pcap_fileName
					+ " , arg_pcap = " + arg_pcap);
			Thread thread = new Thread(new Runnable() {
				public void run() {
					pcapLogProcess();
				}
			});
			thread.start();
			// Kept so onDestroy can join the thread before killing the process.
			pcapThread = thread;
		} else {
			Log.d(LOG_TAG, "file dir create fail");
		}		
	}
	
	public void pcapLogProcess() {
		// -i any captures on all interfaces, -p turns off promiscuous mode, -s 0 keeps whole
		// packets, -w writes raw packets to arg_pcap, and -U flushes after each packet so the file
		// stays readable after the process is killed.
		final String[] commands_pcap = { "tcpdump",
				"-i", "any",
				"-p", 
				"-s", "0",
				"-w", arg_pcap,
				"-U" };

		ProcessBuilder pb_pcap = new ProcessBuilder(commands_pcap);
		pb_pcap.redirectErrorStream(true);

		try {
			pcap_process = pb_pcap.start();
			Log.d(LOG_TAG, "pcapLogProcess : Make log path pcap : " + arg_pcap);
		} catch (IOException e1) {
			Log.d(LOG_TAG, "make log > pcapLogProcess() error");
			// pcap_process is still null here, so this only extends the name; stopSelf then ends
			// the service.
			destroyLogProcess();
			e1.printStackTrace();
			stopSelf();
		}
	}
	
	public void destroyLogProcess() {
		Log.e(LOG_TAG, "destroyLogProcess : Make log is onging - kill log process");
		if (pcapTimer != null) {
			pcapTimer.cancel();
		}
		// For a capture stopped at 14:03:09, ".../tcpdump_<date>_<start>" becomes
		// ".../tcpdump_<date>_<start>_140309"; each call appends another suffix.
		pcap_fileName = pcap_fileName + "_" + getTime(false);
		pcapDestroyLogProcess(pcap_fileName, true);
	}
	
	public void pcapDestroyLogProcess(final String mfileName, final boolean isFinish){
		Log.e(LOG_TAG, "pcapDestroyLogProcess start");

		if (pcap_process != null) {
			pcap_process.destroy();
			// Cleared so a later call neither kills again nor renames again.
			pcap_process = null;
			reNameFile(new File(arg_pcap), new File(mfileName + ".pcap"));
		}
	}
	
	private boolean reNameFile(File file, File new_name) {
		boolean rename = false;
		// renameTo is tried only when the source exists; a missing file or a failed rename both
		// return false.
		if (file != null && file.exists() && file.renameTo(new_name)) {
			Log.e(LOG_TAG, "reNameFile return true");
			rename = true;
		} else {
			Log.e(LOG_TAG, "reNameFile return false");
			rename = false;
		}
		return rename;
	}

	public String getTime(boolean dayORtime) {
		Calendar c = Calendar.getInstance();
		int Year = c.get(Calendar.YEAR);
		// Calendar.MONTH counts from zero, so January is 0 and becomes 1.
		int Month = c.get(Calendar.MONTH) + 1;
		int Day = c.get(Calendar.DAY_OF_MONTH);
		int Hour = c.get(Calendar.HOUR_OF_DAY);
		int Minute = c.get(Calendar.MINUTE);
		int Second = c.get(Calendar.SECOND);
		
	    // true gives "yyyyMMdd_HHmmss", false only "HHmmss"; 9:05:07 gives the time part "090507".
	    return ( dayORtime ?
		(String.format("%4d%02d%02d_%02d%02d%02d", Year, Month, Day, Hour, Minute, Second)) :
	    (String.format("%02d%02d%02d", Hour, Minute, Second)));
	}
}
