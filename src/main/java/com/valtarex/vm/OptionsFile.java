package com.valtarex.vm;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Switches read from the options file that the start names (a properties file).
 */
public class OptionsFile
{
	private static final Properties OPTIONS = new Properties();

	public static void load(String szFileName) throws IOException
	{
		InputStream in = new FileInputStream(szFileName);
		try
		{
			OPTIONS.load(in);
		}
		finally
		{
			in.close();
		}
	}

	public static boolean getBoolean(String szKey, boolean bDefault)
	{
		String szValue = OPTIONS.getProperty(szKey);
		return szValue == null ? bDefault : Boolean.parseBoolean(szValue.trim());
	}
}
