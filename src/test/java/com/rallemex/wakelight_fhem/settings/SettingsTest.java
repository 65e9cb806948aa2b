/*
 * Checks that Settings stores values as text and converts them on read, by the type of the
 * default.
 */
package com.rallemex.wakelight_fhem.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.rallemex.wakelight_fhem.sys.SysUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	private final Context m_Context = RuntimeEnvironment.getApplication();

	@Test
	public void storedValuesReadBackWithTheirConversions()
	{
		// An int is stored in the preferences as the string 42 and reads back as any numeric type
		// or as text.
		Settings.setValue(m_Context, "int", 42);
		assertEquals("42", SysUtils.getPreferences(m_Context).getString("int", null));
		assertEquals(42, Settings.getValue(m_Context, "int", 0));
		assertEquals(42L, Settings.getValue(m_Context, "int", 0L));
		assertEquals("42", Settings.getValue(m_Context, "int", ""));
		assertEquals(42f, Settings.getValue(m_Context, "int", 0f), 0);

		// Text 2.6 read as int rounds to 3, while 1.5 read as long falls back to the default 7.
		Settings.setValue(m_Context, "text", "2.6");
		assertEquals(3, Settings.getValue(m_Context, "text", 0));
		Settings.setValue(m_Context, "text", "1.5");
		assertEquals(7L, Settings.getValue(m_Context, "text", 7L));
		// The text 1 reads as false, and TRUE reads as true.
		Settings.setValue(m_Context, "text", "1");
		assertFalse(Settings.getValue(m_Context, "text", true));
		Settings.setValue(m_Context, "text", "TRUE");
		assertTrue(Settings.getValue(m_Context, "text", false));

		// A stored boolean reads as 1 for int and as true for text.
		Settings.setValue(m_Context, "bool", true);
		assertEquals(1, Settings.getValue(m_Context, "bool", 0));
		assertEquals("true", Settings.getValue(m_Context, "bool", ""));

		assertEquals(5, Settings.getValue(m_Context, "missing", 5));
		assertEquals("x", Settings.getValue(m_Context, "missing", "x"));
	}
}
