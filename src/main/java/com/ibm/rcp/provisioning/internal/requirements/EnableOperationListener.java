/*
 * Reports progress of a batch configure operation to StatusLogger. beforeExecute sets the starting
 * count from the batch size; afterExecute then logs a localized enabling step, with the feature's
 * versioned identifier, for each processed configure and logs unprocessed ones only at FINEST.
 * Both methods return true.
 */
package com.ibm.rcp.provisioning.internal.requirements;

import com.ibm.rcp.provisioning.internal.messages.Messages;
import com.ibm.rcp.provisioning.internal.utils.StatusLogger;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.internal.operations.BatchConfigOperation;
import org.eclipse.update.internal.operations.ConfigOperation;
import org.eclipse.update.operations.IFeatureOperation;
import org.eclipse.update.operations.IOperation;
import org.eclipse.update.operations.IOperationListener;

public class EnableOperationListener implements IOperationListener { 
  private static final String CLAZZ_NAME = EnableOperationListener.class.getName();
  private static final String PKG = EnableOperationListener.class.getPackage().getName();
  private static Logger _logger = Logger.getLogger(PKG);
  /**
   * Step number passed to StatusLogger; it advances only when a processed configure is logged.
   */
  private int count = 0;
  private int total = 0;
  public EnableOperationListener(int total) {
    this.total = total;
  }

  public boolean afterExecute(IOperation op, Object ctx) {
    if (op instanceof ConfigOperation) {
      boolean processed = ((ConfigOperation)op).isProcessed();
      IFeature feature = ((ConfigOperation)op).getFeature();
      // Unlike the disable listener, there is no duplicate check here: each processed operation
      // logs and advances the count.
      if (processed) {
        Object[] extras = new Object[] {feature.getVersionedIdentifier().toString()};
        String msg = NLS.bind(Messages.str_enabling, extras);        
        StatusLogger.logInstallStatus("null", count++, total, 0, 0, 0, msg);
      } else {
        _logger.logp(Level.FINEST, CLAZZ_NAME, "afterExecute", "Feature " + feature.getVersionedIdentifier() + " was not configured");	
      }        
    }
    return true;
  }

  public boolean beforeExecute(IOperation op, Object ctx) {
    BatchConfigOperation bcop = (BatchConfigOperation)op;
    IFeatureOperation[] operations = bcop.getOperations();
    // With total 8 and 3 operations in the batch, count starts at 5 and steps 5, 6, 7.
    count = total - operations.length;
    return true;
  }
}
