/*
 * Drives a provisioning run on the Eclipse update manager. doCheck resets the shared lists and
 * sorts each request into update, install or skip from the configured sites. It searches sites per
 * request through performEnhancedSearch, which feeds accept() as the search collector, then
 * builds, validates, signature-checks and executes install operations, enables features and
 * schedules older versions for uninstall. Errors are not thrown but gathered in exceptionList, and
 * doCheck stops after any phase that leaves that list non-empty or cancels the monitor. As an
 * operation listener it counts executed installs and records configured features. The static
 * operation lists are shared by all instances and replaced by clearLists.
 */
package com.ibm.rcp.provisioning.internal.requirements;

import com.ibm.rcp.provisioning.internal.core.MatchRule;
import com.ibm.rcp.provisioning.internal.core.PreferenceManager;
import com.ibm.rcp.provisioning.internal.core.ProvisioningOperationException;
import com.ibm.rcp.provisioning.internal.core.ProvisioningUtils;
import com.ibm.rcp.provisioning.internal.impl.Constants;
import com.ibm.rcp.provisioning.internal.messages.Messages;
import com.ibm.rcp.provisioning.internal.utils.AccessUtils;
import com.ibm.rcp.provisioning.internal.utils.ProvisioningManifestUtils;
import com.ibm.rcp.provisioning.internal.utils.StatusLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.PluginVersionIdentifier;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.configuration.IInstallConfiguration;
import org.eclipse.update.core.ContentReference;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureContentProvider;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.IImport;
import org.eclipse.update.core.IInstallHandler;
import org.eclipse.update.core.IIncludedFeatureReference;
import org.eclipse.update.core.IPluginEntry;
import org.eclipse.update.core.ISite;
import org.eclipse.update.core.ISiteFeatureReference;
import org.eclipse.update.core.IURLEntry;
import org.eclipse.update.core.IVerificationListener;
import org.eclipse.update.core.IVerifier;
import org.eclipse.update.core.InstallMonitor;
import org.eclipse.update.core.SiteManager;
import org.eclipse.update.core.VersionedIdentifier;
import org.eclipse.update.core.model.InstallAbortedException;
import org.eclipse.update.internal.core.FeatureDownloadException;
import org.eclipse.update.internal.core.InstallHandlerProxy;
import org.eclipse.update.internal.core.LiteFeature;
import org.eclipse.update.internal.core.TargetFeature;
import org.eclipse.update.internal.operations.ConfigOperation;
import org.eclipse.update.internal.operations.FeatureOperation;
import org.eclipse.update.internal.operations.BatchConfigOperation;
import org.eclipse.update.internal.operations.BatchUnconfigOperation;
import org.eclipse.update.internal.operations.FeatureStatus;
import org.eclipse.update.internal.operations.InstallOperation;
import org.eclipse.update.internal.operations.OperationValidator;
import org.eclipse.update.internal.operations.UpdateUtils;
import org.eclipse.update.internal.search.SiteSearchCategory;
import org.eclipse.update.operations.IBatchOperation;
import org.eclipse.update.operations.IConfigFeatureOperation;
import org.eclipse.update.operations.IFeatureOperation;
import org.eclipse.update.operations.IInstallFeatureOperation;
import org.eclipse.update.operations.IOperation;
import org.eclipse.update.operations.IOperationFactory;
import org.eclipse.update.operations.IOperationListener;
import org.eclipse.update.operations.IOperationValidator;
import org.eclipse.update.operations.IUnconfigFeatureOperation;
import org.eclipse.update.operations.OperationsManager;
import org.eclipse.update.search.IUpdateSearchResultCollector;
import org.eclipse.update.search.IUpdateSearchSite;
import org.eclipse.update.search.UpdateSearchRequest;
import org.eclipse.update.search.UpdateSearchScope;

/**
 *
 * This class acts as a listener to the OperationsManager and is responsible
 * for processing update operations that are passed to it and recording issues
 * when problems occur.
 *
 */
@SuppressWarnings({ "restriction" })
public class UpdateChecker implements IUpdateSearchResultCollector,
		IOperationListener {
	// Pending IInstallFeatureOperation objects for the current run. The field is static, so every
	// instance shares it, and it stays null until clearLists runs at the start of doCheck;
	// getOperations and createInstallOperations depend on that having happened.
	private static ArrayList updates = null;

	// Install operations whose licenses are shown by displayLicensePrompt. Entries are added only
	// while showLicense is true: new operations in createInstallOperations, and installed features
	// still on the uninstall list in doCheck.
	private static ArrayList licensePanelOperations = null;

	// Identifiers of configured features that match no request, filled by setupFeatureSearches.
	// accept() drops any search result with one of these identifiers, so unrelated installed
	// features are never reinstalled.
	private Vector featuresIDsToSkipVec = new Vector();

	// Configured IFeature objects whose identifier matches a request, or every configured feature
	// when there are no requests. Several versions of one identifier can all appear here.
	private Vector featuresToUpdateVec = new Vector();

	// Identifiers parallel to featuresToUpdateVec, with duplicates when several versions are
	// configured. doCheck runs the enable phase when this is non-empty, and skips applyChangesNow
	// in the default case when it is.
	private Vector featuresIDsToUpdateVec = new Vector();

	// Identifiers of requests with no configured feature. createInstallOperations uses membership
	// here to choose the host feature's site or a computed target site, instead of the default
	// target site used for updates.
	private Vector featuresIDsToInstallVec = new Vector();

	// Becomes true once any successfully executed install operation was for a feature patch, and
	// is never cleared except by clearLists. doCheck then skips the default applyChangesNow call.
	private boolean installingFeaturePatches = false;

	// Features accepted by accept(), holding at most one entry per identifier with the highest
	// version seen. createInstallOperations builds operations from it and isFeatureFound tests
	// requests against it; validateInstallOperations removes entries whose operations fail
	// validation.
	private ArrayList attemptedToInstallChildrenList = new ArrayList();

	// Maps a feature to the root path of a target site that failed the write test in
	// createInstallOperations. Such features get no install operation, and handleWriteAccessErrors
	// reports them.
	private HashMap featuresUserCannotUpdate = new HashMap();

	// Every error of the run, gathered through addException instead of being thrown. doCheck
	// inspects it after each phase, and callers read it through getExceptionList.
	private List exceptionList = new ArrayList();

	// accept() appends identifier strings here and executeSearchRequest uses its size as the
	// progress count. doEnableFeatures reassigns it to the IFeature list returned for the
	// requests, and the patch checks in that method look for parent features in it.
	private List featuresToProcess = new ArrayList();

	// Features installed or configured during the run. afterExecute and doBatchConfigOperation
	// keep it free of duplicates, doDiscreteInstallOperations saves the local site only when it is
	// non-empty, and doCheck uninstalls its contents when install errors remain.
	private List procesedFeatures = new ArrayList();

	// Site URLs, without a trailing slash, that handleSearchException found unreachable. Every
	// later scan in performEnhancedSearch skips them for the rest of the run.
	private Set badSiteList = new HashSet();

	// Features that accept() rejected because their OS does not match the platform OS. doCheck
	// uses it to drop a request whose only matches are for another OS, instead of reporting that
	// request as missing.
	private List mismatchOSFeatureList = new ArrayList();

	private boolean restartRequired = false;

	// Static count of InstallOperation executions reported to afterExecute. The install methods
	// use it together with successfullInstallOperation to decide whether to report a failed batch
	// operation and whether to record processed features.
	private static int installedCountForBundleOperation = 0;

	// Counts install operations that completed without error, plus requests that doCheck found
	// already satisfied by an installed feature. doCheck enables newly installed features only
	// when this is greater than zero.
	private int successfullInstallOperation = 0;

	boolean resultx = false;

	// Source class name passed to every logp call in this class.
	private static final String CLAZZ_NAME = UpdateChecker.class.getName();

	// Package name, used for the logger and as the plug-in identifier of the warning statuses
	// built by the install handler methods.
	private static final String PKG = UpdateChecker.class.getPackage()
			.getName();

	private static Logger _logger = Logger.getLogger(PKG);

	// When true, the history size for old versions is forced to zero and doCheck calls
	// applyChangesNow unless the preference says never.
	private boolean onDevice = false;

	// When true, install operations are also queued for the license prompt, which doCheck shows
	// before installing anything.
	private boolean showLicense = false; // whether license checking is enabled

	/**
	 * <p>
	 * The default constructor records if the platform is running on a device.
	 * </p>
	 */
	public UpdateChecker() {
		// Evaluated once at construction, so a checker keeps the value for its whole life.
		onDevice = ProvisioningUtils.isDevice();
	}

	/**
	 * <p>
	 * Sets the showLicense flag which denotes if license checking should be
	 * done.
	 * </p>
	 *
	 * @param newShowLicense
	 *            a new value for the showLicense flag
	 */
	public void setShowLicense(boolean newShowLicense) {
		// Must be set before doCheck, because createInstallOperations and doCheck read it while
		// they queue license operations.
		showLicense = newShowLicense;
	}

	/**
	 * <p>
	 * Clears all of the internal structures to ensure a clean state before
	 * another operation is performed.
	 * </p>
	 */
	private void clearLists() {
		// The static lists get new instances instead of being cleared, so an array or list handed
		// out earlier keeps its old contents. mismatchOSFeatureList,
		// attemptedToInstallChildrenList, featuresUserCannotUpdate, restartRequired and
		// hasNetworkError are not reset here.
		updates = new ArrayList();
		licensePanelOperations = new ArrayList();
		featuresIDsToSkipVec.clear();
		featuresToUpdateVec.clear();
		featuresIDsToUpdateVec.clear();
		featuresIDsToInstallVec.clear();
		exceptionList.clear();
		featuresToProcess.clear();
		procesedFeatures.clear();
		badSiteList.clear();
		installedCountForBundleOperation = 0;
		successfullInstallOperation = 0;
		installingFeaturePatches = false;
	}

	/**
	 * <p>
	 * Removes the trailing slash from the URL if needed.
	 * </p>
	 *
	 * @param aUrl
	 *            the URL to check.
	 *
	 * @return the URL without the trailing slash
	 */
	private String removeTrailingSlash(String aUrl) {
		// Note: The 'jar:' starting protocol is used by nested features.
		// The trailing slash is kept for these sites.
		if (aUrl.endsWith("/") && !aUrl.startsWith("jar:")) {
			aUrl = aUrl.substring(0, aUrl.length() - 1);
		}
		return aUrl;
	}

	/**
	 * <p>
	 * Gets a list of update sites that are approved for use by the update
	 * system. This is the update site list from the preferences or the passed
	 * override value.
	 * </p>
	 *
	 * @param updateSiteList
	 *            a '|' separated site list to override the current value. If
	 *            null is used, the system update site list is returned.
	 *
	 * @return a list containing the approved update sites if set, return value
	 *         can be null if the list has not been set
	 */
	private List getUpdateUrlSet(String updateSiteList) {
		// Stays null only when no override is passed and the preference is absent; an empty string
		// yields an empty list.
		List updateSites = null;

		if (updateSiteList == null) {
			// A null argument means no override was given, so the stored preference is read
			// instead.
			updateSiteList = PreferenceManager.getPreference("updateSiteList");
		}

		if (updateSiteList != null) {
			updateSites = new ArrayList();

			// The list is split on '|'. For example "a/|b|c" gives ["a", "b", "c"]. A trailing '|'
			// adds an empty string, so "a|" gives ["a", ""].
			int delimiterIndex = updateSiteList.indexOf("|");

			// No delimiter at all: the whole non-empty value is the single site.
			if (delimiterIndex == -1 && updateSiteList.length() > 0) {
				updateSites.add(removeTrailingSlash(updateSiteList));
			}

			while (delimiterIndex != -1) {
				updateSites.add(removeTrailingSlash(updateSiteList.substring(
						0, delimiterIndex)));

				// Whatever follows the delimiter becomes the remaining text, and the loop searches
				// it again.
				updateSiteList = updateSiteList.substring(delimiterIndex + 1,
						updateSiteList.length());

				delimiterIndex = updateSiteList.indexOf("|");

				// write last element
				if (delimiterIndex == -1) {
					updateSites.add(removeTrailingSlash(updateSiteList));
				}
			}

			return updateSites;
		} else {
			return updateSites;
		}
	}

	/**
	 * <p>
	 * Gets the restart required flag.
	 * </p>
	 *
	 * @return true if the platform must be restarted, false otherwise
	 */
	public boolean getRestartRequired() {
		// doConfigOperations and doUnconfigOperations set this after a batch completes without a
		// failing status; it is never reset inside this class.
		return restartRequired;
	}

	/**
	 * <p>
	 * Sets the restart required flag.
	 * </p>
	 *
	 * @param restart
	 *            the value of the restart required flag
	 */
	public void setRestartRequired(boolean restart) {
		restartRequired = restart;
	}

	/**
	 * <p>
	 * Retrieves a feature from a list if a feature with the given identifier
	 * is found in the list.
	 * </p>
	 *
	 * @param list
	 *            the list to search for the feature
	 * @param id
	 *            the identifier of the feature to search for
	 *
	 * @return the feature object if found, return value can be null if the
	 *         feature could not be found
	 */
	private IFeature findFeatureInList(List list, String id) {
		// Linear scan that compares identifiers only, ignoring versions, and returns the first
		// match or null.
		boolean found = false;
		IFeature feature = null;

		for (int i = 0; i < list.size(); i++) {
			feature = (IFeature) list.get(i);
			if (id.equals(feature.getVersionedIdentifier().getIdentifier())) {
				found = true;
				break;
			}
		}

		if (found) {
			return feature;
		}

		return null;
	}

	/**
	 * <p>
	 * Retrieves a request from a list if a request with the given identifier
	 * is found in the list.
	 * </p>
	 *
	 * @param list
	 *            the list to search for the request
	 * @param id
	 *            the identifier of the feature to search for
	 *
	 * @return the request object if found, return value can be null if the
	 *         request could not be found
	 */
	private FeatureReq findFeatureReqInList(List list, String id) {
		// Compares the request's versioned identifier by identifier only.
		// validateInstallOperations uses it to decide whether a missing import belongs to one of
		// the user's requests.
		boolean found = false;
		FeatureReq feature = null;

		for (int i = 0; i < list.size(); i++) {
			feature = (FeatureReq) list.get(i);
			if (id.equals(feature.getVersionedIdentifier().getIdentifier())) {
				found = true;
				break;
			}
		}

		if (found) {
			return feature;
		}

		return null;
	}

	/**
	 * <p>
	 * Retrieves the parent feature, if it exists in the given list, for a
	 * feature with the specified identifier.
	 * </p>
	 *
	 * @param list
	 *            the list to search for the feature.
	 * @param aIdentifier
	 *            the child feature specific identifier.
	 *
	 * @return the parent feature if found, otherwise null if not found
	 */
	private IFeature findParentFeature(List list, String aIdentifier) {
		// For each list element, taken from an IFeature or from an install operation's feature, a
		// patch is replaced by the feature it patches when that can be found. The element's
		// included features are then resolved one by one, and the first element that includes the
		// given identifier is returned. Any element of another type ends the search with null.
		boolean result = false;
		IFeature feature = null;
		Object object = null;

		for (int i = 0; i < list.size(); i++) {
			object = list.get(i);
			if (object instanceof IFeature) {
				feature = (IFeature) object;
			} else if (object instanceof IInstallFeatureOperation) {
				feature = ((IInstallFeatureOperation) object).getFeature();
			} else {
				result = false;
				break;
			}

			// Get main feature for patches
			if (feature.isPatch()) {
				// When the patched feature cannot be found, the patch itself is searched for
				// included features.
				IFeature mainFeature = UpdateUtils.getPatchedFeature(feature);
				if (mainFeature == null) {
					_logger.logp(Level.FINE, CLAZZ_NAME, "findParentFeature",
							"Unable to locate main feature for feature patch "
									+ feature + ", keep using it...");
				} else {
					feature = mainFeature;
				}
			}

			// Get parent feature
			try {
				if (!result) {
					// Each included reference is loaded with its own NullProgressMonitor, so this
					// can read feature manifests for every element in the list.
					IIncludedFeatureReference[] refs = feature
							.getIncludedFeatureReferences();
					for (int k = 0; k < refs.length; k++) {
						if (refs[k]
								.getFeature(new NullProgressMonitor())
								.getVersionedIdentifier()
								.getIdentifier()
								.equals(aIdentifier)) {
							result = true;
							break;
						}
						if (result) {
							break;
						}
					}
				}

			} catch (CoreException ce) {
				_logger
						.logp(
								Level.SEVERE,
								CLAZZ_NAME,
								"getFeatureForImport",
								"An exception occurred trying to determine the parent feature from a child feature",
								ce);
				result = false;
			}
			if (result) {
				break;
			}
		}

		// No element included the identifier, so the last element examined must not be returned.
		if (!result) {
			feature = null;
		}

		return feature;
	}

	/**
	 * <p>
	 * Validates the pending install operations. If the validation fails, the
	 * failing operations are examined: missing dependencies that are part of
	 * the requests are accepted again, otherwise the failing operations are
	 * removed and the validation is retried. The number of attempts is limited.
	 * </p>
	 *
	 * @param requests
	 *            a list of requests to try to install
	 */
	private void validateInstallOperations(List requests) {
		// Loops until the pending operations validate, nothing more can be removed, or a fatal
		// status is seen. A failing feature either gets its missing imports accepted again when
		// they belong to a request, or has its operation removed.
		boolean passed = false;

		// Progress text shown before validation. The numeric arguments are zero because no
		// per-feature progress exists yet.
		StatusLogger
				.logInstallStatus(
						"null", 0, 0, 0, 0, 0, Messages.UpdateChecker_str_validating); //$NON-NLS-1$

		int validationAttempt = 0;
		// Versioned identifiers of removed operations. They are removed from the provisioning
		// manifest after the loop, during update runs only.
		List failingFeatures = new ArrayList();

		// Use the currently installed features when resolving imports,
		// otherwise imports required by the features to install will not
		// validate
		ArrayList installedFeatures;
		try {
			// Installed features are where missing imports are looked up first.
			installedFeatures = ProvisioningUtils.computeFeatures(false);
		} catch (CoreException ce) {
			_logger
					.logp(
							Level.FINE,
							CLAZZ_NAME,
							"validateInstallOperations",
							"The attempt to locate all the installed features on the platform failed. Unable to include those features during validation",
							ce);
			installedFeatures = new ArrayList();
		}

		// The maximum number of attempts to get all the operations to validate
		int maxAttempts = 50;

		while (!passed && validationAttempt < maxAttempts) {
			validationAttempt++;

			// A snapshot of updates. Removals in this pass change updates but not ops, so later
			// lookups within the same pass still see the removed operations.
			IInstallFeatureOperation[] ops = getOperations();
			if (ops.length > 0) {
				IOperationValidator validator = OperationsManager
						.getValidator();
				// A null status means the operations validated; any other status carries the
				// failures as its children.
				IStatus status = validator.validatePendingChanges(ops);
				if (status != null) {
					// The trace lists every pending operation and every status child, and goes
					// both to the logger and to standard output.
					StringBuffer traceText = new StringBuffer(2000);
					traceText.append("Attempt: ").append(validationAttempt)
							.append(": ");
					traceText
							.append("The validation of the install operations has failed\n"); //$NON-NLS-1$
					for (int i = 0; i < ops.length; i++) {
						traceText
								.append('\t')
								.append('[')
								.append(i)
								.append("] ") //$NON-NLS-1$
								.append(
										ops[i].getFeature()
												.getVersionedIdentifier()
												.toString())
								.append('\n');
					}

					traceText.append(status.getMessage()).append('\n');

					IStatus[] children = status.getChildren();
					for (int i = 0; i < children.length; i++) {
						traceText.append('\t').append('[').append(i).append(
								"] ").append( //$NON-NLS-1$
								children[i].getMessage()).append('\n');
					}

					_logger.logp(Level.FINE, CLAZZ_NAME,
							"validateInstallOperations", traceText.toString()); //$NON-NLS-1$
					System.out.println(traceText.toString());

					IStatus[] validationChildren = status.getChildren();
					ArrayList itemsInError = new ArrayList();
					ArrayList dependencyFeatures = new ArrayList();
					boolean needToValidateAgain = false;

					for (int i = 0; i < status.getChildren().length; i++) {
						// Only FeatureStatus children name a failing feature. Any other child is
						// treated as fatal and stops further attempts.
						if (validationChildren[i] instanceof FeatureStatus) {
							IFeature featureInError = ((FeatureStatus) validationChildren[i])
									.getFeature();
							// foundMissingImport stays true unless a missing import turns out to
							// be a patch import, which downgrades the failure to a warning.
							// foundNeedFeature becomes true once any import resolves to a
							// requested feature.
							boolean foundMissingImport = true;
							boolean foundNeedFeature = false;

							_logger
									.logp(
											Level.FINEST,
											CLAZZ_NAME,
											"validateInstallOperations", "i=" + i + " " + (featureInError == null ? null : featureInError.getVersionedIdentifier())); //$NON-NLS-1$
							System.out
									.println("i=" + i + " " + (featureInError == null ? null : featureInError.getVersionedIdentifier())); //$NON-NLS-1$

							if (featureInError != null) {
								// get imports for the feature that failed,
								// search for them
								IImport[] imports = featureInError
										.getImports();
								for (int j = 0; j < imports.length; j++) {

									// attempt to locate the import in the
									// installed features
									IImport importToFind = imports[j];
									// Installed features are checked first, then the features of
									// the operations already scheduled.
									IFeature importFeature = ProvisioningUtils
											.getFeatureForImport(
													installedFeatures,
													importToFind);

									if (importFeature == null) {
										// attempt to locate the import in one
										// of the scheduled changes
										importFeature = ProvisioningUtils
												.getFeatureForImport(
														updates,
														importToFind);
									}

									if (importFeature != null) {
										_logger
												.logp(
														Level.FINEST,
														CLAZZ_NAME,
														"validateInstallOperations", " j=" + j + " " + importFeature.getVersionedIdentifier().toString() + " " + requests.size()); //$NON-NLS-1$
										System.out
												.println(" j=" + j + " " + importFeature.getVersionedIdentifier().toString() + " " + requests.size()); //$NON-NLS-1$

										String importFeatureId = importFeature
												.getVersionedIdentifier()
												.getIdentifier();
										FeatureReq matchingRequest = findFeatureReqInList(
												requests, importFeatureId);

										// The import may be an included child of an installed
										// feature; in that case the parent's request is used, and
										// the parent is accepted instead.
										if (matchingRequest == null) {
											IFeature parentFeature = findParentFeature(
													installedFeatures,
													importFeatureId);
											if (parentFeature != null) {
												importFeature = parentFeature;
												matchingRequest = findFeatureReqInList(
														requests,
														parentFeature
																.getVersionedIdentifier()
																.getIdentifier());
											}
										}

										if (matchingRequest != null) {
											// A request is accepted again at most once per pass,
											// even when several failing features import it.
											if (!dependencyFeatures
													.contains(matchingRequest)) {
												// Record that we tried to
												// re-add this feature because
												// it is a needed dependency
												dependencyFeatures
														.add(matchingRequest);

												_logger
														.logp(
																Level.FINEST,
																CLAZZ_NAME,
																"validateInstallOperations", "Manually calling accept() for needed feature " + importFeature.getVersionedIdentifier()); //$NON-NLS-1$
												System.out
														.println("Manually calling accept() for needed feature " + importFeature.getVersionedIdentifier()); //$NON-NLS-1$

												// accept() adds the feature to
												// attemptedToInstallChildrenList.
												// createInstallOperations then builds its operation
												// when needToValidateAgain is set. When the feature
												// came from the installed list, the resulting
												// operation is removed again by the cleanup at the
												// end of this method.
												accept(importFeature);
											}

											foundNeedFeature = true;
										}
									} else {
										// ignore errors related to patch
										// imports, otherwise the failing
										// operation is removed
										if (!importToFind.isPatch()) {

											_logger
													.finest("The needed feature was not found for import " + importToFind.getVersionedIdentifier() + " the install operation will be removed"); //$NON-NLS-1$ //$NON-NLS-2$
											System.out
													.println("The needed feature was not found for import " + importToFind.getVersionedIdentifier() + " the install operation will be removed"); //$NON-NLS-1$ //$NON-NLS-2$
											needToValidateAgain = false;

											break;
										}

										// the import is a patch, continue
										// trying to validate
										foundMissingImport = false;
									}
								}

								// If no needed feature could be added for the
								// failing feature, remove the failing
								// operation
								if (!foundNeedFeature) {

									_logger
											.logp(
													Level.FINEST,
													CLAZZ_NAME,
													"validateInstallOperations", " i=" + i + " " + "inside !needToValidateAgain"); //$NON-NLS-1$
									System.out
											.println(" i=" + i + " " + "inside !needToValidateAgain"); //$NON-NLS-1$

									// A real missing import puts the child status into
									// itemsInError, which becomes an exception and stops doCheck
									// after validation. Missing patch imports only log a warning.
									if (foundMissingImport) {
										itemsInError.add(validationChildren[i]);
									} else {
										// only patch imports were missing,
										// report a warning for the feature
										StringBuffer buf = new StringBuffer(200);
										buf
												.append(
														NLS
																.bind(
																		Messages.UpdateChecker_warn_feature_failed_to_install,
																		featureInError
																				.getVersionedIdentifier()
																				.toString()));
										buf
												.append(
														"\n\t").append(validationChildren[i]); //$NON-NLS-1$
										_logger
												.logp(
														Level.WARNING,
														CLAZZ_NAME,
														"validateInstallOperations", buf.toString()); //$NON-NLS-1$
										System.out.println(buf.toString());
									}

									// remove the install operation for the
									// failing feature
									VersionedIdentifier failingFeatureId = featureInError
											.getVersionedIdentifier();
									boolean removed = false;

									for (int k = 0; k < ops.length; k++) {
										IInstallFeatureOperation op = ops[k];
										IFeature feature2Remove = op
												.getFeature();
										VersionedIdentifier idOp2Remove = feature2Remove
												.getVersionedIdentifier();
										if (failingFeatureId
												.equals(idOp2Remove)) {
											removed = updates.remove(op);
											attemptedToInstallChildrenList
													.remove(feature2Remove);

											if (removed) {
												_logger
														.logp(
																Level.FINEST,
																CLAZZ_NAME,
																"validateInstallOperations", "Removed feature " + idOp2Remove.toString() + " from the install operations list"); //$NON-NLS-1$ //$NON-NLS-2$
												System.out
														.println("Removed feature " + idOp2Remove.toString() + " from the install operations list"); //$NON-NLS-1$ //$NON-NLS-2$
												failingFeatures
														.add(idOp2Remove);
											} else {
												_logger
														.logp(
																Level.FINEST,
																CLAZZ_NAME,
																"validateInstallOperations", "Feature " + idOp2Remove.toString() + " was not removed from the install operations list"); //$NON-NLS-1$ //$NON-NLS-2$
												System.out
														.println("Feature " + idOp2Remove.toString() + " was not removed from the install operations list"); //$NON-NLS-1$ //$NON-NLS-2$
											}
											break;
										}
									}

									// The failing feature may have no operation of its own because
									// it is included by another feature. The first operation whose
									// computed feature subtree contains it is removed instead.
									if (!removed) {
										// try to remove any operations that
										// include the failing feature
										for (int k = 0; k < ops.length; k++) {
											IInstallFeatureOperation op = ops[k];
											IFeature feature2Remove = op
													.getFeature();
											VersionedIdentifier idOp2Remove = feature2Remove
													.getVersionedIdentifier();

											try {
												ArrayList featuresToInstall = OperationValidator
														.computeFeatureSubtree(
																feature2Remove,
																null,
																null, false,
																new ArrayList(),
																null);

												if (featuresToInstall
														.contains(featureInError)) {
													removed = updates
															.remove(op);
													if (removed) {
														_logger
																.logp(
																		Level.FINEST,
																		CLAZZ_NAME,
																		"validateInstallOperations", "Removed feature " + idOp2Remove.toString() + " from the install operations list due to failed child feature " + failingFeatureId.toString()); //$NON-NLS-1$ //$NON-NLS-2$
														System.out
																.println("Removed feature " + idOp2Remove.toString() + " from the install operations list due to failed child feature " + failingFeatureId.toString()); //$NON-NLS-1$ //$NON-NLS-2$
														failingFeatures
																.add(idOp2Remove);
														break;
													} else {
														_logger
																.logp(
																		Level.FINEST,
																		CLAZZ_NAME,
																		"validateInstallOperations", "Feature " + idOp2Remove.toString() + " was not removed from the install operations list due to failed child feature " + failingFeatureId.toString()); //$NON-NLS-1$ //$NON-NLS-2$
														System.out
																.println("Feature " + idOp2Remove.toString() + " was not removed from the install operations list due to failed child feature " + failingFeatureId.toString()); //$NON-NLS-1$ //$NON-NLS-2$
														break;
													}
												}
											} catch (CoreException ce) {
												// fatal error, stop
												// installing any more
												// features
												addException(ce);
												removed = true;
												break;
											}
										}
									}

									// Nothing could be removed, so no further
									// validation attempt can succeed
									if (!removed) {
										passed = true;
									}
								} else {
									// a needed feature was added, the
									// operations must be created and
									// validated again
									needToValidateAgain = true;
								}
							} else {
								_logger
										.logp(
												Level.FINEST,
												CLAZZ_NAME,
												"validateInstallOperations", "The failing feature was not available in the status child!"); //$NON-NLS-1$
								System.out
										.println("The failing feature was not available in the status child!"); //$NON-NLS-1$

								itemsInError.add(validationChildren[i]);

								// this is a fatal error
								passed = true;
							}
						} else {
							_logger
									.logp(
											Level.FINEST,
											CLAZZ_NAME,
											"validateInstallOperations", "The status child was not an instance of FeatureStatus!"); //$NON-NLS-1$
							System.out
									.println("The status child was not an instance of FeatureStatus!"); //$NON-NLS-1$

							itemsInError.add(validationChildren[i]);

							// this is a fatal error
							passed = true;
						}
					}

					// Write access is not tested for these dependency operations.
					// createInstallOperations skips features that already have an operation, so
					// only the newly accepted features get one.
					if (needToValidateAgain) {
						// create the operations for the needed features
						createInstallOperations(dependencyFeatures, false);
					}

					// The fatal children are wrapped in a MultiStatus that keeps the original
					// status's plug-in, code, message and exception.
					if (itemsInError.size() > 0) {
						Status[] errors = new Status[itemsInError.size()];
						itemsInError.toArray(errors);
						MultiStatus multiErrorStatus = new MultiStatus(status
								.getPlugin(), status.getCode(), errors, status
								.getMessage(), status.getException());
						addException(new CoreException(multiErrorStatus));
					}
				} else {
					// The operations were successfully validated
					if (!exceptionList.isEmpty()) {
						_logger
								.logp(
										Level.FINE,
										CLAZZ_NAME,
										"validateInstallOperations", "The install operations validate successfully after removing feature(s)"); //$NON-NLS-1$
						System.out
								.println("The install operations validate successfully after removing feature(s)"); //$NON-NLS-1$
					} else {
						_logger
								.logp(
										Level.FINE,
										CLAZZ_NAME,
										"validateInstallOperations", "The install operations validate successfully"); //$NON-NLS-1$
						System.out
								.println("The install operations validate successfully"); //$NON-NLS-1$
					}
					passed = true;
				}
			} else {
				// no features to attempt to install, validation complete
				_logger
						.logp(
								Level.FINEST,
								CLAZZ_NAME,
								"validateInstallOperations", "Attempt: " + validationAttempt + " - There are no install operations to validate."); //$NON-NLS-1$
				System.out
						.println("Attempt: " + validationAttempt + " - There are no install operations to validate."); //$NON-NLS-1$
				passed = true;
			}
		}

		// Remove the failing features from the manifest, only for update
		// operations
		String provisionOperation = System.getProperty("provisioningOperation");
		// Failing features are removed from the manifest only when the system property
		// provisioningOperation equals "update".
		if (provisionOperation != null && provisionOperation.equals("update")) {
			if (failingFeatures.size() > 0) {
				URL manifestUrl = null;
				try {
					manifestUrl = ProvisioningUtils
							.getProvisioningManifestUrl();
					if (manifestUrl != null) {
						ProvisioningManifestUtils.unMerge(manifestUrl,
								failingFeatures);
					} else {
						// Reached when the manifest URL is null, so the message always shows NULL.
						String msg = NLS
								.bind(
										Messages.MergeManifests_FileFailure,
										(manifestUrl == null) ? "NULL" : manifestUrl.getPath()); //$NON-NLS-1$
						_logger.logp(Level.WARNING, CLAZZ_NAME,
								"validateInstallOperations", msg); //$NON-NLS-1$
						System.out.println(msg);
					}
				} catch (Exception e) {
					String msg = NLS
							.bind(
									Messages.MergeManifests_FileFailure,
									(manifestUrl == null) ? "NULL" : manifestUrl.getPath()); //$NON-NLS-1$
					_logger
							.logp(Level.WARNING, CLAZZ_NAME,
									"validateInstallOperations", msg, e); //$NON-NLS-1$
					System.out.println(msg + " " + e);
					addException(e);
				}
			}
		}

		// clear any temporary operations for features that are already
		// installed
		IInstallFeatureOperation[] ops = getOperations();

		// A TargetFeature whose site has a current configured site is already installed. Its
		// operation exists only because a dependency was accepted again above, so it is dropped.
		for (int i = 0; i < ops.length; i++) {
			IFeature feature = ops[i].getFeature();
			if (feature != null && feature instanceof TargetFeature) {
				IConfiguredSite site = feature.getSite()
						.getCurrentConfiguredSite();
				if (site != null) {
					_logger
							.logp(
									Level.FINEST,
									CLAZZ_NAME,
									"validateInstallOperations", "Removing temporary install operation for feature " + feature.getVersionedIdentifier() + " because it's already installed"); //$NON-NLS-1$
					System.out
							.println("Removing temporary install operation for feature " + feature.getVersionedIdentifier() + " because it's already installed"); //$NON-NLS-1$
					updates.remove(ops[i]);
				}
			}
		}
	}

	/**
	 * <p>
	 * Performs an enablement operation on features that are already installed.
	 * Once the features that require processing have been identified, the
	 * configuration operations are executed.
	 * </p>
	 *
	 * @param requests
	 *            the requests list
	 * @param monitor
	 *            the progress monitor for reporting some status back to the caller
	 * @return always true
	 */
	public boolean doEnableFeatures(List requests, IProgressMonitor monitor) {
		// Picks, for each request, the highest-version matching feature, drops features that are
		// already enabled or cannot be enabled, and runs one config pass for the rest. Patches
		// without a usable parent are collected in removeFeatureList for manifest removal.
		List featuresToConfig = new ArrayList();
		List removeFeatureList = new ArrayList();

		String savedNL = SiteManager.getNL();

		// The current NL setting is saved and replaced by "**" for the feature lookups below, then
		// restored after the config operations.
		SiteManager.setNL("**");

		List installedFeatures = null;
		try {
			// Installed features, used only to check whether a patch's parent is included by some
			// installed feature.
			installedFeatures = ProvisioningUtils.computeFeatures(false);
		} catch (CoreException ce) {
			ce.printStackTrace();
			installedFeatures = new ArrayList();
		}

		// The field is reassigned here to the features found for the requests, replacing the
		// identifiers added by accept().
		featuresToProcess = ProvisioningUtils
				.getFeaturesFromRequestedFeatures(requests);

		IInstallConfiguration localConfig = ProvisioningUtils
				.getLocalConfiguration();
		IConfiguredSite[] configuredSites = localConfig.getConfiguredSites();

		int countFeaturesToProcess = featuresToProcess.size();
		int countRequests = requests.size();

		// create a list of desired features for enablement, using the highest
		// version for each request
		for (int i = 0; i < countRequests; i++) {
			FeatureReq finalRequest = (FeatureReq) requests.get(i);
			String identifier = finalRequest.getId();
			_logger
					.logp(
							Level.FINEST,
							CLAZZ_NAME,
							"doEnableFeatures",
							"Request to enable " + finalRequest.getId() + "_" + finalRequest.getVersion() + " at match level " + finalRequest.getMatchRule().toString()); //$NON-NLS-1$ //$NON-NLS-2$
			IFeature featureToAdd = null;
			for (int j = 0; j < countFeaturesToProcess; j++) {
				IFeature feature = (IFeature) featuresToProcess.get(j);
				if (identifier.equals(feature.getVersionedIdentifier()
						.getIdentifier())) {
					if (featureToAdd == null) {
						// first encounter of the feature
						featureToAdd = feature;
					} else {
						// search for the greater version number
						VersionedIdentifier newId = feature
								.getVersionedIdentifier();
						VersionedIdentifier oldId = featureToAdd
								.getVersionedIdentifier();
						PluginVersionIdentifier newPV = newId.getVersion();
						PluginVersionIdentifier oldPV = oldId.getVersion();

						if (newPV.isGreaterThan(oldPV)) {
							featureToAdd = feature;
						}
					}
				}
			}

			if (featureToAdd != null) {
				featuresToConfig.add(featureToAdd);
			}
		}

		// Remove features that are already enabled. Feature patches whose
		// parent is missing are scheduled for removal from the manifest.
		for (int j = 0; j < configuredSites.length; j++) {
			_logger
					.logp(
							Level.FINEST,
							CLAZZ_NAME,
							"doEnableFeatures", "Processing site: " + configuredSites[j].getSite().getURL().toString()); //$NON-NLS-1$ //$NON-NLS-2$
			int count = 0;
			while (count < featuresToConfig.size()) {
				IFeature feature = (IFeature) featuresToConfig.get(count);
				// Configured features are decided first. A non-patch is dropped unless it is the
				// platform feature in installer mode. A patch whose parent is the platform feature
				// is kept, a patch with any other parent is dropped, and a patch without a parent
				// is kept.
				if (configuredSites[j].isConfigured(feature)) {
					if (feature.isPatch()) {
						IFeature parentFeature = UpdateUtils
								.getPatchedFeature(feature);
						if (parentFeature != null) {
							String parentFeatureIdentifier = parentFeature
									.getVersionedIdentifier().getIdentifier();

							if (parentFeatureIdentifier.equals("com.ibm.rcp.platform.feature")) { //$NON-NLS-1$
								_logger
										.logp(
												Level.FINEST,
												CLAZZ_NAME,
												"doEnableFeatures", "The platform feature patch " + feature.getVersionedIdentifier().toString() + " has a parent and is currently enabled"); //$NON-NLS-1$ //$NON-NLS-2$
								count++;
								continue;
							}

							// A JVM feature patch skips the parent-inclusion check but still falls
							// through to the removal below.
							if (parentFeatureIdentifier
									.equals("com.ibm.rcp.jvm.feature")) { //$NON-NLS-1$
								_logger
										.logp(
												Level.FINEST,
												CLAZZ_NAME,
												"doEnableFeatures", "The jvm feature patch " + feature.getVersionedIdentifier().toString() + " has a parent and is currently enabled"); //$NON-NLS-1$ //$NON-NLS-2$
							} else if (!featuresToProcess
									.contains(parentFeature)) {
								// check if the parent feature is included by
								// one of the installed features
								boolean found = false;
								for (int k = 0; k < installedFeatures.size(); k++) {
									IFeature installedFeature = (IFeature) installedFeatures
											.get(k);
									try {
										IIncludedFeatureReference[] refs = installedFeature
												.getIncludedFeatureReferences();
										for (int m = 0; m < refs.length; m++) {
											if (refs[m]
													.getVersionedIdentifier()
													.getIdentifier()
													.equals(parentFeatureIdentifier)) {
												found = true;
												break;
											}
										}
									} catch (CoreException ce) {
										ce.printStackTrace();
									}
									if (found) {
										break;
									}
								}

								if (found) {
									_logger
											.logp(
													Level.FINEST,
													CLAZZ_NAME,
													"doEnableFeatures", "Feature patch " + feature.getVersionedIdentifier().toString() + " has a parent and is currently enabled"); //$NON-NLS-1$ //$NON-NLS-2$
								} else {
									removeFeatureList.add(feature
											.getVersionedIdentifier());
									_logger
											.logp(
													Level.FINEST,
													CLAZZ_NAME,
													"doEnableFeatures", "Feature patch " + feature.getVersionedIdentifier().toString() + " is missing a parent, removing from the manifest"); //$NON-NLS-1$ //$NON-NLS-2$
								}
							} else {
								_logger
										.logp(
												Level.FINEST,
												CLAZZ_NAME,
												"doEnableFeatures", "Feature patch " + feature.getVersionedIdentifier().toString() + " has a parent and is currently enabled"); //$NON-NLS-1$ //$NON-NLS-2$
							}

							// remove the patch from enablement
							featuresToConfig.remove(count);
							continue;
						}

						_logger
								.logp(
										Level.FINEST,
										CLAZZ_NAME,
										"doEnableFeatures", "Feature patch " + feature.getVersionedIdentifier().toString() + " has NO parent and is currently enabled"); //$NON-NLS-1$ //$NON-NLS-2$
						count++;
						continue;
					}

					// keep the platform feature when run by an installer
					if (feature.getVersionedIdentifier().getIdentifier()
							.equals("com.ibm.rcp.platform.feature") //$NON-NLS-1$
							&& AccessUtils.isInstallerMode()) {
						count++;
						continue;
					}

					// remove the feature that is not a patch and is currently
					// enabled
					featuresToConfig.remove(count);
					_logger
							.logp(
									Level.FINEST,
									CLAZZ_NAME,
									"doEnableFeatures", "Feature " + feature.getVersionedIdentifier().toString() + " is currently enabled"); //$NON-NLS-1$ //$NON-NLS-2$
					continue;
				}

				// Features that are not configured are kept, except a patch whose patched feature
				// cannot be found.
				if (feature.isPatch()) {
					if (UpdateUtils.getPatchedFeature(feature) == null) {
						_logger.logp(Level.FINEST, CLAZZ_NAME, "doEnableFeatures", //$NON-NLS-1$
								"Feature patch " + feature.getVersionedIdentifier().toString() + " has NO parent and is not currently enabled"); //$NON-NLS-1$ //$NON-NLS-2$
						// remove the patch from enablement
						featuresToConfig.remove(count);
						continue;
					}
					count++;
					continue;
				}
				count++;
			}
		}

		// handle "install only" requests
		for (int j = 0; j < countRequests; j++) {
			FeatureReq finalRequest = (FeatureReq) requests.get(j);
			String action = ((FeatureReq) requests.get(j)).getAction();
			String id = ((FeatureReq) requests.get(j)).getId();
			String version = ((FeatureReq) requests.get(j)).getVersion();
			VersionedIdentifier desiredVID = new VersionedIdentifier(id,
					version);

			// An "installonly" request removes every remaining feature that its match rule accepts
			// against the requested identifier and version, so those features are installed but
			// never enabled.
			if (action.equalsIgnoreCase("installonly")) { //$NON-NLS-1$
				int count = 0;
				while (count < featuresToConfig.size()) {
					IFeature feature = (IFeature) featuresToConfig.get(count);
					// test is called with the candidate's identifier first and the requested one
					// second, the same order used everywhere else in this class.
					if (finalRequest.getMatchRule().test(
							feature.getVersionedIdentifier(), desiredVID)) {
						featuresToConfig.remove(count);
						_logger
								.logp(
										Level.FINEST,
										CLAZZ_NAME,
										"doEnableFeatures", "Feature " + desiredVID + " is install only"); //$NON-NLS-1$ //$NON-NLS-2$
					} else {
						count++;
					}
				}
			}
		}

		// When run by an installer and the platform feature patch is enabled,
		// the platform feature itself is not enabled
		if (AccessUtils.isInstallerMode()) {
			int j = 0;
			IFeature platformFeature = null;
			IFeature platformFeaturePatch = null;

			while (j < featuresToConfig.size()) {
				IFeature currentFeature = null;
				currentFeature = (IFeature) featuresToConfig.get(j);
				String featureId = currentFeature.getVersionedIdentifier()
						.getIdentifier();
				if (featureId.equals("com.ibm.rcp.platform.feature")) { //$NON-NLS-1$
					platformFeature = currentFeature;
				} else {
					if (featureId.equals("com.ibm.rcp.platform.feature.patch")) { //$NON-NLS-1$
						platformFeaturePatch = currentFeature;
					}
				}
				j++;
			}

			if (platformFeaturePatch != null) {
				if (platformFeature != null) {
					if (featuresToConfig.remove(platformFeature)) {
						_logger
								.logp(
										Level.FINEST,
										CLAZZ_NAME,
										"doEnableFeatures", "Removed the platform feature from the features to enable list"); //$NON-NLS-1$
					}
				} else {
					_logger
							.logp(
									Level.FINEST,
									CLAZZ_NAME,
									"doEnableFeatures",
									"The platform feature is patched and is missing from the features to enable list"); //$NON-NLS-1$
				}
			}
		}

		if (!featuresToConfig.isEmpty()) {
			for (int i = 0; i < featuresToConfig.size(); i++) {
				IFeature printFeature = (IFeature) featuresToConfig.get(i);
				_logger
						.logp(
								Level.FINEST,
								CLAZZ_NAME,
								"doEnableFeatures", "Feature " + printFeature.getVersionedIdentifier() + " will be enabled"); //$NON-NLS-1$ //$NON-NLS-2$
			}

			// enable features
			doConfigOperations(featuresToConfig, monitor);
		}

		SiteManager.setNL(savedNL);

		// Patches without a usable parent are removed from the manifest only for update runs.
		String operation = System.getProperty("provisioningOperation");
		if (operation != null && operation.equals("update")) {
			if (removeFeatureList.size() > 0) {
				URL manifestUrl = null;
				try {
					manifestUrl = ProvisioningUtils
							.getProvisioningManifestUrl();
					if (manifestUrl != null) {
						ProvisioningManifestUtils.unMerge(manifestUrl,
								removeFeatureList);
					} else {
						String msg = NLS
								.bind(
										Messages.MergeManifests_FileFailure,
										(manifestUrl == null) ? "NULL" : manifestUrl.getPath()); //$NON-NLS-1$
						_logger.logp(Level.WARNING, CLAZZ_NAME,
								"doEnableFeatures", msg); //$NON-NLS-1$
					}
				} catch (Exception e) {
					String msg = NLS
							.bind(
									Messages.MergeManifests_FileFailure,
									(manifestUrl == null) ? "NULL" : manifestUrl.getPath()); //$NON-NLS-1$
					_logger.logp(Level.WARNING, CLAZZ_NAME,
							"doEnableFeatures", msg, e); //$NON-NLS-1$
				}
			}
		}

		// Failures are reported only through getExceptionList, never through this value.
		return true;
	}

	/**
	 * <p>
	 * Logs any write access errors found while creating the install
	 * operations, and adds an exception to the exception list to ensure that
	 * the user is told that a disk access error has occurred.
	 * </p>
	 */
	private void handleWriteAccessErrors() {
		// Each feature is logged with its identifier, version and site root path. One generic
		// exception is then added regardless of how many failed, so doCheck takes its error path
		// after installing and uninstalls what was processed.
		if (featuresUserCannotUpdate.size() > 0) {
			Iterator iterator = featuresUserCannotUpdate.keySet().iterator();
			while (iterator.hasNext()) {
				IFeature feature = (IFeature) iterator.next();
				String featureId = feature.getVersionedIdentifier().getIdentifier();
				String version = feature.getVersionedIdentifier().getVersion()
						.toString();
				String rootPath = (String) featuresUserCannotUpdate.get(feature);

				// log the failed access to disk
				Object[] args = new Object[] { featureId, version, rootPath };
				_logger
						.logp(
								Level.WARNING,
								CLAZZ_NAME,
								"handleWriteAccessErrors", Messages.UpdateChecker_warn_disk_access, args); //$NON-NLS-1$
			}
			addException(new Exception(Messages.UpdateChecker_str_disk_access_error));
		}
	}

	// Prefix derived from a message template, computed on first use and cached for all instances.
	private static String unable_to_access_url_prefix = null;

	private static String unable_to_access_site_prefix = null;

	// prefixes[0] holds the shorter trimmed prefix and prefixes[1] the longer one, refreshed on
	// every call of the public entry.
	private static String[] prefixes = new String[2];

	// Set when a connection failure hits an install or the site of a request; never cleared within
	// this class.
	private boolean hasNetworkError;

	/**
	 * <p>
	 * Recursively searches for site access exception URLs such as ones that
	 * occur when an update site is not reachable. The prefix strings are
	 * computed on first use.
	 * </p>
	 *
	 * @param status
	 *            the status of the exception on the search
	 *
	 * @return the set of URLs where sites could not be accessed
	 */
	private static Set recursiveFindSiteAccessExceptionUrls(IStatus status) {
		// The quoted placeholder is cut out of the template to get the text that precedes the URL.
		// For example, a template reading Cannot reach "{0}". gives "Cannot reach ".
		if (unable_to_access_url_prefix == null) {
			unable_to_access_url_prefix = Messages.UpdateChecker_InternalSiteManager_UnableToAccessURL;
			if (unable_to_access_url_prefix != null) {
				final String delimstr = "\"{0}\"."; //$NON-NLS-1$
				StringBuffer sb = new StringBuffer();
				sb.append(unable_to_access_url_prefix);
				int start = sb.indexOf(delimstr);
				if (start >= 0) {
					sb.replace(start, start + delimstr.length(), ""); //$NON-NLS-1$
				}
				unable_to_access_url_prefix = sb.toString();
			}
			if (unable_to_access_url_prefix == null) {
				// Fallback used when the message constant is null.
				unable_to_access_url_prefix = "Unable to access"; //$NON-NLS-1$
			}
		}

		if (unable_to_access_site_prefix == null) {
			unable_to_access_site_prefix = Messages.UpdateChecker_SiteURLFactory_UnableToAccessSiteStream;
			if (unable_to_access_site_prefix != null) {
				final String delimstr = "\"{0}\""; //$NON-NLS-1$
				StringBuffer sb = new StringBuffer();
				sb.append(unable_to_access_site_prefix);
				int start = sb.indexOf(delimstr);
				if (start >= 0) {
					sb.replace(start, start + delimstr.length(), ""); //$NON-NLS-1$
				}
				unable_to_access_site_prefix = sb.toString();
			}
			if (unable_to_access_site_prefix == null) {
				unable_to_access_site_prefix = "Unable to access site:"; //$NON-NLS-1$
			}
		}

		// The longer prefix goes in the second slot, which is tested last, so a message that
		// starts with both prefixes is matched against the longer one.
		if (unable_to_access_url_prefix.trim().length() < unable_to_access_site_prefix
				.trim().length()) {
			prefixes[0] = unable_to_access_url_prefix.trim();
			prefixes[1] = unable_to_access_site_prefix.trim();
		} else {
			prefixes[1] = unable_to_access_url_prefix.trim();
			prefixes[0] = unable_to_access_site_prefix.trim();
		}

		HashSet foundUrls = new HashSet();

		recursiveFindSiteAccessExceptionUrls(status, foundUrls, 0);

		return foundUrls;
	}

	/**
	 * <p>
	 * Recursively searches for site access exception URLs such as ones that
	 * occur when an update site is not reachable.
	 * </p>
	 *
	 * @param status
	 *            the status of the exception on the search
	 * @param foundUrls
	 *            a set to keep track of any URLs that were found
	 * @param reentrantCount
	 *            the level of the recursion, limits the depth of the recursion
	 */
	private static void recursiveFindSiteAccessExceptionUrls(IStatus status,
			Set foundUrls, int reentrantCount) {
		// Statuses nested deeper than eleven levels are not inspected, which bounds the recursion
		// even on cyclic status trees.
		if (reentrantCount > 10) {
			// protect against looping
			return;
		}

		reentrantCount++;

		boolean siteConnect = status.getCode() == ISite.SITE_ACCESS_EXCEPTION;
		String statMessage = status.getMessage();
		String matchedPrefix = null;

		if (siteConnect && statMessage != null) {
			if (statMessage.trim().startsWith(prefixes[0])) {
				matchedPrefix = prefixes[0];
			}
			if (statMessage.trim().startsWith(prefixes[1])) {
				matchedPrefix = prefixes[1];
			}
			if (matchedPrefix != null) {
				if (statMessage.trim().length() > matchedPrefix.length()) {
					String subString = statMessage.substring(
							matchedPrefix.length()).trim();

					if (subString.startsWith("\"")) { //$NON-NLS-1$
						subString = subString.substring(1);
						subString = subString.substring(0, subString
								.indexOf("\"")); //$NON-NLS-1$
					}
					foundUrls.add(subString);
				}
			}
		}

		// Children are searched with the same set, so URLs found anywhere in the tree are merged
		// and duplicates collapse.
		if (status.isMultiStatus() && status.getChildren().length > 0) {
			IStatus[] children = status.getChildren();
			for (int i = 0; i < children.length; i++) {
				recursiveFindSiteAccessExceptionUrls(children[i], foundUrls,
						reentrantCount);
			}
		}

		return;
	}

	/**
	 * <p>
	 * Handles the scenario when no updates have been detected by logging this
	 * information.
	 * </p>
	 */
	private void handleNoUpdates() {
		// Logs only; nothing is added to the exception list, so an empty run is not an error.
		if (_logger.isLoggable(Level.INFO)) {
			_logger.logp(Level.INFO, CLAZZ_NAME, "handleNoUpdates", Messages.UpdateChecker_info_no_update_found); //$NON-NLS-1$
		}
	}

	/**
	 * <p>
	 * Processes pending install operations. The operations are terminated if
	 * the progress monitor is cancelled.
	 * </p>
	 *
	 * @param requests
	 *            the requests the operations were created for
	 * @param monitor
	 *            the progress monitor to use during the operation
	 */
	private void doDiscreteInstallOperations(List requests, IProgressMonitor monitor) {
		IInstallFeatureOperation op = null;
		IProgressMonitor realmonitor = monitor;

		// use old or new install method
		String installMethod = System.getProperty("provInstallMethod", "old");
		boolean useNewInstallMethod = false;

		if (AccessUtils.isInstallerMode()) {
			useNewInstallMethod = installMethod.equalsIgnoreCase("new");

			// doInstallOperation2 casts the monitor to InstallMonitor, so the wrapper must exist
			// before the loop.
			if (useNewInstallMethod) {
				// the new method requires an install monitor
				realmonitor = new InstallMonitor(realmonitor);
			}
		}

		_logger.logp(Level.FINEST, CLAZZ_NAME, "doDiscreteInstallOperations", "Install method = " + installMethod); //$NON-NLS-1$

		IInstallFeatureOperation[] ops = getOperations();

		// iterate through the install operations
		for (int i = 0; !(realmonitor.isCanceled()) && i < ops.length; i++) {
			op = ops[i];
			IFeature feature = op.getFeature();
			Object[] args = new Object[] { feature.getVersionedIdentifier()
					.toString() };
			String installFormatString = NLS
					.bind(Messages.UpdateChecker_str_installing, args);
			if (_logger.isLoggable(Level.INFO)) {
				_logger.logp(Level.INFO, CLAZZ_NAME, "doDiscreteInstallOperations", Messages.UpdateChecker_info_installing_update, feature.getVersionedIdentifier()); //$NON-NLS-1$
			}

			if (useNewInstallMethod) {
				StatusLogger.logInstallStatus("null", i, ops.length, 0, 0, 0, installFormatString); //$NON-NLS-1$
				doInstallOperation2(ops[i], (InstallMonitor) realmonitor);
			} else {
				// On the old path, beginTask is called again for every operation with the total
				// count as work.
				realmonitor.beginTask(installFormatString, ops.length);
				doInstallOperation(ops[i], realmonitor);

				// The served install operation also enables the feature it installs; the feature of
				// an installonly request is disabled again, before the local site is saved.
				FeatureReq request = findFeatureReqInList(requests, feature.getVersionedIdentifier().getIdentifier());
				if (request != null && "installonly".equalsIgnoreCase(request.getAction())) { //$NON-NLS-1$
					try {
						IFeature installed = UpdateUtils.getLocalFeature(op.getTargetSite(), feature);
						if (installed != null)
							op.getTargetSite().unconfigure(installed);
					} catch (CoreException e) {
						_logger.logp(Level.WARNING, CLAZZ_NAME, "doDiscreteInstallOperations", //$NON-NLS-1$
								NLS.bind(Messages.str_unconfiguration_operation_failed, feature.getVersionedIdentifier()), e);
					}
				}
			}
		}

		if (!realmonitor.isCanceled()) {
			// The local site is saved only after a full, uncancelled loop that installed or
			// configured something.
			if (procesedFeatures.size() > 0) {
				// save the configuration after calling all install operations
				try {
					_logger
							.logp(Level.FINEST, CLAZZ_NAME,
									"doDiscreteInstallOperations", "Calling site manager save."); //$NON-NLS-1$
					SiteManager.getLocalSite().save();
				} catch (Exception e) {
					_logger
							.logp(
									Level.WARNING,
									CLAZZ_NAME,
									"doDiscreteInstallOperations", Messages.UpdateChecker_configuration_save_error, e); //$NON-NLS-1$
				}
			}
		} else {
			if (realmonitor.isCanceled()) {
				// canceled, nothing to save
			}
		}

		realmonitor.done();
	}

	/**
	 * <p>
	 * Processes pending config operations. The operations are terminated if the progress monitor is cancelled.
	 * </p>
	 *
	 * @param list
	 *            the list of features to configure
	 * @param monitor
	 *            the progress monitor to use during the operation
	 */
	public void doConfigOperations(List list, IProgressMonitor monitor) {
		// Repeats validate-and-execute passes over the shrinking list until a pass succeeds or a
		// failure cannot be retried. The done flag ends the loop after either.
		// Features that fail enablement are removed and retried, and patches or features with
		// missing parts are removed from the manifest instead of being reported.
		EnableOperationListener configListener = null;

		StatusLogger.logInstallStatus("null", 0, 0, 0, 0, 0, Messages.UpdateChecker_str_preparing_to_enable); //$NON-NLS-1$

		boolean done = false;
		List removeFeatureList = new ArrayList();
		while (!(monitor.isCanceled()) && !done && list.size() > 0) {
			try {
				// all configuration operations are processed together in a
				// batch operation
				ArrayList listOfFeaturesToConfigure = new ArrayList();
				for (int i = 0; i < list.size(); i++) {
					IFeature afeatureToConfigure = (IFeature) list.get(i);
					// Features whose site has no current configured site get no operation and are
					// silently left out of the pass.
					IConfiguredSite site = afeatureToConfigure.getSite()
							.getCurrentConfiguredSite();
					if (site != null) {
						listOfFeaturesToConfigure.add(OperationsManager
								.getOperationFactory().createConfigOperation(
										site, afeatureToConfigure));
					}
				}

				// The listener is created once with the size of the first pass, and later retry
				// passes reuse it.
				if (configListener == null) {
					configListener = new EnableOperationListener(
							listOfFeaturesToConfigure.size());
				}

				IStatus confStatus = doBatchConfigOperation(
						listOfFeaturesToConfigure, configListener, monitor);

				// A null status means validation passed and the batch ran, or execution was
				// deferred by the deferEnable preference.
				if (confStatus == null) {
					// all operations were executed successfully
					done = true;

					// Clean any uninstall entries for the configured entries
					StringBuffer configuredKeys = new StringBuffer(250);
					int configOps = listOfFeaturesToConfigure.size();
					for (int i = 0; i < configOps; i++) {
						IConfigFeatureOperation op = (IConfigFeatureOperation) listOfFeaturesToConfigure
								.get(i);
						IFeature feature = op.getFeature();
						String featureId = feature.getVersionedIdentifier()
								.getIdentifier();
						String version = feature.getVersionedIdentifier()
								.getVersion().toString();
						String siteUrl = feature.getSite().getURL()
								.toExternalForm();

						configuredKeys.append(featureId).append(',').append(
								version).append(',').append(siteUrl).append(
								'|');
					}
					ProvisioningUtils
							.removeFeaturesFromUninstallList(configuredKeys
									.toString());

					setRestartRequired(true);
					// done was set above, so continue ends the loop.
					continue;
				} else if (confStatus.isMultiStatus()) {
					IStatus[] children = confStatus.getChildren();

					if (children.length > 0) {
						for (int i = 0; i < children.length; i++) {
							boolean reportFailure = true;

							if (children[i] instanceof FeatureStatus) {
								IFeature failedConfigFeature = ((FeatureStatus) children[i])
										.getFeature();
								// The failing feature is not in the list, so it is included by one
								// of the listed features. The first listed feature whose included
								// references carry its exact versioned identifier is removed, and
								// the pass is retried; with no such parent the loop stops.
								if (!list.contains(failedConfigFeature)) {
									// the failed feature is included by a
									// feature in the list, remove the
									// including feature and retry
									boolean includingFeatureRemoved = false;
									for (int n = 0; n < list.size(); n++) {
										IFeature brokenFeature = (IFeature) list
												.get(n);
										IIncludedFeatureReference[] includedRefs = brokenFeature
												.getIncludedFeatureReferences();
										for (int m = 0; m < includedRefs.length; m++) {
											VersionedIdentifier includedVid = includedRefs[m]
													.getVersionedIdentifier();
											if (failedConfigFeature
													.getVersionedIdentifier()
													.equals(includedVid)) {
												list.remove(brokenFeature);
												includingFeatureRemoved = true;
												break;
											}
										}
										if (includingFeatureRemoved) {
											break;
										}
									}

									if (!includingFeatureRemoved) {
										done = true;
									}
								} else {
									// A failing patch is scheduled for manifest removal without
									// adding an exception.
									if (failedConfigFeature.isPatch()) {
										IFeature parentFeature = UpdateUtils
												.getPatchedFeature(failedConfigFeature);
										if (parentFeature == null) {
											_logger
													.logp(
															Level.FINEST,
															CLAZZ_NAME,
															"doConfigOperations", "No parent feature found for feature patch " + failedConfigFeature.getVersionedIdentifier() + ", removing it from the manifest"); //$NON-NLS-1$ //$NON-NLS-2$
										} else {
											_logger
													.logp(
															Level.FINEST,
															CLAZZ_NAME,
															"doConfigOperations", "Found a parent feature for feature patch " + failedConfigFeature.getVersionedIdentifier() + ", removing it from the manifest"); //$NON-NLS-1$ //$NON-NLS-2$
										}

										// remove the feature patch from the
										// manifest
										removeFeatureList.add(failedConfigFeature
												.getVersionedIdentifier());
										reportFailure = false;
									} else {
										// check that the included features
										// are installed
										boolean includedFeatureInstalled = false;
										try {
											IIncludedFeatureReference[] includedRefs = failedConfigFeature
													.getIncludedFeatureReferences();

											for (int j = 0; j < includedRefs.length; j++) {
												VersionedIdentifier identifier = includedRefs[j]
														.getVersionedIdentifier();
												IFeature[] includedFeatures = UpdateUtils
														.getInstalledFeatures(
																identifier,
																false);

												for (int k = 0; k < includedFeatures.length; k++) {
													if (identifier
															.equals(includedFeatures[k]
																	.getVersionedIdentifier())) {
														includedFeatureInstalled = true;
														break;
													}
												}

												if (!includedFeatureInstalled) {
													_logger
															.logp(
																	Level.FINE,
																	CLAZZ_NAME,
																	"doConfigOperations", "Included feature " + identifier + " was not found for the parent feature " + failedConfigFeature.getVersionedIdentifier()); //$NON-NLS-1$ //$NON-NLS-2$

													// remove the feature from
													// the manifest
													removeFeatureList
															.add(failedConfigFeature
																	.getVersionedIdentifier());
													reportFailure = false;
													break;
												}
											}

											// On Unix, check the plug-in
											// imports of the feature for
											// update operations
											String provisioningOperation = System
													.getProperty("provisioningOperation");
											// On Unix update runs, the plug-in imports of a
											// feature whose included features were not confirmed
											// are looked up and logged. Any plug-in import
											// suppresses the exception, whether or not a feature
											// supplies it.
											if (Constants.OS_UNIX
													&& !includedFeatureInstalled
													&& provisioningOperation != null
													&& provisioningOperation
															.equals("update")) {
												IImport[] imports = failedConfigFeature
														.getImports();
												for (int m = 0; m < imports.length; m++) {
													IImport pluginToFind = imports[m];

													if (pluginToFind
															.getKind() == IImport.KIND_PLUGIN) {
														ArrayList availableFeatures = ProvisioningUtils
																.computeFeatures(false);
														IFeature importedFeature = ProvisioningUtils
																.getFeatureForImport(
																		availableFeatures,
																		pluginToFind);

														if (importedFeature == null) {
															_logger
																	.logp(
																			Level.FINE,
																			CLAZZ_NAME,
																			"doConfigOperations", "Feature " + failedConfigFeature.getVersionedIdentifier() + " will not be enabled because the plugin " + pluginToFind.getVersionedIdentifier() + " was not found"); //$NON-NLS-1$ //$NON-NLS-2$
														} else {
															_logger
																	.logp(
																			Level.FINE,
																			CLAZZ_NAME,
																			"doConfigOperations", "The needed feature " + importedFeature.getVersionedIdentifier() + " was found for feature " + failedConfigFeature.getVersionedIdentifier()); //$NON-NLS-1$
														}
														reportFailure = false;
													}
												}
											}
										} catch (CoreException ce) {
											_logger
													.logp(
															Level.SEVERE,
															CLAZZ_NAME,
															"new getFeatureForImport", "An exception occurred trying to determine the parent feature from a child feature", ce); //$NON-NLS-1$
										}
									}
									// remove the failed feature from the list
									list.remove(failedConfigFeature);
								}

								// Only failures not explained above become exceptions, each
								// wrapped with the child status.
								if (reportFailure) {
									String msg = NLS
											.bind(
													Messages.str_configuration_operation_failed,
													failedConfigFeature
															.getVersionedIdentifier());
									MultiStatus retry = new MultiStatus(
											"com.ibm.rcp.provisioning", //$NON-NLS-1$
											0,
											msg,
											null);
									retry.add(children[i]);
									addException(new CoreException(retry));
								}
							} else {
								// critical error
								addException(new CoreException(children[i]));
								done = true;
							}
						}
					} else {
						addException(new CoreException(confStatus));
						done = true;
					}
				} else {
					addException(new CoreException(confStatus));
					done = true;
				}
			} catch (CoreException e) {
				// A CoreException comes from validation setup or from reading included features;
				// the run stops and the exception is recorded.
				if (_logger.isLoggable(Level.INFO)) {
					IStatus s = e.getStatus();
					if (s != null) {
						logFailedConfiguration("doConfigOperations", s, false); //$NON-NLS-1$
					}
				}
				// could not configure, terminate
				addException(e);
				done = true;
			} catch (InvocationTargetException ete) {
				Throwable t = ete.getCause();
				if (t != null) {
					_logger
							.logp(
									Level.WARNING,
									CLAZZ_NAME,
									"doConfigOperations", Messages.UpdateChecker_configuration_operation_failed_retry, t); //$NON-NLS-1$
					if (t instanceof CoreException) {
						CoreException ce = (CoreException) t;
						IStatus status = ce.getStatus();
						if (status != null) {
							if (_logger.isLoggable(Level.INFO)) {
								logFailedConfiguration(
										"doConfigOperations", status, false); //$NON-NLS-1$
							}

							// a feature failed to enable, remove it and retry
							if (status instanceof FeatureStatus) {
								IFeature failedFeature = ((FeatureStatus) status)
										.getFeature();
								if (failedFeature != null) {
									if (list.contains(failedFeature)) {
										list.remove(failedFeature);
									}
								} else {
									_logger
											.logp(
													Level.FINEST,
													CLAZZ_NAME,
													"doConfigOperations", "The status element contained feature status, but the feature could not be returned, retry can not continue."); //$NON-NLS-1$
									// stop to prevent infinite looping
									done = true;
								}
							} else {
								_logger
										.logp(
												Level.FINEST,
												CLAZZ_NAME,
												"doConfigOperations", "The status element did not report feature status, retry can not continue."); //$NON-NLS-1$
								// stop to prevent infinite looping
								done = true;
							}
						}

						// Aborted installs are not recorded as errors, but any other cause is,
						// even when a retry follows.
						if (!(ce instanceof InstallAbortedException)) {
							addException(ce);
						}
					} else {
						addException(new Exception(
								Messages.UpdateChecker_configuration_operation_failed,
								t));
						done = true;
					}
				} else {
					_logger
							.logp(
									Level.WARNING,
									CLAZZ_NAME,
									"doConfigOperations", Messages.UpdateChecker_configuration_operation_failed, ete); //$NON-NLS-1$
					addException(ete);
					done = true;
				}
			}
		}

		// Features collected for removal are taken out of the manifest only for update runs.
		String provisioningOperation = System
				.getProperty("provisioningOperation");
		if (provisioningOperation != null
				&& provisioningOperation.equals("update")) {
			if (removeFeatureList.size() > 0) {
				URL manifestUrl = null;
				try {
					manifestUrl = ProvisioningUtils
							.getProvisioningManifestUrl();
					if (manifestUrl != null) {
						ProvisioningManifestUtils.unMerge(manifestUrl,
								removeFeatureList);
					} else {
						String msg = NLS
								.bind(
										Messages.MergeManifests_FileFailure,
										(manifestUrl == null) ? "NULL" : manifestUrl.getPath()); //$NON-NLS-1$
						_logger.logp(Level.WARNING, CLAZZ_NAME,
								"doConfigOperations", msg); //$NON-NLS-1$
					}
				} catch (Exception e) {
					String msg = NLS
							.bind(
									Messages.MergeManifests_FileFailure,
									(manifestUrl == null) ? "NULL" : manifestUrl.getPath()); //$NON-NLS-1$
					_logger.logp(Level.WARNING, CLAZZ_NAME, "doConfigOperations", msg, e); //$NON-NLS-1$
					addException(e);
				}
			}
		}

	}

	/**
	 * Processes pending unconfig operations
	 *
	 * @param list
	 * @param monitor
	 * @return the unconfigured features which can be used by the caller to
	 *         remove them from a manifest
	 */
	public List doUnconfigOperations(List list, IProgressMonitor monitor) {
		// Mirrors doConfigOperations for disabling, without a cancellation check in the loop. Only
		// the features of the pass that finally succeeded are returned, so features dropped in
		// earlier failing passes are not in the result.
		List removedFeatures = new ArrayList();

		DisableOperationListener unconfigListener = null;

		boolean done = false;
		StatusLogger
				.logInstallStatus(
						"null", 0, 0, 0, 0, 0, Messages.str_preparing_to_disable); //$NON-NLS-1$
		while (!done && list.size() > 0) {
			try {
				ArrayList listOfFeaturesToUnconfigure = new ArrayList();

				for (int i = 0; i < list.size(); i++) {
					IFeature afeatureToUnconfigure = (IFeature) list.get(i);
					IConfiguredSite site = afeatureToUnconfigure.getSite()
							.getCurrentConfiguredSite();
					// Features that are already disabled, or whose site has no current configured
					// site, get no operation.
					if (site != null && site.isConfigured(afeatureToUnconfigure)) {
						listOfFeaturesToUnconfigure.add(OperationsManager
								.getOperationFactory().createUnconfigOperation(
										site, afeatureToUnconfigure));
					}
				}

				if (unconfigListener == null) {
					unconfigListener = new DisableOperationListener(
							listOfFeaturesToUnconfigure.size());
				}

				IStatus unconfigStatus = doBatchUnconfigOperation(
						listOfFeaturesToUnconfigure, unconfigListener, monitor);

				// A null status means validation passed and the batch ran.
				if (unconfigStatus == null) {
					// all operations were executed successfully
					for (int i = 0; i < listOfFeaturesToUnconfigure.size(); i++) {
						removedFeatures
								.add(((IUnconfigFeatureOperation) listOfFeaturesToUnconfigure
										.get(i)).getFeature());
					}
					done = true;
					setRestartRequired(true);
				} else if (unconfigStatus.isMultiStatus()) {
					IStatus[] children = unconfigStatus.getChildren();

					if (children.length > 0) {
						for (int i = 0; i < children.length; i++) {
							if (children[i] instanceof FeatureStatus) {
								IFeature feature = ((FeatureStatus) children[i])
										.getFeature();
								if (feature != null) {
									// As in doConfigOperations, a failing included feature removes
									// its first listed parent, and without one the loop stops.
									if (!list.contains(feature)) {
										// the failed feature is included by a
										// feature in the list, remove the
										// including feature and retry
										boolean includingFeatureRemoved = false;
										for (int j = 0; j < list.size(); j++) {
											IFeature brokenFeature = (IFeature) list
													.get(j);
											IIncludedFeatureReference[] includedRefs = brokenFeature
													.getIncludedFeatureReferences();
											for (int k = 0; k < includedRefs.length; k++) {
												VersionedIdentifier includedVid = includedRefs[k]
														.getVersionedIdentifier();
												if (feature
														.getVersionedIdentifier()
														.equals(includedVid)) {
													list.remove(brokenFeature);
													includingFeatureRemoved = true;
													break;
												}
											}
											if (includingFeatureRemoved) {
												break;
											}
										}

										if (!includingFeatureRemoved) {
											done = true;
										}
									} else {
										// retry without the failed feature
										list.remove(feature);
									}
									// Unlike enablement, every failing feature is recorded as an
									// exception even when the pass is retried without it.
									String messageText = Messages.str_unconfiguration_operation_failed;
									Object[] args = new Object[] { feature
											.getVersionedIdentifier()
											.toString() };
									messageText = NLS.bind(messageText, args);
									MultiStatus retry = new MultiStatus(
											"com.ibm.rcp.provisioning", //$NON-NLS-1$
											0,
											messageText,
											null);
									retry.add(children[i]);
									addException(new CoreException(retry));
								} else {
									addException(new CoreException(children[i]));
									done = true;
								}
							} else {
								addException(new CoreException(children[i]));
								done = true;
							}
						}
					} else {
						addException(new CoreException(unconfigStatus));
						done = true;
					}
				} else {
					addException(new CoreException(unconfigStatus));
					done = true;
				}

			} catch (CoreException e) {
				if (_logger.isLoggable(Level.INFO)) {
					IStatus s = e.getStatus();
					if (s != null) {
						logFailedConfiguration("doUnconfigOperations", s, true); //$NON-NLS-1$
					}
				}
				// could not unconfigure, terminate
				addException(e);
				done = true;
			} catch (InvocationTargetException ete) {
				Throwable t = ete.getCause();
				if (t != null) {
					_logger
							.logp(
									Level.WARNING,
									CLAZZ_NAME,
									"doUnconfigOperations", Messages.UpdateChecker_unconfiguration_operation_failed_retry, t); //$NON-NLS-1$
					if (t instanceof CoreException) {
						CoreException ce = (CoreException) t;
						IStatus status = ce.getStatus();
						if (status != null) {
							if (_logger.isLoggable(Level.INFO)) {
								logFailedConfiguration("doUnconfigOperations", status, true); //$NON-NLS-1$
							}

							// a feature failed to disable, remove it and retry
							if (status instanceof FeatureStatus) {
								IFeature failedFeature = ((FeatureStatus) status)
										.getFeature();
								if (failedFeature != null) {
									if (list.contains(failedFeature)) {
										list.remove(failedFeature);
									}
								} else {
									_logger
											.logp(
													Level.FINEST,
													CLAZZ_NAME,
													"doUnconfigOperations", "The status element contained feature status, but the feature could not be returned, retry can not continue."); //$NON-NLS-1$
									// stop to prevent infinite looping
									done = true;
								}
							} else {
								_logger
										.logp(
												Level.FINEST,
												CLAZZ_NAME,
												"doUnconfigOperations", "The status element did not report feature status, retry can not continue."); //$NON-NLS-1$
								// stop to prevent infinite looping
								done = true;
							}
						}

						if (!(ce instanceof InstallAbortedException)) {
							addException(ce);
						}
					} else {
						addException(new Exception(
								Messages.UpdateChecker_unconfiguration_operation_failed,
								t));
						done = true;
					}
				} else {
					_logger
							.logp(
									Level.WARNING,
									CLAZZ_NAME,
									"doUnconfigOperations", Messages.UpdateChecker_unconfiguration_operation_failed, ete); //$NON-NLS-1$
					addException(ete);
					done = true;
				}
			}
		}

		return removedFeatures;
	}

	/**
	 * <p>
	 * Processes a single install operation and performs error handling if an error
	 * occurs when installing the feature.
	 * </p>
	 *
	 * @param operation
	 *            the operation to process
	 * @param monitor
	 *            the monitor to use during processing
	 */
	private void doInstallOperation(IOperation operation, IProgressMonitor monitor) {
		// Runs one operation with this checker as listener. Every failure is converted into an
		// InvocationTargetException so that one handler can classify it, add it to the exception
		// list and log it, and the method itself never throws.
		try {
			if (monitor == null) {
				monitor = new NullProgressMonitor();
			}

			boolean isPatch = false;
			// The patch flag is read before execution so it can be merged into
			// installingFeaturePatches only on success.
			if (operation instanceof IFeatureOperation) {
				isPatch = ((IFeatureOperation) operation).getFeature().isPatch();
			}

			try {
				// Passing this as listener lets afterExecute count InstallOperation executions.
				operation.execute(monitor, this);

			} catch (Exception e) {
				if (e instanceof InvocationTargetException) {
					throw (InvocationTargetException) e;
				} else {
					throw new InvocationTargetException(e);
				}
			} catch (Throwable throwable) {
				throw new InvocationTargetException(new Exception(throwable));
			}

			++successfullInstallOperation;
			installingFeaturePatches |= isPatch;

		} catch (InvocationTargetException e1) {
			boolean proceed = false;
			String featureId = Messages.UpdateChecker_warn_feature_failed_to_install_noname;
			if (operation instanceof IFeatureOperation) {
				featureId = ((IFeatureOperation) operation).getFeature()
						.getVersionedIdentifier().toString();
			}

			// Batch operations are reported only when at least one install has already run.
			if ((operation instanceof IInstallFeatureOperation)
					|| (operation instanceof IBatchOperation && installedCountForBundleOperation > 0)) {
				reportFailedFeature(operation);
			}

			Throwable t = e1.getCause();
			if (t != null && t instanceof CoreException) {
				CoreException ce = (CoreException) t;
				try {
					if (t instanceof FeatureDownloadException) {
						FeatureDownloadException fde = (FeatureDownloadException) t;
						addException(fde);
						proceed = true;
						String message = NLS.bind(
								Messages.UpdateChecker_warn_feature_download,
								featureId);
						_logger.logp(Level.WARNING, CLAZZ_NAME,
								"doInstallOperation", message, t); //$NON-NLS-1$
					} else if (t instanceof InstallAbortedException) {
						String message = NLS
								.bind(
										Messages.UpdateChecker_info_canceled_install,
										featureId);
						addException(new InstallAbortedException(message, null));
						proceed = true;
						if (_logger.isLoggable(Level.INFO)) {
							_logger.logp(Level.INFO, CLAZZ_NAME,
									"doInstallOperation", message, t); //$NON-NLS-1$
						}
						monitor.setCanceled(true);

					} else {
						// The root cause decides the message: a lost connection also sets the
						// network error flag, and a missing file gets its own warning. Either way
						// the CoreException itself was recorded.
						Throwable rootCause = getRootException(ce);
						addException(ce);

						if (rootCause instanceof NoRouteToHostException
								|| rootCause instanceof ConnectException) {
							proceed = true;
							String message = NLS
									.bind(
											Messages.UpdateChecker_warn_lost_conn_to_update_site,
											featureId);
							_logger
									.logp(
											Level.WARNING,
											CLAZZ_NAME,
											"doInstallOperation", message, rootCause); //$NON-NLS-1$
							setHasNetworkError(true);
						} else if (rootCause instanceof FileNotFoundException) {
							proceed = true;
							String message = NLS
									.bind(
											Messages.UpdateChecker_warn_file_not_found,
											featureId);
							_logger
									.logp(
											Level.WARNING,
											CLAZZ_NAME,
											"doInstallOperation", message, rootCause); //$NON-NLS-1$
						}
					}
				} catch (java.lang.Error aErr) {
					proceed = true;
					String message = NLS
							.bind(
									Messages.UpdateChecker_warn_general_error,
									featureId);
					_logger.logp(Level.WARNING, CLAZZ_NAME,
							"doInstallOperation", message, aErr); //$NON-NLS-1$
					addException(new Exception(aErr));
				}

				if (!proceed) {
					String message = NLS.bind(
							Messages.UpdateChecker_warn_general_error,
							featureId);
					_logger.logp(Level.WARNING, CLAZZ_NAME,
							"doInstallOperation", message, ce); //$NON-NLS-1$
				}
				if (_logger.isLoggable(Level.WARNING)) {
					// The child messages of the failure status are logged one by one at WARNING.
					IStatus[] children = ce.getStatus().getChildren();
					if (children.length > 0) {
						for (int i = 0; i < children.length; i++) {
							_logger.logp(Level.WARNING, CLAZZ_NAME,
									"doInstallOperation", children[i]
											.getMessage()); //$NON-NLS-1$
						}
					}
				}

			} else if ((t != null) & (t instanceof NullPointerException)) {
				// a null pointer without a message is reported as a disk space
				// error
				if (t.getMessage() == null) {
					addException(new Exception(
							Messages.UpdateChecker_str_diskspace_error,
							t));
				} else {
					addException((NullPointerException) t);
				}
				String message = NLS.bind(
						Messages.UpdateChecker_warn_diskspace, featureId);
				_logger.logp(Level.WARNING, CLAZZ_NAME, "doInstallOperation",
						message, t); //$NON-NLS-1$
			} else if ((t != null) & (t instanceof Exception)) {
				Exception e = (Exception) t;
				// A null message is replaced by a generic wrapper that keeps the original
				// exception as its cause.
				if (e.getMessage() == null) {
					e = new Exception(
							Messages.UpdateChecker_str_updatechecker_wizard_access_error);
					e.initCause(t);
				}
				String message = NLS.bind(
						Messages.UpdateChecker_warn_general_error, featureId);
				_logger.logp(Level.WARNING, CLAZZ_NAME, "doInstallOperation",
						message, e); //$NON-NLS-1$
				addException(e);
			}
		} catch (Exception e2) {
			// unexpected failure, log it and keep going
			String featureId = Messages.UpdateChecker_warn_feature_failed_to_install_noname;
			if (operation instanceof IFeatureOperation) {
				featureId = ((IFeatureOperation) operation).getFeature()
						.getVersionedIdentifier().toString();
			}
			reportFailedFeature(operation);
			addException(e2);

			String message = NLS.bind(Messages.UpdateChecker_warn_general_error,
					featureId);
			_logger.logp(Level.WARNING, CLAZZ_NAME, "doInstallOperation",
					message, e2); //$NON-NLS-1$
		}
		// The test uses the run-wide counters rather than the outcome of this operation, and the
		// feature added is taken by getProcessedFeaturesFromOperation.
		if (successfullInstallOperation > 0 || installedCountForBundleOperation > 0) {
			procesedFeatures.addAll(getProcessedFeaturesFromOperation(operation));
		}
	}

	/**
	 * <p>
	 * Gets the root exception (the first non CoreException in the chain).
	 * </p>
	 *
	 * @param ce
	 *            the core exception to retrieve the root exception.
	 *
	 * @return the root exception that caused the error
	 */
	private Throwable getRootException(CoreException ce) {
		// Follows the status exception when there is one, otherwise the children's exceptions in
		// order, descending into nested CoreExceptions. A child loop stops at the first non-Core
		// exception; a later child can still replace a value found by recursion. Returns null when
		// no exception is attached anywhere.
		Throwable rootCause = null;
		IStatus status = ce.getStatus();
		if (status != null) {
			Throwable t = status.getException();
			if (t == null) {
				IStatus[] children = status.getChildren();
				for (int i = 0; i < children.length; i++) {
					IStatus child = children[i];
					if (child != null) {
						t = child.getException();
						if (t != null) {
							if (t instanceof CoreException) {
								rootCause = getRootException((CoreException) t);
							} else {
								rootCause = t;
								break;
							}
						}
					}
				}
			} else {
				if (t instanceof CoreException) {
					rootCause = getRootException((CoreException) t);
				} else {
					rootCause = t;
				}
			}
		}
		return rootCause;
	}

	/**
	 * <p>
	 * Reports a failed feature install by logging the feature identifier.
	 * </p>
	 *
	 * @param operation
	 *            the operation that could not be installed
	 */
	private void reportFailedFeature(IOperation operation) {
		// The feature comes from getFeatureFromOperation, so the operation must be a
		// FeatureOperation.
		IFeature feature = getFeatureFromOperation(operation);
		String formattedFeatureId = null;
		if (feature != null) {
			formattedFeatureId = feature.getVersionedIdentifier()
					.getIdentifier();
		} else {
			formattedFeatureId = Messages.UpdateChecker_warn_feature_failed_to_install_noname;
		}
		_logger.logp(Level.WARNING, CLAZZ_NAME, "reportFailedFeature",
				Messages.UpdateChecker_warn_feature_failed_to_install,
				formattedFeatureId);
	}

	/**
	 * <p>
	 * Retrieves the feature from the operation passed.
	 * </p>
	 *
	 * @param operation
	 *            the operation that is processing the feature
	 *
	 * @return the feature from the operation
	 */
	private IFeature getFeatureFromOperation(IOperation operation) {
		// The cast requires a FeatureOperation; any other operation type throws ClassCastException
		// here.
		return ((FeatureOperation) operation).getFeature();
	}

	/**
	 * <p>
	 * Gets the processed feature from the operation.
	 * </p>
	 *
	 * @param operation
	 *            the operation to use for the processing
	 *
	 * @return the list of processed features
	 */
	private List getProcessedFeaturesFromOperation(IOperation operation) {
		// Always a one-element list holding the operation's feature, under the same cast
		// requirement as getFeatureFromOperation.
		List operationFeatures = new ArrayList();
		operationFeatures.add(((FeatureOperation) operation).getFeature());

		return operationFeatures;
	}

	/**
	 * <p>
	 * Configures the search environment. Determines from the configured
	 * features which requested features are updates, which are installs and
	 * which features are skipped.
	 * </p>
	 *
	 * @param requests
	 *            List of FeatureReq objects
	 *
	 * @return true if able to query the install configuration
	 */
	private boolean setupFeatureSearches(List requests) {
		// Reads the configured features of every configured site and sorts request identifiers
		// into updates or installs, then marks all other configured identifiers as skipped.
		Vector availFeatures = new Vector();

		try {
			IInstallConfiguration config = ProvisioningUtils
					.getLocalConfiguration();
			IConfiguredSite[] confsites = config.getConfiguredSites();
			for (int i = 0; i < confsites.length; i++) {
				IFeatureReference[] updateRefs = null;
				// Every feature reference of the site is loaded, and only the configured ones are
				// kept.
				updateRefs = confsites[i].getSite().getFeatureReferences();
				for (int j = 0; j < updateRefs.length; j++) {
					IFeature feature = updateRefs[j]
							.getFeature(new NullProgressMonitor());

					if (confsites[i].isConfigured(feature)) {
						availFeatures.add(feature);
					}
				}
			}

			// A request whose identifier matches a configured feature is an update, with every
			// matching version added; a request with no match is an install.
			if (requests != null && requests.size() > 0) {
				for (int i = 0; i < requests.size(); i++) {
					boolean found = false;
					FeatureReq currentRequest = (FeatureReq) requests.get(i);
					String id = currentRequest.getId();

					Enumeration elements = availFeatures.elements();
					while (elements.hasMoreElements()) {
						IFeature installedFeature = (IFeature) elements
								.nextElement();
						if (id.equals(installedFeature.getVersionedIdentifier()
								.getIdentifier())) {
							featuresToUpdateVec.add(installedFeature);
							featuresIDsToUpdateVec.add(id);
							found = true;
						}
					}

					// If the feature is not found in the installed list,
					// this is an install operation
					if (!found) {
						featuresIDsToInstallVec.add(id);
					}

				}
			} else {
				// Without requests, every configured feature is an update candidate and nothing is
				// skipped.
				Enumeration elements = availFeatures.elements();
				while (elements.hasMoreElements()) {
					IFeature installedFeature = (IFeature) elements
							.nextElement();

					String featureId = installedFeature.getVersionedIdentifier()
							.getIdentifier();
					featuresToUpdateVec.add(installedFeature);
					featuresIDsToUpdateVec.add(featureId);
				}
			}

			Enumeration elements = availFeatures.elements();
			while (elements.hasMoreElements()) {
				IFeature installedFeature = (IFeature) elements.nextElement();

				String featureId = installedFeature.getVersionedIdentifier()
						.getIdentifier();
				// With requests, this leaves the configured features that no request names, so
				// accept() ignores search results for them.
				if (!featuresToUpdateVec.contains(installedFeature)
						&& !featuresIDsToInstallVec.contains(featureId)) {
					featuresIDsToSkipVec.add(featureId);
				}
			}
			return true;
		} catch (CoreException e) {
			_logger.logp(Level.WARNING, CLAZZ_NAME, "setupFeatureSearches",
					Messages.UpdateChecker_search_setup_failure, e); //$NON-NLS-1$
			return false;
		}
	}

	/**
	 * <p>
	 * Called when a feature is found during a search. This method determines
	 * if the feature should be accepted as part of the current operation.
	 * </p>
	 *
	 * @param collectorFeature
	 *            the feature to process
	 */
	public synchronized void accept(IFeature collectorFeature) {
		// Search results are filtered in order: OS mismatch, already accepted, skipped identifier,
		// then requested or valid patch. Synchronized because it changes the shared lists.
		String featureId = collectorFeature.getVersionedIdentifier()
				.getIdentifier();

		_logger
				.logp(
						Level.FINEST,
						CLAZZ_NAME,
						"accept", "Accept called to accept feature: " + collectorFeature.getVersionedIdentifier()); //$NON-NLS-1$

		// consider the platform OS for matching
		String platformOS = SiteManager.getOS();
		String featureOS = collectorFeature.getOS();
		// A feature without an OS matches every platform.
		if (featureOS == null
				|| ProvisioningUtils.isMatching(featureOS,
						platformOS)) {
			// platform matches
		} else {
			// remember features that do not match the current OS
			mismatchOSFeatureList.add(collectorFeature);
			return;
		}

		// skip features that were already accepted
		if (attemptedToInstallChildrenList.contains(collectorFeature)) {
			return;
		}

		// skip features in the list of skipped features
		if (featuresIDsToSkipVec.contains(featureId)) {
			return;
		}

		// Requested identifiers are accepted directly; any other feature only if it patches a
		// feature configured at the exact imported version.
		boolean validPatch = true;
		if (featuresIDsToInstallVec.contains(featureId)
				|| featuresIDsToUpdateVec.contains(featureId)) {
			validPatch = true;
		} else {
			validPatch = validPatch(collectorFeature);
		}

		if (validPatch) {
			// search for the feature in the attempt list
			boolean foundInOperationsList = false;
			// One entry per identifier holds the highest version. For example, with 1.0.0
			// accepted, 1.2.0 replaces it in place and 0.9.0 is ignored.
			for (int i = 0, size = attemptedToInstallChildrenList.size(); i < size; i++) {
				IFeature child = (IFeature) attemptedToInstallChildrenList
						.get(i);
				String id = child.getVersionedIdentifier().getIdentifier();
				if (featureId.equals(id)) {
					foundInOperationsList = true;

					// keep the feature with the higher version
					IFeature newFeature = collectorFeature;
					VersionedIdentifier newId = newFeature
							.getVersionedIdentifier();
					VersionedIdentifier oldId = child.getVersionedIdentifier();
					PluginVersionIdentifier newPV = newId.getVersion();
					PluginVersionIdentifier oldPV = oldId.getVersion();

					if (newPV.isGreaterThan(oldPV)) {
						_logger.logp(Level.FINEST, CLAZZ_NAME, "accept", "Replacing feature " + child.getVersionedIdentifier() + " in the attempt list with feature " + newFeature.getVersionedIdentifier()); //$NON-NLS-1$ //$NON-NLS-2$
						attemptedToInstallChildrenList.set(i, newFeature);
					} else {
						_logger.logp(Level.FINEST, CLAZZ_NAME, "accept", "Feature " + child.getVersionedIdentifier() + " in the attempt list supersedes feature " + newFeature.getVersionedIdentifier()); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}

			if (!foundInOperationsList) {
				_logger.logp(Level.FINEST, CLAZZ_NAME, "accept",
						"Adding feature "
								+ collectorFeature.getVersionedIdentifier()
								+ " to the list"); //$NON-NLS-1$ //$NON-NLS-2$
				// Only a new identifier is appended, and its identifier also goes into
				// featuresToProcess for the progress count.
				featuresToProcess.add(featureId);
				attemptedToInstallChildrenList.add(collectorFeature);
			}

			return;
		}

		return;
	}

	/**
	 * <p>
	 * Creates install operations for the accepted features that do not have
	 * an install operation yet, and determines their target sites.
	 * </p>
	 *
	 * @param requests
	 *            the list of requests from the user to process as install
	 *            operations
	 * @param checkWriteAccess
	 *            identifies whether or not a write access check is performed
	 *            on the target site
	 */
	private void createInstallOperations(List requests, boolean checkWriteAccess) {
		// Builds one install operation per accepted feature that has none yet and picks its target
		// site. Features whose site fails the write test, or whose full feature cannot be loaded,
		// get no operation.
		final String methodName = "createInstallOperations"; //$NON-NLS-1$

		IVerificationListener verifier = RequirementsPlugin.getDefault()
				.getVerificationListenerService();
		IInstallConfiguration config = ProvisioningUtils
				.getLocalConfiguration();

		for (int i = 0; i < attemptedToInstallChildrenList.size(); i++) {
			IFeature addFeature = (IFeature) attemptedToInstallChildrenList
					.get(i);
			String currentId = addFeature.getVersionedIdentifier()
					.getIdentifier();

			// do not create another operation if one already exists for the
			// feature
			boolean skip = false;
			// Existing operations are matched by feature equality, so repeated calls create
			// operations only for features accepted since the last call.
			for (int k = 0; k < updates.size(); k++) {
				if (((IInstallFeatureOperation) updates.get(k)).getFeature()
						.equals(addFeature)) {
					skip = true;
					break;
				}
			}

			if (!skip) {
				// always install the full feature, not a lite feature
				if (addFeature instanceof LiteFeature) {
					ISiteFeatureReference updateRef = getFeatureReference(addFeature);
					if (updateRef != null) {
						try {
							addFeature = updateRef.getFeature(null);
						} catch (CoreException ce) {
							String message = NLS
									.bind(
											Messages.UpdateChecker_get_full_feature_ref_failure,
											new Object[] {
													addFeature
															.getVersionedIdentifier()
															.toString(),
													addFeature.getSite()
															.getURL()
															.toString() });
							_logger.logp(Level.WARNING, CLAZZ_NAME,
									methodName, message, ce);
							addException(ce);
							continue;
						}
					} else {
						String message = NLS
								.bind(
										Messages.UpdateChecker_full_feature_not_found,
										new Object[] {
												addFeature
														.getVersionedIdentifier()
														.toString(),
												addFeature.getSite().getURL()
														.toString() });
						_logger
								.logp(Level.WARNING, CLAZZ_NAME, methodName,
										message);
						addException(new Exception(message));
						continue;
					}
				}

				_logger.logp(Level.FINEST, CLAZZ_NAME, methodName,
						"Creating install operation for feature " //$NON-NLS-1$
								+ addFeature.getVersionedIdentifier());
				IOperationFactory factory = OperationsManager.getOperationFactory();
				// The operation starts without a target site or optional features and carries the
				// verification listener; its target site is set below.
				IInstallFeatureOperation wizOperation = factory
						.createInstallOperation(null, addFeature, null, null,
								verifier);

				IConfiguredSite destSite = null;

				// look for the matching install request
				boolean shared = false;
				String destSiteLabel = null;
				// The matching request supplies the shared flag and target site label; a missing
				// label becomes an empty string, and features with no request keep the defaults.
				for (int j = 0; j < requests.size(); j++) {
					FeatureReq findFeatureReq = (FeatureReq) requests.get(j);
					if (findFeatureReq.getId().equals(currentId)) {
						shared = findFeatureReq.getShared();
						destSiteLabel = findFeatureReq.getTargetSite() == null ? "" //$NON-NLS-1$
								: findFeatureReq.getTargetSite();
						break;
					}
				}

				// handle the case where a feature is an install or an update
				if (featuresIDsToInstallVec.contains(currentId)) {
					// A new install first uses the target site of an operation already in updates
					// whose identifier equals the feature's affinity feature, so that operation
					// has to be created earlier in the list.
					String hostFeatureId = addFeature.getAffinityFeature();

					// try the host feature site first
					if (hostFeatureId != null) {
						for (int k = 0; k < updates.size(); k++) {
							IInstallFeatureOperation op = (IInstallFeatureOperation) updates
									.get(k);
							if (op.getFeature().getVersionedIdentifier()
									.getIdentifier().equals(hostFeatureId)) {
								destSite = op.getTargetSite();
								_logger
										.logp(
												Level.FINEST,
												CLAZZ_NAME,
												methodName, "Found host feature, using its site to install to = " + destSite); //$NON-NLS-1$
								break;
							}
						}
					}

					if (destSite == null) {
						destSite = ProvisioningUtils.getUpdateTargetSite(
								addFeature, shared, destSiteLabel);
						_logger
								.logp(Level.FINEST, CLAZZ_NAME, methodName,
										"Calculated the destination install site = " + destSite); //$NON-NLS-1$
					}
				} else {
					// Updates try the default target site, then the affinity site, then the base
					// site.
					destSite = UpdateUtils.getDefaultTargetSite(config,
							wizOperation);
					if (destSite == null) {
						destSite = UpdateUtils.getAffinitySite(config,
								addFeature);
					}
					if (destSite == null) {
						destSite = ProvisioningUtils.getBaseSite();
					}
				}

				// The root path must pass the write test, and so must its features and plugins
				// folders when they exist. A failure records the feature and root path and leaves
				// it without an operation.
				if (checkWriteAccess) {
					String rootPath = destSite.getSite().getURL().getFile();
					String featuresPath = rootPath + File.separator + "features"; //$NON-NLS-1$
					String pluginsPath = rootPath + File.separator + "plugins"; //$NON-NLS-1$

					File featuresFolder = new File(featuresPath);
					File pluginsFolder = new File(pluginsPath);
					boolean canWriteToLocation = ProvisioningUtils
							.performWriteTest(new File(rootPath));
					if (canWriteToLocation && featuresFolder.exists()) {
						canWriteToLocation = ProvisioningUtils
								.performWriteTest(featuresFolder);
					}
					if (canWriteToLocation && pluginsFolder.exists()) {
						canWriteToLocation = ProvisioningUtils
								.performWriteTest(pluginsFolder);
					}
					if (!canWriteToLocation) {
						featuresUserCannotUpdate.put(addFeature, rootPath);
						continue;
					}
				}

				wizOperation.setTargetSite(destSite);
				updates.add(wizOperation);

				// With license checking on, every new operation is also queued for the license
				// prompt.
				if (showLicense) {
					licensePanelOperations.add(wizOperation);
				}
			}
		}
	}

	/**
	 * <p>
	 * Checks for valid patches
	 * </p>
	 *
	 * @param feature
	 *            the feature to check for a patch entry
	 *
	 * @return true if the feature patches a configured feature, otherwise false
	 */
	private boolean validPatch(IFeature feature) {
		// Any patch import whose exact versioned identifier is configured on some site makes the
		// result true.
		boolean result = false;

		IImport[] importFeatures = feature.getImports();

		for (int i = 0; i < importFeatures.length; i++) {

			IImport featureImport = importFeatures[i];

			if (featureImport.isPatch()) {

				IConfiguredSite site = getSiteWithFeature(featureImport
						.getVersionedIdentifier());
				if (site != null) {

					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * @return the install operations list
	 */
	private IInstallFeatureOperation[] getOperations() {
		// A copy taken at call time. Callers iterate it while removing entries from updates, which
		// does not affect the copy.
		IInstallFeatureOperation[] operations = new IInstallFeatureOperation[updates
				.size()];
		updates.toArray(operations);
		return operations;
	}

	/**
	 * <p>
	 * After an operation executes... If the operation is a configuration
	 * operation, the processed features list is updated to denote the
	 * successfully configured features.
	 * </p>
	 *
	 * @see org.eclipse.update.operations.IOperationListener#afterExecute(org.eclipse.update.operations.IOperation,
	 *      java.lang.Object)
	 */
	public boolean afterExecute(IOperation operation, Object data) {

		// Called by the update manager after each operation; the result is always true.
		if (operation instanceof ConfigOperation) {
			boolean procesedFlag = operation.isProcessed();
			IFeature feature = null;

			// Only config operations that report themselves processed are recorded, once each.
			if (procesedFlag) {
				feature = ((ConfigOperation) operation).getFeature();

				if (!procesedFeatures.contains(feature)) {
					procesedFeatures.add(feature);
				}
			}
		} else if (operation instanceof InstallOperation) {
			// The static counter rises for every InstallOperation, successful or not, because this
			// runs after execution returns.
			installedCountForBundleOperation++;
		}
		return true;
	}

	/**
	 * <p>
	 * Before an operation executes... Allow it
	 * </p>
	 *
	 * @see org.eclipse.update.operations.IOperationListener#beforeExecute(org.eclipse.update.operations.IOperation,
	 *      java.lang.Object)
	 */
	public boolean beforeExecute(IOperation operation, Object data) {
		// Returning true lets every operation run.
		return true;
	}

	/**
	 * <p>
	 * Returns the configured site containing a feature with the specified
	 * identifier.
	 * </p>
	 *
	 * @param vid
	 *            the versioned identifier to find
	 *
	 * @return the site, null if the feature is not found or can not be determined
	 */
	private IConfiguredSite getSiteWithFeature(VersionedIdentifier vid) {
		// Returns null when vid is null, the feature is not configured, or the lookup fails. The
		// break leaves only the inner loop, so when several sites hold the feature the last of
		// them is returned.
		IConfiguredSite containSite = null;

		IInstallConfiguration config = null;
		IConfiguredSite[] configuredSite = null;
		IFeatureReference[] iFeatureRef = null;

		try {
			if (vid != null) {
				config = ProvisioningUtils.getLocalConfiguration();
				configuredSite = config.getConfiguredSites();
				for (int i = 0; i < configuredSite.length; i++) {
					iFeatureRef = configuredSite[i].getConfiguredFeatures();
					for (int j = 0; j < iFeatureRef.length; j++) {
						IFeature currentFeature = iFeatureRef[j]
								.getFeature(new NullProgressMonitor());

						if (currentFeature.getVersionedIdentifier().equals(vid)) {
							containSite = configuredSite[i];
							break;
						}
					}
				}
			}
		} catch (CoreException ce) {
			String message = NLS
					.bind(
							Messages.ProvisioningUtils_locate_site_failure,
							vid.toString());
			_logger.logp(Level.WARNING, CLAZZ_NAME, "getSiteWithFeature",
					message, ce);
		}

		return containSite;
	}

	/**
	 * Adds the specified exception to the list of exceptions
	 *
	 * @param exception
	 *            the exception to add
	 */
	private void addException(Exception exception) {
		// The single sink for errors; nothing here logs or filters them.
		exceptionList.add(exception);
	}

	/**
	 * <p>
	 * Get the exception list that was generated during installation.
	 * </p>
	 *
	 * @return the exception list
	 */
	public List getExceptionList() {
		// The live list is returned, so changes by the caller affect later phase checks.
		return exceptionList;
	}

	/**
	 * <p>
	 * Records whether a network error has occurred.
	 * </p>
	 *
	 * @param aHasNetworkError
	 *            whether or not a network error has occurred
	 */
	private void setHasNetworkError(boolean aHasNetworkError) {
		hasNetworkError = aHasNetworkError;
	}

	/**
	 * <p>
	 * Identifies if a network error had occurred
	 * </p>
	 *
	 * @return true if a network error had occurred, otherwise false
	 */
	protected boolean getHasNetworkError() {
		return hasNetworkError;
	}

	/**
	 * <p>
	 * Schedules older versions of the updated features (with their included
	 * features and patches) for uninstall, keeping the configured number of
	 * history versions.
	 * </p>
	 */
	private void uninstallOlderFeaturesFromRequestedFeatures(
			List currentUpdates, IProgressMonitor monitor, List floatingRequests) {
		// Collects older versions of each freshly updated feature, with their included features
		// and patches. It keeps the configured number of history entries and adds the rest to the
		// uninstall list in one call at the end.
		ArrayList oldFeatures = new ArrayList();
		List removeFeatureList = new ArrayList();

		String featuresToRemove = ""; //$NON-NLS-1$
		try {
			// The history preference defaults to zero, and is forced to zero on devices.
			int historySize = getFeatureHistorySize();

			if (onDevice) {
				historySize = 0;
			}

			// A negative history size disables the whole step.
			if (historySize >= 0) {
				ArrayList installedFeatures = ProvisioningUtils
						.computeFeatures(false);
				for (int i = 0; i < currentUpdates.size(); i++) {
					IInstallFeatureOperation currentOperation = (IInstallFeatureOperation) currentUpdates
							.get(i);
					IFeature currentFeature = getFeatureFromOperation(currentOperation);
					VersionedIdentifier currentVID = currentFeature
							.getVersionedIdentifier();
					// Only operations whose feature is now installed are processed.
					if (ProvisioningUtils.isFeatureInstalled(currentVID)) {
						String currentFeatureId = currentVID.getIdentifier();
						oldFeatures.clear();

						for (int j = 0; j < installedFeatures.size(); j++) {
							IFeature installedFeature = (IFeature) installedFeatures
									.get(j);
							String installedFeatureId = installedFeature
									.getVersionedIdentifier().getIdentifier();
							VersionedIdentifier installedFeatureVID = installedFeature
									.getVersionedIdentifier();

							MatchRule matchRule = null;
							// The match rule comes from the first request whose identifier equals
							// the installed identifier, ignoring case.
							Iterator listIter = floatingRequests.iterator();
							while (listIter.hasNext()) {
								FeatureReq request = (FeatureReq) listIter
										.next();
								if (request.getId().equalsIgnoreCase(
										installedFeatureId)) {
									matchRule = request.getMatchRule();
									break;
								}
							}

							if (installedFeatureId.equals(currentFeatureId)) {

								// Lower installed versions are always old. Higher installed
								// versions count as old only under a PERFECT rule; for example,
								// with 1.0 and 3.0 installed and 2.0 new, 1.0 is old and 3.0 only
								// when the rule is PERFECT.
								if (currentVID.getVersion()
										.isGreaterThan(
												installedFeatureVID
														.getVersion())
										|| (installedFeatureVID.getVersion()
												.isGreaterThan(currentVID
														.getVersion()) && matchRule == MatchRule.PERFECT)) {
									oldFeatures.add(installedFeature);
									// Included features of the old version are added to the same
									// list, so they count against the history size as well.
									IIncludedFeatureReference[] refs = installedFeature
											.getIncludedFeatureReferences();

									int length = refs.length;
									for (int k = 0; k < length; k++) {
										IFeatureReference refFeature = refs[k];
										IFeature childFeature = refFeature
												.getFeature(null);
										if (childFeature != null) {
											oldFeatures.add(childFeature);
										}
									}

									// Patches of the old feature found on its site are removed
									// too, and are also scheduled for manifest removal.
									ISiteFeatureReference[] allRefs = installedFeature
											.getSite()
											.getFeatureReferences();
									for (int k = 0; k < allRefs.length; k++) {
										IFeatureReference refFeature = allRefs[k];
										if (refFeature.isPatch()) {
											IFeature patchFeature = null;
											try {
												patchFeature = refFeature
														.getFeature(monitor);
											} catch (CoreException ce) {
												addException(ce);
												continue;
											}

											if (UpdateUtils.isPatch(
													installedFeature,
													patchFeature)) {
												oldFeatures
														.add(patchFeature);
												// schedule patch for removal
												// from manifest
												removeFeatureList
														.add(patchFeature
																.getVersionedIdentifier());
											}
										}
									}
								}
							}
						}

						if (_logger.isLoggable(Level.FINEST)) {
							_logger
									.logp(
											Level.FINEST,
											CLAZZ_NAME,
											"uninstallOlderFeaturesFromRequestedFeatures", "Processing feature  " + currentVID); //$NON-NLS-1$
							for (int j = 0; j < oldFeatures.size(); j++) {
								IFeature component = (IFeature) oldFeatures
										.get(j);
								_logger
										.logp(
												Level.FINEST,
												CLAZZ_NAME,
												"uninstallOlderFeaturesFromRequestedFeatures", "Old features list [" + j + "] is " + component.getVersionedIdentifier()); //$NON-NLS-1$
							}
						}

						// With history size 1 and three old entries, uninstallCount is 2. After
						// sorting from low to high version, the two lowest versions are
						// uninstalled.
						int oldFeatureCount = oldFeatures.size();
						if (oldFeatureCount > historySize || onDevice) {
							int uninstallCount = oldFeatureCount - historySize;

							// When historySize is zero, every entry goes, so sorting is
							// unnecessary.
							if (uninstallCount < oldFeatureCount) {
								Collections.sort(oldFeatures, new Comparator() {
									public int compare(Object o1, Object o2) {
										IFeature feature1 = (IFeature) o1;
										IFeature feature2 = (IFeature) o2;
										PluginVersionIdentifier version1 = feature1
												.getVersionedIdentifier()
												.getVersion();
										PluginVersionIdentifier version2 = feature2
												.getVersionedIdentifier()
												.getVersion();

										// ordered from low to high
										if (version1.equals(version2)) {
											return 0;
										} else {
											if (version1.isGreaterThan(version2)) {
												return 1;
											} else {
												return -1;
											}
										}
									}
								});
							}

							for (int j = 0; j < uninstallCount; j++) {
								IFeature feature = (IFeature) oldFeatures
										.get(j);
								String id = feature.getVersionedIdentifier()
										.getIdentifier();
								String vid = feature.getVersionedIdentifier()
										.getVersion().toString();
								String sid = feature.getSite().getURL()
										.toExternalForm();
								// Entries use the form identifier,version,siteURL| and accumulate
								// over all operations.
								featuresToRemove += id + "," + vid + "," + sid
										+ "|";
							}

							String provisioningOperation = System
									.getProperty("provisioningOperation");
							if (provisioningOperation != null
									&& provisioningOperation.equals("update")) {
								if (removeFeatureList.size() > 0) {
									URL manifestUrl = null;
									try {
										manifestUrl = ProvisioningUtils
												.getProvisioningManifestUrl();
										if (manifestUrl != null) {
											ProvisioningManifestUtils
													.unMerge(manifestUrl,
															removeFeatureList);
										} else {
											String msg = NLS
													.bind(
															Messages.MergeManifests_FileFailure,
															(manifestUrl == null) ? "NULL" : manifestUrl.getPath()); //$NON-NLS-1$
											_logger
													.logp(
															Level.WARNING,
															CLAZZ_NAME,
															"uninstallOlderFeaturesFromRequestedFeatures", msg); //$NON-NLS-1$
										}
									} catch (Exception e) {
										String msg = NLS
												.bind(
														Messages.MergeManifests_FileFailure,
														(manifestUrl == null) ? "NULL" : manifestUrl.getPath()); //$NON-NLS-1$
										_logger
												.logp(
														Level.WARNING,
														CLAZZ_NAME,
														"uninstallOlderFeaturesFromRequestedFeatures", msg, e); //$NON-NLS-1$
										addException(e);
									}
								}
							}
						}
					} else {
						_logger
								.logp(
										Level.FINEST,
										CLAZZ_NAME,
										"uninstallOlderFeaturesFromRequestedFeatures", "New feature " + currentVID + " was not installed, continue..."); //$NON-NLS-1$
					}
				}
			}
		} catch (CoreException ce) {
			_logger
					.logp(
							Level.WARNING,
							CLAZZ_NAME,
							"uninstallOlderFeaturesFromRequestedFeatures", Messages.UpdateChecker_remove_old_features_failure, ce); //$NON-NLS-1$
		}

		// Written once for the whole run, and only when something was selected.
		if (featuresToRemove.length() > 0) {
			ProvisioningUtils.addFeaturesToUninstallList(featuresToRemove);
		}
	}

	/**
	 * <p>
	 * Logs the reason why the feature can not be enabled or disabled.
	 * </p>
	 *
	 * @param calledFrom
	 *            the name of the calling method
	 * @param aStatus
	 *            the status of the operation that failed
	 * @param disabling
	 *            true if the feature is being disabled (unconfigured), false if the feature is being enabled (configured).
	 */
	private void logFailedConfiguration(String calledFrom, IStatus aStatus,
			boolean disabling) {
		// Builds one INFO message: the not-enabled or not-disabled text, the status message, then
		// each child message with its index. For a plain status, the exception message is used, or
		// the message of a nested CoreException's status.
		StringBuffer logBuffer = new StringBuffer(500);

		logBuffer
				.append(disabling ? Messages.UpdateChecker_configuration_not_disabled
						: Messages.UpdateChecker_configuration_not_enabled);
		Object[] msgObjs = new Object[1];
		msgObjs[0] = aStatus.getMessage();
		String statusMessage = NLS.bind(
				Messages.Utils_configuration_failure_status, msgObjs);
		logBuffer.append(statusMessage);
		if (aStatus.isMultiStatus()) {
			IStatus[] childStatus = aStatus.getChildren();
			String template = Messages.Utils_configuration_failure_reason;
			for (int i = 0; i < aStatus.getChildren().length; i++) {
				msgObjs = new Object[2];
				msgObjs[0] = new Integer(i);
				msgObjs[1] = childStatus[i].getMessage();
				String msg = NLS.bind(template, msgObjs);

				logBuffer.append(msg);
			}
		} else {
			Throwable exception = aStatus.getException();

			if (exception != null) {
				String template = Messages.Utils_configuration_failure_reason;
				if (exception instanceof CoreException) {
					String msg = ""; //$NON-NLS-1$
					IStatus s2 = ((CoreException) exception).getStatus();
					if (s2.getException() != null) {
						msg = NLS.bind(template, new Object[] { new Integer(0),
								(s2.getException().getMessage()) });
					} else {
						msg = NLS.bind(template, new Object[] { new Integer(0),
								s2.getMessage() });
					}
					logBuffer.append(msg);
				} else {
					String msg = NLS.bind(template, new Object[] {
							new Integer(0), exception.getMessage() });
					logBuffer.append(msg);
				}

			}
		}

		_logger.logp(Level.INFO, CLAZZ_NAME, calledFrom, logBuffer.toString());
	}

	private int getFeatureHistorySize() {
		// Read on every call from the preference, defaulting to zero.
		return PreferenceManager.getPreferenceInt("feature.history.size", 0);
	}

	private IStatus doBatchConfigOperation(ArrayList list,
			IOperationListener listener, IProgressMonitor monitor)
			throws CoreException, InvocationTargetException {
		// Validates before executing. A failed validation is returned without running anything;
		// otherwise null is returned, and the batch runs unless the deferEnable preference is
		// true.
		IStatus result = null;
		int size = list.size();
		if (size > 0) {
			// Log the features and their sites for the batch config operation
			IConfigFeatureOperation[] ops = new IConfigFeatureOperation[list
					.size()];
			list.toArray(ops);
			// The listing is built only when CONFIG logging is enabled.
			if (_logger.isLoggable(Level.CONFIG)) {
				StringBuffer buf = new StringBuffer(500);
				buf.append("Processing config operations:\n"); //$NON-NLS-1$
				for (int i = 0; i < ops.length; i++) {
					buf
							.append('\t')
							.append('[')
							.append(i)
							.append("] ") //$NON-NLS-1$
							.append(
									ops[i].getFeature()
											.getVersionedIdentifier()
											.toString())
							.append(" on ").append( //$NON-NLS-1$
									ops[i].getTargetSite().getSite().getURL()
											.toString()).append('\n');
				}
				_logger.logp(Level.CONFIG, CLAZZ_NAME,
						"doBatchConfigOperation", buf.toString()); //$NON-NLS-1$
			}

			IBatchOperation batch = null;
			batch = new BatchConfigOperation(ops, true);
			IStatus statusVal = BatchConfigOperation.validatePendingChanges(ops);

			if (statusVal != null) {
				logFailedConfiguration("doBatchConfigOperation", statusVal, //$NON-NLS-1$
						false);
				result = statusVal;
			} else if (!PreferenceManager.getPreferenceBoolean("deferEnable",
					false)) {
				batch.execute(monitor, listener);
			}

			// The processed flag of each operation reconciles procesedFeatures, so with deferred
			// enablement nothing is added and earlier entries for these features are removed.
			IFeatureOperation[] fops = batch.getOperations();
			// update the list of features with the features processed
			for (int j = 0; j < fops.length; j++) {
				boolean processed = fops[j].isProcessed();
				IFeature feat = fops[j].getFeature();

				if (processed) {
					if (!procesedFeatures.contains(feat)) {
						procesedFeatures.add(feat);
					}
				} else {

					// remove the feature now since it was not processed
					if (procesedFeatures.contains(feat)) {
						procesedFeatures.remove(feat);
					}
				}
			}
		}
		return result;
	}

	private IStatus doBatchUnconfigOperation(ArrayList list,
			IOperationListener listener, IProgressMonitor monitor)
			throws CoreException, InvocationTargetException {
		// Same contract as doBatchConfigOperation, except that the batch is created only after
		// validation passes and deferEnable is not consulted.
		IStatus result = null;
		int size = list.size();
		if (size > 0) {
			// Log the features and their sites for the batch unconfig operation
			IUnconfigFeatureOperation[] ops = new IUnconfigFeatureOperation[list
					.size()];
			list.toArray(ops);
			if (_logger.isLoggable(Level.CONFIG)) {
				StringBuffer buf = new StringBuffer(500);
				buf.append("Processing unconfig operations:\n"); //$NON-NLS-1$
				for (int i = 0; i < ops.length; i++) {
					buf
							.append('\t')
							.append('[')
							.append(i)
							.append("] ") //$NON-NLS-1$
							.append(
									ops[i].getFeature()
											.getVersionedIdentifier()
											.toString())
							.append(" on ").append( //$NON-NLS-1$
									ops[i].getTargetSite().getSite().getURL()
											.toString()).append('\n');
				}
				_logger
						.logp(
								Level.CONFIG,
								CLAZZ_NAME,
								"doBatchUnconfigOperation", buf.toString()); //$NON-NLS-1$
			}

			IStatus statusVal = BatchUnconfigOperation.validatePendingChanges(ops);

			if (statusVal != null) {
				logFailedConfiguration("doBatchUnconfigOperation", statusVal, //$NON-NLS-1$
						true);
				result = statusVal;
			} else {
				IBatchOperation batch = null;
				batch = new BatchUnconfigOperation(ops, true);
				batch.execute(monitor, listener);
			}
		}
		return result;
	}

	/**
	 * <p>
	 * Executes an update check.
	 * </p>
	 *
	 * @param requests
	 *            the list of requested features for enablement or update
	 * @param monitor
	 *            the progress monitor to show some status to the user
	 */
	protected void doCheck(List requests, IProgressMonitor monitor) {
		// Every run starts from fresh lists, because the static operation lists may still hold the
		// previous run's operations.
		clearLists();

		if (setupFeatureSearches(requests)) {
			FeatureReq currentRequest = null;

			// Requests already satisfied by an installed feature skip the search and count as
			// successful installs, so the enable phase still runs for them.
			for (Iterator iter = requests.iterator(); iter.hasNext();) {
				currentRequest = (FeatureReq) iter.next();

				// look for an installed feature matching the request
				IFeature existingFeature = findInstalledFeature(currentRequest);

				if (existingFeature != null) {
					// the feature is installed but scheduled for uninstall,
					// its license is shown again
					if(showLicense
							&& ProvisioningUtils.isFeatureInUninstallList(existingFeature)) {

						IVerificationListener verifier = RequirementsPlugin.getDefault()
								.getVerificationListenerService();

						_logger.logp(Level.FINEST, CLAZZ_NAME, "doCheck",
								"Creating install operation license verification for feature "
										+ existingFeature.getVersionedIdentifier());
						IInstallFeatureOperation licenseOp = OperationsManager.
								getOperationFactory().createInstallOperation(null,
										existingFeature, null, null, verifier);
						licensePanelOperations.add(licenseOp);
					}

					successfullInstallOperation++;
					continue;
				}

				boolean foundRequest = false;
				// The search feeds accept(), and isFeatureFound then checks whether any accepted
				// feature satisfies the match rule.
				executeSearchRequest(currentRequest, requests.size(), monitor);
				foundRequest = isFeatureFound(currentRequest);
				if (!foundRequest) {
					// The requested feature was not found, but maybe it was
					// filtered out because it does not match the OS
					boolean replacedCurrentRequest = false;

					VersionedIdentifier currentVID = currentRequest
							.getVersionedIdentifier();
					// A request that matches a feature rejected for its OS is removed from the
					// caller's list through the iterator, so later phases never see it.
					for (int i = 0; i < mismatchOSFeatureList.size(); i++) {
						IFeature searchFeature = (IFeature) mismatchOSFeatureList
								.get(i);
						VersionedIdentifier retrievedVid = searchFeature
								.getVersionedIdentifier();

						if (currentRequest.getMatchRule().test(retrievedVid,
								currentVID)) {
							replacedCurrentRequest = true;

							_logger
									.logp(
											Level.FINEST,
											CLAZZ_NAME,
											"doCheck",
											"Removing " + searchFeature.getVersionedIdentifier() + " from the list of requests because it does not match the OS");
							iter.remove();
							break;
						}
					}

					if (!replacedCurrentRequest) {
						_logger
								.logp(
										Level.FINEST,
										CLAZZ_NAME,
										"doCheck",
										"Feature " + currentRequest.getVersionedIdentifier()
												+ " was not found during the search operation!"); //$NON-NLS-1$
						String id = currentRequest.getId();
						String version = currentRequest.getVersion();
						String requestedFeatureId = id + " " + version; //$NON-NLS-1$

						Object[] args = new Object[1];
						args[0] = requestedFeatureId;
						String message = NLS.bind(
								Messages.UpdateChecker_str_missing_feature,
								args);
						// A truly missing feature is recorded, which makes doCheck return right
						// after the search loop.
						addException(new ProvisioningOperationException(message));
					}
				}

			}

			// Each phase is followed by the same check: cancellation or any recorded error ends
			// the run before the next phase.
			if (monitor.isCanceled()) {
				monitor.done();
				return;
			} else if (!exceptionList.isEmpty()) {
				_logger.logp(Level.FINEST, CLAZZ_NAME, "doCheck",
						"Errors after search!"); //$NON-NLS-1$
				monitor.done();
				return;
			}

			// Write access is tested for the operations built from the search results.
			createInstallOperations(requests, true);
			if (monitor.isCanceled()) {
				monitor.done();
				return;
			} else if (!exceptionList.isEmpty()) {
				_logger.logp(Level.FINEST, CLAZZ_NAME, "doCheck",
						"Errors after create install operations!"); //$NON-NLS-1$
				monitor.done();
				return;
			}

			validateInstallOperations(requests);
			if (monitor.isCanceled()) {
				monitor.done();
				return;
			} else if (!exceptionList.isEmpty()) {
				_logger.logp(Level.FINEST, CLAZZ_NAME, "doCheck",
						"Errors after validating install operations!"); //$NON-NLS-1$
				monitor.done();
				return;
			}

			verifySignatures();
			if (monitor.isCanceled()) {
				monitor.done();
				return;
			} else if (!exceptionList.isEmpty()) {
				_logger.logp(Level.FINEST, CLAZZ_NAME, "doCheck",
						"Errors after verifying signatures!"); //$NON-NLS-1$
				monitor.done();
				return;
			}

			if(showLicense && (licensePanelOperations.size() > 0)) {
				// The run is canceled when the license job's result matches CANCEL.
				boolean cancelledByUser = displayLicensePrompt()
						.matches(IStatus.CANCEL);
				if (cancelledByUser) {
					_logger.logp(Level.FINEST, CLAZZ_NAME,
							"doCheck",
							"User rejected license agreement, canceling operation");
					monitor.setCanceled(true);
				}
			}

			if (monitor.isCanceled()) {
				monitor.done();
				return;
			}

			// PROCESS INSTALL OPERATIONS
			if (updates.size() > 0) {
				handleWriteAccessErrors();
				doDiscreteInstallOperations(requests, monitor);
			} else {
				handleWriteAccessErrors();
				handleNoUpdates();
			}

			if (monitor.isCanceled()) {
				monitor.done();
				return;
			} else if (!exceptionList.isEmpty()) {
				// the junit tests bypass the uninstall
				if (!System.getProperty("junitRunning", "0").equals("1")) {
					_logger.logp(Level.FINEST, CLAZZ_NAME, "doCheck",
							"Errors after installing!"); //$NON-NLS-1$

					// Everything installed or configured so far is uninstalled, and the returned
					// entries join the exception list.
					List uninstallTheseFeatures = ProvisioningUtils
							.uninstallFeatures(procesedFeatures, monitor);
					exceptionList.addAll(uninstallTheseFeatures);
					monitor.done();

					// The preference provisioningInstallFailure is set to record that this run
					// failed while installing.
					PreferenceManager.setPreference(
							"provisioningInstallFailure", true);
					return;
				} else {
					_logger
							.logp(
									Level.FINEST,
									CLAZZ_NAME,
									"doCheck",
									"JUNIT tests are running, continue processing with install errors..."); //$NON-NLS-1$
				}
			}

			// PROCESS ENABLE OPERATIONS
			if (featuresIDsToUpdateVec.size() > 0
					|| (featuresIDsToInstallVec.size() > 0 && successfullInstallOperation > 0)) {

				boolean disallowEnablement = PreferenceManager
						.getPreferenceBoolean("deferEnable", false);

				if (!disallowEnablement) {
					doEnableFeatures(requests, monitor);
				}

			}

			String applyChangesNow = PreferenceManager
					.getPreference("applyChangesNow");
			// The preference value "never" suppresses the call; otherwise devices, "always", or
			// runs with no updates and no patches apply changes at once.
			if (!"never".equals(applyChangesNow)) {
				if (onDevice
						|| "always".equals(applyChangesNow)
						|| (featuresIDsToUpdateVec.size() == 0 && !installingFeaturePatches)) {
					_logger.logp(Level.FINEST, CLAZZ_NAME, "doCheck",
							"Calling apply changes now.");

					OperationsManager.applyChangesNow();
				}
			}

			// handle removing previous versions
			_logger.logp(Level.FINEST, CLAZZ_NAME, "doCheck",
					"Calling uninstall older features."); //$NON-NLS-1$
			// Runs even when nothing was installed; that method skips operations whose feature is
			// not installed.
			uninstallOlderFeaturesFromRequestedFeatures(updates, monitor,
					requests);
		} else {
			handleNoUpdates();
		}
	}

	// Returns the first installed feature that the request's match rule accepts, or null when none
	// does or the lookup fails.
	private IFeature findInstalledFeature(FeatureReq aRequest) {
		VersionedIdentifier desiredVID = aRequest.getVersionedIdentifier();
		IFeature installedFeature = null;

		// The NL setting is restored in the finally block, so a lookup failure cannot leave "**"
		// in place.
		String savedNL = SiteManager.getNL();
		SiteManager.setNL("**");
		try {
			ArrayList installedFeatures = ProvisioningUtils
					.computeFeatures(false);

			for (int i = 0; i < installedFeatures.size(); i++) {
				IFeature feature = (IFeature) installedFeatures.get(i);
				VersionedIdentifier vid = feature.getVersionedIdentifier();

				MatchRule rule = aRequest.getMatchRule();
				if (rule.test(vid, desiredVID)) {
					installedFeature = feature;
					break;
				}
			}
		} catch (CoreException e) {
			_logger.logp(Level.FINE, CLAZZ_NAME, "findInstalledFeature",
					"The attempt to locate feature "
							+ aRequest.getVersionedIdentifier().toString()
							+ " on the platform failed.", e);
		} finally {
			SiteManager.setNL(savedNL);
		}

		return installedFeature;
	}

	/**
	 * <p>
	 * Deal with a CoreException that occurred during performSearch. Sites
	 * that could not be accessed are recorded, and the network error flag is
	 * set if the requested site could not be accessed.
	 * </p>
	 *
	 * @param reqs
	 *            the requested features for processing
	 * @param url
	 *            the URL of the site that failed
	 * @param e
	 *            the core exception that occurred during the search
	 */
	private void handleSearchException(FeatureReq[] reqs, URL url,
			CoreException e) {
		// Only the first request is considered. Site URLs found in the status tree are added to
		// badSiteList until one matches the request's site. A match means the requested site
		// itself failed, so pending updates are dropped and the network error flag is set.
		FeatureReq req = null;
		boolean siteMatchesRequest = false;
		CoreException exceptionOutput = null;

		IStatus status = e.getStatus();
		if (reqs != null) {
			req = reqs[0];
		}

		if (status != null) {
			Set siteAccessExceptionUrls = recursiveFindSiteAccessExceptionUrls(status);
			if (siteAccessExceptionUrls.size() > 0) {
				// a search without requests was asked for the sites it searches
				if (req == null) {
					exceptionOutput = e;
				}

				Iterator urliters = siteAccessExceptionUrls.iterator();
				while (!siteMatchesRequest && urliters.hasNext()) {
					String url1 = (String) urliters.next();
					badSiteList.add(removeTrailingSlash(url1));

					if (req != null) {
						URL aUrl = req.getUrl();
						if (aUrl != null) {
							String tmpUrlStr = aUrl.toString();
							if (!tmpUrlStr.endsWith("site.xml")) { //$NON-NLS-1$
								if (!tmpUrlStr.endsWith("/")) { //$NON-NLS-1$
									tmpUrlStr += "/"; //$NON-NLS-1$
								}
								tmpUrlStr += "site.xml"; //$NON-NLS-1$
							}
							// the failure may name the site's site.xml or the site itself
							siteMatchesRequest = tmpUrlStr
									.equalsIgnoreCase(url1)
									|| removeTrailingSlash(aUrl.toString())
											.equalsIgnoreCase(removeTrailingSlash(url1));
						}
					}
				}

				String message;
				if (req != null) {
					Object[] args2 = { url,
							req.getVersionedIdentifier().toString(),
							new Integer(status.getCode()) };
					message = NLS.bind(
							Messages.UpdateChecker_warn_site_access, args2);
				} else {
					Object[] args2 = { url, "", new Integer(status.getCode()) }; //$NON-NLS-1$
					message = NLS.bind(
							Messages.UpdateChecker_warn_site_access, args2);
				}

				_logger.logp(Level.WARNING, CLAZZ_NAME, "handleSearchException",
						message, e);
				IStatus[] children = status.getChildren();
				if (children.length > 0) {
					for (int i = 0; i < children.length; i++) {
						_logger
								.logp(
										Level.WARNING,
										CLAZZ_NAME,
										"handleSearchException", children[i].getMessage(), children[i].getException()); //$NON-NLS-1$
					}
				}

				if (siteMatchesRequest) {
					setHasNetworkError(true);
					addException(e);
					// there are no possible updates since the requested
					// site failed
					updates.clear();
				}
			} else {
				// A failure that names no unreachable site is recorded below. An unreachable site
				// is recorded above when it is the requested site, and below when there is no
				// request.
				exceptionOutput = e;
			}
		} else {
			exceptionOutput = e;
		}

		if (exceptionOutput != null) {
			String message;
			if (req != null) {
				Object[] args2 = { req.getId(), url };
				message = NLS.bind(Messages.UpdateChecker_search_failure, args2);
			} else {
				Object[] args2 = { "", url }; //$NON-NLS-1$
				message = NLS.bind(Messages.UpdateChecker_search_failure, args2);
			}

			_logger.logp(Level.WARNING, CLAZZ_NAME, "handleSearchException",
					message, exceptionOutput);
			addException(exceptionOutput);
		}
	}

	/**
	 * <p>
	 * Executes a search for the request that has been passed to the update
	 * checker.
	 * </p>
	 *
	 * @param currentRequest
	 *            the current request to process
	 * @param totalRequest
	 *            the total number of requests
	 * @param monitor
	 *            the monitor to process during the search operation
	 */
	private void executeSearchRequest(FeatureReq currentRequest,
			int totalRequest, IProgressMonitor monitor) {
		// Searches for one request. The filter accepts only results for the request's identifier,
		// and performEnhancedSearch decides which sites are searched.
		Hashtable desiredFeatureHash = new Hashtable();

		String siteURL = ""; //$NON-NLS-1$

		URL url = currentRequest.getUrl();
		if (url != null) {
			siteURL = url.toString();
		}

		UpdateSearchRequest searchRequest = new UpdateSearchRequest(
				new SiteSearchCategory(true), new UpdateSearchScope());

		desiredFeatureHash.put(currentRequest.getId(), currentRequest);

		// filter the search results by the request
		RCPUpdateManagerFilter filter = new RCPUpdateManagerFilter(
				desiredFeatureHash);
		searchRequest.addFilter(filter);

		// null the search map location
		searchRequest.getScope().setUpdateMapURL(null);

		try {
			Object[] args = { currentRequest.getId() };

			String installFormatString = NLS.bind(
					Messages.UpdateChecker_str_locating, args);

			StatusLogger.logInstallStatus("null", this.featuresToProcess.size(), //$NON-NLS-1$
					totalRequest, 0, 0, 0, installFormatString);

			// The NL value is replaced by "**" only around the search, and restored after it
			// returns normally.
			String savedNL = SiteManager.getNL();
			SiteManager.setNL("**");
			performEnhancedSearch(this, searchRequest, monitor, new FeatureReq[] {currentRequest});
			SiteManager.setNL(savedNL);
		} catch (InvocationTargetException cce2) {
			Object[] args2;
			Throwable target = cce2.getTargetException();
			Exception exceptionOutput = null;

			if (target instanceof CoreException) {
				CoreException ce2 = (CoreException) target;
				IStatus status = ce2.getStatus();
				_logger.logp(Level.FINE, CLAZZ_NAME, "executeSearchRequest",
						"Exception occurred on the search operation", ce2);
				if (status != null) {
					Set siteAccessExceptionUrls = recursiveFindSiteAccessExceptionUrls(status);
					if (siteAccessExceptionUrls.size() > 0) {
						boolean siteMatchesRequest = false;
						Iterator urliters = siteAccessExceptionUrls.iterator();

						if (currentRequest != null) {
							while (!siteMatchesRequest && urliters.hasNext()) {
								String url1 = (String) urliters.next();

								URL aUrl = currentRequest.getUrl();
								if (aUrl != null) {
									String tmpUrlStr = aUrl.toString();
									if (!tmpUrlStr.endsWith("site.xml")) { //$NON-NLS-1$
										if (!tmpUrlStr.endsWith("/")) { //$NON-NLS-1$
											tmpUrlStr += "/"; //$NON-NLS-1$
										}
										tmpUrlStr += "site.xml"; //$NON-NLS-1$
									}
									siteMatchesRequest = tmpUrlStr
											.equalsIgnoreCase(url1);
								}
							}
						}

						Object[] args3 = {
								siteURL,
								currentRequest.getVersionedIdentifier()
										.toString(),
								new Integer(status.getCode()) };
						String message = NLS.bind(
								Messages.UpdateChecker_warn_site_access, args3);
						_logger
								.logp(
										Level.WARNING,
										CLAZZ_NAME,
										"executeSearchRequest", message, ce2); //$NON-NLS-1$
						IStatus[] children = status.getChildren();
						if (children.length > 0) {
							for (int i = 0; i < children.length; i++) {
								_logger
										.logp(
												Level.WARNING,
												CLAZZ_NAME,
												"executeSearchRequest", children[i].getMessage(), children[i].getException()); //$NON-NLS-1$
							}
						}

						if (siteMatchesRequest) {
							setHasNetworkError(true);
							addException(ce2);
							// there are no possible updates since the
							// requested site failed
							updates.clear();
						}
					} else {
						exceptionOutput = ce2;
					}
				} else {
					exceptionOutput = ce2;
				}
			} else {
				exceptionOutput = cce2;
			}

			if (exceptionOutput != null) {
				args2 = new Object[] { currentRequest.getId(), siteURL };
				String message = NLS.bind(Messages.UpdateChecker_search_failure,
						args2);
				_logger.logp(Level.WARNING, CLAZZ_NAME, "executeSearchRequest",
						message, exceptionOutput);
				addException(exceptionOutput);
			}
		} catch (ProvisioningOperationException e) {
			Object[] args = new Object[] { currentRequest.getId(), siteURL };
			String message = NLS.bind(Messages.UpdateChecker_search_failure,
				args);
			_logger.logp(Level.WARNING, CLAZZ_NAME, "executeSearchRequest",
				message, e);

			// a socket failure is reported as a network error
			Throwable cause = e.getCause();
			if (cause instanceof CoreException) {
				CoreException causeException = (CoreException)cause;
				IStatus causeStatus = causeException.getStatus();
				if (causeStatus != null) {
					if ((causeStatus.getException() instanceof SocketException)) {
						setHasNetworkError(true);
						addException(causeException);
						updates.clear();
					}
				}
			}
		}
	}

	/**
	 * <p>
	 * Determines whether a feature matching the request has been accepted
	 * for installation.
	 * </p>
	 *
	 * @param request
	 *            the request to search for
	 *
	 * @return true if a matching feature was found, otherwise false
	 */
	private boolean isFeatureFound(FeatureReq request) {
		// True when the request's match rule accepts any feature accepted so far. Used both to end
		// searches early and to report missing features.
		boolean isFeatureFound = false;
		VersionedIdentifier installableId = request.getVersionedIdentifier();
		for (int i = 0; i < attemptedToInstallChildrenList.size(); i++) {
			IFeature searching = (IFeature) attemptedToInstallChildrenList
					.get(i);
			VersionedIdentifier foundid = searching.getVersionedIdentifier();

			if (request.getMatchRule().test(foundid, installableId)) {
				isFeatureFound = true;
				break;
			}
		}

		return isFeatureFound;
	}

	/**
	 * Executes the configure install handler for the specified feature.
	 *
	 * @param siteFeature
	 *            the feature that has been installed
	 * @param monitor
	 *            the progress monitor for this long-running model operation.
	 *
	 * @return status of the execution of the install handler
	 */
	public IStatus executeConfigureInstallHandler(IFeature siteFeature,
			IProgressMonitor monitor) {
		// A feature that is not configured gets a warning status without running anything. A
		// feature without an install handler entry returns OK_STATUS.
		IStatus result = Status.OK_STATUS;
		InstallHandlerProxy proxy = null;

		boolean isFeatureConfigured = ProvisioningUtils
				.isConfigured(siteFeature);
		if (!isFeatureConfigured) {
			_logger
					.logp(
							Level.FINEST,
							CLAZZ_NAME,
							"executeConfigureInstallHandler", "The feature to execute configure install handler is NOT configured!"); //$NON-NLS-1$
			String message = NLS.bind(Messages.feature_not_found,
					siteFeature.getVersionedIdentifier());
			result = new Status(IStatus.WARNING, PKG, 0, message, null);
			return result;
		}

		if (siteFeature.getInstallHandlerEntry() != null) {
			try {
				proxy = new InstallHandlerProxy(IInstallHandler.HANDLER_ACTION_CONFIGURE,
						siteFeature, siteFeature.getInstallHandlerEntry(),
						new InstallMonitor(monitor));
			} catch (CoreException ce) {
				String msg2 = NLS.bind(
						Messages.str_install_handler_create_exception,
						new String[] { siteFeature.getVersionedIdentifier().toString() });
				_logger
						.logp(
								Level.WARNING,
								CLAZZ_NAME,
								"executeConfigureInstallHandler", msg2, ce); //$NON-NLS-1$
				return ce.getStatus();
			}

			boolean success = false;

			Throwable primary = null;
			Throwable secondary = null;
			// The completed callback runs whether or not the first two steps succeeded. An error
			// from the first steps takes precedence over one from the completed callback.
			try {
				if (proxy != null) {
					proxy.configureInitiated();
				}
				if (proxy != null) {
					proxy.completeConfigure();
				}
				success = true;
			} catch (Throwable aExcp) {
				primary = aExcp;
			}

			try {
				if (proxy != null) {
					proxy.configureCompleted(success);
				}
			} catch (Throwable aExcp) {
				secondary = aExcp;
			}

			if (primary != null) {
				String msg3 = NLS.bind(Messages.str_install_handler_error,
						new String[] { siteFeature.getLabel() });
				result = new Status(IStatus.ERROR, "com.ibm.rcp.provisioning", //$NON-NLS-1$
						0, msg3, primary);
				return result;
			}

			if (secondary != null) {
				String msg4 = NLS.bind(Messages.str_install_handler_error,
						new String[] { siteFeature.getLabel() });
				result = new Status(IStatus.ERROR, "com.ibm.rcp.provisioning", //$NON-NLS-1$
						0, msg4, secondary);
				return result;
			}

			if (!success) {
				String message = NLS
						.bind(
								Messages.str_install_handler_execute_configure_error,
								new String[] { siteFeature.getVersionedIdentifier().toString() });
				_logger
						.logp(
								Level.WARNING,
								CLAZZ_NAME,
								"executeConfigureInstallHandler", message); //$NON-NLS-1$
				result = new Status(IStatus.WARNING, PKG, 0, message, null);
			}
		}

		return result;
	}

	/**
	 * Executes the unconfigure install handler for the specified feature.
	 *
	 * @param aFeature
	 *            the feature that has been installed
	 * @param monitor
	 *            the progress monitor for this long-running model operation.
	 *
	 * @return status of the execution of the install handler
	 */
	public IStatus executeUnconfigureInstallHandler(IFeature aFeature,
			IProgressMonitor monitor) {
		// Same sequence as executeConfigureInstallHandler with the unconfigure callbacks, but
		// without the configured-state check.
		IStatus result = Status.OK_STATUS;
		InstallHandlerProxy proxy = null;

		VersionedIdentifier vid = aFeature.getVersionedIdentifier();
		if (aFeature.getInstallHandlerEntry() != null) {
			try {
				proxy = new InstallHandlerProxy(
						IInstallHandler.HANDLER_ACTION_UNCONFIGURE, aFeature,
						aFeature.getInstallHandlerEntry(), new InstallMonitor(
								monitor));

				_logger
						.logp(
								Level.FINEST,
								CLAZZ_NAME,
								"executeUnconfigureInstallHandler", "Found unconfigure install handler for feature " + vid); //$NON-NLS-1$
			} catch (CoreException ce) {
				String msg2 = NLS.bind(
						Messages.str_install_handler_create_exception,
						new String[] { vid.toString() });
				_logger.logp(Level.WARNING, CLAZZ_NAME,
						"executeUnconfigureInstallHandler", msg2, ce); //$NON-NLS-1$
				return ce.getStatus();
			}

			boolean success = false;
			Throwable primary = null;
			Throwable secondary = null;
			try {
				if (proxy != null) {
					_logger
							.logp(
									Level.FINEST,
									CLAZZ_NAME,
									"executeUnconfigureInstallHandler", "Calling unconfigure initiated on feature " + vid); //$NON-NLS-1$
					proxy.unconfigureInitiated();
				}
				if (proxy != null) {
					_logger
							.logp(
									Level.FINEST,
									CLAZZ_NAME,
									"executeUnconfigureInstallHandler", "Calling complete unconfigure on feature " + vid); //$NON-NLS-1$
					proxy.completeUnconfigure();
				}
				success = true;
			} catch (Throwable aExcp) {
				primary = aExcp;
			}

			try {
				if (proxy != null) {
					_logger
							.logp(
									Level.FINEST,
									CLAZZ_NAME,
									"executeUnconfigureInstallHandler", "Calling unconfigure completed on feature " + vid); //$NON-NLS-1$
				}
				proxy.unconfigureCompleted(success);
			} catch (Throwable aExcp) {
				secondary = aExcp;
			}

			if (primary != null) {
				String msg3 = NLS.bind(Messages.str_install_handler_error,
						new String[] { aFeature.getLabel() });
				result = new Status(IStatus.ERROR, "com.ibm.rcp.provisioning", //$NON-NLS-1$
						0, msg3, primary);
				return result;
			}

			if (secondary != null) {
				String msg4 = NLS.bind(Messages.str_install_handler_error,
						new String[] { aFeature.getLabel() });
				result = new Status(IStatus.ERROR, "com.ibm.rcp.provisioning", //$NON-NLS-1$
						0, msg4, secondary);
				return result;
			}

			if (!success) {
				String message = NLS
						.bind(
								Messages.str_install_handler_execute_unconfigure_error,
								new String[] { aFeature.getVersionedIdentifier().toString() });
				_logger.logp(Level.WARNING, CLAZZ_NAME,
						"executeUnconfigureInstallHandler", message); //$NON-NLS-1$
				result = new Status(IStatus.WARNING, PKG, 0, message, null);
			}
		}

		return result;
	}

	/**
	 * Get the feature reference for the specified feature
	 *
	 * @param aFeature
	 *            the feature
	 * @return the feature reference or null if not found
	 */
	private ISiteFeatureReference getFeatureReference(IFeature aFeature) {
		// Returns the first reference on the feature's site with an equal versioned identifier.
		// References that fail to report their identifier are skipped.
		ISiteFeatureReference featureRef = null;
		ISiteFeatureReference[] refs = aFeature.getSite()
				.getFeatureReferences();
		for (int i = 0; i < refs.length; i++) {
			featureRef = refs[i];

			// look for matching
			try {
				if (!aFeature.getVersionedIdentifier().equals(
						featureRef.getVersionedIdentifier())) {

					continue;
				}
			} catch (CoreException ce) {
				_logger.logp(Level.FINE, CLAZZ_NAME, "getFeatureReference",
						"An exception occurred getting the version identifier",
						ce);
				continue;
			}

			// found the desired feature
			return featureRef;
		}

		_logger
				.logp(
						Level.FINE,
						CLAZZ_NAME,
						"getFeatureReference",
						"Could not locate feature reference for feature " + aFeature.getVersionedIdentifier().toString()); //$NON-NLS-1$
		return null;
	}

	/**
	 * <p>
	 * Performs the search operation for the platform.
	 * </p>
	 *
	 * @param collector
	 *            the UpdateSearchResultCollector to capture search results
	 * @param searchRequest
	 *            the search request
	 * @param monitor
	 *            progress monitor to show search results to the user
	 * @param reqs
	 *            the requested features, null to search for updates
	 *
	 * @exception InvocationTargetException
	 *                a run time exception occurred attempting to search
	 * @exception OperationCanceledException
	 *                operation was canceled by the user
	 */
	public IStatus performEnhancedSearch(
			IUpdateSearchResultCollector collector,
			UpdateSearchRequest searchRequest, IProgressMonitor monitor,
			FeatureReq[] reqs) throws InvocationTargetException,
			OperationCanceledException {
		// Searches in up to six scans, each with a fresh scope, and stops as soon as every
		// requested feature has been accepted. The scans are: policy map, request manifest URLs,
		// the update site list, feature-provided sites, installed features' update sites, and the
		// caller's remaining sites. Cancellation is checked between scans and throws
		// OperationCanceledException.
		IStatus status;
		boolean searchDone = false;

		// Add the passed feature requests to a local list
		ArrayList featureRequests = new ArrayList();
		// A working copy of the requests. Found requests are removed from it, and an empty copy
		// ends the search.
		if (reqs != null) {
			for (int cnt = 0, total = reqs.length; cnt < total; cnt++) {
				featureRequests.add(reqs[cnt]);
			}
		}

		boolean updateSiteListOverridden = false;  // whether the update site list override is set
		boolean useFeatureURL = PreferenceManager.getPreferenceBoolean(
				"useFeatureURL", true);
		boolean useList = PreferenceManager.getPreferenceBoolean("useList",
				false);
		boolean whiteList = PreferenceManager.getPreferenceBoolean("whiteList",
				false);

		// If the system property provUpdateSiteListOverride is set then
		// override any preferences to use the update site list
		String updateSiteListSystemProp = System.getProperty("provUpdateSiteListOverride");
		// The system property provUpdateSiteListOverride replaces the preference list, forces list
		// use, turns off the white list and disables the policy, feature-site, installed-site and
		// remaining-site scans.
		if (updateSiteListSystemProp != null && updateSiteListSystemProp.length() > 0) {
			_logger.logp(Level.FINEST, CLAZZ_NAME, "performEnhancedSearch",
					"The override for the update site list is set");
			useList = true;
			useFeatureURL = true;
			whiteList = false;
			updateSiteListOverridden = true;
		} else {
			updateSiteListSystemProp = null;
		}

		List updateUrlSet = getUpdateUrlSet(updateSiteListSystemProp);

		if (_logger.isLoggable(Level.CONFIG)) {
			String[] messageArgs = new String[4];
			messageArgs[0] = (new Boolean(useFeatureURL)).toString();
			messageArgs[1] = (new Boolean(useList)).toString();
			messageArgs[2] = (new Boolean(whiteList)).toString();
			messageArgs[3] = updateUrlSet.toString();
			_logger
					.logp(
							Level.CONFIG,
							CLAZZ_NAME,
							"performEnhancedSearch",
							"useFeatureURL = {0}, useList = {1}, whiteList = {2}, updateSiteList = {3}",
							messageArgs);
		}

		// A null request gets a default site search with an empty scope.
		if (null == searchRequest) {
			searchRequest = new UpdateSearchRequest(new SiteSearchCategory(
					true), new UpdateSearchScope());
		}

		UpdateSearchScope scope = searchRequest.getScope();

		if (monitor.isCanceled()) {
			monitor.done();
			throw new OperationCanceledException();
		}

		// The policy scan runs only for a plain update check without requests and without the
		// override.
		boolean requestSearchDone = (updateSiteListOverridden || reqs != null );

		if (!requestSearchDone) {
			// First - Use the policy site for global discovery
			searchRequest.setScope(new UpdateSearchScope());

			URL mapLocation = scope.getUpdateMapURL();
			if (mapLocation != null) {

				_logger
						.logp(
								Level.FINEST,
								CLAZZ_NAME,
								"performEnhancedSearch", "SCAN 1 - search using Policy URL: white list is {0}, attempting to us Policy URL {1}", new Object[] { (new Boolean(whiteList)).toString(), mapLocation.toString() }); //$NON-NLS-1$

				// In white list mode the policy URL is only reported, never searched.
				if (whiteList) {
					Object[] args = { mapLocation };
					String message = NLS.bind(Messages.Utils_policy_URL_removed, args);
					_logger.logp(Level.WARNING, CLAZZ_NAME, "performEnhancedSearch", message);
				} else {
					if (badSiteList.contains(removeTrailingSlash(mapLocation.toString()))) {
						_logger.logp(Level.FINEST, CLAZZ_NAME, "performEnhancedSearch",//$NON-NLS-1$
								"Skipping unavailable search site " + mapLocation.toString());
					} else {

						try {
							searchRequest.getScope().setFeatureProvidedSitesEnabled(true);
							searchRequest.getScope().setUpdateMapURL(mapLocation);
							searchRequest.performSearch(collector, monitor);
						} catch (CoreException ce) {
							handleSearchException(reqs, mapLocation, ce);
						}
					}
				}
			}
		}

		if (monitor.isCanceled()) {
			monitor.done();
			throw new OperationCanceledException();
		}

		// Features accepted during the policy scan may already satisfy some requests.
		if (!updateSiteListOverridden && reqs != null) {
			ListIterator iter = featureRequests.listIterator();
			while (iter.hasNext()) {
				FeatureReq request = (FeatureReq) iter.next();
				if (isFeatureFound(request)) {
					iter.remove();
					featureRequests.remove(request);
				}
			}

			// the search is done if all requested features were found
			if (featureRequests.size() <= 0) {
				searchDone = true;
			}
		}

		URL failedSite = null;
		CoreException failedException = null;

		// Search the sites referenced by the requests
		if (!searchDone && reqs != null) {

			_logger
					.logp(Level.FINEST, CLAZZ_NAME, "performEnhancedSearch",
							"SCAN 2 - search using provisioning request manifest URL");

			ListIterator featureRequestIterator = featureRequests.listIterator();
			while (!(monitor.isCanceled()) && featureRequestIterator.hasNext()) {
				searchRequest.setScope(new UpdateSearchScope());
				searchRequest.getScope().setFeatureProvidedSitesEnabled(false);
				FeatureReq request = (FeatureReq) featureRequestIterator.next();
				URL tempURL = request.getUrl();
				if (tempURL != null) {
					searchRequest.getScope().addSearchSite(tempURL.toString(),
							tempURL, null);

					_logger
							.logp(
									Level.FINEST,
									CLAZZ_NAME,
									"performEnhancedSearch",
									"Attempting to search manifest site {0}",
									tempURL.toString()); //$NON-NLS-1$
					// In white list mode, a manifest site that is not in the update site list is
					// skipped with a warning.
					if (whiteList == true
							&& !updateUrlSet.contains(removeTrailingSlash(tempURL
									.toString()))) {
						// the site is not approved, skip it
						Object[] msgArgs = { tempURL.toString() };
						String message = NLS
								.bind(
										Messages.UpdateChecker_update_site_not_approved,
										msgArgs);
						_logger.logp(Level.WARNING, CLAZZ_NAME,
								"performEnhancedSearch", message); //$NON-NLS-1$
						continue;
					}

					if (badSiteList.contains(removeTrailingSlash(tempURL
							.toString()))) {
						_logger.logp(Level.FINEST, CLAZZ_NAME,
								"performEnhancedSearch", //$NON-NLS-1$
								"Skipping unavailable search site "
										+ tempURL.toString());
						continue;
					}

					try {
						searchRequest.performSearch(collector, monitor);
						if (isFeatureFound(request) && featureRequests.contains(request)) {
							featureRequestIterator.remove();
							featureRequests.remove(request);
						}

					} catch (CoreException ce) {
						// In installer mode with the override, a manifest site failure is held
						// back. It is reported only if the update site list search fails too.
						if (updateSiteListOverridden && AccessUtils.isInstallerMode()) {
							// remember the failure, it is reported when the
							// update site list search fails too
							failedException = ce;
							failedSite = tempURL;
							String msg = NLS.bind(
									Messages.UpdateChecker_warn_site_access,
									new Object[] { tempURL,
											request.getVersionedIdentifier()
													.toString(),
											ce.getStatus() != null ? new Integer(
													ce.getStatus().getCode())
													: new Integer(IStatus.OK) });
							_logger.logp(Level.WARNING, CLAZZ_NAME,
									"performEnhancedSearch", msg, ce); //$NON-NLS-1$
							continue;
						}
						handleSearchException(reqs, tempURL, ce);
					}
				}
			}
		}

		if (monitor.isCanceled()) {
			monitor.done();
			throw new OperationCanceledException();
		}

		if (!searchDone && reqs != null && featureRequests.size() <= 0) {
			searchDone = true;
		}

		// Search the sites of the update site list
		if (!searchDone && (whiteList || useList)) {
			_logger
					.logp(
							Level.FINEST,
							CLAZZ_NAME,
							"performEnhancedSearch", "SCAN 3 - search using updateSiteList sites: white list is {0}, useList is {1}", new Object[] { (new Boolean(whiteList)).toString(), (new Boolean(useList)).toString() }); //$NON-NLS-1$

			// The caller's original search sites, used to limit the list scan when there are no
			// requests.
			IUpdateSearchSite[] searchSites = scope.getSearchSites();
			Object currentUpdateSite;
			ListIterator updateSiteListIterator = updateUrlSet
					.listIterator();
			while (!searchDone && !(monitor.isCanceled())
					&& updateSiteListIterator.hasNext()) {

				searchRequest.setScope(new UpdateSearchScope());
				searchRequest.getScope().setFeatureProvidedSitesEnabled(false);

				currentUpdateSite = updateSiteListIterator.next();

				try {
					URL tempURL = new URL(currentUpdateSite.toString());
					if (null != tempURL && !tempURL.equals("")) { //$NON-NLS-1$
						// Without requests, only list entries that equal one of the caller's
						// sites, without its trailing slash, are searched.
						if (reqs == null) {
							// only search the sites that are part of the
							// search request
							boolean searchSiteFound = false;
							for (int i = 0; i < searchSites.length && !searchSiteFound; i++) {
								if (tempURL.toString().equals(
										removeTrailingSlash(searchSites[i]
												.getURL().toString()))) {
									searchRequest.getScope()
											.addSearchSite(
													tempURL.toString(),
													tempURL,
													null);
									searchSiteFound = true;
									_logger
											.logp(
													Level.FINEST,
													CLAZZ_NAME,
													"performEnhancedSearch", "Searching Selected Search Site {0}", tempURL.toString() ); //$NON-NLS-1$
								}
							}
							if (!searchSiteFound) {
								continue;
							}
						} else {
							searchRequest.getScope().addSearchSite(
									tempURL.toString(), tempURL, null);
							_logger
									.logp(
											Level.FINEST,
											CLAZZ_NAME,
											"performEnhancedSearch",
											"Searching Site {0}", tempURL.toString()); //$NON-NLS-1$
						}

						if (badSiteList.contains(removeTrailingSlash(tempURL
								.toString()))) {
							_logger
									.logp(
											Level.FINEST,
											CLAZZ_NAME,
											"performEnhancedSearch", "Skipping unavailable search site " + tempURL.toString()); //$NON-NLS-1$
							continue;
						}
						try {
							searchRequest.performSearch(collector, monitor);
						} catch (CoreException ce) {
							// The earlier manifest failure, when there was one, is reported in
							// place of this one.
							if (updateSiteListOverridden && AccessUtils.isInstallerMode()) {
								CoreException cceToLog = failedException != null ? failedException
										: ce;
								handleSearchException(reqs, failedSite,
										cceToLog);
							} else {
								handleSearchException(reqs, tempURL, ce);
							}
						}

						if (reqs != null) {
							ListIterator iter = featureRequests
									.listIterator();
							while (iter.hasNext()) {
								FeatureReq request = (FeatureReq) iter.next();
								if (isFeatureFound(request)) {
									iter.remove();
									featureRequests.remove(request);
								}
							}
							if (featureRequests.size() <= 0) {
								searchDone = true;
							}
						}
					}
				} catch (MalformedURLException mfe) {
					_logger.logp(Level.FINEST, CLAZZ_NAME,
							"performEnhancedSearch", "Malformed URL specified for search"); //$NON-NLS-1$
				}
			}
		}

		if (monitor.isCanceled()) {
			monitor.done();
			throw new OperationCanceledException();
		}

		// Search the feature provided sites
		if (!searchDone && !updateSiteListOverridden && useFeatureURL && !whiteList) {
			_logger
					.logp(
							Level.FINEST,
							CLAZZ_NAME,
							"performEnhancedSearch", "SCAN 4 - search feature URL sites for updates");

			// A fresh scope with no sites added explicitly.
			searchRequest.setScope(new UpdateSearchScope());
			try {
				searchRequest.performSearch(collector, monitor);
			} catch (CoreException ce) {
				if (null != reqs) {
					handleSearchException(reqs, reqs[0].getUrl(), ce);
				} else {
					String message = NLS.bind(
							Messages.UpdateChecker_search_failure, new Object[] {
									"", //$NON-NLS-1$
									"" //$NON-NLS-1$
									});
					_logger.logp(Level.WARNING, CLAZZ_NAME,
							"performEnhancedSearch", message, ce); //$NON-NLS-1$
					addException(ce);
				}
			}
		}

		if (monitor.isCanceled()) {
			monitor.done();
			throw new OperationCanceledException();
		}

		if (!searchDone && !updateSiteListOverridden && (null != reqs)) {
			ListIterator iter = featureRequests.listIterator();
			while (iter.hasNext()) {
				FeatureReq request = (FeatureReq) iter.next();
				if (isFeatureFound(request)) {
					iter.remove();
					featureRequests.remove(request);
				}
			}

			if (featureRequests.size() <= 0) {
				searchDone = true;
			}
		}

		// Search the update sites of the installed features
		if (!searchDone && !updateSiteListOverridden && (null != reqs)
				&& (useFeatureURL) && !whiteList) {

			_logger
					.logp(Level.FINEST, CLAZZ_NAME, "performEnhancedSearch",
							"SCAN 5 - search installed feature URL sites");

			ListIterator i = featureRequests.listIterator();
			while (!(monitor.isCanceled()) && i.hasNext()) {
				searchRequest.setScope(new UpdateSearchScope());
				searchRequest.getScope().setFeatureProvidedSitesEnabled(false);
				FeatureReq request = (FeatureReq) i.next();
				// Installed features with the request's identifier are searched in the order that
				// orderInstalledFeatureList gives. The first site that yields the feature ends
				// this request.
				IFeature installedFeatures[] = UpdateUtils
						.getInstalledFeatures(request
								.getVersionedIdentifier(), false);

				ArrayList features = new ArrayList(Arrays
						.asList(installedFeatures));
				if (null != features && !features.isEmpty()) {

					List orderedFeatureList = ProvisioningUtils
							.orderInstalledFeatureList(features);

					ListIterator listIterator = orderedFeatureList
							.listIterator();
					while (!(monitor.isCanceled()) && listIterator.hasNext()) {
						IFeature tempFeature = (IFeature) listIterator.next();
						IURLEntry updateSiteURLEntry = tempFeature
								.getUpdateSiteEntry();
						if (null != updateSiteURLEntry
								&& null != updateSiteURLEntry.getURL()
								&& !updateSiteURLEntry.getURL().toString()
										.equals("")) { //$NON-NLS-1$

							searchRequest
									.getScope()
									.addSearchSite(
											(null == updateSiteURLEntry
													.getAnnotation()) ? updateSiteURLEntry
													.getURL().toString()
													: updateSiteURLEntry
															.getAnnotation(),
											updateSiteURLEntry.getURL(), null);
							// With useList, sites already in the update site list were searched in
							// the list scan and are skipped here.
							if (useList
									&& updateUrlSet
											.contains(removeTrailingSlash(updateSiteURLEntry
													.getURL().toString()))) {
								_logger
										.logp(
												Level.FINEST,
												CLAZZ_NAME,
												"performEnhancedSearch", "Skipping already searched site " + updateSiteURLEntry.getURL().toString()); //$NON-NLS-1$
								continue;
							}

							if (badSiteList.contains(removeTrailingSlash(updateSiteURLEntry
									.getURL().toString()))) {

								_logger
										.logp(
												Level.FINEST,
												CLAZZ_NAME,
												"performEnhancedSearch", //$NON-NLS-1$
												"Skipping unavailable search site " + updateSiteURLEntry.getURL().toString()); //$NON-NLS-1$
								continue;
							}
							try {
								_logger
										.logp(
												Level.FINEST,
												CLAZZ_NAME,
												"performEnhancedSearch", "Attempting to search feature URL site {0}", updateSiteURLEntry.getURL().toString()); //$NON-NLS-1$
								searchRequest.performSearch(
										collector, monitor);

								if (isFeatureFound(request) && featureRequests.contains(request)) {
									i.remove();
									featureRequests.remove(request);
									break;
								}
							} catch (CoreException ce) {
								handleSearchException(reqs,
										updateSiteURLEntry.getURL(), ce);
							}
						}
					}
				} else {
					_logger
							.logp(
									Level.FINEST,
									CLAZZ_NAME,
									"performEnhancedSearch", "No installed features matching {0} were found", request.getVersionedIdentifier() ); //$NON-NLS-1$
				}
			}
		}

		if (monitor.isCanceled()) {
			monitor.done();
			throw new OperationCanceledException();
		}

		if (!searchDone && reqs != null && featureRequests.size() <= 0) {
			searchDone = true;
		}

		// Search the sites of the search request not in the update site list
		if (!searchDone && !updateSiteListOverridden && !whiteList && (null == reqs)) {

			_logger
					.logp(
							Level.FINEST,
							CLAZZ_NAME,
							"performEnhancedSearch", "SCAN 6 - search using search request sites not listed in the updateSiteList"); //$NON-NLS-1$

			// Without requests, the caller's own sites that are not in the update site list are
			// searched individually.
			IUpdateSearchSite[] searchSites = scope.getSearchSites();
			for (int i = 0; !(monitor.isCanceled())
					&& i < searchSites.length; i++) {
				if (!searchDone
						&& !updateUrlSet
								.contains(removeTrailingSlash(searchSites[i]
										.getURL().toString()))) {

					_logger
							.logp(
									Level.FINEST,
									CLAZZ_NAME,
									"performEnhancedSearch", //$NON-NLS-1$
									"Searching Site {0} at {1}",
									new Object[] { searchSites[i].getLabel(),
											searchSites[i].getURL().toString() }); //$NON-NLS-1$

					searchRequest.setScope(new UpdateSearchScope());
					searchRequest.getScope().setFeatureProvidedSitesEnabled(
							false);
					searchRequest.getScope().addSearchSite(
							searchSites[i].getLabel(),
							searchSites[i].getURL(),
							searchSites[i].getCategoriesToSkip());

					if (badSiteList.contains(removeTrailingSlash(searchSites[i]
							.getURL().toString()))) {

						_logger
								.logp(
										Level.FINEST,
										CLAZZ_NAME,
										"performEnhancedSearch",
										"Skipping unavailable search site " + searchSites[i].toString()); //$NON-NLS-1$
						continue;
					}

					try {
						searchRequest.performSearch(collector, monitor);
					} catch (CoreException ce) {
						handleSearchException(reqs, searchSites[i].getURL(), ce);
					}

					if (reqs != null) {
						ListIterator iter = featureRequests.listIterator();
						while (iter.hasNext()) {
							FeatureReq request = (FeatureReq) iter.next();
							if (isFeatureFound(request)) {
								iter.remove();
								featureRequests.remove(request);
							}
						}

						if (featureRequests.size() <= 0) {
							searchDone = true;
						}
					}
				}
			}
		}

		if (monitor.isCanceled()) {
			monitor.done();
			throw new OperationCanceledException();
		}

		// The caller's original scope is put back so the request object is unchanged after the
		// search.
		status = new Status(IStatus.OK, "provisioning", IStatus.OK, "", null); //$NON-NLS-1$
		searchRequest.setScope(scope);
		return status;
	}

	/*
	 * Displays the license panel by scheduling a license job and waiting for
	 * its result.
	 *
	 * @return The IStatus result of a license operation.
	 */
	private IStatus displayLicensePrompt() {
		// The job's run method only returns OK. The dialog result is read from the job's result
		// property, which starts as OK_STATUS.
		ProvisioningLicenseJob lj = new ProvisioningLicenseJob() {

			protected IStatus run(IProgressMonitor monitor) {
				return Status.OK_STATUS;
			}
		};

		IInstallFeatureOperation[] licenseOperations = new IInstallFeatureOperation[licensePanelOperations
				.size()];
		licensePanelOperations.toArray(licenseOperations);

		lj.setProperty(Constants.PROP_PROVISIONING_LICENSE_OPERATIONS,
				licenseOperations);
		lj.setProperty(Constants.PROP_PROVISIONING_RESULT, Status.OK_STATUS);
		lj.setUser(false);
		lj.setPriority(Job.INTERACTIVE);
		// join blocks the calling thread until the job finishes; an interrupt is treated as a
		// cancellation by the user.
		lj.schedule();

		try {
			lj.join();
		} catch (InterruptedException e) {

			return Status.CANCEL_STATUS;
		}

		return lj.getLicenseDialogResult();
	}

	// Job for the license step, identified by the "License Operation" family and carrying its
	// operations and result as job properties.
	abstract class ProvisioningLicenseJob extends Job {

		public ProvisioningLicenseJob() {
			super(Messages.job_license_operation);
		}

		public boolean belongsTo(Object family) {
			if (family.equals("License Operation")) { //$NON-NLS-1$
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Get the license dialog result status
		 * @return IStatus license dialog result status.
		 */
		public IStatus getLicenseDialogResult() {
			return (IStatus) getProperty(Constants.PROP_PROVISIONING_RESULT);
		}
	}

	/**
	 * <p>
	 * Processes install operations with retry support.
	 * </p>
	 *
	 * @param operation
	 *            the operation to process
	 * @param monitor
	 *            the monitor to use during processing
	 */
	private void doInstallOperation2(IOperation operation, InstallMonitor monitor) {
		// Installs through ProvisioningUtils.installFeature on the operation's target site, with
		// up to three attempts and three seconds between failed attempts. Unlike
		// doInstallOperation, no listener runs, so afterExecute is not called, and an aborted
		// install does not cancel the monitor.
		try {

			boolean isPatch = false;
			if (operation instanceof IFeatureOperation) {
				isPatch = ((IFeatureOperation) operation).getFeature().isPatch();
			}

			IFeature installedFeature = getFeatureFromOperation(operation);
			IInstallFeatureOperation op = (IInstallFeatureOperation) operation;
			IConfiguredSite targetSite = op.getTargetSite();

			int maxRetries = 3;
			long sleepTime = 3000;

			int i = 0;
			// For example, failures on attempts 0 and 1 each wait 3000 ms, and a failure on
			// attempt 2 is rethrown as an InvocationTargetException.
			while (i < maxRetries) {
				try {
					ProvisioningUtils.installFeature(installedFeature, targetSite, monitor);
					break;
				} catch (Exception e) {
					// the last attempt failed, throw the exception again
					if (i == maxRetries - 1 && e instanceof InvocationTargetException) {
						throw (InvocationTargetException) e;
					} else if (i == maxRetries - 1) {
						throw new InvocationTargetException(e);
					} else {
						// sleep for a while and try again
						String name = ((IFeatureOperation)operation).getFeature().getVersionedIdentifier().toString();
						_logger.logp(Level.FINEST, CLAZZ_NAME, "doInstallOperation2",
								"Attempt: " + i + " to install feature: " + name);
						i++;
						Thread.sleep(sleepTime);
					}
				} catch (Throwable t) {
					if (i == maxRetries - 1) {
						throw new InvocationTargetException(new Exception(t));
					}
					i++;
				}
			}
			++successfullInstallOperation;
			installingFeaturePatches |= isPatch;

		} catch (InvocationTargetException e1) {
			boolean proceed = false;
			String featureId = Messages.UpdateChecker_warn_feature_failed_to_install_noname;
			if (operation instanceof IFeatureOperation) {
				featureId = ((IFeatureOperation) operation).getFeature()
						.getVersionedIdentifier().toString();
			}

			if ((operation instanceof IInstallFeatureOperation)
					|| (operation instanceof IBatchOperation && installedCountForBundleOperation > 0)) {
				reportFailedFeature(operation);
			}

			Throwable t = e1.getCause();
			if (t != null && t instanceof CoreException) {
				CoreException ce = (CoreException) t;
				try {
					if (t instanceof FeatureDownloadException) {
						FeatureDownloadException fde = (FeatureDownloadException) t;
						addException(fde);
						proceed = true;
						String message = NLS.bind(Messages.UpdateChecker_warn_feature_download, featureId);
						_logger.logp(Level.WARNING, CLAZZ_NAME,
								"doInstallOperation2", message, t); //$NON-NLS-1$
					} else if (t instanceof InstallAbortedException) {
						String message = NLS
								.bind(Messages.UpdateChecker_info_canceled_install, featureId);
						addException(new InstallAbortedException(message, null));
						proceed = true;
						if (_logger.isLoggable(Level.INFO)) {
							_logger.logp(Level.INFO, CLAZZ_NAME, "doInstallOperation2",
									message, t); //$NON-NLS-1$
						}
					} else {
						Throwable rootCause = getRootException(ce);
						addException(ce);

						if (rootCause instanceof NoRouteToHostException
								|| rootCause instanceof ConnectException) {
							proceed = true;
							String message = NLS.bind(Messages.UpdateChecker_warn_lost_conn_to_update_site, featureId);
							_logger.logp(Level.WARNING, CLAZZ_NAME, "doInstallOperation2",
									message, rootCause); //$NON-NLS-1$
							setHasNetworkError(true);
						} else if (rootCause instanceof FileNotFoundException) {
							proceed = true;
							String message = NLS.bind(Messages.UpdateChecker_warn_file_not_found, featureId);
							_logger.logp(Level.WARNING, CLAZZ_NAME, "doInstallOperation2",
									message, rootCause); //$NON-NLS-1$
						}
					}
				} catch (java.lang.Error aErr) {
					proceed = true;
					String message = NLS.bind(Messages.UpdateChecker_warn_general_error, featureId);
					_logger.logp(Level.WARNING, CLAZZ_NAME, "doInstallOperation2",
							message, aErr); //$NON-NLS-1$
					addException(new Exception(aErr));
				}

				if (!proceed) {
					String message = NLS.bind(Messages.UpdateChecker_warn_general_error, featureId);
					_logger.logp(Level.WARNING, CLAZZ_NAME, "doInstallOperation2", message, ce); //$NON-NLS-1$
				}
				if (_logger.isLoggable(Level.WARNING)) {
					IStatus[] children = ce.getStatus().getChildren();
					if (children.length > 0) {
						for (int i = 0; i < children.length; i++) {
							_logger.logp(Level.WARNING, CLAZZ_NAME, "doInstallOperation2",
									children[i].getMessage()); //$NON-NLS-1$
						}
					}
				}

			} else if ((t != null) & (t instanceof NullPointerException)) {
				// a null pointer without a message is reported as a disk space
				// error
				if (t.getMessage() == null) {
					addException(new Exception(
							Messages.UpdateChecker_str_diskspace_error,
							t));
				} else {
					addException((NullPointerException) t);
				}
				String message = NLS.bind(
						Messages.UpdateChecker_warn_diskspace, featureId);
				_logger.logp(Level.WARNING, CLAZZ_NAME, "doInstallOperation2",
						message, t); //$NON-NLS-1$
			} else if ((t != null) & (t instanceof Exception)) {
				Exception e = (Exception) t;
				if (e.getMessage() == null) {
					e = new Exception(
							Messages.UpdateChecker_str_updatechecker_wizard_access_error);
					e.initCause(t);
				}
				String message = NLS.bind(Messages.UpdateChecker_warn_general_error, featureId);
				_logger.logp(Level.WARNING, CLAZZ_NAME, "doInstallOperation2",
						message, e); //$NON-NLS-1$
				addException(e);
			}
		} catch (Exception e2) {
			// unexpected failure, log it and keep going
			String featureId = Messages.UpdateChecker_warn_feature_failed_to_install_noname;
			if (operation instanceof IFeatureOperation) {
				featureId = ((IFeatureOperation) operation).getFeature()
						.getVersionedIdentifier().toString();
			}
			reportFailedFeature(operation);
			addException(e2);

			String message = NLS.bind(
					Messages.UpdateChecker_warn_general_error, featureId);
			_logger.logp(Level.WARNING, CLAZZ_NAME, "doInstallOperation2",
					message, e2); //$NON-NLS-1$
		}
		// As in doInstallOperation, the decision uses the run-wide counters rather than this
		// operation's outcome.
		if (successfullInstallOperation > 0 || installedCountForBundleOperation > 0) {
			procesedFeatures.addAll(getProcessedFeaturesFromOperation(operation));
		}
	}

	/**
	 * Verifies signatures of features before they are processed
	 */
	private void verifySignatures() {
		// Runs only in installer mode and only with a verification listener service. Each feature
		// is checked in turn, and any failure is recorded without stopping the others.
		_logger.entering(CLAZZ_NAME, "verifySignatures"); //$NON-NLS-1$

		if (!AccessUtils.isInstallerMode()) {
			_logger.logp(Level.FINEST, CLAZZ_NAME, "verifySignatures", //$NON-NLS-1$
					"Not run by an installer, install operations will verify signatures."); //$NON-NLS-1$
			_logger.exiting(CLAZZ_NAME, "verifySignatures"); //$NON-NLS-1$
			return;
		}

		InstallMonitor monitor = new InstallMonitor(
				new NullProgressMonitor());
		IInstallFeatureOperation[] ops = getOperations();

		IVerificationListener verifier = RequirementsPlugin.getDefault()
				.getVerificationListenerService();
		if (null == verifier) {

			_logger.logp(Level.FINE, CLAZZ_NAME, "verifySignatures", //$NON-NLS-1$
					"No signature verification listener service available."); //$NON-NLS-1$
			_logger.exiting(CLAZZ_NAME, "verifySignatures"); //$NON-NLS-1$
			return;
		}

		// Log list of operations
		if (_logger.isLoggable(Level.CONFIG)) {
			StringBuffer buf = new StringBuffer(500);
			buf.append("Verifying signatures on features:\n"); //$NON-NLS-1$
			for (int i = 0; i < ops.length; i++) {
				buf
						.append('\t')
						.append('[')
						.append(i)
						.append("] ") //$NON-NLS-1$
						.append(
								ops[i].getFeature().getVersionedIdentifier())
						.append("\n"); //$NON-NLS-1$
			}
			_logger.logp(Level.CONFIG, CLAZZ_NAME, "verifySignatures", buf //$NON-NLS-1$
					.toString());
		}
		// Verify signature of each feature on the current thread
		for (int j = 0; j < ops.length; j++) {
			Runnable vt = new VerifySignatureThread(ops[j].getFeature(), monitor, verifier, ops.length);
			vt.run();
		}

		_logger.exiting(CLAZZ_NAME, "verifySignatures"); //$NON-NLS-1$

	}

	// Verifies the signatures of one feature: its feature archive first, then each plug-in
	// archive. Failures are logged and added to the enclosing checker's exception list.
	public class VerifySignatureThread implements Runnable {

	    private IFeature feature = null;
	    private InstallMonitor installMonitor = null;
	    private IVerificationListener verificationListener = null;
	    private int totalFeatures = 0;

	    private final String _method = "VerifySignatureThread"; //$NON-NLS-1$


	    public VerifySignatureThread(IFeature aFeature,
	            InstallMonitor aInstallMonitor,
	            IVerificationListener aVerificationListener,
	            int aTotalFeatures) {
	        feature = aFeature;
	        installMonitor = aInstallMonitor;
	        verificationListener = aVerificationListener;
	        totalFeatures = aTotalFeatures;

	    }

	    public void run() {
	        try {
	            String message = NLS.bind(
	                    org.eclipse.update.internal.core.Messages.JarVerifier_Verify,
	                    new String[] {feature.getVersionedIdentifier().toString()});

	            // A progress index of -1 is passed with the total feature count.
	            StatusLogger.logInstallStatus("null", -1, totalFeatures, 0, 0, 0, message); //$NON-NLS-1$

	            IFeatureContentProvider contentProvider = feature
	                    .getFeatureContentProvider();
	            IVerifier verifier = contentProvider.getVerifier();
	            ContentReference[] refs = null;

	            // verify feature.jar
	            refs = contentProvider
	                    .getFeatureEntryArchiveReferences(installMonitor);
	            // The final argument is true for the feature archive and false for the plug-in
	            // archives below.
	            ProvisioningUtils.verifyReferences(feature, verifier, refs, installMonitor,
	                    verificationListener,true);

	            // verify pluginEntries
	            IPluginEntry[] plugins = null;
	            plugins = feature.getPluginEntries();
	            for (int j = 0; j < plugins.length; j++) {
	                refs = contentProvider
	                        .getPluginEntryArchiveReferences(
	                                plugins[j],
	                                installMonitor);
	                ProvisioningUtils.verifyReferences(feature, verifier, refs,
	                        installMonitor, verificationListener, false);
	            }
	        } catch (Exception ex) {
	           String message = NLS.bind(Messages.UpdateChecker_warn_general_error,
	                           feature.getVersionedIdentifier().toString() );
	           _logger.logp(Level.WARNING, CLAZZ_NAME, _method
	                   , message, ex); //$NON-NLS-1$
	           addException(ex);
	       }

	    }

	}
}
