/*
 * Stand-in for the batch disable operation of a modified update manager; the served update manager
 * has no such class. It disables the features of the operations it is given, as
 * BatchConfigOperation enables them.
 */
package org.eclipse.update.internal.operations;

import org.eclipse.update.operations.IUnconfigFeatureOperation;

public class BatchUnconfigOperation extends BatchConfigOperation {

	public BatchUnconfigOperation(IUnconfigFeatureOperation[] operations, boolean save) {
		super(operations, save);
	}
}
