/*
 * Exercises the provisioning plug-in's start-up work inside a running platform by stopping and
 * restarting its bundle. The tests share the plug-in's preferences and the rcpinstall.properties
 * file under rcp.data, and each sets what it needs before a restart: the
 * runDeferredActionsOnStartup preference, the features.to.uninstall list and the osgi.clean line.
 * Deferred actions run on a thread named DeferredActionsProcessingThread, and restart joins it so
 * that assertions see the finished result.
 */
package com.ibm.rcp.provisioning.internal.requirements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceRegistration;

import com.ibm.rcp.provisioning.InsidePlatform;
import com.ibm.rcp.provisioning.ProvisioningRequest;
import com.ibm.rcp.provisioning.ProvisioningServiceFactory;
import com.ibm.rcp.provisioning.TestPlatform;
import com.ibm.rcp.provisioning.internal.core.PreferenceManager;
import com.ibm.rcp.provisioning.internal.core.ProvisioningUtils;

/**
 * What the plug-in does when it starts: the deferred actions and the clean flag.
 */
@RunWith(InsidePlatform.class)
public class RequirementsPluginTest {

	static final File DATA = new File(System.getProperty("rcp.data"));

	/**
	 * Launcher options file; a normal start is expected to remove a -Dosgi.clean=true line from
	 * it.
	 */
	static final File RCPINSTALL = new File(DATA, ".config/rcpinstall.properties");

	/**
	 * Preference holding the uninstall list: each entry ends with |, and an entry is either
	 * id,version,url or id_version, as the last test shows.
	 */
	static final String LIST = "features.to.uninstall";

	/** Starts the plug-in again and waits for its deferred actions */
	static void restart() throws Exception {
		Bundle plugin = Platform.getBundle("com.ibm.rcp.provisioning");
		plugin.stop();
		plugin.start();
		// Every live thread is scanned by name; if the plug-in started no such thread, the loop
		// simply returns.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("DeferredActionsProcessingThread"))
				t.join();
	}

	static String rcpinstall() throws Exception {
		return new String(Files.readAllBytes(RCPINSTALL.toPath()), StandardCharsets.ISO_8859_1);
	}

	static void process(String action, String id, String url) {
		ProvisioningRequest r = new ProvisioningRequest();
		r.setAction(action);
		r.setId(id);
		r.setVersion("1.0.0");
		r.setUrl(url);
		ProvisioningServiceFactory.getInstance().process(new ProvisioningRequest[] {r}, new NullProgressMonitor(), false);
	}

	/**
	 * A feature put on the uninstall list is removed from disk and from the list; its progress goes
	 * to the launcher's splash channel. The plug-in of a feature is removed only while some other
	 * feature is configured.
	 */
	@Test
	public void runsTheUninstallListAtTheNextStart() throws Exception {
		// The site sits next to the data directory, and demo.kept is installed first so that some
		// other feature stays configured when demo.a's plug-in is removed.
		File site = new File(DATA.getParentFile(), "site");
		TestPlatform.feature(site, "demo.a", "1.0.0");
		TestPlatform.feature(site, "demo.kept", "1.0.0");
		process("install", "demo.kept", TestPlatform.url(site));
		process("install", "demo.a", TestPlatform.url(site));
		process("uninstall", "demo.a", null);
		File feature = new File(DATA, "applications/eclipse/features/demo.a_1.0.0");
		// Uninstalling only queues demo.a: the feature folder is still on disk, and its entry
		// leads the list.
		assertTrue(feature.isDirectory() && PreferenceManager.getPreference(LIST).startsWith("demo.a,1.0.0,"));
		PreferenceManager.setPreference("runDeferredActionsOnStartup", true);
		TestPlatform.write(RCPINSTALL, "-Dosgi.clean=true\n");
		ByteArrayOutputStream splash = new ByteArrayOutputStream();
		// An OutputStream registered as a service through the framework bundle's context receives
		// the splash progress; it is unregistered even if the restart throws.
		ServiceRegistration channel = Platform.getBundle("org.eclipse.osgi").getBundleContext()
				.registerService(OutputStream.class.getName(), splash, null);
		try {
			restart();
		} finally {
			channel.unregister();
		}
		assertFalse(feature.exists() || new File(DATA, "applications/eclipse/plugins/demo.a.plugin_1.0.0.jar").exists());
		assertEquals("", PreferenceManager.getPreference(LIST));
		assertFalse(rcpinstall(), rcpinstall().contains("osgi.clean"));
		// Progress arrives as a maximum=100 line first and a value=0 line last.
		assertTrue(splash.toString(), splash.toString().startsWith("maximum=100\n") && splash.toString().endsWith("value=0\n"));
	}

	@Test
	public void leavesTheListAloneWithThePreferenceOff() throws Exception {
		PreferenceManager.removePreference("runDeferredActionsOnStartup");
		PreferenceManager.setPreference(LIST, "demo.b,1.0.0,file:/nowhere/|");
		restart();
		assertEquals("demo.b,1.0.0,file:/nowhere/|", PreferenceManager.getPreference(LIST));
	}

	@Test
	public void aProvisioningLaunchSkipsTheStartUpActions() throws Exception {
		PreferenceManager.setPreference("runDeferredActionsOnStartup", true);
		PreferenceManager.setPreference(LIST, "demo.c,1.0.0,file:/nowhere/|");
		TestPlatform.write(RCPINSTALL, "-Dosgi.clean=true\n");
		// With eclipse.application naming the provisioning application, start-up neither runs the
		// list nor clears osgi.clean; the property is removed afterwards so that later restarts
		// behave normally.
		System.setProperty("eclipse.application", "com.ibm.rcp.provisioning.ProvisioningApplication");
		try {
			restart();
		} finally {
			System.getProperties().remove("eclipse.application");
		}
		assertEquals("demo.c,1.0.0,file:/nowhere/|", PreferenceManager.getPreference(LIST));
		assertTrue(rcpinstall().contains("osgi.clean"));
	}

	@Test
	public void aFeatureIsOnTheUninstallListOnlyUnderItsWholeId() throws Exception {
		PreferenceManager.setPreference(LIST, "demo.d.nl,1.0.0,file:/nowhere/|demo.e_1.0.0|");
		// demo.d is not on the list although demo.d.nl is, because matching uses the whole id, not
		// a prefix.
		assertFalse(ProvisioningUtils.isFeatureInUninstallList("demo.d", "1.0.0"));
		assertTrue(ProvisioningUtils.isFeatureInUninstallList("demo.d.nl", "1.0.0"));
		assertTrue(ProvisioningUtils.isFeatureInUninstallList("demo.e", "1.0.0"));
	}
}
