/*
 * Reports progress of a batch unconfigure operation to StatusLogger. beforeExecute must run first:
 * it sets the starting count from the batch size, and afterExecute then logs one localized
 * disabling step for each processed unconfigure, skipping a repeat of the feature just logged.
 * Both methods return true.
 */
package com.ibm.rcp.provisioning.internal.requirements;

import com.ibm.rcp.provisioning.internal.messages.Messages;
import com.ibm.rcp.provisioning.internal.utils.StatusLogger;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.internal.operations.BatchUnconfigOperation;
import org.eclipse.update.internal.operations.UnconfigOperation;
import org.eclipse.update.operations.IFeatureOperation;
import org.eclipse.update.operations.IOperation;
import org.eclipse.update.operations.IOperationListener;

public class DisableOperationListener implements IOperationListener { 
  private static final String CLAZZ_NAME = DisableOperationListener.class.getName();
  private static final String PKG = DisableOperationListener.class.getPackage().getName();
  private static Logger _logger = Logger.getLogger(PKG);
  
  private int count = 0;
  private int total = 0;
  /**
   * Last feature logged, used to suppress back-to-back duplicate steps.
   */
  private IFeature prevFeature = null;
  
  public DisableOperationListener(int total) {
    this.total = total;
  }

  public boolean afterExecute(IOperation op, Object ctx) {
    if (op instanceof UnconfigOperation) {
      boolean processed = ((UnconfigOperation)op).isProcessed();
      IFeature feature = ((UnconfigOperation)op).getFeature();
      if (processed) {
        // Only consecutive operations on an equal feature are merged; a feature that reappears
        // after a different one is logged and counted again.
        if (prevFeature == null || !feature.equals(prevFeature)) {
          prevFeature = feature;
          Object[] extras = new Object[] {feature.getVersionedIdentifier().toString()};
          String msg = NLS.bind(Messages.str_disabling, extras);  
          StatusLogger.logInstallStatus("null", count++, total, 0, 0, 0, msg);  
        }
      } else {
        _logger.logp(Level.FINEST, CLAZZ_NAME, "afterExecute", "Feature " + feature.getVersionedIdentifier() + " was not unconfigured");	
      }
    }  
    return true;
  }

  public boolean beforeExecute(IOperation op, Object ctx) {
    BatchUnconfigOperation buop = (BatchUnconfigOperation)op;
    IFeatureOperation[] operations = buop.getOperations();
    // Starts the count past the work already done: with total 10 and 4 operations in this batch,
    // count starts at 6 and steps 6, 7, 8, 9.
    count = total - operations.length;
    return true;
  }
}
