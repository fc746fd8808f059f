package com.ibm.rcp.provisioning.internal.core;

import com.ibm.rcp.provisioning.internal.messages.Messages;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.osgi.util.NLS;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Provide access to the Preferences store for Provisioning. This class defines the Preference Ids.
 * More importantly, in the absence of a value in the workspace, this class defines the default
 * value for a preference.
 * <p>
 * For information on the Eclipse preference framework, see http://www.eclipse
 * .org/articles/Article-Preferences/preferences.
 * <p>
 * For more information on the Eclipse preference API, see
 * http://help.eclipse.org/help31/index.jsp?topic=/org
 * .eclipse.platform.doc.isv/reference/api/org/eclipse/core/runtime
 * /preferences/package-summary.html
 * <p>
 * For usage examples, see http://help.eclipse.org
 * /help31/index.jsp?topic=/org.eclipse.platform.doc.isv
 * /reference/api/org/eclipse/core/runtime/Preferences.html.
 */

public class PreferenceManager extends AbstractPreferenceInitializer {

	private static final String CLAZZ_NAME = PreferenceManager.class.getName();

	private static final String PKG = PreferenceManager.class.getPackage().getName();

	private static Logger _logger = Logger.getLogger(PKG);

	/**
	 * The name within the eclipse preferences store where all preferences for ProvisioningCore are
	 * stored. The name of this bundle serves as the root of the preference id's defined
	 * in this class.
	 */
	private static final String PREFERENCES_ROOT = "com.ibm.rcp.provisioning";

	/**
	 * ID for list of provisioning actions that failed.
	 */
	public static final String PROVISIONING_INSTALL_FAILURE = "provisioningInstallFailure";

	/**
	 * ID for list of provisioning actions that have yet to be installed.
	 */
	public static final String PENDING_ACTIONS = "pendingActions";

	/**
	 * ID for the manifest defined by the user.
	 */
	public static final String USER_MANIFEST = "userManifest";

	/**
	 * ID for the list of features to defer enabling.
	 */
	public static final String DEFER_ENABLE = "deferEnable";

	/**
	 * The maximum number of versions of each feature to stage per configuration.
	 */
	public static final String FEATURE_HISTORY_SIZE = "feature.history.size";

	/**
	 * ID for the list of features to uninstall.
	 */
	public static final String FEATURES_TO_UNINSTALL = "features.to.uninstall";

	/**
	 * Whether to run deferred actions (master configuration feature uninstall) when ever rcp.exe is
	 * run if not on device, and shutdown of application is detected on device. This takes values
	 * "true" or "false".
	 */
	public static final String RUN_DEFERRED_ON_STARTUP = "runDeferredActionsOnStartup";

	/**
	 * Flag to indicate whether Provisioning checks quickly for already installed features. This
	 * takes values "true" or "false".
	 */
	public static final String ENABLE_QUICK_CHECK = "enableQuickInstallChecking";

	public static final boolean DEFAULT_RUN_DEFERRED_ACTIONS_WITH_UI = false;

	/**
	 * ID for the installation directory where shared applications are installed.
	 */
	public static final String SHARED_APP_INSTALL_DIR_PREF = "shared.app.install.dir";
	private static final String SHARED_APP_INSTALL_DIR = "shared";

	/**
	 * ID for the installation directory where user applications are installed.
	 */
	public static final String USER_APP_INSTALL_DIR_PREF = "user.app.install.dir";
	private static final String UPDATE_NEW_FEATURES_APPS_DIR = "applications";

	public static final String WHITELIST = "whiteList";
	public static final String UPDATE_SITE_LIST = "updateSiteList";

	public static final String USE_FEATURE_URL = "useFeatureURL";
	public static final String USE_LIST = "useList";

	/**
	 * The default value for :preference FEATURE_HISTORY_SIZE, which is to retain only the features
	 * staged in this version and any version which is run on the same device as this one, subject
	 * to disk space availability.
	 */
	public static final int HISTORY_DEFAULT = 0;

	/**
	 * In contrast to :value HISTORY_DEFAULT, this value retains a copy of all versions of a feature
	 * staged to the local device.
	 */
	public static final int HISTORY_RETAIN_OLD_VERSIONS = -1;

	/**
	 * Flag to indicate whether Provisioing application suppresses update site cache when a user
	 * selects a remote update site for provisioning. This takes one of the values obtained through
	 * {@link Boolean#toString()}
	 */
	public static final String PROV_UPDATE_SITE_LIST_OVERRIDE = "provUpdateSiteListOverride";

	/**
	 * Flag to indicate whether Provisioning should apply changes now or as part of the next start
	 * up. This parameter controls whether the update site archive is deleted from the stage. If
	 * <ul>
	 * <li>PROVAPPLYNOW = never, no changes are applied and the archive is not deleted.</li>
	 * <li>PROVAPPLYNOW = always, applies the changes and deletes the archive to prevent uninstall
	 * of any features on application restart.</li>
	 * <li>PROVAPPLYNOW = newFeaturesOnly, applies only the changes to new or upgraded features.</li>
	 * </ul>
	 */
	public static final String PREF_APPLY_CHANGES_NOW = "applyChangesNow";
	public static final String SETTING_NEVER_APPLY_CHANGES_NOW = "never";
	public static final String SETTING_ALWAYS_APPLY_CHANGES_NOW = "always";
	public static final String SETTING_APPLY_CHANGES_NOW_FOR_NEW_FEATURES = "newFeaturesOnly";

	/**
	 * Flag to indicate whether Provisioning should suppress patch errors. Some features may show
	 * error patch has been applied against the feature. When this flag is true, these errors are
	 * suppressed.
	 */
	public static final String PROV_SUPPRESS_PATCH_ERRORS = "suppressPatchErrors";

	/**
	 * Flag to indicate whether Provisioning should show progress dialog.
	 */
	public static final String PROV_SHOW_PROGRESS_DIALOG = "showProgressDialog";

	public static final String PROP_PROVISIONING_OPERATION = "provisioningOperation";
	public static final String OPERATION_INSTALL = "install";
	public static final String OPERATION_UPDATE = "update";
	public static final String OPERATION_PROVISION = "provision";

	public static final String PROV_INSTALL_METHOD = "provInstallMethod";

	/**
	 * Set the default lookup order (instance, configuration, default) for the Provisioning
	 * preferences.
	 */
	public static void setPreferencesLookupOrder() {
		final IPreferencesService prefService = Platform.getPreferencesService();
		if (prefService != null) {
			prefService.setDefaultLookupOrder(PREFERENCES_ROOT, null, new String[] {"instance",
					"configuration", "default",});
		}

	}

	/**
	 * Initialize the default values for the Provisioning preference store. For information on the
	 * Eclipse preference framework, see http://www.eclipse.org/articles/Article-Preferences/preferences.
	 * <p>
	 * For a detailed description of why to use the different preference scopes, see
	 * http://help.eclipse.org/help31/index.jsp?topic=/org.eclipse.platform.doc.isv/porting/3.1/index .html
	 * .
	 * 
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
	 * @see {@link #PREFERENCES_ROOT}
	 */
	@Override
	public void initializeDefaultPreferences() {

		// Deprecated keys are purged from the instance scope first, so stale stored values cannot
		// shadow the defaults set below once lookup checks instance before default.
		cleanOldInstancePreferences();

		// Values set here go only to the default scope and are never flushed; any instance or
		// configuration value overrides them.
		final IEclipsePreferences prefs = new DefaultScope().getNode(PREFERENCES_ROOT);

		// tell pluign to install applications in our workspace's applications
		// directory by default
		final File workspace = getWorkspace();
		// The user install directory is the workspace's applications folder and is created now if
		// absent. If getWorkspace returned null, new File(null, name) resolves the name against
		// the current directory.
		final String updateNewFeaturesDir = new File(workspace, UPDATE_NEW_FEATURES_APPS_DIR)
				.getAbsolutePath();
		final File f = new File(updateNewFeaturesDir);
		if (!f.exists()) {
			f.mkdirs();
		}
		prefs.put(USER_APP_INSTALL_DIR_PREF, updateNewFeaturesDir);

		// tell pluign to install applications in our stage's shared apps
		// directory by default
		String sharedAppsDir = null;
		final boolean runningOnDevice = ProvisioningUtils.isDevice();
		if (runningOnDevice) {
			// On a device the shared directory is the install location's URL path, not rcp.home.
			final Location loc = Platform.getInstallLocation();
			final URL url = loc.getURL();

			sharedAppsDir = url.getPath();
		} else {
			// if we are not running on the device, then we are doing
			// development work and want the stage dir
			final String rcpHome = System.getProperty("rcp.home");
			// If rcp.home is unset, string concatenation yields the text "null" followed by the
			// separator and "shared".
			sharedAppsDir = rcpHome + File.separator + SHARED_APP_INSTALL_DIR;
		}
		prefs.put(SHARED_APP_INSTALL_DIR_PREF, sharedAppsDir);

		// tell the plugin the number of old versions of a feature to
		// maintain per configuration
		prefs.putInt(FEATURE_HISTORY_SIZE, HISTORY_DEFAULT);

		// run deferred actions on startup only when running on a device
		prefs.putBoolean(RUN_DEFERRED_ON_STARTUP, runningOnDevice);

		// tell the plugin not to apply changes immediately when asked to
		// install an update site.
		prefs.put(PREF_APPLY_CHANGES_NOW, SETTING_NEVER_APPLY_CHANGES_NOW);

		// remove rc file on startup (if found)
		ProvisioningUtils.removeShutdownRCFile();

		// On startup, ensure pending actions (if any) have been cleared
		removePreference(PreferenceManager.PENDING_ACTIONS);
	}

	/**
	 * Falls back to the rcp.data system property only when reading the instance location throws;
	 * returns null if that property is absent or empty.
	 */
	private File getWorkspace() {
		File workspace = null;
		try {
			final Location loc = Platform.getInstanceLocation();
			final URL url = loc.getURL();
			workspace = new File(url.getPath());
		} catch (final Exception ex) {
			String data = System.getProperty("rcp.data");
			if (data != null && !data.equals("")) {
				workspace = new File(data);
			}
		}
		return workspace;
	}

	/**
	 * Retrieve the specified preference value. For information on the Eclipse preference framework,
	 * see http://www.eclipse.org/articles/Article-Preferences/preferences.
	 * 
	 * @param preferenceId
	 *            the preference that is being queried
	 * @return the preference value, or an empty string if it isn't found.
	 * @see #PREFERENCES_ROOT
	 */

	public static String getPreference(String preferenceId) {
		final IPreferencesService prefService = Platform.getPreferencesService();
		// The empty string is the fallback when no scope in the lookup order holds the key, so
		// callers cannot tell an unset preference from one stored as empty.
		return prefService.getString(PREFERENCES_ROOT, preferenceId, "", null);
	}

	/**
	 * Retrieve the specified preference value. For information on the Eclipse preference framework,
	 * see http://www.eclipse.org/articles/Article-Preferences/preferences.
	 * 
	 * @param preferenceId
	 *            the preference that is being queried
	 * @param defaultValue
	 *            the default value to use if the preference isn't found
	 * @return the preference value of the specified location.
	 * @see #PREFERENCES_ROOT
	 */

	public static boolean getPreferenceBoolean(String preferenceId, boolean defaultValue) {
		final IPreferencesService prefService = Platform.getPreferencesService();
		return prefService.getBoolean(PREFERENCES_ROOT, preferenceId, defaultValue, null);
	}

	/**
	 * Set or override the specified preference value in the instance scope. If the preference
	 * value is null, then an empty string is stored. For information on the Eclipse preference
	 * framework, see http://www.eclipse.org/articles/Article-Preferences/preferences.
	 * 
	 * @param preferenceid
	 *            the preference that is being set
	 * @param value
	 *            the preference value to use
	 * @see #PREFERENCES_ROOT
	 */

	public static void setPreference(String preferenceid, String value) {

		// Writes always go to the instance scope, which the lookup order consults first, so a
		// value set here takes precedence over configuration and default values.
		final InstanceScope prefScope = new InstanceScope();
		final IEclipsePreferences instancePrefs = prefScope.getNode(PREFERENCES_ROOT);

		// a null value is stored as an empty string
		if (value == null) {
			value = "";
		}
		instancePrefs.put(preferenceid, value);
		try {
			// Flush persists the change to the backing store; a failure is logged and swallowed,
			// so the in-memory value stays set even when saving fails.
			instancePrefs.flush();
			instancePrefs.sync();
		} catch (final BackingStoreException e) {
			final String msg = NLS.bind(Messages.prefs_save_error, new Object[] {value,
					PREFERENCES_ROOT, preferenceid});
			_logger.logp(Level.SEVERE, CLAZZ_NAME, "setPreference", msg, e);
		}

	}

	/**
	 * Same write path as the String overload, storing the boolean through putBoolean.
	 */
	public static void setPreference(String preferenceid, boolean value) {

		final InstanceScope prefScope = new InstanceScope();
		final IEclipsePreferences instancePrefs = prefScope.getNode(PREFERENCES_ROOT);

		instancePrefs.putBoolean(preferenceid, value);
		try {
			instancePrefs.flush();
			instancePrefs.sync();
		} catch (final BackingStoreException e) {
			final String msg = NLS.bind(Messages.prefs_save_error, new Object[] {
					String.valueOf(value), PREFERENCES_ROOT, preferenceid});
			_logger.logp(Level.SEVERE, CLAZZ_NAME, "setPreference", msg, e);
		}

	}

	/**
	 * Removes the preference managed by this manager. Results are written through to the instance
	 * preference scope among the workspace preferences. Changes are persisted via a call to the
	 * flush() method of the instance preference scope.
	 * 
	 * @param preferenceId
	 *            the id of the preference value to remove
	 */
	public static void removePreference(String preferenceId) {

		final InstanceScope instScope = new InstanceScope();
		final IEclipsePreferences instancePrefs = instScope.getNode(PREFERENCES_ROOT);

		// Only the instance-scope entry is removed, so afterward lookups fall through to
		// configuration or default values rather than returning nothing.
		instancePrefs.remove(preferenceId);
		try {
			instancePrefs.flush();
			instancePrefs.sync();
		} catch (final BackingStoreException e) {
			final String msg = NLS.bind(Messages.prefs_remove_error, PREFERENCES_ROOT, preferenceId);
			_logger.logp(Level.SEVERE, CLAZZ_NAME, "removePreference", msg, e);
		}

	}

	/**
	 * Retrieve the specified preference value. For information on the Eclipse preference framework,
	 * see http://www.eclipse.org/articles/Article-Preferences/preferences.
	 * 
	 * @param preferenceId
	 *            the label to query the preference for
	 * @param defaultValue
	 *            the default value to use if the preference isn't found
	 * @return the preference value of the specified location.
	 * @see #PREFERENCES_ROOT
	 */

	public static int getPreferenceInt(String preferenceId, int defaultValue) {
		final IPreferencesService prefService = Platform.getPreferencesService();
		return prefService.getInt(PREFERENCES_ROOT, preferenceId, defaultValue, null);
	}

	/**
	 * Remove deprecated preferences in the instance scope, so that they won't conflict with the
	 * current preferences.
	 */
	@SuppressWarnings("boxing")
	private void cleanOldInstancePreferences() {
		final String methodName = "cleanOldInstancePreferences";
		// Only the keys are used; the Boolean values are placeholders. Note shared.app.install.dir
		// equals SHARED_APP_INSTALL_DIR_PREF, so any user-stored value for it is erased on every
		// initialization.
		final Map<String, Boolean> deprecatedPrefs = new HashMap<String, Boolean>();

		deprecatedPrefs.put("provisioning.ui.present", false);
		deprecatedPrefs.put("default.install.root", false);
		deprecatedPrefs.put("shared.app.install.dir", false);
		deprecatedPrefs.put("com.ibm.rcp.provisioning.feature.provider", false);
		deprecatedPrefs.put("com.ibm.rcp.managed.provisioning.allowPartialResults", false);
		deprecatedPrefs.put("com.ibm.rcp.managed.provisioning.showMissingLocalSiteDialog", false);
		deprecatedPrefs.put("com.ibm.rcp.provisioning.mode", false);
		deprecatedPrefs.put("com.ibm.rcp.managed.provisioning.showProvisioningErrors", false);
		deprecatedPrefs.put("com.ibm.rcp.provisioning.promptToInstall", false);

		final InstanceScope prefScope = new InstanceScope();
		final IEclipsePreferences instancePrefs = prefScope.getNode(PREFERENCES_ROOT);
		try {

			boolean flush = false;
			final String[] prefKeys = instancePrefs.keys();
			for (int i = 0; i < prefKeys.length; i++) {
				if (deprecatedPrefs.containsKey(prefKeys[i])) {
					instancePrefs.remove(prefKeys[i]);
					flush = true;
				}
			}
			// Flushing happens only when something was removed, avoiding a write to the backing
			// store on every start.
			if (flush) {
				instancePrefs.flush();
				instancePrefs.sync();
			}
		} catch (final BackingStoreException e) {
			_logger.logp(Level.SEVERE, CLAZZ_NAME, methodName, NLS.bind(Messages.prefs_clean_error,
					PREFERENCES_ROOT), e);
		}

	}
}
