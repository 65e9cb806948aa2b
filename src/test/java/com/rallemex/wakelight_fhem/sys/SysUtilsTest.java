/*
 * Exercises SysUtils under Robolectric: the log file's lifecycle, sending the log through a
 * chooser-wrapped mail intent, small path, calendar, battery and WiFi helpers, and crash logging
 * handed on to ACRA. Every test writes to the one static log path g_sLogFile, so the tests that
 * check header placement or absence of older entries delete the file first.
 */
package com.rallemex.wakelight_fhem.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;

import com.rallemex.wakelight_fhem.ConfigActivity;
import com.rallemex.wakelight_fhem.R;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class SysUtilsTest
{
	/**
	 * Robolectric's application, used as the Context for every SysUtils call.
	 */
	private final Application m_App = RuntimeEnvironment.getApplication();

	private static String read(String p_sPath) throws Exception
	{
		// Reads the whole file as UTF-8 and throws if it does not exist.
		return (new String(Files.readAllBytes(new File(p_sPath).toPath()), "UTF-8"));
	}

	@Test
	public void logLinesFollowTheHeaderUntilTheFileIsDeleted() throws Exception
	{
		// Deleting first makes the next LogInfo start a new file, so the header must come before
		// the entry.
		SysUtils.deleteLogFile(m_App, false);
		SysUtils.LogInfo(m_App, "Tag", "first entry");
		String sLog = read(SysUtils.g_sLogFile);
		// A missing header gives indexOf -1, which would also pass this ordering check, so the
		// next line tests for the header separately.
		assertTrue(sLog, sLog.indexOf("Log of ") < sLog.indexOf(": Tag: first entry"));
		assertTrue(sLog.indexOf("Log of ") >= 0);

		SysUtils.deleteLogFile(m_App, false);
		assertFalse(new File(SysUtils.g_sLogFile).exists());
		SysUtils.LogInfo(m_App, "Tag", "second entry");
		sLog = read(SysUtils.g_sLogFile);
		assertTrue(sLog.contains("Log of "));
		assertTrue(sLog.contains(": Tag: second entry"));
		// Proves that a file started after deletion keeps nothing from before.
		assertFalse(sLog.contains("first entry"));
	}

	@Test
	public void sendLogOpensAMailChooserWithTheLogAttached() throws Exception
	{
		// setup() drives the activity through create, start and resume so it can start another
		// activity.
		ActivityController<ConfigActivity> controller = Robolectric.buildActivity(ConfigActivity.class).setup();
		Activity activity = controller.get();
		SysUtils.LogInfo(m_App, "Tag", "entry to send");
		SysUtils.SendLog(activity);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(m_App.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String sText = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(sText, sText.startsWith(m_App.getString(R.string.hint_logfile_send)));
		assertTrue(sText.contains("App data:\n" + m_App.getString(R.string.app_name)));
		assertTrue(sText.contains("System data:"));
		// The attachment is read through the Uri's path as a local file, so this only holds while
		// that path is the log's location on disk.
		Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(read(attachment.getPath()).contains(": Tag: entry to send"));
		// Ends the activity's lifecycle so it does not outlive the test.
		controller.pause().stop().destroy();
	}

	@Test
	public void helpers()
	{
		// The two times are 33 hours apart but on days two apart, giving 2, so whole calendar days
		// are counted; with the order reversed on the next line the result is 0.
		assertEquals(2, SysUtils.getDayDifference(new GregorianCalendar(2026, 0, 3, 8, 0), new GregorianCalendar(2026, 0, 1, 23, 0)));
		assertEquals(0, SysUtils.getDayDifference(new GregorianCalendar(2026, 0, 1, 8, 0), new GregorianCalendar(2026, 0, 3, 23, 0)));
		// The extension comes back lowercased, and a name without a dot gives null.
		assertEquals("jpg", SysUtils.getExtension("/sd/Photo.JPG"));
		assertNull(SysUtils.getExtension("README"));
		// Only the last extension is removed and the directory is kept.
		assertEquals("/sd/a.b", SysUtils.getFilenameBase("/sd/a.b.txt"));
		assertNull(SysUtils.getFilenameBase("README"));
		assertEquals("/sd/logs", SysUtils.getFileDirectory("/sd/logs/log.txt"));
		assertNull(SysUtils.getFileDirectory("log.txt"));

		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
				.putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100);
		// Sent as sticky so SysUtils can still find it after the broadcast.
		m_App.sendStickyBroadcast(battery);
		// Discharging at level 45 of scale 100 gives 45 / 100 = 0.45; charging gives 1.0 at the
		// same level.
		assertEquals(0.45f, SysUtils.getBatteryState(m_App), 0.0001f);
		m_App.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
		assertEquals(1.0f, SysUtils.getBatteryState(m_App), 0);

		ConnectivityManager connectivity = (ConnectivityManager) m_App.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No WiFi network info has been set yet, so this starts out false.
		assertFalse(SysUtils.isWiFiConnected(m_App));
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(SysUtils.isWiFiConnected(m_App));
	}

	@Test
	public void crashesAreLoggedAndHandedToAcra() throws Exception
	{
		assertEquals("feedback@mail.example", ACRA.getConfig().mailTo());
		// A fresh file guarantees that the line found below comes from this call.
		SysUtils.deleteLogFile(m_App, false);
		SysUtils.LogExceptionAndReportCrash(m_App, "Tag", new IllegalStateException("boom"));
		assertTrue(read(SysUtils.g_sLogFile).contains(": Tag: java.lang.IllegalStateException: boom"));
		boolean bReported = false;
		// ACRA's log message about writing a crash report file is the only sign here that the
		// crash reached it.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ACRA.LOG_TAG))
		{
			bReported |= item.msg.startsWith("Writing crash report file");
		}
		assertTrue(bReported);
	}
}
