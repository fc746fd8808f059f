/*
 * Stand-in for the platform's operating system service: it asks the operating system whether the
 * current user is an administrator (root on Unix, a member of the Administrators group on Windows).
 */
package com.ibm.rcp.os.internal;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class OSServiceImpl {

	private static OSServiceImpl instance = new OSServiceImpl();

	public static OSServiceImpl getOSServiceImpl() {
		return instance;
	}

	/**
	 * @return TRUE when the current user is an administrator
	 */
	public Boolean isCurrentUserAdmin() throws Exception {
		boolean windows = System.getProperty("os.name").startsWith("Windows");
		Process p = Runtime.getRuntime().exec(windows ? new String[] {"net", "session"} : new String[] {"id", "-u"});
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line = in.readLine();
		int rc = p.waitFor();
		return Boolean.valueOf(windows ? rc == 0 : "0".equals(line == null ? null : line.trim()));
	}
}
