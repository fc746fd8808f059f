/*
 * Runs headless provisioning for an RCP installation and also serves provisioning daemon commands.
 * run reads command-line options and launcher properties into instance fields, normalizes the
 * update-site override system property, and then takes one of three paths: cleanup of the base
 * platform configuration, repair of a platform.xml that lists missing or unpatched features, or
 * doProcessing. doProcessing starts a worker thread, polls it and a cancel marker file, reads the
 * outcome from the static provisioningReturnCode and records manifest versions. exitWithCode
 * persists codes to a .provisioning_rc file for an effective admin. After a successful install or
 * update, features listed in a leftover platform.xml.old are re-enabled through the provisioning
 * service.
 */
package com.ibm.rcp.provisioning.application;

import com.ibm.rcp.core.daemon.RcpDCommand;
import com.ibm.rcp.provisioning.ProvisioningRequest;
import com.ibm.rcp.provisioning.ProvisioningServiceFactory;
import com.ibm.rcp.provisioning.internal.core.MatchRule;
import com.ibm.rcp.provisioning.internal.core.PreferenceManager;
import com.ibm.rcp.provisioning.internal.core.ProvisioningUtils;
import com.ibm.rcp.provisioning.internal.impl.ProvisioningServiceImpl;
import com.ibm.rcp.provisioning.internal.messages.Messages;
import com.ibm.rcp.provisioning.internal.utils.AccessUtils;
import com.ibm.rcp.provisioning.internal.utils.MergeErrorHandler;
import com.ibm.rcp.provisioning.internal.utils.ProvisioningManifestUtils;
import com.ibm.rcp.provisioning.internal.utils.StatusLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.PluginVersionIdentifier;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.osgi.util.NLS;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.configuration.IInstallConfiguration;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.SiteManager;
import org.eclipse.update.core.VersionedIdentifier;
import org.eclipse.update.internal.core.ConfiguredSite;
import org.eclipse.update.internal.operations.UpdateUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * The application that runs within the RCP headless JVM. Also handles provisioning DCommands.
 */
public class ProvisioningApplication implements IApplication, RcpDCommand {

    /**
     * Name of a system property holding an update-site list URL; run rewrites it through
     * normalizeUpdateSiteListOverride and then removes it from the system properties when it still
     * does not parse as a URL.
     */
    private static final String PROV_UPDATE_SITE_LIST_OVERRIDE = "provUpdateSiteListOverride";
    /**
     * Marker file under rcpHome; while the worker thread runs, doProcessing checks for it once a
     * second and, when it appears, deletes it and ends with RC_CANCELLED.
     */
    private static final String PROVISIONING_CANCEL_FILE = ".provisioning_cancel";
    /**
     * Properties file under rcpHome that exitWithCode writes with a single rc key, and only for an
     * effective admin.
     */
    private static final String PROVISIONING_RC_FILE = ".provisioning_rc";

    /**
     * Codes passed to exitWithCode and kept in provisioningReturnCode; run itself only returns 0,
     * the restart or relaunch codes of IApplication, or RC_PROV_PROCESS_ERROR for anything else.
     */
    public static final int RC_SUCCESS = 0;
    public static final int RC_FAILURE = 1;
    public static final int RC_FAILURE_PARTIAL_RESULTS = 2;
    public static final int RC_RESTART = 3;
    public static final int RC_NO_MANIFEST_FOUND = 8;
    public static final int RC_CANCELLED = 9;
    /**
     * Starting value of provisioningReturnCode, so doProcessing sees this code and skips its
     * success handling unless setProvisioningReturnCode stored another value.
     */
    public static final int RC_PROV_PROCESS_ERROR = -99;

    // The name of the new update manifest file
    private static final String UPDATE_MANIFEST_FILENAME = "install.update.xml";
    /**
     * Static, so one value is shared by every instance, including one created for a daemon
     * command; doProcessing reads it after the worker thread has ended and passes it to
     * exitWithCode.
     */
    private static int provisioningReturnCode = RC_PROV_PROCESS_ERROR;
    /**
     * Static and filled from the rcp.home system property at the start of run; exitWithCode,
     * getProvisioningProperties and doProcessing resolve files against it, and
     * getProvisioningProperties needs it to be non-null.
     */
    private static String rcpHome = null;

    /**
     * System properties used as fallbacks when the command line lacks the matching option;
     * getProvisioningArgs also writes the resolved operation back under the first name.
     */
    private static final String PROP_PROVISIONING_OPERATION = "provisioningOperation";
    private static final String PROP_PROVISIONING_STATUS_LOG = "provisioningStatusLog";

    // DCommand identifier
    private static final String DCOMMAND_ARG = "-com.ibm.rcp.provisioning#provisioningCommand";

    // DCommand Options
    private static final String PROVISIONING_OPERATION_ARG = "-provisioningOperation";
    /**
     * Options that handleCommand looks for directly after the daemon command marker; the shutdown
     * option takes no value, while the merge option is followed by two manifest URLs.
     */
    private static final String SHUTDOWN_OPERATION_ARG = "-shutdownOperation";
    private static final String MERGEONLY_OPERATION_ARG = "-mergeOperation";
    private static final String PROVISIONING_STATUS_LOG_ARG = "-provisioningStatusLog";

    /**
     * Presence flag: getProvisioningArgs stores the flag text itself, so only whether
     * rcplauncherProvOperation is non-null matters, and it then also sets the userProvLaunch
     * system property to true.
     */
    private static final String RCPLAUNCHER_PROV_OPERATION_ARG = "-userProvLaunch";

    /**
     * Serves only as a switch for verbose logging: getProvisioningArgs swaps the static logger for
     * the com.ibm.rcp.provisioning logger at FINEST, and no value after the option is read.
     */
    private static final String PROV_MANIFEST_ARG = "-provManifest";
    /**
     * Sets propagateChangesToAllUsers, which doProcessing honours only for an update run by an
     * effective admin.
     */
    private static final String PROPAGATE_CHANGES_TO_ALL_USERS_ARG = "-propagateChangesToAllUsers";

    /**
     * Class and package names passed to the logp calls; the package name also names the default
     * logger.
     */
    private static String CLAZZ_NAME = ProvisioningApplication.class.getName();
    private static final String PKG_NAME = ProvisioningApplication.class.getPackage().getName();

    /**
     * Not final because getProvisioningArgs may replace it with the parent package logger; all
     * later logging in the class goes through whichever logger is current.
     */
    private static Logger logger = Logger.getLogger(PKG_NAME);

    /**
     * Per-run state filled by getProvisioningArgs and getProvisioningProperties before
     * doProcessing reads it; manifest is a URL string and may stay null, in which case only an
     * uninstall goes ahead.
     */
    private String manifest = null;
    private String manifestVersion = null;
    private String operation = null;
    private String statusLog = null;
    private String rcplauncherProvOperation = null;
    private boolean propagateChangesToAllUsers = false;

    /**
     * Runs the provisioning application with the given arguments.
     */
    public Object run(Object appData) {
        Integer exitCode;

        // Boxed copies of the class constants that shadow them inside run, so the comparisons
        // below go through intValue on Integer objects.
        final Integer RC_SUCCESS = new Integer(ProvisioningApplication.RC_SUCCESS);
        final Integer RC_PROV_PROCESS_ERROR = new Integer(ProvisioningApplication.RC_PROV_PROCESS_ERROR);

        logger.entering(CLAZZ_NAME, "run");
        // rcp.home locates the installation and rcp.data the workspace; the files handled below
        // are resolved against one of them.
        rcpHome = System.getProperty("rcp.home");
        String rcpData = System.getProperty("rcp.data");

        // Get properties into instance variables
        getProvisioningArgs((String[]) appData);
        // Must follow the argument scan: a provision operation has already set manifest from the
        // command line, and getProvisioningProperties only looks a manifest up when that field is
        // still null or empty.
        getProvisioningProperties();

        // Normalize provUpdateSiteListOverride
        normalizeUpdateSiteListOverride();

        // Validate provUpdateSiteListOverride
        String override = System.getProperty(PROV_UPDATE_SITE_LIST_OVERRIDE);
        // Normalization has already run, so for example a jar URL ending in ! has gained its /
        // before this parse; an override that still fails is logged as a warning and dropped, and
        // provisioning continues without it.
        if (override != null) {
            try {
                new URL(override);
            } catch (MalformedURLException e) {
                // we have a bad override. Log a warning, and clear it.
                String message = NLS.bind(Messages.ProvisioningApplication_BadOverride, override);
                logger.logp(Level.WARNING, CLAZZ_NAME, "run", message, e);
                System.getProperties().remove(PROV_UPDATE_SITE_LIST_OVERRIDE);
            }
        }

        // The status log path comes from getProvisioningArgs, which deleted any older file of that
        // name, so the log holds only this run's entries; it is closed after whichever of the
        // three paths below runs.
        StatusLogger statusLogger = new StatusLogger(statusLog);
        statusLogger.open(); // open the status log

        // Handle cleanup right away. This removes the org.eclipse.update directory after
        // processing the base platform.xml.
        if (operation.equals("cleanup")) {
            // A cleanup run records its completion in the status log with zeroed counters and the
            // setup-complete message.
            StatusLogger.logInstallStatus("null", 0, 0, 0, 0, 0, Messages.str_provisioning_message_setupcomplete_exit);
        }

        // Process deferred actions before any provisioning begins
        if (!operation.equals("install")) {
            // Deferred actions run for every operation except install, and before any manifest is
            // processed or platform.xml is checked.
            ProvisioningServiceFactory.getInstance().processDeferredActions(new NullProgressMonitor());
        }

        if (operation.equals("cleanup")) {
            StatusLogger.logInstallStatus("null", 0, 0, 0, 0, 0, Messages.str_provisioning_message_setupcomplete_exit);
        }

        // Defaults to success; only the doProcessing path can replace it with another code.
        Integer returnCode = new Integer(RC_SUCCESS);
        if (operation.equals("cleanup")) {

            // Cleanup processes the base platform.xml for the manifest, deletes the workspace's
            // .config/org.eclipse.update directory and writes rc 0 for an admin, skipping
            // validation and doProcessing entirely.
            ProvisioningUtils.processBasePlatformXML(manifest);

            // We don't want to leave an old platform.xml file around
            File cd = new File(rcpData, ".config/org.eclipse.update");
            logger.logp(Level.FINE, CLAZZ_NAME, "run", "Deleting the org.eclipse.update directory in " + rcpData);
            ProvisioningUtils.deleteDir(cd);

            exitWithCode(RC_SUCCESS);
        } else if (validatePlatformConfiguration()) {
            // Always exit when validatePlatformConfiguration did work. At this point,
            // it doesn't make sense to do the rest, because the features may no longer exist.
            exitWithCode(RC_SUCCESS);
            // validatePlatformConfiguration returns true only when it removed at least one feature
            // entry from platform.xml; such a run ends here with success and doProcessing is not
            // called.
            returnCode = RC_SUCCESS;
        } else {
            // A non-success result from doProcessing (1, 8 or 9) becomes RC_PROV_PROCESS_ERROR in
            // the mapping at the end, while the exact code has already gone to the rc file through
            // exitWithCode.
            returnCode = (Integer) doProcessing(); // No cleanup required, handle initial installation or maintenance
            // An update also runs both base platform.xml passes against the manifest, whatever
            // doProcessing returned, and after any merge of install.update.xml.
            if (operation.equals("update")) {
                ProvisioningUtils.processBasePlatformXML(manifest);
                ProvisioningUtils.processBasePlatformXML2(manifest);
            }

            // effective user is admin, just processed -userProvLaunch
            if (ProvisioningUtils.isEffectiveAdmin() && rcplauncherProvOperation != null && operation.equals("install")) {

                // Orphaned plugins are cleaned up only for an install started with -userProvLaunch
                // by an effective admin; the branch below covers the multi-user install without
                // that flag.
                ProvisioningUtils.cleanupOrphanedPlugins();
            }

            // multiuser mode, not userProvLaunch and just processed install
            else if (AccessUtils.isMultiUserMode() && rcplauncherProvOperation == null && operation.equals("install")) {

                // For a multi-user install not launched with -userProvLaunch, the workspace's
                // rcpinstall.properties is loaded, given the key -Dosgi.clean with value true, and
                // saved back with its other entries kept.
                logger.logp(Level.FINE, CLAZZ_NAME, "run", "Setting -clean for standard user launch after IF install");
                String launchData = System.getProperty("rcp.data");

                File rcpinstallFile = new File(launchData, ".config/rcpinstall.properties");
                Properties rcpinstallProps = ProvisioningUtils.loadPropertiesFile(rcpinstallFile);

                rcpinstallProps.setProperty("-Dosgi.clean", "true");
                ProvisioningUtils.savePropertiesFile(rcpinstallFile, rcpinstallProps);
            }
        }
        statusLogger.close(); // close the status log.

        // Example: doProcessing returning 9 after a cancel gives -99 here; 0 passes through
        // unchanged, as would IApplication.EXIT_RESTART or EXIT_RELAUNCH.
        if ((returnCode.intValue() == RC_SUCCESS.intValue()) || (returnCode.intValue() == IApplication.EXIT_RESTART.intValue()) || (returnCode.intValue() == IApplication.EXIT_RELAUNCH.intValue())) {
            exitCode = returnCode;
        } else {
            exitCode = new Integer(RC_PROV_PROCESS_ERROR);
        }
        logger.exiting(CLAZZ_NAME, "run", exitCode);
        return exitCode;
    }

    /**
     * Logs the code at INFO for everyone but persists it only for an effective admin and only when
     * .provisioning_rc under rcpHome is writable. FileOutputStream truncates the file, so it holds
     * the latest code written; a cancelled run, for example, leaves rc=9 after the comment header
     * that Properties.store writes. Open and write failures are logged as SEVERE and never thrown,
     * so callers go on the same way whether or not the write worked.
     */
    private void exitWithCode(int returnCode) {
        logger.logp(Level.INFO, CLAZZ_NAME, "exitWithCode", Messages.ProvisioningApplication_ExitCode, new Integer(returnCode));

        if (!ProvisioningUtils.isEffectiveAdmin())
            return;

        File file = new File(rcpHome, PROVISIONING_RC_FILE);
        // Skip when the return code file can't be written
        if (!AccessUtils.isFileWritable(file)) {
            return;
        }

        Properties props = new Properties();
        props.setProperty("rc", String.valueOf(returnCode)); // $NON-NLS-1$
        FileOutputStream outputStream = null;

        try {
            logger.logp(Level.FINE, CLAZZ_NAME, "exitWithCode", "Writing provisioning return code file: " + file.getAbsolutePath()); //$NON-NLS-1$ //$NON-NLS-2$
            outputStream = new FileOutputStream(file);
            props.store(outputStream, ""); //$NON-NLS-1$
        } catch (FileNotFoundException fnfe) {
            logger.logp(Level.SEVERE, CLAZZ_NAME, "exitWithCode", Messages.file_notFound, file.getAbsolutePath()); //$NON-NLS-1$
        } catch (IOException ioe) {
            logger.logp(Level.SEVERE, CLAZZ_NAME, "exitWithCode", Messages.file_ioError, file.getAbsolutePath()); //$NON-NLS-1$
        } finally {
            // A failing close is swallowed so that exitWithCode never throws.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Throwable t) {
                }
            }
        }

        return;
    }

    /**
     * Package-level accessor for the static result; it gives RC_PROV_PROCESS_ERROR until
     * setProvisioningReturnCode has stored another value.
     */
    static int getProvisioningReturnCode() {
        return provisioningReturnCode;
    }

    /**
     * Method responsible for setting the return value from the provisioning operation.
     */
    static void setProvisioningReturnCode(int rc) {
        // A plain static write; doProcessing reads the value only after the worker thread is no
        // longer alive and join has returned.
        provisioningReturnCode = rc;
    }

    /**
     * Calculate where to find the provisioning manifest file. Precedence order (highest to lowest):
     * the manifest given on the command line, the user manifest preference, the
     * <code>provisioning.manifest</code> property of rcplauncher.properties.
     */
    private void getProvisioningProperties() {
        // Only an empty manifest field is filled here, while the manifest version is reread from
        // rcplauncher.properties on every call; doProcessing calls this again after an update to
        // notice a changed version. A user manifest preference that cannot be used is removed, so
        // it is not tried again on the next run.
        logger.entering(CLAZZ_NAME, "getProvisioningProperties");
        File propsFile = new File(rcpHome, "rcp/rcplauncher.properties");
        Properties props = ProvisioningUtils.loadPropertiesFile(propsFile);
        logger.logp(Level.FINE, CLAZZ_NAME, "getProvisioningProperties", "Loaded rcplauncher.properties file.");
        if (manifest == null || manifest.equals("")) {
            manifest = PreferenceManager.getPreference("userManifest");
            if (manifest != null && manifest.length() > 0) {
                try {
                    URL urlobj = new URL(manifest);
                    // The existence test goes through URL.getFile, so a well-formed file URL whose
                    // file is missing falls back to the default manifest just as a malformed URL
                    // does.
                    if (!(new File(urlobj.getFile()).exists())) {
                        logger.logp(Level.FINE, CLAZZ_NAME, "getProvisioningProperties", "The user manifest " + manifest + " was not found, using the default manifest");
                        PreferenceManager.removePreference("userManifest");
                        manifest = null;
                    }
                } catch (MalformedURLException e) {
                    logger.logp(Level.FINE, CLAZZ_NAME, "getProvisioningProperties", "Could not process the user manifest " + manifest + ", using the default manifest", e);
                    PreferenceManager.removePreference("userManifest");
                    manifest = null;
                }
            }
            if (manifest == null || manifest.equals("")) {
                manifest = props.getProperty("provisioning.manifest");
            }
        }

        manifestVersion = props.getProperty("provisioning.manifest.version");
        logger.logp(Level.FINE, CLAZZ_NAME, "getProvisioningProperties", "manifest is " + manifest);
        String str = rcpHome.replace('\\', '/');

        if (str.startsWith("/")) {
            str = str.substring(1);
        }
        int pos = 0;
        if (manifest != null) {
            // Replaces every occurrence; 11 is the length of the ${rcp.home} token, so the text
            // after it is kept whole. A null manifest stays null.
            while ((pos = manifest.indexOf("${rcp.home}")) != -1) {
                manifest = manifest.substring(0, pos) + str + manifest.substring(pos + 11);
            }
        }

        logger.logp(Level.FINE, CLAZZ_NAME, "getProvisioningProperties", "resolved manifest is " + manifest);
        logger.logp(Level.FINE, CLAZZ_NAME, "getProvisioningProperties", "manifest version is " + manifestVersion);
        logger.exiting(CLAZZ_NAME, "getProvisioningProperties");
    }

    /*
     * Process the command line arguments
     */
    private void getProvisioningArgs(String[] appData) {
        logger.entering(CLAZZ_NAME, "getProvisioningArgs");

        // Each option's value is the next token, and a provision operation also takes the token
        // after that as the manifest: -provisioningOperation provision file:/x/m.xml sets
        // operation to provision and manifest to file:/x/m.xml. Value tokens are not skipped, so
        // each is also compared against the option names.
        for (int i = 0; i < appData.length; i++) {
            if (appData[i].equals(PROVISIONING_OPERATION_ARG)) {
                operation = appData[i + 1];

                // user selected a manifest to install
                if (operation.equals("provision")) {
                    manifest = appData[i + 2];
                }
            }
            if (appData[i].equals(PROVISIONING_STATUS_LOG_ARG)) {
                statusLog = appData[i + 1];
            }
            if (appData[i].equals(RCPLAUNCHER_PROV_OPERATION_ARG)) {
                rcplauncherProvOperation = appData[i];
            }
            if (appData[i].equals(PROV_MANIFEST_ARG)) {
                // Replaces the static logger for the rest of the process, including the remaining
                // log lines of this method.
                logger = Logger.getLogger("com.ibm.rcp.provisioning");
                logger.setLevel(Level.FINEST);
            }
            if (appData[i].equals(PROPAGATE_CHANGES_TO_ALL_USERS_ARG)) {
                propagateChangesToAllUsers = true;
            }
        }

        // The command line wins, then the provisioningOperation system property, then install; the
        // status log path has the same fallback but no default.
        if (operation == null) {
            operation = System.getProperty(PROP_PROVISIONING_OPERATION);
            if (operation == null) {
                operation = "install";
            }
        }

        if (statusLog == null) {
            statusLog = System.getProperty(PROP_PROVISIONING_STATUS_LOG);
        }

        if (statusLog != null) {
            // Surrounding quotes are stripped, so a quoted C:\logs\prov.log becomes
            // C:\logs\prov.log, and an existing file at that path is deleted before run opens the
            // StatusLogger on it.
            if (statusLog.startsWith("\"")) {
                statusLog = statusLog.substring(1);
            }

            if (statusLog.endsWith("\"")) {
                statusLog = statusLog.substring(0, statusLog.lastIndexOf('"'));
            }

            File fosFile = new File(statusLog);
            if (fosFile.exists()) {
                fosFile.delete();
            }
        }

        // The chosen operation is published back as a system property, and userProvLaunch=true is
        // set only when -userProvLaunch was given.
        System.setProperty(PROP_PROVISIONING_OPERATION, operation);
        if (rcplauncherProvOperation != null) {
            System.setProperty("userProvLaunch", "true");
        }
        // The provisioning bundle's Bundle-Version manifest header is read only to be logged.
        String controllerVersion = (String) Platform.getBundle("com.ibm.rcp.provisioning").getHeaders().get("Bundle-Version");
        logger.logp(Level.FINE, CLAZZ_NAME, "getProvisioningArgs", "Provisioning version is: " + controllerVersion);
        logger.logp(Level.FINE, CLAZZ_NAME, "getProvisioningArgs", "operation is " + operation);
        logger.logp(Level.FINE, CLAZZ_NAME, "getProvisioningArgs", "status log is " + statusLog);
        logger.logp(Level.FINE, CLAZZ_NAME, "getProvisioningArgs", "manifest is " + manifest);
        logger.logp(Level.FINE, CLAZZ_NAME, "getProvisioningArgs", "userProvLaunch is " + (rcplauncherProvOperation != null ? "true" : "false"));
        logger.exiting(CLAZZ_NAME, "getProvisioningArgs");
    }

    /**
     * This method does the real work for the controller.
     * 
     * @return The class specific return code.
     */
    public Object doProcessing() {
        // Each pass of the loop below provisions once and is repeated only when an update changed
        // the manifest version recorded in rcplauncher.properties. Early exits write their code
        // with exitWithCode and return 8 for no manifest, 1 for a failed merge or 9 for a cancel;
        // a completed run returns 0, or 1 when provisioningReturnCode is RC_FAILURE.
        logger.entering(CLAZZ_NAME, "doProcessing");

        final Integer RC_SUCCESS = new Integer(ProvisioningApplication.RC_SUCCESS);

        boolean doRestart = false;
        String rcpData = System.getProperty("rcp.data");
        ProvisioningThread thread = null;
        // Resolved once under rcpHome and checked on every poll of every pass.
        File cancelFile = new File(rcpHome, PROVISIONING_CANCEL_FILE);

        // Provision again when an update changed the manifest version
        do {
            // Cleared at the start of each pass so that only the version check of the current pass
            // can ask for another one.
            doRestart = false;

            // Nothing to do without a manifest, unless uninstalling
            if (manifest == null) {
                // Uninstall goes ahead with a null manifest; every other operation stops with
                // RC_NO_MANIFEST_FOUND, which is written to the rc file for an admin.
                if ((operation.equals("uninstall")) == false) {
                    exitWithCode(RC_NO_MANIFEST_FOUND);
                    logger.exiting(CLAZZ_NAME, "doProcessing", new Integer(RC_NO_MANIFEST_FOUND));
                    return RC_NO_MANIFEST_FOUND;
                }
            }
            logger.logp(Level.FINE, CLAZZ_NAME, "doProcessing", "Manifest property is present.");
            // A new thread per pass because a Java Thread object can only be started once; it
            // receives the current manifest and operation.
            thread = new ProvisioningThread();
            thread.setManifest(manifest);
            thread.setOperation(operation);
            thread.setName("ProvisioningThread");

            if (operation.equals("update")) {
                // Merge the update manifest found next to the current manifest into it
                try {
                    // install.update.xml is looked up in the directory of the current manifest's
                    // file; when present, stale install requests are first removed from the
                    // current manifest, then the update is merged into it in place, and the update
                    // file is deleted so a repeated pass does not merge it again. A missing update
                    // file is not an error. Any exception, including a manifest that is not a
                    // valid URL, ends the run with RC_FAILURE and a status log entry carrying that
                    // code.
                    URL origManifestUrl = new URL(manifest);
                    File runtimeManifestDir = new File(origManifestUrl.getFile()).getParentFile();
                    File updateManifestFile = new File(runtimeManifestDir, UPDATE_MANIFEST_FILENAME);

                    if (updateManifestFile.exists()) {
                        URL updateManifestUrl = updateManifestFile.toURL();

                        // Clean up the original manifest prior to the merge
                        cleanupManifest(origManifestUrl, updateManifestUrl);

                        // Merge the modified manifest into the existing rcp installation manifest
                        ProvisioningManifestUtils.merge(origManifestUrl, updateManifestUrl, origManifestUrl);
                        updateManifestFile.delete();
                    }
                } catch (Exception e) {
                    String message = NLS.bind(Messages.ProvisioningApplication_MergeFailed, manifest);
                    // log status with specific return code
                    StatusLogger.logInstallStatus("null", 0, 0, 0, 0, RC_FAILURE, message);
                    logger.logp(Level.SEVERE, CLAZZ_NAME, "doProcessing", message, e);
                    exitWithCode(RC_FAILURE);
                    logger.exiting(CLAZZ_NAME, "doProcessing", new Integer(RC_FAILURE));
                    return RC_FAILURE;
                }
            }

            logger.logp(Level.INFO, CLAZZ_NAME, "doProcessing", Messages.ProvisioningApplication_ThreadStart);
            thread.start();

            // Polls once a second; an interrupted sleep is ignored and polling continues.
            while (thread.isAlive()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                // Check for a cancelled request - exit immediately if so.  This requires
                // some other application to create the file
                if (cancelFile.exists())
                {
                    // On cancel the marker is deleted so the next run does not cancel at once, and
                    // the method returns without waiting for the worker thread, which is not
                    // stopped here.
                    logger.logp(Level.FINE, CLAZZ_NAME, "doProcessing", "Cancellation file found.  Exiting.");
                    cancelFile.delete();
                    exitWithCode(RC_CANCELLED);
                    logger.exiting(CLAZZ_NAME, "doProcessing", new Integer(RC_CANCELLED));
                    return RC_CANCELLED;
                }
            }

            try {
                // The thread is no longer alive at this point, so join returns without waiting the
                // three seconds.
                thread.join(3000);
            } catch (InterruptedException e) {
            }

            // Versions are recorded and platform.xml.old handled only for full or partial success;
            // a final code of 1, for example, skips all of this but still reaches the user
            // manifest cleanup below.
            if ((provisioningReturnCode == RC_SUCCESS) || (provisioningReturnCode == RC_FAILURE_PARTIAL_RESULTS)) {

                logger.logp(Level.INFO, CLAZZ_NAME, "doProcessing", Messages.ProvisioningApplication_Results);

                // Snapshot of the version in force when this pass began, compared after an update
                // with the value reread from rcplauncher.properties.
                String currentVersion = this.manifestVersion;

                // Uninstall and provision never touch the version properties; install, update and
                // any other operation name reaching here do.
                if (operation.equals("uninstall") == false && operation.equals("provision") == false) {
                    // On success store the manifest version property in rcpinstall.properties
                    // in the workspace and, for an admin, in rcplauncher.properties
                    // in the installation.

                    Properties props = null;
                    File propsFile = null;
                    // Millisecond timestamp used either as the new manifest version or as the
                    // installation id in the branches below.
                    long now = System.currentTimeMillis();
                    // propagate -propagateChangesToAllUsers for an admin update only
                    if (propagateChangesToAllUsers && operation.equals("update") && ProvisioningUtils.isEffectiveAdmin()) {
                        // /admin/ launch changes the rcplauncher.properties manifest version
                        this.manifestVersion = (new Long(now)).toString();

                        propsFile = new File(rcpHome, "rcp/rcplauncher.properties");
                        props = ProvisioningUtils.loadPropertiesFile(propsFile);
                        props.setProperty("provisioning.manifest.version", this.manifestVersion);
                        ProvisioningUtils.savePropertiesFile(propsFile, props);

                        // /admin/ launch changes the rcpinstall.properties manifest version
                        propsFile = new File(rcpData, ".config/rcpinstall.properties");
                        props = ProvisioningUtils.loadPropertiesFile(propsFile);

                        props.setProperty("provisioning.manifest.version", this.manifestVersion);

                        ProvisioningUtils.savePropertiesFile(propsFile, props);

                        currentVersion = this.manifestVersion;
                    } else {
                        // /admin/ or /user/ launch doesn't change the rcplauncher.properties manifest version 
                        String id = (new Long(now)).toString();
                        if (operation.equals("update") && ProvisioningUtils.isEffectiveAdmin()) {
                            // admin effective mode
                            propsFile = new File(rcpHome, "rcp/rcplauncher.properties");
                            props = ProvisioningUtils.loadPropertiesFile(propsFile);
                            props.setProperty("rcp.install.id", id);
                            ProvisioningUtils.savePropertiesFile(propsFile, props);
                        }

                        // /admin/ or /user/ launch changes the rcpinstall.properties manifest version
                        propsFile = new File(rcpData, ".config/rcpinstall.properties");
                        props = ProvisioningUtils.loadPropertiesFile(propsFile);
                        // A launcher without a manifest version leaves no version to record.
                        if (this.manifestVersion != null)
                            props.setProperty("provisioning.manifest.version", this.manifestVersion);
                        logger.logp(Level.FINE, CLAZZ_NAME, "doProcessing", "Updating manifest version in rcpinstall.properties.");
                        ProvisioningUtils.savePropertiesFile(propsFile, props);
                    }
                }

                // rcplauncher.properties is reread; example: version 100 at the start of the pass
                // and 101 afterwards sets doRestart, and the loop provisions again with the same
                // manifest URL. A null version never triggers a repeat.
                if (operation.equals("update")) {
                    getProvisioningProperties();
                    logger.logp(Level.FINE, CLAZZ_NAME, "doProcessing", "current version = " + this.manifestVersion);
                    logger.logp(Level.FINE, CLAZZ_NAME, "doProcessing", "provisioned version = " + currentVersion);
                    if (this.manifestVersion != null && this.manifestVersion.equals(currentVersion) == false) {
                        doRestart = true;
                    }
                    // platform.xml.old is handled after both update and install, once per
                    // successful pass.
                    processOldPlatform();
                } else if (operation.equals("install")) {
                    processOldPlatform();
                }
            }

            // Delete the user manifest and its preference
            String installedManifestUrl = PreferenceManager.getPreference("userManifest");
            if (installedManifestUrl != null && installedManifestUrl.length() > 0) {
                try {
                    URL url = new URL(installedManifestUrl);
                    String path = url.getPath();
                    File nextFile = new File(path);
                    if (nextFile.exists()) {
                        nextFile.delete();
                    }
                } catch (MalformedURLException e) {
                    logger.logp(Level.FINE, CLAZZ_NAME, "doProcessing", "Unable to delete user manifest - bad URL?");
                }
                PreferenceManager.removePreference("userManifest");
            }
        } while (doRestart);

        // The exact code goes to the rc file, but the return value collapses it: 1 stays 1, while
        // other values, such as 2 for partial results or 3, give 0.
        exitWithCode(provisioningReturnCode);
        Integer exitCode = RC_SUCCESS; // $NON-NLS-1$
        if (provisioningReturnCode == RC_FAILURE) {
            exitCode = new Integer(RC_FAILURE);
        }
        logger.exiting(CLAZZ_NAME, "doProcessing", exitCode);
        return exitCode;
    }

    /**
     * execute method required for DCommand delegates. Handles the given command arguments.
     * 
     * @param args
     *            Command arguments
     * @param returnCode
     *            Command return code
     * @param result
     *            Configuration element of the command
     */
    public void execute(String[] args, int returnCode, IConfigurationElement result) {
        // The whole DCommand goes to handleCommand; returnCode and result are not used.
        handleCommand(args);
    }

    /**
     * Rewrites the override system property in place: backslashes become forward slashes and a
     * trailing ! gains a /, so jar:file:C:\sites\s.jar! becomes jar:file:C:/sites/s.jar!/. An
     * absent property stays absent.
     */
    private void normalizeUpdateSiteListOverride() {
        logger.entering(CLAZZ_NAME, "normalizeUpdateSiteListOverride");
        String override = System.getProperty(PROV_UPDATE_SITE_LIST_OVERRIDE);
        if (override != null) {
            logger.logp(Level.FINE, CLAZZ_NAME, "normalizeUpdateSiteListOverride", "found site override prop " + override);
            String newOverrideString = override.replace('\\', '/');
            if (newOverrideString.endsWith("!")) {
                newOverrideString = newOverrideString + "/";
            }

            System.setProperty(PROV_UPDATE_SITE_LIST_OVERRIDE, newOverrideString);
            logger.logp(Level.FINE, CLAZZ_NAME, "normalizeUpdateSiteListOverride", "normalized prop value to " + newOverrideString);
        }
        logger.exiting(CLAZZ_NAME, "normalizeUpdateSiteListOverride");
    }

    /*
     * Process the provisioning DCommand command line commands.
     */
    private void handleCommand(String[] args) {

        // Each occurrence of the DCommand marker is examined with the option right after it.
        // Example: the marker, -provisioningOperation and update run the whole application through
        // run with the same array, whose argument scan then finds update as the operation, and the
        // loop stops; shutdown and merge do not stop it, so a later marker in the array is handled
        // as well.
        logger.entering(CLAZZ_NAME, "handleCommand", args);
        for (int i = 0; i < args.length; i++) {
            if (args[i] != null && (args[i].equals(DCOMMAND_ARG))) {
                if (args[i + 1] != null && args[i + 1].equals(PROVISIONING_OPERATION_ARG)) {
                    // Provision or update.
                    if ((args[i + 2] != null && (args[i + 2].equals("provision"))) || (args[i + 2].equals("update"))) {
                        run(args); //pass the args through like normal
                        break;
                    }
                } else if (args[i + 1] != null && args[i + 1].equals(SHUTDOWN_OPERATION_ARG)) {
                    // Shut down the provisioning service.
                    new ProvisioningServiceImpl().shutdown();
                } else if (args[i + 1] != null && args[i + 1].equals(MERGEONLY_OPERATION_ARG) && args[i + 2] != null && args[i + 3] != null) {
                    // Merges the two given manifests into the provisioning manifest.
                    URL in1 = null;
                    // The merge option takes two manifest URLs and writes their merge to the URL
                    // from getProvisioningManifestUrl; when that URL is null nothing is merged,
                    // and every failure in this branch is only logged at INFO, so it never throws
                    // to the caller.
                    try {
                        in1 = new URL(args[i + 2]);
                    } catch (MalformedURLException e) {
                        String message = NLS.bind(Messages.MergeManifests_GenericFailure, new Object[] { args[i + 2] });
                        logger.logp(Level.INFO, CLAZZ_NAME, "handleCommand", message, e);
                    }
                    URL in2 = null;
                    try {
                        in2 = new URL(args[i + 3]);
                    } catch (MalformedURLException e) {
                        String message = NLS.bind(Messages.MergeManifests_GenericFailure, new Object[] { args[i + 3] });
                        logger.logp(Level.INFO, CLAZZ_NAME, "handleCommand", message, e);
                    }
                    URL out = null;
                    try {
                        out = ProvisioningUtils.getProvisioningManifestUrl();
                        if (out != null) {
                            ProvisioningManifestUtils.merge(in1, in2, out);
                        }
                    } catch (Exception e) {
                        String message = NLS.bind(Messages.MergeManifests_GenericFailure, new Object[] { out });
                        logger.logp(Level.INFO, CLAZZ_NAME, "handleCommand", message, e);
                        out = null;
                    }
                }
            }
        }
        logger.exiting(CLAZZ_NAME, "handleCommand");
    }

    /**
     * Look for platform.xml.old in the workspace. If found, re-enable the features of its user and
     * shared sites that are not installed yet, create the userMigrated and sharedMigrated sites
     * that contain features, and delete the file.
     */
    private void processOldPlatform() {
        // Sites are recognised by the ending of their url attribute, and when several sites share
        // an ending the last one wins. A migrated site is added only if it lists at least one
        // feature, and each is added before the features of the matching shared or user site are
        // enabled. The file is deleted at the end whether or not enabling succeeded, but kept when
        // it cannot be parsed.
        logger.entering(CLAZZ_NAME, "processOldPlatform");

        String rcpData = System.getProperty("rcp.data");
        File platformXmlOld = new File(rcpData, "platform.xml.old");

        if (!platformXmlOld.exists()) {
            logger.exiting(CLAZZ_NAME, "processOldPlatform", "platform.xml.old does not exist");
            return;
        }

        // Open input document.  Look for the sites that interest us.
        DocumentBuilderFactory factory = null;
        DocumentBuilder parser = null;
        Document platformXmlDoc;

        try {
            factory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException pce) {
            }
            parser = factory.newDocumentBuilder();

            MergeErrorHandler mEH = new MergeErrorHandler();
            mEH.setSourceInfo(platformXmlOld.getAbsolutePath());
            parser.setErrorHandler(mEH);
        } catch (ParserConfigurationException pce) {
        }

        try {
            platformXmlDoc = parser.parse(platformXmlOld.toURL().openStream());
        } catch (SAXParseException spe) {
            String msg = NLS.bind(Messages.PlatformXML_ParseFailure, new Object[] { platformXmlOld.getAbsolutePath(), new Integer(spe.getLineNumber()), new Integer(spe.getColumnNumber()) });
            logger.logp(Level.WARNING, CLAZZ_NAME, "processOldPlatform", msg, spe);
            logger.exiting(CLAZZ_NAME, "processOldPlatform", "platform.xml.old parsing failed");
            return;
        } catch (Throwable t) {
            String msg = NLS.bind(Messages.PlatformXML_GenericFailure, new Object[] { platformXmlOld.getAbsolutePath() });
            logger.logp(Level.WARNING, CLAZZ_NAME, "processOldPlatform", msg, t);
            logger.exiting(CLAZZ_NAME, "processOldPlatform", "platform.xml.old parsing failed");
            return;
        }

        // Get the list of installed features
        ArrayList installedFeatures;
        try {
            // If the installed feature list cannot be computed, an empty list is used, so every
            // listed feature outside the uninstall list and the anchor features becomes an enable
            // request.
            installedFeatures = ProvisioningUtils.computeFeatures(true);
        } catch (CoreException ce) {
            installedFeatures = new ArrayList();
        }

        String userSiteString = null;
        String userMigratedString = null;
        String sharedSiteString = null;
        String sharedMigratedString = null;

        ProvisioningRequest[] userRequests = null;
        ProvisioningRequest[] sharedRequests = null;

        NodeList siteList = platformXmlDoc.getElementsByTagName("site");
        int count = siteList.getLength();
        for (int index = 0; index < count; index++) {
            Node nextNode = siteList.item(index);
            if (nextNode.getNodeType() == Node.ELEMENT_NODE) {
                Element nextSiteElement = (Element) nextNode;
                String urlString = nextSiteElement.getAttribute("url");

                if (urlString != null) {
                    if (urlString.endsWith("/applications/eclipse/")) {
                        userSiteString = urlString;
                        logger.logp(Level.FINEST, CLAZZ_NAME, "processOldPlatform", "Processing user install site: " + userSiteString);
                        userRequests = processSite(nextSiteElement.getElementsByTagName("feature"), installedFeatures);
                    } else if (urlString.endsWith("/shared/eclipse/")) {
                        sharedSiteString = urlString;
                        logger.logp(Level.FINEST, CLAZZ_NAME, "processOldPlatform", "Processing shared install site: " + sharedSiteString);
                        sharedRequests = processSite(nextSiteElement.getElementsByTagName("feature"), installedFeatures);
                    } else if (urlString.endsWith("/sharedMigrated/eclipse/")) {
                        if (nextSiteElement.getElementsByTagName("feature").getLength() > 0) {
                            sharedMigratedString = urlString;
                        }
                    } else if (urlString.endsWith("/userMigrated/eclipse/")) {
                        if (nextSiteElement.getElementsByTagName("feature").getLength() > 0) {
                            // The user migrated site is always recorded under this fixed
                            // platform:/config URL, whatever its url attribute says, while the
                            // shared migrated site keeps its own URL.
                            userMigratedString = "platform:/config/../applications/userMigrated/eclipse/";
                        }
                    }
                }
            }
        }

        if (sharedMigratedString != null) {
            createMigrationSite(sharedMigratedString);
        }

        // Shared before user; a null request array, as when no matching site was found, is ignored
        // by enableOldFeatures.
        enableOldFeatures(sharedRequests, sharedSiteString);

        if (userMigratedString != null) {
            createMigrationSite(userMigratedString);
        }

        enableOldFeatures(userRequests, userSiteString);

        logger.logp(Level.FINEST, CLAZZ_NAME, "processOldPlatform", "Deleting " + platformXmlOld.toString());
        platformXmlOld.delete();

        logger.exiting(CLAZZ_NAME, "processOldPlatform");
        return;
    }

    /**
     * Enable the features for the requests.  It is NOT an error if the request array is null,
     * do not try to process.
     * 
     * @param requests
     */
    private void enableOldFeatures(ProvisioningRequest[] requests, String siteString) {
        // A null or empty array sends nothing. On success one INFO line names the site; otherwise
        // the top status message and, for a multi-status, its whole child tree go into a single
        // INFO entry together with the status's exception.
        if (requests != null && requests.length > 0) {
            IStatus enableStatus = ProvisioningServiceFactory.getInstance().process(requests, new NullProgressMonitor(), false);
            if (enableStatus.isOK()) {
                logger.logp(Level.INFO, CLAZZ_NAME, "enableOldFeatures", Messages.ProvisioningApplication_OldXmlEnabled, new Object[] { siteString });
            } else {
                // 300 is only the starting capacity; the buffer grows as needed.
                StringBuffer sb = new StringBuffer(300);
                sb.append(NLS.bind(Messages.ProvisioningApplication_OldXmlEnableFailures, siteString)).append('\n');
                sb.append('\t').append(enableStatus.getMessage()).append('\n');
                if (enableStatus.isMultiStatus()) {
                    appendStatus(sb, enableStatus.getChildren(), 2);
                }
                logger.logp(Level.INFO, CLAZZ_NAME, "enableOldFeatures", sb.toString(), enableStatus.getException());
            }
        }
    }

    /**
     * Depth first, one line per status, indented by its depth: enableOldFeatures starts the
     * children at two tabs, so a grandchild gets three. A null child array ends that branch.
     */
    private void appendStatus(StringBuffer sb, IStatus[] children, int level) {
        if (children == null) {
            return;
        }

        for (int index = 0; index < children.length; index++) {
            for (int tabs = 0; tabs < level; tabs++) {
                sb.append('\t');
            }
            sb.append(children[index].getMessage()).append('\n');
            appendStatus(sb, children[index].getChildren(), level + 1);

        }

    }

    /**
     * Take each <feature> element, which represents an '<installed>' feature on a configured site
     * within the old platform.xml, and create an enable feature provisioning request for it &mdash;
     * provided it isn't one of the ones we will have uninstalled already.
     * 
     * @param nodeList
     *            List of 0 or more <feature> elements on a configured site
     * @return Array of provisioning requests corresponding to the features to re-enable
     */
    private ProvisioningRequest[] processSite(NodeList nodeList, List installedFeatures) {
        // Only the first installed feature with a matching id decides: the scan stops at it, and
        // the feature counts as installed only if MatchRule.GREATER_OR_EQUAL accepts the installed
        // version against the listed one. Otherwise an enable request with perfect match is made
        // for exactly the listed id and version.
        ArrayList reqList = new ArrayList();
        int count = nodeList.getLength();

        for (int index = 0; index < count; index++) {
            Node fNode = nodeList.item(index);
            // getElementsByTagName returns only element nodes, so this cast holds.
            Element fElement = (Element) fNode;
            ProvisioningRequest req = new ProvisioningRequest();
            String id = fElement.getAttribute("id");
            String version = fElement.getAttribute("version");

            // Features on the uninstall list and the two site anchor features are never
            // re-enabled.
            if (!ProvisioningUtils.isFeatureInUninstallList(id, version) && !"com.ibm.rcp.site.anchor.shared.feature".equals(id) && !"com.ibm.rcp.site.anchor.user.feature".equals(id)) {
                // Check if the feature is currently installed
                boolean isInstalled = false;

                for (int i = 0, size = installedFeatures.size(); i < size; i++) {
                    IFeature feature = (IFeature) installedFeatures.get(i);
                    if (id.equals(feature.getVersionedIdentifier().getIdentifier()) == false)
                        continue;
                    if (MatchRule.GREATER_OR_EQUAL.test(feature.getVersionedIdentifier().getVersion(), new PluginVersionIdentifier(version)) == false)
                        break;
                    isInstalled = true;
                    break;
                }

                if (!isInstalled) {
                    req.setId(id);
                    req.setVersion(version);
                    req.setAction("enable");
                    req.setMatch("perfect");
                    reqList.add(req);
                    logger.logp(Level.FINEST, CLAZZ_NAME, "processSite", "Creating provisioning request for " + req.getId());
                } else {
                    logger.logp(Level.FINEST, CLAZZ_NAME, "processSite", "Feature " + id + " already found on configured site.");
                }

            }
        }

        // An empty array rather than null when nothing needs enabling; enableOldFeatures skips it
        // either way.
        ProvisioningRequest[] returnMe = new ProvisioningRequest[reqList.size()];
        reqList.toArray(returnMe);

        return returnMe;

    }

    private void createMigrationSite(String urlString) {
        // Adds a configured site for the given URL to the current install configuration and saves
        // the local site, unless a configured site already has that platform URL string. Any
        // failure, including resolving the URL, is logged at FINE and swallowed.
        logger.entering(CLAZZ_NAME, "createMigrationSite", urlString);
        try {
            // Grab a handle on the current configuration for the directory
            IInstallConfiguration config = SiteManager.getLocalSite().getCurrentConfiguration();
            // Get the list of sites which were read by the system from platform.xml
            IConfiguredSite[] cSites = config.getConfiguredSites();

            // Scan the list to see if the directory is already represented
            for (int index = 0; index < cSites.length; index++) {
                if (cSites[index] instanceof ConfiguredSite && urlString.equals(((ConfiguredSite) cSites[index]).getPlatformURLString())) {
                    // We found it, so don't add it.
                    logger.exiting(CLAZZ_NAME, "createMigrationSite", urlString + " already exists");
                    return;
                }
            }

            // Turn a relative "file:../<path>" URL into a platform:/base/ URL
            if (urlString.startsWith("file:../")) {
                // file: is five characters, so file:../shared/eclipse/ becomes
                // platform:/base/../shared/eclipse/; other URLs, such as the platform:/config one
                // for the user site, pass unchanged. The duplicate check above used the URL before
                // this rewrite.
                urlString = "platform:/base/" + urlString.substring(5);
            }

            // Locate the site configuration on the filesystem
            URL url = FileLocator.resolve(new URL(urlString));
            File file = new File(url.getFile());
            IConfiguredSite site = config.createConfiguredSite(file);
            if (site instanceof ConfiguredSite) {
                ConfiguredSite cSite = (ConfiguredSite) site;
                // Keeps the platform: form, not the resolved file path, as the site's URL string
                // when the configuration is saved.
                if (urlString.equals(cSite.getPlatformURLString()) == false) {
                    // Establish the path that should be used when saving
                    cSite.setPlatformURLString(urlString);
                }
            }

            config.addConfiguredSite(site);
            config.getConfiguredSites();
            SiteManager.getLocalSite().save();
        } catch (Throwable t) {
            logger.logp(Level.FINE, CLAZZ_NAME, "createMigrationSite", "An exception occurred attempting to create site " + urlString, t);
        }
        logger.exiting(CLAZZ_NAME, "createMigrationSite", urlString + " added");
    }

    /*
     * Removes from the original manifest the install and installonly requests whose features are
     * neither installed nor installed by the update manifest. Nothing is removed unless both
     * manifests contain install or installonly requests.
     */
    private void cleanupManifest(URL origInstall, URL newInstall) throws Exception {
        // Install requests are compared by feature id only, ignoring versions. Example: the
        // current manifest installs A, B and C, the update installs B and D, and only A is
        // installed; C is neither installed nor in the update, so C with its version is removed
        // through unMerge, while B stays because the update brings it. A parse failure in either
        // manifest is logged at CONFIG, nothing is removed, and the method returns normally, so
        // the merge that follows goes ahead.
        logger.entering(CLAZZ_NAME, "cleanupManifest");

        InputSource installSource = null;
        InputSource updateSource = null;

        Throwable thr = null;
        ProvisioningRequest[] origInstallRequests = null;
        ProvisioningRequest[] newInstallRequests = null;

        List origInstallTmp = null;
        List newInstallTmp = null;
        List features = null;

        // Both streams are opened before parsing; an I/O error opening either escapes to
        // doProcessing, which treats it as a failed merge.
        installSource = new InputSource(origInstall.openStream());
        updateSource = new InputSource(newInstall.openStream());

        try {
            origInstallTmp = ProvisioningUtils.manifestToProvisioningRequests(installSource, new NullProgressMonitor());
            newInstallTmp = ProvisioningUtils.manifestToProvisioningRequests(updateSource, new NullProgressMonitor());
        } catch (SAXParseException spe) {


            String errorMsg = NLS.bind(Messages.manifest_parsing_error, new Object[] { String.valueOf(spe.getLineNumber()), String.valueOf(spe.getColumnNumber()) });
            logger.logp(Level.CONFIG, CLAZZ_NAME, "cleanupManifest", errorMsg, spe);

            thr = spe;
        } catch (Throwable t) {
            logger.logp(Level.CONFIG, CLAZZ_NAME, "cleanupManifest", Messages.invalid_manifest_error, t);
            thr = t;
        }

        if (thr == null) {
            origInstallRequests = new ProvisioningRequest[origInstallTmp.size()];
            origInstallTmp.toArray(origInstallRequests);
            newInstallRequests = new ProvisioningRequest[newInstallTmp.size()];
            newInstallTmp.toArray(newInstallRequests);
            logger.logp(Level.CONFIG, CLAZZ_NAME, "cleanupManifest", "Parsed " + origInstallRequests.length + " install and " + newInstallRequests.length + " update requests.");
        }

        if (origInstallRequests != null) {
            for (int count = 0; count < origInstallRequests.length; count++) {
                String action = origInstallRequests[count].getAction();
                if ("install".equals(action) || "installonly".equals(action)) {
                    if (features == null) {
                        features = new ArrayList();
                    }
                    features.add(origInstallRequests[count]);
                }
            }
        }

        List addedFeatures = null;
        if (newInstallRequests != null) {
            for (int count = 0; count < newInstallRequests.length; count++) {
                String action = newInstallRequests[count].getAction();
                if ("install".equals(action) || "installonly".equals(action)) {
                    if (addedFeatures == null) {
                        addedFeatures = new ArrayList();
                    }
                    addedFeatures.add(newInstallRequests[count]);
                }
            }
        }

        if (features != null && addedFeatures != null) {

            logger.logp(Level.FINEST, CLAZZ_NAME, "cleanupManifest", "Searching thru the installed features, install and update requests...");
            // The installed feature list is computed only when both manifests have install
            // requests to compare.
            List installedFeatures = ProvisioningUtils.computeFeatures(false, true);
            List removeRequestsList = null;
            for (int count = 0; count < features.size(); count++) {
                ProvisioningRequest next = (ProvisioningRequest) features.get(count);
                // If we didn't find the feature on the system then make sure we are not going to re-add it through
                // the IF update
                String id = next.getId();
                boolean found = false;
                for (int i = 0; i < installedFeatures.size(); i++) {
                    if (((IFeature) installedFeatures.get(i)).getVersionedIdentifier().getIdentifier().equals(id)) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    found = false;
                    for (int i = 0; i < addedFeatures.size(); i++) {
                        if (id.equals(((ProvisioningRequest) addedFeatures.get(i)).getId())) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        // The removal key keeps the version given by the request in the current
                        // manifest.
                        VersionedIdentifier versionedId = new VersionedIdentifier(next.getId(), next.getVersion());
                        if (removeRequestsList == null) {
                            removeRequestsList = new ArrayList();
                        }

                        removeRequestsList.add(versionedId);
                    }
                }
            }

            if (removeRequestsList != null && !removeRequestsList.isEmpty()) {
                // unMerge receives the original manifest URL, the same URL that the merge in
                // doProcessing then reads and writes.
                ProvisioningManifestUtils.unMerge(origInstall, removeRequestsList);
            } else {
                logger.logp(Level.FINEST, CLAZZ_NAME, "cleanupManifest", "Nothing to clean up in the install manifest");
            }

        }

        logger.exiting(CLAZZ_NAME, "cleanupManifest");
    }

    /**
     * Look thru the configured sites for features whose directories no longer exist and, outside
     * installer mode, for patch features without a main feature, and remove them from the
     * platform.xml.
     * 
     * @return true if the platform.xml was modified, false otherwise
     */
    private boolean validatePlatformConfiguration() {
        // Two kinds of entries are collected per configured site: feature references whose URL
        // path is not on disk and, outside installer mode, patch features for which UpdateUtils
        // finds no patched feature. A patch that cannot be loaded, or whose load throws, is left
        // alone. platform.xml is touched only when something was collected, and the result is true
        // only if an entry was actually removed.
        logger.entering(CLAZZ_NAME, "validatePlatformConfiguration");
        ArrayList badFeatures = new ArrayList();
        boolean returnMe = false;

        // Get the list of sites which were read by the system from platform.xml
        IConfiguredSite[] cSites = ProvisioningUtils.getLocalConfiguration().getConfiguredSites();

        boolean typicalXmlRule = !AccessUtils.isInstallerMode();
        for (int index = 0; index < cSites.length; index++) {
            IFeatureReference[] refs = cSites[index].getFeatureReferences();

            for (int i = 0; i < refs.length; i++) {
                URL featureURL = refs[i].getURL();

                // Not a directory on the file system, mark for removal from the platform.xml
                if (!(new File(featureURL.getPath())).exists()) {
                    logger.logp(Level.FINE, CLAZZ_NAME, "validatePlatformConfiguration", "Adding bad feature " + refs[i] + " to be removed from the platform.xml");
                    badFeatures.add(refs[i]);
                } else if (typicalXmlRule) {
                    // Patch features should have a main feature to patch
                    if (refs[i].isPatch()) {
                        IFeature feature = null;
                        try {
                            feature = refs[i].getFeature(new NullProgressMonitor());

                            if (feature != null) {
                                IFeature patchedFeature = UpdateUtils.getPatchedFeature(feature);

                                // Patch feature has no main feature to patch, so flag for a platform.xml fix
                                if (patchedFeature == null) {
                                    logger.logp(Level.FINE, CLAZZ_NAME, "validatePlatformConfiguration", "Feature patch " + feature.getVersionedIdentifier() + " does not have a main feature,"
                                                + " remove it from the platform configuration");
                                    badFeatures.add(refs[i]);
                                }
                            } else {
                                logger.logp(Level.FINE, CLAZZ_NAME, "validatePlatformConfiguration", "Could not get the patch feature " + refs[i]);
                            }
                        } catch (CoreException ce) {
                            // ignore this
                        }
                    }
                }
            }
        }

        if (badFeatures.size() > 0) {

            // Copy the platform.xml to a backup before attempting any modify
            returnMe = processPlatformToRemoveBrokenFeatures(badFeatures);
        }
        logger.exiting(CLAZZ_NAME, "validatePlatformConfiguration");
        return returnMe;
    }

    /**
     * Remove from the platform.xml any bad feature listings
     * 
     * @param badFeatures
     * @return true if the platform.xml was modified, false otherwise
     */
    private boolean processPlatformToRemoveBrokenFeatures(List badFeatures) {
        // Works on the workspace's .config/org.eclipse.update/platform.xml. A copy named after the
        // current millisecond time, such as 5000.xml, goes into the history directory first, and
        // if that copy fails the file is left untouched. Each feature element whose url is a
        // suffix of a bad reference's path is removed; url features/foo_1.0/ matches a reference
        // path ending in /eclipse/features/foo_1.0/. The document is saved even when nothing
        // matched, and save errors are only logged.
        logger.entering(CLAZZ_NAME, "processPlatformToRemoveBrokenFeatures");
        boolean returnMe = false;

        // Get the platform.xml path
        String rcpData = System.getProperty("rcp.data");
        File platformXmlFile = new File(rcpData + "/.config/org.eclipse.update", "platform.xml");
        if (!platformXmlFile.exists()) {
            logger.exiting(CLAZZ_NAME, "processPlatformToRemoveBrokenFeatures", "platform.xml does not exist");
            return returnMe;
        }

        // Make sure the history directory exists
        File historyDir = new File(rcpData + "/.config/org.eclipse.update/history");
        if (!historyDir.exists()) {
            logger.logp(Level.FINEST, CLAZZ_NAME, "processPlatformToRemoveBrokenFeatures", "Backup directory did not exist, creating it...");
            // mkdir creates only the last level; its parent exists here because platform.xml was
            // found in it.
            historyDir.mkdir();
        }

        // Copy the platform.xml to a backup
        long now = System.currentTimeMillis();
        File saveFile = new File(rcpData + "/.config/org.eclipse.update/history", new Long(now).toString() + ".xml");

        try {
            // Do the file copy
            ProvisioningUtils.copyFile(platformXmlFile, saveFile);
        } catch (Throwable t) {
            logger.exiting(CLAZZ_NAME, "processPlatformToRemoveBrokenFeatures", "platform.xml could not be copied to backup");
            return returnMe;
        }
        // Open input document
        DocumentBuilderFactory factory = null;
        DocumentBuilder parser = null;

        try {
            factory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException pce) {
            }
            parser = factory.newDocumentBuilder();

            MergeErrorHandler mEH = new MergeErrorHandler();
            mEH.setSourceInfo(platformXmlFile.getAbsolutePath());
            parser.setErrorHandler(mEH);
        } catch (ParserConfigurationException pce) {
        }

        Document doc = null;

        try {
            doc = parser.parse(platformXmlFile.toURL().openStream());
        } catch (SAXParseException spe) {
            String msg = NLS.bind(Messages.PlatformXML_ParseFailure, new Object[] { platformXmlFile.getAbsolutePath(), new Integer(spe.getLineNumber()), new Integer(spe.getColumnNumber()) });
            logger.logp(Level.WARNING, CLAZZ_NAME, "processPlatformToRemoveBrokenFeatures", msg, spe);
            logger.exiting(CLAZZ_NAME, "processPlatformToRemoveBrokenFeatures", "platform.xml parsing failed");
            return returnMe;
        } catch (Throwable t) {
            String msg = NLS.bind(Messages.PlatformXML_GenericFailure, new Object[] { platformXmlFile.getAbsolutePath() });
            logger.logp(Level.WARNING, CLAZZ_NAME, "processPlatformToRemoveBrokenFeatures", msg, t);
            logger.exiting(CLAZZ_NAME, "processPlatformToRemoveBrokenFeatures", "platform.xml parsing failed");
            return returnMe;
        }

        NodeList sites = doc.getElementsByTagName("site");
        int siteCount = sites.getLength();
        for (int index = 0; index < siteCount; index++) {
            Node site = sites.item(index);
            if (site.getNodeType() == Node.ELEMENT_NODE) {
                List installedFeatures = ProvisioningManifestUtils.getModifiableList((Element) site, "feature");
                int size = installedFeatures.size();
                for (int i = 0; i < size; i++) {
                    Element element = (Element) installedFeatures.get(i);
                    String elementUrl = element.getAttribute("url");

                    // Only delete the node if it is on the bad feature list
                    int badFeatureCount = badFeatures.size();
                    for (int j = 0; j < badFeatureCount; j++) {
                        IFeatureReference ref = (IFeatureReference) badFeatures.get(j);
                        String refPath = ref.getURL().getPath();

                        // An empty or missing url attribute never matches, since every path ends
                        // with the empty string.
                        if (elementUrl != null && elementUrl.length() > 0) {
                            if (refPath.endsWith(elementUrl)) {
                                Node parent = element.getParentNode();
                                if (parent != null) {
                                    logger.logp(Level.FINEST, CLAZZ_NAME, "processPlatformToRemoveBrokenFeatures", "Removing " + elementUrl);
                                    parent.removeChild(element);
                                    returnMe = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        try {
            ProvisioningManifestUtils.save(platformXmlFile.toURL(), doc);
        } catch (MalformedURLException mue) {
            logger.logp(Level.FINEST, CLAZZ_NAME, "processPlatformToRemoveBrokenFeatures", "Problem with the platform.xml URL");
        } catch (CoreException ce) {
            logger.logp(Level.FINEST, CLAZZ_NAME, "processPlatformToRemoveBrokenFeatures", "Problem trying to save the platform.xml", ce);
        }

        logger.exiting(CLAZZ_NAME, "processPlatformToRemoveBrokenFeatures");
        return returnMe;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.equinox.app.IApplication#start(org.eclipse.equinox.app.IApplicationContext)
     */
    @Override
    public Object start(IApplicationContext context) throws Exception {
        // Passes the application.args entry of the context, the String array of command-line
        // arguments, straight to run.
        System.out.println("Starting ProvisioningApplication ");
        // run() gives 0, 23 (restart), 24 (relaunch) or -99, which the launcher takes as the exit code.
        return run((String[]) context.getArguments().get("application.args")); //$NON-NLS-1$
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.equinox.app.IApplication#stop()
     */
    @Override
    public void stop() {
        // Only prints a line; a provisioning pass in progress is not interrupted.
        System.out.println(" Stopped ProvisioningApplication");
    }

}
