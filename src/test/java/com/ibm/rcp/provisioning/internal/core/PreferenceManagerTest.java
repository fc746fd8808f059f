/*
 * Runs inside a started platform and reads back the defaults PreferenceManager registers: install
 * paths built from the rcp.data and rcp.home system properties, plus typed reads of a number key
 * and a boolean key.
 */
package com.ibm.rcp.provisioning.internal.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.ibm.rcp.provisioning.InsidePlatform;

/**
 * The defaults that the platform's preference service takes from PreferenceManager.
 */
@RunWith(InsidePlatform.class)
public class PreferenceManagerTest {

	@Test
	public void setsTheDefaultsTheJobsRead() {
		assertEquals(new File(System.getProperty("rcp.data"), "applications").getPath(), PreferenceManager.getPreference("user.app.install.dir"));
		assertEquals(new File(System.getProperty("rcp.home"), "shared").getPath(), PreferenceManager.getPreference("shared.app.install.dir"));
		// The fallbacks -1 and true differ from the expected values, so each assertion passes only
		// if a default is really set.
		assertEquals(0, PreferenceManager.getPreferenceInt("feature.history.size", -1));
		assertFalse(PreferenceManager.getPreferenceBoolean("runDeferredActionsOnStartup", true));
		assertEquals("never", PreferenceManager.getPreference("applyChangesNow"));
	}
}
