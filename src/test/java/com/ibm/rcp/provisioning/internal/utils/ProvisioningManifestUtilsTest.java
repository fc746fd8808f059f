/*
 * Tests the manifest utilities by writing XML manifests into a fresh temporary folder, running
 * merge, unMerge or the owner check on them, and then re-reading the result with a DOM parser. The
 * summary and attribute helpers reduce a saved manifest to a compact string or a single attribute
 * value, so each test compares one expected line instead of walking the tree itself. One test runs
 * the update operation in a separate platform launch rather than calling the utilities directly.
 */
package com.ibm.rcp.provisioning.internal.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.update.core.VersionedIdentifier;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.ibm.rcp.provisioning.ProvisioningRequest;
import com.ibm.rcp.provisioning.TestPlatform;

public class ProvisioningManifestUtilsTest {

	/**
	 * JUnit creates a new folder for each test and deletes it afterwards, so files such as
	 * merged.xml never leak between tests.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private File manifest(String name, String installFeatures) throws Exception {
		File f = new File(dir.getRoot(), name);
		// The given installfeature markup is wrapped by TestPlatform.composite, so callers pass
		// only the inner elements.
		TestPlatform.write(f, TestPlatform.composite(installFeatures));
		return f;
	}

	/** Each installfeature as id[feature@version ...] */
	private static String summary(File f) throws Exception {
		StringBuilder s = new StringBuilder();
		NodeList installFeatures = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f)
				.getElementsByTagName("installfeature");
		// Elements come back in document order, so the summary also checks the order of
		// installfeatures and of rows within each one.
		for (int i = 0; i < installFeatures.getLength(); i++) {
			Element installFeature = (Element) installFeatures.item(i);
			s.append(installFeature.getAttribute("id")).append('[');
			NodeList features = installFeature.getElementsByTagName("feature");
			for (int j = 0; j < features.getLength(); j++) {
				Element feature = (Element) features.item(j);
				// Rows are separated by one space, and an installfeature without rows prints as
				// "id[]"; the closing trim drops the trailing space.
				s.append(j > 0 ? " " : "").append(feature.getAttribute("id")).append('@').append(feature.getAttribute("version"));
			}
			s.append("] ");
		}
		return s.toString().trim();
	}

	/** An attribute of the index-th installfeature */
	private static String attribute(File f, int index, String name) throws Exception {
		return ((Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f)
				.getElementsByTagName("installfeature").item(index)).getAttribute(name);
	}

	/**
	 * An expected result "platform[a@2 new@1 keep@1] apps[d@2] old[c@1] Admin.added.requests[z@1]"
	 * shows several rules at once. Row a takes version 2 in place, b is removed and new is added.
	 * Unmarked stray and the unmarked installfeature unasked are not added. apps is added after
	 * platform, without its remove row gone. The d row moves from Admin.added.requests into apps.
	 */
	@Test
	public void mergesAnUpgradeManifestIntoThePlatformManifest() throws Exception {
		File platform = manifest("platform.xml",
				"<installfeature id=\"platform\"><requirements><feature id=\"a\" version=\"1\"/><feature id=\"b\" version=\"1\"/>"
						+ "<feature id=\"keep\" version=\"1\"/></requirements></installfeature>"
						+ "<installfeature id=\"old\"><requirements><feature id=\"c\" version=\"1\"/></requirements></installfeature>"
						+ "<installfeature id=\"Admin.added.requests\"><requirements><feature id=\"d\" version=\"1\"/>"
						+ "<feature id=\"z\" version=\"1\"/></requirements></installfeature>");
		File upgrade = manifest("upgrade.xml",
				"<installfeature id=\"platform\"><requirements><feature id=\"a\" version=\"2\"/>"
						+ "<feature id=\"b\" version=\"1\" mergeaction=\"remove\"/><feature id=\"new\" version=\"1\" mergeaction=\"add\"/>"
						+ "<feature id=\"stray\" version=\"1\"/></requirements></installfeature>"
						+ "<installfeature id=\"apps\" mergeaction=\"add\"><requirements><feature id=\"d\" version=\"2\"/>"
						+ "<feature id=\"gone\" version=\"1\" mergeaction=\"remove\"/></requirements></installfeature>"
						+ "<installfeature id=\"unasked\"><requirements><feature id=\"e\" version=\"1\"/></requirements></installfeature>");
		File merged = new File(dir.getRoot(), "merged.xml");
		ProvisioningManifestUtils.merge(platform.toURI().toURL(), upgrade.toURI().toURL(), merged.toURI().toURL());
		assertEquals("platform[a@2 new@1 keep@1] apps[d@2] old[c@1] Admin.added.requests[z@1]", summary(merged));
		// If the upgrade manifest is missing, merge must throw CoreException and must not create
		// the output file.
		try {
			ProvisioningManifestUtils.merge(platform.toURI().toURL(), new File(dir.getRoot(), "none.xml").toURI().toURL(),
					new File(dir.getRoot(), "out.xml").toURI().toURL());
			fail();
		} catch (CoreException e) {
			assertFalse(new File(dir.getRoot(), "out.xml").exists());
		}
	}

	@Test
	public void unmergeTakesTheRowsOutOfEveryInstallFeature() throws Exception {
		// Removing x empties installfeature a, so the whole element disappears, as "b[z@1]" shows.
		File f = manifest("manifest.xml", "<installfeature id=\"a\"><requirements><feature id=\"x\" version=\"1\"/></requirements></installfeature>"
				+ "<installfeature id=\"b\"><requirements><feature id=\"y\" version=\"1\"/><feature id=\"z\" version=\"1\"/></requirements></installfeature>");
		ProvisioningManifestUtils.unMerge(f.toURI().toURL(), Arrays.asList(new VersionedIdentifier("x", "1"), new VersionedIdentifier("y", "1")));
		assertEquals("b[z@1]", summary(f));
	}

	@Test
	public void mergesRequestsWithTheirNameIntoAManifestThatLacksTheInstallManifest() throws Exception {
		File f = new File(dir.getRoot(), "user.xml");
		TestPlatform.write(f, "<ibm-portal-composite/>");
		ProvisioningRequest r = new ProvisioningRequest();
		r.setId("x");
		r.setVersion("1");
		// The display name contains a non-ASCII letter, an ampersand and quotes; reading it back
		// unchanged shows that it was escaped when saved.
		ProvisioningManifestUtils.merge(f.toURI().toURL(), Arrays.asList(r), "app", "1.0.0", "Caf\u00e9 & \"Co\"");
		assertEquals("app[x@1]", summary(f));
		assertEquals("Caf\u00e9 & \"Co\"", attribute(f, 0, "name"));
	}

	@Test
	public void theUpdateSavesThePlatformManifestInTheEncodingItDeclares() throws Exception {
		// a platform whose default charset is not the UTF-8 that the saved manifest declares
		TestPlatform platform = new TestPlatform();
		File install = new File(platform.home, "rcp/install.xml");
		TestPlatform.write(install, TestPlatform.composite("<installfeature id=\"base\" description=\"Caf\u00e9\"><requirements/></installfeature>"));
		TestPlatform.write(new File(platform.home, "rcp/install.update.xml"),
				TestPlatform.composite("<installfeature id=\"extra\" mergeaction=\"add\"><requirements/></installfeature>"));
		platform.application(Arrays.asList("-Dfile.encoding=ISO-8859-1"), "-provisioningOperation", "update");
		assertEquals("extra[] base[]", summary(install));
		// Index 1 is base, because the added extra is placed first; an intact é shows the file's
		// bytes match the encoding it declares.
		assertEquals("Caf\u00e9", attribute(install, 1, "description"));
	}

	@Test
	public void aPlainInstallManifestHasNoOwnerToStopProvisioning() throws Exception {
		File f = new File(dir.getRoot(), "install.xml");
		TestPlatform.write(f, "<install><requirements><feature id=\"x\" version=\"1\"/></requirements></install>");
		// The root element is install, not a composite, so no installfeature owns the rows and the
		// check returns an OK status.
		assertTrue(ProvisioningManifestUtils.checkInstallFeatureOwner(f.toURI().toURL(), "app", "1.0.0").isOK());
	}
}
