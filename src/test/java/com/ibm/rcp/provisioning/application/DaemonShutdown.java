package com.ibm.rcp.provisioning.application;

import org.eclipse.core.runtime.jobs.Job;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.ibm.rcp.provisioning.InsidePlatform;

/**
 * The daemon's shutdown command, run by DaemonCommandTest in a JVM of its own: the command stops
 * the platform and ends the JVM before this test can end.
 */
@RunWith(InsidePlatform.class)
public class DaemonShutdown {

	@Test
	public void shutdown() throws Exception {
		System.out.println("rcp.home=" + System.getProperty("rcp.home"));
		DaemonCommandTest.handler().execute(new String[] {DaemonCommandTest.COMMAND, "-shutdownOperation"}, 0, null);
		Job.getJobManager().join("Shutdown Operation", null);
	}
}
