/*
 * Background service that plays a light sequence as a stream of progress values sent to FHEM over
 * a given duration. onCreate holds a wake lock, creates a main-thread Handler and registers this
 * instance as a manager user. Each start Intent without the cancel flag builds a clsTimerTicks
 * task and posts it to the Handler. Each tick computes the elapsed fraction, initialises FHEM
 * once, sends the progress capped at 1, and reposts itself until the fraction reaches 1; then the
 * service stops itself. onDestroy removes the pending tick, reports exit with the cancel flag,
 * unregisters and releases the wake lock.
 */
package com.rallemex.wakelight_fhem;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.rallemex.wakelight_fhem.sys.SysUtils;
import com.rallemex.wakelight_fhem.sys.WakeLockManager;

import java.util.GregorianCalendar;

public class BrightnessCycle extends Service
{
	private String m_sType;
	private Handler m_BrightnessThreadHandler = null;
	private clsTimerTicks m_ProgressTask = null;
	/**
	 * Belongs to the service, not to a task, so initFHEM runs once per service instance even if a
	 * later start Intent replaces the task.
	 */
	private boolean m_bFHEMInitialized = false;
	/**
	 * Set only by a start Intent carrying "cancelled"; onDestroy reports it to exitFHEM.
	 */
	private boolean m_bCancelled = false;
	// key under which this service registered itself with the FHEM manager
	private String m_sFHEMUser;
	
	public BrightnessCycle()
	{
		Log.i(getClass().getSimpleName(), ">BrightnessCycle()");
		Log.i(getClass().getSimpleName(), "<BrightnessCycle()");
	}

	@Override
	public int onStartCommand(Intent p_Intent, int p_nFlags, int p_nStartId)
	{
		// With START_STICKY the system may restart the service with a null Intent. In that case
		// nothing is scheduled and the service stops, so onDestroy releases the wake lock.
		if (p_Intent != null)
		{
			if (p_Intent.getBooleanExtra("cancelled", false))
			{
				// A cancel request only records the flag and schedules nothing; the service is
				// ended by the stopService call that follows it.
				m_bCancelled = true;
			}
			else
			{
				// A missing duration defaults to 0. The first tick's fraction is then infinite or
				// NaN, which fails the "< 1" test and ends the service.
				int nLightSequenceDurationS = p_Intent.getIntExtra("duration", 0);
				m_sType = p_Intent.getStringExtra("type");
				SysUtils.LogInfo(this, this, ">onHandleIntent(" + m_sType + ", duration=" + nLightSequenceDurationS + ")");
				try
				{
					// The task takes its start time at construction, so timing counts from this
					// request.
					m_ProgressTask = new clsTimerTicks(this, nLightSequenceDurationS, m_sType);
					m_BrightnessThreadHandler.post(m_ProgressTask);
				}
				catch (Exception e)
				{
					SysUtils.LogExceptionAndReportCrash(getBaseContext(), this, e);
				}
			}
		}
		else
		{
			stopSelf();
		}

		return(START_STICKY);
	}

	@Override
	public void onCreate()
	{
		Log.i(getClass().getSimpleName(), ">onCreate()");

		super.onCreate();

		// The wake lock is held from creation until onDestroy, so the CPU keeps running between
		// ticks.
		WakeLockManager.setup(this);
		WakeLockManager.acquire();

		// onCreate runs on the main thread, so this Handler and every tick it runs use the main
		// looper.
		m_BrightnessThreadHandler = new Handler();
		
		// toString makes the key distinct for each service instance, so stopping one instance does
		// not remove another's registration.
		m_sFHEMUser = m_sType + ":" + this.toString();
		BaseApp.startFHEMManager(getApplicationContext(), m_sFHEMUser);

		Log.i(getClass().getSimpleName(), "<onCreate()");
	}

	@Override
	public IBinder onBind(Intent p_Intent)
	{
		return(null);
	}

	@Override
	public void onDestroy()
	{
		Log.i(getClass().getSimpleName(), ">onDestroy()");
		try
		{
			if (m_BrightnessThreadHandler != null)
			{
				// Drops a pending tick so that setFHEMProgress cannot run after exitFHEM.
				m_BrightnessThreadHandler.removeCallbacks(m_ProgressTask);
			}
			
			// Exit is reported before unregistering, because stopFHEMManager may close the
			// manager, after which exitFHEM does nothing.
			BaseApp.exitFHEM(m_sType, m_bCancelled);
			BaseApp.stopFHEMManager(m_sFHEMUser);
		}
		catch (Exception e)
		{
			SysUtils.LogExceptionAndReportCrash(this, this, e);
		}
		// Outside the try block, so a failure above still releases the wake lock.
		WakeLockManager.release();
		Log.i(getClass().getSimpleName(), "<onDestroy()");
	}

	private class clsTimerTicks implements Runnable
	{
		private Context m_Context;
		private final int m_nLightSequenceDurationS;
		private final String m_sType;
		private boolean m_bDone = false;
		private GregorianCalendar m_CalStartTime = new GregorianCalendar(); 
		
		public clsTimerTicks(Context p_Context, int p_nLightSequenceDurationS, String p_sType)
		{
			m_Context = p_Context;
			m_nLightSequenceDurationS = p_nLightSequenceDurationS;
			m_sType = p_sType;
		}

		/**
		 * Aims for about 500 ticks per sequence, but never less than 1000 ms apart. Example: 1800
		 * s gives 3600 ms, and 300 s gives 600 ms, which is raised to 1000 ms.
		 */
		public long getPeriod()
		{
			return(Math.max(1000, m_nLightSequenceDurationS * 1000 / 500));
		}
		
		@Override
		public void run()
		{
			if (!m_bDone)
			{
				// Elapsed wall-clock milliseconds divided by the duration in milliseconds.
				// Example: 90 s into an 1800 s sequence gives 0.05.
				float dFractionFinished = (float) (new GregorianCalendar().getTimeInMillis() - m_CalStartTime.getTimeInMillis()) / (m_nLightSequenceDurationS * 1000);
				SysUtils.LogInfo(m_Context, this, "dFractionFinished=" + dFractionFinished);
				try
				{
					if (!m_bFHEMInitialized)
					{
						BaseApp.initFHEM(m_sType);
						m_bFHEMInitialized = true;
					}
					// Capped so that a late final tick still sends exactly 1.
					BaseApp.setFHEMProgress(m_sType, Math.min(dFractionFinished, 1));
				}
				catch (Exception e)
				{
				    e.printStackTrace();
				}
				if (dFractionFinished < 1)
				{
					// Removing the task first keeps at most one tick pending before the next one
					// is posted on the uptime clock.
					m_BrightnessThreadHandler.removeCallbacks(this);
					m_BrightnessThreadHandler.postAtTime(m_ProgressTask, SystemClock.uptimeMillis() + getPeriod());
				}
				else
				{
					// Triggers onDestroy, which reports a normal exit unless a cancel Intent
					// arrived before it.
					stopSelf();
				}
			}
		}
	}
}
