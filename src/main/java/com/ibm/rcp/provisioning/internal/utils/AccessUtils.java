package com.ibm.rcp.provisioning.internal.utils;

import com.ibm.rcp.provisioning.internal.core.ProvisioningUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Utility methods that assist with provisioning access
 * 
 * 
 */
public class AccessUtils {

	private static final String INSTALL_CONFIG = "rcp.install.config"; //$NON-NLS-1$ 
	private static final String SYSTEM_ADMIN = "rcp.system.admin"; //$NON-NLS-1$ 

	/**
	 * Tests for "multiuser" install mode configuration
	 * 
	 * @return true if the application is in any configuration other than
	 *         single user, false otherwise
	 */
	public static boolean isMultiUserMode() {
		// An unset property counts as single user, so only an explicit value other than "user" (in
		// any case) turns on multiuser mode.
		String config = System.getProperty(INSTALL_CONFIG, "user"); //$NON-NLS-1$
		return !"user".equalsIgnoreCase(config); //$NON-NLS-1$
	}

	/**
	 * Tests for "single" user install mode configuration
	 * 
	 * @return true if the application is in single user configuration, false
	 *         otherwise
	 */
	public static boolean isSingleUserMode() {
		// No default here: an unset property is not single user mode, so with the property unset
		// this method and isMultiUserMode both return false.
		String config = System.getProperty(INSTALL_CONFIG);
		return "user".equalsIgnoreCase(config); //$NON-NLS-1$
	}

	/**
	 * Returns if the current user is a system administrator, determined by the
	 * rcp.system.admin system property
	 * 
	 * @return true if the current user is administrator, false otherwise
	 */
	public static boolean isSystemAdmin() {
		String isSystemAdmin = System.getProperty(SYSTEM_ADMIN);
		// Only the text "true", ignoring case, grants admin; an unset or any other value returns
		// false.
		if (isSystemAdmin != null && isSystemAdmin.equalsIgnoreCase("true")) //$NON-NLS-1$
			return true;
		else
			return false;
	}

	/**
	 * Return if the specified file can be opened for write.
	 * 
	 * @param file
	 *            the file to check for writability.
	 * @return whether the file can be opened for write.
	 */
	public static boolean isFileWritable(File file) {
		boolean writable = false;
		try {
			// Opening in append mode tests write access without truncating an existing file; a
			// missing file is created as a side effect when the directory allows it.
			OutputStream out = new FileOutputStream(file, true);
			out.close();
			writable = true;
		} catch (Throwable ignore) {
		}
		// Any failure, including a null file or a security exception, is caught and reported as
		// not writable.
		return writable;
	}

	/**
	 * Tests to see that is a domain admin
	 * 
	 * @return true if domain admin, false if not
	 */
	public static boolean isDomainAdmin() {
		String rcp_home = System.getProperty("rcp.home");
		boolean retVal = false;
		// The rcp.home property must be set; new File(null) throws a NullPointerException before
		// any check runs.
		File locationFile = new File(rcp_home);

		// Outside single user mode, a non-admin user counts as domain admin when either rcp home
		// or its rcp subfolder passes the write test.
		if (!ProvisioningUtils.isAdmin() && !isSingleUserMode()) {
			// now check for "real" write access
			boolean works = ProvisioningUtils.performWriteTest(locationFile);
			if (works) {
				retVal = true;
			} else {
				// if not working fallback and check rcp folder
				// under rcp home
				String rcpFolder = rcp_home + File.separator + "rcp";
				File rcpDir = new File(rcpFolder);
				works = ProvisioningUtils.performWriteTest(rcpDir);
				if (works) {
					retVal = true;
				}
			}
		} else {
			// In the other branch a device always counts as domain admin, without a write test.
			if (ProvisioningUtils.isDevice()) {
				retVal = true;
			} else {
				// now check for "real" write access under rcp home
				boolean works = ProvisioningUtils.performWriteTest(locationFile);
				if (works) {
					retVal = true;
				}

			}
		}
		return retVal;

	}
	
	/**
	 *  
	 * @return true if provisioningOperation is one of install, uninstall,
	 *         update or cleanup and userProvLaunch is not set
	 */
	public static boolean isInstallerMode() {

		String operation = System.getProperty("provisioningOperation");
		String userLaunch = System.getProperty("userProvLaunch");
		// A set userProvLaunch property turns installer mode off whatever the operation is;
		// operation names match ignoring case.
		if(operation!=null && userLaunch==null && 
				("install".equalsIgnoreCase(operation) || 
				"uninstall".equalsIgnoreCase(operation) ||
				"update".equalsIgnoreCase(operation) ||
				"cleanup".equalsIgnoreCase(operation))) {
			//launch provisioning in "installer" mode
			return true;
		}
		return false;
	}
}
