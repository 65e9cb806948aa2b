package com.rallemex.wakelight_fhem;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import com.rallemex.wakelight_fhem.settings.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs stubs/FhemServer.java on a free port of 127.0.0.1, as the README starts it, and hands on
 * the lines that it prints. Also joins the phone to a Wi-Fi and points the settings at the server.
 */
public class FhemStandIn implements AutoCloseable
{
	public static final String SSID = "HomeNet";

	private final Process m_Process;
	private final BlockingQueue<String> m_Lines = new LinkedBlockingQueue<>();
	public final int m_nPort;

	public FhemStandIn(String... p_Password) throws Exception
	{
		List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/FhemServer.java", "0"));
		command.addAll(Arrays.asList(p_Password));
		m_Process = new ProcessBuilder(command).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(m_Process.getInputStream())))
			{
				for (String line; (line = in.readLine()) != null; )
				{
					m_Lines.add(line);
				}
			}
			catch (IOException ignored)
			{
			}
		});
		reader.setDaemon(true);
		reader.start();
		String started = await("FHEM stand-in listening on 127.0.0.1:");
		m_nPort = Integer.parseInt(started.substring(started.lastIndexOf(':') + 1));
	}

	/** Returns the next printed line that starts with the prefix, skipping the lines before it. */
	public String await(String p_sPrefix) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 30000;
		for (String line; (line = m_Lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; )
		{
			if (line.startsWith(p_sPrefix))
			{
				return (line);
			}
		}
		fail("the FHEM stand-in printed no line starting with: " + p_sPrefix);
		return (null);
	}

	/** Joins the Wi-Fi SSID and stores the settings that lead to this server or port. */
	public FhemStandIn pointSettingsHere(String p_sPassword)
	{
		pointSettingsAt(m_nPort, p_sPassword);
		return (this);
	}

	public static void pointSettingsAt(int p_nPort, String p_sPassword)
	{
		joinWifi(SSID);
		Context context = RuntimeEnvironment.getApplication();
		Settings.setValue(context, "prefFHEM.SSID", SSID);
		Settings.setValue(context, "prefFHEM.ConnURL", "127.0.0.1");
		Settings.setValue(context, "prefFHEM.ConnPort", p_nPort);
		Settings.setValue(context, "prefFHEM.ConnPWD", p_sPassword);
	}

	public static void joinWifi(String p_sSSID)
	{
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(p_sSSID);
		shadowOf(wifi).setConnectionInfo(info);
	}

	/** The text of the toast shown last, once the main looper has shown what was posted. */
	public static String latestToast()
	{
		shadowOf(Looper.getMainLooper()).idle();
		return (((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
	}

	/** A port of 127.0.0.1 where nothing listens. */
	public static int closedPort() throws IOException
	{
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			return (socket.getLocalPort());
		}
	}

	@Override
	public void close()
	{
		m_Process.destroy();
	}
}
