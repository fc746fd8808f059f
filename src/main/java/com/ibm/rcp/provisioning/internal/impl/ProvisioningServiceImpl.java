package com.ibm.rcp.provisioning.internal.impl;

import com.ibm.rcp.provisioning.ApplicationRequest;
import com.ibm.rcp.provisioning.ProvisioningRequest;
import com.ibm.rcp.provisioning.ProvisioningService;
import com.ibm.rcp.provisioning.internal.core.MatchRule;
import com.ibm.rcp.provisioning.internal.core.PreferenceManager;
import com.ibm.rcp.provisioning.internal.core.ProvisioningUtils;
import com.ibm.rcp.provisioning.internal.messages.Messages;
import com.ibm.rcp.provisioning.internal.requirements.FeatureReq;
import com.ibm.rcp.provisioning.internal.requirements.Provisioning;
import com.ibm.rcp.provisioning.internal.requirements.UpdateChecker;
import com.ibm.rcp.provisioning.internal.utils.StatusLogger;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.PluginVersionIdentifier;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.configurator.ConfiguratorUtils;
import org.eclipse.update.configurator.IPlatformConfiguration;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.IImport;
import org.eclipse.update.core.IIncludedFeatureReference;
import org.eclipse.update.core.SiteManager;
import org.eclipse.update.core.VersionedIdentifier;
import org.eclipse.update.internal.operations.UpdateUtils;
import org.eclipse.update.operations.IOperation;
import org.eclipse.update.operations.OperationsManager;
import org.eclipse.update.search.IUpdateSearchResultCollector;
import org.eclipse.update.search.UpdateSearchRequest;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * <p>
 * The non-API implementation of the
 * {@link com.ibm.rcp.provisioning.ProvisioningService} interface.
 * </p>
 * 
 * @see com.ibm.rcp.provisioning.ProvisioningService
 */
public class ProvisioningServiceImpl implements ProvisioningService {
	private static final String CLAZZ_NAME = ProvisioningServiceImpl.class
			.getName();

	public static final String PKG = ProvisioningServiceImpl.class
			.getPackage().getName();

	private static Logger _logger = Logger
			.getLogger("com.ibm.rcp.provisioning"); //$NON-NLS-1$

	private static final String UID_NOT_SUPPLIED = "UNKNOWN"; //$NON-NLS-1$

	private static Object syncObject = new Object();

	private static ArrayList apps = new ArrayList();

	private static boolean platformUpdatesPerformed = false;

	/**
	 * Forwards every progress call to both monitors, so the caller's monitor and the job's own
	 * monitor show the same progress and either one can cancel.
	 */
	class ProgressMonitorWrapper implements IProgressMonitor {
		private IProgressMonitor primary;

		private IProgressMonitor secondary;

		ProgressMonitorWrapper(IProgressMonitor primary,
				IProgressMonitor secondary) {
			this.primary = primary;
			this.secondary = secondary;
		}

		public void beginTask(String name, int totalWork) {
			primary.beginTask(name, totalWork);
			secondary.beginTask(name, totalWork);
		}

		public void done() {
			primary.done();
			secondary.done();
		}

		public void internalWorked(double work) {
			primary.internalWorked(work);
			secondary.internalWorked(work);
		}

		/**
		 * Cancellation from either monitor counts, so a user cancelling the job in the progress
		 * view stops work even though the caller never cancelled.
		 */
		public boolean isCanceled() {
			if (primary.isCanceled() || secondary.isCanceled())
				return true;
			else
				return false;
		}

		public void setCanceled(boolean value) {
			primary.setCanceled(value);
			secondary.setCanceled(value);
		}

		public void setTaskName(String name) {
			primary.setTaskName(name);
			secondary.setTaskName(name);
		}

		public void subTask(String name) {
			primary.subTask(name);
			secondary.subTask(name);
		}

		public void worked(int work) {
			primary.worked(work);
			secondary.worked(work);
		}
	}

	/**
	 * Base for the jobs that run provisioning work. The job stores its result separately from the
	 * status it returns, so the caller can read the real outcome after join().
	 */
	abstract class ProvisioningJob extends Job {
		private IStatus provisioningResult;

		public ProvisioningJob() {
			super(Messages.job_provisioning_operation);
		}

		/**
		 * Jobs in this family can be found or joined together by the family name "Provisioning
		 * Operation".
		 */
		public boolean belongsTo(Object family) {
			if (family.equals("Provisioning Operation")) //$NON-NLS-1$
				return true;
			else
				return false;
		}

		public IStatus getProvisioningResult() {
			return provisioningResult;
		}

		public void setProvisioningResult(IStatus status) {
			this.provisioningResult = status;
		}
	}

	/**
	 * The implementation of the API method
	 * {@link ProvisioningService#processDeferredActions(IProgressMonitor)}.
	 * This method ensures the monitor is not null and returns an error status
	 * if it is.
	 * 
	 * @param monitor
	 *            An instance of a class that implements
	 *            {@link IProgressMonitor}. It must be a non-null object.
	 * @return The status produced by processing the deferred actions. When its
	 *         code is -1 the user is prompted to restart.
	 */
	public IStatus processDeferredActions(IProgressMonitor monitor) {
		if (monitor == null) {
			return new Status(IStatus.ERROR,
					"com.ibm.rcp.provisioning", 0, //$NON-NLS-1$
					Messages.ProvisioningServiceImpl_missing_monitor, null);
		}

		IStatus status = Status.OK_STATUS;
		ProvisioningJob job = new ProvisioningJob() {
			protected IStatus run(IProgressMonitor ipm) {
				IStatus result = Status.OK_STATUS;
				IProgressMonitor deferredMonitor = new NullProgressMonitor();
				try {
					deferredMonitor = new ProgressMonitorWrapper(monitor,
							new DeferredProgressMonitor(ipm));
					// Holds syncObject so that deferred actions never run alongside another
					// provisioning operation in this class.
					synchronized (syncObject) {
						result = new Provisioning()
								.processDeferredActions(deferredMonitor);
					}
					// The unchanged result is stored for the caller before any rewrite below,
					// because the status the job returns is only what the job framework reports.
					setProvisioningResult(result);
					// A code of -1 means a restart is needed. The job returns it as OK with an
					// empty message, so the framework does not report it as a failure; the caller
					// still reads the original result and prompts for a restart.
					if (result.getCode() == ISTATUS_CODE_RESTART_REQUIRED)
						result = new Status(IStatus.OK,
								"com.ibm.rcp.provisioning", //$NON-NLS-1$
								ISTATUS_CODE_RESTART_REQUIRED, "", null); //$NON-NLS-1$
				} finally {
					// Runs in finally so both monitors are always closed, even when processing
					// throws.
					deferredMonitor.done();
				}
				return result;
			}
		};

		// The "showProgressDialog" preference, default true, decides whether the job is a user job
		// that shows a progress dialog.
		boolean useProgressMonitor = PreferenceManager.getPreferenceBoolean(
				"showProgressDialog", true); //$NON-NLS-1$
		job.setUser(useProgressMonitor);
		job.setPriority(Job.INTERACTIVE);
		job.schedule();
		try {
			// Blocks until the job ends, which makes the call synchronous to the caller. An
			// interrupt while waiting gives CANCEL_STATUS and no restart prompt.
			job.join();
		} catch (InterruptedException e) {
			return Status.CANCEL_STATUS;
		}

		status = job.getProvisioningResult();
		// A job that ended by an exception stored no result; the job's own result tells of it.
		if (status == null)
			status = job.getResult();
		// A code of -1 means a restart is needed; the prompt is given a wait of 5 seconds and 0
		// prompts.
		if (status.getCode() == ISTATUS_CODE_RESTART_REQUIRED)
			restartPrompt(5, 0, null,
					null);
		return status;
	}

	/**
	 * Processes a list of {@link ProvisioningRequest} objects and provides the
	 * monitor for progress and cancellation. When the action is complete an
	 * {@link IStatus} object is returned that provides the results.
	 * 
	 * @param request
	 *            An object array of {@link ProvisioningRequest} objects. The
	 *            request parameter must be a non-null object and can be empty
	 *            array.
	 * 
	 * @param monitor
	 *            An instance of a class that implements the
	 *            {@link IProgressMonitor} interface. It must be a non-null
	 *            object.
	 * 
	 * @return A status whose severity indicates the overall results of the
	 *         operations. The status for each request can be accessed with
	 *         {@link IStatus#getChildren IStatus.getChildren()}.
	 */
	public IStatus process(ProvisioningRequest[] request, IProgressMonitor monitor) {
		return process(request, monitor, false);
	}

	/**
	 * Processes a list of {@link ProvisioningRequest} objects and provides the
	 * monitor for progress and cancellation. When the action is complete an
	 * {@link IStatus} object is returned that provides the results.
	 * 
	 * @param request
	 *            An object array of {@link ProvisioningRequest} objects. The
	 *            request parameter must be a non-null object and can be empty
	 *            array.
	 * 
	 * @param monitor
	 *            An instance of a class that implements the
	 *            {@link IProgressMonitor} interface. It must be a non-null
	 *            object.
	 * 
	 * @param showLicense
	 *            A Boolean value. If true, then the product license will be
	 *            shown, otherwise no license will be shown.
	 * 
	 * @return A status whose severity indicates the overall results of the
	 *         operations. The status for each request can be accessed with
	 *         {@link IStatus#getChildren IStatus.getChildren()}.
	 */
	public IStatus process(final ProvisioningRequest[] request,
			final IProgressMonitor monitor, final boolean showLicense) {
		if (request == null) {
			return new Status(IStatus.ERROR,
					"com.ibm.rcp.provisioning", 0, //$NON-NLS-1$
					Messages.ProvisioningServiceImpl_missing_request, null);
		}
		if (monitor == null) {
			return new Status(IStatus.ERROR,
					"com.ibm.rcp.provisioning", //$NON-NLS-1$
					0,
					Messages.ProvisioningServiceImpl_missing_monitor, null);
		}
		// The validator returns null when the requests are acceptable and a status describing the
		// problem otherwise.
		IStatus status = ProvisioningRequestValidator.validate(request);
		if (status != null)
			return status;

		IStatus result = Status.OK_STATUS;
		// A NullProgressMonitor cannot show progress, so the work runs in a job that gets a
		// visible monitor. Any other monitor is used directly on the calling thread.
		if (monitor instanceof NullProgressMonitor) {
			ProvisioningJob job = new ProvisioningJob() {
				protected IStatus run(IProgressMonitor ipm) {
					IStatus result = Status.OK_STATUS;
					IProgressMonitor nestedMonitor = new NullProgressMonitor();
					try {
						nestedMonitor = new ProgressMonitorWrapper(monitor, ipm);
						synchronized (syncObject) {
							try {
								// Requests passed without an owner are recorded under
								// "Admin.added.requests" at version "1.0.0". processInternal skips
								// the owner check for this uid.
								result = processInternal(request,
										"Admin.added.requests", "1.0.0", "None", showLicense, nestedMonitor); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							} catch (Throwable th) {
								_logger
										.logp(
												Level.SEVERE,
												CLAZZ_NAME,
												"process", Messages.provisioning_request_unexpected_failure, th); //$NON-NLS-1$
								result = new Status(
										Status.ERROR,
										"com.ibm.rcp.provisioning", //$NON-NLS-1$
										0,
										Messages.provisioning_request_unexpected_failure, th);
							}
						}
						setProvisioningResult(result);
						if (result.getCode() == ISTATUS_CODE_RESTART_REQUIRED)
							result = new Status(IStatus.OK,
									"com.ibm.rcp.provisioning", //$NON-NLS-1$
									ISTATUS_CODE_RESTART_REQUIRED, "", null); //$NON-NLS-1$
					} finally {
						nestedMonitor.done();
					}
					return result;
				}
			};
			// Groups the job's progress under the caller's monitor, with one unit of work per
			// request.
			job.setProgressGroup(monitor, request.length);
			boolean useProgressMonitor = PreferenceManager
					.getPreferenceBoolean(
							"showProgressDialog", //$NON-NLS-1$
							true);
			job.setUser(useProgressMonitor);
			job.setPriority(Job.INTERACTIVE);
			job.schedule();
			try {
				job.join();
				result = job.getProvisioningResult();
			} catch (InterruptedException e) {
				result = Status.CANCEL_STATUS;
			}
		} else {
			synchronized (syncObject) {
				try {
					result = processInternal(request, "Admin.added.requests", "1.0.0", "None", showLicense, monitor); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				} catch (Throwable th) {
					_logger.logp(Level.SEVERE, CLAZZ_NAME, "process", //$NON-NLS-1$
							Messages.provisioning_request_unexpected_failure,
							th);
					result = new Status(
							Status.ERROR,
							"com.ibm.rcp.provisioning", //$NON-NLS-1$
							0,
							Messages.provisioning_request_unexpected_failure, th);
				}
			}
		}

		if (!result.isOK()) {
			// When the "provisioningInstallFailure" preference is set, the status code is forced
			// to PROVISIONING_INSTALL_FAILURE and the preference is then removed, so this happens
			// only once.
			if (PreferenceManager.getPreferenceBoolean(
					"provisioningInstallFailure", false)) { //$NON-NLS-1$
				if (result.isMultiStatus()) {
					MultiStatus ms = null;
					// The MultiStatus is rebuilt so its code becomes PROVISIONING_INSTALL_FAILURE while
					// keeping the same children.
					ms = new MultiStatus(result.getPlugin(),
							PROVISIONING_INSTALL_FAILURE, result.getMessage(), result
									.getException());
					ms.addAll(result);
					result = ms;
				} else
					result = new Status(result.getSeverity(), result
							.getPlugin(), PROVISIONING_INSTALL_FAILURE, result.getMessage(),
							result.getException());
				PreferenceManager
						.removePreference("provisioningInstallFailure"); //$NON-NLS-1$
			}
			// Builds one log entry: the top message, then one tab-indented line per child. For a
			// child that is itself a multi-status, its children's messages are listed in place of
			// its own.
			IStatus[] children = result.getChildren();
			if ((children != null) && (children.length > 0)) {
				StringBuffer sb = new StringBuffer(200);
				sb.append(result.getMessage()).append('\n');
				for (int i = 0; i < children.length; i++) {
					IStatus child = children[i];
					if (child.isMultiStatus()) {
						IStatus[] grandChildren = child.getChildren();
						for (int j = 0; j < grandChildren.length; j++) {
							sb.append('\t').append(
									grandChildren[j].getMessage()).append('\n');
						}
					} else {
						sb.append('\t').append(child.getMessage()).append('\n');
					}
				}
				if (result.matches(IStatus.WARNING))
					_logger.logp(Level.WARNING, CLAZZ_NAME, "process", //$NON-NLS-1$
							sb.toString());
				else if (result.matches(IStatus.ERROR))
					_logger.logp(Level.SEVERE, CLAZZ_NAME, "process", //$NON-NLS-1$
							sb.toString());
			} else {
				if (result.matches(IStatus.WARNING))
					_logger.logp(Level.WARNING, CLAZZ_NAME, "process", //$NON-NLS-1$
							result.toString());
				else if (result.matches(IStatus.ERROR))
					_logger.logp(Level.SEVERE, CLAZZ_NAME, "process", //$NON-NLS-1$
							result.toString());
			}

		}
		// A code of -1 asks for a restart prompt, even when the status is not OK.
		if (result.getCode() == ISTATUS_CODE_RESTART_REQUIRED)
			restartPrompt(5, 0, null, null);
		return result;
	}

	/**
	 * Disables features on the platform that were installed with install
	 * handlers. Optionally disables all features.
	 * 
	 * @param monitor
	 *            Not used; the work is done with a
	 *            {@link NullProgressMonitor}.
	 * 
	 * @param disableInstallHandlerFeaturesOnly
	 *            If true, this parameter indicates that only those features
	 *            with install handlers configured should be unconfigured. If
	 *            false, then all features should be unconfigured.
	 * 
	 * @return A {@link IStatus} object that contains the results of the
	 *         disabling operation.
	 */
	protected IStatus disableAll(IProgressMonitor monitor,
			boolean disableInstallHandlerFeaturesOnly) {
		_logger.entering(CLAZZ_NAME, "disableAll"); //$NON-NLS-1$

		IStatus result = Status.OK_STATUS;
		List failures = new ArrayList();
		UpdateChecker uc = new UpdateChecker();
		NullProgressMonitor nullMonitor = new NullProgressMonitor();

		String currentValue = SiteManager.getNL();
		// NL "**" here is set around the feature lookups and restored afterwards, because
		// SiteManager's NL setting is global. A CoreException still reaches the restore below,
		// because it is caught first.
		SiteManager.setNL("**"); //$NON-NLS-1$
		try {
			// true: only features that have install handlers get the unconfigure-handler step, and
			// failures are not collected, so this branch always ends OK unless it throws. false:
			// every installed top-level feature is unconfigured.
			if (disableInstallHandlerFeaturesOnly) {
				ArrayList installHandlerFeaturesVec = ProvisioningUtils
						.computeFeatures(true);

				if (_logger.isLoggable(Level.CONFIG)) {
					StringBuffer sb = new StringBuffer(500);
					sb
							.append("Processing unconfig install handler operations:\n"); //$NON-NLS-1$
					for (int i = 0; i < installHandlerFeaturesVec.size(); i++) {
						sb.append('\t').append('[').append(i).append("] ").append( //$NON-NLS-1$
								((IFeature) installHandlerFeaturesVec.get(i)).getVersionedIdentifier()).append('\n');
					}
					_logger
							.logp(Level.CONFIG, CLAZZ_NAME, "disableAll", sb.toString()); //$NON-NLS-1$
				}

				for (int i = 0; i < installHandlerFeaturesVec.size(); i++) {
					uc.executeUnconfigureInstallHandler((IFeature) installHandlerFeaturesVec
							.get(i), nullMonitor);
				}

			} else {
				uc.doUnconfigOperations(getAllInstalledFeatures(nullMonitor),
						nullMonitor);
				failures = uc.getExceptionList();
			}

			if (failures.size() > 0) {
				result = createMessageFromStatus(
						failures,
						Messages.str_provisioning_message_disablecomplete_restart_with_errors);
			}
		} catch (CoreException ce) {
			result = ce.getStatus();
		}

		SiteManager.setNL(currentValue);

		// The final install status is logged with status code 0 for OK, 2 for a warning and 1 for
		// anything else.
		if (result.isOK())
			StatusLogger
					.logInstallStatus(
							"null", //$NON-NLS-1$
							0,
							0,
							0,
							0,
							0,
							Messages.str_provisioning_message_disablecomplete_restart);
		else if (result.matches(IStatus.WARNING))
			StatusLogger.logInstallStatus("null", //$NON-NLS-1$
					0, 0, 0, 0, 2, result.getMessage());
		else
			StatusLogger.logInstallStatus("null", //$NON-NLS-1$
					0, 0, 0, 0, 1, result.getMessage());

		_logger.logp(Level.INFO, CLAZZ_NAME, "disableAll", //$NON-NLS-1$
				Messages.info_disabled_features);
		_logger.exiting(CLAZZ_NAME, "disableAll", result); //$NON-NLS-1$
		return result;
	}

	/**
	 * Lists the installed features that are left after removing every "main" feature, its included
	 * features, and the base features it imports together with their included features. A main
	 * feature is one with no affinity feature whose site URL does not end in one of the shared or
	 * migrated eclipse folders. The features that remain are the ones disableAll unconfigures.
	 */
	private ArrayList getAllInstalledFeatures(IProgressMonitor progressMonitor)
			throws CoreException {
		ArrayList installedFeaturesVec = new ArrayList();
		ArrayList featuresToUse = new ArrayList();
		IConfiguredSite[] sites = SiteManager.getLocalSite()
				.getCurrentConfiguration().getConfiguredSites();
		for (int i = 0; i < sites.length; i++) {
			IFeatureReference[] featureRefs = sites[i].getFeatureReferences();
			for (int j = 0; j < featureRefs.length; j++) {
				IFeature feature = featureRefs[j].getFeature(progressMonitor);
				installedFeaturesVec.add(feature);
				_logger.logp(Level.FINEST, CLAZZ_NAME, //$NON-NLS-1$
						"getAllInstalledFeatures", //$NON-NLS-1$
						new StringBuilder("Adding feature ").append( //$NON-NLS-1$
								feature.getVersionedIdentifier().toString())
								.append(" to installedFeaturesVec").toString()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		for (int i = 0; i < installedFeaturesVec.size(); i++) {
			IFeature feature = (IFeature) installedFeaturesVec.get(i);
			if (feature.getAffinityFeature() == null) {
				// The URL is lowercased so the suffix tests do not depend on case.
				String strURL = feature.getSite().getURL().toExternalForm()
						.toLowerCase();
				if (!featuresToUse.contains(feature)
						&& !strURL.endsWith("shared/eclipse/") //$NON-NLS-1$
						&& !strURL.endsWith("applications/eclipse/") //$NON-NLS-1$
						&& !strURL.endsWith("usermigrated/eclipse/") //$NON-NLS-1$
						&& !strURL.endsWith("sharedmigrated/eclipse/")) { //$NON-NLS-1$
					/*
					 * If the feature does not have an affinity feature and its
					 * not the base feature for colocation then we want to use
					 * it to compute the prereqs on.
					 */
					featuresToUse.add(feature);
					_logger
							.logp(
									Level.FINEST,
									CLAZZ_NAME, //$NON-NLS-1$
									"getAllInstalledFeatures", //$NON-NLS-1$
									new StringBuilder("Adding feature ").append( //$NON-NLS-1$
											feature.getVersionedIdentifier())
											.append(" to affinityFeaturesVec").toString()); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}

		// Now remove the prereqs of the main features
		for (int i = 0; i < featuresToUse.size(); i++) {
			IFeature f = (IFeature) featuresToUse.get(i);

			// Remove the included (prereq) features
			IIncludedFeatureReference[] feats = f
					.getRawIncludedFeatureReferences();
			for (int j = 0; j < feats.length; j++) {
				IFeature ref = null;
				try {
					ref = feats[j].getFeature(progressMonitor);
					// remove() uses IFeature.equals, so only the first matching entry is removed.
					// An included feature that cannot be resolved is skipped with no message.
					if (installedFeaturesVec.remove(ref)) {
						_logger
								.logp(
										Level.FINEST,
										CLAZZ_NAME, //$NON-NLS-1$
										"getAllInstalledFeatures", //$NON-NLS-1$
										new StringBuilder(
												"Removing included feature ").append( //$NON-NLS-1$
												ref.getVersionedIdentifier())
												.append(" from installedFeaturesVec").toString()); //$NON-NLS-1$ //$NON-NLS-2$
					} else {
						_logger
								.logp(
										Level.FINEST,
										CLAZZ_NAME, //$NON-NLS-1$
										"getAllInstalledFeatures", //$NON-NLS-1$
										new StringBuilder(
												"Could not remove feature ").append( //$NON-NLS-1$
												f.getVersionedIdentifier())
												.append(" from the installedFeaturesVec!").toString()); //$NON-NLS-1$ //$NON-NLS-2$
					}
				} catch (CoreException e) {
					// Do nothing
				}
			}

			IImport[] imports = f.getImports();
			for (int k = 0; k < imports.length; k++) {
				if (imports[k].getKind() == IImport.KIND_FEATURE) {
					// Get the feature using the value from the colocation
					// import
					IFeature fBase = getFeatureFromID(installedFeaturesVec,
							imports[k]);
					if (fBase != null) {
						_logger
								.logp(
										Level.FINEST,
										CLAZZ_NAME, //$NON-NLS-1$
										"getAllInstalledFeatures", //$NON-NLS-1$
										new StringBuilder(
												"Processing feature: ").append(fBase.getVersionedIdentifier()).toString()); //$NON-NLS-1$
						IIncludedFeatureReference[] fbFeats = fBase
								.getRawIncludedFeatureReferences();
						for (int j = 0; j < fbFeats.length; j++) {
							IFeature ref = null;
							try {
								ref = fbFeats[j].getFeature(progressMonitor);
							} catch (CoreException e) {
								// Do nothing
							}
							if (ref != null) {
								if (installedFeaturesVec.remove(ref)) {
									_logger
											.logp(
													Level.FINEST,
													CLAZZ_NAME, //$NON-NLS-1$
													"getAllInstalledFeatures", //$NON-NLS-1$
													new StringBuilder(
															"Removing included feature ") //$NON-NLS-1$
															.append(
																	ref
																			.getVersionedIdentifier())
															.append(
																	" from installedFeaturesVec") //$NON-NLS-1$
															.toString());
								} else {
									_logger
											.logp(
													Level.FINEST,
													CLAZZ_NAME, //$NON-NLS-1$
													"getAllInstalledFeatures", //$NON-NLS-1$
													new StringBuilder(
															"Could not remove feature ") //$NON-NLS-1$
															.append(
																	fBase
																			.getVersionedIdentifier())
															.append(
																	" from the installedFeaturesVec!").toString()); //$NON-NLS-1$
								}
							}
						}
						// Remove the colocation base feature
						installedFeaturesVec.remove(fBase);
						_logger
								.logp(
										Level.FINEST,
										CLAZZ_NAME, //$NON-NLS-1$
										"getAllInstalledFeatures", //$NON-NLS-1$
										new StringBuilder(
												"Removing feature ") //$NON-NLS-1$
												.append(
														fBase
																.getVersionedIdentifier())
												.append(
														" from installedFeaturesVec").toString()); //$NON-NLS-1$
					}
				}
			}

			// The main feature is removed last, after its included and imported features.
			installedFeaturesVec.remove(f);
			_logger.logp(Level.FINEST, CLAZZ_NAME, //$NON-NLS-1$
					"getAllInstalledFeatures", //$NON-NLS-1$
					new StringBuilder("Removing colocation feature ") //$NON-NLS-1$
							.append(f.getVersionedIdentifier()).append(
									" from installedFeaturesVec").toString()); //$NON-NLS-1$
		}
		return installedFeaturesVec;
	}

	/**
	 * Returns the first feature in fVec whose id equals the import's id and whose version
	 * satisfies the import's match rule, or null if there is none.
	 */
	private IFeature getFeatureFromID(ArrayList fVec, IImport impo) {
		IFeature f = null;
		VersionedIdentifier vID = impo.getVersionedIdentifier();
		PluginVersionIdentifier pvID = vID.getVersion();
		String id = vID.getIdentifier();

		boolean found = false;
		for (int i = 0; i < fVec.size(); i++) {
			f = (IFeature) fVec.get(i);
			VersionedIdentifier fid = f.getVersionedIdentifier();
			PluginVersionIdentifier fpvid = fid.getVersion();
			String fName = fid.getIdentifier();

			// A required version of 0.0.0 matches any version, whatever the rule.
			boolean any = pvID.getMajorComponent() == 0
					&& pvID.getMinorComponent() == 0
					&& pvID.getServiceComponent() == 0;
			int matchRule = impo.getRule();
			// An import with no rule is treated as "compatible". For example, a requirement of
			// 2.1.0 is met by 2.3.0 but not by 3.0.0.
			if (matchRule == IImport.RULE_NONE)
				matchRule = IImport.RULE_COMPATIBLE;
			if (fName.equals(id)) {
				if (any)
					found = true;
				else if (matchRule == IImport.RULE_PERFECT
						&& fpvid.isPerfect(pvID))
					found = true;
				else if (matchRule == IImport.RULE_EQUIVALENT
						&& fpvid.isEquivalentTo(pvID))
					found = true;
				else if (matchRule == IImport.RULE_COMPATIBLE
						&& fpvid.isCompatibleWith(pvID))
					found = true;
				else if (matchRule == IImport.RULE_GREATER_OR_EQUAL
						&& fpvid.isGreaterOrEqualTo(pvID))
					found = true;
			}
			// f is set back to null when there is no match, so a failed search returns null rather
			// than the last feature checked.
			if (found)
				break;
			else
				f = null;
		}
		return f;
	}

	/**
	 * Processes a SAX InputSource and provides the monitor for progress and
	 * cancellation. When the action is complete an {@link IStatus} object is
	 * returned that provides the results.
	 * 
	 * @param manifest
	 *            A SAX {@link InputSource} representing a Provisioning Manifest
	 *            file. The manifest parameter must be a non-null object.
	 * 
	 * @param monitor
	 *            An instance of a class that implements the
	 *            {@link IProgressMonitor} interface. It must be a non-null
	 *            object.
	 * 
	 * @return A status whose severity indicates the overall results of the
	 *         operations. The status for each request can be accessed with
	 *         {@link IStatus#getChildren IStatus.getChildren()}.
	 */
	public IStatus process(InputSource manifest, IProgressMonitor monitor) {
		return process(manifest, monitor, false);
	}

	/**
	 * Processes a SAX InputSource and provides the monitor for progress and
	 * cancellation. When the action is complete an {@link IStatus} object is
	 * returned that provides the results.
	 * 
	 * @param manifest
	 *            A SAX {@link InputSource} representing a Provisioning Manifest
	 *            file. The manifest parameter must be a non-null object.
	 * 
	 * @param monitor
	 *            An instance of a class that implements the
	 *            {@link IProgressMonitor} interface. It must be a non-null
	 *            object.
	 * 
	 * @param showLicense
	 *            A Boolean value. If true, then the product license will be
	 *            shown, otherwise no license will be shown.
	 * 
	 * @return A status whose severity indicates the overall results of the
	 *         operations. The status for each request can be accessed with
	 *         {@link IStatus#getChildren IStatus.getChildren()}.
	 */
	public IStatus process(InputSource manifest, IProgressMonitor monitor,
			final boolean showLicense) {
		if (manifest == null) {
			return new Status(IStatus.ERROR,
					"com.ibm.rcp.provisioning", 0, //$NON-NLS-1$
					Messages.ProvisioningServiceImpl_missing_source, null);
		}
		if (monitor == null) {
			return new Status(IStatus.ERROR,
					"com.ibm.rcp.provisioning", //$NON-NLS-1$
					0,
					Messages.ProvisioningServiceImpl_missing_monitor, null);
		}
		IStatus result = Status.OK_STATUS;
		ProvisioningJob job = new ProvisioningJob() {
			protected IStatus run(IProgressMonitor ipm) {
				IStatus result = Status.OK_STATUS;
				IProgressMonitor nestedMonitor = new NullProgressMonitor();
				try {
					nestedMonitor = new ProgressMonitorWrapper(monitor, ipm);
					List requests = null;
					Throwable th = null;
					try {
						// This parse is given the caller's monitor, not the wrapped one.
						requests = ProvisioningUtils
								.manifestToProvisioningRequests(manifest,
										monitor);
					} catch (SAXParseException spe) {
						String msg = NLS
								.bind(
										Messages.manifest_parsing_error,
										new Object[] {
												String
														.valueOf(spe
																.getLineNumber()),
												String
														.valueOf(spe
																.getColumnNumber()) });
						_logger.logp(Level.SEVERE, CLAZZ_NAME, "process", //$NON-NLS-1$
								msg, spe);
						th = spe;
					} catch (Throwable t) {
						_logger.logp(Level.SEVERE, CLAZZ_NAME, "process", //$NON-NLS-1$
								Messages.invalid_manifest_error, t);
						th = t;
					}
					if (th != null) {
						result = new Status(IStatus.ERROR,
								"com.ibm.rcp.provisioning", 0, //$NON-NLS-1$
								Messages.invalid_manifest_error, th);
						// A manifest that cannot be parsed is logged to the install status with
						// code 0.
						StatusLogger.logInstallStatus(
								"null", //$NON-NLS-1$
								0, 0, 0, 0, 0,
								Messages.invalid_manifest_error);
					} else {
						ProvisioningRequest[] provisioningRequests = new ProvisioningRequest[requests
								.size()];
						requests.toArray(provisioningRequests);
						result = ProvisioningRequestValidator
								.validate(provisioningRequests);
						// null from the validator means the requests passed. Otherwise its status
						// becomes the result and nothing is installed.
						if (result == null) {
							// move on to installing it
							synchronized (syncObject) {
								try {
									result = processInternal(
											provisioningRequests,
											"Admin.added.requests", //$NON-NLS-1$
											"1.0.0", "None", showLicense, nestedMonitor); //$NON-NLS-1$ //$NON-NLS-2$
								} catch (Throwable th2) {
									_logger
											.logp(
													Level.SEVERE,
													CLAZZ_NAME, //$NON-NLS-1$
													"process", //$NON-NLS-1$
													Messages.provisioning_request_unexpected_failure,
													th2);
									result = new Status(
											Status.ERROR,
											"com.ibm.rcp.provisioning", //$NON-NLS-1$
											0,
											Messages.provisioning_request_unexpected_failure,
											th2);
								}
							}
						}
					}
					setProvisioningResult(result);
					if (result.getCode() == ISTATUS_CODE_RESTART_REQUIRED)
						result = new Status(IStatus.OK,
								"com.ibm.rcp.provisioning", //$NON-NLS-1$
								ISTATUS_CODE_RESTART_REQUIRED, "", null); //$NON-NLS-1$
				} finally {
					nestedMonitor.done();
				}
				return result;
			}
		};
		// The work for the progress group is unknown, since the number of requests is not known
		// until the manifest is parsed.
		job.setProgressGroup(monitor, IProgressMonitor.UNKNOWN);
		boolean useProgressMonitor = PreferenceManager.getPreferenceBoolean(
				"showProgressDialog", true); //$NON-NLS-1$
		job.setUser(useProgressMonitor);
		job.setPriority(Job.INTERACTIVE);
		job.schedule();
		try {
			job.join();
			result = job.getProvisioningResult();
		} catch (InterruptedException e) {
			result = Status.CANCEL_STATUS;
			// An interrupt returns at once with CANCEL_STATUS, so no restart prompt is given.
			return result;
		}

		if (result.getCode() == ISTATUS_CODE_RESTART_REQUIRED)
			restartPrompt(5, 0, null, null);
		return result;
	}

	/**
	 * Runs the install through Provisioning and writes the outcome to the install status log: code
	 * 0 for OK, 2 for a warning, 9 for a cancel and 1 for an error.
	 */
	private IStatus provision(List installArray, boolean showLicense,
			IProgressMonitor monitor) {
		_logger.entering(CLAZZ_NAME, "provision"); //$NON-NLS-1$
		IStatus provisionResult = null;

		// The caller's monitor is wrapped as a MyMonitor before it is passed on.
		MyMonitor progressMonitor = new MyMonitor(monitor);

		StatusLogger.logInstallStatus("null", 0, //$NON-NLS-1$
				0, 0, 0, 0, Messages.str_preparing_to_install);
		Provisioning provisioning = new Provisioning();
		provisionResult = provisioning.provision(installArray, showLicense,
				progressMonitor);
		if (provisionResult.isOK()) {
			_logger.logp(Level.INFO, CLAZZ_NAME, "provision", //$NON-NLS-1$
					Messages.info_provisioned_features);
			StatusLogger
					.logInstallStatus(
							"null", //$NON-NLS-1$
							0,
							0,
							0,
							0,
							0,
							Messages.str_provisioning_message_setupcomplete_exit);
		} else if (provisionResult.matches(IStatus.WARNING)) {
			StringBuffer sb = new StringBuffer(500);
			sb.append(Messages.error_provisioning_features);
			// The warning and error log texts use the configuration-failure-reason message with
			// "0" as its first argument.
			sb.append(NLS.bind(Messages.Utils_configuration_failure_reason,
					new Object[] { "0", provisionResult.getMessage() })); //$NON-NLS-1$
			_logger.logp(Level.WARNING, CLAZZ_NAME, "provision", sb.toString()); //$NON-NLS-1$
			StatusLogger
					.logInstallStatus(
							"null", //$NON-NLS-1$
							0,
							0,
							0,
							0,
							2,
							new StringBuilder(
									Messages.str_msg_error_final_page_partial)
									.append(
											"|").append( //$NON-NLS-1$
											Messages.str_details_dialog_descr)
									.append(provisionResult.getMessage())
									.toString());

		} else if (provisionResult.matches(IStatus.CANCEL)) {
			_logger.logp(Level.INFO, CLAZZ_NAME, "provision", //$NON-NLS-1$
					Messages.UpdateChecker_info_canceled_update);
			String frmessage;
			// With a detail message, the text is the cancel message, then "|", then the details
			// heading and the detail message. A "|" separates the summary from the details in the
			// install status text.
			if (provisionResult.getMessage().length() > 0)
				frmessage = new StringBuilder(
						Messages.UpdateChecker_str_update_canceled_by_user)
						.append("|") //$NON-NLS-1$
						.append(Messages.str_details_dialog_descr).append(
								provisionResult.getMessage()).toString();
			else
				frmessage = Messages.UpdateChecker_str_update_canceled_by_user;

			StatusLogger.logInstallStatus("null", 0, //$NON-NLS-1$
					0, 0, 0, 9, frmessage);

		} else if (provisionResult.matches(IStatus.ERROR)
				|| provisionResult.getSeverity() == IStatus.CANCEL) {
			StringBuffer sb = new StringBuffer(500);
			sb.append(Messages.error_provisioning_features);
			sb.append(NLS.bind(Messages.Utils_configuration_failure_reason,
					new Object[] { "0", provisionResult.getMessage() })); //$NON-NLS-1$
			_logger.logp(Level.SEVERE, CLAZZ_NAME, "provision", sb.toString()); //$NON-NLS-1$
			StatusLogger.logInstallStatus("null", 0, //$NON-NLS-1$
					0, 0, 0, 1, Messages.str_msg_error_final_page);
		}

		_logger
				.exiting(CLAZZ_NAME,
						"provision", "Status: " + provisionResult); //$NON-NLS-1$ //$NON-NLS-2$
		return provisionResult;
	}

	/**
	 * Sorts the requests by action and runs them in a fixed order: install, enable, disable,
	 * uninstall, replace, cancel, then disableAll. Unknown actions are ignored with no error. The
	 * outcome combines every step's failures; a code of -1 means a restart is needed.
	 */
	private IStatus processInternal(ProvisioningRequest[] request, String uid,
			String version, String name, boolean showLicense, IProgressMonitor monitor) {
		IStatus result = Status.OK_STATUS;
		_logger.entering(CLAZZ_NAME, "processInternal"); //$NON-NLS-1$
		boolean processFeaturesFlag = false;
		if (_logger.isLoggable(Level.CONFIG) && request != null) {
			StringBuffer sb = new StringBuffer(2048);
			sb.append("uid = ").append(uid).append(' ');
			sb.append("version = ").append(version).append(' ');
			sb.append("name = ").append(name).append('\n');
			sb.append("The following ProvisioningRequest objects were supplied:\n"); //$NON-NLS-1$
			for (int i = 0; i < request.length; i++) {
				sb.append("\t[").append(i).append("]: ").append(request[i].toString()).append('\n');
			}
			_logger.logp(Level.CONFIG, CLAZZ_NAME, "processInternal", sb.toString()); //$NON-NLS-1$
		}
		List install = null;
		List enable = null;
		List disable = null;
		List uninstall = null;
		List replace = null;
		List cancel = null;
		List failures = new ArrayList();
		boolean disableAll = false;
		boolean disableAllInstallHandlers = false;

		// Requests with an owning application must pass the owner check. A CANCEL_STATUS from it
		// ends the call with OK and does nothing; any other non-OK status is returned as it is.
		if (!uid.equals("Admin.added.requests")) { //$NON-NLS-1$
			result = ProvisioningUtils.checkInstallFeatureOwner(uid, version);
			if (result == Status.CANCEL_STATUS)
				return Status.OK_STATUS;
			else if (result != Status.OK_STATUS)
				return result;
		}

		if (request != null) {
			for (int i = 0; i < request.length; i++) {
				String action = request[i].getAction();
				if ("disableAll".equals(action)) { //$NON-NLS-1$
					disableAll = true;
				} else if ("disableAllInstallHandlers".equals(action)) { //$NON-NLS-1$
					disableAllInstallHandlers = true;
				} else if ("ignore".equals(action)) { //$NON-NLS-1$
					// do nothing
				} else if ("install".equals(action) //$NON-NLS-1$
						|| "installonly".equals(action)) { //$NON-NLS-1$
					if (install == null)
						install = new ArrayList();
					install.add(request[i]);
				} else if ("enable".equals(action)) { //$NON-NLS-1$
					if (enable == null)
						enable = new ArrayList();
					enable.add(request[i]);
				} else if ("disable".equals(action)) { //$NON-NLS-1$
					if (disable == null)
						disable = new ArrayList();
					disable.add(request[i]);
				} else if ("uninstall".equals(action)) { //$NON-NLS-1$
					if (uninstall == null)
						uninstall = new ArrayList();
					uninstall.add(request[i]);
				} else if ("replace".equals(action)) { //$NON-NLS-1$
					if (replace == null)
						replace = new ArrayList();
					replace.add(request[i]);
				} else if ("cancel".equals(action)) { //$NON-NLS-1$
					if (cancel == null)
						cancel = new ArrayList();
					cancel.add(request[i]);
				}
			}
		}
		IStatus status = null;
		// check if there are install request that conflict
		status = ProvisioningRequestValidator.checkConflictingRequests(install);
		if (status != null)
			result = status;
		status = ProvisioningRequestValidator.checkConflictingRequests(enable);
		if (status != null)
			if (result.isOK())
				result = status;
			else
				((MultiStatus) result).addAll(status);

		// Shortcut: the first time only, when no requests conflict, the "enableQuickInstallChecking"
		// preference is on (the default) and every request is an install whose feature is already
		// configured at a matching version, nothing is done. request is known to be non-null here, because install
		// can only be non-null when request was non-null.
		if ((!platformUpdatesPerformed) && result.isOK()
				&& PreferenceManager.getPreferenceBoolean(
						"enableQuickInstallChecking", true) //$NON-NLS-1$
				&& ((install != null) && (install.size() == request.length))
				&& (quickAreFeaturesAlreadyInstalled(install)))
			return Status.OK_STATUS;
		// Set here, even when the shortcut is not taken, so the shortcut is tried only once while
		// this class is loaded.
		platformUpdatesPerformed = true;

		// The "provisioningOperation" system property selects the install or update mode
		// ("install", "update" or "provision"). When it is null, the normal runtime mode is used.
		String provisionFlag = System.getProperty("provisioningOperation"); //$NON-NLS-1$

		// Only continue if we don't have a conflict
		if (result.isOK()) {
			processFeaturesFlag = true;
		} else if (provisionFlag != null) {
			failures.add(result);
			StatusLogger.logInstallStatus("null", 0, //$NON-NLS-1$
					0, 0, 0, 1, Messages.str_msg_error_final_page);
		}
		if (processFeaturesFlag) {
			boolean pendingRestart = false;
			// "deferEnable" is set by the process(..., id, ...) overloads. It is removed after the
			// install step below, so it affects one call only.
			boolean deferEnable = PreferenceManager
					.getPreferenceBoolean(
							"deferEnable", false); //$NON-NLS-1$

			if (install != null) {
				if (provisionFlag != null) {
					if (provisionFlag.equals("install") //$NON-NLS-1$
							|| provisionFlag.equals("update")) { //$NON-NLS-1$
						result = provision(install, showLicense, monitor);
					} else if (provisionFlag.equals("provision")) { //$NON-NLS-1$
						result = provision(install, showLicense, monitor);

						// Failed installs are taken off the list before the changes are sent to
						// all users.
						if (!result.isOK()) {
							install = ProvisioningUtils
									.removeFailedProvisioningRequests(
											"install", install); //$NON-NLS-1$
						}
						if (!deferEnable) {
							ProvisioningUtils
									.propagateChangesToAllUsers(
											install, uid, version, name,
											false);
						}
					}
				} else {
					// Deferred enable: the features are installed with "installonly", and the
					// actions are set back to "install" afterwards. The requests are then enabled
					// in a separate step.
					if (deferEnable) {

						for (int i = 0; i < install.size(); i++) {
							((ProvisioningRequest) install.get(i)).setAction("installonly"); //$NON-NLS-1$
						}

						Provisioning provisioning = new Provisioning();
						result = provisioning.provision(install,
								showLicense, monitor);

						for (int i = 0; i < install.size(); i++) {
							((ProvisioningRequest) install.get(i)).setAction("install"); //$NON-NLS-1$
						}

						if (result.isOK()) {
							IStatus result2 = enable(install, monitor);
							if (result2.isOK()) {
								// A code of -1 from enable means a restart is needed. The change
								// is then recorded for this user and, when running as an effective
								// admin, for all users. A failure there is given code
								// PROVISIONING_FAILURE.
								if (result2.getCode() == ISTATUS_CODE_RESTART_REQUIRED) {
									pendingRestart = true;
									result = ProvisioningUtils
											.propagateChangesToUser(
													install,
													uid,
													version,
													name,
													false);
									if (!result.isOK()) {
										result = new Status(
												result.getSeverity(),
												result.getPlugin(),
												PROVISIONING_FAILURE, result
														.getMessage(),
												result.getException());
									} else {
										if (ProvisioningUtils
												.isEffectiveAdmin()) {
											result = ProvisioningUtils
													.propagateChangesToAllUsers(
															install,
															uid,
															version,
															name, false);
										}
									}
									if (!result.isOK()) {
										result = new Status(
												result.getSeverity(),
												result.getPlugin(),
												PROVISIONING_FAILURE, result
														.getMessage(),
												result.getException());
									}
								} else {
									// The enable worked and needs no restart, so the install step
									// ends with a plain OK that has code OK.
									result = new Status(
											IStatus.OK,
											"com.ibm.rcp.provisioning", //$NON-NLS-1$
											IStatus.OK, "", null); //$NON-NLS-1$
								}
							} else if (result2.isMultiStatus()) {
								MultiStatus ms = null;
								ms = new MultiStatus(result2.getPlugin(),
										IStatus.WARNING, result2
												.getMessage(), result2
												.getException());
								ms.addAll(result2);
								result = ms;
							} else {
								result = new Status(result2.getSeverity(),
										result2.getPlugin(),
										IStatus.WARNING, result2
												.getMessage(), result2
												.getException());
							}
						}
					} else {
						Provisioning provisioning = new Provisioning();
						result = provisioning.provision(install,
								showLicense, monitor);
						if (result.isOK() && !deferEnable) {
							ProvisioningUtils.propagateChangesToAllUsers(
									install, uid, version, name, false);
						}
					}
				}
				if (!result.isOK())
					failures.add(result);
			}

			// Removed even when nothing was installed, so a deferEnable set by a caller never
			// carries over to the next run.
			PreferenceManager
					.removePreference("deferEnable"); //$NON-NLS-1$

			// Every step's result can raise this flag with code -1. When the flag is set,
			// "pendingActions" is stored below and the final status reports that a restart is
			// needed.
			boolean restartRequired = pendingRestart
					|| result.getCode() == ISTATUS_CODE_RESTART_REQUIRED;

			if (enable != null) {
				IStatus enableResult = enable(enable, monitor);
				restartRequired = restartRequired
						|| enableResult.getCode() == ISTATUS_CODE_RESTART_REQUIRED;
				if (!enableResult.isOK()) {
					failures.add(enableResult);
				}
			}
			if (disable != null) {
				// The features being installed are passed as excludes, so a request that both
				// installs and disables a feature never disables the one just installed.
				IStatus disableResult = disable(disable, install, monitor,
						false);
				restartRequired = restartRequired
						|| disableResult.getCode() == ISTATUS_CODE_RESTART_REQUIRED;
				if (!disableResult.isOK()) {
					failures.add(disableResult);
				}
			}
			if (uninstall != null) {
				IStatus uninstallResult = disable(uninstall, install,
						monitor, true);
				restartRequired = restartRequired
						|| uninstallResult.getCode() == ISTATUS_CODE_RESTART_REQUIRED;
				if (!uninstallResult.isOK()) {
					// Failed uninstalls are left out of what is sent to users only in runtime mode
					// (null) or "provision" mode.
					if (provisionFlag == null
							|| provisionFlag.equals("provision")) //$NON-NLS-1$
					{
						uninstall = ProvisioningUtils
								.removeFailedProvisioningRequests(
										"uninstall", uninstall); //$NON-NLS-1$
					}
					failures.add(uninstallResult);
				}

				if (provisionFlag == null
						|| provisionFlag.equals("provision")) { //$NON-NLS-1$
					ProvisioningUtils.propagateChangesToAllUsers(
							uninstall, uid, version, name, false);
				}

				// When actions are already pending, the uninstall is also recorded for this user.
				if (uninstallResult.isOK() && isPendingActions()) {
					ProvisioningUtils.propagateChangesToUser(uninstall,
							uid, version, name, true);
				}

				ProvisioningUtils.processBasePlatformXML(uninstall);
			}
			if (replace != null) {
				IStatus replaceResult = replace(replace, monitor);
				restartRequired = restartRequired
						|| replaceResult.getCode() == ISTATUS_CODE_RESTART_REQUIRED;
				if (!replaceResult.isOK()) {
					failures.add(replaceResult);
				} else {
					if (provisionFlag == null
							|| provisionFlag.equals("provision")) { //$NON-NLS-1$
						ProvisioningUtils.propagateChangesToAllUsers(
								replace, uid, version, name, false);
					}
				}
			}
			if (cancel != null) {
				IStatus cancelResult = cancel(cancel, uid, version, name,
						monitor);
				restartRequired = restartRequired
						|| cancelResult.getCode() == ISTATUS_CODE_RESTART_REQUIRED;
				if (!cancelResult.isOK()) {
					failures.add(cancelResult);
				}
			}
			if (restartRequired)
				PreferenceManager.setPreference(
						"pendingActions", true); //$NON-NLS-1$

			result = ProvisioningUtils.createStatusFromResults(failures,
					failures.size(), monitor.isCanceled(), restartRequired);

			// disableAll runs last and its status replaces every result above. If both flags are
			// set, the install-handler-only pass runs second and its result is kept.
			if (disableAll)
				result = disableAll(monitor, false);
			if (disableAllInstallHandlers)
				result = disableAll(monitor, true);
		}
		_logger
				.exiting(CLAZZ_NAME,
						"processInternal", "Result is " + result); //$NON-NLS-1$ //$NON-NLS-2$
		return result;
	}

	/**
	 * Enables the configured-off features that match the requests. For each request id, the
	 * highest installed version is chosen and the requested version is ignored. A request with no
	 * matching feature gives a WARNING.
	 */
	private IStatus enable(List enableArray, IProgressMonitor monitor) {
		List failures = new ArrayList();
		boolean pendingRestart = false;
		// The NL setting is restored in finally, because SiteManager's NL value is global.
		String currentValue = SiteManager.getNL();
		SiteManager.setNL("**"); //$NON-NLS-1$
		try {
			ArrayList features = ProvisioningUtils
					.getFeaturesFromRequestedFeatures(enableArray);
			ArrayList freq = new ArrayList();
			int eln = enableArray.size();
			int sln = features.size();
			for (int i = 0; i < eln; i++) {
				ProvisioningRequest pr = (ProvisioningRequest) enableArray
						.get(i);
				String id = pr.getId();
				String version_req = pr.getVersion();
				IFeature f = null;
				for (int j = 0; j < sln; j++) {
					IFeature f1 = (IFeature) features.get(j);
					if (id
							.equals(f1.getVersionedIdentifier().getIdentifier())) {
						if (f == null)
							f = f1;
						else {
							VersionedIdentifier vid1 = f1
									.getVersionedIdentifier();
							VersionedIdentifier oldVid = f
									.getVersionedIdentifier();
							if (vid1.getVersion().isGreaterThan(
									oldVid.getVersion()))
								f = f1;
						}
					}
				}
				if (f != null) {
					boolean configured = ProvisioningUtils.isConfigured(f);
					if (configured) {
						// skip it
					} else
						freq.add(f);
				} else {
					failures
							.add(new Status(
									IStatus.WARNING,
									PKG,
									0,
									NLS
											.bind(
													Messages.feature_not_found,
													new StringBuilder(id)
															.append("_") //$NON-NLS-1$
															.append(version_req).toString()), null));
				}
			}
			if (freq.size() > 0) {
				UpdateChecker uc = new UpdateChecker();
				uc.doConfigOperations(freq, monitor);
				pendingRestart = uc.getRestartRequired();
				failures.addAll(uc.getExceptionList());
			} else {
				_logger
						.logp(Level.FINEST,
								CLAZZ_NAME, "enable", //$NON-NLS-1$
								"No features were found that match the provisioning request list."); //$NON-NLS-1$
			}
			return ProvisioningUtils.createStatusFromResults(failures,
					enableArray.size(), monitor.isCanceled(), pendingRestart);
		} finally {
			SiteManager.setNL(currentValue);
		}
	}

	/**
	 * Unconfigures the installed features that match disableArray and are not in excludeArray.
	 * When uninstall is true, it also adds every affected feature to the uninstall list.
	 */
	private IStatus disable(List disableArray, List excludeArray,
			IProgressMonitor monitor, boolean uninstall) {
		_logger.entering(CLAZZ_NAME, "disable"); //$NON-NLS-1$
		List failures = new ArrayList();
		boolean pendingRestart = false;
		// Unlike enable, the NL value is restored without a finally block, so an exception thrown
		// before the restore leaves NL at "**".
		String currentValue = SiteManager.getNL();
		SiteManager.setNL("**"); //$NON-NLS-1$
		String provisionFlag = System.getProperty("provisioningOperation"); //$NON-NLS-1$
		List features = ProvisioningUtils
				.getFeaturesFromRequestedFeatures(disableArray);
		ArrayList excludes = ProvisioningUtils
				.getFeaturesFromRequestedFeatures(excludeArray);
		List sfreq = new ArrayList();
		// The excluded features are removed before matching, so excluded features are never found
		// or unconfigured.
		features.removeAll(excludes); // remove the excluded features
		int eln = disableArray.size();
		int sln = features.size();
		for (int i = 0; i < eln; i++) {
			ProvisioningRequest pr = (ProvisioningRequest) disableArray.get(i);
			String site_req = pr.getTargetSite();
			FeatureReq fr = new FeatureReq(pr);
			VersionedIdentifier vid1 = fr.getVersionedIdentifier();
			MatchRule mr = fr.getMatchRule();
			boolean found = false;
			for (int j = 0; j < sln; j++) {
				IFeature f = (IFeature) features.get(j);
				// matched is this feature's; found tells whether any feature matched the request.
				boolean matched = false;
				if (mr.test(f.getVersionedIdentifier(), vid1)) {
					if (site_req == null)
						matched = true;
					else {
						String site = f.getSite().getURL().toExternalForm();
						if (site_req.equals(site))
							matched = true;
					}
				}
				if (matched) {
					found = true;
					// Only features that are already unconfigured are collected in sfreq. The
					// uninstall list and the install-handler pass use them, not the unconfigure
					// call itself.
					boolean configured = f.getSite().getCurrentConfiguredSite()
							.isConfigured(f);
					if (!configured) {
						if (!sfreq.contains(f))
							sfreq.add(f);
					}
				}
			}
			if (!found) {
				if (provisionFlag != null) {
					String action = pr.getAction();
					// In install or update mode, a disable or uninstall request for a missing
					// feature is only logged. In every other case it is counted as a WARNING
					// failure.
					if ((provisionFlag.equals("install") || provisionFlag //$NON-NLS-1$
							.equals("update")) //$NON-NLS-1$
							&& (action.equals("disable") || action //$NON-NLS-1$
									.equals("uninstall"))) { //$NON-NLS-1$
						String message = NLS.bind(Messages.feature_not_found,
								vid1);
						_logger
								.logp(Level.WARNING, CLAZZ_NAME, "disable", //$NON-NLS-1$
										message);
					} else {
						failures.add(new Status(IStatus.WARNING, PKG, 0, NLS
								.bind(Messages.feature_not_found, vid1), null));
					}
				} else
					failures.add(new Status(IStatus.WARNING, PKG, 0, NLS.bind(
							Messages.feature_not_found, vid1), null));
			}
		}
		if (sln > 0) {
			UpdateChecker uc = new UpdateChecker();
			List unconfiguredFeatures = uc
					.doUnconfigOperations(features, monitor);
			pendingRestart = uc.getRestartRequired();
			failures.addAll(uc.getExceptionList());

			// If the feature we just unconfigured was a patch, then we want
			// to reconfigure its parent feature's install handler
			ArrayList allConfiguredFeatures = null;
			try {
				allConfiguredFeatures = ProvisioningUtils.computeFeatures(true);
			} catch (CoreException ce) {
				_logger.logp(Level.FINEST, CLAZZ_NAME, "disable", //$NON-NLS-1$
						"Exception trying to retrieve all the configured features.", ce); //$NON-NLS-1$
				failures.add(ce);
			}

			int ufln = unconfiguredFeatures.size();
			// When the list of configured features cannot be read, patch handling is skipped and
			// the error is added to failures.
			for (int i = 0; allConfiguredFeatures != null && i < ufln; i++) {
				IFeature patchFeature = (IFeature) unconfiguredFeatures.get(i);
				if (patchFeature.isPatch()) {

					// Get the prereq and configure its install handler
					IImport[] imports = patchFeature.getImports();
					for (int k = 0; k < imports.length; k++) {
						if (imports[k].getKind() == IImport.KIND_FEATURE) {
							// Get the feature using the value from the
							// colocation import
							IFeature fBase = getFeatureFromID(
									allConfiguredFeatures, imports[k]);
							if (fBase != null) {
								// Only a status that is not OK counts as a failure.
								IStatus handlerStatus = uc
										.executeConfigureInstallHandler(fBase,
												monitor);
								if (!handlerStatus.isOK())
									failures.add(handlerStatus);
							} else {
								_logger
										.logp(
												Level.FINEST,
												CLAZZ_NAME,
												"disable", //$NON-NLS-1$
												new StringBuilder(
														"Patch feature: ") //$NON-NLS-1$
														.append(
																patchFeature
																		.getVersionedIdentifier())
														.append(
																" refers to feature ") //$NON-NLS-1$
														.append(
																imports[k]
																		.getVersionedIdentifier())
														.append(
																"but was not found on the plaform.").toString()); //$NON-NLS-1$
							}
						}
					}
				}
			}

			if (uninstall) {
				// When uninstalling, record every affected feature as
				// "id,version,site|" in the uninstall list
				String existingFeaturesToUninstall = ""; //$NON-NLS-1$
				sfreq.addAll(unconfiguredFeatures);
				for (int i = 0; i < sfreq.size(); i++) {
					IFeature f = (IFeature) sfreq.get(i);
					VersionedIdentifier vId = f.getVersionedIdentifier();
					String featureID = vId.getIdentifier();

					// The platform patch feature needs special handling
					// during an update
					if (featureID.equals("com.ibm.rcp.platform.feature.patch") //$NON-NLS-1$
							&& provisionFlag != null
							&& provisionFlag
									.equals("update")) { //$NON-NLS-1$
						ProvisioningUtils.handleUpdateConfigPlugin(f);
					}

					String featureVersion = vId.getVersion().toString();
					String site = f.getSite().getURL().toExternalForm();
					// Each feature is added as "id,version,site|". For example, feature a.b at
					// 1.0.0 on file:/x/ adds "a.b,1.0.0,file:/x/|".
					existingFeaturesToUninstall = new StringBuilder(
							existingFeaturesToUninstall).append(featureID)
							.append(",").append(featureVersion).append(",") //$NON-NLS-1$ //$NON-NLS-2$
							.append(site).append("|").toString(); //$NON-NLS-1$
				}

				ProvisioningUtils
						.addFeaturesToUninstallList(existingFeaturesToUninstall);
				// An uninstall with no failures always needs a restart.
				if (failures.size() == 0) {
					pendingRestart = true;
				}
			}

			for (int i = 0; i < sfreq.size(); i++) {
				IFeature f = (IFeature) sfreq.get(i);

				IConfiguredSite cs = f.getSite().getCurrentConfiguredSite();
				boolean fInUninstallList = ProvisioningUtils
						.isFeatureInUninstallList(f);
				// Install handlers are unconfigured only for features that have a configured site
				// and are not waiting in the uninstall list.
				if (cs != null && !fInUninstallList) {
					uc.executeUnconfigureInstallHandler(f, monitor);
				}
			}

		} else {
			_logger
					.logp(Level.FINEST,
							CLAZZ_NAME, "disable", //$NON-NLS-1$
							"No features were found that match the provisioning request list."); //$NON-NLS-1$
		}
		SiteManager.setNL(currentValue);
		IStatus result = ProvisioningUtils.createStatusFromResults(failures,
				disableArray.size(), monitor.isCanceled(), pendingRestart);
		_logger.exiting(CLAZZ_NAME, "disable"); //$NON-NLS-1$
		return result;
	}

	/**
	 * Builds one WARNING status whose message is the given text followed by each failure as
	 * "|message". The detail lines are added as "|-detail", taken from a nested CoreException's
	 * cause when there is one.
	 */
	private Status createMessageFromStatus(List failures, String message) {
		StringBuffer sb = new StringBuffer(500);
		sb.append(message);
		for (int i = 0; i < failures.size(); i++) {
			IStatus status;
			if (failures.get(i) instanceof CoreException)
				status = ((CoreException) failures.get(i)).getStatus();
			else if (failures.get(i) instanceof IStatus)
				status = (IStatus) failures.get(i);
			else {
				// Items that are neither a CoreException nor an IStatus give a null status, and
				// the next line throws on it.
				status = null;
			}
			sb.append('|').append(status.getMessage());
			if (status.isMultiStatus()) {
				IStatus[] sa = status.getChildren();
				for (int j = 0; j < sa.length; j++) {
					Throwable e = sa[j].getException();
					if (e != null) {
						if (e instanceof CoreException) {
							IStatus ms = ((CoreException) e).getStatus();
							if (ms.getException() != null)
								sb.append("|-").append( //$NON-NLS-1$
										ms.getException().getMessage());
							else
								sb.append("|-").append(ms.getMessage()); //$NON-NLS-1$
						} else
							sb.append("|-").append(e.getMessage()); //$NON-NLS-1$
					} else
						sb.append("|-").append(sa[j].getMessage()); //$NON-NLS-1$
				}
			} else {
				Throwable e = status.getException();
				if (e != null) {
					if (e instanceof CoreException) {
						IStatus ms = ((CoreException) e).getStatus();
						if (ms.getException() != null)
							sb.append("|-").append( //$NON-NLS-1$
									ms.getException().getMessage());
						else
							sb.append("|-").append(ms.getMessage()); //$NON-NLS-1$
					} else
						sb.append("|-").append(e.getMessage()); //$NON-NLS-1$
				}
			}
		}
		return new Status(IStatus.WARNING, PKG, IStatus.WARNING, sb.toString(), null);
	}

	/**
	 * Searches for updates and patches according to the parameters specified
	 * with a search request, using {@link UpdateChecker}.
	 * 
	 * @param collector
	 *            IUpdateSearchResultCollector - search results are reported to
	 *            this collector.
	 * 
	 * @param searchRequest
	 *            UpdateSearchRequest - indicates the search criteria (see
	 *            {@link UpdateSearchRequest UpdateSearchRequest}).
	 * 
	 * @param monitor
	 *            IProgressMonitor - the progress monitor to use to report
	 *            progress.
	 * 
	 * @return IStatus - the status of the search. If failures were collected
	 *         during the search, a <code>MultiStatus</code> holding them is
	 *         returned.
	 */
	public IStatus search(final IUpdateSearchResultCollector collector,
			final UpdateSearchRequest searchRequest, final IProgressMonitor monitor) {
		_logger.entering(CLAZZ_NAME, "search"); //$NON-NLS-1$
		IStatus status = null;
		try {
			UpdateChecker uc = new UpdateChecker();
			// When any failures are collected, the returned MultiStatus lists them and the search
			// status is dropped.
			status = uc.performEnhancedSearch(collector, searchRequest, monitor, null);
			List failures = uc.getExceptionList();
			if (!failures.isEmpty()) {
				MultiStatus ms = new MultiStatus(PKG, 0,
						Messages.provisioning_request_partial_results, null);
				for (int i = 0; i < failures.size(); i++) {
					Object failure = failures.get(i);
					if (failure instanceof IStatus)
						status = (IStatus) failure;
					else if (failure instanceof CoreException)
						status = ((CoreException) failure).getStatus();
					ms.add(status);
				}
				return ms;
			}
		} catch (InvocationTargetException e) {
			_logger.logp(Level.FINE, CLAZZ_NAME, "search", //$NON-NLS-1$
					"Exception trying to search."); //$NON-NLS-1$
			Throwable t = e.getTargetException();
			if (t instanceof CoreException)
				status = ((CoreException) t).getStatus();
			else
				status = new Status(Status.ERROR, PKG, Status.ERROR,
						"", e); //$NON-NLS-1$
		} catch (OperationCanceledException oce) {
			_logger.logp(Level.FINE, CLAZZ_NAME, "search", //$NON-NLS-1$
					"Search operation was canceled by user."); //$NON-NLS-1$
			// A cancelled search is reported with severity OK and code CANCEL, not as an error.
			status = new Status(IStatus.OK, PKG, IStatus.CANCEL,
					"", null); //$NON-NLS-1$
		}
		return status;
	}

	abstract class ShutdownJob extends Job {
		public ShutdownJob() {
			super(Messages.job_shutdown_operation);
		}

		public boolean belongsTo(Object family) {
			if (family.equals("Shutdown Operation")) //$NON-NLS-1$
				return true;
			else
				return false;
		}
	}

	/**
	 * Writes the shutdown RC file, stops the OSGi framework bundle and exits
	 * the VM, all from a background job.
	 */
	public void shutdown() {
		// The RC file is written and the framework is stopped before the VM exits. If stopping the
		// bundle fails, the VM does not exit.
		ShutdownJob job = new ShutdownJob() {
			protected IStatus run(IProgressMonitor ipm) {
				try {
					ProvisioningUtils
							.shutdownRCFile(1);
					Bundle osgiBundle = Platform
							.getBundle("org.eclipse.osgi"); //$NON-NLS-1$
					osgiBundle.stop();
					System.exit(0);
				} catch (BundleException e) {
					_logger.logp(Level.FINEST, CLAZZ_NAME, "shutdown", //$NON-NLS-1$
							"Bundle exception trying to stop the platform", e); //$NON-NLS-1$
				}
				return Status.OK_STATUS;
			}
		};
		job.setUser(false);
		job.setPriority(Job.INTERACTIVE);
		job.schedule();
	}

	/**
	 * Processes a SAX {@link InputSource}. The actions specified in the
	 * manifest will be logged under the given uid, version and name fields.
	 * 
	 * @param manifest
	 *            A SAX {@link InputSource} representing a Provisioning Manifest
	 *            file.
	 * @param id
	 *            String representing the unique ID of the owning application.
	 * @param version
	 *            String representing the version of the owning application. If
	 *            unspecified, "1.0.0" is assumed.
	 * @param name
	 *            String representing the name of the owning application. It
	 *            must not be null.
	 * @param monitor
	 *            A {@link IProgressMonitor} instance to use to report progress.
	 * @return A status whose severity indicates the overall results of the
	 *         operations. The status for each request can be accessed with
	 *         {@link IStatus#getChildren IStatus.getChildren()}.
	 */
	public IStatus process(InputSource manifest, String id, String version,
			String name, IProgressMonitor monitor) {
		return process(manifest, id, version, name, monitor, false);
	}

	/**
	 * Processes a SAX {@link InputSource}. The actions specified in the
	 * manifest will be logged under the given uid, version and name fields.
	 * 
	 * @param manifest
	 *            A SAX {@link InputSource} representing a Provisioning Manifest
	 *            file.
	 * @param id
	 *            String representing the unique ID of the owning application.
	 * @param version
	 *            String representing the version of the owning application. If
	 *            unspecified, "1.0.0" is assumed.
	 * @param name
	 *            String representing the name of the owning application. It
	 *            must not be null.
	 * @param monitor
	 *            A {@link IProgressMonitor} instance to use to report progress.
	 * @param showLicense
	 *            A Boolean value. If true, then the product license will be
	 *            shown, otherwise no license will be shown.
	 * @return A status whose severity indicates the overall results of the
	 *         operations. The status for each request can be accessed with
	 *         {@link IStatus#getChildren IStatus.getChildren()}.
	 */
	public IStatus process(InputSource manifest, String id, String version,
			String name, IProgressMonitor monitor, boolean showLicense) {
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLAZZ_NAME, "process", "Uid = " + id + //$NON-NLS-1$ //$NON-NLS-2$
					", version = " + version + ", name = " + name); //$NON-NLS-1$ //$NON-NLS-2$
		}
		List requests = null;
		Throwable th = null;
		try {
			requests = ProvisioningUtils.manifestToProvisioningRequests(
					manifest, monitor);
		} catch (SAXParseException spe) {
			String msg = NLS.bind(Messages.manifest_parsing_error, new Object[] {
					String.valueOf(spe.getLineNumber()),
					String.valueOf(spe.getColumnNumber()) });
			_logger.logp(Level.SEVERE, CLAZZ_NAME, "process", //$NON-NLS-1$
					msg, spe);
			th = spe;
		} catch (Throwable t) {
			_logger.logp(Level.SEVERE, CLAZZ_NAME, "process", //$NON-NLS-1$
					Messages.invalid_manifest_error, t);
			th = t;
		}
		IStatus result = null;
		if (th != null) {
			result = new Status(IStatus.ERROR, "com.ibm.rcp.provisioning", 0, //$NON-NLS-1$
					Messages.invalid_manifest_error, th);
			StatusLogger.logInstallStatus(
					"null", //$NON-NLS-1$
					0, 0, 0, 0, 0, Messages.invalid_manifest_error);
		} else {
			ProvisioningRequest[] provisioningRequests = new ProvisioningRequest[requests
					.size()];
			requests.toArray(provisioningRequests);
			result = process(provisioningRequests, id, version, name,
					monitor, showLicense);
		}
		_logger.exiting(CLAZZ_NAME, "process", result); //$NON-NLS-1$
		return result;
	}

	/**
	 * Processes a list of {@link ProvisioningRequest} objects. The actions
	 * will be logged under the given uid, version and name fields.
	 * 
	 * @param requests
	 *            An array of {@link ProvisioningRequest} artifacts to be
	 *            processed. The requests parameter must be a non-null array
	 *            object.
	 * @param id
	 *            String representing the unique ID of the owning application.
	 *            If null, "Admin.added.requests" is used.
	 * @param version
	 *            String representing the version of the owning application. If
	 *            unspecified, "1.0.0" is assumed.
	 * @param name
	 *            String representing the name of the owning application. It
	 *            must not be null.
	 * @param monitor
	 *            A {@link IProgressMonitor} instance to use to report progress.
	 * @return A status whose severity indicates the overall results of the
	 *         operations. The status for each request can be accessed with
	 *         {@link IStatus#getChildren IStatus.getChildren()}.
	 */
	public IStatus process(ProvisioningRequest[] requests, String id,
			String version, String name, IProgressMonitor monitor) {
		return process(requests, id, version, name, monitor, false);
	}

	/**
	 * Processes a list of {@link ProvisioningRequest} objects. The actions
	 * will be logged under the given uid, version and name fields.
	 * 
	 * @param requests
	 *            An array of {@link ProvisioningRequest} artifacts to be
	 *            processed. The requests parameter must be a non-null array
	 *            object.
	 * @param id
	 *            String representing the unique ID of the owning application.
	 *            If null, "Admin.added.requests" is used.
	 * @param version
	 *            String representing the version of the owning application. If
	 *            unspecified, "1.0.0" is assumed.
	 * @param name
	 *            String representing the name of the owning application. It
	 *            must not be null.
	 * @param monitor
	 *            A {@link IProgressMonitor} instance to use to report progress.
	 *            If null, no application request is recorded.
	 * @param showLicense
	 *            A Boolean value. If true, then the product license will be
	 *            shown, otherwise no license will be shown.
	 * @return A status whose severity indicates the overall results of the
	 *         operations. The status for each request can be accessed with
	 *         {@link IStatus#getChildren IStatus.getChildren()}.
	 */
	public IStatus process(ProvisioningRequest[] requests, String id,
			String version, String name, IProgressMonitor monitor, boolean showLicense) {
		// This overload does not use syncObject, unlike the processes run through jobs.
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLAZZ_NAME, "process", //$NON-NLS-1$
					"Uid = " + id + ", version = " + version + ", name = " + name); //$NON-NLS-1$ //$NON-NLS-2$
		}
		IStatus result = Status.OK_STATUS;
		boolean fillInProgress = false;

		if (requests == null) {
			result = new Status(IStatus.ERROR, "com.ibm.rcp.provisioning", 0, //$NON-NLS-1$
					Messages.ProvisioningServiceImpl_missing_request, null);
			_logger.exiting(CLAZZ_NAME, "process", result); //$NON-NLS-1$
			return result;
		}
		// An empty or null version becomes "1.0.0" and a null id becomes "Admin.added.requests". A
		// null name is an error.
		if (version == null || version.length() == 0) {
			version = "1.0.0"; //$NON-NLS-1$
		}
		if (id == null) {
			id = "Admin.added.requests"; //$NON-NLS-1$
		}
		if (name == null) {
			result = new Status(IStatus.ERROR, "com.ibm.rcp.provisioning", 0, //$NON-NLS-1$
					Messages.ProvisioningServiceImpl_missing_name, null);
			_logger.exiting(CLAZZ_NAME, "process", result); //$NON-NLS-1$
			return result;
		}
		// Without a caller monitor, a NullProgressMonitor is used and the application request is
		// not recorded or alerted.
		if (monitor == null) {
			fillInProgress = true;
			monitor = new NullProgressMonitor();
		}

		startProvisioningJob();
		// Set before processInternal so the install step there uses deferred enable.
		PreferenceManager.setPreference("deferEnable", true); //$NON-NLS-1$
		result = processInternal(requests, id, version, name, showLicense, monitor);
		if (result.isOK()) {
			// A restart is needed, either now or from earlier actions. The app is recorded once,
			// all recorded apps are alerted, and the OK result is given code PROVISIONING_PENDED.
			if (result.getCode() == ISTATUS_CODE_RESTART_REQUIRED || isPendingActions()) {
				ApplicationRequest ar = new ApplicationRequest();
				ar.setProvisioningRequests(requests);
				// id cannot be null here, so UID_NOT_SUPPLIED is never used.
				ar.setUid(id == null ? UID_NOT_SUPPLIED : id);
				ar.setVersion(version);
				ar.setName(name);
				if (!fillInProgress) {
					if (!apps.contains(ar))
						apps.add(ar);
					sendProvisioningAlert(apps);
				}
				result = new Status(IStatus.OK, "com.ibm.rcp.provisioning", //$NON-NLS-1$
						PROVISIONING_PENDED, "", null); //$NON-NLS-1$
			} else
				result = new Status(Status.OK, "com.ibm.rcp.provisioning", 0, //$NON-NLS-1$
						"", null); //$NON-NLS-1$
		} else {
			IStatus[] children = result.getChildren();
			if ((children != null) && (children.length > 0)) {
				StringBuffer sb = new StringBuffer(200);
				sb.append(result.getMessage()).append('\n');
				for (int i = 0; i < children.length; i++) {
					IStatus child = children[i];
					if (child.isMultiStatus()) {
						IStatus[] grandChildren = child.getChildren();
						for (int j = 0; j < grandChildren.length; j++) {
							sb.append('\t').append(
									grandChildren[j].getMessage()).append('\n');
						}
					} else {
						sb.append('\t').append(child.getMessage()).append('\n');
					}
				}
				if (result.matches(IStatus.WARNING))
					_logger.logp(Level.WARNING, CLAZZ_NAME, "process", //$NON-NLS-1$
							sb.toString());
				else if (result.matches(IStatus.ERROR))
					_logger.logp(Level.SEVERE, CLAZZ_NAME, "process", //$NON-NLS-1$
							sb.toString());
			} else {
				if (result.matches(IStatus.WARNING))
					_logger.logp(Level.WARNING, CLAZZ_NAME, "process", //$NON-NLS-1$
							result.toString());
				else if (result.matches(IStatus.ERROR))
					_logger.logp(Level.SEVERE, CLAZZ_NAME, "process", //$NON-NLS-1$
							result.toString());
			}
		}
		PreferenceManager
				.removePreference("deferEnable"); //$NON-NLS-1$
		_logger.exiting(CLAZZ_NAME, "process", result); //$NON-NLS-1$
		return result;
	}

	/**
	 * The implementation of the API method
	 * {@link ProvisioningService#restartPrompt(int, int, String, String)}.
	 * Schedules a restart job carrying the given values as job properties,
	 * waits for it and returns the result it stored.
	 * 
	 * @param numSeconds
	 *            The wait time passed to the restart job.
	 * @param numPrompts
	 *            The number of prompts passed to the restart job.
	 * @param optionalApplicationName
	 *            A string (or null) representing the name of the application
	 *            that requires the restart.
	 * @param optionalApplicationVersion
	 *            A string (or null) representing the version of the application
	 *            that requires the restart.
	 * @return The result stored by the restart job, or
	 *         {@link Status#CANCEL_STATUS} if the wait was interrupted.
	 */
	public IStatus restartPrompt(int numSeconds, int numPrompts,
			String optionalApplicationName, String optionalApplicationVersion) {
		Integer numberOfSeconds = new Integer(numSeconds);
		Integer numberOfPrompts = new Integer(numPrompts);
		String applicationName = optionalApplicationName;
		if (applicationName == null || applicationName.length() == 0)
			applicationName = ""; //$NON-NLS-1$
		String applicationVersion = optionalApplicationVersion;
		if (applicationVersion == null || applicationVersion.length() == 0)
			applicationVersion = ""; //$NON-NLS-1$
		// The job does nothing itself. Its properties pass the wait time, prompt count, name,
		// version and a default OK result to whatever acts on this job family.
		ProvisioningRestartJob job = new ProvisioningRestartJob() {
			protected IStatus run(IProgressMonitor ipm) {
				return Status.OK_STATUS;
			}
		};
		job.setProperty(Constants.PROP_PROVISIONING_RESTART_WAIT_TIME,
				numberOfSeconds);
		job.setProperty(
				Constants.PROP_PROVISIONING_RESTART_NUMBER_OF_PROMPTS,
				numberOfPrompts);
		job.setProperty(Constants.PROP_PROVISIONING_RESTART_NAME,
				applicationName);
		job.setProperty(Constants.PROP_PROVISIONING_RESTART_VERSION,
				applicationVersion);
		job.setProperty(Constants.PROP_PROVISIONING_RESULT, Status.OK_STATUS);
		job.setUser(false);
		job.setPriority(Job.INTERACTIVE);
		job.schedule();
		try {
			job.join();
		} catch (InterruptedException e) {
			return Status.CANCEL_STATUS;
		}
		// Returns the value stored under PROP_PROVISIONING_RESULT, which is OK unless something
		// replaced it while the job ran.
		return job.getRestartDialogResult();
	}

	abstract class ProvisioningRestartJob extends Job {
		public ProvisioningRestartJob() {
			super(Messages.job_restart_operation);
		}

		public boolean belongsTo(Object family) {
			if (family.equals("Restart Operation")) //$NON-NLS-1$
				return true;
			else
				return false;
		}

		public IStatus getRestartDialogResult() {
			return (IStatus) getProperty(Constants.PROP_PROVISIONING_RESULT);
		}
	}

	abstract class ProvisioningAlertJob extends Job {
		public ProvisioningAlertJob() {
			super(Messages.job_alert_operation);
		}

		public boolean belongsTo(Object family) {
			if (family.equals("Alert Operation")) //$NON-NLS-1$
				return true;
			else
				return false;
		}
	}

	/**
	 * Schedules an empty job that carries the list of pending app requests as a property, without
	 * waiting for it to finish.
	 */
	private void sendProvisioningAlert(ArrayList appRequests) {
		ProvisioningAlertJob job = new ProvisioningAlertJob() {
			protected IStatus run(IProgressMonitor ipm) {
				return Status.OK_STATUS;
			}
		};
		job.setProperty(Constants.PROP_PROVISIONING_RESTART_APPS, appRequests);
		job.setUser(false);
		job.setPriority(Job.INTERACTIVE);
		job.schedule();
	}

	/**
	 * Schedules an empty job of the provisioning family, which signals that an operation is
	 * starting. The caller does not wait for it.
	 */
	private void startProvisioningJob() {
		ProvisioningJob job = new ProvisioningJob() {
			protected IStatus run(IProgressMonitor ipm) {
				return Status.OK_STATUS;
			}
		};
		job.setUser(false);
		job.setPriority(Job.INTERACTIVE);
		job.schedule();
	}

	/**
	 * Checks if the feature with the specified versioned identifier is
	 * currently installed on the platform.
	 * 
	 * @param vid
	 *            The versioned identifier of the feature that we are checking
	 *            for installation status on the platform
	 * @return True if the feature is installed. False otherwise.
	 */
	public boolean isFeatureInstalled(VersionedIdentifier vid) {
		return ProvisioningUtils.isFeatureInstalled(vid);
	}

	/**
	 * Checks whether the pending actions flag is set, which indicates that
	 * the platform needs to be restarted in order to apply changes.
	 * 
	 * @return True if the pending actions preference is set. False
	 *         otherwise.
	 */
	public boolean isPendingActions() {
		return PreferenceManager.getPreferenceBoolean(
				"pendingActions", false); //$NON-NLS-1$
	}

	/**
	 * For each request, the installed versions of the requested feature that are configured and
	 * are not the same feature are replaced with it. Every successful replace needs a restart.
	 */
	private IStatus replace(List replaceArray, IProgressMonitor monitor) {
		List failures = new ArrayList();
		boolean pendingRestart = false;
		for (int i = 0; i < replaceArray.size(); i++) {
			ProvisioningRequest pr = (ProvisioningRequest) replaceArray.get(i);
			IFeature requestedFeature = ProvisioningUtils
					.getFeatureForProvisioningRequest(pr);

			if (requestedFeature != null) {
				VersionedIdentifier vid1 = requestedFeature.getVersionedIdentifier();
				IFeature[] allFeatures = UpdateUtils
						.getInstalledFeatures(vid1, false);
				if (allFeatures.length > 0) {
					for (int j = 0; j < allFeatures.length; j++) {
						IFeature configuredFeature = allFeatures[j];
						if (!configuredFeature.equals(requestedFeature)
								&& ProvisioningUtils
										.isConfigured(configuredFeature)) {
							IStatus status = OperationsManager.getValidator()
									.validatePendingReplaceVersion(
											configuredFeature, requestedFeature);
							if (status == null) {
								IOperation operation = OperationsManager
										.getOperationFactory()
										.createReplaceFeatureVersionOperation(
												configuredFeature, requestedFeature);
								try {
									operation.execute(monitor, null);
									// The version enabled now leaves the uninstall list, as a
									// feature enabled by doConfigOperations does.
									ProvisioningUtils.removeFeaturesFromUninstallList(vid1.getIdentifier() + "," + vid1.getVersion() //$NON-NLS-1$
											+ "," + requestedFeature.getSite().getURL().toExternalForm() + "|"); //$NON-NLS-1$ //$NON-NLS-2$
									pendingRestart = true;
								} catch (CoreException e) {
									failures.add(e.getStatus());
								} catch (InvocationTargetException e) {
									failures.add(new Status(IStatus.ERROR, PKG,
											0, e.getMessage(), e));
								}
							} else
								failures.add(status);
						}
					}
				} else {
					failures.add(new Status(IStatus.WARNING, PKG, 0, NLS.bind(
							Messages.feature_not_found, vid1), null));
				}
			} else {
				failures.add(new Status(IStatus.WARNING, PKG, 0, NLS.bind(
						Messages.feature_not_found, pr), null));

			}

		}
		return ProvisioningUtils.createStatusFromResults(failures,
				replaceArray.size(), monitor.isCanceled(), pendingRestart);
	}

	/**
	 * Removes the recorded app request with the given uid, then disables and uninstalls the
	 * requests that no other recorded app still uses.
	 */
	private IStatus cancel(List cancelArray, String uid, String version,
			String name, IProgressMonitor monitor) {
		IStatus result = Status.OK_STATUS;

		if (apps.size() > 0) {
			// When no uid matches, the last application request is used
			ApplicationRequest theAppToRemove = null;
			for (int i = 0; i < apps.size(); i++) {
				theAppToRemove = (ApplicationRequest) apps.get(i);
				if (theAppToRemove.getUid().equals(uid)) {
					apps.remove(i);
					break;
				}
			}

			ArrayList finalRequests = new ArrayList();

			ProvisioningRequest[] prs = theAppToRemove
					.getProvisioningRequests();
			for (int i = 0; i < prs.length; i++) {
				ProvisioningRequest pr = prs[i];
				boolean requestMatch = false;
				for (int j = 0; j < apps.size(); j++) {
					ApplicationRequest ar = (ApplicationRequest) apps
							.get(j);
					if (ar.hasProvisioningRequest(pr)) {
						requestMatch = true;
						break;
					}
				}
				if (!requestMatch) {
					if (!finalRequests.contains(pr))
						finalRequests.add(pr);
				}
			}

			if (finalRequests.size() > 0) {
				IStatus updateUserStatus = ProvisioningUtils
						.propagateChangesToUser(finalRequests, uid,
								version, name, true);
				IStatus adminStatus = Status.OK_STATUS;
				if (updateUserStatus.isOK()
						&& ProvisioningUtils.isEffectiveAdmin()) {
					// A copy: propagateChangesToAllUsers drops the user's own features from the
					// list it is given, and they must still be disabled below.
					adminStatus = ProvisioningUtils
							.propagateChangesToAllUsers(new ArrayList(finalRequests), uid,
									version, name, true);
				}
				if (updateUserStatus.isOK() && adminStatus.isOK()) {
					// Runs only after the change has been recorded for this user and, when admin,
					// for all users. A failure anywhere is given code PROVISIONING_FAILURE.
					IStatus disableResult = disable(finalRequests, null,
							monitor, true);
					if (disableResult.isOK()) {
						result = new Status(Status.OK,
								"com.ibm.rcp.provisioning", 0, "", null); //$NON-NLS-1$ //$NON-NLS-2$
					} else
						result = new Status(disableResult.getSeverity(),
								disableResult.getPlugin(), PROVISIONING_FAILURE,
								disableResult.getMessage(), disableResult
										.getException());

				} else {
					// The status that failed: the user's own, else the one for all users
					IStatus failed = updateUserStatus.isOK() ? adminStatus : updateUserStatus;
					result = new Status(failed.getSeverity(),
							failed.getPlugin(), PROVISIONING_FAILURE,
							failed.getMessage(), failed
									.getException());
				}

			} else {
				_logger.logp(Level.FINEST, CLAZZ_NAME, "cancel", //$NON-NLS-1$
						"No features found for the application requests to cancel."); //$NON-NLS-1$
				result = new Status(Status.OK, "com.ibm.rcp.provisioning", 0, //$NON-NLS-1$
						"", null); //$NON-NLS-1$
			}
		} else {
			_logger.logp(Level.FINEST, CLAZZ_NAME, "cancel", //$NON-NLS-1$
					"No application requests to cancel."); //$NON-NLS-1$
			result = new Status(Status.OK, "com.ibm.rcp.provisioning", 0, "", null); //$NON-NLS-1$ //$NON-NLS-2$
		}

		return result;
	}

	/**
	 * Checks every request against the configured feature entries. It returns false as soon as one
	 * id is missing or fails the version check. An empty list gives true.
	 */
	private boolean quickAreFeaturesAlreadyInstalled(List req) {
		_logger.entering(CLAZZ_NAME, "quickAreFeaturesAlreadyInstalled"); //$NON-NLS-1$

		boolean b = true;

		IPlatformConfiguration pConfig = ConfiguratorUtils
				.getCurrentPlatformConfiguration();
		int reqSize = req.size();
		for (int i = 0; i < reqSize && b; i++) {
			// Check if the feature exists
			ProvisioningRequest pr = (ProvisioningRequest) req.get(i);
			IPlatformConfiguration.IFeatureEntry fe = pConfig
					.findConfiguredFeatureEntry(pr.getId());
			if (fe == null) {
				if (_logger.isLoggable(Level.FINEST)) {
					_logger
							.logp(Level.FINEST, CLAZZ_NAME, "quickAreFeaturesAlreadyInstalled", //$NON-NLS-1$
									new StringBuilder("Did not find feature ") //$NON-NLS-1$
											.append(pr.getId()).append(
													" in the configuration") //$NON-NLS-1$
											.toString());
				}
				b = false;
				break;
			}
			// Check the version
			String reqVersion = pr.getVersion();
			String entryVersion = fe.getFeatureVersion();
			String match = pr.getMatch();

			b = ProvisioningUtils.compareVersion(reqVersion, entryVersion,
					match);
			if (!b && _logger.isLoggable(Level.FINEST)) {
				_logger
						.logp(Level.FINEST, CLAZZ_NAME, "quickAreFeaturesAlreadyInstalled", //$NON-NLS-1$
								new StringBuilder("Feature ") //$NON-NLS-1$
										.append(pr.getId()).append(
												" failed version check") //$NON-NLS-1$
										.toString());
			}
		}
		_logger.exiting(CLAZZ_NAME, "quickAreFeaturesAlreadyInstalled", Boolean.valueOf(b)); //$NON-NLS-1$

		return b;
	}

	/**
	 * Retrieves the features of the recorded application requests that need
	 * a platform restart in order to complete.
	 * 
	 * @param id
	 *            The unique identifier of the application whose features are
	 *            wanted, or null for the features of all applications.
	 * @return A {@link java.util.List List} containing the features, or null
	 *         if there are no recorded application requests.
	 */
	public List getPendingFeatures(String id) {
		// With a matching id, only that app's features are returned. With a null id, the features
		// of all apps are merged, to which an app with no requests adds nothing. With an id, an app
		// with no requests sets the result to null.
		List result = new ArrayList();
		if (!apps.isEmpty()) {
			for (int h = 0; h < apps.size(); ++h) {
				ApplicationRequest ar = (ApplicationRequest) apps.get(h);
				String uid = ar.getUid();
				ProvisioningRequest[] prList = ar
						.getProvisioningRequests();
				if (prList.length > 0) {
					List prListAsList = Arrays.asList(prList);
					if (id != null && uid.equals(id)) {
						return ProvisioningUtils
								.getFeaturesFromRequestedFeatures(prListAsList);
					} else if (id == null) {
						List features = ProvisioningUtils
								.getFeaturesFromRequestedFeatures(prListAsList);
						for (int i = 0; i < features.size(); ++i) {
							result.add(features.get(i));
						}
					}
				} else if (id != null) {
					result = null;
				}
			}
		} else {
			result = null;
		}
		return result;
	}
}
