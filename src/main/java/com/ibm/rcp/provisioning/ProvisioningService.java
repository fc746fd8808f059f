package com.ibm.rcp.provisioning;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.update.core.VersionedIdentifier;
import org.eclipse.update.search.IUpdateSearchResultCollector;
import org.eclipse.update.search.UpdateSearchRequest;
import org.xml.sax.InputSource;

/**
 * Local provisioning operations. Instances come from ProvisioningServiceFactory.
 */
public interface ProvisioningService {
	
	public static final int PROVISIONING_DID_NOTHING = 0;
	public static final int PROVISIONING_PENDED = 1;
	public static final int PROVISIONING_FAILED_CONFIG_VALIDATION = 2;
	public static final int PROVISIONING_FAILURE = 3;
	public static final int PROVISIONING_INSTALL_FAILURE = 4;
	
	/**
	 * Negative, so it stays distinct from the result codes 0 to 4 above.
	 */
	public static final int ISTATUS_CODE_RESTART_REQUIRED = -1;
	/**
	 * Execute a set of provisioning requests on the local computer.
	 * @param provisioningRequests
	 * @param pm
	 * @param showLicense
	 * @return status
	 */
	public IStatus process(ProvisioningRequest[] provisioningRequests, IProgressMonitor pm, boolean showLicense);
	
	/**
	 * Execute actions on the local computer.
	 * @param actionsXML
	 * @param pm
	 * @param showLicense
	 * @return status
	 */
	public IStatus process(InputSource actionsXML, IProgressMonitor pm, boolean showLicense);
	
	/**
	 * Process deferred actions on the local computer.
	 * @param monitor
	 * @return status
	 */
	public IStatus processDeferredActions(IProgressMonitor monitor);	
	
	public IStatus search(IUpdateSearchResultCollector collector, UpdateSearchRequest updaterequest, IProgressMonitor monitor);	

	/**
	 * Variants of the process overloads that also take an application uid, version and name, the
	 * same three values ApplicationRequest carries.
	 */
	public IStatus process(InputSource actionsXML, String uid, String version, String name, IProgressMonitor pm, boolean showLicense);
	
	public IStatus process(ProvisioningRequest[] provisioningRequests, String uid, String version, String name, IProgressMonitor pm, boolean showLicense);
		
	public IStatus restartPrompt(int numSeconds, int numPrompts, String optionalApplicationName, String optionalApplicationVersion);
	
	public boolean isFeatureInstalled(VersionedIdentifier vid);
	
	public boolean isPendingActions();
	
	public List getPendingFeatures(String id);
}
