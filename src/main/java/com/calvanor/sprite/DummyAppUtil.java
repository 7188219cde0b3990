package com.calvanor.sprite;

import java.util.Locale;

public class DummyAppUtil
{
	/**
	 * True when the app runs in Chinese, the language of the device.
	 */
	public static boolean IsChinese()
	{
		return Locale.getDefault().getLanguage().equals("zh");
	}

	/**
	 * The separator between a number and its unit word: none in Chinese, a space otherwise, as in
	 * "30 days".
	 */
	public static String GetWordSpace()
	{
		if (IsChinese())
			return "";
		return " ";
	}
}
