package com.android.syslog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, with Robolectric as the Android host: does the system's part for a hidden code
 * (android_secret_code://2014, or -Dcode=...), then prints the screen that opened, if any.
 * Run it with: mvn -q test -Dtest=SyslogStart [-Dcode=2014]
 */
@RunWith(RobolectricTestRunner.class)
public class SyslogStart {
	static Intent hiddenCode(String code) {
		return new Intent("android.sky.intent.action.HIDDEN_CODE",
				Uri.parse("android_secret_code://" + code));
	}

	/**
	 * Delivers the intent to each receiver that the PackageManager resolves from the manifest, and
	 * returns the activity intent that they asked for, or null.
	 */
	static Intent deliver(Intent intent) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance())
					.onReceive(context, intent);
		}
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void start() throws Exception {
		String code = System.getProperty("code", "2014");
		Intent started = deliver(hiddenCode(code));
		if (started == null) {
			System.out.println("Hidden code " + code + ": nothing opened");
			return;
		}
		Activity activity = Robolectric.buildActivity(SyslogActivity.class, started).setup().get();
		System.out.println("Hidden code " + code + " opened " + activity.getLocalClassName()
				+ "\n== " + activity.getTitle() + " ==");
		PreferenceScreen screen = ((PreferenceActivity) activity).getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			Preference item = screen.getPreference(i);
			System.out.println(item.getTitle() + (item instanceof SwitchPreference
					? ((SwitchPreference) item).isChecked() ? "  [on]" : "  [off]"
					: "  (" + item.getSummary() + ")"));
		}
		System.out.println(((TextView) activity.findViewById(R.id.explain_text_view)).getText());
	}
}
