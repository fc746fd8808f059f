/*
 * Describes one feature operation: which feature id and version to act on, where to fetch it, how
 * loosely versions may match, what action to take and whether the target is a shared or per-user
 * area. The MATCH_ and ACTION_ constants name the expected values for the match and action fields,
 * though the setters accept any string. The shared flag starts from the current multi-user mode.
 * Equality checks every field, while hashing uses only the id.
 */
package com.ibm.rcp.provisioning;

import com.ibm.rcp.provisioning.internal.utils.AccessUtils;

import java.io.Serializable;

import org.eclipse.osgi.util.NLS;

public class ProvisioningRequest implements Serializable {

	private String id;
	private String url;
	private String match;
	private String version;
	private String action;
	private boolean shared = false;  //Is the feature being installed to a user or shared area
	private String targetSite;


	public static final String MATCH_PERFECT = "perfect";
	public static final String MATCH_EQUIVALENT = "equivalent";
	public static final String MATCH_COMPATIBLE = "compatible";
	public static final String MATCH_GREATER_OR_EQUAL = "greaterOrEqual";
	
	public static final String ACTION_INSTALL = "install";	
	public static final String ACTION_ENABLE = "enable";
	public static final String ACTION_INSTALLONLY = "installonly";
	public static final String ACTION_DISABLE = "disable";
	public static final String ACTION_UNINSTALL = "uninstall";
	public static final String ACTION_IGNORE = "ignore";
	public static final String ACTION_REPLACE = "replace";
	public static final String ACTION_CANCEL = "cancel";
	
	public ProvisioningRequest(){
		// A request built without calling setShared therefore targets the shared area whenever the
		// installation runs in multi-user mode.
		this.shared = AccessUtils.isMultiUserMode();
	}
	
	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getMatch() {
		return match;
	}
	
	public void setMatch(String match) {
		this.match = match;
	}
	
	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getTargetSite() {
		return targetSite;
	}

	public void setTargetSite(String targetSite) {
		// An empty target site is stored as null, so an empty string and null compare equal in
		// equals.
		if(targetSite != null && targetSite.length() == 0)
			targetSite = null;
		this.targetSite = targetSite;
	}
	
	public boolean equals(Object o){
		if(o == null)
			return false;
		else if(this == o)
			return true;
		else if (!(o instanceof ProvisioningRequest))
			return false;
		else {
			ProvisioningRequest other = (ProvisioningRequest)o;
			if(!fieldMatch(id, other.id))
				return false;
			if(this.shared != other.shared)
				return false;
			if(!fieldMatch(action, other.action))
				return false;
			if(!fieldMatch(version, other.version))
				return false;
			if(!fieldMatch(url, other.url))
				return false;
			if(!fieldMatch(match, other.match))
				return false;
			if(!fieldMatch(targetSite, other.targetSite))
				return false;
		}
		return true;
	}
	
	/**
	 * Hashing on the id alone stays consistent with equals, because equal requests always share an
	 * id; every request with a null id hashes to 0.
	 */
	public int hashCode(){
		int hash = 0;
		String id = this.getId();
		if (id != null)
			hash = id.hashCode();
		return hash;
	}

	public String toString(){
		// Placeholders index into the array by position, so action is {5} and targetSite is {6}
		// even though both appear earlier in the text.
		return NLS.bind("[ProvisioningRequest: id={0}, version={1}, action={5}, url={2}, match={3}, shared={4}, targetSite={6}]", new String[]{this.getId(), this.getVersion(), this.getUrl(), this.getMatch(), String.valueOf(this.isShared()), this.getAction(), this.getTargetSite()});
	}
	
	private boolean fieldMatch(String a, String b){
		if(a == null && b == null)
			return true;
		if(a != null)
			return a.equals(b);
		return false;
	}
}
