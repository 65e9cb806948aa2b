/*
 * Bound Android service that runs while clients are bound: binding shows a low-priority foreground
 * notification and starts BaseApp's FHEM manager, and unbinding stops the manager and removes the
 * notification again. Clients reach it through a Messenger whose IncomingHandler registers or
 * unregisters reply messengers and turns "Action" bundles into BaseApp brightness-cycle calls. The
 * client list, notification manager and notification builder are static, so the static sendClients
 * and setNotificationInfo can be called from elsewhere to broadcast log lines to clients and
 * update the notification text.
 */
package com.rallemex.wakelight_fhem;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.ArrayList;

public class WorkerService extends Service {

	/** The m_Messenger. Target we publish for clients to send messages to IncomingHandler. */
	Messenger m_Messenger;

	/** List of m_Clients connected to this service. m_Clients receive broadcasted messages. */
	static ArrayList<Messenger> m_Clients = new ArrayList<Messenger>();
	private static final String TAG = "WorkerService";

	/**
	 * Set in onCreate and used as the lock for every notification change, so onBind, onUnbind and
	 * setNotificationInfo never rebuild or post the notification at the same time.
	 */
	private static NotificationManager m_NotificationManager;
	private static Notification m_ConnectionNotification;
	private static NotificationCompat.Builder m_ConnectionNotificationBuilder;

	/**
	 * One id shared by notify, startForeground and cancel, so each update replaces the same
	 * notification instead of adding another.
	 */
	private final static int WorkerNotification = 1;

	/**
	 * Handler of incoming messages from m_Clients.
	 */
	class IncomingHandler extends Handler {
		private WorkerService m_Parent;
		public IncomingHandler(WorkerService parent) {
			m_Parent = parent;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// msg.replyTo is the client's messenger; it stays in the list until the client
			// unregisters or until a send to it fails in sendClients.
			case 1: // register client
				Log.i(getClass().toString(), "++++++++++++++++register client");
				synchronized (m_Clients) {
					m_Clients.add(msg.replyTo);
				}
				break;
			case 2: // unregister client
				Log.i(getClass().toString(), "++++++++++++++++unregister client");
				synchronized (m_Clients) {
					m_Clients.remove(msg.replyTo);
				}
				break;
			case 0: // action
				{
					Bundle b = msg.getData();
					String sAction = b.getString("Action");
					Log.i(getClass().toString(), "*** action " + sAction);

					// startCycle passes the type string and the duration to BaseApp, using 60 when
					// the bundle has no "duration" key.
					if (sAction.equals("startCycle")) {
						String sType = b.getString("type");
						int nDuration = b.getInt("duration", 60);

						BaseApp.startFHEMBrightnessCycle(sType, nDuration);

						Log.i(getClass().toString(), "startFHEMBrightnessCycle(" + sType + ", " + nDuration + ")");
					}
					else
					if (sAction.equals("endCycle")) {
						boolean bWithOff = b.getBoolean("duration");
						BaseApp.stopFHEMBrightnessCycle(bWithOff);

						Log.i(getClass().toString(), "stopFHEMBrightnessCycle");
					}
				}
				break;
			default:
				break;
			}
		}
	}

	public WorkerService() {
		super();

        // Handler() attaches to the looper of the thread constructing the service, so incoming
        // messages are handled on that thread.
        m_Messenger = new Messenger(new IncomingHandler(this));
	}

	/**
	 * When binding to the service, we return an interface to our m_Messenger
	 * for sending messages to the service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
        Log.i(TAG, ">onBind()");

		// m_NotificationManager is non-null here because Android calls onCreate before any onBind.
		synchronized (m_NotificationManager) {
			m_ConnectionNotificationBuilder = new NotificationCompat.Builder(
					getApplicationContext(),
					BaseApp.NOTIFICATION_CHANNEL_ID)
					.setContentTitle(getString(R.string.app_name))
					.setContentText(getString(R.string.notification_text_waiting))
					.setSmallIcon(R.drawable.ic_launcher)
					.setAutoCancel(false)
					.setPriority(Notification.PRIORITY_LOW);

			m_ConnectionNotification = m_ConnectionNotificationBuilder.build();
			m_NotificationManager.notify(WorkerNotification, m_ConnectionNotification);
			// Starting in the foreground with the notification just posted ties that notification
			// to the service while clients are bound.
			startForeground(WorkerNotification, m_ConnectionNotification);
		}

		// The class's simple name identifies this caller to the FHEM manager; onUnbind passes the
		// same name when stopping it.
		BaseApp.startFHEMManager(getApplicationContext(), getClass().getSimpleName());


        Log.i(TAG, "<onBind()");
		return m_Messenger.getBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
        Log.i(TAG, ">onUnbind()");
		BaseApp.stopFHEMManager(getClass().getSimpleName());
		

		synchronized (m_NotificationManager) {
			stopForeground(true);
			m_NotificationManager.cancel(WorkerNotification);
		}

        Log.i(TAG, "<onUnbind()");
		return false;   // don't call onrebind
	}

	@Override
	public void onCreate() {
        Log.i(TAG, ">onCreate()");

		m_NotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        Log.i(TAG, "<onCreate()");
	}

	public static void sendClients(int nLevel, String sTag, String sText) {
		synchronized (m_Clients) {
			Log.i(TAG, ">sendClients(" + m_Clients.size() + ", " + sText + ")");
	
			// Iterates from the end so removing a failed client does not shift entries still to be
			// visited; e.g. with 3 clients and index 2 throwing RemoteException, indices 1 and 0
			// are still sent to.
			for (int i=m_Clients.size() - 1; i >= 0; i--) {
	
				try {
					// what 0 marks a log line for the client; the bundle carries "tag: text" and
					// the log level.
					Message msg = Message.obtain(null, 0); // log message
					msg.getData().putString("text", sTag + ": " + sText);
					msg.getData().putInt("loglevel", nLevel);
					m_Clients.get(i).send(msg);
				} catch (RemoteException e) {
					m_Clients.remove(i);
				}
			}
		}

        Log.i(TAG, "<sendClients(...)");
	}


	public static void setNotificationInfo(boolean bConnected, String sText)
	{
		Log.i(TAG, "setNotificationInfo(" + bConnected + ", " + sText + ")");
		// Before onCreate the manager is null and the call only logs.
		if (m_NotificationManager != null) {
			synchronized (m_NotificationManager) {
				// Connected shows the launcher icon, otherwise the system warning icon;
				// BigTextStyle lets long status text expand in the shade.
				m_ConnectionNotificationBuilder
						.setSmallIcon(bConnected ? R.drawable.ic_launcher : android.R.drawable.stat_sys_warning)
						.setContentText(sText)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(sText));
				m_ConnectionNotification = m_ConnectionNotificationBuilder.build();
				m_NotificationManager.notify(WorkerNotification, m_ConnectionNotification);
			}
		}            
	}
}
