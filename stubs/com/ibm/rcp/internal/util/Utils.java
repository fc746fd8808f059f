/*
 * Stand-in for the platform's launch utilities: it answers from the real launch of this JVM.
 */
package com.ibm.rcp.internal.util;

public class Utils {

	/** The id of the plug-in's provisioning application */
	private static final String PROVISIONING_APPLICATION = "com.ibm.rcp.provisioning.ProvisioningApplication";

	/**
	 * @return true when this JVM was started to run the provisioning application
	 */
	public static boolean isProvisioningLaunch() {
		return PROVISIONING_APPLICATION.equals(System.getProperty("eclipse.application"));
	}
}
