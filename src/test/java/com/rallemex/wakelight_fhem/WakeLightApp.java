package com.rallemex.wakelight_fhem;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;

import com.rallemex.wakelight_fhem.sys.WakeLockManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the WakeLight app's part: binds WorkerService, registers a reply Messenger, sends actions
 * and keeps what comes back. Also plays Android's part for the BrightnessCycle that BaseApp starts
 * and stops, which Robolectric only records.
 */
public class WakeLightApp
{
	private final Application m_App = RuntimeEnvironment.getApplication();
	private final Intent m_BindIntent = new Intent(m_App, WorkerService.class);
	private final ServiceController<WorkerService> m_Worker = Robolectric.buildService(WorkerService.class, m_BindIntent).create();
	private final Messenger m_Service = new Messenger(m_Worker.get().onBind(m_BindIntent));
	public final List<String> m_Received = new ArrayList<>();
	private final Messenger m_Client = new Messenger(new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message p_Message)
		{
			m_Received.add(p_Message.getData().getInt("loglevel") + " " + p_Message.getData().getString("text"));
		}
	});
	private ServiceController<BrightnessCycle> m_Cycle;
	private int m_nStartId = 0;

	public WakeLightApp() throws Exception
	{
		send(1, null);
	}

	private void send(int p_nWhat, Bundle p_Data) throws Exception
	{
		Message message = Message.obtain(null, p_nWhat);
		message.replyTo = m_Client;
		if (p_Data != null)
		{
			message.setData(p_Data);
		}
		m_Service.send(message);
		run(0);
	}

	public void startCycle(String p_sType, int p_nDurationS) throws Exception
	{
		Bundle data = new Bundle();
		data.putString("Action", "startCycle");
		data.putString("type", p_sType);
		data.putInt("duration", p_nDurationS);
		send(0, data);
	}

	public void endCycle() throws Exception
	{
		Bundle data = new Bundle();
		data.putString("Action", "endCycle");
		send(0, data);
	}

	public boolean cycleRuns()
	{
		return (m_Cycle != null);
	}

	/** Runs until the cycle has stopped itself, for at most p_nSeconds. */
	public void runUntilCycleEnds(int p_nSeconds) throws InterruptedException
	{
		for (int i = 0; (i < p_nSeconds) && cycleRuns(); i++)
		{
			run(1000);
		}
	}

	/**
	 * Lets p_nMillis of real time pass, running the main looper and the BrightnessCycle that is
	 * started, stopped or stops itself.
	 */
	public void run(long p_nMillis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + p_nMillis;
		do
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			ShadowApplication app = shadowOf(m_App);
			for (Intent intent; (intent = app.getNextStartedService()) != null; )
			{
				if (m_Cycle == null)
				{
					m_Cycle = Robolectric.buildService(BrightnessCycle.class, intent).create();
				}
				m_Cycle.withIntent(intent).startCommand(0, ++m_nStartId);
			}
			if ((m_Cycle != null) && ((app.getNextStoppedService() != null) || shadowOf(m_Cycle.get()).isStoppedBySelf()))
			{
				m_Cycle.destroy();
				m_Cycle = null;
			}
			Thread.sleep(100);
		}
		while (System.currentTimeMillis() < end);
	}

	/** WakeLockManager keeps one lock for the whole run, created by whichever cycle came first. */
	public static boolean wakeLockHeld() throws Exception
	{
		Field lock = WakeLockManager.class.getDeclaredField("m_WakeLock");
		lock.setAccessible(true);
		return (((PowerManager.WakeLock) lock.get(null)).isHeld());
	}

	public String notificationText()
	{
		Notification notification = shadowOf((NotificationManager) m_App.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		return (notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	public void unbind() throws Exception
	{
		send(2, null);
		m_Worker.get().onUnbind(m_BindIntent);
		m_Worker.destroy();
		// a cycle that stopped itself stays tracked by BaseApp until the next start or end
		BaseApp.stopFHEMBrightnessCycle(true);
	}
}
