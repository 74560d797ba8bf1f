/*
 * Robolectric tests that drive SyslogActivity by clicking its preferences, then check the outcome:
 * the log state of the shared QDMInterface, the files its commits write under /sdcard/syslog,
 * broadcasts, notifications, started services, dialogs and toasts. open() builds the screen and
 * waits for its spinner to be dismissed, and waitFor() polls while idling the main looper so that
 * results posted from worker threads get to run. The QDMInterface comes from a static instance, so
 * @Before turns both logs off and @After deletes the syslog folder, which gives each test a known
 * start.
 */
package com.android.syslog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.preference.SwitchPreference;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.android.qdminterface.DMMONInterface;
import com.android.qdminterface.QDMInterface;
import com.android.qdminterface.QDMInterface.LogState;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

@RunWith(RobolectricTestRunner.class)
public class SyslogActivityTest {
	/**
	 * Commits land here: commitAdbLog writes to /sdcard/syslog/adblog_..., and the CP log goes to
	 * a dmlog_ file in the same folder.
	 */
	static final File SYSLOG = new File("/sdcard/syslog");
	static final String DMAPP_ACTION = "com.android.pantech.DMApp.DMLOGGING";
	/**
	 * DMMONInterface returns one static instance, so this field sees the same log state that the
	 * activity changes.
	 */
	final QDMInterface qif = DMMONInterface.getDMMONInterfaceInstance();
	/**
	 * Set by open(); resume() and the copy tests use it for pause and resume cycles.
	 */
	ActivityController<SyslogActivity> controller;

	@Before
	public void logsOff() {
		// Both logs are forced off so a log left on by an earlier test can't carry into the next
		// one.
		qif.terminateLog();
		qif.terminateAdbLog();
	}

	@After
	public void removeLogFiles() {
		delete(SYSLOG);
	}

	/**
	 * Deletes depth first, because a folder must be empty before it can be deleted; listFiles
	 * gives null for a plain file or a missing path, so the loop is skipped.
	 */
	static void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}

	/** The screen, opened and done with loadNameDB. */
	SyslogActivity open() throws InterruptedException {
		// setup() runs create, start and resume, which also starts loadNameDB behind progDialog.
		controller = Robolectric.buildActivity(SyslogActivity.class).setup();
		SyslogActivity activity = controller.get();
		waitFor(() -> !activity.progDialog.isShowing());
		return activity;
	}

	/** Clicks an item as the user would, which flips a switch. */
	static void click(SyslogActivity activity, String key) {
		// performClick toggles the SwitchPreference and runs the activity's handler, the same as a
		// tap.
		activity.findPreference(key).performClick(activity.getPreferenceScreen());
	}

	static List<Intent> broadcasts(String action) {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Keeps only intents with the given action, in the order they were sent, so callers can
		// count them or take the last one.
		sent.removeIf(intent -> !action.equals(intent.getAction()));
		return sent;
	}

	/** Checks that the last media-mounted broadcast is for <external storage>/syslog. */
	static void assertSyslogMounted() {
		List<Intent> mounted = broadcasts(Intent.ACTION_MEDIA_MOUNTED);
		// The expected path is built from the current external storage directory because the
		// tcpdump test moves that directory.
		assertEquals("file://" + Environment.getExternalStorageDirectory() + "/syslog",
				mounted.get(mounted.size() - 1).getDataString());
	}

	/**
	 * Checks the one file that a commit wrote in /sdcard/syslog/ under the given prefix, and the
	 * media-mounted broadcast that follows it.
	 */
	static void assertCommitted(String prefix, String log, int size) throws Exception {
		// Filters by prefix because a commit adds _yyyyMMdd_HHmmss.txt, the stop time, to the
		// name; @After empties the folder, so exactly one match is expected.
		File[] files = SYSLOG.listFiles((dir, name) -> name.startsWith(prefix));
		assertEquals(1, files.length);
		String text = new String(Files.readAllBytes(files[0].toPath()));
		// The file text is the failure message; the first line is the log name ("AP log" or "CP
		// log") and a later line holds the size passed at start, which is 100 from getLogSize.
		assertTrue(text, text.startsWith(log) && text.contains("size " + size));
		assertSyslogMounted();
	}

	/** Lets the main looper run until the worker threads of the screen are done. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 10 ms, about five seconds; each round idles the main looper so a
		// dismiss posted by a worker thread can run.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test if the condition never came true in time.
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void screenShowsItsItemsAndStyledExplainAndSpinnerCoversLoadNameDB() throws Exception {
		SyslogActivity activity = open();
		assertEquals("AP log", activity.findPreference("key_pref_ap_log").getTitle());
		assertEquals("CP log", activity.findPreference("key_pref_cp_log").getTitle());
		assertEquals("TCP log", activity.findPreference("key_pref_tcp_log").getTitle());
		assertEquals("Copy to SD card", activity.findPreference("key_pref_sdcard").getTitle());

		Spanned explain = (Spanned) ((TextView) activity.findViewById(R.id.explain_text_view)).getText();
		// Each span is expected over the first five characters only; the loop below checks their
		// exact bounds.
		ForegroundColorSpan color = explain.getSpans(0, 5, ForegroundColorSpan.class)[0];
		StyleSpan style = explain.getSpans(0, 5, StyleSpan.class)[0];
		RelativeSizeSpan size = explain.getSpans(0, 5, RelativeSizeSpan.class)[0];
		assertEquals(0xff009c31, color.getForegroundColor());
		assertEquals(Typeface.BOLD, style.getStyle());
		assertEquals(1.2f, size.getSizeChange(), 0);
		for (Object span : new Object[] { color, style, size }) {
			assertEquals(0, explain.getSpanStart(span));
			assertEquals(5, explain.getSpanEnd(span));
		}
		// open() waited for the spinner to be dismissed.
		assertEquals("please wait....", shadowOf(activity.progDialog).getMessage());
		assertTrue(ShadowDialog.getShownDialogs().contains(activity.progDialog));
	}

	@Test
	public void apSwitchStartsTheAdbLogAndCommitsItWhenTurnedOff() throws Exception {
		SyslogActivity activity = open();
		click(activity, "key_pref_ap_log");
		assertEquals(LogState.LOG_ON, qif.getAdbLogState());

		click(activity, "key_pref_ap_log");
		assertEquals(LogState.LOG_OFF, qif.getAdbLogState());
		assertCommitted("adblog_", "AP log", qif.getAdbLogSize());
	}

	@Test
	public void cpSwitchStartsTheLogBehindTheSpinnerAndCommitsItToDmlog() throws Exception {
		SyslogActivity activity = open();
		click(activity, "key_pref_cp_log");
		// The spinner is still up right after the click, which shows that the CP start runs off
		// the main thread.
		assertTrue(activity.progDialog.isShowing());
		// Counted while the spinner still shows, so the one extra broadcast seen later is the one
		// sent once CP logging has started.
		int sent = broadcasts(DMAPP_ACTION).size();
		waitFor(() -> !activity.progDialog.isShowing());
		assertEquals(LogState.LOG_ON, qif.getLogState());
		assertEquals(sent + 1, broadcasts(DMAPP_ACTION).size());

		click(activity, "key_pref_cp_log");
		assertEquals(LogState.LOG_OFF, qif.getLogState());
		assertCommitted("dmlog_", "CP log", qif.getLogSize());
	}

	@Test
	public void tcpSwitchRunsTcpdumpAndNamesTheCaptureByItsStartAndStopTime() throws Exception {
		// As root, tcpdump writes as the user tcpdump: external storage goes where it can write.
		File external = new File("target/external").getAbsoluteFile();
		File syslog = new File(external, "syslog");
		syslog.mkdirs();
		// setWritable(true, false) grants write access to every user, not only the owner.
		syslog.setWritable(true, false);
		ShadowEnvironment.setExternalStorageDirectory(external.toPath());
		SyslogActivity activity = open();
		click(activity, "key_pref_tcp_log");
		// The activity only asks for the service; Robolectric records the request and does not run
		// it.
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(PcapProcessService.class.getName(), started.getComponent().getClassName());
		// The system's part: it creates and starts the service.
		ServiceController<PcapProcessService> service = Robolectric
				.buildService(PcapProcessService.class, started).create().startCommand(0, 1);
		File capture = new File(PcapProcessService.arg_pcap);
		assertEquals(syslog, capture.getParentFile());
		assertTrue(capture.getName(), capture.getName().matches("tcpdump_\\d{8}_\\d{6}\\.pcap"));
		// Waits until the capture file exists and the service holds its process.
		waitFor(() -> capture.exists() && service.get().pcap_process != null);
		Process tcpdump = service.get().pcap_process;

		click(activity, "key_pref_tcp_log");
		// The second click stops the same component that was started, and destroy() lets the
		// service's teardown run.
		assertEquals(started.getComponent(), shadowOf(activity).getNextStoppedService().getComponent());
		service.destroy();
		assertTrue(tcpdump.waitFor(5, TimeUnit.SECONDS));
		File renamed = new File(PcapProcessService.pcap_fileName + ".pcap");
		// Stopping renames the capture by adding the stop time, so tcpdump_<date>_<start>.pcap
		// becomes tcpdump_<date>_<start>_<stop>.pcap.
		assertTrue(renamed.getName().startsWith(capture.getName().replace(".pcap", "_")));
		assertTrue(renamed.getName().matches("tcpdump_\\d{8}_\\d{6}_\\d{6}\\.pcap"));
		assertTrue(renamed.exists() && !capture.exists());
		assertSyslogMounted();
	}

	/** Puts PcapProcessService among the running services, or leaves none, then resumes. */
	void resume(SyslogActivity activity, boolean pcapRunning) {
		ActivityManager.RunningServiceInfo pcap = new ActivityManager.RunningServiceInfo();
		pcap.service = new ComponentName(activity, PcapProcessService.class);
		// On resume the activity reads the running services, and a PcapProcessService entry there
		// should turn the TCP switch on.
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(pcapRunning ? Collections.singletonList(pcap) : Collections.emptyList());
		controller.pause().resume();
	}

	static void assertSwitches(SyslogActivity activity, boolean on) {
		for (String key : new String[] { "key_pref_ap_log", "key_pref_cp_log", "key_pref_tcp_log" }) {
			assertEquals(key, on, ((SwitchPreference) activity.findPreference(key)).isChecked());
		}
	}

	@Test
	public void switchesFollowTheLiveStateOnResume() throws Exception {
		SyslogActivity activity = open();
		// The logs are started on the instance directly, without clicks, so only the resume can
		// bring the switches up to date.
		qif.startLog(qif.getLogSize());
		qif.startAdbLog(qif.getAdbLogSize());
		resume(activity, true);
		assertSwitches(activity, true);

		qif.terminateLog();
		qif.terminateAdbLog();
		resume(activity, false);
		assertSwitches(activity, false);
	}

	@Test
	public void notificationShowsWhileTheApOrCpLogIsOn() throws Exception {
		// CP is on before the screen opens, so the notification comes from the state read at
		// startup and not from a click.
		qif.startLog(qif.getLogSize());
		SyslogActivity activity = open();
		NotificationManager manager = (NotificationManager) activity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(manager).getNotification(SyslogConstance.LOG_ON_NOTIFICATION);
		assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals("DM or ADB turned ON",
				shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		int sent = broadcasts(DMAPP_ACTION).size();
		click(activity, "key_pref_ap_log");
		click(activity, "key_pref_cp_log");
		// AP on, then CP off: one log is still on, so one notification remains.
		assertEquals(1, shadowOf(manager).size());
		click(activity, "key_pref_ap_log");
		// With AP off as well, both logs are off and the notification is gone.
		assertEquals(0, shadowOf(manager).size());
		// Each of the three clicks sent one DMApp broadcast.
		assertEquals(sent + 3, broadcasts(DMAPP_ACTION).size());
	}

	/** Mounts a second storage volume, emptied, after the primary one, and returns its root. */
	static File mountSecondStorage() {
		File card = new File("target/sdcard2").getAbsoluteFile();
		// Emptied first so that files from an earlier run don't count in the copy checks.
		delete(card);
		card.mkdirs();
		StorageManager storage = RuntimeEnvironment.getApplication()
				.getSystemService(StorageManager.class);
		shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("primary",
				Environment.getExternalStorageDirectory(), "Internal", android.os.Process.myUserHandle(),
				Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
		// The removable volume is added after the primary one; the activity copies to it.
		shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("card", card, "SD card",
				android.os.Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
		return card;
	}

	@Test
	public void copyPutsEachFileDirectlyInSyslogOnTheSdCard() throws Exception {
		File card = mountSecondStorage();
		File copy = new File(card, "syslog/a.log");
		copy.getParentFile().mkdirs();
		// A stale a.log on the card checks that the copy overwrites it.
		Files.write(copy.toPath(), "old".getBytes());
		// The sub folder sits in the source; the count of two entries below shows it is not
		// copied.
		new File(SYSLOG, "sub").mkdirs();
		Files.write(new File(SYSLOG, "a.log").toPath(), "log a".getBytes());
		Files.write(new File(SYSLOG, "b.log").toPath(), "log b".getBytes());

		SyslogActivity activity = open();
		click(activity, "key_pref_sdcard");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Logs copied to the SD card", ShadowToast.getTextOfLatestToast());
		assertEquals("log a", new String(Files.readAllBytes(copy.toPath())));
		assertEquals("log b", new String(Files.readAllBytes(new File(card, "syslog/b.log").toPath())));
		assertEquals(2, copy.getParentFile().list().length);
		// The source file stays where it was, so this is a copy and not a move.
		assertTrue(new File(SYSLOG, "a.log").exists());

		// A copy that fails after one that worked: a folder stands where b.log goes.
		new File(card, "syslog/b.log").delete();
		// A folder where b.log should go makes that copy fail, even after a.log was copied.
		new File(card, "syslog/b.log").mkdir();
		click(activity, "key_pref_sdcard");
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("No log file to copy", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void copyToastsNoSdCardWithoutSecondStorageAndNoFileWithoutSyslog() throws Exception {
		SyslogActivity activity = open();
		click(activity, "key_pref_sdcard");
		assertEquals("No SD card", ShadowToast.getTextOfLatestToast());
		// No spinner is shown: the latest dialog is still progDialog from open().
		assertEquals(activity.progDialog, ShadowDialog.getLatestDialog());

		File card = mountSecondStorage();
		// Resumed after the volume is mounted and before the click.
		controller.pause().resume();
		click(activity, "key_pref_sdcard");
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("No log file to copy", ShadowToast.getTextOfLatestToast());
		// The syslog folder does not exist here, so nothing reaches the card.
		assertEquals(0, card.list().length);
	}
}
