/*
 * Thin wrappers around android.util.Log that forward a message only when LOG is true.
 */
package com.pelretro.common.util;

import android.util.Log;

public class MLog
{
	/**
	 * Because this is false, every method in this class does nothing.
	 */
	static final boolean LOG = false;

	public static void i(String tag, String string)
	{
		if (LOG)
		{
			Log.i(tag,string);
		}
	}

	public static void d(String tag, String string)
	{
		if (LOG)
		{
			Log.d(tag,string);
		}
	}

	public static void e(String tag, String string)
	{
		if (LOG)
		{
			Log.e(tag,string);
		}
	}

	public static void w(String tag, String string)
	{
		if (LOG)
		{
			Log.w(tag,string);
		}
	}

	public static void e(String tag, String string, Throwable tr)
	{
		if (LOG)
		{
			Log.e(tag,string, tr);
		}
	}

	public static void v(String tag, String string)
	{
		if (LOG)
		{
			Log.v(tag,string);
		}
	}
}
