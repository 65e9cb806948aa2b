package com.rallemex.wakelight_fhem;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.SystemClock;

import java.util.GregorianCalendar;

/**
 * display a progress dialog that counts from 0-1 over time
 *
 */
public class Test0to1Dialog {
	/**
	 * interface to be called on certain events of dialog
	 *
	 */
	public interface OnTick {
		/**
		 * called when the timer is initialized, before the first tick
		 */
		void onTest0to1DialogInit();

		/**
		 * @param p The current progress from 0-1
		 * @return return false to stop the counting
		 */
		boolean onTest0to1DialogTick(double p);

		/**
		 * called to notify that the dialog was stopped (either automatically or manually)
		 * @param bCancelled false if all iterations were done in the dialog, true if it was stopped before.
		 */
		void onTest0to1DialogExit(boolean bCancelled);
	}

	private int m_nIntervalMS;
	private OnTick m_onTick;
	private clsTimerTicks m_Loop;
	private Context m_Context;

	private ProgressDialog m_PlayDialog;

	/**
	 * Ticks run on a Handler of the constructing thread, so the dialog must be built on a thread
	 * with a Looper, normally the UI thread.
	 */
	private class clsTimerTicks implements Runnable {
		private final long m_nDurationInMS;
		/**
		 * The start time is taken when this object is built, before onTest0to1DialogInit runs, so
		 * time spent in that callback counts toward the duration.
		 */
		private GregorianCalendar m_CalStartTime = new GregorianCalendar();
		private Handler m_Handler = new Handler();
		/**
		 * Starts below any real percentage so the first tick always sets the bar.
		 */
		private int m_nPerc = -100;
		private Context m_Context;
		private boolean m_bDone = false;
		private ProgressDialog m_PlayDialog;

		public clsTimerTicks(Context context, int nDurationInMS, ProgressDialog PlayDialog) {
			m_Context = context;
			m_nDurationInMS = nDurationInMS;
			m_PlayDialog = PlayDialog;
			m_onTick.onTest0to1DialogInit();
		}

		public long getPeriod() {
			return m_nIntervalMS;
		}

		/**
		 * Runs only once. dismiss() below fires the dismiss listener, which calls stop(true)
		 * again; that call is ignored because m_bDone is already set.
		 */
		public void stop(boolean bCancelled) {
			if (!m_bDone) {
				m_bDone = true;
				try {
					m_onTick.onTest0to1DialogExit(bCancelled);
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					m_PlayDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}

				m_Handler.removeCallbacks(this);
			}
		}


		@Override
		public void run() {
			if (!m_bDone) {
				// elapsed time as fraction of the duration
				float fProgress = (float)((new GregorianCalendar()).getTimeInMillis() - m_CalStartTime.getTimeInMillis())/m_nDurationInMS;
				// Rounds down to 5% steps. For example, 0.37 gives 35, so the bar only changes
				// when a step is crossed.
				int nPerc = (int)(fProgress*100/5)*5;

				try {
					if (nPerc != m_nPerc) {
						m_nPerc = nPerc;
						m_PlayDialog.setProgress(m_nPerc);
					}

					if (!m_onTick.onTest0to1DialogTick(fProgress))
						stop(true);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Progress comes from elapsed wall time, so late ticks don't stretch the duration.
				// Reaching 1 ends with stop(false); an early end passes true.
				if (fProgress < 1)
					m_Handler.postAtTime(this, SystemClock.uptimeMillis() + getPeriod());
				else
					stop(false);
			}
		}
	}

	public Test0to1Dialog(Context context, int nTitleResourceId, int nDurationInMS, int nIntervalMS, OnTick trigger) {
		m_Context = context;
		m_onTick = trigger;
		m_nIntervalMS = nIntervalMS;

		m_PlayDialog = new ProgressDialog(m_Context);
		m_PlayDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		m_PlayDialog.setTitle(m_Context.getString(nTitleResourceId));
		m_PlayDialog.setIcon(m_Context.getResources().getDrawable(R.drawable.play));
		m_PlayDialog.setIndeterminate(false);
		m_PlayDialog.setMax(100);
		m_PlayDialog.setCancelable(true);
		m_PlayDialog.setCanceledOnTouchOutside(true);
		m_PlayDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		m_PlayDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				stop(true);
			}
		});

		m_PlayDialog.show();

		m_Loop = new clsTimerTicks(m_Context, nDurationInMS, m_PlayDialog);

		// The first tick runs synchronously, before the constructor returns.
		m_Loop.run();
	}

	void stop(boolean bWhileRunning) {
		m_Loop.stop(bWhileRunning);
	}
}
