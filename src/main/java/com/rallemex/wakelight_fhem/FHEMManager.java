package com.rallemex.wakelight_fhem;

import android.content.Context;

import com.rallemex.wakelight_fhem.settings.Settings;
import com.rallemex.wakelight_fhem.sys.SysUtils;
import com.rallemex.wakelight_fhem.sys.UIUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the state of a light sequence to FHEM over telnet, as "set VarName Type State Progress" or
 * as a call of the Perl sub FctName. The callers run on the main thread, so the socket work runs on
 * one background thread of the manager's own, in the order called.
 */
public class FHEMManager
{
	private final Context m_Context;
	private final ExecutorService m_Worker = Executors.newSingleThreadExecutor();
	// used on the worker thread only
	private Socket m_Socket;
	private Writer m_Writer;
	/**
	 * Set when the Wi-Fi is another one or a connect or write failed; process then returns false.
	 */
	private volatile boolean m_bFailed = false;
	// the last progress sent, repeated by exit
	private double m_dProgress = 0;
	private final Runnable m_Disconnect = new Runnable()
	{
		@Override
		public void run()
		{
			disconnect();
		}
	};

	public FHEMManager(Context p_Context)
	{
		m_Context = p_Context.getApplicationContext();
	}

	public Context getContext()
	{
		return (m_Context);
	}

	/**
	 * Connects to prefFHEM.ConnURL:prefFHEM.ConnPort when the current Wi-Fi is prefFHEM.SSID, sends
	 * the password line if one is set, then the state "init".
	 */
	public void init(String p_sType)
	{
		m_bFailed = false;
		String sSSID = Settings.getValue(m_Context, "prefFHEM.SSID", "");
		if (!sSSID.equals(ConfigActivity.getWifiSSID(m_Context)))
		{
			fail("FHEM is only reached in the Wi-Fi " + sSSID);
			return;
		}
		final String sHost = Settings.getValue(m_Context, "prefFHEM.ConnURL", "192.168.1.200");
		final int nPort = Settings.getValue(m_Context, "prefFHEM.ConnPort", 7072);
		final String sPassword = Settings.getValue(m_Context, "prefFHEM.ConnPWD", "");
		m_Worker.execute(new Runnable()
		{
			@Override
			public void run()
			{
				disconnect();
				try
				{
					m_Socket = new Socket();
					m_Socket.connect(new InetSocketAddress(sHost, nPort), 5000);
					m_Writer = new OutputStreamWriter(m_Socket.getOutputStream(), StandardCharsets.UTF_8);
					// FHEM asks "Password: " and takes the first line as the answer.
					if (!sPassword.isEmpty())
					{
						m_Writer.write(sPassword + "\n");
					}
					WorkerService.setNotificationInfo(true, "Connected to FHEM at " + sHost + ":" + nPort);
				}
				catch (IOException e)
				{
					disconnect();
					fail("Connecting to FHEM at " + sHost + ":" + nPort + " failed: " + e.getLocalizedMessage());
				}
			}
		});
		send(p_sType, "init", 0);
	}

	/**
	 * Sends the state "progress" with the fraction held to 0..1. Returns false when there is no
	 * working connection.
	 */
	public boolean process(String p_sType, double p_dFractionFinished)
	{
		if (!m_bFailed)
		{
			send(p_sType, "progress", Math.max(0, Math.min(1, p_dFractionFinished)));
		}
		return (!m_bFailed);
	}

	/**
	 * Sends the state "exit", or "cancelled", with the last progress, then closes the connection.
	 */
	public void exit(String p_sType, boolean p_bCancelled)
	{
		if (!m_bFailed)
		{
			send(p_sType, p_bCancelled ? "cancelled" : "exit", m_dProgress);
		}
		m_Worker.execute(m_Disconnect);
	}

	/**
	 * The commands already queued still go out; then the connection is closed and the thread ends.
	 */
	public void close()
	{
		m_Worker.execute(m_Disconnect);
		m_Worker.shutdown();
	}

	private void send(String p_sType, String p_sState, double p_dProgress)
	{
		m_dProgress = p_dProgress;
		String sProgress = String.format(Locale.US, "%.3f", p_dProgress);
		final String sCommand;
		if (Settings.getValue(m_Context, "prefFHEM.Mode", ConfigActivity.FHEM_MODE_VAR) == ConfigActivity.FHEM_MODE_VAR)
		{
			sCommand = "set " + Settings.getValue(m_Context, "prefFHEM.VarName", "auto_PersonalSunrise")
					+ " " + p_sType + " " + p_sState + " " + sProgress;
		}
		else
		{
			sCommand = "{" + Settings.getValue(m_Context, "prefFHEM.FctName", "onPersonalSunriseProgress")
					+ "(\"" + p_sType + "\",\"" + p_sState + "\"," + sProgress + ")}";
		}
		m_Worker.execute(new Runnable()
		{
			@Override
			public void run()
			{
				if (m_Writer == null)
				{
					m_bFailed = true;
					return;
				}
				try
				{
					m_Writer.write(sCommand + "\n");
					m_Writer.flush();
					SysUtils.LogInfo(m_Context, FHEMManager.this, "sent " + sCommand);
				}
				catch (IOException e)
				{
					disconnect();
					fail("Sending to FHEM failed: " + e.getLocalizedMessage());
				}
			}
		});
	}

	/**
	 * Reports the failure to the user and the clients before process starts returning false.
	 */
	private void fail(String p_sText)
	{
		UIUtils.showErrorToast(m_Context, p_sText);
		WorkerService.setNotificationInfo(false, p_sText);
		m_bFailed = true;
	}

	/**
	 * Ends the output and reads what FHEM still sends (its prompt, its answers) until it closes its
	 * side, so that closing resets nothing that FHEM has not read yet.
	 */
	private void disconnect()
	{
		if (m_Socket != null)
		{
			try
			{
				m_Socket.shutdownOutput();
				m_Socket.setSoTimeout(2000);
				InputStream in = m_Socket.getInputStream();
				while (in.read() >= 0)
				{
				}
			}
			catch (IOException ignored)
			{
			}
			try
			{
				m_Socket.close();
			}
			catch (IOException ignored)
			{
			}
		}
		m_Socket = null;
		m_Writer = null;
	}
}
