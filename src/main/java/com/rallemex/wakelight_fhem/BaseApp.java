/*
 * Keeps one shared FHEMManager alive while at least one registered user key is present, and closes
 * it when the last key is removed. The init, progress and exit calls are passed on to the manager
 * only when it exists; otherwise they do nothing. The BrightnessCycle service is started and
 * stopped through one Intent kept in a static field, and only while a manager exists. Callers
 * register with startFHEMManager before the other calls, and unregister with stopFHEMManager when
 * done.
 */
package com.rallemex.wakelight_fhem;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BaseApp extends BaseMainApp
{
	/**
	 * Holds distinct user keys. A key added twice is stored once, so one stop call removes it.
	 */
	private static List<String> m_FHEMUsers = new ArrayList<String>();

	public static FHEMManager m_FHEMManager;
	private static Intent m_FHEMBrightnessCycleIntent;
	public static String NOTIFICATION_CHANNEL_ID = ".NOTIFICATION_CHANNEL_ID";
	
	/**
	 * @see android.app.Application#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * The manager is created with the first context passed in. Later contexts are ignored until
	 * the manager is closed and created again.
	 */
	public static void startFHEMManager(Context p_Context, String p_sUser)
	{
		if (m_FHEMManager == null)
		{
			m_FHEMManager = new FHEMManager(p_Context);
		}
		if (!m_FHEMUsers.contains(p_sUser))
		{
			m_FHEMUsers.add(p_sUser);
		}
	}

	/**
	 * Example: with users "A" and "B", stop("A") keeps the manager and stop("B") empties the list
	 * and closes it. An unknown key leaves the list unchanged, but still closes the manager if the
	 * list is empty.
	 */
	public static void stopFHEMManager(String p_sUser)
	{
		if (m_FHEMUsers.contains(p_sUser))
		{
			m_FHEMUsers.remove(p_sUser);
		}
		if (m_FHEMUsers.isEmpty())
		{
			if (m_FHEMManager != null)
			{
				m_FHEMManager.close();
			}
			m_FHEMManager = null;
		}
	}
	
	/**
	 * Any running cycle is cancelled first, so only one service Intent is tracked at a time.
	 */
	public static void startFHEMBrightnessCycle(String p_sType, int p_nLightSequenceDurationS)
	{
		if (m_FHEMManager != null)
		{
			stopFHEMBrightnessCycle(true);
			if (m_FHEMBrightnessCycleIntent == null)
			{
				try
				{
					m_FHEMBrightnessCycleIntent = new Intent(m_FHEMManager.getContext(), BrightnessCycle.class);
					m_FHEMBrightnessCycleIntent.putExtra("type", p_sType);
					m_FHEMBrightnessCycleIntent.putExtra("duration", p_nLightSequenceDurationS);
					m_FHEMManager.getContext().startService(m_FHEMBrightnessCycleIntent);
					Log.i("BaseApp", "startFHEMBrightnessCycle");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	public static void stopFHEMBrightnessCycle(boolean p_bCancelled)
	{
		if ((m_FHEMBrightnessCycleIntent != null) && (m_FHEMManager != null))
		{
			Log.i("BaseApp", "stopFHEMBrightnessCycle");
			try
			{
				// The start request carries the cancelled extra, which onStartCommand records.
				// onDestroy then passes that flag to exitFHEM once stopService ends the service.
				m_FHEMBrightnessCycleIntent.putExtra("cancelled", true);
				m_FHEMManager.getContext().startService(m_FHEMBrightnessCycleIntent);
				m_FHEMManager.getContext().stopService(m_FHEMBrightnessCycleIntent);
				// Cleared so that the next startFHEMBrightnessCycle builds a new Intent.
				m_FHEMBrightnessCycleIntent = null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The manager is recreated only while users remain, so their registrations survive the reset.
	 * With no users, it stays null.
	 */
	public static void resetFHEMConn(Context p_Context)
	{
		if (m_FHEMManager != null)
		{
			m_FHEMManager.close();
		}
		m_FHEMManager = null;
		if (!m_FHEMUsers.isEmpty())
		{
			m_FHEMManager = new FHEMManager(p_Context);
		}
	}
	
	public static void initFHEM(String p_sType)
	{
		if (m_FHEMManager != null)
		{
			m_FHEMManager.init(p_sType);
		}
	}

	/**
	 * Returns false when no manager exists; otherwise it returns the manager's process result.
	 */
	public static boolean setFHEMProgress(String p_sType, double p_dFractionFinished)
	{
		if (m_FHEMManager != null)
		{
			return (m_FHEMManager.process(p_sType, p_dFractionFinished));
		}
		return (false);
	}

	public static void exitFHEM(String p_sType, boolean p_bCancelled)
	{
		if (m_FHEMManager != null)
		{
			m_FHEMManager.exit(p_sType, p_bCancelled);
		}
	}
}
