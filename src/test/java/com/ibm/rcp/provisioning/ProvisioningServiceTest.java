/*
 * Drives the plug-in's ProvisioningService from inside one running platform that InsidePlatform
 * starts, and checks the results against the computed feature list, the plug-in's preferences and
 * the files in the data folder. The update site at SITE is built once, before any test, with
 * demo.a to demo.e at 1.0.0, and every request points at it. The tests share the platform's state.
 * b installs, enables, disables and cancels features and leaves a restart outstanding. c, d and f
 * then look at what b left, so the name order fixed on the class is what makes them hold.
 */
package com.ibm.rcp.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.VersionedIdentifier;
import org.eclipse.update.search.UpdateSearchRequest;
import org.eclipse.update.search.UpdateSearchScope;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.xml.sax.InputSource;

import com.ibm.rcp.provisioning.internal.core.PreferenceManager;
import com.ibm.rcp.provisioning.internal.core.ProvisioningUtils;
import com.ibm.rcp.provisioning.internal.impl.Constants;
import com.ibm.rcp.provisioning.internal.messages.Messages;

/**
 * The ProvisioningService calls of another plug-in, made inside the running platform. The methods
 * run in name order on one platform: b provisions the features that c, d and f look at.
 */
@RunWith(InsidePlatform.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProvisioningServiceTest {

	/**
	 * The runner sets rcp.data before it defines this class, so this static initializer sees the
	 * fresh platform copy's data folder.
	 */
	static final File DATA = new File(System.getProperty("rcp.data"));
	/**
	 * The data folder's parent is the platform copy's own folder, so the site sits beside home and
	 * data and is new for each run.
	 */
	static final File SITE = new File(DATA.getParentFile(), "site");

	/**
	 * JUnit makes a new instance for each test method, so this is fetched again each time; the
	 * state the tests share lives in the platform, not in these fields.
	 */
	final ProvisioningService service = ProvisioningServiceFactory.getInstance();
	final NullProgressMonitor monitor = new NullProgressMonitor();

	/**
	 * Runs once before the first test. Each feature call adds one entry to the same site.xml, so
	 * after the loop it lists all five features.
	 */
	@BeforeClass
	public static void site() throws Exception {
		for (String id : new String[] {"demo.a", "demo.b", "demo.c", "demo.d", "demo.e"})
			TestPlatform.feature(SITE, id, "1.0.0");
	}

	/**
	 * Every request names the one shared site, so a test only has to choose the action, id and
	 * version.
	 */
	static ProvisioningRequest request(String action, String id, String version) {
		ProvisioningRequest r = new ProvisioningRequest();
		r.setAction(action);
		r.setId(id);
		r.setVersion(version);
		r.setUrl(TestPlatform.url(SITE));
		return r;
	}

	/**
	 * The features come as a raw list and are cast one by one. Sorting makes the comparisons
	 * independent of order. Duplicates are kept, as the pending list for all applications needs.
	 */
	static List<String> ids(List features) {
		List<String> ids = new ArrayList<String>();
		for (Object f : features)
			ids.add(((IFeature) f).getVersionedIdentifier().getIdentifier());
		Collections.sort(ids);
		return ids;
	}

	/**
	 * The ids from the utility's feature computation with its flag set; the tests compare these
	 * with what enable, disable and cancel should leave configured.
	 */
	static List<String> configured() throws Exception {
		return ids(ProvisioningUtils.computeFeatures(true));
	}

	/**
	 * Searches one site, registered under the name "site". The collector stores each feature's
	 * versioned identifier as text, such as demo.a_1.0.0.
	 */
	IStatus search(String site, final List<String> found) throws Exception {
		UpdateSearchScope scope = new UpdateSearchScope();
		scope.addSearchSite("site", new URL(site), null);
		return service.search(f -> found.add(f.getVersionedIdentifier().toString()),
				new UpdateSearchRequest(UpdateSearchRequest.createDefaultSiteSearchCategory(), scope), monitor);
	}

	@Test
	public void a_searchHandsTheSitesFeaturesToTheCollector() throws Exception {
		// First the real site: all five features reach the collector and the status is OK.
		List<String> found = new ArrayList<String>();
		assertTrue(search(TestPlatform.url(SITE), found).isOK());
		Collections.sort(found);
		assertEquals(Arrays.asList("demo.a_1.0.0", "demo.b_1.0.0", "demo.c_1.0.0", "demo.d_1.0.0", "demo.e_1.0.0"), found);

		// A folder that was never made, so the site.xml it names cannot be read.
		String missing = TestPlatform.url(new File(SITE.getParentFile(), "nosite/site.xml"));
		found.clear();
		IStatus status = search(missing, found);
		assertEquals(IStatus.ERROR, status.getSeverity());
		// The error nests two levels deep, and the inner status's message names the URL that
		// failed.
		assertTrue(status.getChildren()[0].getChildren()[0].getMessage().contains(missing));
		assertEquals(0, found.size());
	}

	/**
	 * Four applications, app.one, app.none, app.two and app.three, share one outstanding restart;
	 * the pending lists are kept per application.
	 */
	@Test
	public void b_processPendsAnApplicationsRequestsAndCancelTakesThemBack() throws Exception {
		// installed now, enabled at the restart
		IStatus status = service.process(new ProvisioningRequest[] {request("install", "demo.a", "1.0.0"),
				request("install", "demo.b", "1.0.0")}, "app.one", "1.0", "App One", monitor, false);
		// A pended request is not a failure: the severity stays OK and only the code tells the
		// caller a restart is needed.
		assertEquals(Status.OK, status.getSeverity());
		assertEquals(ProvisioningService.PROVISIONING_PENDED, status.getCode());
		// The two installs pend under app.one, and neither feature is in the computed list yet.
		assertEquals(Arrays.asList("demo.a", "demo.b"), ids(service.getPendingFeatures("app.one")));
		assertEquals(Collections.emptyList(), configured());
		// an application that asks for nothing while the restart is outstanding
		assertTrue(service.process(new ProvisioningRequest[0], "app.none", "1.0", "App None", monitor, false).isOK());
		// The overload without application values enables the two installed features, and both
		// then appear in the computed list.
		assertTrue(service.process(new ProvisioningRequest[] {request("enable", "demo.a", "1.0.0"),
				request("enable", "demo.b", "1.0.0")}, monitor, false).isOK());
		assertEquals(Arrays.asList("demo.a", "demo.b"), configured());

		// a disable needs a restart too
		status = service.process(new ProvisioningRequest[] {request("install", "demo.c", "1.0.0"),
				request("disable", "demo.a", "1.0.0")}, "app.two", "1.0", "App Two", monitor, false);
		assertEquals(ProvisioningService.PROVISIONING_PENDED, status.getCode());
		// The service as a whole now reports pending actions, which test f relies on.
		assertTrue(service.isPendingActions());
		assertEquals(Arrays.asList("demo.a", "demo.c"), ids(service.getPendingFeatures("app.two")));
		// A null application gives the pending features of every application. demo.a appears
		// twice, once for app.one's install and once for app.two's disable.
		assertEquals(Arrays.asList("demo.a", "demo.a", "demo.b", "demo.c"), ids(service.getPendingFeatures(null)));
		// The disable already drops demo.a from the computed list, although it is still listed as
		// pending.
		assertEquals(Arrays.asList("demo.b"), configured());

		// the manifest form, for a third application, while the restart is outstanding
		String manifest = "<install><requirements><feature id=\"demo.d\" version=\"1.0.0\" url=\"" + TestPlatform.url(SITE)
				+ "\"/><feature id=\"demo.e\" version=\"1.0.0\" url=\"" + TestPlatform.url(SITE) + "\"/></requirements></install>";
		// The XML manifest pends the same way as a request array, here under app.three at version
		// 2.0.
		status = service.process(new InputSource(new StringReader(manifest)), "app.three", "2.0", "App Three", monitor, false);
		assertEquals(ProvisioningService.PROVISIONING_PENDED, status.getCode());
		assertEquals(Arrays.asList("demo.d", "demo.e"), ids(service.getPendingFeatures("app.three")));

		// Cancel requests for app.three's two features. They leave the computed list as it was and
		// put both features on the uninstall preference, each as "id,version,".
		status = service.process(new ProvisioningRequest[] {request("cancel", "demo.d", "1.0.0"), request("cancel", "demo.e", "1.0.0")},
				"app.three", "2.0", "App Three", monitor, false);
		assertTrue(status.isOK());
		assertEquals(Arrays.asList("demo.b"), configured());
		String uninstall = PreferenceManager.getPreference("features.to.uninstall");
		assertTrue(uninstall, uninstall.contains("demo.d,1.0.0,") && uninstall.contains("demo.e,1.0.0,"));
		// Cancelling app.three's features leaves app.two's pending entries untouched.
		assertEquals(Arrays.asList("demo.a", "demo.c"), ids(service.getPendingFeatures("app.two")));

		// two requests that ask for one feature in two ways: nothing is done
		status = service.process(new ProvisioningRequest[] {request("install", "demo.e", "1.0.0"),
				request("install", "demo.e", "2.0.0")}, "app.three", "1.0", "App Three", monitor, false);
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertEquals(Messages.ProvisioningRequestValidator_conflicting_requests, status.getMessage());
		assertEquals(Arrays.asList("demo.b"), configured());

		// A null array is refused with its own message, as is a manifest whose root element is
		// never closed.
		status = service.process((ProvisioningRequest[]) null, "app.one", "1.0", "App One", monitor, false);
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertEquals(Messages.ProvisioningServiceImpl_missing_request, status.getMessage());
		status = service.process(new InputSource(new StringReader("<install>")), "app.two", "2.0", "App Two", monitor, false);
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertEquals(Messages.invalid_manifest_error, status.getMessage());
	}

	@Test
	public void c_processDeferredActionsRemovesTheFeaturesOnTheUninstallList() throws Exception {
		// A null monitor is refused before any deferred work is done, so the uninstall list is
		// still there for the call that follows.
		IStatus status = service.processDeferredActions(null);
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertEquals(Messages.ProvisioningServiceImpl_missing_monitor, status.getMessage());

		// This run empties the uninstall preference that b filled.
		assertTrue(service.processDeferredActions(monitor).isOK());
		assertEquals("", PreferenceManager.getPreference("features.to.uninstall"));
		String platformXml = new String(Files.readAllBytes(new File(DATA, ".config/org.eclipse.update/platform.xml").toPath()),
				StandardCharsets.UTF_8);
		// platform.xml no longer names demo.d or demo.e, and their feature folders are removed
		// from the data folder. demo.b stays configured, and demo.c's folder, still pending for
		// app.two, is kept.
		assertFalse(platformXml, platformXml.contains("id=\"demo.d\"") || platformXml.contains("id=\"demo.e\""));
		assertTrue(platformXml, platformXml.contains("id=\"demo.b\""));
		File features = new File(DATA, "applications/eclipse/features");
		assertFalse(new File(features, "demo.d_1.0.0").exists() || new File(features, "demo.e_1.0.0").exists());
		assertTrue(new File(features, "demo.c_1.0.0").exists());
	}

	@Test
	public void d_isFeatureInstalledAtThatVersionOrLater() throws Exception {
		// The check passes at the installed version or any lower one. demo.b is at 1.0.0, so 1.0.0
		// and 0.9.0 pass and 1.0.1 does not. demo.d was removed in c, and demo.z never existed.
		assertTrue(service.isFeatureInstalled(new VersionedIdentifier("demo.b", "1.0.0")));
		assertTrue(service.isFeatureInstalled(new VersionedIdentifier("demo.b", "0.9.0")));
		assertFalse(service.isFeatureInstalled(new VersionedIdentifier("demo.b", "1.0.1")));
		assertFalse(service.isFeatureInstalled(new VersionedIdentifier("demo.d", "1.0.0")));
		assertFalse(service.isFeatureInstalled(new VersionedIdentifier("demo.z", "1.0.0")));
	}

	@Test
	public void e_restartPromptSchedulesTheRestartJobWithItsValues() throws Exception {
		// The listener plays the restart dialog. When a job of the "Restart Operation" family
		// starts, it records the job's four restart properties and sets a CANCEL status as the
		// job's result.
		final List<Object> seen = new ArrayList<Object>();
		final IStatus later = new Status(IStatus.CANCEL, "com.ibm.rcp.provisioning", 0, "later", null);
		JobChangeAdapter restartUi = new JobChangeAdapter() {
			public void running(IJobChangeEvent event) {
				Job job = event.getJob();
				if (job.belongsTo("Restart Operation")) {
					seen.addAll(Arrays.asList(job.getProperty(Constants.PROP_PROVISIONING_RESTART_WAIT_TIME),
							job.getProperty(Constants.PROP_PROVISIONING_RESTART_NUMBER_OF_PROMPTS),
							job.getProperty(Constants.PROP_PROVISIONING_RESTART_NAME),
							job.getProperty(Constants.PROP_PROVISIONING_RESTART_VERSION)));
					job.setProperty(Constants.PROP_PROVISIONING_RESULT, later);
				}
			}
		};
		Job.getJobManager().addJobChangeListener(restartUi);
		try {
			// restartPrompt hands back the result the listener set. The second call passes zero
			// prompts and a null name and version.
			assertEquals(later, service.restartPrompt(30, 3, "App One", "1.0"));
			assertEquals(later, service.restartPrompt(5, 0, null, null));
		} finally {
			Job.getJobManager().removeJobChangeListener(restartUi);
		}
		// The properties come back boxed, so the expected list is built as a list of Object. The
		// null name and version of the second prompt were stored as empty strings.
		assertEquals(Arrays.asList((Object) 30, 3, "App One", "1.0", 5, 0, "", ""), seen);
		// With no listener setting a result, the prompt gives an OK status.
		assertTrue(service.restartPrompt(1, 1, "App One", "1.0").isOK());
	}

	@Test
	public void f_theNextStartClearsThePendingActions() throws Exception {
		// The pending actions are those b left.
		assertTrue(service.isPendingActions());
		// A second, fresh platform copy gets the running platform's preferences file, so it starts
		// with pendingActions=true.
		TestPlatform next = new TestPlatform();
		File prefs = new File(next.data, TestPlatform.PREFS);
		prefs.getParentFile().mkdirs();
		Files.copy(new File(DATA, TestPlatform.PREFS).toPath(), prefs.toPath());
		assertTrue(new String(Files.readAllBytes(prefs.toPath()), StandardCharsets.UTF_8).contains("pendingActions=true"));
		// Only starting the copy at its console, with one command typed, is needed. Afterwards the
		// file is gone or no longer holds the pendingActions key.
		next.console("prov lu");
		assertFalse(prefs.exists() && new String(Files.readAllBytes(prefs.toPath()), StandardCharsets.UTF_8).contains("pendingActions"));
	}
}
