/*
 * Settings screen with three logging switches and an SD card entry. The AP and CP switches start
 * and stop logs through qif, and the TCP switch starts and stops PcapProcessService. onResume
 * reads the current states back from qif and the running services list so the switches match
 * reality, and looks for a mounted second storage volume to copy logs to. After each switch change
 * the screen sends a broadcast and shows an ongoing notification while the CP or AP log is on.
 * Slow work (loading the name DB, starting the CP log, copying files) runs on worker threads
 * behind a non-cancelable progress dialog and reports back to the UI thread through mHandler or
 * confirmHandler.
 */
package com.android.syslog;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.android.qdminterface.DMMONInterface;
import com.android.qdminterface.QDMInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

public class SyslogActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {
	private static final String TAG = "Syslog";
	// Preference key
	private static final String KEY_PREF_AP_LOG = "key_pref_ap_log";
	private static final String KEY_PREF_CP_LOG = "key_pref_cp_log";
	private static final String KEY_PREF_TCP_LOG = "key_pref_tcp_log";
	private static final String KEY_PREF_SDCARD = "key_pref_sdcard";

	/**
	 * Every AP and CP log action and state check in this class goes through this object.
	 */
	QDMInterface qif = DMMONInterface.getDMMONInterfaceInstance();

	private SwitchPreference mApLog;
	private SwitchPreference mCpLog;
	private SwitchPreference mTcpLog;
	private Preference mSdcard;

	private NotificationManager notiMgr;
	private boolean isSdcard;
	ProgressDialog progDialog = null;
	private AlertDialog mAlertDlg;
	private TextView mTextView;	

	private static final int TRANSFER_FILE_FINISH_MSG = 0;

	/**
	 * Reused for each file inside moveFile; they hold meaning only within one loop pass.
	 */
	private FileChannel fcout, fcin;
	private String outputPath = "/syslog/";
	/**
	 * Stays empty until onResume finds a mounted second volume; moveFile copies into it.
	 */
	private String fulloutputPath = "";
	private static final String logPath = "/sdcard/syslog/";
	/**
	 * Written by the copy thread before it sends its message, then read by confirmHandler on the
	 * UI thread.
	 */
	private boolean moveResult;
	private FileInputStream inputStream;
	private FileOutputStream outputStream;

	private ProgressDialog mProgressDialog = null;
	private final static String DMAPP_ACTION = "com.android.pantech.DMApp.DMLOGGING";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.syslog_main);
		setContentView(R.layout.syslog_settings_main);

		mApLog = (SwitchPreference) findPreference(KEY_PREF_AP_LOG);
		mApLog.setOnPreferenceChangeListener(this);

		mCpLog = (SwitchPreference) findPreference(KEY_PREF_CP_LOG);
		mCpLog.setOnPreferenceChangeListener(this);

		mTcpLog  = (SwitchPreference) findPreference(KEY_PREF_TCP_LOG);
		mTcpLog.setOnPreferenceChangeListener(this);

		mSdcard = findPreference(KEY_PREF_SDCARD);	
		
		mTextView = (TextView)findViewById(R.id.explain_text_view);	
		Spannable explainSpan = (Spannable)mTextView.getText();
		// The three spans cover the first five characters: 1.2 times size, bold, and an opaque
		// green. The text must hold at least five characters and be Spannable, or these calls
		// throw.
		explainSpan.setSpan(new RelativeSizeSpan(1.2f), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		explainSpan.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		explainSpan.setSpan(new ForegroundColorSpan(0xff009c31), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		// A fresh activity has a null progDialog, so this block runs in onCreate; the same dialog
		// is later reused when the CP log starts.
		if(progDialog == null) {
			progDialog = new ProgressDialog(this);
			progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progDialog.setMessage("please wait....");
			progDialog.setCancelable(false);
			progDialog.show();

			Thread thread = new Thread(new Runnable() {
				public void run() {
					qif.loadNameDB();
	
					// Posted through mHandler so the dismiss runs on the UI thread and not on the
					// worker.
					mHandler.post(new Runnable() {
						public void run() {
							if (progDialog != null && progDialog.isShowing()) {
								progDialog.dismiss();
							}
						}
					});
				}
			});
			thread.start();
		}
	}
	
	/**
	 * Created during construction on the main thread, so its posts run on the main looper.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onResume() {
		super.onResume();
		notiMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		isSdcard = false;
		List<StorageVolume> volumes = ((StorageManager) getSystemService(STORAGE_SERVICE))
				.getStorageVolumes();
		// Volume 0 is the primary storage; a second volume counts as the SD card only when
		// mounted, so a phone with one volume leaves isSdcard false.
		if (volumes.size() > 1 && volumes.get(1).getState().equals(
				Environment.MEDIA_MOUNTED)) {
			isSdcard = true;
			// A volume at <dir> gives fulloutputPath "<dir>/syslog/".
			fulloutputPath = volumes.get(1).getDirectory()
					.getAbsolutePath() + outputPath;
			if (SyslogConstance.SYSLOG_DBG)
				Log.d(TAG, TAG + " : onResume : fulloutputPath = "
						+ fulloutputPath);
		} else {
			isSdcard = false;
		}

		// Logging may have changed while the screen was away, so the switches are reset on each
		// resume.
		initPreferences();

		sendBroadcastNotificaion();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		if (SyslogConstance.SYSLOG_DBG)
			Log.d(TAG, TAG + " : onPreferenceTreeClick : preference = "
					+ preference);

		if (preference == mSdcard) {
			if (isSdcard) {
				createProgressDialog();
			} else {
				showMsg(R.string.warning_no_sdcard_msg);
			}
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		if (SyslogConstance.SYSLOG_DBG)
			Log.d(TAG, TAG + " : onPreferenceChange : preference = " + key
					+ ", newValue = "
					+ Boolean.parseBoolean(newValue.toString()));
		
		if (KEY_PREF_AP_LOG.equals(key)) {
			// A true result comes only from the string "true".
			if (Boolean.parseBoolean(newValue.toString())) {
				qif.startAdbLog(qif.getAdbLogSize());
			} else {
				// The AP log is committed, then terminated, then the folder is rescanned.
				qif.commitAdbLog();
				qif.terminateAdbLog();
				updateFiles();
			}
		} else if (KEY_PREF_CP_LOG.equals(key)) {
			if (Boolean.parseBoolean(newValue.toString())) {
				progDialog.show();

				Thread thread = new Thread(new Runnable() {
					public void run() {
						qif.startLog(qif.getLogSize());
						
						mHandler.post(new Runnable() {
							public void run() {
								if (progDialog != null && progDialog.isShowing()) {
									progDialog.dismiss();
								}
								// Refreshed again here because the refresh at the end of
								// onPreferenceChange runs before this thread finishes, while the
								// CP state may still be off.
								sendBroadcastNotificaion();
							}
						});
					}
				});
				thread.start();
			} else {
				// The CP log is committed to this fixed path before it is terminated.
				qif.commitLog("/sdcard/syslog/dmlog");
				qif.terminateLog();
				
				updateFiles();
			}
		} else if (KEY_PREF_TCP_LOG.equals(key)) {
			if (Boolean.parseBoolean(newValue.toString())) {
				if (SyslogConstance.SYSLOG_DBG)
					Log.d(TAG, "Syslog : startPcapProcess ");
				startPcapProcess();		
			} else {
				if (SyslogConstance.SYSLOG_DBG)
					Log.d(TAG, "Syslog : killPcapProcess ");
				killPcapProcess();
				updateFiles();
			}
		}
		sendBroadcastNotificaion();
		
		// Returning true lets the switch take the new value, whether or not the start succeeded.
		return true;
	}

	private void updateFiles() {
		String updatePath = Environment.getExternalStorageDirectory().getAbsolutePath() +"/syslog";
		// A media-mounted broadcast for the syslog folder asks the media scanner to rescan it, so
		// new log files become visible to other apps.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, 
				Uri.parse("file://" + new File(updatePath))));
	}

	private void createProgressDialog() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getString(R.string.progress_dialog_msg));
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();

		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					moveResult = moveFile();
				} catch (IOException e) {
					e.printStackTrace();
					Log.d(TAG, "move file Fail!");
					moveResult = false;
				}
				// Sent on success and on failure alike, so the dialog is dismissed either way.
				confirmHandler.sendEmptyMessage(TRANSFER_FILE_FINISH_MSG);
			}
		});
		thread.start();
	}

	private Handler confirmHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TRANSFER_FILE_FINISH_MSG:
				mProgressDialog.dismiss();
				if (moveResult) {
					showMsg(R.string.transfer_file_success_msg);
				} else {
					showMsg(R.string.warning_no_file_msg);
				}
				break;			
			default:
				break;
			}
		}
	};

	/**
	 * Copies, without deleting, each regular file directly inside logPath into fulloutputPath;
	 * subfolders are skipped. Returns true whenever logPath exists, even if it holds no files, and
	 * false when it is absent; an IOException stops the copy and reaches the caller.
	 */
	private boolean moveFile() throws IOException {
		File logFiles = new File(logPath);
		File[] files;
		boolean result = false;
		if (logFiles.exists()) {
			File outputPathFile = new File(fulloutputPath);
			if (!outputPathFile.exists()) {
				outputPathFile.mkdirs();
			}
			if (logFiles.isDirectory()) {
				files = logFiles.listFiles();
			} else {
				// A plain file at logPath is copied alone.
				files = new File[] { logFiles };
			}
			for (int i = 0; i < files.length; i++) {
				File f = files[i];
				if (!f.isDirectory()) {
					inputStream = new FileInputStream(f);
					try {
						outputStream = new FileOutputStream(fulloutputPath
								+ f.getName());
						fcin = inputStream.getChannel();
						fcout = outputStream.getChannel();

						long size = fcin.size();
						// Copies the whole file from position 0; a destination file with the same
						// name is truncated and overwritten.
						fcin.transferTo(0, size, fcout);

						fcout.close();
						fcin.close();
					} finally {
						if (outputStream != null) {
							outputStream.close();
						}
						inputStream.close();
					}
				}
			}
			result = true;
		}
		return result;
	}

	private void showMsg(int id) {
		Toast.makeText(this, id, Toast.LENGTH_SHORT)
				.show();
	}

	private void initPreferences() {
		// Any state other than LOG_ON or LOG_OFF leaves the switch as it was.
		if (qif.getLogState() == QDMInterface.LogState.LOG_ON) {
			mCpLog.setChecked(true);
		} else if (qif.getLogState() == QDMInterface.LogState.LOG_OFF) {
			mCpLog.setChecked(false);
		}

		if (qif.getAdbLogState() == QDMInterface.LogState.LOG_ON) {
			mApLog.setChecked(true);
		} else if (qif.getAdbLogState() == QDMInterface.LogState.LOG_OFF) {
			mApLog.setChecked(false);
		}
		
		// The TCP switch follows whether the service is listed as running, not the tcpdump process
		// itself.
		if (isServiceRunningCheck("com.android.syslog.PcapProcessService")) {
			mTcpLog.setChecked(true);
		} else {
			mTcpLog.setChecked(false);
		}		
	}

	private void sendBroadcastNotificaion() {
		Intent intent = new Intent(DMAPP_ACTION);
		sendBroadcast(intent);
		loggingNotification(isLoggingCheck());
	}

	private boolean isLoggingCheck() {
		// Only the CP and AP logs count here; a running tcpdump capture does not turn the
		// notification on.
		return (qif.getLogState() == QDMInterface.LogState.LOG_ON
				|| qif.getAdbLogState() == QDMInterface.LogState.LOG_ON);
	}

	private void loggingNotification(boolean flag) {
		if (SyslogConstance.SYSLOG_DBG)
			Log.d(TAG, TAG
					+ " : loggingNotification : flag = "
					+ flag);

		String ticker = "DM Logging";
		String title = "ALERT!";
		String text = "DM or ADB turned ON";
		if (flag) {
			PendingIntent pendIntent = PendingIntent.getActivity(this, 0,
					new Intent(), 0);
			Notification noti = new Notification(
					android.R.drawable.stat_sys_warning, ticker,
					System.currentTimeMillis());
			noti.setLatestEventInfo(this, title, text, pendIntent);
			// An ongoing notification cannot be cleared by the user; the fixed id lets notify
			// replace it and cancel remove it.
			noti.flags |= Notification.FLAG_ONGOING_EVENT;
			notiMgr.notify(SyslogConstance.LOG_ON_NOTIFICATION, noti);
		} else {
			notiMgr.cancel(SyslogConstance.LOG_ON_NOTIFICATION);
		}
	}

	private boolean isServiceRunningCheck(final String className) {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (className.equals(service.service.getClassName()))
				return true;
		}

		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();		
		if (mAlertDlg != null && mAlertDlg.isShowing()) {
			mAlertDlg.dismiss();
		}
		finish();
	}
	
	public void startPcapProcess() {
		Intent pcapServiceIntent = new Intent(this, PcapProcessService.class);
		// Each startService call reaches onStartCommand, even when the service already runs.
		startService(pcapServiceIntent);		
	}

	public void killPcapProcess() {
		Intent pcapServiceIntent = new Intent(this, PcapProcessService.class);
		// Stopping the service runs its onDestroy, which kills tcpdump and renames the capture.
		stopService(pcapServiceIntent);
	}

}
