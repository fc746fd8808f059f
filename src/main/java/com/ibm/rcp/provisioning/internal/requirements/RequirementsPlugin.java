/*
 * Activates the provisioning requirements bundle. On start it keeps the bundle context, sets the
 * preference lookup order and registers a console command provider at the highest service ranking.
 * Unless Utils.isProvisioningLaunch() is true, start also launches a background thread for
 * deferred actions and removes "-Dosgi.clean" from rcpinstall.properties under the rcp.data
 * directory. On stop it cancels that thread, waits up to three seconds for it, releases the
 * command provider reference and clears the static instance. getVerificationListenerService builds
 * an IVerificationListener from the extension whose id matches a preference value.
 */
package com.ibm.rcp.provisioning.internal.requirements;

import com.ibm.rcp.internal.util.Utils;
import com.ibm.rcp.provisioning.ProvisioningService;
import com.ibm.rcp.provisioning.ProvisioningServiceFactory;
import com.ibm.rcp.provisioning.internal.core.PreferenceManager;
import com.ibm.rcp.provisioning.internal.core.ProvisioningUtils;
import com.ibm.rcp.provisioning.internal.messages.Messages;
import com.ibm.rcp.provisioning.internal.utils.ProvisioningCommandProvider;

import java.io.File;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.framework.console.CommandProvider;
import org.eclipse.osgi.util.NLS;
import org.eclipse.update.core.IVerificationListener;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

/**
 * The activator for the provisioning requirements plugin
 */
public class RequirementsPlugin implements BundleActivator {

    private static final String CLASS_NAME = RequirementsPlugin.class.getName();
	
    private static final String PKG = RequirementsPlugin.class.getPackage().getName();
    
    private static Logger _logger = Logger.getLogger(PKG);
    
	/** The plugin instance */
	private static RequirementsPlugin plugin = null;
	
	/** Extension point namespace */
	private static final String EXTENSION_POINT_NAMESPACE = "com.ibm.rcp.security.update";
	
	/** Preference key of the verification listener id */
	private static final String VERIFICATION_LISTENER = "VERIFICATION_LISTENER";
	
	/** The plugin bundle context */
	private BundleContext context = null;
	
	/** The command provider registration */
	private ServiceRegistration registration = null;
	
	/** Deferred actions thread */
	private DeferredActionsProcessingThread deferredActionsThread = null;
	
	/**
	 * Constructor
	 */
	public RequirementsPlugin() {
		super();
		// The static reference is set on construction, not in start, so getDefault returns this
		// instance before start has run; stop sets it back to null.
		plugin = this;
	}

	/**
	 * Get the plugin context
	 * 
	 * @return
	 * 		Plugin context
	 */
	public BundleContext getContext() {
		return this.context;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext bc) throws Exception {
		this.context = bc;
        
        // Set the preferences lookup order
        PreferenceManager.setPreferencesLookupOrder();

        Dictionary prop = new Hashtable();
        // Integer.MAX_VALUE as the service ranking puts this provider ahead of any other
        // CommandProvider service when the framework orders them by ranking.
        prop.put(Constants.SERVICE_RANKING, new Integer(Integer.MAX_VALUE));
        // The registration is kept because stop reads its reference, so stop relies on start
        // having reached this line.
        registration = context.registerService(CommandProvider.class.getName(), new ProvisioningCommandProvider(), prop);
        
        if (!Utils.isProvisioningLaunch()) {
            // Start deferred actions thread
            this.deferredActionsThread = new DeferredActionsProcessingThread();
            // The thread does work only when deferred actions exist and the preference
            // runDeferredActionsOnStartup is true; otherwise run returns at once.
            this.deferredActionsThread.start();
            
            /**
             * Remove "-Dosgi.clean" from the users rcpinstall.properties.
             */
            _logger.logp(Level.INFO, CLASS_NAME, "start", "Disabling -clean in users rcpinstall.properties.");
            // If rcp.data is unset, dataArea is null and new File(null, child) resolves
            // ".config/rcpinstall.properties" against the current working directory.
            String dataArea = System.getProperty("rcp.data");
            File rcpInstallPropFile = new File(dataArea, ".config/rcpinstall.properties");
            Properties p = ProvisioningUtils.loadPropertiesFile(rcpInstallPropFile);
            // Removing a key that is absent changes nothing, but the file is still saved below.
            p.remove("-Dosgi.clean");
            ProvisioningUtils.savePropertiesFile(rcpInstallPropFile, p);
        }
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext bc) throws Exception {
		if (deferredActionsThread != null) {
			if (deferredActionsThread.isAlive()) {
				// cancel only flags the progress monitor; the join gives processDeferredActions up
				// to 3000 ms to notice, and stop goes on even if the thread is still alive
				// afterwards.
				deferredActionsThread.cancel(); 
				try {
					deferredActionsThread.join(3000L);
				} catch (Throwable t) {
				}
			}
			deferredActionsThread = null;
		}
		
        bc.ungetService(registration.getReference());
		registration = null;
		plugin = null;
	}

	/**
	 * Get the plugin instance
	 * 
	 * @return
	 * 		Plugin instance
	 */
	public static RequirementsPlugin getDefault() {
		return plugin;
	}
	
	/**
	 * Get the configured verification listener service, if any.
	 * 
	 * @return
	 * 		Verification listener service
	 */
	public IVerificationListener getVerificationListenerService() {
		IVerificationListener listener = null;
		final String METHOD_NAME = "getVerificationListenerService";
		
		// The value is read under the com.ibm.rcp.security.update qualifier with no default, so id
		// is null when unset; a null or empty id skips the lookup and the method returns null with
		// nothing logged.
		final String id = Platform.getPreferencesService().getString(
                               EXTENSION_POINT_NAMESPACE,
                               VERIFICATION_LISTENER,
                               null,
                               null);
		
		if(id != null && id.length() > 0)
		{
			boolean found = false;

			IConfigurationElement[] config = Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT_NAMESPACE, "verificationListener");

			/* Check if there is a extension has the specified Id*/
			if (config != null) {
				// The loop ends at the first element whose id matches and whose class is created;
				// if creation fails, a warning is logged and later elements with the same id are
				// still tried.
				for (int i = 0; i < config.length && !found; i++) {
	
					String listenerId = config[i].getAttribute("id");
	
					if (id.equals(listenerId)) {
						try {
							Object object = config[i].createExecutableExtension("class");
							// A class that is not an IVerificationListener throws
							// ClassCastException here, which the Throwable catch handles like a
							// failed creation.
							listener = (IVerificationListener) object;
							found = true;
						} catch (Throwable t) {
							String nlsMsg = NLS.bind(Messages.RequirementsPlugin_verification_class_failure, id);
							_logger.logp(Level.WARNING, CLASS_NAME, METHOD_NAME, nlsMsg, t);
						}
					}
				}
			}
			/* warn if no listener could be created */
			if (!found) {
				// When no matching element produced a listener, this warning is logged without the
				// exception, so a failed creation yields two warnings.
				String nlsMsg = NLS.bind(Messages.RequirementsPlugin_verification_class_failure, id);
				_logger.logp(Level.WARNING, CLASS_NAME, METHOD_NAME, nlsMsg);

			}
		}
		if (listener != null) {
			_logger.logp(Level.INFO, CLASS_NAME, METHOD_NAME, Messages.RequirementsPlugin_info_verifying_signatures);
		}
		return listener;
	}
	
	/**
	 * Thread to process deferred actions
	 */
	class DeferredActionsProcessingThread extends Thread {
		
		/** Progress monitor */
		private IProgressMonitor _monitor = null;
		
		/**
		 * Constructor
		 */
		public DeferredActionsProcessingThread() {
			super();
			this.setName("DeferredActionsProcessingThread");
		}

		public void cancel() {
			try {
				// _monitor is non-null only while processDeferredActions runs, so cancelling
				// before or after that call has no effect; any Throwable is swallowed so stop is
				// not interrupted.
				if (_monitor != null)
					_monitor.setCanceled(true);
			} catch (Throwable t) {
			}
		}
		
		public void run() {
			if (ProvisioningUtils.deferredActionsToRun() && PreferenceManager.getPreferenceBoolean("runDeferredActionsOnStartup", false)) {
				ProvisioningService ps = ProvisioningServiceFactory.getInstance();
				_monitor = new NullProgressMonitor();
				ps.processDeferredActions(_monitor);
				_monitor = null;
			}
		}
	}	
}
