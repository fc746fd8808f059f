/*
 * Uninstalls one feature from the site it is currently configured on, serving as its own operation
 * listener whose before- and after-callbacks return true. run first looks the feature up in the
 * install registry under "feature_" plus its versioned identifier and only logs when it is absent.
 * Otherwise it requires that the site root, and its features and plugins folders when they exist,
 * pass a write test, then executes an uninstall operation with the caller's monitor. CoreException
 * and InvocationTargetException failures are logged as warnings and rethrown to the caller.
 */
package com.ibm.rcp.provisioning.internal.requirements;

import com.ibm.rcp.provisioning.internal.core.ProvisioningUtils;
import com.ibm.rcp.provisioning.internal.messages.Messages;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.ISite;
import org.eclipse.update.internal.core.InstallRegistry;
import org.eclipse.update.operations.IOperation;
import org.eclipse.update.operations.IOperationListener;
import org.eclipse.update.operations.IUninstallFeatureOperation;
import org.eclipse.update.operations.OperationsManager;

public class UninstallCmd implements IOperationListener {
		
	/** Class name */
    private static final String CLAZZ_NAME = UninstallCmd.class.getName();
		
	/** Package */
    private static final String PKG = UninstallCmd.class.getPackage().getName();
    
    private static Logger _logger = Logger.getLogger(PKG);

    /** The update feature */
    private IFeature feature;
    
    /**
     * Constructor
     */
    public UninstallCmd(IFeature feature) {
    	this.feature = feature;
    }
    
    /**
     * Uninstalls the feature from its configured site, if the install registry knows it.
	 */
	public void run(IProgressMonitor monitor) throws Throwable  {
    	final String METHOD_NAME = "run";
    	
		_logger.entering(CLAZZ_NAME, METHOD_NAME, "Uninstalling " + this.feature.getVersionedIdentifier());
        
        ISite featureSite = feature.getSite();
        IConfiguredSite site = featureSite.getCurrentConfiguredSite();
        
        if (_logger.isLoggable(Level.FINEST)) {
        	_logger.logp(Level.FINEST, CLAZZ_NAME, METHOD_NAME, "Feature " + feature.getVersionedIdentifier().toString() + " is found on site " + featureSite.getURL().getPath());
        }
        
        // If feature isn't in install registry, skip
        String featureRegistryKey = "feature_" + feature.getVersionedIdentifier();
        // A missing registry entry is not an error: run logs at INFO and returns normally without
        // touching the site.
        if (InstallRegistry.getInstance().get(featureRegistryKey) == null) {
            String nlsMsg = NLS.bind(Messages.feature_not_found_in_install_registry, new Object[] { feature.getVersionedIdentifier() });
        	_logger.logp(Level.INFO, CLAZZ_NAME, METHOD_NAME, nlsMsg);
        } else {
        	// t records a caught failure so the finally block logs it once; exceptions other than
        	// the two caught types propagate without this warning.
        	Throwable t = null;
	        
        	try {
	        	// Uninstall the feature
	        	IUninstallFeatureOperation operation =
	        		OperationsManager.getOperationFactory().createUninstallOperation(site, feature);
	        	
	            // getFile yields the URL's path part; for a site URL of file:/opt/app/ siteRoot is
	            // "/opt/app/", featuresPath becomes "/opt/app//features", and java.io.File
	            // collapses the doubled separator.
	            String siteRoot = site.getSite().getURL().getFile();
	            String featuresPath = siteRoot + File.separator + "features";
	            String pluginsPath = siteRoot + File.separator + "plugins";
	            File featuresDir = new File(featuresPath);
	            File pluginsDir = new File(pluginsPath);
	            
				// Each later test runs only while the earlier ones passed, and a folder that does
				// not exist is skipped rather than counted as a failure.
				boolean deletePermitted = ProvisioningUtils.performWriteTest(new File(siteRoot));
				
				if (deletePermitted && featuresDir.exists())
					deletePermitted = ProvisioningUtils.performWriteTest(featuresDir);
				
				if (deletePermitted && pluginsDir.exists())
					deletePermitted = ProvisioningUtils.performWriteTest(pluginsDir);

				if (!deletePermitted) {
		        	String nlsMsg = NLS.bind(Messages.UninstallCmd_FeatureUninstallWriteFailure, new Object[] { feature.getVersionedIdentifier().toString(), site.getSite().getURL().getPath() });
					Status status = new Status(IStatus.ERROR, this.feature.getVersionedIdentifier().toString(), 0, nlsMsg, null);
        			// Thrown inside the try, so the CoreException catch below records it for the
        			// warning log before it reaches the caller.
        			throw new CoreException(status);
				}
				
		        // The operation, created above, is executed only after every write test passed;
		        // this listener never vetoes it.
		        operation.execute(monitor, this);
		        
		        if (_logger.isLoggable(Level.FINEST)) {
		        	_logger.logp(Level.FINEST, CLAZZ_NAME, METHOD_NAME, "Uninstalled feature " + feature.getVersionedIdentifier().toString() + " on site " + site.getSite().getURL().getPath());
		        }
        	} catch (CoreException e) {
        		t = e;
        		throw e;
        	} catch (InvocationTargetException e) {
        		// The cause is rethrown so the caller sees the underlying exception; an
        		// InvocationTargetException without a cause is rethrown itself.
        		Throwable targetException = e.getCause();
        		if (targetException == null)
        			targetException = e;
        		t = targetException;
        		throw targetException;
        	} finally {
        		if (t != null) {
		        	String nlsMsg = NLS.bind(Messages.UninstallCmd_FeatureUninstallFailure, feature.getVersionedIdentifier().toString());
		        	_logger.logp(Level.WARNING, CLAZZ_NAME, METHOD_NAME, nlsMsg, t);
        		}
        	}
        }

        // The exit is logged only on a normal return; any rethrown exception skips it.
        _logger.exiting(CLAZZ_NAME, METHOD_NAME);
	}

    /* (non-Javadoc)
     * @see org.eclipse.update.operations.IOperationListener#afterExecute(org.eclipse.update.operations.IOperation, java.lang.Object)
     */
    public boolean afterExecute(IOperation operation, Object object) {
        return true;
    }

    /* (non-Javadoc)
     * @see org.eclipse.update.operations.IOperationListener#beforeExecute(org.eclipse.update.operations.IOperation, java.lang.Object)
     */
    public boolean beforeExecute(IOperation operation, Object object) {
        return true;
    }
	
}
