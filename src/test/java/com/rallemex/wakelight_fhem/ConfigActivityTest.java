package com.rallemex.wakelight_fhem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.rallemex.wakelight_fhem.settings.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest
{
	private final Context m_Context = RuntimeEnvironment.getApplication();
	/**
	 * Set by open. closeActivity ends only the instance held here, so a test that opens twice must
	 * end the first instance itself.
	 */
	private ActivityController<ConfigActivity> m_Controller;

	private ConfigActivity open(Intent p_Intent)
	{
		// setup takes the activity through create, start and resume until it is visible. The idle
		// that follows runs the work it posted while starting.
		m_Controller = Robolectric.buildActivity(ConfigActivity.class, p_Intent).setup();
		idle();
		return (m_Controller.get());
	}

	private static void idle()
	{
		// Advances the paused main looper by 100 ms and runs the tasks that fall due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	@After
	public void closeActivity()
	{
		m_Controller.pause().stop().destroy();
	}

	private static void type(Activity p_Activity, int p_nId, String p_sText)
	{
		((EditText) p_Activity.findViewById(p_nId)).setText(p_sText);
	}

	private static String text(Activity p_Activity, int p_nId)
	{
		return (((TextView) p_Activity.findViewById(p_nId)).getText().toString());
	}

	private static void select(Activity p_Activity, int p_nId, int p_nPosition)
	{
		((Spinner) p_Activity.findViewById(p_nId)).setSelection(p_nPosition);
		idle();
	}

	@Test
	public void launcherStartShowsStoredValuesOrDefaults()
	{
		// No SSID is stored here, so the activity fills the field with the current Wi-Fi name and
		// also stores it, as the two checks after the launch show.
		FhemStandIn.joinWifi("HomeNet");
		Settings.setValue(m_Context, "prefFHEM.ConnURL", "fhem.local");
		Settings.setValue(m_Context, "prefFHEM.ConnPort", 7073);
		Activity activity = open(new Intent(Intent.ACTION_MAIN));
		assertEquals("HomeNet", text(activity, R.id.editSSID));
		assertEquals("HomeNet", Settings.getValue(m_Context, "prefFHEM.SSID", ""));
		assertEquals("fhem.local", text(activity, R.id.editURL));
		assertEquals("7073", text(activity, R.id.editPort));
		assertEquals(7073, Settings.getValue(m_Context, "prefFHEM.ConnPort", 0));
		assertEquals("", text(activity, R.id.editPWD));
		assertEquals("auto_PersonalSunrise", text(activity, R.id.editVarName));
		assertEquals("onPersonalSunriseProgress", text(activity, R.id.editFctName));
		assertEquals(0, ((ViewFlipper) activity.findViewById(R.id.flipMode)).getDisplayedChild());
		// A launch without the Type extra shows the test-mode spinner and hides the common hint,
		// unlike the start from WakeLight below.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.spinnerTestMode).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.tvCommonConfigHint).getVisibility());
	}

	@Test
	public void editedFieldsAreStored()
	{
		FhemStandIn.joinWifi("HomeNet");
		Activity activity = open(new Intent(Intent.ACTION_MAIN));
		// Each setText is stored at once, with no save step. The port is stored as a number.
		type(activity, R.id.editURL, "fhem.local");
		type(activity, R.id.editPWD, "secret");
		type(activity, R.id.editVarName, "wake");
		type(activity, R.id.editFctName, "onWake");
		type(activity, R.id.editPort, "7073");
		type(activity, R.id.editSSID, "Other");
		assertEquals("fhem.local", Settings.getValue(m_Context, "prefFHEM.ConnURL", ""));
		assertEquals("secret", Settings.getValue(m_Context, "prefFHEM.ConnPWD", ""));
		assertEquals("wake", Settings.getValue(m_Context, "prefFHEM.VarName", ""));
		assertEquals("onWake", Settings.getValue(m_Context, "prefFHEM.FctName", ""));
		assertEquals(7073, Settings.getValue(m_Context, "prefFHEM.ConnPort", 0));
		assertEquals("Other", Settings.getValue(m_Context, "prefFHEM.SSID", ""));

		// Text that is no number is not stored: the parse error's message is toasted and the last
		// valid port stays.
		type(activity, R.id.editPort, "70x");
		assertEquals("For input string: \"70x\"", FhemStandIn.latestToast());
		assertEquals(7073, Settings.getValue(m_Context, "prefFHEM.ConnPort", 0));

		// An emptied SSID field is refilled with the current Wi-Fi name, which is stored in its
		// place.
		type(activity, R.id.editSSID, "");
		assertEquals("HomeNet", text(activity, R.id.editSSID));
		assertEquals("HomeNet", Settings.getValue(m_Context, "prefFHEM.SSID", ""));

		// a phone without Wi-Fi: the lookup gives empty text
		((ShadowContextImpl) Shadow.extract(RuntimeEnvironment.getApplication().getBaseContext())).removeSystemService(Context.WIFI_SERVICE);
		type(activity, R.id.editSSID, "");
		// The default HomeNet in this read shows that the empty name was really written.
		assertEquals("", Settings.getValue(m_Context, "prefFHEM.SSID", "HomeNet"));
	}

	@Test
	public void onlyTelnetIsTakenAndThePortFollowsTheType()
	{
		Activity activity = open(new Intent(Intent.ACTION_MAIN));
		// 7073 is typed first, so the reset to 7072 below shows the port being set from the chosen
		// connection type.
		type(activity, R.id.editPort, "7073");
		// Choosing HTTP shows the unsupported warning and puts the spinner back on telnet.
		select(activity, R.id.spinnerConn, ConfigActivity.FHEM_CONN_HTTP);
		assertEquals(m_Context.getString(R.string.external_fhem_wrn_unsupported),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(ConfigActivity.FHEM_CONN_TELNET, ((Spinner) activity.findViewById(R.id.spinnerConn)).getSelectedItemPosition());
		assertEquals("7072", text(activity, R.id.editPort));
	}

	@Test
	public void modeChoiceIsStoredAndFlipsThePage()
	{
		Activity activity = open(new Intent(Intent.ACTION_MAIN));
		ViewFlipper flipper = activity.findViewById(R.id.flipMode);
		// For both modes, the flipper's displayed child has the same index as the stored mode
		// constant.
		select(activity, R.id.spinnerMode, ConfigActivity.FHEM_MODE_PERL);
		assertEquals(ConfigActivity.FHEM_MODE_PERL, Settings.getValue(m_Context, "prefFHEM.Mode", -1));
		assertEquals(ConfigActivity.FHEM_MODE_PERL, flipper.getDisplayedChild());
		select(activity, R.id.spinnerMode, ConfigActivity.FHEM_MODE_VAR);
		assertEquals(ConfigActivity.FHEM_MODE_VAR, Settings.getValue(m_Context, "prefFHEM.Mode", -1));
		assertEquals(ConfigActivity.FHEM_MODE_VAR, flipper.getDisplayedChild());
	}

	@Test
	public void openedByWakeLightHidesTestModeAndReturnsOk()
	{
		// The Type extra marks a start from the WakeLight app: test mode is hidden and the common
		// hint is shown.
		Intent intent = new Intent(m_Context, ConfigActivity.class).putExtra("Type", "Sunrise");
		ConfigActivity activity = open(intent);
		assertEquals(View.GONE, activity.findViewById(R.id.tvTestModus).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.spinnerTestMode).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvCommonConfigHint).getVisibility());
		// The Up button and Back both finish the activity with RESULT_OK.
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// Ended here so that closeActivity ends the second instance, opened below.
		m_Controller.pause().stop().destroy();

		activity = open(intent);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void testRunSendsTheChosenTypeInTheChosenModeUntilCancelled() throws Exception
	{
		try (FhemStandIn fhem = new FhemStandIn().pointSettingsHere(""))
		{
			Activity activity = open(new Intent(Intent.ACTION_MAIN));
			// Test type position 1 is sent as Sunset, as the awaited commands show.
			select(activity, R.id.spinnerTestMode, 1);
			select(activity, R.id.spinnerMode, ConfigActivity.FHEM_MODE_PERL);
			activity.findViewById(R.id.btnTest).performClick();
			fhem.await("command: {onPersonalSunriseProgress(\"Sunset\",\"init\",0.000)}");
			// Progress lines are matched only up to 0.0, because the fraction sent depends on
			// elapsed time. await skips the lines before a match.
			fhem.await("command: {onPersonalSunriseProgress(\"Sunset\",\"progress\",0.0");
			// 600 ms of looper time lets further progress steps fall due, and another one is
			// awaited.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			fhem.await("command: {onPersonalSunriseProgress(\"Sunset\",\"progress\",0.0");
			// Cancelling the progress dialog makes the run send cancelled with the last progress.
			ShadowDialog.getLatestDialog().cancel();
			idle();
			fhem.await("command: {onPersonalSunriseProgress(\"Sunset\",\"cancelled\",0.0");
		}
	}

	@Test
	public void testRunStopsWithAnErrorWhenFhemIsUnreachable() throws Exception
	{
		// A port where nothing listens makes the connect in FHEMManager.init fail.
		int nClosedPort = FhemStandIn.closedPort();
		FhemStandIn.pointSettingsAt(nClosedPort, "");
		Activity activity = open(new Intent(Intent.ACTION_MAIN));
		activity.findViewById(R.id.btnTest).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The failure happens on FHEMManager's worker thread. So each round sleeps in real time
		// and then runs the main looper, until the dialog closes or 50 rounds have passed.
		for (int i = 0; (i < 50) && dialog.isShowing(); i++)
		{
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		assertFalse(dialog.isShowing());
		// The toast text comes from the catch in FHEMManager.init, which names the host and the
		// port.
		assertTrue(FhemStandIn.latestToast().startsWith("Connecting to FHEM at 127.0.0.1:" + nClosedPort + " failed"));
	}
}
