package com.ibm.rcp.provisioning.internal.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.eclipse.update.core.VersionedIdentifier;
import org.junit.Test;

/**
 * The match rules by which an installed or found feature satisfies a request, as MatchRule applies
 * them to features and ProvisioningUtils.compareVersion to configured entries.
 */
public class MatchRuleTest {

	private static final String[] RULES = {"perfect", "equivalent", "compatible", "greaterOrEqual"};

	/** Candidate versions against a request for 1.0.0; per rule, whether the candidate satisfies it */
	private static final Object[][] TABLE = {
			{"1.0.0", true, true, true, true},
			{"1.0.1", false, true, true, true},
			{"1.1.0", false, false, true, true},
			{"2.0.0", false, false, false, true},
			{"0.9.9", false, false, false, false}};

	@Test
	public void rulesAcceptTheVersionsTheyName() {
		for (Object[] row : TABLE)
			for (int r = 0; r < RULES.length; r++) {
				String what = row[0] + " " + RULES[r] + " 1.0.0";
				assertEquals(what, row[r + 1], MatchRule.toMatchRule(RULES[r]).test(new VersionedIdentifier("a", (String) row[0]),
						new VersionedIdentifier("a", "1.0.0")));
				assertEquals(what, row[r + 1], ProvisioningUtils.compareVersion("1.0.0", (String) row[0], RULES[r]));
			}
		assertFalse(MatchRule.PERFECT.test(new VersionedIdentifier("b", "1.0.0"), new VersionedIdentifier("a", "1.0.0")));
	}

	@Test
	public void missingOrUnknownRulesFallBack() {
		assertEquals(MatchRule.PERFECT, MatchRule.toMatchRule(" PERFECT "));
		assertEquals(MatchRule.COMPATIBLE, MatchRule.toMatchRule(""));
		assertEquals(MatchRule.COMPATIBLE, MatchRule.toMatchRule("newest"));
		assertEquals(true, ProvisioningUtils.compareVersion("1.0.0", "2.0.0", null));
		assertEquals(false, ProvisioningUtils.compareVersion("2.0.0", "1.0.0", null));
		assertEquals(false, ProvisioningUtils.compareVersion(null, "1.0.0", "perfect"));
	}
}
