/*
 * Parses a parameter string into the address, port or RIP ID, channel, device ID, server name,
 * credentials and login timeout of a path, and throws ExecutionException for missing or
 * conflicting values. The parsing constructor finds each key in the string, steps two characters
 * past the match and reads the value up to a terminator through getStringParam or getIntParam. A
 * second constructor sets only the address, device ID and server name. No setters exist, so the
 * values are only read through the getters, and getDisplayName builds a label from whichever
 * identifiers were set. Key names and messages come from stringTable, which xorString and xorChars
 * build at class load.
 */
package com.valtarex.vm;

import com.valtarex.lib.log.Log;
import com.valtarex.lib.exception.ExecutionException;
import com.valtarex.lib.process.Settings;

import java.text.MessageFormat;

/**
 * DS-Path parameters
 *
 */
public class DSPath
{
	private static final String CNAME = xorString(xorChars(""));
	static final String TRACE_CONTEXT = xorString(xorChars(""));
    /**
     * Settings instance chosen by a system property with a default name; getDisplayName reads its
     * format patterns and its fallback string.
     */
    static final Settings RES = Settings.getInstance(System.getProperties().getProperty(xorString(xorChars("")), xorString(xorChars(""))));
	/**
	 * Longest RIP ID accepted: 13 characters are kept, and 14 make the constructor throw.
	 */
	private static final int RIP_ID_EXPECTED_LENGTH = 13;
	
	private String m_szIPAddress = "";
	private int m_nPortNumber = 0;
	private String m_szRIPId = "";
	private int m_nChannel = 0;
	private String m_szDeviceID = "";
	private String m_szServerName = "";
	private String m_szUserName = "";
	private String m_szPassword = "";
	/**
	 * Default login timeout, which the constructor also restores when the timeout value cannot be
	 * parsed.
	 */
	private int m_nLoginTimeOut = 30;
	private int m_nTcpPortNumber = 0;

	public DSPath(String szParam) throws ExecutionException
	{
	    // look for the IP parameter
		int nPos = szParam.indexOf(stringTable[13]);
		// The IP key is mandatory, and its absence aborts construction.
		if(nPos<0)
			throw new ExecutionException(stringTable[11]);
		// The key counts only at the start of the string or right after a comma; otherwise the
		// address stays empty but parsing continues.
		if((nPos<=0) || (szParam.charAt(nPos-1)==','))
		{
			nPos += 2;
			m_szIPAddress = getStringParam(szParam.substring(nPos));
		}
				
		nPos = szParam.indexOf(stringTable[9]);
		if(nPos>=0)
		{
			nPos += 2;
			try
			{
				m_nPortNumber = getIntParam(szParam.substring(nPos));
				// With this option set, the port moves to the TCP port field and the port number
				// drops to 0, so the port/RIP ID conflict check below no longer applies to it.
				if(OptionsFile.getBoolean(stringTable[15], false))
				{
					m_nTcpPortNumber = m_nPortNumber;
					m_nPortNumber = 0;
				}
			}
			catch(NumberFormatException e)
			{
				throw new ExecutionException(stringTable[19]);
			}
		}

		// User name and password become mandatory only when the option at stringTable[4] is set;
		// otherwise they stay empty.
		nPos = szParam.indexOf(stringTable[5]);
		if(nPos>=0)
		{
		    nPos +=2 ;
		    m_szUserName = getStringParam(szParam.substring(nPos));
		}
		else if(OptionsFile.getBoolean(stringTable[4], false))
		    throw new ExecutionException(stringTable[18]);
		nPos = szParam.indexOf(stringTable[10]);
		
		if(nPos>=0)
		{
			nPos += 2;
			m_szPassword = getStringParam(szParam.substring(nPos));
		}
		else if(OptionsFile.getBoolean(stringTable[4], false))
            throw new ExecutionException(stringTable[7]);
		
		nPos = szParam.indexOf(stringTable[16]);
		if(nPos>=0)
		{
			nPos += 2;
			m_szRIPId = getStringParam(szParam.substring(nPos));
			if (m_szRIPId.length() > RIP_ID_EXPECTED_LENGTH)
				throw new ExecutionException(stringTable[17]);
		}
		
		// A port and a RIP ID cannot both be given.
		if ((m_nPortNumber != 0) && (m_szRIPId.length() > 0))
		    throw new ExecutionException(stringTable[20]);

		// At least one of port, RIP ID or TCP port must be present.
		if ((m_nPortNumber == 0) && (m_szRIPId.length() == 0) && (m_nTcpPortNumber == 0))
			throw new ExecutionException(stringTable[3]);

		nPos = szParam.indexOf(stringTable[12]);
		// As with the IP key, the channel and device ID keys count only at the start of the string
		// or after a comma, and a failed integer parse becomes an ExecutionException.
		if((nPos>=0) && ((nPos<=0) || (szParam.charAt(nPos-1)==',')))
		{
			nPos += 2;
			try
			{
				m_nChannel = getIntParam(szParam.substring(nPos));
			}
			catch(NumberFormatException e)
			{
				throw new ExecutionException(stringTable[21]);
			}
		}

		nPos = szParam.indexOf(stringTable[14]);
		if((nPos>=0) && ((nPos<=0) || (szParam.charAt(nPos-1)==',')))
		{
			nPos += 2;
			m_szDeviceID = getStringParam(szParam.substring(nPos));
		}
		
		nPos = szParam.indexOf(stringTable[6]);
		if(nPos>=0)
		{
			// The server name takes everything after the key, so later parameters become part of
			// it unless it is quoted. For a quoted value the opening quote is dropped and the text
			// is cut at the last quote, so "Main Srv",x gives Main Srv; with no closing quote the
			// rest of the string is kept.
			m_szServerName = szParam.substring(nPos+2);
			if((m_szServerName.length()>0) && (m_szServerName.charAt(0)=='"'))
			{
				m_szServerName = m_szServerName.substring(1);
				nPos = m_szServerName.lastIndexOf('"');
				if(nPos>=0)
					m_szServerName = m_szServerName.substring(0, nPos);
			}
		}

		nPos = szParam.indexOf(stringTable[8]);
		if(nPos>=0)
		{
			nPos += 2;
			String szTemp = getStringParam(szParam.substring(nPos));
			try
			{
				// Any parse failure, including an empty value, restores the default of 30.
				m_nLoginTimeOut = Integer.valueOf(szTemp);
			}
			catch(Exception e)
			{
				m_nLoginTimeOut = 30;
			}
		}
	}

	/**
	 * Constructs the object directly from the given address, device ID and server name
	 */
	public DSPath(String szIPAddress, String szDeviceID, String szServerName)
	{
		// Port, RIP ID, channel and credentials keep their defaults, so with an empty server name
		// getDisplayName falls back to the resource default.
		Log.trace(TRACE_CONTEXT, stringTable[1]+szIPAddress+stringTable[2]+szDeviceID+stringTable[0]+szServerName);
		m_szIPAddress = szIPAddress;
		m_szDeviceID = szDeviceID;
		m_szServerName = szServerName;
	}
	
	public final String getIPAddress()
	{
		return m_szIPAddress;
	}
	
	public final int getPortNumber()
	{
		return m_nPortNumber;
	}

	public final String getRIPId()
	{
		return m_szRIPId;
	}
	
	public final int getCascadeChannel()
	{
		return m_nChannel;
	}

	public final String getDeviceID()
	{
		return m_szDeviceID;
	}
	
	public final String getServerName()
	{
		// Returns the derived label rather than the raw field, so an empty server name is replaced
		// by the RIP ID or port fallback.
		return getDisplayName();
	}
	public final String getUserName(){
	    return m_szUserName;
	}
	public final String getPassword(){
	    return m_szPassword;
	}
	public final int getLoginTimeOut(){
	    return m_nLoginTimeOut;
	}
	public final int getTcpPortNumber(){
	    return m_nTcpPortNumber;
	}
	
	private String getStringParam(String szSource)
	{
		// find the terminal symbol
		int nPos1 = szSource.indexOf("");
		int nPos2;

		nPos2 = szSource.indexOf(" ");
		// The value ends at the earlier of the two terminator matches; when neither is found it
		// runs to the end of the source.
		if((nPos1>=0) && (nPos2>=0))
			nPos1 = nPos1>nPos2 ? nPos2 : nPos1;
		else if(nPos1>=0);
		else if(nPos2>=0)
			nPos1 = nPos2;
		else
			nPos1 = szSource.length();
		return szSource.substring(0, nPos1);
	}

	private int getIntParam(String szSource) throws NumberFormatException
	{
		// find the terminal symbol
		int nPos1 = szSource.indexOf("");
		int nPos2;

		nPos2 = szSource.indexOf(" ");
		if((nPos1>=0) && (nPos2>=0))
			nPos1 = nPos1>nPos2 ? nPos2 : nPos1;
		else if(nPos1>=0);
		else if(nPos2>=0)
			nPos1 = nPos2;
		else
			nPos1 = szSource.length();

		// Non-numeric text throws NumberFormatException, which the constructor turns into
		// ExecutionException.
		return new Integer(szSource.substring(0, nPos1)).intValue();
	}
	
	public String getDisplayName()
	{
		String szName = m_szServerName;

		// Fallback order is RIP ID, then port, then a resource default, and a positive channel is
		// added through a resource pattern. For example, RIP ID R7 with channel 0 gives R7, and
		// port 5 with channel 2 formats {5, 2} into the pattern.
		if(szName.length()==0)
		{
			// use RIP ID if it is available
			if(m_szRIPId.length()>0)
				if(m_nChannel>0)
				{
					Object[] oParams = {m_szRIPId, Integer.toString(m_nChannel)};
					szName = MessageFormat.format(RES.getString(stringTable[22]), oParams);
				}
				else
					szName = m_szRIPId;
			// just use port number
			else if(m_nPortNumber>0)
				if(m_nChannel>0)
				{
					Object[] oParams = {Integer.toString(m_nPortNumber), Integer.toString(m_nChannel)};
					szName = MessageFormat.format(RES.getString(stringTable[23]), oParams);
				}
				else
					szName = Integer.toString(m_nPortNumber);
			else
				szName = RES.getString(stringTable[24]);
		}
		return szName;
	}
	/**
	 * Searching name is constructed from all the relevant params
	 */
	@Override
	public String toString()
	{
		return m_szServerName+""+m_szIPAddress+""+m_szDeviceID+""+m_szRIPId+""+Integer.toString(m_nPortNumber)+""+Integer.toString(m_nChannel);
	}
	/**
	 * Checks if both paths have the same address, RIP ID, port number and channel
	 */
	public boolean areEqual(DSPath other)
	{
		// Device ID, server name, credentials, timeout and TCP port are ignored, and the address
		// and RIP ID compare case-insensitively.
		if((m_szIPAddress.equalsIgnoreCase(other.m_szIPAddress)) &&
				(m_szRIPId.equalsIgnoreCase(other.m_szRIPId)) &&
				(m_nPortNumber==other.m_nPortNumber) &&
				(m_nChannel==other.m_nChannel))
			return true;
		return false;
	}

	/**
	 * Static fields initialize in textual order, so static initializers above this array must not
	 * read it; instance code runs later and can.
	 */
	private static final String[] stringTable = {
		xorString(xorChars("")), // 0
		xorString(xorChars("")), // 1
		xorString(xorChars("")), // 2
		xorString(xorChars("")), // 3
		xorString(xorChars("")), // 4
		xorString(xorChars("")), // 5
		xorString(xorChars("")), // 6
		xorString(xorChars("")), // 7
		xorString(xorChars("")), // 8
		xorString(xorChars("")), // 9
		xorString(xorChars("")), // 10
		xorString(xorChars("")), // 11
		xorString(xorChars("")), // 12
		xorString(xorChars("")), // 13
		xorString(xorChars("")), // 14
		xorString(xorChars("")), // 15
		xorString(xorChars("")), // 16
		xorString(xorChars("")), // 17
		xorString(xorChars("")), // 18
		xorString(xorChars("")), // 19
		xorString(xorChars("")), // 20
		xorString(xorChars("")), // 21
		xorString(xorChars("")), // 22
		xorString(xorChars("")), // 23
		xorString(xorChars("")), // 24
		};

	// single-character strings get an extra mask; longer ones are returned unchanged
	private static char[] xorChars(String szSource)
	{
		char[] source = szSource.toCharArray();
		// Only a one-character input gets this extra mask, before xorString applies its own.
		if(source.length == 1)
			source[0] ^= 0x5c;
		return source;
	}

	private static String xorString(char[] szSource)
	{
		// Each character is XORed in place with a key chosen by its position modulo 5, so
		// positions 0 and 5 share a key; the array passed in is changed.
		for(int i=0;i < szSource.length;i++)
			switch(i%5)
			{
				case 0:  szSource[i] ^= 46; break;
				case 1:  szSource[i] ^= 106; break;
				case 2:  szSource[i] ^= 72; break;
				case 3:  szSource[i] ^= 13; break;
				default: szSource[i] ^= 92; break;
			}
		// Interning makes equal results share one String instance.
		return new String(szSource).intern();
	}
}
