package com.ibm.rcp.provisioning.internal.requirements;

import com.ibm.rcp.provisioning.ProvisioningRequest;
import com.ibm.rcp.provisioning.ProvisioningService;
import com.ibm.rcp.provisioning.internal.core.PreferenceManager;
import com.ibm.rcp.provisioning.internal.core.ProvisioningUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class Provisioning
{		
	private static final String CLAZZ_NAME = Provisioning.class.getName();
	private static final String PKG = Provisioning.class.getPackage().getName();
	private static Logger _logger = Logger.getLogger(PKG);
		
	// default constructor
	public Provisioning()
	{
		super();		
	}

	/**
	 * Runs the requests through DefaultFeatureHandler. How the returned status is built depends on
	 * the provisioningOperation system property.
	 */
	public IStatus provision(List provisioningRequests, boolean showLicense, IProgressMonitor monitor) 
	{		
		IStatus status = Status.OK_STATUS;
		DefaultFeatureHandler proc = new DefaultFeatureHandler();	
		proc.run(provisioningRequests, showLicense, monitor);
		boolean needToRestart = proc.getRestartRequired();
		List exceptionList = proc.getExceptionList();
			
		// If no operation is provided, the result of the operation is always reported.
		// A known operation reports a restart code; an unknown one is only logged.
		String operation = System.getProperty("provisioningOperation");  //$NON-NLS-1$
		if (operation != null) {		
			if (operation.equals("install") || operation.equals("update") || operation.equals("provision")) {  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				// A restart is signalled through the status code: ISTATUS_CODE_RESTART_REQUIRED when a
				// restart is needed, 0 otherwise.
				final int restartCode = needToRestart ? ProvisioningService.ISTATUS_CODE_RESTART_REQUIRED : 0;
				
				if (exceptionList.size() == 0) {
					_logger.logp(Level.FINE, CLAZZ_NAME, "provision", "Provisioning completed with no errors.");  //$NON-NLS-1$ //$NON-NLS-2$
					status = new Status((monitor.isCanceled() ? IStatus.CANCEL : IStatus.OK), PKG, restartCode, "", null);  //$NON-NLS-1$				
				} else {
					_logger.logp(Level.FINE, CLAZZ_NAME, "provision", "Provisioning completed with errors.");  //$NON-NLS-1$ //$NON-NLS-2$
					status = ProvisioningUtils.createStatusFromResults(exceptionList, provisioningRequests.size(), monitor.isCanceled(), needToRestart);
				}
			} else {
				// For an unknown operation value, the status stays OK_STATUS even if requests
				// failed.
				_logger.logp(Level.FINE, CLAZZ_NAME, "provision", "Provisioning can not continue due to an unknown provisioning operation!");  //$NON-NLS-1$ //$NON-NLS-2$
			}				
		} else {
			status = ProvisioningUtils.createStatusFromResults(exceptionList, provisioningRequests.size(), monitor.isCanceled(), needToRestart);
		}
		
		return status;
	}
	
	public IStatus processDeferredActions(IProgressMonitor monitor) {
	  IStatus status = Status.OK_STATUS;
			
	  _logger.entering(CLAZZ_NAME, "processDeferredActions");
	  
	  List exceptionList = null;
	  	  
	  // ///////////////////////////////////////////
	  // uninstall features that need it
	  // ///////////////////////////////////////////
	  String uninstallFeatures = PreferenceManager.getPreference("features.to.uninstall");  //$NON-NLS-1$
	  // The deferred uninstall list is stored as a preference. When it is absent or empty, nothing
	  // is done and OK is returned.
	  if (uninstallFeatures != null && uninstallFeatures.length() > 0) {
	    List provisioningRequests = parseRequestsFromString(uninstallFeatures, "uninstall");  //$NON-NLS-1$
	    
	    if (_logger.isLoggable(Level.CONFIG)) {
        StringBuffer sb = new StringBuffer(2048);
        sb.append("Processing uninstall requests:").append('\n');
        
        for (int i = 0; i < provisioningRequests.size(); i++) {
          ProvisioningRequest r = (ProvisioningRequest)provisioningRequests.get(i);
          sb.append('\t').append('[').append(i).append("]: ").append(r.toString()).append('\n'); //$NON-NLS-1$
        }
    
        _logger.logp(Level.CONFIG, CLAZZ_NAME, "processDeferredActions", sb.toString());
      }
	    
	    // reading feature Platform XML file before uninstallation is started
	    ProvisioningUtils.processBasePlatformXML(provisioningRequests);      
	    
	    exceptionList = ProvisioningUtils.uninstallRequests(provisioningRequests, monitor);
	    
	    if (!monitor.isCanceled()) {
	      // The list is cleared only when the run was not cancelled, so a cancelled uninstall is
	      // tried again next time. Requests that failed are still removed.
	      PreferenceManager.removePreference("features.to.uninstall");  //$NON-NLS-1$
	    } else {
	      _logger.logp(Level.FINEST, CLAZZ_NAME, "processDeferredActions", "Monitor indicates cancellation status, so not clearing features to uninstall list");
	    }
	    
	    if (exceptionList != null && exceptionList.size() > 0) {
	      _logger.logp(Level.FINE, CLAZZ_NAME, "processDeferredActions", "Process deferred feature actions completed with errors.");  //$NON-NLS-1$ //$NON-NLS-2$					
	      // The total count of 0 is passed here, unlike provision, which passes the number of
	      // requests.
	      status = ProvisioningUtils.createStatusFromResults(exceptionList, 0, monitor.isCanceled(), false);
	    }
	  }
	  
	  _logger.exiting(CLAZZ_NAME, "processDeferredActions", status);
	  return status;
	}
	
	/**
	 * Static utility to convert a string list of requests into a ProvisioningRequest objects.
	 */
	private static List parseRequestsFromString(String parseString, String actionType) {
	  List requests = new ArrayList();
	  // Entries are separated by "|", and each entry is either name,version,site or
	  // name_version,site or name_version.
	  StringTokenizer outer = new StringTokenizer(parseString, "|");  //$NON-NLS-1$
	  
	  while (outer.hasMoreTokens()) {
	    String querystr = outer.nextToken();
	    String featName = null;
	    String featVersion = null;
	    String targetSite = null;
	    
	    // read everything up until the last ","
	    int lastComma = querystr.lastIndexOf(",");  //$NON-NLS-1$
	    
	    // With a comma, the text after the last comma is the target site. For example,
	    // "a.b,1.0,site" gives id "a.b", version "1.0" and site "site".
	    if (lastComma != -1) {	      
	      String theRest = querystr.substring(0, lastComma);       
	     
	      // scan for remaining instance of ","
	      if (theRest.lastIndexOf(",") != -1) {  //$NON-NLS-1$ // should remain in version argument 
	        featName = theRest.substring(0, theRest.lastIndexOf(","));  //$NON-NLS-1$
	        featVersion = theRest.substring(theRest.lastIndexOf(",") + 1); //$NON-NLS-1$
	      } else { // only one entry? then read everything to right of "_" into feature version
	        // With only one comma, the id and version are split at the last underscore. For
	        // example, "a.b_1.0,site" gives id "a.b" and version "1.0". If there is no underscore,
	        // substring throws StringIndexOutOfBoundsException.
	        featName = theRest.substring(0, theRest.lastIndexOf("_"));  //$NON-NLS-1$
	        featVersion = theRest.substring(theRest.lastIndexOf("_") + 1); //$NON-NLS-1$
	      }
	      
	      // grab what we have to the right of the last comma and put it into target site
	      targetSite = querystr.substring(lastComma + 1);
	    } else {
	      // Without a comma, the entry is split at the last underscore. An entry with no
	      // underscore throws StringIndexOutOfBoundsException.
	      featName = querystr.substring(0, querystr.lastIndexOf("_"));  //$NON-NLS-1$
	      featVersion = querystr.substring(querystr.lastIndexOf("_") + 1);  //$NON-NLS-1$
	    }
	    
	    
	    ProvisioningRequest r = new ProvisioningRequest();
	    r.setId(featName);
	    r.setVersion(featVersion);
	    // Deferred requests always use the perfect match rule, so only the exact version recorded
	    // is acted on.
	    r.setMatch("perfect");  //$NON-NLS-1$
	    if (lastComma != -1) {
	      r.setTargetSite(targetSite);
	    }
	    if (actionType != null) {
	      r.setAction(actionType);
	    }
	    
	    requests.add(r);
	  }
	  
	  return requests;
	}
}
