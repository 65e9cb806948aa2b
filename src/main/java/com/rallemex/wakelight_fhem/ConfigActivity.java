/*
 * Settings screen for the FHEM connection: SSID, host, port, password, connection type, mode, and
 * the variable or Perl subroutine names. Each field is written to Settings on every edit. The
 * activity registers as a manager user between onStart and onStop. Its test button resets the
 * connection and opens a Test0to1Dialog, whose callbacks drive initFHEM, setFHEMProgress and
 * exitFHEM for the current type. Without a "Type" extra it runs standalone, and a spinner chooses
 * Sunrise or Sunset. Otherwise the up and back actions finish with RESULT_OK. On API 26 and newer
 * it also creates the app's notification channel.
 */
package com.rallemex.wakelight_fhem;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.rallemex.wakelight_fhem.settings.Settings;
import com.rallemex.wakelight_fhem.sys.UIUtils;

public class ConfigActivity
extends AppCompatActivity
implements Test0to1Dialog.OnTick, View.OnClickListener
{
	/**
	 * These values match the positions in the connection spinner and the value stored under
	 * prefFHEM.ConnType; setDefaultPort maps each to its port.
	 */
	public static final int FHEM_CONN_TELNET     = 0;
	public static final int FHEM_CONN_TELNET_SSL = 1;
	public static final int FHEM_CONN_HTTP       = 2;
	public static final int FHEM_CONN_HTTPS      = 3;

	/**
	 * Used as the child index of the flipMode ViewFlipper, the position of the mode spinner, and
	 * the value stored under prefFHEM.Mode.
	 */
	public static final int FHEM_MODE_VAR  = 0;
	public static final int FHEM_MODE_PERL = 1;

	private Context m_Context;
	/**
	 * Starts at -1 so that the first flipMode call always differs and shows the stored mode,
	 * sliding it in from the right.
	 */
	private int m_nMode = -1;
	private String m_sType;

	private boolean m_bStandalone = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		m_Context = this;

		setContentView(R.layout.configactivity);

   	m_sType = getIntent().getStringExtra("Type");
   	// With no "Type" extra, the type starts as Sunset until the test-mode spinner reports a
   	// selection.
   	m_bStandalone = (m_sType == null);
   	if (m_bStandalone)
   	{
   		m_sType = "Sunset";
			((Spinner) findViewById(R.id.spinnerTestMode)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					// Positions other than 0 and 1 leave the type unchanged.
					switch (position)
					{
						case 0: m_sType = "Sunrise";	break;
						case 1: m_sType = "Sunset";	break;
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
				}
			});
   		findViewById(R.id.tvCommonConfigHint).setVisibility(View.GONE);
    }
   	else
   	{
			// The up arrow is shown only when another screen launched this one, matching
			// onHomeAction, which acts only in that case.
			ActionBar bar = getSupportActionBar();
			if (bar != null)
			{
				bar.setDisplayHomeAsUpEnabled(true);
			}
			findViewById(R.id.tvTestModus).setVisibility(View.GONE);
			findViewById(R.id.spinnerTestMode).setVisibility(View.GONE);
   	}

		// When no SSID is stored, the current Wi-Fi network's SSID is filled in and stored.
		String sSSID = Settings.getValue(m_Context, "prefFHEM.SSID", "");
		if (sSSID.isEmpty())
		{
			sSSID = getWifiSSID(this);
			Settings.setValue(m_Context, "prefFHEM.SSID", sSSID);
		}
		((EditText) findViewById(R.id.editSSID)).setText(sSSID);
		((EditText) findViewById(R.id.editSSID)).addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				String sSSID = s.toString();
				// Clearing the field refills it with the current network's SSID. An empty lookup is
				// not set again, as that would call this watcher endlessly.
				if (sSSID.isEmpty())
				{
					sSSID = getWifiSSID(ConfigActivity.this);
					if (!sSSID.isEmpty())
					{
						((EditText) findViewById(R.id.editSSID)).setText(sSSID);
					}
				}
				// Stored even when the lookup found nothing, so the value becomes an empty string.
				Settings.setValue(m_Context, "prefFHEM.SSID", sSSID);
			}
		});

		((EditText) findViewById(R.id.editURL)).setText(Settings.getValue(m_Context, "prefFHEM.ConnURL", "192.168.1.200"));
		((EditText) findViewById(R.id.editURL)).addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				Settings.setValue(m_Context, "prefFHEM.ConnURL", s.toString());
			}
		});

		((EditText) findViewById(R.id.editPort)).setText(String.valueOf(Settings.getValue(m_Context, "prefFHEM.ConnPort", 7072)));
		((EditText) findViewById(R.id.editPort)).addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				try
				{
					// Non-numeric text, including an empty field, shows an error toast and keeps
					// the previously stored port.
					Settings.setValue(m_Context, "prefFHEM.ConnPort", Integer.parseInt(s.toString()));
				}
				catch (NumberFormatException e)
				{
			    UIUtils.showErrorToast(m_Context, e);
				}
			}
		});

		((EditText) findViewById(R.id.editPWD)).setText(Settings.getValue(m_Context, "prefFHEM.ConnPWD", ""));
		((EditText) findViewById(R.id.editPWD)).addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				Settings.setValue(m_Context, "prefFHEM.ConnPWD", s.toString());
			}
		});

		// Runs before the mode spinner is set, so m_nMode already holds the stored mode when it is
		// used as the selection below.
		flipMode(Settings.getValue(this, "prefFHEM.Mode", FHEM_MODE_VAR));

		findViewById(R.id.btnTest).setOnClickListener(this);

		
		
		((Spinner) findViewById(R.id.spinnerConn)).setSelection(Settings.getValue(m_Context, "prefFHEM.ConnType", FHEM_CONN_TELNET)); 
		((Spinner) findViewById(R.id.spinnerConn)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// The first layout reports the stored type; the stored port then stays.
				if (position == Settings.getValue(m_Context, "prefFHEM.ConnType", FHEM_CONN_TELNET))
				{
					return;
				}
				switch (position)
				{
					case FHEM_CONN_TELNET:
					{
						// Only telnet is ever written as the stored type.
						Settings.setValue(m_Context, "prefFHEM.ConnType", position);
					}
					break;

					// only telnet is supported, anything else reverts to the stored selection
					default:
					{
						UIUtils.showDialogOK(m_Context, R.string.err_title_error, R.string.external_fhem_wrn_unsupported, null);
						((Spinner) findViewById(R.id.spinnerConn)).setSelection(Settings.getValue(m_Context, "prefFHEM.ConnType", FHEM_CONN_TELNET)); 
					}
					break;
				}
				
				// Setting the port text fires the port watcher, which stores the new value.
				setDefaultPort();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		
		((Spinner) findViewById(R.id.spinnerMode)).setSelection(m_nMode); 
		((Spinner) findViewById(R.id.spinnerMode)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// When the position equals m_nMode, as with the selection made from the stored
				// mode, flipMode changes nothing.
				Settings.setValue(m_Context, "prefFHEM.Mode", position);
				flipMode(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		((EditText) findViewById(R.id.editVarName)).setText(Settings.getValue(this, "prefFHEM.VarName", "auto_PersonalSunrise"));
		((EditText) findViewById(R.id.editVarName)).addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				Settings.setValue(m_Context, "prefFHEM.VarName", s.toString());
			}
		});
		((EditText) findViewById(R.id.editFctName)).setText(Settings.getValue(this, "prefFHEM.FctName", "onPersonalSunriseProgress"));
		((EditText) findViewById(R.id.editFctName)).addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				Settings.setValue(m_Context, "prefFHEM.FctName", s.toString());
			}
		});
		((TextView) findViewById(R.id.tvVarNameDescr)).setText(getString(R.string.external_fhem_settings_VarName_Descr, getString(R.string.external_fhem_settings_Params_Descr)));
		((TextView) findViewById(R.id.tvFctNameDescr)).setText(getString(R.string.external_fhem_settings_PERLSubName_Descr, getString(R.string.external_fhem_settings_Params_Descr)));

		// The channel is created only on API 26 and newer and only when the fixed ID is absent. It
		// uses low importance with no sound, lights or vibration; any failure is printed and
		// ignored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			try
			{
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				if (mNotificationManager != null)
				{
					if (mNotificationManager.getNotificationChannel(BaseApp.NOTIFICATION_CHANNEL_ID) == null)
					{
						NotificationChannel mChannel = new NotificationChannel(BaseApp.NOTIFICATION_CHANNEL_ID, "temp", NotificationManager.IMPORTANCE_LOW);
						mChannel.setDescription("temp");
						mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
						mChannel.setSound(null, null);
						mChannel.enableLights(false);
						mChannel.enableVibration(false);
						mNotificationManager.createNotificationChannel(mChannel);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

				
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Registers under the class's simple name, so every instance of this activity shares one
		// key.
		BaseApp.startFHEMManager(this, this.getClass().getSimpleName());
	}
	
	@Override
	protected void onStop()
	{
		// Unregisters before super.onStop; if no other user remains, the manager is closed.
		BaseApp.stopFHEMManager(this.getClass().getSimpleName());
		super.onStop();
	}
	
	public void onHomeAction()
	{
		// In standalone mode the up action does nothing.
		if (!m_bStandalone)
		{
	    Intent intent = new Intent();
	    setResult(RESULT_OK, intent);
	    finish();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				onHomeAction();
		    return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed()
	{
		// The type is never null after onCreate, because standalone mode sets Sunset, so back
		// always finishes with RESULT_OK without calling super.
		if (m_sType != null)
		{
	    Intent intent = new Intent();
	    setResult(RESULT_OK, intent);
	    finish();
		}
	}
	
	/**
	 * Both telnet types map to 7072 and both HTTP types to 8083. Any other stored value leaves the
	 * port field unchanged.
	 */
	private void setDefaultPort()
	{
		switch (Settings.getValue(m_Context, "prefFHEM.ConnType", FHEM_CONN_TELNET)) 
		{ 
			case FHEM_CONN_TELNET:
			case FHEM_CONN_TELNET_SSL:
			{
				((EditText) findViewById(R.id.editPort)).setText("7072");
			}
			break;
			
			case FHEM_CONN_HTTP:
			case FHEM_CONN_HTTPS:
			{
				((EditText) findViewById(R.id.editPort)).setText("8083");
			}
			break;
		}
	}

	private void flipMode(int p_nMode)
	{
		ViewFlipper flipper = findViewById(R.id.flipMode);
		// A repeated mode is ignored. A higher index slides the new view in from the right, and a
		// lower one from the left.
		if (p_nMode != m_nMode)
		{
			if (flipper.isFlipping())
			{
				flipper.stopFlipping();
			}
			if (p_nMode > m_nMode)
			{
				flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.right_in));
				flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.right_out));
			}
			else
			{
				flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.left_in));
				flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.left_out));
			}
			m_nMode = p_nMode;
			flipper.setDisplayedChild(m_nMode);
		}
	}
	
	@Override
	public void onClick(View p_View)
	{
		switch (p_View.getId())
		{
			case R.id.btnTest:
			{
				// Because this activity registered in onStart, the user list is not empty, so the
				// reset builds a new manager before the test starts.
				BaseApp.resetFHEMConn(m_Context);

				// The dialog reports back through the three Test0to1Dialog callbacks below.
				new Test0to1Dialog(this, R.string.str_colorcurvetesttest_playerdlg_title, 30000, 500, this);
			}
			break;
		}
	}

	@Override
	public void onTest0to1DialogInit()
	{
		try
        {
        	// Initialises FHEM for the type selected when the dialog starts; exceptions are
        	// printed and ignored.
        	BaseApp.initFHEM(m_sType);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
   }

	@Override
	public boolean onTest0to1DialogTick(double p_dFractionFinished)
	{
    	try
        {
            // Passes the manager's result back to the dialog; on an exception the dialog receives
            // false.
            return(BaseApp.setFHEMProgress(m_sType, p_dFractionFinished));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return (false);
        }
	}

	@Override
	public void onTest0to1DialogExit(boolean p_bCancelled)
	{
		try
        {
        	// Passes on the dialog's cancel flag so that the manager can tell an aborted test from
        	// a finished one.
        	BaseApp.exitFHEM(m_sType, p_bCancelled);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
	}

	/**
	 * Returns an empty string when the Wi-Fi service or connection info is unavailable, or when
	 * any exception occurs.
	 */
	public static String getWifiSSID(Context context)
	{
		final String defaultValue = "";
		try
		{
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifiManager == null)
			{
				return (defaultValue);
			}

			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo == null)
			{
				return (defaultValue);
			}

			String sSSID = wifiInfo.getSSID();
			// Strips surrounding quotes, so "\"Home\"" becomes Home; an SSID without quotes is
			// returned unchanged.
			if ((sSSID.startsWith("\"")) && (sSSID.endsWith("\"")))
			{
				return (sSSID.substring(1, sSSID.length() - 1));
			}
			return (sSSID);
		}
		catch (Exception e)
		{
	    return (defaultValue);
		}
	}		
}
