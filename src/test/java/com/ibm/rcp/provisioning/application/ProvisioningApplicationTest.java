/*
 * Starts the headless provisioning application in a JVM of its own, through
 * TestPlatform.application, and judges each run by the rc value in home/.provisioning_rc, the
 * configuration area's platform.xml, the feature folders under data and the properties files.
 * JUnit makes a new instance for each test, so every test gets its own platform copy and a site
 * with a.feature, b.feature and c.feature at 1.0.0. Manifests come from the helpers at the end:
 * requirements lists install requests from that site, manifest wraps them in install, and
 * composite wraps them in the form the update merges.
 */
package com.ibm.rcp.provisioning.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.rcp.provisioning.TestPlatform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * The headless provisioning application, started as the launcher starts it, one operation a test;
 * then the manifest it chooses and its return codes.
 */
public class ProvisioningApplicationTest {

	private final TestPlatform platform;
	private final File site;

	/**
	 * Runs before each test, so no test sees features or files another test provisioned.
	 */
	public ProvisioningApplicationTest() throws Exception {
		platform = new TestPlatform();
		site = new File(platform.dir, "site");
		for (String id : new String[] {"a", "b", "c"})
			TestPlatform.feature(site, id + ".feature", "1.0.0");
	}

	@Test
	public void installProvisionsThePlatformManifest() throws Exception {
		// A run with no operation provisions the platform manifest in home/rcp/install.xml.
		manifest(new File(platform.home, "rcp/install.xml"), "a", "b");
		// The property reaches the child JVM as a -D option, placed before -jar.
		String out = run(Arrays.asList("-DprovUpdateSiteListOverride=not-a-url"));
		// the override that is not a URL is logged and dropped; the run goes on
		assertTrue(out, out.contains("MalformedURLException: no protocol: not-a-url"));
		assertEquals(out, "0", rc());
		// Besides the two requested features, the anchor user feature is installed too. Each
		// feature is unpacked as a folder and listed in platform.xml by a features/ URL.
		for (String f : new String[] {"a.feature_1.0.0", "b.feature_1.0.0", "com.ibm.rcp.site.anchor.user.feature_6.1.1"}) {
			assertTrue(f, new File(platform.data, "applications/eclipse/features/" + f).isDirectory());
			assertTrue(platformXml(), platformXml().contains("url=\"features/" + f + "/\""));
		}
		// The manifest version is recorded in rcpinstall.properties in the configuration area.
		assertEquals("1.0.0", properties(new File(platform.data, ".config/rcpinstall.properties")).getProperty("provisioning.manifest.version"));
		// status lines "time;count;total;total time;average time;icon;message;", the last one the result
		String[] log = read(new File(platform.data, "status.log")).split("\n");
		// The status log has more than three lines, and the icon field of the last one, index 5,
		// is "0".
		assertTrue(Arrays.toString(log), log.length > 3);
		assertEquals(log[log.length - 1], "0", log[log.length - 1].split(";")[5]);
	}

	@Test
	public void theNewInstallMethodCopiesAPluginArchiveIntoANewSite() throws Exception {
		manifest(new File(platform.home, "rcp/install.xml"), "a");
		// With this method the feature's plug-in, marked unpack="false" by TestPlatform.feature,
		// is copied as the jar itself.
		String out = run(Arrays.asList("-DprovInstallMethod=new"));
		assertEquals(out, "0", rc());
		assertTrue(new File(platform.data, "applications/eclipse/plugins/a.feature.plugin_1.0.0.jar").isFile());
		assertTrue(platformXml(), platformXml().contains("url=\"features/a.feature_1.0.0/\""));
	}

	@Test
	public void provisionProvisionsTheGivenManifest() throws Exception {
		File manifest = new File(platform.dir, "other.xml");
		manifest(manifest, "c");
		// An explicit manifest URL. Unlike the default run, no anchor feature is added and no
		// manifest version is recorded.
		String out = run("-provisioningOperation", "provision", TestPlatform.url(manifest));
		assertEquals(out, "0", rc());
		assertTrue(platformXml(), platformXml().contains("features/c.feature_1.0.0/"));
		assertFalse(platformXml(), platformXml().contains("anchor"));
		assertNull(properties(new File(platform.data, ".config/rcpinstall.properties")).getProperty("provisioning.manifest.version"));
	}

	@Test
	public void updateMergesTheUpdateManifestAndProvisionsIt() throws Exception {
		File install = new File(platform.home, "rcp/install.xml");
		// The first run, with no operation, installs a.feature from the merge-form base manifest.
		TestPlatform.write(install, composite("base", "", "a"));
		run();
		File update = new File(platform.home, "rcp/install.update.xml");
		TestPlatform.write(update, composite("extra", " mergeaction=\"add\"", "c"));
		// The update merges install.update.xml into install.xml, deletes the update file and
		// provisions both features.
		String out = run("-provisioningOperation", "update");
		assertEquals(out, "0", rc());
		assertFalse(update.exists());
		assertTrue(read(install), read(install).contains("id=\"c.feature\""));
		assertTrue(platformXml(), platformXml().contains("features/a.feature_1.0.0/") && platformXml().contains("features/c.feature_1.0.0/"));
		// an administrator's update stamps the installation
		assertTrue(properties(new File(platform.home, "rcp/rcplauncher.properties")).containsKey("rcp.install.id"));
	}

	@Test
	public void updateTakesTheBasePlatformStepsWithTheProvisioningFeatureMissing() throws Exception {
		// the platform feature brings the base plug-in with its platform.xml; no provisioning feature is installed
		TestPlatform.feature(site, "com.ibm.rcp.platform.feature", "1.0.0");
		// Overwrites the jar that feature() wrote with one whose single plug-in, com.ibm.rcp.base,
		// is unpacked.
		jar(new FileOutputStream(new File(site, "features/com.ibm.rcp.platform.feature_1.0.0.jar")), "feature.xml", "<feature id=\"com.ibm.rcp.platform.feature\" "
				+ "version=\"1.0.0\"><license>Free to use.</license><plugin id=\"com.ibm.rcp.base\" version=\"1.0.0\" unpack=\"true\"/></feature>");
		// The base plug-in's jar carries a platform.xml.
		jar(new FileOutputStream(new File(site, "plugins/com.ibm.rcp.base_1.0.0.jar")), "platform.xml", "<config/>");
		// The manifest requires the platform feature and uninstalls the provisioning feature,
		// which was never installed.
		TestPlatform.write(new File(platform.home, "rcp/install.xml"), "<install>" + requirements("com.ibm.rcp.platform")
				.replace("</requirements>", "<feature id=\"com.ibm.rcp.provisioning.feature\" version=\"1.0.0\" action=\"uninstall\"/></requirements>") + "</install>");
		String out = run("-provisioningOperation", "update");
		assertEquals(out, "0", rc());
		// Passing means rc 0 and no "Application error" in the workspace log.
		String log = read(new File(platform.data, ".metadata/.log"));
		assertFalse(log, log.contains("Application error"));
	}

	@Test
	public void uninstallDisablesEveryFeature() throws Exception {
		// d needs a, which the batch disables first
		TestPlatform.feature(site, "d.feature", "1.0.0", "a.feature");
		manifest(new File(platform.home, "rcp/install.xml"), "a", "d");
		run();
		String out = run("-provisioningOperation", "uninstall");
		assertEquals(out, "0", rc());
		// After uninstall, platform.xml lists no feature, but a.feature's folder is still on disk.
		assertFalse(platformXml(), platformXml().contains("<feature "));
		assertTrue(new File(platform.data, "applications/eclipse/features/a.feature_1.0.0").isDirectory());
	}

	@Test
	public void unconfiginstallhandlerRunsTheUnconfigureHandlers() throws Exception {
		// a feature whose install handler makes a folder in rcp.home when it is unconfigured
		File src = new File(platform.dir, "handler/Handler.java");
		// The handler's completeUnconfigure makes an "unconfigured" folder in rcp.home, so its run
		// can be seen from outside the child JVM.
		TestPlatform.write(src, "public class Handler extends org.eclipse.update.core.BaseInstallHandler {\n"
				+ "public void completeUnconfigure() { new java.io.File(System.getProperty(\"rcp.home\"), \"unconfigured\").mkdir(); } }");
		// The compile class path is the locations of the jars holding the update core and runtime
		// classes.
		String cp = location(org.eclipse.update.core.BaseInstallHandler.class) + File.pathSeparator + location(org.eclipse.core.runtime.CoreException.class);
		// The system compiler gives 0 on success and writes Handler.class next to the source.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", cp, src.getPath()));
		TestPlatform.feature(site, "h.feature", "1.0.0");
		ByteArrayOutputStream handler = new ByteArrayOutputStream();
		// handler.jar is built in memory and then put inside the feature jar, next to a
		// feature.xml naming it as the install-handler library. This replaces the jar feature()
		// wrote.
		jar(handler, "Handler.class", Files.readAllBytes(new File(src.getParentFile(), "Handler.class").toPath()));
		jar(new FileOutputStream(new File(site, "features/h.feature_1.0.0.jar")), "feature.xml", "<feature id=\"h.feature\" version=\"1.0.0\">"
				+ "<install-handler library=\"handler.jar\" handler=\"Handler\"/><license>Free to use.</license></feature>", "handler.jar", handler.toByteArray());
		manifest(new File(platform.home, "rcp/install.xml"), "h");
		run();
		File unconfigured = new File(platform.home, "unconfigured");
		// The install run must not have unconfigured the feature.
		assertFalse(unconfigured.exists());
		String out = run("-provisioningOperation", "unconfiginstallhandler");
		assertEquals(out, "0", rc());
		// The operation runs the handler but leaves the feature listed in platform.xml.
		assertTrue(out, unconfigured.isDirectory());
		assertTrue(platformXml(), platformXml().contains("features/h.feature_1.0.0/"));
	}

	@Test
	public void cleanupRunsTheDeferredUninstallsAndRemovesThePlatformConfiguration() throws Exception {
		manifest(new File(platform.home, "rcp/install.xml"), "a", "b");
		run();
		// Overwrites the plug-in's preferences so that a.feature is on the deferred uninstall
		// list.
		TestPlatform.write(new File(platform.data, TestPlatform.PREFS),
				"features.to.uninstall=a.feature_1.0.0\n");
		String out = run("-provisioningOperation", "cleanup");
		assertEquals(out, "0", rc());
		// Only the listed feature's folder is removed, and the whole org.eclipse.update
		// configuration folder goes with it.
		assertFalse(new File(platform.data, "applications/eclipse/features/a.feature_1.0.0").exists());
		assertTrue(new File(platform.data, "applications/eclipse/features/b.feature_1.0.0").exists());
		assertFalse(new File(platform.data, ".config/org.eclipse.update").exists());
	}

	@Test
	public void aCancelFileEndsTheRunWithRc9() throws Exception {
		// The manifest is a named pipe that nobody writes: the run waits on it until the
		// application, polling once a second, finds the cancel file.
		File manifest = new File(platform.dir, "install.xml");
		// Needs a system with mkfifo. Opening the pipe blocks, as no process ever writes to it.
		assertEquals(0, new ProcessBuilder("mkfifo", manifest.getPath()).start().waitFor());
		File cancel = new File(platform.home, ".provisioning_cancel");
		TestPlatform.write(cancel, "");
		String out = run("-provisioningOperation", "provision", TestPlatform.url(manifest));
		assertEquals(out, "9", rc());
		// The application deletes the cancel file once it has acted on it.
		assertFalse(cancel.exists());
	}

	@Test
	public void theUserManifestPreferenceComesBeforeThePlatformManifest() throws Exception {
		manifest(new File(platform.home, "rcp/install.xml"), "a");
		File user = new File(platform.dir, "user.xml");
		manifest(user, "b");
		File prefs = new File(platform.data, TestPlatform.PREFS);
		// The preference names the user manifest, which asks for b.feature only.
		TestPlatform.write(prefs, "userManifest=" + TestPlatform.url(user) + "\n");
		String out = run();
		assertEquals(out, "0", rc());
		assertTrue(platformXml(), platformXml().contains("features/b.feature_1.0.0/"));
		assertFalse(platformXml(), platformXml().contains("features/a.feature_1.0.0/"));
		// the user manifest and its preference are used once
		assertFalse(user.exists());
		// After use, the user manifest file is deleted and its key is gone from the preferences.
		assertFalse(prefs.exists() && read(prefs).contains("userManifest"));
		// a user manifest that is gone leaves the platform manifest
		TestPlatform.write(prefs, "userManifest=" + TestPlatform.url(user) + "\n");
		// The same preference again, now naming a file that no longer exists: the run falls back
		// to install.xml and a.feature.
		out = run();
		assertEquals(out, "0", rc());
		assertTrue(platformXml(), platformXml().contains("features/a.feature_1.0.0/"));
	}

	@Test
	public void returnCodes() throws Exception {
		// no manifest anywhere
		TestPlatform.write(new File(platform.home, "rcp/rcplauncher.properties"), "provisioning.manifest.version=1.0.0\n");
		String out = run();
		assertEquals(out, "8", rc());
		assertFalse(new File(platform.data, "applications/eclipse/features").exists());
		// a manifest that is not well-formed
		File manifest = new File(platform.dir, "bad.xml");
		// A manifest cut off inside an attribute: rc is 1 and the parser's exception is printed.
		TestPlatform.write(manifest, "<install><requirements><feature id=");
		out = run("-provisioningOperation", "provision", TestPlatform.url(manifest));
		assertEquals(out, "1", rc());
		assertTrue(out, out.contains("SAXParseException"));
		// the launcher is handed -99 for a failure, as the exit code
		assertEquals(out, -99 & 0xff, platform.exitValue);
		// a launcher that names no manifest version: the install goes on and records none
		TestPlatform.write(new File(platform.home, "rcp/rcplauncher.properties"), "provisioning.manifest=" + TestPlatform.url(manifest) + "\n");
		manifest(manifest, "a");
		out = run();
		assertEquals(out, "0", rc());
		assertEquals(out, 0, platform.exitValue);
		assertNull(properties(new File(platform.data, ".config/rcpinstall.properties")).getProperty("provisioning.manifest.version"));
	}

	@Test
	public void requestsThatConflictAreRefusedThoughTheirFeatureIsEnabled() throws Exception {
		// The first run installs and enables a.feature.
		File install = new File(platform.home, "rcp/install.xml");
		manifest(install, "a");
		run();
		// the same feature from two sites, in the first call of the next run
		TestPlatform.write(install, "<install>" + requirements("a").replace("</requirements>", "<feature id=\"a.feature\" version=\"1.0.0\" url=\""
				+ TestPlatform.url(new File(platform.dir, "other")) + "\" match=\"perfect\" action=\"install\"/></requirements>") + "</install>");
		String out = run();
		assertEquals(out, "1", rc());
	}

	/**
	 * Runs with no extra JVM properties.
	 */
	private String run(String... args) throws Exception {
		return run(Collections.<String>emptyList(), args);
	}

	private String run(List<String> properties, String... args) throws Exception {
		List<String> all = new ArrayList<String>(Arrays.asList(args));
		// Every run writes its status log to data/status.log.
		all.addAll(Arrays.asList("-provisioningStatusLog", new File(platform.data, "status.log").getPath()));
		// An old rc file is removed first, so a run that writes none makes rc() return null
		// instead of the previous run's value.
		new File(platform.home, ".provisioning_rc").delete();
		return platform.application(properties, all.toArray(new String[0]));
	}

	/** A manifest that installs the given features (a for a.feature) from the site */
	private void manifest(File file, String... features) throws Exception {
		TestPlatform.write(file, "<install>" + requirements(features) + "</install>");
	}

	/** A manifest in the form the update merges: one installfeature holding the given features */
	private String composite(String id, String attributes, String... features) {
		// The attributes text is put into the installfeature tag as given, so it must start with a
		// space.
		return TestPlatform.composite("<installfeature id=\"" + id + "\"" + attributes + ">" + requirements(features) + "</installfeature>");
	}

	/**
	 * Each name f becomes f.feature 1.0.0 from the test site, with a perfect match and the install
	 * action.
	 */
	private String requirements(String... features) {
		StringBuilder xml = new StringBuilder("<requirements>\n");
		for (String f : features)
			xml.append("<feature id=\"" + f + ".feature\" version=\"1.0.0\" url=\"" + TestPlatform.url(site)
					+ "\" match=\"perfect\" action=\"install\"/>\n");
		return xml.append("</requirements>").toString();
	}

	/**
	 * The rc property the application writes to home/.provisioning_rc; null when the file is
	 * missing.
	 */
	private String rc() throws Exception {
		return properties(new File(platform.home, ".provisioning_rc")).getProperty("rc");
	}

	private String platformXml() throws Exception {
		return read(new File(platform.data, ".config/org.eclipse.update/platform.xml"));
	}

	/** Writes a jar of the given entries, each a name and its content (text or bytes) */
	private static void jar(OutputStream to, Object... entries) throws Exception {
		try (JarOutputStream jar = new JarOutputStream(to)) {
			for (int i = 0; i < entries.length; i += 2) {
				jar.putNextEntry(new JarEntry((String) entries[i]));
				jar.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes(StandardCharsets.UTF_8) : (byte[]) entries[i + 1]);
			}
		}
	}

	/**
	 * A missing file gives empty properties, so a lookup returns null instead of failing.
	 */
	private static Properties properties(File file) throws Exception {
		Properties props = new Properties();
		if (file.exists())
			try (FileInputStream in = new FileInputStream(file)) {
				props.load(in);
			}
		return props;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * The file-system path of the jar or folder a class was loaded from, for use on the compiler's
	 * class path.
	 */
	private static String location(Class<?> c) throws Exception {
		return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}
}
