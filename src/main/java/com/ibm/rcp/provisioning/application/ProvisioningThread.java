/*
 * Runs one provisioning operation on a background thread and reports the outcome as a return code
 * on ProvisioningApplication. Callers set the manifest and operation before starting the thread,
 * and run treats a missing operation as install. Install and update first make sure a per-user
 * anchor feature exists and is configured; when it must be created, its files are copied out of
 * the plugin bundle into a temporary directory. Install, update and provision then pass the
 * manifest XML to the provisioning service, while uninstall and unconfiginstallhandler send a
 * single disable request; the resulting status is mapped to a return code.
 */
package com.ibm.rcp.provisioning.application;

import com.ibm.rcp.provisioning.ProvisioningRequest;
import com.ibm.rcp.provisioning.ProvisioningServiceFactory;
import com.ibm.rcp.provisioning.internal.core.ProvisioningUtils;
import com.ibm.rcp.provisioning.internal.messages.Messages;
import com.ibm.rcp.provisioning.internal.requirements.RequirementsPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureReference;
import org.osgi.framework.Bundle;
import org.xml.sax.InputSource;

/*
 * Runs a provisioning operation on its own thread.
 */

public class ProvisioningThread extends Thread {
	/**
	 * Passed to InputSource as its system identifier, so it must be a URI the XML parser can open.
	 */
	private String manifest = null;
	/**
	 * Handled values are install, update, provision, uninstall and unconfiginstallhandler; any
	 * other value runs nothing and keeps the process-error code.
	 */
	private String operation = null;
	private static String CLAZZ_NAME = ProvisioningThread.class.getName();
	private static final String PKG_NAME = ProvisioningThread.class.getPackage().getName();
	private static Logger logger = Logger.getLogger(PKG_NAME);
	
	private static final String USER_ANCHOR_FEATURE = "com.ibm.rcp.site.anchor.user.feature";  //$NON-NLS-1$
	private static final String USER_ANCHOR_FEATURE_VERSION = "6.1.1";  //$NON-NLS-1$
	/**
	 * Yields "com.ibm.rcp.site.anchor.user.feature_6.1.1", the id_version form used when looking
	 * up the default install site.
	 */
	private static final String USER_ANCHOR_FEATURE_WITH_VERSION = USER_ANCHOR_FEATURE + "_" + USER_ANCHOR_FEATURE_VERSION; //$NON-NLS-1$

	
	public void run() { 
		logger.entering(CLAZZ_NAME, "run"); //$NON-NLS-1$
		logger.logp(Level.FINE,CLAZZ_NAME,"run","Manifest is " + manifest); //$NON-NLS-1$ //$NON-NLS-2$
		logger.logp(Level.FINE,CLAZZ_NAME,"run","Operation is " + operation); //$NON-NLS-1$ //$NON-NLS-2$
		
		// Because the code starts as a process error, an unrecognised operation, or a status that
		// a branch below does not map, still reports failure.
		int returnCode = ProvisioningApplication.RC_PROV_PROCESS_ERROR;
		if (operation == null) {
			operation = "install"; //$NON-NLS-1$
		}
		
		IStatus status = null;

		// Only install and update prepare the anchor feature; provision skips this step. Failures
		// in the helper are logged there and do not stop the main operation.
		if (operation.equals("install") || operation.equals("update") ) { //$NON-NLS-1$ //$NON-NLS-2$
			createUserSiteAnchorFeature();
		}
		
		if (operation.equals("install") || operation.equals("update") || operation.equals("provision")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			InputSource is = new InputSource(manifest);
			status = ProvisioningServiceFactory.getInstance().process(is, new NullProgressMonitor(), false);
			// isOK is checked first, then the severities in order. Any other severity, such as
			// INFO, falls back to RC_FAILURE.
			if (status.isOK())
				returnCode = ProvisioningApplication.RC_SUCCESS;
			else if (status.matches(IStatus.WARNING))
				returnCode = ProvisioningApplication.RC_FAILURE_PARTIAL_RESULTS;
			else if (status.matches(IStatus.ERROR))
				returnCode = ProvisioningApplication.RC_FAILURE;
			else if (status.matches(IStatus.CANCEL))
				returnCode = ProvisioningApplication.RC_CANCELLED;
			else
				returnCode = ProvisioningApplication.RC_FAILURE;
		}
		else if (operation.equals("uninstall") || operation.equals("unconfiginstallhandler")) { //$NON-NLS-1$ //$NON-NLS-2$
			// The single request carries only an action, with no feature id, version or url. Its
			// shared flag still comes from the multi-user default.
			ProvisioningRequest[] requests = new ProvisioningRequest[1];
			requests[0] = new ProvisioningRequest();
			if (operation.equals("unconfiginstallhandler")) //$NON-NLS-1$
				requests[0].setAction("disableAllInstallHandlers"); //$NON-NLS-1$
			else
				requests[0].setAction("disableAll"); //$NON-NLS-1$
			status = ProvisioningServiceFactory.getInstance().process(requests, new NullProgressMonitor(), false);
			// This mapping has no CANCEL case, so a cancelled or info-level status keeps the
			// initial process-error code.
			if (status.isOK())
				returnCode = ProvisioningApplication.RC_SUCCESS;
			else if (status.matches(IStatus.WARNING))
				returnCode = ProvisioningApplication.RC_FAILURE_PARTIAL_RESULTS;
			else if (status.matches(IStatus.ERROR))
				returnCode = ProvisioningApplication.RC_FAILURE;
		}
		if (status != null && !status.isOK()) {
			logger.logp(Level.FINE, CLAZZ_NAME, "run", "Provisioning status code was " + status.getCode()); //$NON-NLS-1$ //$NON-NLS-2$
			logger.logp(Level.FINE, CLAZZ_NAME, "run", "Setting provisioning return code to " + returnCode); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		// The code is published through a static setter because Thread.run cannot return a value.
		ProvisioningApplication.setProvisioningReturnCode(returnCode);			
		
        logger.exiting(CLAZZ_NAME, "run"); //$NON-NLS-1$
	}
	
	public String getManifest() {
		return manifest;
	}

	public void setManifest(String manifest) {
		this.manifest = manifest;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}
	
	/**
	 * Method that will check for the existence of the com.ibm.rcp.site.anchor.user.feature feature,
	 * and will create it if it does not exist.
	 */
	private void createUserSiteAnchorFeature () {
		logger.entering(CLAZZ_NAME, "createUserSiteAnchorFeature"); //$NON-NLS-1$
//		Check to see if this user site anchor feature already exists
		File tmpDir = null;
		// Each file is recorded before it is written, so the finally block also deletes files that
		// were only partly written.
		List tmpFiles = new ArrayList();
		try {
			// A non-null site means a site already holds the feature. In that case the feature is
			// only configured if needed and is never recreated.
			IConfiguredSite userSite = ProvisioningUtils.getSiteWithFeature(USER_ANCHOR_FEATURE);
			if ( userSite != null ) {
				logger.logp(Level.FINEST, CLAZZ_NAME, "createUserSiteAnchorFeature", "Feature " + USER_ANCHOR_FEATURE + " is apparently already installed. Checking whether to configure."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				IFeatureReference[] userSiteFeatureRefs = userSite.getFeatureReferences();
				for ( int i=0; i<userSiteFeatureRefs.length; i++ ) {
					// Only the first reference with the anchor id is configured, and the loop
					// stops there.
					IFeature feature = userSiteFeatureRefs[i].getFeature(null);
					if ( feature.getVersionedIdentifier().getIdentifier().equals(USER_ANCHOR_FEATURE) ) {
						if ( !userSite.isConfigured(feature) ) {
							logger.logp(Level.FINEST, CLAZZ_NAME, "createUserSiteAnchorFeature", "Configuring feature " + USER_ANCHOR_FEATURE); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							userSite.configure(feature);
						}
						break;
					}
				}
				
				logger.exiting(CLAZZ_NAME, "createUserSiteAnchorFeature", "Did not need to create new Feature " + USER_ANCHOR_FEATURE); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				return;
			}
		
	//		Ok, we need to create the anchor feature
			URL installSiteURL = ProvisioningUtils.getDefaultInstallSiteURL(USER_ANCHOR_FEATURE_WITH_VERSION, false, null);
			// A missing URL or site aborts creation with a warning. Nothing has been written to
			// disk yet, so cleanup has nothing to remove.
			if (installSiteURL == null ){
				logger.logp(Level.WARNING, CLAZZ_NAME, "createUserSiteAnchorFeature", Messages.UpdateChecker_warn_feature_failed_to_install, new Object[] {USER_ANCHOR_FEATURE}); //$NON-NLS-1$
				logger.exiting(CLAZZ_NAME, "createUserSiteAnchorFeature", "Could not identify the install site for feature " + USER_ANCHOR_FEATURE); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
	
			IConfiguredSite defaultInstallSite = ProvisioningUtils.createDefaultInstallSite(ProvisioningUtils.getLocalConfiguration(),installSiteURL);
			if ( defaultInstallSite == null ) {
				logger.logp(Level.WARNING, CLAZZ_NAME, "createUserSiteAnchorFeature", Messages.UpdateChecker_warn_feature_failed_to_install, new Object[] {USER_ANCHOR_FEATURE}); //$NON-NLS-1$
				logger.exiting(CLAZZ_NAME, "createUserSiteAnchorFeature", "Could not create the default install site for feature " + USER_ANCHOR_FEATURE); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
	
	//		Create the feature
			Bundle provisioningPlugin = RequirementsPlugin.getDefault().getContext().getBundle();
			// The temporary directory sits under the workspace instance location, and its name
			// embeds the current time in milliseconds, so runs made at different milliseconds get
			// distinct names.
			String instancePath = Platform.getInstanceLocation().getURL().getPath();
			File instanceDir = new File(instancePath);
			String s = "tmp" + String.valueOf(System.currentTimeMillis()) + ".dir"; //$NON-NLS-1$ //$NON-NLS-2$
			tmpDir = new File(instanceDir, s);
	
			logger.logp(Level.FINEST, CLAZZ_NAME, "createUserSiteAnchorFeature", "Temp dir set to " + tmpDir.getAbsolutePath()); //$NON-NLS-1$ //$NON-NLS-2$
			tmpDir.mkdirs();
			
			boolean errors = false;
			
			// getEntryPaths lists only the entries directly under feature/<anchor id>. A null
			// result means that folder is absent from the bundle, which counts as an error.
			Enumeration entryPaths = provisioningPlugin.getEntryPaths("feature/" + USER_ANCHOR_FEATURE);//$NON-NLS-1$
			if (entryPaths != null) {
				byte[] dataBuffer = new byte[2048];
				while (entryPaths.hasMoreElements() && !errors) {
					String entryPath = (String)entryPaths.nextElement();
					URL entryUrl = provisioningPlugin.getEntry(entryPath);
					
					// Only the last path segment is kept, so each entry lands flat in the
					// temporary directory under its own file name.
					String entryName = entryPath.substring(entryPath.lastIndexOf('/') + 1);
					
					File tempFile = new File(tmpDir, entryName);
					tmpFiles.add(tempFile);
					
					// The shared 2048-byte buffer is refilled until read reports no more data.
					// Try-with-resources closes both streams even when a copy fails.
					try (FileOutputStream fos = new FileOutputStream(tempFile); InputStream is = entryUrl.openStream()) {
						int bytecount = is.read(dataBuffer);
						while (bytecount > 0) {
							fos.write(dataBuffer, 0, bytecount);
							bytecount = is.read(dataBuffer);
						}
					} 
					catch (Throwable t) {
							String errorMsg = NLS.bind(Messages.file_ioError, tempFile.getAbsolutePath());
						logger.logp(Level.WARNING, CLAZZ_NAME, "createUserSiteAnchorFeature", errorMsg, t); //$NON-NLS-1$
						// Setting errors ends the loop after this entry, so one failed copy is
						// enough to skip the install.
						errors = true;
					}	
				}
			}
			else {
				errors = true;
				logger.logp(Level.WARNING, CLAZZ_NAME, "createUserSiteAnchorFeature", Messages.file_notFound,new Object[]{"feature"}); //$NON-NLS-1$ //$NON-NLS-2$
			}
	
			if (!errors) {
				// The temporary directory URL is the source of the feature. Install places the
				// feature on the site and configure enables it; both must finish before the
				// finally block deletes the temporary files.
				IFeature feature = defaultInstallSite.getSite().createFeature(null, tmpDir.toURL(), new NullProgressMonitor());
				defaultInstallSite.getSite().install(feature, null, null);					
				defaultInstallSite.configure(feature);
			}
			else {
				logger.logp(Level.WARNING, CLAZZ_NAME, "createUserSiteAnchorFeature", Messages.UpdateChecker_warn_feature_failed_to_install, new Object[] {USER_ANCHOR_FEATURE}); //$NON-NLS-1$
			}
					
		} catch (Throwable t) {
			// Any throwable, including runtime errors from the update API, is only logged, so
			// install or update continues without the anchor feature.
			logger.logp(Level.WARNING, CLAZZ_NAME, "createUserSiteAnchorFeature", NLS.bind(Messages.UpdateChecker_warn_feature_failed_to_install,USER_ANCHOR_FEATURE), t); //$NON-NLS-1$
		}
		finally {
			// Files are deleted first because File.delete removes a directory only when it is
			// empty.
			for (int i=0; i<tmpFiles.size(); i++)
				((File)tmpFiles.get(i)).delete();
			if (tmpDir != null)
				tmpDir.delete();
		}
		logger.exiting(CLAZZ_NAME, "createUserSiteAnchorFeature"); //$NON-NLS-1$ 
	}	
}
