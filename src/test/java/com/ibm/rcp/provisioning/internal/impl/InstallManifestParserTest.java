/*
 * Feeds a small install manifest to a SAX parser, with InstallManifestParser as its content
 * handler, and checks the provisioning requests it collects.
 */
package com.ibm.rcp.provisioning.internal.impl;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;
import org.xml.sax.InputSource;

import com.ibm.rcp.provisioning.ProvisioningRequest;

public class InstallManifestParserTest {

	@Test
	public void readsTheFeaturesOfTheRequirements() throws Exception {
		InstallManifestParser parser = new InstallManifestParser(new NullProgressMonitor());
		// The feature outside installfeature/requirements is expected to be skipped, so the three
		// requests come from the three nested features.
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader("<install><feature id=\"outside\"/>"
				+ "<installfeature id=\"apps\"><requirements>"
				+ "<feature id=\"a\" version=\"1.0.0\" url=\"file:/site/\" match=\"perfect\" shared=\"true\"/>"
				+ "<feature id=\"b\" remove=\"true\"/><feature id=\"c\" action=\"disable\" remove=\"true\"/>"
				+ "</requirements></installfeature></install>")), parser);
		List requests = parser.getProvisioningRequests();
		assertEquals(3, requests.size());
		ProvisioningRequest a = (ProvisioningRequest) requests.get(0);
		// Attributes the manifest does not give, such as targetSite, stay null in the request's
		// text.
		assertEquals("[ProvisioningRequest: id=a, version=1.0.0, action=install, url=file:/site/, match=perfect, shared=true, targetSite=null]",
				a.toString());
		// remove=true with no action yields uninstall, while an explicit action, here disable,
		// wins over remove.
		assertEquals("uninstall", ((ProvisioningRequest) requests.get(1)).getAction());
		assertEquals("disable", ((ProvisioningRequest) requests.get(2)).getAction());
	}
}
