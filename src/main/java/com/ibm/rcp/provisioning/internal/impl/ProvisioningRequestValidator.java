/*
 * Checks provisioning requests before they are used. validate(array) runs a per-request check and
 * collects each failure into one MultiStatus, returning null when every request passes. The
 * per-request check dispatches on the action. install and installonly need an id, a parseable
 * version, a supported update-site protocol, a file target site and a known match rule. disable,
 * enable and uninstall need an id and a match rule, and a missing version is defaulted. ignore,
 * replace, disableAll and disableAllInstallHandlers pass unchecked, and any other action fails.
 * checkConflictingRequests first removes identical duplicates from the list in place, then reports
 * every remaining pair that shares an id.
 */
package com.ibm.rcp.provisioning.internal.impl;

import com.ibm.rcp.provisioning.ProvisioningRequest;
import com.ibm.rcp.provisioning.internal.messages.Messages;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Version;

public class ProvisioningRequestValidator {

	private static final String CLAZZ_NAME = ProvisioningRequestValidator.class.getName();


	private static final String PKG = ProvisioningRequestValidator.class.getPackage().getName();
	private static Logger _logger = Logger.getLogger(PKG);

	/**
	 * Returns null rather than an OK status when nothing fails, including for an empty array; a
	 * null array throws NullPointerException at requests.length.
	 */
	public static IStatus validate(ProvisioningRequest[] requests) {

		_logger.entering(CLAZZ_NAME, "validate");

		MultiStatus status = null;

		for (int i = 0; i < requests.length; i++) {
			ProvisioningRequest request = requests[i];
			IStatus requestStatus = validate(request, i);
			if (requestStatus != null) {
				if (status == null) {
					// Created only on the first failure. MultiStatus.add raises its severity to
					// the worst child, so the OK code passed here does not hide errors.
					status = new MultiStatus(Constants.PLUGIN_ID, Status.OK, Messages.ProvisioningRequestValidator_service_request_failure, null);
				}
				status.add(requestStatus);
			}
		}
		// Only traces at FINER; both paths return the same status as the final return.
		if (_logger.isLoggable(Level.FINER)) {
			if (status != null) {
				StringBuffer buf = new StringBuffer(200);
				buf.append(status.getMessage()).append('\n');
				IStatus[] children = status.getChildren();
				for (int i = 0; i < children.length; i++) {
					buf.append('\t').append(children[i].getMessage()).append('\n');
				}
				_logger.exiting(CLAZZ_NAME, "validate", buf.toString());
				
				return status;
			}
			_logger.exiting(CLAZZ_NAME, "validate", "No failures");
		}
		return status;
	}

	/**
	 * Returns the status of the first failing check, or null; index is the array position and
	 * appears in every message.
	 */
	private static IStatus validate(ProvisioningRequest request, int index) {

		if (request == null) {
			return new Status(Status.ERROR, Constants.PLUGIN_ID, Status.OK, NLS.bind(Messages.ProvisioningRequestValidator_null_request, new Object[] { new Integer(index) }), null);
		}

		String action = request.getAction();
		if (action == null || action.length() == 0) {
			return new Status(Status.ERROR, Constants.PLUGIN_ID, Status.OK, NLS.bind(Messages.ProvisioningRequestValidator_missing_action, new Object[] { new Integer(index), request.toString() }), null);
		}
		IStatus status = null;
		// installonly is checked exactly like install.
		if (Constants.OPERATION_INSTALL.equals(action) || "installonly".equals(action)) {
			status = isFeatureIdValid(request, index, request.getId());
			if (status != null) {
				return status;
			}
			status = isVersionValid(request, index, request.getVersion());
			if (status != null) {
				return status;
			}
			String url = request.getUrl();
			// A null or empty update-site URL skips the protocol check.
			if (url != null && url.length() > 0) {
				// Validate the protocol as well.  If it is unsupported, then we fail.
				validateProtocol: {
					try {
						URL fullUrl = new URL(url);
						String protocol = fullUrl.getProtocol();
						if ("http".equals(protocol) 
								|| "https".equals(protocol) 
								|| "jar".equals(protocol) 
								|| "nrpc".equals(protocol)
								|| "file".equals(protocol)) {
							break validateProtocol;
						}
						return new Status(Status.ERROR, Constants.PLUGIN_ID, Status.OK, 
								NLS.bind(Messages.ProvisioningRequestValidator_invalid_update_site_protocol, 
										new Object[] { new Integer(index), url, request.toString() }), null);
					} catch (MalformedURLException e) {
						// The URL may fail because its protocol handler is not available yet,
						// so accept it if it at least starts with a supported protocol.
						String lowerUrl = url.toLowerCase();
						if (lowerUrl.startsWith("http:") 
								|| lowerUrl.startsWith("https:") 
								|| lowerUrl.startsWith("jar:")				
								|| lowerUrl.startsWith("nrpc:")
								|| lowerUrl.startsWith("file:")) {
							_logger.logp(Level.FINER, CLAZZ_NAME, "validate",  //$NON-NLS-1$
									"The protocol " + lowerUrl + " failed to create (handler issue?), but is a supported protocol."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							break validateProtocol;
						}
						// The message carries the lowercased URL, not the text as given.
						return new Status(Status.ERROR, Constants.PLUGIN_ID, Status.OK, 
								NLS.bind(Messages.ProvisioningRequestValidator_invalid_update_site_protocol, 
										new Object[] { new Integer(index), lowerUrl, request.toString() }), null);
					}
			}//validate

			}

			// A target site must parse as a URL with the file protocol; an unparseable one gives a
			// separate error that carries the exception.
			String targetSite = request.getTargetSite();
			if (targetSite != null && targetSite.length() != 0) {
				validateProtocol: {
					try {
						URL fullUrl = new URL(targetSite);
						String protocol = fullUrl.getProtocol();
						if ("file".equals(protocol))
							break validateProtocol;
						return new Status(Status.ERROR, Constants.PLUGIN_ID, Status.OK, NLS.bind(Messages.ProvisioningRequestValidator_invalid_install_site_protocol, new Object[] { new Integer(index), targetSite, request.toString() }), null);
					} catch (MalformedURLException e) {
						return new Status(Status.ERROR, Constants.PLUGIN_ID, Status.OK, NLS.bind(Messages.ProvisioningRequestValidator_invalid_target_site_url, new Object[] { new Integer(index), targetSite, request.toString() }), e);
					}
				}//validate
			}
			
			status = isMatchRuleValid(request, index, request.getMatch());
			if (status != null) {
				return status;
			}

		} else if ("disable".equals(action) || "enable".equals(action) || Constants.OPERATION_UNINSTALL.equals(action)) {
			status = isFeatureIdValid(request, index, request.getId());
			if (status != null) {
				return status;
			}
			status = isMatchRuleValid(request, index, request.getMatch());
			if (status != null) {
				return status;
			}
			// Only the local copy is defaulted to 0.0.0, which always parses; the request itself
			// keeps its empty version, and a warning is logged.
			String version = request.getVersion();
			if (version == null || version.length() == 0) {
				version = "0.0.0";
				_logger.logp(Level.WARNING, CLAZZ_NAME, "validate", Messages.ProvisioningRequestValidator_missing_version, new Object[] { new Integer(index), request.toString() });				
			}
			status = isVersionValid(request, index, version);
			if (status != null) {
				return status;
			}
			String targetSite = request.getTargetSite();
			if (targetSite != null && targetSite.length() != 0) {
				validateProtocol: {
					try {
						URL fullUrl = new URL(targetSite);
						String protocol = fullUrl.getProtocol();
						if ("file".equals(protocol))
							break validateProtocol;
						return new Status(Status.ERROR, Constants.PLUGIN_ID, Status.OK, NLS.bind(Messages.ProvisioningRequestValidator_invalid_install_site_protocol, new Object[] { new Integer(index), targetSite, request.toString() }), null);
					} catch (MalformedURLException e) {
						return new Status(Status.ERROR, Constants.PLUGIN_ID, Status.OK, NLS.bind(Messages.ProvisioningRequestValidator_invalid_target_site_url, new Object[] { new Integer(index), targetSite, request.toString() }), e);
					}
				}//validate
			}
		} else if ("ignore".equals(action)) {
		} else if ("replace".equals(action)) {
		} else if ("disableAll".equals(action)) {
		} else if ("disableAllInstallHandlers".equals(action)) {
		} else {
			// Actions are compared case-sensitively, so "Install" ends up here as an invalid
			// action.
			return new Status(Status.ERROR, Constants.PLUGIN_ID, Status.OK, NLS.bind(Messages.ProvisioningRequestValidator_invalid_action, new Object[] { new Integer(index), action, request.toString() }), null);
		}
		// Null means the request is valid.
		return null;
	}

	private static IStatus isFeatureIdValid(ProvisioningRequest request, int index, String id) {
		if (id == null || id.length() == 0) {
			return new Status(Status.ERROR, Constants.PLUGIN_ID, Status.OK, NLS.bind(Messages.ProvisioningRequestValidator_missing_feature, new Object[] { new Integer(index), request.toString() }), null);
		}
		return null;
	}

	/**
	 * A null or empty version is accepted; anything else must parse as an OSGi Version, so
	 * "1.2.3.qualifier" passes and "1.x" throws IllegalArgumentException and is reported.
	 */
	private static IStatus isVersionValid(ProvisioningRequest request, int index, String version) {
		if (version != null) {
			if (version.length() > 0) {
				try {
					new Version(version);
				} catch (IllegalArgumentException iaex) {
					return new Status(Status.ERROR, Constants.PLUGIN_ID, Status.OK, NLS.bind(Messages.ProvisioningRequestValidator_invalid_version, new Object[] { new Integer(index), version, request.toString() }), null);
				}
			}
		}
		return null;
	}

	/**
	 * A null or empty match is accepted; otherwise it must be exactly one of four names,
	 * case-sensitively.
	 */
	private static IStatus isMatchRuleValid(ProvisioningRequest request, int index, String match) {
		if (match != null && match.length() > 0) {
			if (!("compatible".equals(match)
					||
					"equivalent".equals(match) 
					||
					"perfect".equals(match) 
					||
					"greaterOrEqual".equals(match))) {
				return new Status(Status.ERROR, Constants.PLUGIN_ID, Status.OK, NLS.bind(Messages.ProvisioningRequestValidator_invalid_match, new Object[] { new Integer(index), match, request.toString() }), null);
			}
		}
		return null;
	}

	/**
	 * <p>Check for possible conflicts in provisioning requests, such as when 
	 * requests to install/update and to uninstall or disable the same feature.</p>
	 * 
	 * <p>Also, check for duplicate requests.  Duplicated requests are allowed if the requests
	 * are identical but <b>not</b> allowed if individual details conflict.</p>
	 * 
	 * @param requests the requests; identical duplicates are removed from this list
	 * @return a status listing the conflicting requests, or null if there are none
	 */
	public static IStatus checkConflictingRequests(List requests) {
		// Returns null when the list is null or no two remaining requests share an id.
		MultiStatus conflicts = null;
		if (requests != null) {
			// Drop identical duplicate requests.
			for (int i = 0;i < requests.size() - 1; i++) {
				ProvisioningRequest current = (ProvisioningRequest)(requests.get(i));
				int current_pointer = i+1;
				
				while(current_pointer < requests.size()) {
					ProvisioningRequest compareagainst = (ProvisioningRequest)(requests.get(current_pointer));
					if (current.getId() != null && current.getId().equals(compareagainst.getId())) {
						if (current.equals(compareagainst)) {
							// The pointer does not advance after a removal, because the next
							// element shifts into this slot.
							requests.remove(current_pointer);
						} else {
							current_pointer++;
						}
					} else {
						current_pointer++;
					}
				}
			}

			
			
			
			// Look for any conflicts.
			for (int i = 0, j = requests.size(); i < j - 1; i++) {
				ProvisioningRequest top = (ProvisioningRequest) requests.get(i);
				for (int k = i+1; k<j; k++) {
					ProvisioningRequest cand = (ProvisioningRequest) requests.get(k);
					if (top.getId() != null && top.getId().equals(cand.getId())) {
						if (conflicts == null) {
							conflicts = new MultiStatus(Constants.PLUGIN_ID, Status.OK, Messages.ProvisioningRequestValidator_conflicting_requests, null);
						}
						// The message names only the first request's id and action, not those of
						// the request it conflicts with.
						String message = NLS.bind(Messages.ProvisioningRequestValidator_conficting_request, new Object[] { top.getId(), top.getAction() } );
						conflicts.add(new Status(Status.ERROR, Constants.PLUGIN_ID, Status.OK, message, null));
					}
				}
			}//for
		}
		return conflicts;
	}

}
