package com.ibm.rcp.provisioning.internal.requirements;

import com.ibm.rcp.provisioning.ProvisioningRequest;
import com.ibm.rcp.provisioning.internal.core.MatchRule;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.update.core.VersionedIdentifier;
import org.eclipse.update.internal.core.UpdateCore;

/**
 * This class is used as a wrapper for ProvisioningRequests.
 */
public class FeatureReq
{		
	private static final String CLAZZ_NAME = FeatureReq.class.getName();
	private static final String PKG = FeatureReq.class.getPackage().getName();
	private static Logger _logger = Logger.getLogger(PKG);
	
	private ProvisioningRequest	req;
	private URL					url;
	private MatchRule			matchRule;
	
	public FeatureReq()
	{
		req = null;
		url = null;
		matchRule = null;
	}
	
	/**
	 * request must not be null. The copy is made before setUrl and setMatchRule run, because both of
	 * them read from req.
	 */
	public FeatureReq(ProvisioningRequest request)
	{	
		// defensive copy so the original request doesn't get changed
		ProvisioningRequest reqcopy = new ProvisioningRequest();
		reqcopy.setAction(request.getAction());
		reqcopy.setId(request.getId());
		reqcopy.setMatch(request.getMatch());
		reqcopy.setShared(request.isShared());
		reqcopy.setTargetSite(request.getTargetSite());
		reqcopy.setUrl(request.getUrl());
		reqcopy.setVersion(request.getVersion());
		req = reqcopy;
		url = null;

		// setUrl has to run after req is assigned, because it reads the URL string from the copy.
		setUrl();
		setMatchRule();				
	}	
	
	/**
	 * Returns <code>true</code> if this feature is shared.
	 * @return <code>true</code> if this feature is shared.
	 */

	public boolean getShared()
	{
		return req.isShared();
	}
	
	/**
	 * Returns the name of the install location for this feature. 
	 * @return the name of the install location for this feature.
	 */

	public String getTargetSite()
	{
		return req.getTargetSite();
	}
	
	/**
	 * Returns the action to perform on the feature.
	 * @return the action to perform on the feature.
	 */

	public String getAction()
	{
		return req.getAction();
	}
	
	/**
	 * Returns a versioned identifier representing the feature this request represents.
	 * @return a versioned identifier representing the feature this request represents.
	 */
	public VersionedIdentifier getVersionedIdentifier()
	{		
		// A new identifier is built on every call, so compare it with equals and not with ==.
		return new VersionedIdentifier(req.getId(), req.getVersion());
	}
	
	/**
	 * Checks if a provided versioned identifier matches
	 * what this feature request is looking for
	 * @return true if the versioned identifier matches else false.
	 */
	public boolean matchedBy(VersionedIdentifier id)
	{
		// The test is given the candidate first and this request's identifier second.
		return this.getMatchRule().test(id, getVersionedIdentifier());
	}

	/**
	 * Returns the matchRule.
	 * 
	 * @return MatchRule
	 */
	public MatchRule getMatchRule()
	{
		return matchRule;
	}

	/**
	 * Sets the matchRule.
	 */
	private void setMatchRule()
	{		
		String match = req.getMatch();
		
		// An empty match counts the same as null. Both fall back to the update.core updateVersions
		// default preference, and if that is empty too, to COMPATIBLE.
		if (match == null || match.equals("")) {
			match = UpdateCore.getPlugin().getPluginPreferences().getDefaultString("org.eclipse.update.core.updateVersions");
						
			if (match != null && !match.equals("")) {
				_logger.logp(Level.FINEST, CLAZZ_NAME, "setMatchRule", "Match rule not specified, using Eclipse preference: " + match);  
			} else {
				match = MatchRule.COMPATIBLE.toString();  // fall-back to compatible if no preference or preference is null
				_logger.logp(Level.FINEST, CLAZZ_NAME, "setMatchRule", "Eclipse Match rule preference not found, using default: " + match);
			}
		}
		
		// The match string is converted as it stands. If toMatchRule does not recognize it, the
		// result depends on that method.
		this.matchRule = MatchRule.toMatchRule(match);
	}

	/**
	 * Returns the featureName.
	 * @return String
	 */
	public String getId()
	{
		return req.getId();
	}
	
	/**
	 * Returns the featureVersion.
	 * @return String
	 */
	public String getVersion()
	{
		return req.getVersion();
	}
	
	/**
	 * Returns the featureUrl.
	 * @return URL
	 */
	public URL getUrl()
	{
		return url;
	}
	
	/**
	 * Sets the featureUrl.
	 */
	private void setUrl()
	{
		try
		{
			if (req.getUrl() != null)
			{				
				this.url = new URL(req.getUrl());
			}						
		}
		catch (MalformedURLException ex)
		{			
			// A malformed URL string leaves url null, the same as when no URL was given at all. No
			// error is reported.
			this.url = null; 
		}
	}

	/**
	 * Returns the ProvisioningRequest.
	 * @return ProvisioningRequest
	 */
	public ProvisioningRequest getReq()
	{
		return req;
	}
	
	/**
	* Returns true if the given identifier equals this request's
	* versioned identifier, otherwise returns false.
	* @return boolean
	*/
	public boolean equals(VersionedIdentifier vi)
	{
		// This overloads equals rather than overriding Object.equals, so collections never call
		// it. vi must not be null.
		return vi.equals(this.getVersionedIdentifier());
	}	
	
}
