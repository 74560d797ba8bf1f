package com.android.syslog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;

@RunWith(RobolectricTestRunner.class)
public class SyslogActivityTest {
	/** Lets the main looper run until the worker threads of the screen are done. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void screenShowsItsItemsAndStyledExplainAndSpinnerCoversLoadNameDB() throws Exception {
		SyslogActivity activity = Robolectric.buildActivity(SyslogActivity.class).setup().get();
		assertEquals("AP log", activity.findPreference("key_pref_ap_log").getTitle());
		assertEquals("CP log", activity.findPreference("key_pref_cp_log").getTitle());
		assertEquals("TCP log", activity.findPreference("key_pref_tcp_log").getTitle());
		assertEquals("Copy to SD card", activity.findPreference("key_pref_sdcard").getTitle());

		Spanned explain = (Spanned) ((TextView) activity.findViewById(R.id.explain_text_view)).getText();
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

		ShadowProgressDialog spinner = shadowOf(activity.progDialog);
		assertEquals("please wait....", spinner.getMessage());
		assertTrue(ShadowDialog.getShownDialogs().contains(activity.progDialog));
		waitFor(() -> !activity.progDialog.isShowing());
	}
}
