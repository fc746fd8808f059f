/*
 * Implements the console command "prov" for the OSGi framework console. The help text lists each
 * subcommand, and _prov reads the first argument and hands off to one handler method per
 * subcommand. Feature actions (install, enable, disable, uninstall, replace, manifest) are turned
 * into ProvisioningRequest objects or an InputSource and passed to a lazily created
 * ProvisioningService, whose result message is printed back. The list subcommands read the local
 * update configuration through SiteManager, and merge goes to ProvisioningManifestUtils.
 */
package com.ibm.rcp.provisioning.internal.utils;

import com.ibm.rcp.provisioning.ProvisioningRequest;
import com.ibm.rcp.provisioning.ProvisioningService;
import com.ibm.rcp.provisioning.ProvisioningServiceFactory;
import com.ibm.rcp.provisioning.internal.core.PreferenceManager;
import com.ibm.rcp.provisioning.internal.core.ProvisioningUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.console.CommandProvider;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.ISiteFeatureReference;
import org.eclipse.update.core.SiteManager;
import org.xml.sax.InputSource;

/**
 * OSGi command provider to provide Provisioning console commands
 * 
 * 
 */
public class ProvisioningCommandProvider implements CommandProvider {

	/**
	 * Cached service instance, shared by every handler through getService(), and null until the
	 * first command that needs it.
	 */
	private ProvisioningService service = null;
	
	public ProvisioningCommandProvider() {
		super();
	}

	/**
	 * Gets the service from ProvisioningServiceFactory on first use and returns the same instance
	 * on later calls, so the list subcommands never create it.
	 */
	private ProvisioningService getService () {
		if ( service == null )
		{
			service = ProvisioningServiceFactory.getInstance();
		}
		return service;
	}
	/**
	 * Falls back to "\n" when the line.separator property is not set, so the help text always has
	 * line breaks.
	 */
	private static final String NEW_LINE = System.getProperty("line.separator", "\n");  //$NON-NLS-1$  //$NON-NLS-2$
	private static final String DASHES = "---"; //$NON-NLS-1$
	private static final String HEADER = "Provisioning Commands";  //$NON-NLS-1$
	private static final String PIPE    = "|";  //$NON-NLS-1$
	private static final String COMMAND_ENABLE = "e"; //$NON-NLS-1$
	private static final String COMMAND_INSTALL = "i"; //$NON-NLS-1$
	private static final String COMMAND_INSTALLENABLE = "ie"; //$NON-NLS-1$
	private static final String COMMAND_DISABLE = "d"; //$NON-NLS-1$
	private static final String COMMAND_UNINSTALL = "u"; //$NON-NLS-1$
	private static final String COMMAND_MANIFEST = "m"; //$NON-NLS-1$
	private static final String COMMAND_LISTUNINSTALL = "lu"; //$NON-NLS-1$
	private static final String COMMAND_LISTCONFIGURED = "lc"; //$NON-NLS-1$
	private static final String COMMAND_LISTSITES = "ls"; //$NON-NLS-1$
	private static final String COMMAND_LISTRAW = "lr"; //$NON-NLS-1$
	private static final String COMMAND_LISTFILTERED = "lf"; //$NON-NLS-1$
	private static final String COMMAND_RESTART = "restart"; //$NON-NLS-1$
	
	private static final String COMMAND_INSTALL_DEFER_ENABLE = "ide"; //$NON-NLS-1$
	private static final String COMMAND_REPLACE = "r"; //$NON-NLS-1$
	private static final String COMMAND_MANIFEST_DEFER_ENABLE = "mde"; //$NON-NLS-1$
	
	private static final String COMMAND_MERGE = "merge"; //$NON-NLS-1$

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.osgi.framework.console.CommandProvider#getHelp()
	 */
	public String getHelp() {
		// Builds one help line per subcommand in the form "\tprov <code> <args> - <description>",
		// framed by a "---Provisioning Commands---" header.
		StringBuffer s = new StringBuffer();
		s.append(NEW_LINE);
		s.append(DASHES).append( HEADER ).append(DASHES).append(NEW_LINE);
		s.append("\tprov "); s.append(COMMAND_ENABLE).append( " <id> <version> - ");  //$NON-NLS-1$  //$NON-NLS-2$
			s.append("Enables a feature");  //$NON-NLS-1$ 
			s.append(NEW_LINE);
		s.append("\tprov "); s.append(COMMAND_DISABLE).append( " <id> <version> - ");  //$NON-NLS-1$  //$NON-NLS-2$
			s.append("Disables a feature");  //$NON-NLS-1$ 
			s.append(NEW_LINE);
		s.append("\tprov "); s.append(COMMAND_UNINSTALL).append( " <id> <version> - ");  //$NON-NLS-1$  //$NON-NLS-2$
			s.append("Uninstalls a feature");  //$NON-NLS-1$ 
			s.append(NEW_LINE);
		s.append("\tprov "); s.append(COMMAND_INSTALL).append( " <id> <version> <url> [true|false] - ");  //$NON-NLS-1$  //$NON-NLS-2$
			s.append("Installs a feature");  //$NON-NLS-1$ 
			s.append(NEW_LINE);
		s.append("\tprov "); s.append(COMMAND_INSTALLENABLE).append( " <id> <version> <url> [ (perfect|compatible|equivalent|greaterOrEqual) [true|false] ] - ");  //$NON-NLS-1$  //$NON-NLS-2$
			s.append("Installs and enables a feature");  //$NON-NLS-1$ 
			s.append(NEW_LINE);
		s.append("\tprov "); s.append(COMMAND_MANIFEST).append( " <url> [true|false] - ");  //$NON-NLS-1$  //$NON-NLS-2$
			s.append("Provisions via a manifest file");  //$NON-NLS-1$ 
			s.append(NEW_LINE);
		s.append("\tprov "); s.append(COMMAND_LISTUNINSTALL).append( " - ");  //$NON-NLS-1$  //$NON-NLS-2$
			s.append("Lists features on the uninstall list");  //$NON-NLS-1$ 
			s.append(NEW_LINE);	
		s.append("\tprov "); s.append(COMMAND_LISTSITES).append( " - ");  //$NON-NLS-1$  //$NON-NLS-2$
			s.append("Lists sites");  //$NON-NLS-1$ 
			s.append(NEW_LINE);	
		s.append("\tprov "); s.append(COMMAND_LISTCONFIGURED).append( " [targetsite] - ");  //$NON-NLS-1$  //$NON-NLS-2$
			s.append("Lists configured features");  //$NON-NLS-1$ 
			s.append(NEW_LINE);	
		s.append("\tprov "); s.append(COMMAND_LISTFILTERED).append( " [targetsite] - ");  //$NON-NLS-1$  //$NON-NLS-2$
			s.append("Lists filtered features");  //$NON-NLS-1$ 
			s.append(NEW_LINE);	
		s.append("\tprov "); s.append(COMMAND_LISTRAW).append( " [targetsite] - ");  //$NON-NLS-1$  //$NON-NLS-2$
			s.append("Lists raw features");  //$NON-NLS-1$ 
			s.append(NEW_LINE);	
		s.append("\tprov "); s.append(COMMAND_RESTART).append( " <wait time> <number of restart prompts> [ <Name of application> <Version of application> ] - ");  //$NON-NLS-1$  //$NON-NLS-2$
			s.append("Requests a platform restart");  //$NON-NLS-1$ 
			s.append(NEW_LINE);
		s.append("\tprov "); s.append(COMMAND_INSTALL_DEFER_ENABLE).append( " <id> <version> <url> [ (perfect|compatible|equivalent|greaterOrEqual) [true|false] ] - ");  //$NON-NLS-1$  //$NON-NLS-2$
			s.append("Installs a feature, but defers the enablement");  //$NON-NLS-1$ 
			s.append(NEW_LINE);
		s.append("\tprov "); s.append(COMMAND_REPLACE).append( " <id> <version> - ");  //$NON-NLS-1$  //$NON-NLS-2$
			s.append("Revert the current enabled feature with the specified feature");  //$NON-NLS-1$ 
			s.append(NEW_LINE);
		s.append("\tprov "); s.append(COMMAND_MANIFEST_DEFER_ENABLE).append( " <id> <version> <url> [true|false] - ");  //$NON-NLS-1$  //$NON-NLS-2$
			s.append("Provisions via a manifest file, but defers the enablement");  //$NON-NLS-1$ 
			s.append(NEW_LINE);
		s.append("\tprov "); s.append(COMMAND_MERGE).append( " <input filename> <output filename> - ");  //$NON-NLS-1$  //$NON-NLS-2$
			s.append("Merges the input filename with the existing install.xml and creates output filename");  //$NON-NLS-1$ 
			s.append(NEW_LINE);
			
		return s.toString();
	}
	
	/**
	 * The framework console runs methods named with a leading underscore as commands, so this
	 * method is reached by typing "prov" followed by a subcommand. Matching is exact and
	 * case-sensitive, and a missing or unknown subcommand does nothing. Exceptions thrown by a
	 * handler, for example from processMerge or processRestart, pass straight out to the console.
	 */
	public void _prov(org.eclipse.osgi.framework.console.CommandInterpreter interpreter) throws Exception
	{
		String command =  interpreter.nextArgument();
		if ( command != null ) {
			if ( command.equals(COMMAND_DISABLE) ) {
				processDisable(interpreter);
			}
			else if ( command.equals(COMMAND_ENABLE) ) {
				processEnable(interpreter);
			}
			else if ( command.equals(COMMAND_INSTALL) ) {
				processInstall(interpreter);
			}
			else if ( command.equals(COMMAND_UNINSTALL) ) {
				processUninstall(interpreter);
			}
			else if ( command.equals(COMMAND_MANIFEST) ) {
				processManifest(interpreter);
			}
			else if ( command.equals(COMMAND_INSTALLENABLE) ) {
				processInstallEnable(interpreter);
			}
			else if ( command.equals(COMMAND_LISTCONFIGURED) ) {
				processListConfigured(interpreter);
			}
			else if ( command.equals(COMMAND_LISTFILTERED) ) {
				processListFiltered(interpreter);
			}
			else if ( command.equals(COMMAND_LISTRAW) ) {
				processListRaw(interpreter);
			}
			else if ( command.equals(COMMAND_LISTSITES) ) {
				processListSites(interpreter);
			}
			else if ( command.equals(COMMAND_LISTUNINSTALL) ) {
				processListUninstall(interpreter);
			}
			else if ( command.equals(COMMAND_RESTART) ) {
				processRestart(interpreter); 
			}
			else if ( command.equals(COMMAND_INSTALL_DEFER_ENABLE) ) {
				processInstallDeferEnable(interpreter);
			}
			else if ( command.equals(COMMAND_REPLACE) ) {
				processReplace(interpreter);
			}
			else if ( command.equals(COMMAND_MANIFEST_DEFER_ENABLE) ) {
				processManifestDeferEnable(interpreter);
			}
			else if ( command.equals(COMMAND_MERGE) ) {
				processMerge(interpreter);
			}
		}
	}
	/**
	 * Handles "prov m <url> [true|false]". Nothing happens when the URL is missing. Otherwise the
	 * URL becomes an InputSource system id and is passed to the service's manifest overload.
	 */
	private void processManifest(org.eclipse.osgi.framework.console.CommandInterpreter interpreter) {
		String url = interpreter.nextArgument();
		if ( url != null ) {
			String trustLocalHost = interpreter.nextArgument();
			boolean tOrF = false;
			// The flag is only parsed when it begins with "true" or "false". new Boolean gives
			// true only for a case-insensitive "true", so "true" yields true, while "trueX" passes
			// this check and still yields false. Anything else leaves the default false.
			if ( trustLocalHost != null && ( trustLocalHost.startsWith("true") || trustLocalHost.startsWith("false") ) ) {  //$NON-NLS-1$  //$NON-NLS-2$
				trustLocalHost.toLowerCase();
				tOrF = new Boolean( trustLocalHost ).booleanValue();
			}
			InputSource source = new InputSource(url);
			interpreter.println(getService().process(source, new NullProgressMonitor(), tOrF).getMessage());					
		}
	}
	/**
	 * Handles "prov u <id> <version>". It sends one request with action "uninstall", and the trust
	 * flag is always false.
	 */
	private void processUninstall(org.eclipse.osgi.framework.console.CommandInterpreter interpreter) {
		String id = interpreter.nextArgument();
		String version = interpreter.nextArgument();
		// Both the id and the version must be present. If either is missing, the command ends
		// without printing anything.
		if ( id != null && version != null )
		{
			ProvisioningRequest request = new ProvisioningRequest();
			request.setAction("uninstall"); //$NON-NLS-1$
			request.setId(id);
			request.setVersion(version);
			interpreter.println(getService().process(new ProvisioningRequest[]{request}, new NullProgressMonitor(), false).getMessage());					
		}
	}
	/**
	 * Handles "prov i <id> <version> <url> [true|false]". The action is "installonly", unlike the
	 * "install" action used by ie and ide.
	 */
	private void processInstall(org.eclipse.osgi.framework.console.CommandInterpreter interpreter) {
		String id = interpreter.nextArgument();
		String version = interpreter.nextArgument();
		String url = interpreter.nextArgument();
		String trustLocalHost = interpreter.nextArgument();
		boolean tOrF = false;
		// The trust argument is read and parsed before the required arguments are checked. The
		// parsing is the same prefix test as in processManifest.
		if ( trustLocalHost != null && ( trustLocalHost.startsWith("true") || trustLocalHost.startsWith("false") ) ) {  //$NON-NLS-1$  //$NON-NLS-2$
			trustLocalHost.toLowerCase();
			tOrF = new Boolean( trustLocalHost ).booleanValue();
		}
		// Id, version and URL are all required. If any is missing, no request is built and nothing
		// is printed.
		if ( id != null && version != null && url != null )
		{
			ProvisioningRequest request = new ProvisioningRequest();
			request.setAction("installonly"); //$NON-NLS-1$
			request.setId(id);
			request.setVersion(version);
			request.setUrl(url);
			interpreter.println(getService().process(new ProvisioningRequest[]{request}, new NullProgressMonitor(), tOrF).getMessage());					
		}
	}
	/**
	 * Handles "prov e <id> <version> [match]". An optional third argument is copied into the
	 * request's match field.
	 */
	private void processEnable(org.eclipse.osgi.framework.console.CommandInterpreter interpreter) {
		String id = interpreter.nextArgument();
		String version = interpreter.nextArgument();
		String match = interpreter.nextArgument();		
		if ( id != null && version != null )
		{
			ProvisioningRequest request = new ProvisioningRequest();
			request.setAction("enable"); //$NON-NLS-1$
			request.setId(id);
			request.setVersion(version);
			// The match field is only set when a third argument was given. Otherwise the request
			// keeps whatever default ProvisioningRequest has.
			if ( match != null ) {
				request.setMatch(match);
			}
			interpreter.println(getService().process(new ProvisioningRequest[]{request}, new NullProgressMonitor(), false).getMessage());					
		}
		
	}
	/**
	 * Handles "prov d <id> <version> [match]". It mirrors processEnable, but with the action
	 * "disable" and the trust flag fixed at false.
	 */
	private void processDisable(org.eclipse.osgi.framework.console.CommandInterpreter interpreter) {
		String id = interpreter.nextArgument();
		String version = interpreter.nextArgument();
		String match = interpreter.nextArgument();		
		if ( id != null && version != null )
		{
			ProvisioningRequest request = new ProvisioningRequest();
			request.setAction("disable"); //$NON-NLS-1$
			request.setId(id);
			request.setVersion(version);
			if ( match != null ) {
				request.setMatch(match);
			}
			interpreter.println(getService().process(new ProvisioningRequest[]{request}, new NullProgressMonitor(), false).getMessage());					
		}
		
	}
	/**
	 * Handles "prov ie". Arguments are read by position in this order: id, version, url, match,
	 * shared, trust. To give a trust value, the match and shared positions must be filled first.
	 */
	private void processInstallEnable(org.eclipse.osgi.framework.console.CommandInterpreter interpreter) {
		String id = interpreter.nextArgument();
		String version = interpreter.nextArgument();
		String url = interpreter.nextArgument();
		String match = interpreter.nextArgument();
		String shared = interpreter.nextArgument();
		String trustLocalHost = interpreter.nextArgument();
		boolean tOrF = false;
		if ( trustLocalHost != null && ( trustLocalHost.startsWith("true") || trustLocalHost.startsWith("false") ) ) {  //$NON-NLS-1$  //$NON-NLS-2$
			trustLocalHost.toLowerCase();
			tOrF = new Boolean( trustLocalHost ).booleanValue();
		}
		if ( id != null && version != null && url != null )
		{
			ProvisioningRequest request = new ProvisioningRequest();
			request.setAction("install"); //$NON-NLS-1$
			request.setId(id);
			request.setVersion(version);
			request.setUrl(url);
			if (match != null)
				request.setMatch(match);
			// Shared is true only for a case-insensitive "true". A missing argument or any other
			// word gives false.
			request.setShared("true".equalsIgnoreCase(shared)); //$NON-NLS-1$
			interpreter.println(getService().process(new ProvisioningRequest[]{request}, new NullProgressMonitor(), tOrF).getMessage());					
		}
	}
	/**
	 * Prints the features stored in the "features.to.uninstall" preference. It does not read any
	 * command arguments.
	 */
	private void processListUninstall( org.eclipse.osgi.framework.console.CommandInterpreter interpreter) {
		
		String uninstallFeatures = PreferenceManager.getPreference("features.to.uninstall"); //$NON-NLS-1$
		
		// The preference is one string of entries separated by "|". For example, "a_1.0|b_2.0"
		// prints two lines. An empty string gives zero tokens and prints the "No features"
		// message.
		StringTokenizer stk = new StringTokenizer(uninstallFeatures, "|"); //$NON-NLS-1$
		if (stk.countTokens()!=0) {
			while( stk.hasMoreTokens() ) {
				interpreter.println( stk.nextToken() );
			}
		}
		else {
			interpreter.println( "No features currently located on the uninstall list");//$NON-NLS-1$
		}
	}
	
	/**
	 * Handles "prov lc [targetsite]". It collects the versioned identifiers of the configured
	 * features, sorts them as strings, and prints each one on its own line after a tab.
	 */
	private void processListConfigured( org.eclipse.osgi.framework.console.CommandInterpreter interpreter)
	{
		String targetSite = interpreter.nextArgument();
		
		// need a map of the list to sort the features
		ArrayList sortedList = new ArrayList();
		
		try
		{
			// A failure anywhere while walking the sites drops the remaining sites; it is printed,
			// then what was gathered so far.
			IConfiguredSite[] cSites = SiteManager.getLocalSite().getCurrentConfiguration().getConfiguredSites();
			// With no target, every configured site is included. With a target, only the sites
			// whose URL string equals it, ignoring case, are included.
			for( int q = 0; q < cSites.length; q++ )
			{
				IConfiguredSite site = cSites[q];
				if( targetSite == null || site.getSite().getURL().toString().equalsIgnoreCase(targetSite) ) 
				{
					IFeatureReference[] features = site.getConfiguredFeatures();
					for( int k = 0; k < features.length; k++)
					{
						// A feature whose identifier cannot be read is skipped without a message,
						// so the rest of the site's features are still listed.
						try 
						{
							sortedList.add(features[k].getVersionedIdentifier().toString());
						} 
						catch (Throwable t) 
						{
							// swallow this
						}
					}
				}
			} // end for list sites
		} // end try
		catch (Throwable c) 
		{
			interpreter.println(c);
		}
		
		// now we sort the list
		Collections.sort(sortedList);
		
		// now we print the list
		for (int z = 0; z< sortedList.size(); z++)
		{
			String printString = "\t" + (String)sortedList.get(z);
            interpreter.println( printString );
		}
	}
	
	/**
	 * Handles "prov ls". It prints the URL of each configured site, one per line after a tab, and
	 * takes no arguments.
	 */
	private void processListSites( org.eclipse.osgi.framework.console.CommandInterpreter interpreter)
	{
		// no sorting here they are nice in the order the come 
		try
		{
			// Sites print in the order the configuration returns them; any failure stops the
			// listing and is printed.
			IConfiguredSite[] cSites = SiteManager.getLocalSite().getCurrentConfiguration().getConfiguredSites();
			for( int q = 0; q < cSites.length; q++ )
			{
				IConfiguredSite site = cSites[q];
				String printString = "\t" + site.getSite().getURL().toString();
				interpreter.println( printString );
			} // end for list sites
		} // end try
		catch (Throwable c) 
		{
			interpreter.println(c);
		}
	}
	
	/**
	 * Handles "prov lr [targetsite]". It matches sites the same way as lc, but lists the site's
	 * raw feature references instead of its configured features.
	 */
	private void processListRaw( org.eclipse.osgi.framework.console.CommandInterpreter interpreter)
	{
		String targetSite = interpreter.nextArgument();
		
		// need a map of the list to sort the features
		ArrayList sortedList = new ArrayList();
		
		try
		{
			IConfiguredSite[] cSites = SiteManager.getLocalSite().getCurrentConfiguration().getConfiguredSites();
			for( int q = 0; q < cSites.length; q++ )
			{
				IConfiguredSite site = cSites[q];
				if( targetSite == null || site.getSite().getURL().toString().equalsIgnoreCase(targetSite) ) 
				{
					// Raw references come from the site object itself, not from the
					// configured-site view used by processListConfigured.
					ISiteFeatureReference[] rFeatures = site.getSite().getRawFeatureReferences();
					for( int k = 0; k < rFeatures.length; k++)
					{
						try 
						{
							sortedList.add(rFeatures[k].getVersionedIdentifier().toString());
						} 
						catch (Throwable t) 
						{
							// swallow this
						}
					}
				}
			} // end for list sites
		} // end try
		catch (Throwable c) 
		{
			interpreter.println(c);
		}
		
		// now we sort the list
		Collections.sort(sortedList);
		
		// now we print the list
		for ( int z = 0; z< sortedList.size(); z++)
		{
			String printString =  "\t" + (String)sortedList.get(z);
            interpreter.println( printString );
		}
	}
	
	/**
	 * Handles "prov lf [targetsite]". Its structure matches lr, with the same site matching,
	 * sorting and output format.
	 */
	private void processListFiltered( org.eclipse.osgi.framework.console.CommandInterpreter interpreter)
	{
		String targetSite = interpreter.nextArgument();
		
		// need a map of the list to sort the features
		ArrayList sortedList = new ArrayList();
		
		try
		{
			IConfiguredSite[] cSites = SiteManager.getLocalSite().getCurrentConfiguration().getConfiguredSites();
			for( int q = 0; q < cSites.length; q++ )
			{
				IConfiguredSite site = cSites[q];
				if( targetSite == null || site.getSite().getURL().toString().equalsIgnoreCase(targetSite) ) 					
				{
				
					// Uses the site's getFeatureReferences rather than getRawFeatureReferences,
					// which is the only difference from processListRaw.
					ISiteFeatureReference[] features = site.getSite().getFeatureReferences();
					for( int k = 0; k < features.length; k++)
					{
						try 
						{
							sortedList.add(features[k].getVersionedIdentifier().toString());
						} 
						catch (Throwable t) 
						{
							// swallow this
						}
					}
				}
			} // end for list sites
		} // end try
		catch (Throwable c) 
		{
			interpreter.println(c);
		}
		
		// now we sort the list
		Collections.sort(sortedList);
		
		// now we print the list
		for (int z = 0; z< sortedList.size(); z++)
		{
			String printString = "\t" + (String)sortedList.get(z);
            interpreter.println( printString );
		}
	}
	
	/**
	 * Handles "prov restart <wait time> <prompts> [name version]". Without a wait time it does
	 * nothing, even if other arguments follow.
	 */
	private void processRestart( org.eclipse.osgi.framework.console.CommandInterpreter interpreter)
	{
		String time = interpreter.nextArgument();
		int sTime = 0;
		String prompts = interpreter.nextArgument();
		int sPrompts = 0;
		
		if( time != null )
		{
			// "now", in any case, leaves the wait time at 0. Any other value must parse as an int,
			// or a NumberFormatException passes out of _prov. A missing prompt count also stays at
			// 0.
			if( !time.equalsIgnoreCase("now") ) //$NON-NLS-1$
			{
				sTime =  new Integer(time).intValue();
			}
			if( prompts != null )
			{
				sPrompts = new Integer(prompts).intValue();
			}
			
			// Missing application name and version are replaced with empty strings. For example,
			// "prov restart now 2" calls restartPrompt(0, 2, "", "").
			String appName = interpreter.nextArgument();
			if( appName == null || appName.length() == 0 )
			{
				appName = ""; //$NON-NLS-1$
			}
			String appVersion = interpreter.nextArgument();
			if( appVersion == null || appVersion.length() == 0 )
			{
				appVersion = ""; //$NON-NLS-1$
			}
			
			// now to call
			interpreter.println( getService().restartPrompt(sTime, sPrompts, appName, appVersion).getMessage() );
		}
	}
	
	/**
	 * Handles "prov ide". It reads arguments and builds the request exactly like
	 * processInstallEnable, but uses the longer process overload.
	 */
	private void processInstallDeferEnable(org.eclipse.osgi.framework.console.CommandInterpreter interpreter) {
		String id = interpreter.nextArgument();
		String version = interpreter.nextArgument();
		String url = interpreter.nextArgument();
		String match = interpreter.nextArgument();
		String shared = interpreter.nextArgument();
		String trustLocalHost = interpreter.nextArgument();
		boolean tOrF = false;
		if ( trustLocalHost != null && ( trustLocalHost.startsWith("true") || trustLocalHost.startsWith("false") ) ) {  //$NON-NLS-1$  //$NON-NLS-2$
			trustLocalHost.toLowerCase();
			tOrF = new Boolean( trustLocalHost ).booleanValue();
		}
		if ( id != null && version != null && url != null )
		{
			ProvisioningRequest request = new ProvisioningRequest();
			request.setAction("install"); //$NON-NLS-1$
			request.setId(id);
			request.setVersion(version);
			request.setUrl(url);
			if (match != null)
				request.setMatch(match);
			request.setShared("true".equalsIgnoreCase(shared)); //$NON-NLS-1$
			// The request goes out with the fixed key "Admin.added.requests", followed by the
			// version and the id. The trust flag is parsed as in the other install handlers.
			interpreter.println(getService().process(new ProvisioningRequest[]{request}, "Admin.added.requests",version , id, new NullProgressMonitor(), tOrF).getMessage());					
		}
	}
	
	/**
	 * Handles "prov r <id> <version>". It sends a single "replace" request with the trust flag
	 * fixed at false, and does nothing if either argument is missing.
	 */
	private void processReplace(org.eclipse.osgi.framework.console.CommandInterpreter interpreter) {
		String id = interpreter.nextArgument();
		String version = interpreter.nextArgument();
		if ( id != null && version != null )
		{
			ProvisioningRequest request = new ProvisioningRequest();
			request.setAction("replace"); //$NON-NLS-1$
			request.setId(id);
			request.setVersion(version);
			interpreter.println(getService().process(new ProvisioningRequest[]{request}, new NullProgressMonitor(), false).getMessage());					
		}
	}
	
	/**
	 * Handles "prov mde <id> <version> <url> [true|false]". All three of url, id and version must
	 * be present before anything is sent.
	 */
	private void processManifestDeferEnable(org.eclipse.osgi.framework.console.CommandInterpreter interpreter) {
		String id = interpreter.nextArgument();
		String version = interpreter.nextArgument();
		String url = interpreter.nextArgument();
		String trustLocalHost = interpreter.nextArgument();
		boolean tOrF = false;
		if ( trustLocalHost != null && ( trustLocalHost.startsWith("true") || trustLocalHost.startsWith("false") ) ) {  //$NON-NLS-1$  //$NON-NLS-2$
			trustLocalHost.toLowerCase();
			tOrF = new Boolean( trustLocalHost ).booleanValue();
		}
		if ( url != null && id != null && version != null  ) {
			InputSource source = new InputSource(url);
			// The manifest URL becomes an InputSource. The id is passed in both the second and the
			// fourth position of the service call, with the version between them.
			interpreter.println(getService().process(source, id, version, id, new NullProgressMonitor(), tOrF).getMessage());					
		}
	}

	
	/**
	 * Performs a manifest merge.
	 * Uses the following parameters along with the command
	 *  merge <inputURL> <outputURL>
	 * @param CommandInterpreter
	 * @throws Exception
	 */
	private void processMerge(CommandInterpreter interpreter) throws Exception 
	{
		// Both arguments are parsed as URLs, so they need a scheme such as "file:". A malformed
		// value throws MalformedURLException out of _prov.
		String sA1 = interpreter.nextArgument();
		String sA2 = interpreter.nextArgument();
		
		// Echoes the two raw arguments to standard output rather than to the console interpreter,
		// even when one of them is null.
		System.out.println(sA1 + " : " + sA2);		
		
		if ((sA1 != null) && (sA2 != null)) 
	 	{			
			// Get the input and output URLs and the existing manifest.
			URL uA1 = new URL(sA1);
			URL uA2 = new URL(sA2);
			URL uManifestUrl = ProvisioningUtils.getProvisioningManifestUrl();
			// When no existing provisioning manifest URL is available, the command ends without
			// merging and prints nothing.
			if (uManifestUrl == null) return;
			
			// Merge the input with the manifest into the output
			ProvisioningManifestUtils.merge(uManifestUrl, uA1, uA2);
		}
	}
}
