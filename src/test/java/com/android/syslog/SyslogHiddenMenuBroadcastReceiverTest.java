/*
 * Checks that the hidden-menu receiver, reached through manifest resolution or called directly,
 * starts SyslogActivity only for code 2014 on the hidden-code action.
 */
package com.android.syslog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyslogHiddenMenuBroadcastReceiverTest {
	@Test
	public void code2014OpensTheScreenAndAnyOtherCodeOrActionNothing() throws Exception {
		Intent started = SyslogStart.deliver(SyslogStart.hiddenCode("2014"));
		assertEquals(SyslogActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());

		// For code 2015, deliver() sees no started activity and returns null.
		assertNull(SyslogStart.deliver(SyslogStart.hiddenCode("2015")));
		// The receiver's own checks, for intents that reach it all the same.
		Context context = RuntimeEnvironment.getApplication();
		// Direct calls with a wrong code, and then with a wrong action, must start nothing either.
		new SyslogHiddenMenuBroadcastReceiver().onReceive(context, SyslogStart.hiddenCode("2015"));
		new SyslogHiddenMenuBroadcastReceiver().onReceive(context,
				new Intent("android.intent.action.OTHER", Uri.parse("android_secret_code://2014")));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
