package com.ibm.rcp.provisioning.internal.impl;

import com.ibm.rcp.provisioning.internal.core.ProvisioningUtils;
import com.ibm.rcp.provisioning.internal.messages.Messages;
import com.ibm.rcp.provisioning.internal.utils.StatusLogger;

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
import org.eclipse.update.internal.operations.UninstallOperation;
import org.eclipse.update.operations.IOperation;
import org.eclipse.update.operations.IOperationFactory;
import org.eclipse.update.operations.IOperationListener;
import org.eclipse.update.operations.IUninstallFeatureOperation;
import org.eclipse.update.operations.OperationsManager;

/**
 * An instance of this class provides an execution framework for the Uninstall operations on Features.
 * Besides uninstalling the Feature on the given site this class also outputs 
 * status messages that give an indication of the progress of the operation.
 */
public class UninstallCmd implements IOperationListener {
    /**
     * class name
     */
    private static final String CLAZZ_NAME = UninstallCmd.class.getName();

    /**
     * package name
     */
    private static final String PKG = UninstallCmd.class.getPackage().getName();

    /**
     * logger for this class
     */
    private static Logger _logger = Logger.getLogger(PKG);

    /**
     * Index of the next progress report; it only grows, once per distinct uninstalled feature seen
     * in afterExecute.
     */
    private int count = 0; // update count

    /**
     * Set once in the constructor and passed unchanged with every progress report.
     */
    private int total = 0; // total update count

    /**
     * To avoid printing progress for configuration already uninstalled, record the previous feature that
     * was uninstalled and check against it on a next call through afterExecute to providing the progress
     */
    private IFeature prevFeature = null;

    /**
     * constructor
     * @param total the total work of the entire update operation
     */
    public UninstallCmd(int total) {
        super();
        this.total = total;
    }

    /**
     * Start the uninstall operation on the feature that was passed in to this method   
     * @param feature to be uninstalled
     * @param monitor progress monitor used to track the uninstall operation
     * @return status returned by the operation: an equivalent of ok status is used if it has
     * already been uninstalled
     */
    public IStatus start(IFeature feature, IProgressMonitor monitor) {
        _logger.entering(CLAZZ_NAME, "start", feature.getVersionedIdentifier()); //$NON-NLS-1$

        IStatus status = Status.OK_STATUS;

        /** if the feature is already uninstalled return the equivalent of an ok status 
         * feature reference would be non-null only if this feature has not been uninstalled
         */
        ISite targetSite = feature.getSite();
        IConfiguredSite cSite = targetSite.getCurrentConfiguredSite();
        // A missing feature reference on the site means this feature is already gone, so the call
        // reports success without creating an operation.
        if (targetSite.getFeatureReference(feature) == null) {
            if (_logger.isLoggable(Level.FINEST)) {
                String msg = new StringBuffer("Feature ").append(feature.getVersionedIdentifier()) //$NON-NLS-1$
                        .append(" has already been uninstalled by previous operation").toString(); //$NON-NLS-1$
                _logger.logp(Level.FINEST, CLAZZ_NAME, "start", msg); //$NON-NLS-1$
            }
            status = Status.OK_STATUS;
        } else {
            // The broken status is read only after the reference check, since a feature absent
            // from the site has nothing to inspect.
            status = cSite.getBrokenStatus(feature);
            if (_logger.isLoggable(Level.FINEST)) {
                String msg = new StringBuffer("Status returned from targetSite.getBrokenStatus is ").append(status) //$NON-NLS-1$
                        .toString();
                _logger.logp(Level.FINEST, CLAZZ_NAME, "start", msg); //$NON-NLS-1$
            }
            // feature is not broken
            if (status.getCode() == IStatus.OK) {
                // is the feature in the InstallRegistry?
                InstallRegistry iReg = InstallRegistry.getInstance();
                Object indexEntry = iReg.get("feature_" + feature.getVersionedIdentifier()); //$NON-NLS-1$
                // With no registry entry the feature is skipped and status stays at the OK code
                // returned by getBrokenStatus, so the caller cannot tell a skip from a successful
                // uninstall except through the INFO log.
                if (indexEntry == null) { // could be a different feature/version that is uninstalled
                    Object[] messageArg1 = new Object[] { feature.getVersionedIdentifier() };
                    String msg = NLS.bind(Messages.feature_not_found_in_install_registry, messageArg1);
                    if (_logger.isLoggable(Level.INFO)) {
                        _logger.logp(Level.INFO, CLAZZ_NAME, "start", msg); //$NON-NLS-1$
                    }
                } else {
                    status = run(feature, cSite, monitor);
                }
            } else { // feature is already partially uninstalled
                if (_logger.isLoggable(Level.FINEST)) {
                    String msg = new StringBuffer("Feature ").append(feature.getVersionedIdentifier()) //$NON-NLS-1$
                            .append(" has already been uninstalled by previous operation").toString(); //$NON-NLS-1$
                    _logger.logp(Level.FINEST, CLAZZ_NAME, "start", msg); //$NON-NLS-1$
                }
                status = Status.OK_STATUS;
            }
        }
        _logger.exiting(CLAZZ_NAME, "start", status); //$NON-NLS-1$
        return status; // return the status or value of a run method.
    }

    /**
     * Uninstalls the specified feature from the specified site.
     * @param feature to be uninstalled on the site
     * @param targetSite The site on which the operation will be performed
     * @param monitor the progress monitor used to track the uninstall operation
     * @return the status of the completed uninstall operation
     */
    public IStatus run(IFeature feature, IConfiguredSite targetSite, IProgressMonitor monitor) {
        IStatus status = Status.OK_STATUS;

        // setup the operation
        IOperationFactory opFactory = OperationsManager.getOperationFactory();
        // This object is passed as the listener so afterExecute can advance the progress count for
        // each uninstalled feature.
        IUninstallFeatureOperation operation = opFactory.createUninstallOperation(targetSite, feature);

        try {
            operation.execute(monitor, this);
            if (_logger.isLoggable(Level.FINEST)) {
                String msg = new StringBuffer("Uninstalled feature ").append(feature.getVersionedIdentifier().toString()) //$NON-NLS-1$
                        .append(" on site ").append(targetSite.getSite().getURL().getPath()).toString(); //$NON-NLS-1$
                _logger.logp(Level.FINEST, CLAZZ_NAME, "run", msg); //$NON-NLS-1$
            }

        } catch (CoreException e) {
            String msg = NLS.bind(Messages.UninstallCmd_FeatureUninstallFailure,
                    feature.getVersionedIdentifier().getIdentifier());
            _logger.logp(Level.WARNING, CLAZZ_NAME, "run", msg, e); //$NON-NLS-1$
            // The status from the exception is returned as is; it may be null, which is why the
            // failed configuration is logged only when it is not.
            status = e.getStatus();
            if (_logger.isLoggable(Level.INFO) && status != null) {
                ProvisioningUtils.logFailedConfiguration(CLAZZ_NAME, "run", feature.getVersionedIdentifier() //$NON-NLS-1$
                        .getIdentifier(), status, true);
            }

        } catch (InvocationTargetException e) {
            // The cause holds the real failure; the wrapper itself is used only when no cause is
            // set, so the ERROR status always carries a throwable.
            Throwable t = e.getCause();
            if (t == null) {
                t = e;
            }

            String msg = NLS.bind(Messages.UninstallCmd_FeatureUninstallFailure,
                    feature.getVersionedIdentifier().getIdentifier());
            _logger.logp(Level.WARNING, CLAZZ_NAME, "run", msg, t); //$NON-NLS-1$
            // The message text comes from the throwable and may be null.
            status = new Status(IStatus.ERROR, PKG, 0, t.getMessage(), t);
        }
        return status;
    }

    /**
     * This method is invoked after an operation is executed by the update system
     * @param operation the operation just executed
     * @param pInst additional data passed by the operation
     */
    public boolean afterExecute(IOperation operation, Object pInst) {
        // Only the update system's own UninstallOperation carries the processed flag and feature
        // read here; any other operation type passes through untouched and still returns true.
        if (operation instanceof UninstallOperation) {
            // To avoid printing progress for configuration already uninstalled, record the previous feature that
            // was uninstalled and check against it on a next call through afterExecute to providing the progress
            boolean processed = ((UninstallOperation) operation).isProcessed();
            IFeature feature = ((UninstallOperation) operation).getFeature();
            if (processed) {
                // The same feature can come back through afterExecute more than once; reporting
                // only when it differs from the last one keeps the count from advancing twice for
                // one feature. Only the immediately previous feature is compared, so a repeat
                // separated by another feature is reported again.
                if ((prevFeature == null) || (!feature.equals(prevFeature))) {
                    this.prevFeature = feature;
                    Object[] messageArg1 = new Object[] { feature.getVersionedIdentifier().toString() };
                    String msg = NLS.bind(Messages.str_uninstalling, messageArg1);
                    // count is passed before it is incremented, so the first reported feature
                    // shows 0 of total, the second 1 of total, and so on; total is the value given
                    // to the constructor and is never changed here.
                    StatusLogger.logInstallStatus("null", //$NON-NLS-1$
                            count++, total, 0, 0, 0, msg);
                }
            } else if (_logger.isLoggable(Level.FINEST)) {
                String msg = new StringBuffer("Feature ").append(feature.getVersionedIdentifier()).append( //$NON-NLS-1$
                        " was not uninstalled").toString(); //$NON-NLS-1$
                _logger.logp(Level.FINEST, CLAZZ_NAME, "afterExecute", msg); //$NON-NLS-1$
            }
        }
        // Returning true in all cases keeps the update system going after every operation,
        // including ones that were not processed.
        return true;
    }

    /**
     * This method is invoked before an operation is executed by the update system
     * @param operation the operation about to be executed
     * @param pInst additional data passed by the operation
     */
    public boolean beforeExecute(IOperation operation, Object pInst) {
        // Nothing is checked before execution; returning true lets every operation run.
        return true;
    }
}
