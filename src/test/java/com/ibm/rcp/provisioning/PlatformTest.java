package com.ibm.rcp.provisioning;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The built platform starts with the plug-in active and its console commands registered.
 */
public class PlatformTest {

	@Test
	public void startsWithTheProvisioningCommands() throws Exception {
		TestPlatform platform = new TestPlatform();
		String out = platform.console("help", "prov ls");
		assertTrue(out, out.contains("---Provisioning Commands---"));
		assertTrue(out, out.contains("prov ls - Lists sites"));
		assertTrue(out, out.contains(TestPlatform.url(platform.home)));
	}
}
