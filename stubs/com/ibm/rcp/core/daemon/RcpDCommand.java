/*
 * Stand-in for the platform daemon's command interface. The daemon is a host program that is not
 * part of this plug-in; it creates a command handler and calls execute with the command's arguments.
 */
package com.ibm.rcp.core.daemon;

import org.eclipse.core.runtime.IConfigurationElement;

public interface RcpDCommand {

	/**
	 * Handles the arguments of one daemon command.
	 */
	public void execute(String[] args, int returnCode, IConfigurationElement result);
}
