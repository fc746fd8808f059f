package com.ibm.rcp.provisioning.internal.core;

/**
 * This class is used to indicate that errors occured
 * during a provisioning operation
 */
public class ProvisioningOperationException extends RuntimeException {

	/**
	 * Unchecked, so provisioning failures can propagate without throws clauses; this form keeps
	 * the underlying cause.
	 */
	public ProvisioningOperationException(Throwable ex) {
		super(ex);
	}

	public ProvisioningOperationException(String string) {
		super(string);
	}	
}
