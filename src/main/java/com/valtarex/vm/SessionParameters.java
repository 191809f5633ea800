package com.valtarex.vm;

/**
 * What the start passes on to the windows and the session.
 */
public class SessionParameters
{
	public String m_szTitle = "";
	public String m_szHost = "";
	public int m_nPort = 0;
}
