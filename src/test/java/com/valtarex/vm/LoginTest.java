/*
 * Runs VirtualMedia.login with a progress dialog against a FakeAppliance and checks that the login
 * returns false in three cases: the cancel button is clicked, the dialog is built for a timeout,
 * or the appliance is closed before the login. Each test gets a fresh appliance and session, and
 * the appliance is closed afterwards.
 */
package com.valtarex.vm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The login with the progress dialog, against an appliance that never answers.
 */
public class LoginTest
{
	FakeAppliance appliance;
	ApplianceSession session;

	@Before
	public void setUp() throws Exception
	{
		appliance = new FakeAppliance();
		session = new ApplianceSession(new DSPath("127.0.0.1", "", "mute"), "127.0.0.1", appliance.port(),
				new LocalDrives(null), null);
	}

	@After
	public void tearDown() throws Exception
	{
		appliance.close();
	}

	@Test(timeout = 10000)
	public void cancelEndsTheLogin() throws Exception
	{
		final JDialogProgress dialog = new JDialogProgress(null, "", false, 0);
		// The cancel button must already have a size before the login begins.
		assertTrue(dialog.jButtonCancel.getWidth() > 0);
		// The helper thread waits for the client to connect and then clicks Cancel; if accept
		// throws, it returns without clicking.
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					appliance.accept();
				}
				catch (Exception e)
				{
					return;
				}
				dialog.jButtonCancel.doClick();
			}
		}).start();
		assertFalse(VirtualMedia.login(session, dialog, 10));
		assertFalse(dialog.isShowing());
	}

	@Test(timeout = 10000)
	public void loginTimeOutEndsTheLogin() throws Exception
	{
		// Unlike the other tests, this dialog gets 1 as its last argument, and the login must end
		// without cancel being recorded.
		JDialogProgress dialog = new JDialogProgress(null, "", false, 1);
		assertFalse(VirtualMedia.login(session, dialog, 10));
		assertFalse(dialog.wasCancelHit());
	}

	@Test(timeout = 10000)
	public void refusedConnectionEndsTheLogin() throws Exception
	{
		// Closing first leaves nothing to accept the session's connection.
		appliance.close();
		assertFalse(VirtualMedia.login(session, new JDialogProgress(null, "", false, 0), 10));
	}
}
