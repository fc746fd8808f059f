/*
 * Checks ProvisioningRequestValidator on arrays and lists of requests. validate returns null when
 * every request passes and an error status with one child per faulty entry otherwise.
 * checkConflictingRequests removes exact duplicates from the list in place and reports two
 * requests for one feature with different versions.
 */
package com.ibm.rcp.provisioning.internal.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.junit.Test;

import com.ibm.rcp.provisioning.ProvisioningRequest;

public class ProvisioningRequestValidatorTest {

	/**
	 * Builds a request from its five settable fields; any of them may be null to test a missing
	 * value.
	 */
	private static ProvisioningRequest request(String action, String id, String version, String url, String match) {
		ProvisioningRequest r = new ProvisioningRequest();
		r.setAction(action);
		r.setId(id);
		r.setVersion(version);
		r.setUrl(url);
		r.setMatch(match);
		return r;
	}

	@Test
	public void acceptsWellFormedRequestsAndReportsEachFaultyOne() {
		// Each request here is expected to pass, showing that version, url and match may be absent
		// for actions other than install.
		assertNull(ProvisioningRequestValidator.validate(new ProvisioningRequest[] {
				request("install", "a", "1.0.0", "file:/site/", "perfect"),
				request("installonly", "a", null, null, null),
				request("disable", "a", null, null, "greaterOrEqual"),
				request("replace", "a", "1.0.0", null, null) }));
		// Each of the eight entries is faulty in one way, for example a missing id, the version
		// 1.x, an ftp url, the rule newest, the action upgrade and a null entry, so the status has
		// eight children.
		IStatus status = ProvisioningRequestValidator.validate(new ProvisioningRequest[] {
				request("install", null, "1.0.0", "file:/site/", null),
				request("install", "a", "1.x", "file:/site/", null),
				request("install", "a", "1.0.0", "ftp://host/site/", null),
				request("install", "a", "1.0.0", "file:/site/", "newest"),
				request("uninstall", "a", "1.0.0", null, "Perfect"),
				request("enable", "a", "one", null, null),
				request("upgrade", "a", "1.0.0", null, null),
				null });
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertEquals(8, status.getChildren().length);
	}

	@Test
	public void dropsIdenticalDuplicatesAndReportsConflictingRequests() {
		List requests = new ArrayList(Arrays.asList(request("install", "a", "1.0.0", "file:/site/", null),
				request("install", "b", "1.0.0", "file:/site/", null), request("install", "a", "1.0.0", "file:/site/", null)));
		// The second a 1.0.0 request equals the first in every field, so it is removed and no
		// status is returned.
		assertNull(ProvisioningRequestValidator.checkConflictingRequests(requests));
		assertEquals(2, requests.size());
		requests.add(request("install", "b", "2.0.0", "file:/site/", null));
		assertNotNull(ProvisioningRequestValidator.checkConflictingRequests(requests));
		assertEquals(3, requests.size());
		// requests that name no feature conflict with none
		requests = new ArrayList(Arrays.asList(request("disableAll", null, null, null, null), request("replace", null, null, null, null),
				request("install", "a", "1.0.0", "file:/site/", null)));
		assertNull(ProvisioningRequestValidator.checkConflictingRequests(requests));
	}
}
