/*
 * Typed read and write helpers over the SharedPreferences returned by SysUtils.getPreferences.
 * Apart from the float reader, each reader fetches the whole preference map and converts whatever
 * type is stored under the key. It returns the caller's default when the key is absent, the stored
 * type is not handled, or parsing throws. The int, long, float and string writers all store
 * strings, which the readers parse back; only the boolean writer stores a native boolean.
 */
package com.rallemex.wakelight_fhem.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.rallemex.wakelight_fhem.sys.SysUtils;

import java.util.Map;

public class Settings {

	
	/**
	 * Booleans become 1 or 0, Integers are returned as they are and Strings are parsed; a Long or
	 * Float object under the key falls through to nDefault.
	 */
	public static int getValue(Context context, String sName, int nDefault) {
		

		SharedPreferences Prefs = SysUtils.getPreferences(context);
		
		try{
			Object sValue = null;
			
			// getAll is used instead of getInt so that a value stored with another type is
			// converted rather than throwing ClassCastException.
			Map<String, ?> items = Prefs.getAll();
			sValue = items.get(sName);
			if (sValue != null) {
				if (sValue instanceof Boolean) {
					return ((Boolean)sValue).booleanValue() ? 1 : 0;
				}
				else if (sValue instanceof Integer) {
					return ((Integer)sValue).intValue();
				}
				else if (sValue instanceof String) {
					try {
						// A string that is not an integer is parsed as a float and rounded, e.g.
						// "2.6" gives 3; a string that is neither, such as "abc", makes
						// Float.valueOf throw and the outer catch returns nDefault.
						return Integer.valueOf(((String)sValue));
					} catch (NumberFormatException e) {
						// not an integer; parse as float and round
						return Math.round(Float.valueOf(((String)sValue)));
					}
					
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		return nDefault;
	}
	
	public static void setValue(Context context, String sName, int nValue) {
		
		SharedPreferences prefs = SysUtils.getPreferences(context);
		
		SharedPreferences.Editor editor = prefs.edit();
		// Stored as a string; the int reader gets it back through Integer.valueOf.
		editor.putString(sName, String.valueOf(nValue));
		editor.apply();
	}
	
	public static boolean getValue(Context context, String sName, boolean bDefault) {
		

		SharedPreferences Prefs = SysUtils.getPreferences(context);
		
		try {
			Object sValue = null;
			
			Map<String, ?> items = Prefs.getAll();
			sValue = items.get(sName);
			if (sValue != null) {
				if (sValue instanceof Boolean) {
					return ((Boolean)sValue).booleanValue();
				}
				else if (sValue instanceof Integer) {
					// Any nonzero Integer counts as true.
					return ((Integer)sValue).intValue() != 0;
				}
				else if (sValue instanceof String) {
					// Boolean.valueOf is true only for "true" in any letter case; every other
					// string, including "1", gives false.
					return Boolean.valueOf(((String)sValue));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bDefault;
	}
	
	public static void setValue(Context context, String sName, boolean bValue) {
		
		SharedPreferences prefs = SysUtils.getPreferences(context);
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(sName, bValue);
		editor.apply();
	}
	
	public static long getValue(Context context, String sName, long nDefault) {
	
		SharedPreferences Prefs = SysUtils.getPreferences(context);
		
		try{

			Object sValue = null;
			
			Map<String, ?> items = Prefs.getAll();
			sValue = items.get(sName);
			if (sValue != null) {
				if (sValue instanceof Boolean) {
					return ((Boolean)sValue).booleanValue() ? 1 : 0;
				}
				else if (sValue instanceof Integer) {
					return ((Integer)sValue).intValue();
				}
				else if (sValue instanceof String) {
					// Only Strings are parsed; a value stored with putLong is not matched and
					// gives nDefault, and a string such as "2.5" throws and also gives nDefault.
					return Long.valueOf(((String)sValue));
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
			
		return nDefault;
	}
	
	public static void setValue(Context context, String sName, long nValue) {
		
		SharedPreferences prefs = SysUtils.getPreferences(context);
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(sName, String.valueOf(nValue));
		editor.apply();
	}
	

	public static String getValue(Context context, String sName, String sDefault) {

		SharedPreferences Prefs = SysUtils.getPreferences(context);
		
		try {

			Object sValue = null;

			Map<String, ?> items = Prefs.getAll();

			sValue = items.get(sName);

			if (sValue != null) {
				// Boolean and Integer values are rendered with String.valueOf, e.g. true gives
				// "true"; Long and Float values give sDefault.
				if (sValue instanceof Boolean) {
					return String.valueOf(sValue);
				}
				else if (sValue instanceof Integer) {
					return String.valueOf(sValue);
				}
				else if (sValue instanceof String) {
					return (String)sValue;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return sDefault;
	}
	
	public static void setValue(Context context, String sName, String sValue) {
		
		SharedPreferences prefs = SysUtils.getPreferences(context);
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(sName, sValue);
		editor.apply();
	}

	public static float getValue(Context context, String sName, float fDefault) {

		// Reads the string form that setValue writes first; when the key is absent it falls back
		// to getFloat, which returns fDefault if nothing is stored.
		String sValue = SysUtils.getPreferences(context).getString(sName, null);

		if (sValue != null) {
			// floats are stored as strings by setValue
			return Float.valueOf(sValue);
		}

		return SysUtils.getPreferences(context).getFloat(sName, fDefault);
	}

	private static void setValue(Context context, String sName, float fValue) {

		SharedPreferences prefs = SysUtils.getPreferences(context);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(sName, String.valueOf(fValue));
		editor.apply();
	}

}
