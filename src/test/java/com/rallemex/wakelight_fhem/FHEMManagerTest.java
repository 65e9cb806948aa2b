package com.rallemex.wakelight_fhem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.rallemex.wakelight_fhem.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FHEMManagerTest
{
	private final Context m_Context = RuntimeEnvironment.getApplication();

	/** Sends progress until the manager reports that it has no working connection. */
	private static void awaitFailure(FHEMManager p_Manager) throws InterruptedException
	{
		// process keeps returning true until a task on the manager's worker thread sets the
		// failure flag. So this polls for up to 100 rounds of 100 ms.
		for (int i = 0; (i < 100) && p_Manager.process("Sunrise", 0.5); i++)
		{
			Thread.sleep(100);
		}
		assertFalse(p_Manager.process("Sunrise", 0.5));
	}

	@Test
	public void variableModeSendsSetCommandsAfterThePasswordLine() throws Exception
	{
		try (FhemStandIn fhem = new FhemStandIn("secret").pointSettingsHere("secret"))
		{
			FHEMManager manager = new FHEMManager(m_Context);
			manager.init("Sunrise");
			// Both calls return true because a failure can only be set later, on the worker
			// thread. 1.7 is held to 1 and sent as 1.000.
			assertTrue(manager.process("Sunrise", 0.25));
			assertTrue(manager.process("Sunrise", 1.7));
			// exit repeats the last progress sent, 1.000. close lets the queued commands go out
			// before it disconnects.
			manager.exit("Sunrise", false);
			manager.close();
			fhem.await("command: set auto_PersonalSunrise Sunrise init 0.000");
			fhem.await("command: set auto_PersonalSunrise Sunrise progress 0.250");
			fhem.await("command: set auto_PersonalSunrise Sunrise progress 1.000");
			fhem.await("command: set auto_PersonalSunrise Sunrise exit 1.000");
			fhem.await("state: auto_PersonalSunrise = Sunrise exit 1.000");
		}
	}

	@Test
	public void perlModeCallsTheSubAndReportsCancelled() throws Exception
	{
		try (FhemStandIn fhem = new FhemStandIn().pointSettingsHere(""))
		{
			Settings.setValue(m_Context, "prefFHEM.Mode", ConfigActivity.FHEM_MODE_PERL);
			Settings.setValue(m_Context, "prefFHEM.FctName", "onWake");
			FHEMManager manager = new FHEMManager(m_Context);
			manager.init("Sunset");
			// -0.5 is held to 0, so progress and cancelled both carry 0.000.
			manager.process("Sunset", -0.5);
			manager.exit("Sunset", true);
			fhem.await("command: {onWake(\"Sunset\",\"init\",0.000)}");
			fhem.await("command: {onWake(\"Sunset\",\"progress\",0.000)}");
			fhem.await("command: {onWake(\"Sunset\",\"cancelled\",0.000)}");
			manager.close();
		}
	}

	@Test
	public void wrongPasswordEndsInAnError() throws Exception
	{
		try (FhemStandIn fhem = new FhemStandIn("secret").pointSettingsHere("guess"))
		{
			FHEMManager manager = new FHEMManager(m_Context);
			manager.init("Sunrise");
			fhem.await("refused: wrong password");
			awaitFailure(manager);
			assertTrue(FhemStandIn.latestToast().startsWith("Sending to FHEM failed"));
			manager.close();
		}
	}

	@Test
	public void anotherWifiIsRefusedAtOnce() throws Exception
	{
		FhemStandIn.pointSettingsAt(FhemStandIn.closedPort(), "");
		// Wi-Fi Neighbour differs from the stored SSID. So init fails before any socket work, and
		// process is false at once.
		FhemStandIn.joinWifi("Neighbour");
		FHEMManager manager = new FHEMManager(m_Context);
		manager.init("Sunrise");
		assertFalse(manager.process("Sunrise", 0.5));
		assertEquals("FHEM is only reached in the Wi-Fi " + FhemStandIn.SSID, FhemStandIn.latestToast());
		manager.close();
	}
}
