package com.ibm.rcp.provisioning.internal.requirements;

import java.util.Hashtable;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.IPlatformEnvironment;
import org.eclipse.update.core.SiteManager;
import org.eclipse.update.search.BaseFilter;

/**
 * Search filter that passes a feature only when its id is a key in the supplied table, the stored
 * FeatureReq matches its versioned identifier, and its environment fits the running platform.
 */
public class RCPUpdateManagerFilter extends BaseFilter {

	private Hashtable updateCheckerFeatureObjects = null;
	
	
	public RCPUpdateManagerFilter (Hashtable updateCheckerFeatureObjects){
		this.updateCheckerFeatureObjects = updateCheckerFeatureObjects;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.update.core.IFilter#accept(org.eclipse.update.core.IFeature)
	 */
	public boolean accept(IFeature feature) {
		boolean result = true;
		FeatureReq req = null;

		String featureID = feature.getVersionedIdentifier().getIdentifier();
		// Lookup is by bare id; the version check is left to FeatureReq.matchedBy. A null table
		// throws here.
		req = (FeatureReq) updateCheckerFeatureObjects.get(featureID);
		if (req != null) {
			result = req.matchedBy(feature.getVersionedIdentifier());
		} else {
			// Features absent from the table are always rejected.
			result = false;
		}
		if (result) {
			result = isValidEnvironment(feature);
		}
		return result;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.update.core.IFilter#accept(org.eclipse.update.core.IFeatureReference)
	 */
	public boolean accept(IFeatureReference rootFeatureReference) {
		boolean result = true;
		try {
			FeatureReq req = null;

			String featureID = rootFeatureReference.getVersionedIdentifier().getIdentifier();
			req = (FeatureReq) updateCheckerFeatureObjects.get(featureID);
			if (req != null) {
				result = req.matchedBy(rootFeatureReference.getVersionedIdentifier());
			} else {
				result = false;
			}
			if (result) {
				// Resolving the reference may throw CoreException, which skips the environment
				// check.
				result = isValidEnvironment(rootFeatureReference.getFeature(new NullProgressMonitor()));
			}
		} catch (CoreException e) {
			// a reference that cannot be resolved is accepted
		}
		// If getFeature throws, result is still true from the id/version match, so the reference
		// passes without an environment check.
		return result;
	}	
	
	/**
	 * Checks if Feature matches platform environment
	 *
	 * @param feature Feature or Feature Reference to check environment against
	 * @return True if matches environment
	 */
	private boolean isValidEnvironment(IPlatformEnvironment feature) {
		// A null feature never matches, so an unresolved reference resolved to null is rejected.
		if (feature == null)
			return false;

		// The feature's OS value itself is not checked.
		final String ws = feature.getWS();
		final String osArch = feature.getOSArch();
		final String nl = feature.getNL();

		// A null attribute means no restriction; each check that is present must pass.
		if (ws != null && !isMatching(ws, SiteManager.getWS()))
			return false;
		if (osArch != null && !isMatching(osArch, SiteManager.getOSArch()))
			return false;
		if (nl != null && !isMatchingLocale(nl, SiteManager.getNL()))
			return false;
		return true;
	}
	
	/**
	 * Checks if containing environment matches contained environment
	 *
	 * @param contains : String of specified environment
	 * @param contained : String of platform environment
	 * @return True if contains matches contained
	 */
	private boolean isMatching(String contains, String contained) {
		// With no platform value nothing matches, even a "*" or empty feature value.
		if (contained == null)
			return false;
		if ("*".equals(contains)) // any
			return true;
		if ("".equals(contains)) // any
			return true;

		//String tokens are separated by commas (",").
		StringTokenizer configValues = new StringTokenizer(contained, ","); //$NON-NLS-1$

		// Both sides are comma lists; one case-insensitive exact token match in any pair is
		// enough, e.g. "win32,gtk" matches "GTK".
		while (configValues.hasMoreTokens()) {
			String currentConfig = configValues.nextToken();

			StringTokenizer envValues = new StringTokenizer(contains, ","); //$NON-NLS-1$

			while (envValues.hasMoreTokens()) {
				String currentEnv = envValues.nextToken();
				if (currentConfig.equalsIgnoreCase(currentEnv)) //whole token must match, cu != cu_rg
					return true;
			}

		}
		return false;
	}
	
	/**
	 * Check for matching locale strings.
	 * 
	 * Unlike other environment matching, wishing to match "en_US" with "en", as well.
	 * 
	 * So UpperCase string.
	 * 
	 * A config of "**" matches any env.
	 * 
	 * @param env
	 * @param cfg
	 * @return True if a locale of env is a prefix of cfg or cfg is a prefix of it
	 */
	private boolean isMatchingLocale(String env, String cfg) {
		if (cfg == null)
			return false;
		// Only the platform side may carry "**"; the feature side uses "*" or empty for any.
		if ("**".equals(cfg)) // wild config
			return true;
		if ("*".equals(env)) // any
			return true;
		if ("".equals(env)) // any
			return true;
		
		String configLocale = cfg.toUpperCase();
		String containsLocale = env.toUpperCase();

		StringTokenizer envvalues = new StringTokenizer(containsLocale, ","); //$NON-NLS-1$

		while (envvalues.hasMoreTokens()) {
			String currentenv = envvalues.nextToken();
			// Prefix match either way, after upper-casing: feature "en" matches platform "en_US",
			// and feature "en_US" matches platform "en". Only the feature side is split on commas.
			if (configLocale.indexOf(currentenv) == 0)
				return true;
			if (currentenv.indexOf(configLocale) == 0)
				return true;
		}
		return false;
	}
}
