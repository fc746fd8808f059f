/*
 * Starts a fresh test platform over a prepared preference file and a shutdown return-code file,
 * then checks which preference keys survive start-up and that the return-code file has been
 * deleted.
 */
package com.ibm.rcp.provisioning.internal.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Test;

import com.ibm.rcp.provisioning.TestPlatform;

/**
 * What PreferenceManager clears when the platform starts.
 */
public class PreferenceManagerStartTest {

	@Test
	public void clearsDeprecatedKeysPendingActionsAndTheShutdownReturnCode() throws Exception {
		TestPlatform platform = new TestPlatform();
		File prefs = new File(platform.data, TestPlatform.PREFS);
		TestPlatform.write(prefs, "eclipse.preferences.version=1\nprovisioning.ui.present=true\ncom.ibm.rcp.provisioning.mode=2\n"
				+ "pendingActions=true\nsuppressPatchErrors=true\n");
		File rc = new File(platform.home, ".shutdown_rc");
		TestPlatform.write(rc, "rc=1\n");
		// prov lu reads a preference, so the initializer has run before the platform closes
		platform.console("prov lu");
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(prefs)) {
			p.load(in);
		}
		// The version key is dropped so the comparison covers only the provisioning keys: of the
		// four written, only suppressPatchErrors should remain.
		p.remove("eclipse.preferences.version");
		assertEquals("{suppressPatchErrors=true}", p.toString());
		assertFalse(rc.exists());
	}
}
