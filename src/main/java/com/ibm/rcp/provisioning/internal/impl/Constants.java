/*
 * Holds the shared constants for provisioning: job completion codes, the plugin id, system
 * property names, qualified property keys under one prefix, job names, operation names, default
 * request values, permission file names and a flag for Unix-like platforms. InstallManifestParser
 * and ProvisioningRequestValidator read the install and uninstall operation names, and the
 * validator tags every status it builds with PLUGIN_ID.
 */
package com.ibm.rcp.provisioning.internal.impl;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.QualifiedName;

/**
 * Common constants used by other provisioning classes.
 */
public class Constants {
	// Job completion severities
	public final static int SUCCESS = 0;
	public final static int FAILURE = 1;
	public final static int FAILURE_PARTIAL_RESULTS = 2;
	public final static int CANCEL = 9;
	
	/**
	 * STATUS_PLUGIN_ID and PLUGIN_ID hold the same string, so a status built with either carries
	 * the same plugin id.
	 */
	public static final String STATUS_PLUGIN_ID          = "com.ibm.rcp.provisioning";  //$NON-NLS-1$
	public static final String PLUGIN_ID = "com.ibm.rcp.provisioning";

	public static final String JUNIT_RUNNING             = "junitRunning";

	// System properties
	public static final String PROP_PROVISIONING_MANIFEST         = "provisioning.manifest";  //$NON-NLS-1$
	public static final String PROP_PROVISIONING_MANIFEST_VERSION = "provisioning.manifest.version"; //$NON-NLS-1$
	public static final String PROP_RCP_INSTALL_ID                = "rcp.install.id"; //$NON-NLS-1$
	
	/**
	 * The prefix has the same value as the plugin id and is the qualifier for every QualifiedName
	 * key below.
	 */
	public static final String PROPERTY_PREFIX = "com.ibm.rcp.provisioning";                       
	
	/**
	 * Each key pairs PROPERTY_PREFIX with a local name, so this one is the pair
	 * (com.ibm.rcp.provisioning, waitTime); two keys are equal only when both parts match.
	 */
	public static final QualifiedName PROP_PROVISIONING_RESTART_WAIT_TIME        = new QualifiedName(PROPERTY_PREFIX, "waitTime"); //$NON-NLS-1$
	public static final QualifiedName PROP_PROVISIONING_RESTART_NUMBER_OF_PROMPTS= new QualifiedName(PROPERTY_PREFIX, "numberOfPrompts"); //$NON-NLS-1$
	public static final QualifiedName PROP_PROVISIONING_RESTART_NAME             = new QualifiedName(PROPERTY_PREFIX, "name"); //$NON-NLS-1$
	public static final QualifiedName PROP_PROVISIONING_RESTART_VERSION          = new QualifiedName(PROPERTY_PREFIX, "version"); //$NON-NLS-1$
	public static final QualifiedName PROP_PROVISIONING_RESTART_APPS             = new QualifiedName(PROPERTY_PREFIX, "apps"); //$NON-NLS-1$
	public static final QualifiedName PROP_PROVISIONING_RESULT                   = new QualifiedName(PROPERTY_PREFIX, "result"); //$NON-NLS-1$
	public static final QualifiedName PROP_PROVISIONING_LICENSE_OPERATIONS       = new QualifiedName(PROPERTY_PREFIX, "licenseOperations"); //$NON-NLS-1$

	public static final String JOB_PROVISIONING_OPERATION = "Provisioning Operation";
	public static final String JOB_SHUTDOWN_OPERATION = "Shutdown Operation";
	public static final String JOB_RESTART_OPERATION = "Restart Operation";
	public static final String JOB_ALERT_OPERATION = "Alert Operation";
	public static final String JOB_LICENSE_OPERATION = "License Operation";

	// Operations
	public static final String OPERATION_INSTALL = "install";  //$NON-NLS-1$
	/**
	 * InstallManifestParser sets uninstall as the action of a feature marked remove="true" that
	 * has no action, and install otherwise; the validator compares actions against these names
	 * case-sensitively.
	 */
	public static final String OPERATION_UNINSTALL = "uninstall";  //$NON-NLS-1$
	public static final String OPERATION_UPDATE = "update";  //$NON-NLS-1$
	public static final String OPERATION_PROVISION = "provision";  //$NON-NLS-1$
	public static final String OPERATION_CONFIG_INSTALL_HANDLER = "configinstallhandler"; //$NON-NLS-1$
	public static final String OPERATION_UNCONFIG_INSTALL_HANDLER = "unconfiginstallhandler"; //$NON-NLS-1$
	public static final String OPERATION_CLEANUP = "cleanup";  //$NON-NLS-1$

	public static final String RCPLAUNCHER_PROV_OPERATION = "userProvLaunch";
	
	/**
	 * All defaults are strings, including the show and required flags, which hold the text "false"
	 * rather than a boolean.
	 */
	public static final String DEFAULT_UID = "Admin.added.requests";
	public static final String DEFAULT_VERSION = "1.0.0";
	public static final String DEFAULT_NAME = "None";
	public static final String DEFAULT_DESCRIPTION = "None";
	public static final String DEFAULT_SHOW = "false";
	public static final String DEFAULT_REQUIRED = "false";

	public static final String DOT_PERMISSIONS = "permissions.properties";
	public static final String EXECUTABLES = "permissions.executable";
	/**
	 * Computed once, when the class is initialized, by comparing Platform.getOS() with five names;
	 * any other platform name gives false. The field is not final, so it can be reassigned after
	 * initialization.
	 */
	public static boolean OS_UNIX =
		"hpux".equals(Platform.getOS()) || //$NON-NLS-1$
		"aix".equals(Platform.getOS()) || //$NON-NLS-1$
		"linux".equals(Platform.getOS()) || //$NON-NLS-1$
		"solaris".equals(Platform.getOS()) || //$NON-NLS-1$
		"macosx".equals(Platform.getOS()); //$NON-NLS-1$	
	/**
	 * The value includes the -D prefix, so it is in the form of a JVM command-line argument rather
	 * than a bare property name.
	 */
	public static final String PROP_OSGI_CLEAN = "-Dosgi.clean";

}
