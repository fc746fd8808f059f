package com.ibm.rcp.provisioning.internal.impl;

import com.ibm.rcp.provisioning.ProvisioningRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** 
 * This SAX parser parses the manifest file for the feature elements inside the requirements
 * element: id, URL, version, match rule, shared flag and action (falling back to install or,
 * when "remove" is set, uninstall). These values are used to instruct the provisioning
 * system on how to install, upgrade or uninstall the features of interest.
 */
public class InstallManifestParser extends DefaultHandler {
	private static final String PKG = InstallManifestParser.class.getPackage().getName();
	private static Logger _logger = Logger.getLogger(PKG);

	static final String REQUIREMENTS = "requirements";
	static final String FEATURE = "feature";
	static final String REQUIREMENTS_END = "</requirements>";
	static final String REQUIREMENTS_BEGIN_STATE = "begin";
	static final String REQUIREMENTS_END_STATE = "end";
	static final String REQUIREMENTS_NULL_STATE = "nothing";
	String state = REQUIREMENTS_NULL_STATE;
	IProgressMonitor progressMonitor;
	List features;

	/**
	 * Default constructor
	 * 
	 * @param progressMonitor
	 */
	public InstallManifestParser(final IProgressMonitor progressMonitor) {
		this.progressMonitor = progressMonitor;
	} // constructor

	/**
	 * Starts the progress task and creates the list of parsed requests.
	 *
	 * @throws SAXException
	 */
	@Override
	public void startDocument() throws SAXException {
		// The total is UNKNOWN because the feature count is not known until parsing ends.
		progressMonitor.beginTask("Parsing XML for requirements", IProgressMonitor.UNKNOWN);
		// Each parse makes a new list, so results from an earlier document are lost.
		features = new ArrayList();
		super.startDocument();
	}

	/**
	 * The SAX parser for the input provisioning file.
	 *
	 * @param uri
	 * @param localName
	 * @param elem
	 * @param pAttributes
	 * @throws SAXException
	 */
	@Override
	public void startElement(final String uri, final String localName, final String elem, final Attributes pAttributes) throws SAXException {

		if (REQUIREMENTS.equals(elem)) {
			state = REQUIREMENTS_BEGIN_STATE;
		} 
		else
			// Features are only read inside the requirements element.
			if (REQUIREMENTS_BEGIN_STATE == state) {
				if (FEATURE.equals(elem)) {

					ProvisioningRequest newFeature = new ProvisioningRequest();
					newFeature.setId(pAttributes.getValue("id"));
					newFeature.setUrl(pAttributes.getValue("url"));
					newFeature.setVersion(pAttributes.getValue("version"));
					newFeature.setMatch(pAttributes.getValue("match"));
					// remove is used only when no action attribute is given, mapping true to
					// uninstall and anything else to install.
					boolean remove = "true".equalsIgnoreCase(pAttributes.getValue("remove"));
					// Without a true or false value setShared is not called, leaving the request's
					// default.
					if ("true".equalsIgnoreCase(pAttributes.getValue("shared"))) {
						newFeature.setShared(true);
					} else if ("false".equalsIgnoreCase(pAttributes.getValue("shared"))) {
						newFeature.setShared(false);
					}
					String action = pAttributes.getValue("action");
					if (action == null || action.length() == 0) {
						action = remove ? Constants.OPERATION_UNINSTALL : Constants.OPERATION_INSTALL;
					}
					newFeature.setAction(action);
					
					features.add(newFeature);
					if (_logger.isLoggable(Level.FINEST))
						_logger.finest("Feature Added: id=\"" + newFeature.getId() + "\", url=\"" + newFeature.getUrl() + "\", match=\"" + newFeature.getMatch() + "\", version=\""
								+ newFeature.getVersion() + "\", shared=\"" + newFeature.isShared() + "\", action=\"" + newFeature.getAction() + "\"");
					
					// One unit of work per feature read.
					progressMonitor.worked(1);
				}				
			}//if
		super.startElement(uri, localName, elem, pAttributes);
	} // startElement

	/**
	 * Resolving an entity during the loading of the xml file happens here;
	 * the default resolution is used.
	 *
	 * @param publicId
	 * @param systemId
	 * @return
	 * @throws SAXException
	 * @throws IOException
	 */
	@Override
	public InputSource resolveEntity(final String publicId, final String systemId) throws IOException, SAXException {
		return super.resolveEntity(publicId, systemId);
	}

	/**
	 * When the manifest file is completely processed (end of file) the
	 * progress task is finished here.
	 *
	 * @throws SAXException
	 */
	@Override
	public void endDocument() throws SAXException {
		progressMonitor.done();
		super.endDocument();
	}

	@Override
	public void endElement(final String uri, final String localName, final String elem) throws SAXException {
		// After this, features in later elements are skipped until another requirements element
		// starts.
		if (REQUIREMENTS.equals(elem)) {
			state = REQUIREMENTS_END_STATE;
		}
		super.endElement(uri, localName, elem);
	}

	/**
	 * Null if parsing never started; otherwise the list built during the last parse.
	 */
	public List getProvisioningRequests() {
		return features;
	}
}
