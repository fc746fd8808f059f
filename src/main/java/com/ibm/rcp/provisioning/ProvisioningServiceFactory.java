/*
 * Hands out a new ProvisioningServiceImpl on every call; the private constructor prevents
 * instances of the factory itself.
 */
package com.ibm.rcp.provisioning;

import com.ibm.rcp.provisioning.internal.impl.ProvisioningServiceImpl;

public class ProvisioningServiceFactory {
	
	private ProvisioningServiceFactory(){
	}	
	public static ProvisioningService getInstance(){
		return new ProvisioningServiceImpl();
	}
}
