package com.rallemex.wakelight_fhem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Example, kept out of the default test run: does the WakeLight app's part against the FHEM
 * stand-in that runs on 127.0.0.1 (see README):
 * mvn -B test -Dtest=WakeLightExample -Dfhem.port=7072 [-Dfhem.password=secret]
 */
@RunWith(RobolectricTestRunner.class)
public class WakeLightExample
{
	@Test
	public void sunriseOfFiveSeconds() throws Exception
	{
		FhemStandIn.pointSettingsAt(Integer.getInteger("fhem.port", 7072), System.getProperty("fhem.password", ""));
		ActivityController<ConfigActivity> settings = Robolectric.buildActivity(ConfigActivity.class).setup();

		WakeLightApp wakeLight = new WakeLightApp();
		System.out.println("notification: " + wakeLight.notificationText());
		wakeLight.startCycle("Sunrise", 5);
		wakeLight.runUntilCycleEnds(15);
		System.out.println("notification: " + wakeLight.notificationText());
		System.out.println("client received: " + wakeLight.m_Received);
		wakeLight.unbind();
		settings.pause().stop().destroy();
	}
}
