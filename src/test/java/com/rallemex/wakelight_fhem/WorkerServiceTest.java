package com.rallemex.wakelight_fhem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class WorkerServiceTest
{
	@Test
	public void cycleStartedByTheWakeLightAppReachesFhem() throws Exception
	{
		try (FhemStandIn fhem = new FhemStandIn().pointSettingsHere(""))
		{
			WakeLightApp wakeLight = new WakeLightApp();
			// Before any cycle the notification shows the waiting text; after init it shows the
			// connected host and port.
			assertEquals(RuntimeEnvironment.getApplication().getString(R.string.notification_text_waiting), wakeLight.notificationText());
			wakeLight.startCycle("Sunrise", 2);
			assertTrue(WakeLightApp.wakeLockHeld());
			wakeLight.runUntilCycleEnds(10);
			assertFalse(wakeLight.cycleRuns());
			assertFalse(WakeLightApp.wakeLockHeld());
			fhem.await("command: set auto_PersonalSunrise Sunrise init 0.000");
			// Only the start of a middle progress value is matched, since its fraction depends on
			// timing.
			fhem.await("command: set auto_PersonalSunrise Sunrise progress 0.");
			fhem.await("command: set auto_PersonalSunrise Sunrise progress 1.000");
			fhem.await("command: set auto_PersonalSunrise Sunrise exit 1.000");
			assertEquals("Connected to FHEM at 127.0.0.1:" + fhem.m_nPort, wakeLight.notificationText());
			wakeLight.unbind();
			// Unbinding clears the manager held by BaseApp.
			assertNull(BaseApp.m_FHEMManager);
		}
	}

	@Test
	public void cycleRestartedWithoutIntentStopsAndReleasesTheWakeLock() throws Exception
	{
		ServiceController<BrightnessCycle> cycle = Robolectric.buildService(BrightnessCycle.class).create();
		assertTrue(WakeLightApp.wakeLockHeld());
		// how Android restarts the sticky service after the process was killed
		cycle.get().onStartCommand(null, 0, 1);
		// A start without an intent makes the cycle stop itself. Destroying it releases the wake
		// lock that create took.
		assertTrue(shadowOf(cycle.get()).isStoppedBySelf());
		cycle.destroy();
		assertFalse(WakeLightApp.wakeLockHeld());
	}

	@Test
	public void endCycleCancelsTheRunningCycle() throws Exception
	{
		try (FhemStandIn fhem = new FhemStandIn().pointSettingsHere(""))
		{
			WakeLightApp wakeLight = new WakeLightApp();
			// 60 s keeps the cycle running. Awaiting init first puts the cancelled line after it.
			wakeLight.startCycle("Sunset", 60);
			wakeLight.run(500);
			fhem.await("command: set auto_PersonalSunrise Sunset init 0.000");
			wakeLight.endCycle();
			assertFalse(wakeLight.cycleRuns());
			fhem.await("command: set auto_PersonalSunrise Sunset cancelled 0.0");
			wakeLight.unbind();
		}
	}

	@Test
	public void errorsReachTheRegisteredClients() throws Exception
	{
		int nClosedPort = FhemStandIn.closedPort();
		FhemStandIn.pointSettingsAt(nClosedPort, "");
		WakeLightApp wakeLight = new WakeLightApp();
		wakeLight.startCycle("Sunrise", 60);
		// Each run(0) idles the main looper once and sleeps 100 ms, so the failing connect gets up
		// to about five seconds.
		for (int i = 0; (i < 50) && wakeLight.m_Received.isEmpty(); i++)
		{
			wakeLight.run(0);
		}
		String sError = "Connecting to FHEM at 127.0.0.1:" + nClosedPort + " failed";
		// WakeLightApp records each message as its log level, a space and its text. So the first
		// entry must be level 1 with the connect error.
		assertTrue(wakeLight.m_Received.get(0), wakeLight.m_Received.get(0).startsWith("1 : " + sError));
		assertTrue(wakeLight.notificationText().startsWith(sError));
		wakeLight.endCycle();
		wakeLight.unbind();
	}
}
