package com.ibm.rcp.provisioning.internal.requirements;

import com.ibm.rcp.provisioning.ProvisioningRequest;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * This class provides generic install, update, enable, and disable operations.
 */
public class DefaultFeatureHandler
{		
	// exception list of features (ProvisioningRequests) not provisioned
	private List                  	exceptionList = null;
	// flag indicating whether a restart is required after processing
	private boolean               	restartRequired = false;
	// flag indicating whether network errors occurred during processing
	private boolean					hasNetworkError = false;
	
	// default constructor
	public DefaultFeatureHandler()
	{	
	}
	
	// Wraps the requests as feature requests and runs them through the update checker.
	protected void run(List installList,
					   boolean showLicenseDialog,
		               IProgressMonitor monitor)	
	{		
		// build feature requests
		List checkList = new ArrayList();		
		
		// The loop stops wrapping requests once the monitor is cancelled, so a cancel here passes
		// only the requests wrapped so far to the update checker.
		for (int i=0; !monitor.isCanceled() && i<installList.size(); i++)
		{	
			ProvisioningRequest request = (ProvisioningRequest) installList.get(i);
			// FeatureReq copies the request, so anything the checker changes does not reach the
			// caller's list.
			checkList.add(new FeatureReq(request));			
		}
		
		// check for updates		
		UpdateChecker updateChecker = new UpdateChecker();
		updateChecker.setShowLicense(showLicenseDialog);		
		// The results are read back only after doCheck returns, so the getters below report the
		// most recent run.
		updateChecker.doCheck(checkList, monitor);		
		exceptionList = updateChecker.getExceptionList();			
		restartRequired = updateChecker.getRestartRequired();
		hasNetworkError = updateChecker.getHasNetworkError();
	}	

	/**
	 * @return a list of ProvisioningRequests for feature(s) not provisioned.
	 */
	protected List getExceptionList()
	{
		// This is null until run has been called. After a run it holds whatever list the update
		// checker returned.
		return exceptionList;
	}	
	
	/**		
	 * @return whether a restart is required after processing.
	 */
	protected boolean getRestartRequired()
	{
		return restartRequired;
	}

	/**
	 * Returns true if partial results should be reported. 
	 */
	protected boolean getAllowPartialResults()
	{
		// This always returns true, so partial results are always allowed for this handler.
		return true;
	}

	/**
	 * @return Returns the hasNetworkError.
	 */
	protected boolean getHasNetworkError()
	{
		return this.hasNetworkError;
	}
	
}
