/*
 * Stand-in for the verification result of a modified update manager, which also reports the
 * signer's and the time stamp authority's certificates. The served update manager has no such type.
 */
package org.eclipse.update.core;

import java.security.cert.Certificate;

public interface IVerificationResult2 extends IVerificationResult {

	/**
	 * @return the bits of the verification's findings
	 */
	public int getVerificationCodes();

	public Certificate[] getSignerCertificates();

	public Certificate[] getTSACertificates();
}
