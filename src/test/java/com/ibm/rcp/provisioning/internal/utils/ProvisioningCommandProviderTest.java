/*
 * Drives the prov console commands of a freshly built test platform against local update sites
 * made by TestPlatform, then checks what each command printed. A whole session is typed in one
 * console call, and outputs splits the transcript at the osgi> prompts so that out[i] belongs to
 * the i-th command. Each test builds its own platform, so state is shared only between the
 * commands of one session. The last test also serves, over HTTP, a site that answers 404 to every
 * request.
 */
package com.ibm.rcp.provisioning.internal.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;

import com.ibm.rcp.provisioning.TestPlatform;
import com.sun.net.httpserver.HttpServer;

/**
 * The prov commands, typed at the console of the built platform, on an update site of this
 * machine. Features go to the user install site, rcp.data/applications/eclipse.
 */
public class ProvisioningCommandProviderTest {

	/** What each command printed, in the order typed, without the blank lines before the prompt */
	private static String[] outputs(String console) {
		// Element i is taken as the output of the i-th command, which the indexes in the tests
		// rely on; carriage returns and trailing whitespace are dropped so comparisons hold on any
		// line-ending convention.
		String[] out = console.split("osgi> ");
		for (int i = 0; i < out.length; i++)
			out[i] = out[i].replace("\r", "").replaceAll("\\s+$", "");
		return out;
	}

	private static String installFeature(String id, String url, String rows) {
		// Builds one installfeature element with version 1.0.0 whose requirement rows may use SITE
		// as a placeholder for the site URL.
		return "<installfeature id=\"" + id + "\" version=\"1.0.0\"><requirements>" + rows.replace("SITE", url)
				+ "</requirements></installfeature>";
	}

	@Test
	public void installsEnablesDisablesReplacesAndUninstallsFeatures() throws Exception {
		TestPlatform platform = new TestPlatform();
		File site = new File(platform.dir, "site");
		TestPlatform.feature(site, "demo.base", "1.0.0");
		TestPlatform.feature(site, "demo.base", "2.0.0");
		TestPlatform.feature(site, "demo.app", "1.0.0", "demo.base");
		TestPlatform.feature(site, "demo.other", "1.0.0");
		String url = TestPlatform.url(site);
		String user = TestPlatform.url(platform.data) + "applications/eclipse/";
		// A command's position in this list is its index in out: 3 is the first prov lr, 5 the lc
		// after the refused disable of demo.base, and 18 the prov lf of the user site.
		String[] out = outputs(platform.console(
				"prov ie demo.base 1.0.0 " + url,
				"prov ie demo.app 1.0.0 " + url,
				"prov i demo.other 1.0.0 " + url,
				"prov lr",
				"prov d demo.base 1.0.0",
				"prov lc",
				"prov d demo.app 1.0.0",
				"prov d demo.other 1.0.0",
				"prov lc",
				"prov i demo.other 1.0.0 " + url,
				"prov e demo.app 1.0.0",
				"prov lc",
				"prov ie demo.base 2.0.0 " + url,
				"prov lc",
				"prov r demo.base 1.0.0",
				"prov lc",
				"prov ls",
				"prov lc " + TestPlatform.url(platform.home),
				"prov lf " + user,
				"prov ie demo.base 1.0.0 " + url + " newest",
				"prov ie demo.base 1.0.0 " + TestPlatform.url(new File(platform.dir, "nosite")),
				"prov lr",
				"prov restart 0 0",
				"prov lu",
				"prov u demo.other 1.0.0",
				"prov lu"));
		assertTrue(new File(platform.data, "applications/eclipse/plugins/demo.app.plugin_1.0.0.jar").exists());
		// prov lr lists all three features, so demo.other, installed with prov i, appears here
		// although out[5] shows it is not enabled.
		assertEquals("\tdemo.app_1.0.0\n\tdemo.base_1.0.0\n\tdemo.other_1.0.0", out[3]);
		// demo.app requires demo.base: refused, with a message
		assertFalse(out[4].trim().isEmpty());
		// installed only: prov i leaves demo.other disabled
		assertEquals("\tdemo.app_1.0.0\n\tdemo.base_1.0.0", out[5]);
		// Disabling demo.app and then demo.other leaves only demo.base configured.
		assertEquals("\tdemo.base_1.0.0", out[8]);
		// installed only: prov i leaves the disabled demo.other as it is
		assertEquals("\tdemo.app_1.0.0\n\tdemo.base_1.0.0", out[11]);
		// Installing demo.base 2.0.0 with ie puts 2.0.0 in place of 1.0.0 in the configured list,
		// and prov r for 1.0.0 brings 1.0.0 back at out[15].
		assertEquals("\tdemo.app_1.0.0\n\tdemo.base_2.0.0", out[13]);
		assertEquals("\tdemo.app_1.0.0\n\tdemo.base_1.0.0", out[15]);
		// prov ls shows two sites, the platform home and the user install site, and lc on the home
		// site prints nothing.
		assertEquals("\t" + TestPlatform.url(platform.home) + "\n\t" + user, out[16]);
		assertEquals("", out[17]);
		// prov lf lists every feature on the user site, including both demo.base versions, whether
		// enabled or not.
		assertEquals("\tdemo.app_1.0.0\n\tdemo.base_1.0.0\n\tdemo.base_2.0.0\n\tdemo.other_1.0.0", out[18]);
		// a match rule that does not exist, a site that is not there: said, and nothing changes
		assertFalse(out[19].trim().isEmpty());
		assertFalse(out[20].trim().isEmpty());
		// The lr after the two failed commands matches the earlier lf listing, showing that
		// nothing was installed.
		assertEquals(out[18], out[21]);
		assertEquals("OK", out[22]);
		// replacing took the enabled demo.base 1.0.0 off the list that updating to 2.0.0 put it on
		assertFalse(out[23], out[23].contains("demo."));
		// prov u queues demo.other in id,version,url form, with the user site URL as the url.
		assertEquals("demo.other,1.0.0," + user, out[25]);
	}

	@Test
	public void provisionsManifestsAndMergesThemWithThePlatformManifest() throws Exception {
		// The manifests are written as files and passed to prov m, prov mde and prov merge; the
		// platform manifest at rcp/install.xml is the one merged with input.xml.
		TestPlatform platform = new TestPlatform();
		File site = new File(platform.dir, "site");
		TestPlatform.feature(site, "demo.base", "1.0.0");
		TestPlatform.feature(site, "demo.app", "1.0.0", "demo.base");
		TestPlatform.feature(site, "demo.x", "1.0.0");
		TestPlatform.feature(site, "demo.y", "1.0.0", "demo.x");
		TestPlatform.feature(site, "demo.other", "1.0.0");
		String url = TestPlatform.url(site);
		// the platform's provisioning manifest, named in rcp/rcplauncher.properties
		TestPlatform.write(new File(platform.home, "rcp/install.xml"), TestPlatform.composite(
				installFeature("platform", url, "<feature id=\"demo.base\" version=\"1.0.0\" url=\"SITE\"/>")));
		File apps = new File(platform.dir, "apps.xml");
		TestPlatform.write(apps, TestPlatform.composite(installFeature("apps", url, "<feature id=\"demo.app\" version=\"1.0.0\" url=\"SITE\" match=\"perfect\"/>"
				+ "<feature id=\"demo.base\" version=\"1.0.0\" url=\"SITE\" action=\"install\"/>")));
		File xy = new File(platform.dir, "xy.xml");
		TestPlatform.write(xy, TestPlatform.composite(installFeature("xy", url, "<feature id=\"demo.y\" version=\"1.0.0\" url=\"SITE\"/>"
				+ "<feature id=\"demo.x\" version=\"1.0.0\" url=\"SITE\" shared=\"false\"/>")));
		File input = new File(platform.dir, "input.xml");
		TestPlatform.write(input, TestPlatform.composite("<installfeature id=\"more\" version=\"1.0.0\" mergeaction=\"add\"><requirements>"
				+ "<feature id=\"demo.other\" version=\"1.0.0\" url=\"" + url + "\"/></requirements></installfeature>"));
		File output = new File(platform.dir, "output.xml");
		String[] out = outputs(platform.console(
				"prov m " + TestPlatform.url(apps),
				"prov lc",
				"prov mde myapp 1.0.0 " + TestPlatform.url(xy),
				"prov lc",
				"prov ide demo.other 1.0.0 " + url,
				"prov lc",
				"prov merge " + TestPlatform.url(input) + " " + TestPlatform.url(output)));
		assertEquals("\tdemo.app_1.0.0\n\tdemo.base_1.0.0", out[1]);
		// deferred: installed now, named in the user's manifest, enabled by the next provisioning launch
		assertEquals(out[1], out[3]);
		assertEquals(out[1], out[5]);
		assertTrue(new File(platform.data, "applications/eclipse/plugins/demo.other.plugin_1.0.0.jar").exists());
		String user = new String(Files.readAllBytes(new File(platform.data, "user.xml").toPath()), "UTF-8");
		assertTrue(user, user.contains("id=\"demo.y\"") && user.contains("id=\"demo.x\"") && user.contains("id=\"demo.other\""));
		// Launching the application with -provisioningOperation install enables the deferred
		// features named in user.xml; afterwards the configured list also shows the user site's
		// anchor feature.
		platform.application(Collections.<String>emptyList(), "-provisioningOperation", "install");
		// demo.y, which needs demo.x, comes first in the batch that enables them
		assertEquals("\tcom.ibm.rcp.site.anchor.user.feature_6.1.1\n\tdemo.app_1.0.0\n\tdemo.base_1.0.0\n\tdemo.other_1.0.0\n\tdemo.x_1.0.0\n\tdemo.y_1.0.0",
				outputs(platform.console("prov lc"))[0]);
		String merged = new String(Files.readAllBytes(output.toPath()), "UTF-8");
		// The merged output holds both the input's installfeature and the platform manifest's,
		// each with its feature.
		assertTrue(merged, merged.matches("(?s).*<installfeature id=\"more\".*id=\"demo.other\".*</installfeature>.*"));
		assertTrue(merged, merged.matches("(?s).*<installfeature id=\"platform\".*id=\"demo.base\".*</installfeature>.*"));
	}

	@Test
	public void aListedSiteThatIsGoneLeavesTheOtherSitesToSearch() throws Exception {
		// a site of the update site list answers 404 for everything; the requested site lacks the feature
		HttpServer gone = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Every request to this server gets a 404 with no body.
		gone.createContext("/", e -> {
			e.sendResponseHeaders(404, -1);
			e.close();
		});
		gone.start();
		try {
			TestPlatform platform = new TestPlatform();
			File site = new File(platform.dir, "site");
			File other = new File(platform.dir, "other");
			TestPlatform.feature(site, "demo.base", "1.0.0");
			TestPlatform.feature(other, "demo.c", "1.0.0");
			// With useList set, the update site list is searched as well: the 404 site comes
			// first, so demo.c must be found on the other site after it.
			TestPlatform.write(new File(platform.data, TestPlatform.PREFS), "useList=true\nupdateSiteList=http://127.0.0.1:"
					+ gone.getAddress().getPort() + "/gone|" + TestPlatform.url(other) + "\n");
			String[] out = outputs(platform.console("prov ie demo.c 1.0.0 " + TestPlatform.url(site), "prov lc"));
			// out[0] is passed as the assertion message so that a failed install shows its console
			// text.
			assertEquals(out[0], "\tdemo.c_1.0.0", out[1]);
		} finally {
			gone.stop(0);
		}
	}
}
