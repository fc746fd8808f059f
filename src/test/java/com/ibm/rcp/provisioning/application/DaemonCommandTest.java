/*
 * Calls the command handler that the daemon creates from the plug-in, inside a platform started by
 * InsidePlatform. Each call passes the provisioning command and one operation, and each test
 * checks the files the call leaves. The inputs are written into the platform copy's folder, beside
 * home and data. The shutdown operation ends its JVM, so that test runs DaemonShutdown in a JVM of
 * its own and reads what that JVM printed and wrote.
 */
package com.ibm.rcp.provisioning.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Platform;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.ibm.rcp.core.daemon.RcpDCommand;
import com.ibm.rcp.provisioning.InsidePlatform;
import com.ibm.rcp.provisioning.TestPlatform;

/**
 * The daemon's provisioning command, handled by ProvisioningApplication in the running platform.
 */
@RunWith(InsidePlatform.class)
public class DaemonCommandTest {

	/**
	 * The first argument of every call; the operation and its values follow it.
	 */
	static final String COMMAND = "-com.ibm.rcp.provisioning#provisioningCommand";

	/**
	 * The runner sets rcp.home before this class is defined, so this is the fresh copy's install
	 * area.
	 */
	static final File HOME = new File(System.getProperty("rcp.home"));

	/** The daemon's part: it creates the command handler from the plug-in */
	static RcpDCommand handler() throws Exception {
		// The class is loaded through the plug-in's bundle, not the test's loader, and a new
		// handler is made on each call.
		return (RcpDCommand) Platform.getBundle("com.ibm.rcp.provisioning")
				.loadClass("com.ibm.rcp.provisioning.application.ProvisioningApplication").newInstance();
	}

	@Test
	public void provisionInstallsTheManifestsFeatures() throws Exception {
		File site = new File(HOME.getParentFile(), "site");
		// The site lives beside home, so only this copy sees it.
		TestPlatform.feature(site, "demo.a", "1.0.0");
		File m = new File(HOME.getParentFile(), "provision.xml");
		TestPlatform.write(m, TestPlatform.composite("<installfeature id=\"app\" version=\"1.0.0\"><requirements><feature id=\"demo.a\" version=\"1.0.0\" url=\""
				+ TestPlatform.url(site) + "\" action=\"install\"/></requirements></installfeature>"));
		// A provision operation with the manifest's URL, in the composite form. The feature ends
		// up unpacked as a folder in the data folder's features directory.
		handler().execute(new String[] {COMMAND, "-provisioningOperation", "provision", TestPlatform.url(m)}, 0, null);
		assertTrue(new File(System.getProperty("rcp.data"), "applications/eclipse/features/demo.a_1.0.0").isDirectory());
	}

	@Test
	public void mergeWritesTheTwoManifestsMergedIntoThePlatformManifest() throws Exception {
		File base = new File(HOME.getParentFile(), "base.xml");
		// The base manifest requires base.f. The upgrade, marked mergeaction="add", requires
		// app.f. The site URL is never read, since a merge installs nothing.
		TestPlatform.write(base, TestPlatform.composite("<installfeature id=\"base\" version=\"1.0.0\"><requirements>"
				+ "<feature id=\"base.f\" version=\"1.0.0\" url=\"file:/s/\"/></requirements></installfeature>"));
		File upgrade = new File(HOME.getParentFile(), "upgrade.xml");
		TestPlatform.write(upgrade, TestPlatform.composite("<installfeature id=\"app\" version=\"1.0.0\" mergeaction=\"add\"><requirements>"
				+ "<feature id=\"app.f\" version=\"1.0.0\" url=\"file:/s/\"/></requirements></installfeature>"));
		// The merged result goes to the platform manifest, home/rcp/install.xml, and holds both
		// features. The upgrade file is not rewritten with the base's feature.
		handler().execute(new String[] {COMMAND, "-mergeOperation", TestPlatform.url(base), TestPlatform.url(upgrade)}, 0, null);
		String xml = new String(Files.readAllBytes(new File(HOME, "rcp/install.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("<feature id=\"base.f\"") && xml.contains("<feature id=\"app.f\""));
		assertFalse(new String(Files.readAllBytes(upgrade.toPath()), StandardCharsets.UTF_8).contains("base.f"));
	}

	/** Runs DaemonShutdown in a JVM of its own, since the command ends the JVM */
	@Test
	public void shutdownWritesTheReturnCodeAndStopsThePlatform() throws Exception {
		// Output of the child JVM, which runs JUnitCore on DaemonShutdown with this JVM's class
		// path.
		File log = new File(HOME.getParentFile(), "shutdown.log");
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "org.junit.runner.JUnitCore", DaemonShutdown.class.getName())
				.redirectErrorStream(true).redirectOutput(log).start();
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		// The child prints its rcp.home first, since its platform copy is made inside that JVM.
		// "OK (1 test)" must be missing, because the JVM ends before JUnit can report.
		Matcher home = Pattern.compile("rcp.home=(.*)").matcher(out);
		assertTrue(out, home.find() && !out.contains("OK (1 test)"));
		Properties rc = new Properties();
		// The shutdown operation writes rc=1 into .shutdown_rc in the child's home, and the child
		// JVM still exits with 0.
		try (FileInputStream in = new FileInputStream(new File(home.group(1), ".shutdown_rc"))) {
			rc.load(in);
		}
		assertEquals("1", rc.getProperty("rc"));
		assertEquals(out, 0, p.exitValue());
	}
}
