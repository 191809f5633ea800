/*
 * Shows a Swing dialog with a status message, a running count of elapsed seconds and a Cancel
 * button, and can flag a login timeout. The constructor builds the layout through jbInit, then
 * starts a background thread that updates the elapsed label once per second until the volatile
 * close flag is set. That flag is set either by a caller through setCloseFlag or by the thread
 * itself once a nonzero timeout is reached, which also records the timeout. Callers poll
 * wasCancelHit and isLoginTimeOut, then call setCloseFlag and terminate. Displayed text comes from
 * the shared Settings instance, looked up with keys decoded at class load by xorToChars and
 * xorToString.
 */
package com.valtarex.vm;

import com.valtarex.lib.dialog.EscapeDialog;
import com.valtarex.lib.process.Settings;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class JDialogProgress extends EscapeDialog
{
	/**
	 * The property name and the default value are both decoded through xorToChars and then
	 * xorToString before the Settings lookup.
	 */
	final static Settings RES = Settings.getInstance(java.lang.System.getProperties().getProperty(xorToString(xorToChars("")), xorToString(xorToChars(""))));

    JPanel   panel1 = new JPanel();
    JLabel   jLabelStatus = new JLabel();
    JLabel   jLabelElapsedTimeDesc = new JLabel();
    JLabel   jLabelElapsedTime = new JLabel();
    JButton  jButtonCancel = new JButton();

    /**
     * Set by the Cancel button or by the window's close box, and read through wasCancelHit.
     */
    boolean  m_bCancelHit = false;
    /**
     * Volatile because the timer thread reads it while a caller's thread may write it through
     * setCloseFlag.
     */
    volatile boolean  m_bCloseDlg = false;
    JPanel jPanel1 = new JPanel();
    JPanel panelControls = new JPanel();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    Component componentFill;
    
    /**
     * Counted in timer ticks of one second; zero turns the timeout off.
     */
    private int m_nLoginTimeout = 0;     // time out value
    private boolean m_bTimeOut = false;  // set when time has expired

    /**Construct the dialog*/
    public JDialogProgress(Frame parent, String title, boolean modal, int nLoginTimeout)
    {
        super(parent, title, modal);
        
        m_nLoginTimeout = nLoginTimeout;
        
        // The close box therefore only records a cancel, and the dialog stays up until terminate
        // is called.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                m_bCancelHit = true;
            }
        });

        try
        {
            jbInit();
            jLabelStatus.setText(RES.getString(strings[6]));
            pack();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        // Timer thread: it exits only after it sees the close flag at the top of the loop.
        new Thread(new Runnable()
        {
            int m_nElapsed = 0;
            // Decoded once per dialog with unscramble, whose key cycle differs from the one in
            // xorToString.
            private final String resourceKey = unscramble("".toCharArray());

            // Decodes the resource key with its own XOR sequence
            private String unscramble(char[] achar)
            {
                for (int i = 0; i < achar.length; i++)
                {
                    int key;
                    // The key repeats with period five over the character index, so index 7 uses 7
                    // % 5 = 2, giving key 15.
                    switch (i % 5)
                    {
                        case 0:
                            key = 124;
                            break;
                        case 1:
                            key = 113;
                            break;
                        case 2:
                            key = 15;
                            break;
                        case 3:
                            key = 20;
                            break;
                        default:
                            key = 12;
                            break;
                    }
                    achar[i] = (char) (achar[i] ^ key);
                }
                return new String(achar).intern();
            }

            public void run()
            {
                while (true)
                {
                    if (m_bCloseDlg)
                    {
                        break;
                    }

                    // Post-increment shows the count before adding one. With a timeout of 3, the
                    // label shows 0, 1 and 2, the counter reaches 3 on the third tick and the
                    // timeout is flagged. The loop then ends after one more sleep.
                    jLabelElapsedTime.setText((m_nElapsed++) + " " + RES.getString(resourceKey));

                    if ((m_nLoginTimeout != 0) && (m_nElapsed >= m_nLoginTimeout))
                    {
                        setCloseFlag();
                        m_bTimeOut = true;
                    }

                    try
                    {
                        // An interrupt only shortens this wait.
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        // interruptions are ignored; only the close flag ends the loop
                    }
                }

            }

        }).start();
    }

    //Construct the dialog
    public JDialogProgress()
    {
        // No owner frame, empty title, modeless, and no timeout.
        this(null, "", false, 0);
    }

    //Component initialization
    private void jbInit()
        throws Exception
    {
        // This strut, with the ipadx of 250 and ipady of 25 given to it below, sets the minimum
        // size of grid row 2.
        componentFill = Box.createHorizontalStrut(8);
        jLabelElapsedTime.setText(strings[5] + RES.getString(strings[0]));
        panelControls.setLayout(gridBagLayout1);
        jButtonCancel.setText(RES.getString(strings[2]));
        jButtonCancel.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                m_bCancelHit = true;
            }
        });
        
        this.setResizable(false);
        // Row 0 holds the status spanning both columns. Row 1 pairs a right-aligned description
        // with a left-aligned value, row 2 is filler and row 3 holds Cancel.
        panelControls.add(jLabelStatus, new GridBagConstraints(0, 0, 2, 1, .5, 0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(12, 12, 0, 11), 0, 0));
        panelControls.add(jLabelElapsedTimeDesc, new GridBagConstraints(0, 1, 1, 1, .5, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(12, 12, 0, 11), 0, 0));
        panelControls.add(jLabelElapsedTime, new GridBagConstraints(1, 1, 1, 1, .5, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12, 0, 0, 11), 0, 0));
        panelControls.add(jButtonCancel, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(12, 12, 11, 11), 0, 0));

        panelControls.add(componentFill, new GridBagConstraints(0, 2, 2, 1, .5, .5, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 250, 25));
        // No constraint is passed when the decoded entry is empty.
        getContentPane().add(panelControls, strings[4].isEmpty() ? null : strings[4]);
        this.setTitle(RES.getString(strings[1]));
        jLabelElapsedTimeDesc.setText(RES.getString(strings[3]));
    }


    /**
     * True only after the timer thread has reached m_nLoginTimeout.
     */
    public boolean isLoginTimeOut()
    {
        return m_bTimeOut;
    }

    public boolean wasCancelHit()
    {
        return m_bCancelHit;
    }

    /**
     * The timer stops within about one second, but the dialog stays visible.
     */
    public void setCloseFlag()
    {
        m_bCloseDlg = true;
    }

    /**
     * Reruns jbInit on the existing components before setting the text and repacking.
     */
    public void setStatus(String status)
    {
        try
        {
            jbInit();
            jLabelStatus.setText(status);
            pack();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The timer thread keeps running until setCloseFlag is called.
     */
    public void terminate()
    {
        setVisible(false);
        dispose();
    }





    /**
     * Decoded once during class initialisation, before any constructor reads it.
     */
    private final static String[] strings = new String[] {
			xorToString(xorToChars("")),
			xorToString(xorToChars("")),
			xorToString(xorToChars("")),
			xorToString(xorToChars("")),
			xorToString(xorToChars("")),
			xorToString(xorToChars("")),
			xorToString(xorToChars("")),
		};

	// Single-character strings get an extra XOR before decoding
	private static char[] xorToChars(String str)
    {
		char[] achar = str.toCharArray();
		if (achar.length == 1)
			achar[0] ^= 0x60;
		return achar;
	}
	/**
	 * Each character is XORed in place, so the caller's array is changed. Index 7 uses 7 % 5 = 2,
	 * giving key 39.
	 */
	private static String xorToString(char[] achar)
    {
		for (int i = 0; i < achar.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 115;
					break;
				case 1:
					key = 37;
					break;
				case 2:
					key = 39;
					break;
				case 3:
					key = 32;
					break;
				default:
					key = 96;
					break;
			}
			achar[i] = (char) (achar[i] ^ key);
		}
		return(new String(achar)).intern();
	}


}
