/*
 * Tests DSPath built from an address, a second string and a server name. It checks its getters, a
 * login timeout of 30, areEqual comparing the IP address alone, and an empty server name giving an
 * empty display name.
 */
package com.valtarex.vm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DSPathTest
{
	@Test
	public void pathNamesItsServerAndComparesByAddress()
	{
		DSPath path = new DSPath("10.0.0.1", "dev", "rack-4");
		assertEquals("rack-4", path.getServerName());
		assertEquals("10.0.0.1", path.getIPAddress());
		assertEquals(30, path.getLoginTimeOut());
		// Only the address matches here; the other two strings differ and are ignored.
		assertTrue(path.areEqual(new DSPath("10.0.0.1", "other", "other")));
		assertFalse(path.areEqual(new DSPath("10.0.0.2", "dev", "rack-4")));
		assertEquals("", new DSPath("10.0.0.1", "dev", "").getDisplayName());
	}
}
