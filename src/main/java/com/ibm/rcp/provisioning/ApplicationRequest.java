/*
 * Holds one application's uid, version and name together with the provisioning requests that make
 * it up, as a serializable value. Equality compares only the three strings and never the request
 * array. hashCode uses just the uid, so two requests with the same uid but different versions
 * share a hash yet stay unequal.
 */
package com.ibm.rcp.provisioning;

import java.io.Serializable;

import org.eclipse.osgi.util.NLS;

public class ApplicationRequest implements Serializable {
	private ProvisioningRequest[] provisioningRequests;
	private String uid = null;
	private String version = null;
	private String name = null;

	
	public ProvisioningRequest[] getProvisioningRequests() {
		return provisioningRequests;
	}

	public void setProvisioningRequests(
			ProvisioningRequest[] provisioningRequests) {
		this.provisioningRequests = provisioningRequests;
	}
	
	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}


	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}	
	
	public boolean equals(Object o){
		if(o == null)
			return false;
		else if(this == o)
			return true;
		else if (!(o instanceof ApplicationRequest))
			return false;
		else {
			ApplicationRequest other = (ApplicationRequest)o;

			if(!fieldMatch(uid, other.uid))
				return false;
			if(!fieldMatch(version, other.version))
				return false;
			if(!fieldMatch(name, other.name))
				return false;
		}
		return true;
	}
	
	public int hashCode(){
		int hash = 0;
		String id = this.getUid();
		if (id != null)
			hash = id.hashCode();
		return hash;
	}

	public String toString(){
		String rc = NLS.bind("[Uid: uid={0}, version={1}, name={2}]\n", new String[]{this.getUid(), this.getVersion(), this.getName()});
		for(int i = 0; this.provisioningRequests != null && i < this.provisioningRequests.length; i++){
			rc = rc + provisioningRequests[i] + "\n";
		}
		return rc;
	}
	
	/**
	 * Compares two strings where null is allowed: two nulls match, a null never matches a
	 * non-null, and otherwise String.equals decides.
	 */
	private boolean fieldMatch(String a, String b){
		if(a == null && b == null)
			return true;
		if(a != null)
			return a.equals(b);
		return false;
	}
	
	/**
	 * Matches by request id alone, so a request that differs only in action or version still
	 * counts as present. The array must have been set, and every element must carry a non-null id.
	 */
	public boolean hasProvisioningRequest(ProvisioningRequest pr) {
		boolean rc = false;
		for (int i=0; i<provisioningRequests.length; i++ ) {
			if (this.provisioningRequests[i].getId().equals(pr.getId())) {
				rc=true;
				break;
			}
		}
		return rc;
	}
}
