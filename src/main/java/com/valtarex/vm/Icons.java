package com.valtarex.vm;

import java.awt.Container;
import java.awt.MediaTracker;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class Icons
{
	private final static ResourceBundle RES = ResourceBundle.getBundle(xorString(xorChars("")));
	
	private static ImageIcon[] m_aIcons = new ImageIcon[10];
	private static boolean m_bIconsLoaded = false;
	
	public static final int ICON_FLOPPY = 0;
	public static final int ICON_CDDRIVE = 1;
	public static final int ICON_REMOVABLEDISK = 2;
	public static final int ICON_ISOMEDIA = 3;
	public static final int ICON_VM = 4;
	public static final int ICON_CLEAR = 5;
	public static final int ICON_LOCK = 6;
	public static final int SELECTED = 7;
	public static final int UNSELECTED = 8;
	public static final int WARNING = 9;

	private static final String[] resourceNames = {		
	    xorString(xorChars("")),
	    xorString(xorChars("")),
	    xorString(xorChars("")),
	    xorString(xorChars("")),
	    xorString(xorChars("")),
	    xorString(xorChars("")),
	    xorString(xorChars(""))};

	private static void loadIcons()
	{
		m_aIcons[ICON_FLOPPY] = new ImageIcon(Icons.class.getResource(resourceNames[4]));
		m_aIcons[ICON_CDDRIVE] = new ImageIcon(Icons.class.getResource(resourceNames[3]));
		m_aIcons[ICON_REMOVABLEDISK] = new ImageIcon(Icons.class.getResource(resourceNames[2]));
		m_aIcons[ICON_ISOMEDIA] = new ImageIcon(Icons.class.getResource(resourceNames[6]));
		m_aIcons[ICON_VM] = new ImageIcon(Icons.class.getResource(resourceNames[1]));
		
		m_aIcons[ICON_CLEAR] = new ImageIcon(Icons.class.getResource(resourceNames[5]));
		m_aIcons[ICON_LOCK] = new ImageIcon(Icons.class.getResource(resourceNames[0]));
		m_aIcons[SELECTED] = new ImageIcon(Icons.class.getResource("selected.png"));
		m_aIcons[UNSELECTED] = new ImageIcon(Icons.class.getResource("unselected.png"));
		m_aIcons[WARNING] = new ImageIcon(Icons.class.getResource("warning.png"));

		MediaTracker mediaTracker = new MediaTracker(new Container());
		for(int i=0;i < m_aIcons.length;i++)
		{
			mediaTracker.addImage(m_aIcons[i].getImage(), i);
		}
		for(int i=0;i < m_aIcons.length;i++)
		{
			try
			{
				mediaTracker.waitForID(i);
			}
			catch(InterruptedException e)
			{}
		}

		m_bIconsLoaded = true;
	}

	/**
	 * Gets the icon referenced by the specified index
	 * @param nIconID Icon ID referencing the icon to retrieve
	 * @return the icon at the specified index
	 */
	public final static Icon getIcon(int nIconID)
	{
		if(!m_bIconsLoaded)
			loadIcons();
		return m_aIcons[nIconID];
	}
	
	/**
	 * Gets the icon referenced by the specified index
	 * @param nIconID Icon ID referencing the icon to retrieve
	 * @return the icon at the specified index
	 */
	public final static ImageIcon getImageIcon(int nIconID)
	{
		if(!m_bIconsLoaded)
			loadIcons();
		return m_aIcons[nIconID];
	}
	
	/**
	 * Gets the number of icons defined within this class
	 * @return Number of defined icons
	 */
	public final static int getIconCount()
	{
		return m_aIcons.length;
	}

	// single-character strings get an extra mask; longer ones are returned unchanged
	private static char[] xorChars(String szSource)
	{
		char[] source = szSource.toCharArray();
		if(source.length == 1)
			source[0] ^= 0x65;
		return source;
	}

	private static String xorString(char[] szSource)
	{
		for(int i=0;i < szSource.length;i++)
			switch(i%5)
			{
				case 0:  szSource[i] ^= 112; break;
				case 1:  szSource[i] ^= 123; break;
				case 2:  szSource[i] ^= 40; break;
				case 3:  szSource[i] ^= 73; break;
				default: szSource[i] ^= 101; break;
			}
		return new String(szSource).intern();
	}
}
