package com.ibm.rcp.provisioning.internal.core;

import com.ibm.rcp.os.internal.OSServiceImpl;
import com.ibm.rcp.provisioning.ProvisioningRequest;
import com.ibm.rcp.provisioning.ProvisioningService;
import com.ibm.rcp.provisioning.internal.impl.Constants;
import com.ibm.rcp.provisioning.internal.impl.InstallManifestParser;
import com.ibm.rcp.provisioning.internal.messages.Messages;
import com.ibm.rcp.provisioning.internal.requirements.FeatureReq;
import com.ibm.rcp.provisioning.internal.utils.AccessUtils;
import com.ibm.rcp.provisioning.internal.utils.MergeErrorHandler;
import com.ibm.rcp.provisioning.internal.utils.ProvisioningManifestUtils;
import com.ibm.rcp.provisioning.internal.utils.StatusLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.PluginVersionIdentifier;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.service.security.TrustEngine;
import org.eclipse.osgi.util.NLS;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.configuration.IInstallConfiguration;
import org.eclipse.update.configuration.ILocalSite;
import org.eclipse.update.core.ContentReference;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureContentProvider;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.IImport;
import org.eclipse.update.core.IInstallHandler;
import org.eclipse.update.core.IIncludedFeatureReference;
import org.eclipse.update.core.IPluginEntry;
import org.eclipse.update.core.ISite;
import org.eclipse.update.core.ISiteFeatureReference;
import org.eclipse.update.core.IVerificationListener;
import org.eclipse.update.core.IVerificationResult;
import org.eclipse.update.core.IVerificationResult2;
import org.eclipse.update.core.IVerifier;
import org.eclipse.update.core.InstallMonitor;
import org.eclipse.update.core.Site;
import org.eclipse.update.core.SiteFeatureReference;
import org.eclipse.update.core.SiteManager;
import org.eclipse.update.core.Utilities;
import org.eclipse.update.core.VersionedIdentifier;
import org.eclipse.update.core.model.FeatureReferenceModel;
import org.eclipse.update.core.model.InstallAbortedException;
import org.eclipse.update.core.model.PluginEntryModel;
import org.eclipse.update.internal.core.FeatureDownloadException;
import org.eclipse.update.internal.core.InstallHandlerProxy;
import org.eclipse.update.internal.core.InstallRegistry;
import org.eclipse.update.internal.core.SiteFile;
import org.eclipse.update.internal.core.UpdateCore;
import org.eclipse.update.internal.core.UpdateManagerUtils;
import org.eclipse.update.internal.operations.UpdateUtils;
import org.eclipse.update.internal.security.CertificatePair;
import org.eclipse.update.internal.security.JarVerificationResult;
import org.eclipse.update.operations.IInstallFeatureOperation;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public class ProvisioningUtils 
{
  private static final String CLAZZ_NAME = ProvisioningUtils.class.getName();
  private static final String PKG = ProvisioningUtils.class.getPackage().getName();
  private static Logger _logger = Logger.getLogger(PKG);
  private static final String SHUTDOWN_RC_FILE = ".shutdown_rc";
 
  private static int BUFFER_SIZE = 8192;
  private static ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
    //--- Cached results of the write tests
  private static Vector RW_Dirs = new Vector(10);
  private static Vector RO_Dirs = new Vector(10);

  public static boolean compareVersion(String X, String Y, String rule)
  {
    PluginVersionIdentifier Xpi = null;
    PluginVersionIdentifier Ypi = null;
    boolean resultVal = false;
    
    try
    {
      Xpi = new PluginVersionIdentifier(X);
      Ypi = new PluginVersionIdentifier(Y);
      if (compareIds(Ypi,Xpi, rule))
      {
        resultVal = true;
      }
      else
      {
        resultVal = false;
      }
    }
    catch (Throwable e)
    {
        _logger.logp(Level.FINE, CLAZZ_NAME, "compareVersion", 
                  "The request to compare versions \""+X+"\" and \""+Y+"\" " +
                      "with matching rule \""+rule+"\" failed.", e);
    }

    return resultVal;
  }  


  /**
   * This method will determine the most appropriate site for the current
   * target.  If the target site is specified then it will attempt to 
   * use this site, additionally if the site does not exist it will create
   * it.  If the target site is not specified the most appropriate shared
   * of user site will be choosen.
   * 
   * @param sourceFeature
   * @param shared
   * @param targetSite
   * @return the site to install into
   */
  public static IConfiguredSite getUpdateTargetSite(IFeature sourceFeature, boolean shared, String targetSite)
  {
    _logger.entering(CLAZZ_NAME, "getUpdateTargetSite", "Feature "+sourceFeature.getVersionedIdentifier()+
        ", shared = "+shared+", targetSite = "+targetSite);
    IConfiguredSite site = null; 
    
      //--- Use the site that already has the feature if there is one
    site = getSiteWithFeature(sourceFeature.getVersionedIdentifier().getIdentifier());
    if (site != null)
    {
      return site;
    }
   
      //--- check if the provided feature has an affinity feature
    site = getFeatureAffinitySite(sourceFeature);

    if (site == null)
    {
      //--- If no target site was specified when the feature was queued
      //--- attempt to determine a default install site.
      URL targetUrl = getDefaultInstallSiteURL(
          sourceFeature.getVersionedIdentifier().toString(), shared, targetSite);
      if (targetUrl != null)
      {
        site = createDefaultInstallSite(getLocalConfiguration(), targetUrl);
      }
    }
    if (site == null)
    {
        //--- If this fails assign the feature to the base product.
      site = getBaseSite();
    }
    _logger.exiting(CLAZZ_NAME, "getUpdateTargetSite", String.valueOf(site));
    return site;
  }
  /**
   * Returns a URL object for the default install site into which a plugin will be installed
   *
   * @return the URL of the install site, or null if no feature was given
   */
  public static URL getDefaultInstallSiteURL(String feature, boolean shared, String targetSite)
  {
    _logger.entering(CLAZZ_NAME, "getDefaultInstallSIteURL", "Feature "+feature+
        ", shared = "+shared+", targetSite = "+targetSite);
    URL retUrl = null;
    if (feature == null)
    {
      _logger.exiting(CLAZZ_NAME, "getDefaultInstallSIteURL", "null");
      return null;
    }
  
      //--- If the targetSite parameter was provided use that value.  If not
      //--- and the user is trying to perform a shared install, use the shared.app.install.dir preference.
    String siteLocation = null;
    if (targetSite != null && targetSite.length() > 0)
    {
      siteLocation = targetSite;
    }
    else if (shared)
    {
      siteLocation = PreferenceManager.getPreference("shared.app.install.dir");
        // if the install user is not a domain or system admin check the write access
      if (!isEffectiveAdmin() && !performWriteTest(new File(siteLocation)))
      {
        siteLocation = null;    // try user location
      }
      if (siteLocation != null)
      {
        siteLocation = absolutePathToUrlPath(siteLocation);
      }
    }
   
      //--- if the install location is provided prepare the path so that it can be converted into 
      //--- a URL for a file location.  The following steps are performed.
      //---   1. ensure that the location ends in '/'
      //---   2. ensure that the new location ends with 'eclipse/'
    if (siteLocation != null)
    {
      String siteUrlPath = pathToInstallSitePath(siteLocation);
      try 
      {
        URL siteUrl = new URL(siteUrlPath);
        String fileToUse = decodeURL(siteUrl.getFile());
        if (fileToUse != null) 
        {
          File file = (new File(fileToUse)).getAbsoluteFile();
          if (!file.exists()) 
          {
            file.mkdirs();
          }
          try 
          {
            if (performWriteTest(file))
            {
              retUrl = siteUrl;
            }
          }
          catch (SecurityException se) { }               
        }
      }
      catch (MalformedURLException e)
      {
        String errMsg = NLS.bind(Messages.ProvisioningUtils_target_url_invalid, new Object[] {feature, siteUrlPath});
        _logger.logp(Level.WARNING, CLAZZ_NAME, "getDefaultInstallSIteURL", errMsg, e);
      }
    } 
    
      //--- if the install location was not set or the location provided was not 
      //--- a valid install site, use the user.app.install.dir.
    
    if (retUrl == null)
    {
      String siteUrlPath = pathToInstallSitePath(absolutePathToUrlPath(
          PreferenceManager.getPreference("user.app.install.dir")));
      try 
      {
        URL siteUrl = new URL(siteUrlPath);
        String tmpFileToUse = decodeURL(siteUrl.getFile());
        if (tmpFileToUse != null) 
        {
          retUrl = siteUrl;
          File file = (new File(tmpFileToUse)).getAbsoluteFile();
          if (!file.exists()) 
          {
            file.mkdirs();
          }
        }
      }
      catch (MalformedURLException e)
      {
        String errMsg = NLS.bind(Messages.ProvisioningUtils_target_url_invalid, new Object[] {feature, siteUrlPath});
        _logger.logp(Level.WARNING, CLAZZ_NAME, "getDefaultInstallSIteURL", errMsg, e);
      }
    }
    _logger.exiting(CLAZZ_NAME, "getDefaultInstallSIteURL", retUrl);
    return retUrl;
  }  
  
  
  /**
   * If a site exists with the given URL that site is returned, otherwise a new site will be created
   * at the given location
   * 
   * @param localConfig the configuration to add the site to
   * @param siteUrl location where the site should be located
   * @return a site
   */
  public static IConfiguredSite createDefaultInstallSite(IInstallConfiguration localConfig, URL siteUrl)
  {
    _logger.entering(CLAZZ_NAME, "createDefaultInstallSite", siteUrl.toString());
    IConfiguredSite csite = null;
    IConfiguredSite[] configuredSites = localConfig.getConfiguredSites();
    String checkUrlString = siteUrl.toString();
    if (!checkUrlString.endsWith("/"))
    {
      checkUrlString += "/";
    }
    for (int i = 0; i < configuredSites.length; i++)
    {
      String siteUrlString = configuredSites[i].getSite().getURL().toString();
      if (checkUrlString.equalsIgnoreCase(siteUrlString))
      {
        csite = configuredSites[i];
        _logger.exiting(CLAZZ_NAME, "createDefaultInstallSite", configuredSites[i].getSite().getURL().toString());
        return csite;
      }
    }
    try
    {
      String fileToUse = decodeURL(siteUrl.getFile());
      if (fileToUse != null) 
      {
        File file = (new File(fileToUse)).getAbsoluteFile();
        if (file.canWrite()) 
        {
          csite = localConfig.createConfiguredSite(file);
          IStatus status = csite.verifyUpdatableStatus();
          if (status.isOK()) 
          {
            localConfig.addConfiguredSite(csite);
            ILocalSite localSite = SiteManager.getLocalSite();
            localSite.addConfiguration(localConfig);
            localSite.save();
          }
          else 
          {
            _logger.logp(Level.WARNING, CLAZZ_NAME, "createDefaultInstallSite", Messages.create_site_error, siteUrl);
          }
        }
        else 
        {
          _logger.logp(Level.WARNING, CLAZZ_NAME, "createDefaultInstallSite", Messages.permissions_error, siteUrl);
        }
      }
    }
    catch (CoreException e)
    {
      _logger.logp(Level.SEVERE, CLAZZ_NAME, "createDefaultInstallSite", Messages.create_site_error, siteUrl);
    }
    _logger.exiting(CLAZZ_NAME, "createDefaultInstallSite", csite != null ? csite.getSite().getURL().toString()
        : "csite = null");
    return csite;
  }  

  
  /**
   * Determine if a location can be written to by testing a temporary
   * file in it.  The result is cached per location.
   *
   * @param loc
   * @return true if the location can be written to
   */
  public static boolean performWriteTest(File loc)
  {
      //--- See if a write test for this place has already been completed, 
     if (RW_Dirs.contains(loc))
     {
       return true;
     }
     else if (RO_Dirs.contains(loc)) 
     {
       return false;
     }
    
     _logger.entering(CLAZZ_NAME, "performWriteTest", loc.getPath());
     File f = new File(loc, "tmp.txt");


     boolean result = AccessUtils.isFileWritable(f);
     if (result)
     {
       f.delete();
       RW_Dirs.add(loc);
     }
     else 
     {
       RO_Dirs.add(loc);
     }
     _logger.exiting(CLAZZ_NAME, "performWriteTest", "Performed write test on "+loc.getPath()+", result = "+
         (result ? "true" : "false") );  

     return result;
  }

  /**
   * Compares the target version with the candidate version using the given match rule.
   * 
   * @param target
   * @param candidate
   * @param matchRule
   * @return true if the versions match
   */
  public static boolean compareIds(PluginVersionIdentifier target, 
      PluginVersionIdentifier candidate, String matchRule) 
  {
    //--- Return the greatestOrEqual if no match rule was specified.
    if (matchRule == null)
    {
      return target.isGreaterOrEqualTo(candidate);
    }
    else if (matchRule.equalsIgnoreCase("perfect"))
    {
      return target.equals(candidate);
    }
    else if (matchRule.equalsIgnoreCase("equivalent"))
    {
      return target.isEquivalentTo(candidate);
    }
    else if (matchRule.equalsIgnoreCase("compatible"))
    {
      return target.isCompatibleWith(candidate);
    }
    else if (matchRule.equalsIgnoreCase("greaterOrEqual"))
    {
      return target.isGreaterOrEqualTo(candidate);
    }
    else
    {
      return target.isGreaterOrEqualTo(candidate);
    }
  }
      
  /**
   * This will return the base product site.
   * 
   * @return the product site or null
   */
  public static IConfiguredSite getBaseSite()
  {
    IConfiguredSite targetSite = null;
    IConfiguredSite[] sites = getLocalConfiguration().getConfiguredSites();
    for (int i = 0; i < sites.length; i++)
    {
      if (sites[i].isProductSite())
      {
        targetSite = sites[i];
        break;
      }
    }
    _logger.logp(Level.FINEST, CLAZZ_NAME, "getBaseSite", (targetSite == null ? "targetSite = null" : 
          "returning target site "+targetSite.getSite().getURL().toString()) );
    return targetSite;
  }
  
  /**
   * Retrieves a reference to the local configuration
   * @return
   */
  public static IInstallConfiguration getLocalConfiguration()
  {
    IInstallConfiguration config = null;
    try
    {
      config = SiteManager.getLocalSite().getCurrentConfiguration();
    }
    catch (CoreException e)
    {
      _logger.logp(Level.SEVERE, CLAZZ_NAME, "getLocalConfiguration", "CoreException",e);
    }
    return config;
  }
  
  /**
   * Check if the feature to be installed has an affinity feature and if that feature 
   * can be located on the system.  If it can be located, the site for it will be
   * returned.  If either fails, null will be returned.
   * 
   * @param sourceFeature
   * @return
   */
  public static IConfiguredSite getFeatureAffinitySite(IFeature sourceFeature)
  {
    IConfiguredSite site = null;
    
    String affinityId = null;
    try
    {
      affinityId = sourceFeature.getAffinityFeature();
      site = getSiteWithFeature(affinityId);
    }
    catch (Throwable t)
    {
      String errMsg = NLS.bind(Messages.ProvisioningUtils_affinity_site_failure, 
          new Object[] {affinityId, sourceFeature.getVersionedIdentifier().toString()});
      _logger.logp(Level.WARNING, CLAZZ_NAME, "getFeatureAffinitySite", errMsg, t);

    }
    return site;
  }
  
  
  public static IConfiguredSite getSiteWithFeature(String featureId)
  {
    return getSiteWithFeature(featureId, false);
  }
  
  /**
   * Locate the site that the feature is installed on, this
   * is particular useful when installing a feature patch because
   * the patch needs to be installed on the same site as the feature.
   * 
   * @param featureId
   * @param floatLatest true to search the raw feature references of each site
   * @return
   */
  public static IConfiguredSite getSiteWithFeature(String featureId, boolean floatLatest)
  {
    IConfiguredSite resultSite = null;
    if (featureId != null)
    {
      try 
      {
        IInstallConfiguration config = getLocalConfiguration();
        IConfiguredSite[] csites = config.getConfiguredSites();
        for (int i = 0; i < csites.length; i++)
        {
          ISite site = csites[i].getSite();
          ISiteFeatureReference sfr[] = (floatLatest ? site.getRawFeatureReferences() : site.getFeatureReferences());
          for (int j=0; j<sfr.length; j++)
          {
            if (sfr[j].getVersionedIdentifier().getIdentifier().equals(featureId))
            {
              resultSite = csites[i];
              break;
            }
          }
          if (resultSite != null)
          {
            break;
          }
        }
      } 
      catch (CoreException e) 
      {
        String errMsg = NLS.bind(Messages.ProvisioningUtils_locate_site_failure, featureId);
        _logger.logp(Level.WARNING, CLAZZ_NAME, "getSiteWithFeature", errMsg, e);
      }
    }
    return resultSite;
  }
 
    /**
     * Decodes a URL file string, keeping any '+' characters.
     * @param urlStr
     * @return the decoded string
     */
    
    private static String decodeURL(String urlStr) 
    {
      String fileToUse = urlStr;
      try 
      {      
        if (fileToUse.indexOf('+') >= 0) 
        {
          // URLDecoder converts + to space but URL.getFile() keeps it so we need to protect '+' before 
          // decoding
          int numValidStartIndex = 0;
          int n = fileToUse.length();
          StringBuffer sb = new StringBuffer(n);
          for (int i = numValidStartIndex; i < n; i++) 
          {
            char c = fileToUse.charAt(i);
            if (c == '+') 
            {
              sb.append("%2B");
            }
            else 
            {
              sb.append(c);
            }
          }
          fileToUse = sb.toString();
        }
        String encoding = "UTF-8";
        fileToUse = URLDecoder.decode(fileToUse, encoding);
      }
      catch (Throwable e)
      { 
        String errMsg = NLS.bind(Messages.ProvisioningUtils_decode_failure, urlStr);
        _logger.logp(Level.WARNING, CLAZZ_NAME, "decodeUrl", errMsg, e);
      }
      return fileToUse;
    }
    /**
     * Convert a file path into a URL path String
     * EX:  /opt/apps/site -> file:///opt/apps/site
     * @param path
     * @return
     */
    private static String absolutePathToUrlPath(String path)
    {
      String retValue = null;
      char startChar = path.charAt(0);
      if (startChar == '/' || startChar == '\\')
      {
        retValue = "file://"+path;
      }
      else
      {
        retValue = "file:///"+path;
      }
      return retValue;
    }
    /**
     * Ensures that the location provided is ended in '/' and 
     * that 'eclipse/' was added to the end.
     * 
     * @param path
     * @return
     */
    private static String pathToInstallSitePath(String path)
    {
      String retString = path;
      if (!retString.endsWith("/"))
      {
        retString += "/";
      }
      if (!retString.endsWith("eclipse/"))
      {
        retString += "eclipse/";
      }
      return retString;
    }
    
    /**
     * Formats the IStatus object and logs the reason for the change
     * in the configuration.  If the failure includes exceptions, then those
     * exceptions will be decoded and placed in output string.
     * 
     * @param className the class calling this method
     * @param methodName the method calling this method
     * @param configName the name of the configuration being handled
     * @param status the status object
     * @param disableFailure flag to indicate if this is for a disable or an enable
     */
    
    public static void logFailedConfiguration(String className, String methodName, 
        String configName, IStatus status, boolean disableFailure)
    {
      StringBuffer buf = new StringBuffer(500);
      
      buf.append(NLS.bind((disableFailure ? Messages.Utils_configuration_not_disabled : 
          Messages.Utils_configuration_not_enabled), 
          new Object[] {configName} ));
      
      buf.append(NLS.bind(Messages.Utils_configuration_failure_status, 
          new Object[] {status.getMessage()}));
      
      if (status.isMultiStatus())
      {
        IStatus[] kids = status.getChildren();
        String reason = Messages.Utils_configuration_failure_reason;
        for (int i = 0;i <status.getChildren().length; i++)
        {
          Throwable t = kids[i].getException();
          if (t != null)
          {
            buf.append(NLS.bind(reason, 
                new Object[] {new Integer(i), t.getMessage()} ));
          }
          else
          {
            buf.append(NLS.bind(reason, 
                    new Object[] {new Integer(i), kids[i].getMessage()}));          
          }
        }
      }
      _logger.logp(Level.INFO, className, methodName, buf.toString());
    }
    
    /**
     * Creates a list of features that are installed and match the 
     * matching rule provided with the requested features.  The list
     * that is returned contains IFeature objects which are installed on
     * the system which match the requested features.  This method does
     * not matter if the features are enabled or not.
     * @param reqFeatures
     * @return
     */
    public static ArrayList getFeaturesFromRequestedFeatures(List reqFeatures)
    {
      ArrayList retList = new ArrayList();
      
      IFeature feature = null;
      if (reqFeatures != null)
      {
        for (int i = 0, n = reqFeatures.size(); i < n; i++)
        {
          FeatureReq fReq = null;
          if (reqFeatures.get(i) instanceof FeatureReq)
          {
            fReq = (FeatureReq)reqFeatures.get(i);
          }
          else
          {
            ProvisioningRequest req = (ProvisioningRequest)reqFeatures.get(i);
            fReq = new FeatureReq(req);
          }
          MatchRule mRule = fReq.getMatchRule();
          VersionedIdentifier vid = fReq.getVersionedIdentifier();
          String targetSite = fReq.getTargetSite();
          IFeature[] features = UpdateUtils.getInstalledFeatures(vid, false);
          for (int j = 0, m = features.length; j < m; j++)
          {
            feature = features[j];
            VersionedIdentifier fid = feature.getVersionedIdentifier();
            if (mRule.test(fid, vid))
            {
              String siteURL = feature.getSite().getURL().toExternalForm();
              if ((targetSite == null) || targetSite.equals(siteURL))
              {
                retList.add(feature);
              }
            }
          }
        }
      }
      
      return retList;
    }
    /**
     * Compute all the features for the enabled sites.  This method will take 
     * into account if the features are disabled or not.
     * 
     * @return
     * @throws CoreException
     */
    public static ArrayList computeFeatures(boolean onlyConfiguredFeatures) 
      throws CoreException 
    {
      return computeFeatures(onlyConfiguredFeatures, false);
    }
    
    public static ArrayList computeFeatures(boolean onlyConfiguredFeatures, boolean floatLatest) 
      throws CoreException 
    {
      ArrayList list = new ArrayList();
      IInstallConfiguration currentConfig = null;
      currentConfig = SiteManager.getLocalSite().getCurrentConfiguration();
      IConfiguredSite[] csites = currentConfig.getConfiguredSites();
      IConfiguredSite csite = null;
      for (int i=0, n=csites.length; i < n; i++)
      {
        csite = csites[i];
        Object[] fReferences = null;
        if (onlyConfiguredFeatures)
        {
          fReferences = csite.getConfiguredFeatures();
        }
        else if (floatLatest)
        {
          fReferences = csite.getSite().getRawFeatureReferences();
        }
        else
        {
          fReferences = csite.getSite().getFeatureReferences();
        }
        for (int j = 0, m = fReferences.length; j < m; j++)
        {
          IFeatureReference fRef = (IFeatureReference)fReferences[j];
          IFeature f = fRef.getFeature(null);
          list.add(f);
        }
      }

      return list;
    }

    
    /**
     * Adds the list of features that have been uninstalled to the
     * features to uninstall preference.  This list is used for when the disable or uninstall methods
     * have been called to indicate that the feature should not be seen as installed.
     * @param features
     */
    public static void addFeaturesToUninstallList(String features) 
    {
      String METHOD_NAME = "addFeaturesToUninstallList";
      _logger.entering(CLAZZ_NAME, METHOD_NAME, features);
      if (features != null && features.length() > 0) 
      {
        String currentValues = 
          PreferenceManager.getPreference("features.to.uninstall");
        if (currentValues != null && currentValues.length() > 0) 
        {
          _logger.logp(Level.FINEST, CLAZZ_NAME, METHOD_NAME, 
            "Found other features on the uninstall list: "+currentValues);
          List l1 = parseList(currentValues);
          List l2 = parseList(features);
          int n = l2.size();
          for (int i = 0;i < n; ++i) 
          {
            String tmp = (String)l2.get(i);
            if (!l1.contains(tmp)) 
            {
              l1.add(tmp);
            }
          }
          features = buildString(l1);
        }
        _logger.logp(Level.FINEST, CLAZZ_NAME, METHOD_NAME, 
          "Features set on the uninstall list: "+features);
        PreferenceManager.setPreference("features.to.uninstall", features);
      }
      _logger.exiting(CLAZZ_NAME, METHOD_NAME);
    }
    
    /**
     * Removes the features from the features to uninstall preference.
     * If the list doesn't exist or the feature to be removed
     * is not in it, ignore this request.
     * @param features
     */
    public static void removeFeaturesFromUninstallList(String features) 
    {
      String METHOD_NAME = "removeFeaturesFromUninstallList";
      _logger.entering(CLAZZ_NAME, METHOD_NAME, features);
      if (features != null && features.length() > 0) 
      {
        String currentValues = 
          PreferenceManager.getPreference("features.to.uninstall");
        if (currentValues != null && currentValues.length() > 0) 
        {
          _logger.logp(Level.FINEST, CLAZZ_NAME, METHOD_NAME, 
              "Found other features on the uninstall list: "+currentValues);
          List l1 = parseList(features);
          List l2 = parseList(currentValues);
          int prevSize = l2.size();
          int n = l1.size();
          for (int i = 0;i < n; ++i) 
          {
            String tmp = (String)l1.get(i);
            l2.remove(tmp);
          }
          if (l2.size() != prevSize) 
          {
            String updatedList = buildString(l2);
            _logger.logp(Level.FINEST, CLAZZ_NAME, METHOD_NAME, 
                "Features set on the uninstall list: "+updatedList);
            PreferenceManager.setPreference("features.to.uninstall", updatedList);
          }
          
        }
      }
      _logger.exiting(CLAZZ_NAME, METHOD_NAME);
    }
    
    /**
     * Returns a flag if the feature requested to be uninstalled
     * is located in the features to uninstall preference.
     * @param id
     * @param version
     * @return
     */
    public static boolean isFeatureInUninstallList(String id, String version)
    {
      String METHOD_NAME = "isFeatureInUninstallList";
      _logger.entering(CLAZZ_NAME, METHOD_NAME);
      
      boolean result = false;
      String uFeatures = PreferenceManager.getPreference("features.to.uninstall");
      
      if (uFeatures != null && uFeatures.length() > 0)
      {
        List ufList = parseList(uFeatures);

        _logger.logp(Level.FINEST, CLAZZ_NAME, METHOD_NAME, 
            "Looking for feature "+id+" on the uninstall list...");
      
        int n = ufList.size();
        for (int i = 0; i < n; ++i)
        {
          String tmp = (String)ufList.get(i);
          // match the id at the beginning of the entry, which carries the version and site after it
          // ("id,version,site" or "id_version")
          if (tmp.startsWith(id + ",") || tmp.startsWith(id + "_")) 
          {
            result = true;
            _logger.logp(Level.FINEST, CLAZZ_NAME, METHOD_NAME, 
                "Feature "+id+" "+version+" set on the uninstall list");
            break;
          }
          
        }
        if (!result) 
        {
          _logger.logp(Level.FINEST, CLAZZ_NAME, METHOD_NAME, 
          "Feature "+id+" "+version+" is NOT set on the uninstall list");
        }
      }
      _logger.exiting(CLAZZ_NAME, METHOD_NAME);
      return result;
    }
    
    /**
     * A convenience method that takes the IFeature object and prepares
     * the 'id' and calls the primary method with the two variables.
     * 
     * @param feature
     * @return
     */
    public static boolean isFeatureInUninstallList(IFeature feature)
    {
      return isFeatureInUninstallList(feature.getVersionedIdentifier().getIdentifier(), 
          feature.getVersionedIdentifier().getVersion().toString());
    }
    
    public static boolean isFeatureInUninstallList(VersionedIdentifier vId)
    {
      return isFeatureInUninstallList(vId.getIdentifier(), 
          vId.getVersion().toString());
    }
    
    /**
     * This will convert the pipe delimited list to a list object.
     * @param value
     * @return
     */
    private static List parseList(String value)
    {
      List list = new ArrayList();
      StringTokenizer tokens = new StringTokenizer(value, "|");

      while (tokens.hasMoreTokens())
      {
        String entry = tokens.nextToken();
        list.add(entry);
      }
      return list;
    }
    
    /**
     * This will reformat the list passed back into a pipe delimited list.
     * 
     * @param list
     * @return
     */
    private static String buildString (List list)
    {
      StringBuffer buf = new StringBuffer(100);
      int size = list.size();
      for (int i = 0; i < size; i++)
      {
        buf.append((String)list.get(i)).append('|');
      }
      return buf.toString();
    }
    /**
     * Determines if the feature is already configured on a site.
     * If so, returns true otherwise false
     * 
     * @param feature
     * @return
     */
    public static boolean isConfigured(IFeature feature)
    {
      if (feature == null)
      {
        return false;
      }
      IConfiguredSite currentConfiguredSite = feature.getSite().getCurrentConfiguredSite();
      if (( (currentConfiguredSite != null) && currentConfiguredSite.isConfigured(feature)))
      {
        return true;
      }
      return false;
    }
    
    /**
     * query the feature that relates with imp from the list of features
     * @param features list of features
     * @param imp
     * @return IFeature or null
     */
    public static IFeature getFeatureForImport(List features, IImport imp)
    {
      boolean entryfound = false;
      IFeature parentFeature = null;
      Object object = null;
      
      VersionedIdentifier targetId = imp.getVersionedIdentifier();
      String targetIdStr = targetId.getIdentifier();
      for (int i = 0; i < features.size(); i++)
      {
        object = features.get(i);
        if (object instanceof IFeature)
        {
          parentFeature = (IFeature)object;
        }
        else if (object instanceof IInstallFeatureOperation)
        {
          parentFeature = ((IInstallFeatureOperation)object).getFeature();
        }
        else
        {
            //--- the entry wasn't a feature or a feature install op, so stop searching.
          entryfound = false;
          break;
        }
        
          // if this is a patch, then need to query the top level feature to make sure
          // we aren't prereq'ing any of its children
        if (parentFeature.isPatch())
        {
          IFeature patchedFeature = UpdateUtils.getPatchedFeature(parentFeature);
          if (patchedFeature == null)
          {
            _logger.logp(Level.FINE, CLAZZ_NAME, "getFeatureForImport", "Unable to locate main feature for feature patch "+
                parentFeature+", keep using it...");
          }
          else
          {
            parentFeature = patchedFeature;
          }
        }
        
        if (imp.getKind() == IImport.KIND_FEATURE)
        {
          if (parentFeature.getVersionedIdentifier().getIdentifier().equals(targetIdStr))
          {
            entryfound = true;
            break;
          }
        }
        else if (imp.getKind() == IImport.KIND_PLUGIN)
        {
          ArrayList pluginList = computePluginsForFeature(parentFeature);
          for (int j = 0; j < pluginList.size(); j ++)
          {
            IPluginEntry plugin = (IPluginEntry)pluginList.get(j);
            if (plugin.getVersionedIdentifier().getIdentifier().equals(targetIdStr))
            {
              entryfound = true;
              break;
            }
          }
        }
        if (!entryfound)
        {
        try
        {
            IIncludedFeatureReference[] includedFeatureRefs = parentFeature.getIncludedFeatureReferences();
            for (int k = 0; k < includedFeatureRefs.length; k++)
            {
              IFeature includedFeature = includedFeatureRefs[k].getFeature(new NullProgressMonitor());
              if (imp.getKind() == IImport.KIND_FEATURE)
              {
                if (includedFeature.getVersionedIdentifier().getIdentifier().equals(targetIdStr))
                {
                  entryfound = true;
                  break;
                }
              }
              else if (imp.getKind() == IImport.KIND_PLUGIN)
              {
                ArrayList pluginList = computePluginsForFeature(includedFeature);
                for (int l = 0; l < pluginList.size(); l ++)
                {
                  IPluginEntry plugin = (IPluginEntry)pluginList.get(l);
                  if (plugin.getVersionedIdentifier().getIdentifier().equals(targetIdStr))
                  {
                    entryfound = true;
                    break;
                  }
                }
              } 
              
              if (entryfound)
              {
                break;
              }
            }
        }
        catch (CoreException ce)
        {
          _logger.logp(Level.SEVERE, CLAZZ_NAME, "getFeatureForImport", "An exception occurred trying to determine the parent feature from a child feature", ce);
          entryfound = false;
        }  
        }
        if (entryfound)
        {
          break;
        }
      }
      
      if (!entryfound)
      {
        parentFeature = null;
      }
      return parentFeature;
    }
    
    /**
     * Returns an array list of plugins that are contained in the specified 
     * IFeature.
     * @param feature - IFeature
     * @return ArrayList - list of IPluginEntry
     */
    public  static ArrayList computePluginsForFeature(IFeature feature)
    {
      ArrayList list = new ArrayList();
      if (feature == null)
      {
        return list;
      }
      IPluginEntry[] plugins = feature.getPluginEntries();
      for (int i = 0; i < plugins.length; i++)
      {
        list.add(plugins[i]);
      }
      return list;
    }
    
    /**
     * Order the list of IFeatures from what was returned by the computeFeatures.
     * This method assumes that the value returned from that call will always 
     * be listed with the currently enabled feature first, followed by all the
     * disabled features.  This method will order this list so that the currently
     * enabled feature is first followed by the disabled features ordered from
     * the highest version to lowest version index.  Another assumption that is 
     * required by this method is that the list will also contain all versions 
     * of the feature to be installed.
     */
    public static ArrayList orderInstalledFeatureList(List installedFeatures)
    {
      String METHOD_NAME = "orderInstalledFeatureList";
      _logger.entering(CLAZZ_NAME, METHOD_NAME, installedFeatures);
      
      ArrayList outputList = new ArrayList();
      IFeature currentFeature = null;
      for (int i = 0, n = installedFeatures.size(); i < n; i++)
      {
        currentFeature = (IFeature)installedFeatures.get(i);
        if (ProvisioningUtils.isConfigured(currentFeature))
        {
          outputList.add(currentFeature);
          installedFeatures.remove(currentFeature);
          break;
        }
      }
      
      int n = installedFeatures.size();
      for (int i = 0; i < n; i++)
      {
        IFeature currentHighFeature = null;
        VersionedIdentifier currentHighVId = null;
        for (int j = 0; j < installedFeatures.size(); j++)
        {
          currentFeature = (IFeature)installedFeatures.get(j);
          
          if (currentHighFeature == null)
          {
            currentHighFeature = currentFeature;
            currentHighVId = currentHighFeature.getVersionedIdentifier();
          }
          else if (currentFeature.getVersionedIdentifier().getVersion().isGreaterThan(currentHighVId.getVersion()))
          {
            currentHighFeature = currentFeature;
            currentHighVId = currentHighFeature.getVersionedIdentifier();
          }
        }
        outputList.add(currentHighFeature);
        installedFeatures.remove(currentHighFeature);
      }
      _logger.exiting(CLAZZ_NAME, METHOD_NAME);
      return outputList;
    }
    
    /**
     * Write the shutdown return code file under rcp.home.
     * @param returnCode
     */
    public static void shutdownRCFile(int returnCode)
    {
      String rcpHome = System.getProperty("rcp.home");
      File rcFile = new File(rcpHome, SHUTDOWN_RC_FILE);
      
      if (!isFileWritable(rcFile))
      {
        return;
      }
         
      Properties rcfProps = new Properties();
      rcfProps.setProperty("rc", String.valueOf(returnCode));
      FileOutputStream fos = null;
      try
      {
        _logger.logp(Level.FINE, CLAZZ_NAME, "shutdownRCFile", "Writing shutdown return code file: " + rcFile.getAbsolutePath());
        fos = new FileOutputStream(rcFile);
        rcfProps.store(fos, "");
      }
      catch (FileNotFoundException e)
      {
        _logger.logp(Level.FINE, CLAZZ_NAME, "shutdownRCFile", "Could not the file {0}", rcFile.getAbsolutePath());
      }
      catch (IOException e)
      {
        _logger.logp(Level.FINE, CLAZZ_NAME, "shutdownRCFile", "Failed when writing to file {0}", rcFile.getAbsolutePath());
      }
      finally
      {
        if (fos != null)
        {
          try
          {
            fos.close();
          }
          catch (Throwable e)
          {
            ;// ignore
          }
        }
      }      
    }
        
    private static boolean isFileWritable(File rcFile)
    {
      FileOutputStream fos = null;
      try
      {
        fos = new FileOutputStream(rcFile, true);
        fos.close();
        return true;
      }
      catch (Throwable e)
      { 
        return false;
      }
    }

    /**
     * Remove the return code file written during the 
     * shutdownRCFile method.
     */
    public static void removeShutdownRCFile()
    {
      String rcpHome = System.getProperty("rcp.home");
      File shutdownFile = new File(rcpHome, SHUTDOWN_RC_FILE);
      if (shutdownFile.exists())
      {
        shutdownFile.delete();
      }
    }
    
    /**
     * Check if the preference has a list of features that will be uninstalled at shutdown.
     * If this is the case it will return true, otherwise false.
     * 
     * @return
     */
    public static boolean deferredActionsToRun()
    {
      String currentValue = PreferenceManager.getPreference("features.to.uninstall");
      if (currentValue != null && currentValue.length() > 0)
      {
        return true;
      }
      return false;
    }
    
    /**
     * Returns true if the osgi.name property is "Eclipse", false otherwise
     * @return
     */
    public static boolean isDevice()
    {
      Properties sysProps = System.getProperties();
      String osName = sysProps.getProperty("osgi.name");
      if (osName != null && osName.equals("Eclipse")) 
      {
        _logger.logp(Level.FINEST, CLAZZ_NAME, "isDevice", "Running on a device.");
        return true;
      }
      return false;
    }
    
    /**
     * Returns true if the current user has admin rights, false otherwise
     * 
     * @return
     */
    public static boolean isAdmin()
    {
      Object retObject = new Boolean(true);
      
      try 
      {
        // Use reflection to determine if the current user has admin rights
        Class serviceClass = Class.forName("com.ibm.rcp.os.internal.OSServiceImpl");
        OSServiceImpl serviceImpl = OSServiceImpl.getOSServiceImpl();
        Method isCurrentUserAdminMtd = serviceClass.getMethod("isCurrentUserAdmin", null);
        retObject = isCurrentUserAdminMtd.invoke(serviceImpl, null);
      } 
      catch (Exception ex) 
      {
        //--- If the user type can't be determined the default return value of true will be used.
       
       _logger.logp(Level.FINEST, CLAZZ_NAME, "isAdmin", 
           "The support to determine the user type failed, return true", ex);
      }
      return ((Boolean)retObject).booleanValue();
    }
    
    /**
     * @return 'true' if either the domain admin or system admin properties are set to 'true',
     *         otherwise return 'false'.
     */
    public static boolean isEffectiveAdmin() 
    {
      if (!AccessUtils.isDomainAdmin() && !AccessUtils.isSystemAdmin()) 
      {
        return false;
      }
      return true;
    }
    
    public static void savePropertiesFile(File file, Properties props)
    {
      FileOutputStream fos = null;

      try 
      {      
       fos = new FileOutputStream(file);
       props.store(fos, null);

      }
      catch (FileNotFoundException e)
      {
        _logger.logp(Level.SEVERE, CLAZZ_NAME, "savePropertiesFile", Messages.file_notFound, file.getAbsolutePath());
      }
      catch (IOException e)
      {
        _logger.logp(Level.SEVERE, CLAZZ_NAME, "savePropertiesFile", Messages.file_ioError, file.getAbsolutePath());        
      }
      finally 
      {
        if (fos != null)
        {
          try
          {
            fos.close();
          }
          catch (Throwable t) 
          {              
          }
        }
      }

    }
    
    public static Properties loadPropertiesFile(File file) 
    {
      Properties props = new Properties();
      FileInputStream fis = null;

      try 
      {      
        fis = new FileInputStream(file);
        props.load(fis);
      }
      catch (FileNotFoundException fnfe)
      {
        props = new Properties();
      }
      catch (IOException e)
      {
        _logger.logp(Level.SEVERE, CLAZZ_NAME, "loadPropertiesFile", Messages.file_ioError, file.getAbsolutePath());        
      }
      finally 
      {
        if (fis != null)
        {
          try
          {
            fis.close();
          }
          catch (Throwable t) 
          {              
          }
        }
      }
      return props;
    }

  /**
   * This method is called everytime the manifest is updated and will
   * propagate the changes to the shared manifest for all users.
   *
   * @param requests
   */
  public static IStatus propagateChangesToAllUsers(List requests,
    String featureID, String installFeatureVersion, String owner,
    boolean remove)
  {
    _logger.entering(CLAZZ_NAME, "propogateChangesToAllUsers");
    String rcpHome = null;
    String manifest = null;
    File launchFile = null;
    ProvisioningRequest provReq = null;
    
    if (requests.size() == 0)
    {
      return Status.OK_STATUS;
    }

    boolean effectiveAdmin = isEffectiveAdmin();
    boolean isDevice = isDevice();
    
    // do nothing if not admin
    if (!effectiveAdmin)
    {
      _logger.logp(Level.FINE, CLAZZ_NAME, "propogateChangesToAllUsers",
        "The user is not an admin, so return.");
      return Status.OK_STATUS;
    }
    
    // skip the rest if this is a device
    if (isDevice)
    {
      _logger.logp(Level.FINE, CLAZZ_NAME, "propogateChangesToAllUsers",
      "The user is on a device, so return.");
      return Status.OK_STATUS;
    }
   
    rcpHome = System.getProperty("rcp.home");
    launchFile = new File(rcpHome, "rcp/rcplauncher.properties");
    Properties launchProps = ProvisioningUtils.loadPropertiesFile(launchFile);
    _logger.logp(Level.FINE, CLAZZ_NAME, "propogateChangesToAllUsers",
      "Loaded rcplauncher.properties file.");
    manifest = launchProps.getProperty("provisioning.manifest");
    String oldManifestVer =
      launchProps.getProperty("provisioning.manifest.version");
    _logger.logp(Level.FINE, CLAZZ_NAME, "propogateChangesToAllUsers",
      "manifest is " + manifest);

    rcpHome = rcpHome.replace('\\', '/');
    if (rcpHome.startsWith("/"))
    {
      rcpHome = rcpHome.substring(1);
    }
    int index = -1;
    if (manifest != null)
    {
      while ((index=manifest.indexOf("${rcp.home}")) != -1) 
      {
        manifest = manifest.substring(0, index) + rcpHome +
                                  manifest.substring(index + 11);
      }
    }
    _logger.logp(Level.FINE, CLAZZ_NAME, "propogateChangesToAllUsers",
      "resolved manifest is " + manifest);
    _logger.logp(Level.FINE, CLAZZ_NAME, "propogateChangesToAllUsers",
      "old manifest version is " + oldManifestVer);

    	//Remove any feature installed to the Eclipse app directory, as this should not be provisioned
    Iterator i = requests.iterator();
    while (i.hasNext()) {
      provReq = null;
      Object o = i.next();
      IConfiguredSite site = null;
      if (o instanceof ProvisioningRequest) {
        provReq = (ProvisioningRequest)o;
      }
      else if (o instanceof FeatureReq) {
        FeatureReq freq = (FeatureReq)o;
        provReq = freq.getReq();
      }
      
      site = ProvisioningUtils.getSiteWithFeature(provReq.getId(), true);
      
      if (site != null) {
        ISite loc = site.getSite();
        if (loc != null && loc.getURL().getPath().endsWith("/applications/eclipse/")) {
          i.remove();
        }
      }
    }

    if (requests.size() > 0)
    {
      // merge (or unmerge if flagged) the current requests into the manifest file
      try
      {
       URL manifestURL = new URL(manifest);
      if (!remove)
        ProvisioningManifestUtils.merge(manifestURL, requests, featureID, installFeatureVersion, owner);
      else 
        ProvisioningManifestUtils.unMerge(manifestURL, requests, featureID, installFeatureVersion, owner);
      }
      catch (Exception e)
      {
        String errMsg = NLS.bind(Messages.MergeManifests_FileFailure, manifest);
        _logger.logp(Level.SEVERE, CLAZZ_NAME, "propogateChangesToAllUsers", errMsg, e);
        return new Status(IStatus.ERROR, "com.ibm.rcp.provisioning", 0, e.getMessage(), e);
      }
  
      // update the manifest version in the rcplauncher.properties file
  
      boolean deferEnable =
        PreferenceManager.getPreferenceBoolean("deferEnable", false);
      String userManifest = PreferenceManager.getPreference("userManifest");
      long newTimeVal = System.currentTimeMillis();
      String newManifestVer = (new Long(newTimeVal)).toString();
      launchProps.setProperty("provisioning.manifest.version", newManifestVer);
      _logger.logp(Level.FINE, CLAZZ_NAME, "propogateChangesToAllUsers",
        "Updating manifest version in rcplauncher.properties: " +
          newManifestVer);
      ProvisioningUtils.savePropertiesFile(launchFile, launchProps);
  
      // we only update the rcpinstall.properties when a user-specific manifest isn't used
      if (!deferEnable && (userManifest == null || userManifest.length() == 0))
      {
        String rcpData = System.getProperty("rcp.data");
        File installFile = new File(rcpData, ".config/rcpinstall.properties");
        Properties installProps =
          ProvisioningUtils.loadPropertiesFile(installFile);
        installProps.setProperty("provisioning.manifest.version",
          newManifestVer);
        _logger.logp(Level.FINE, CLAZZ_NAME, "propogateChangesToAllUsers",
          "Updating manifest version in rcpinstall.properties: " +
            newManifestVer);
        ProvisioningUtils.savePropertiesFile(installFile, installProps);
      }
    }
    _logger.exiting(CLAZZ_NAME, "propogateChangesToAllUsers");
    return Status.OK_STATUS;
  }

  /**
   * This method is called everytime the manifest is updated and will
   * propagate the changes to the manifest of the current user.
   *
   * @param requests
   */
  public static IStatus propagateChangesToUser(List requests,
    String featureID, String installFeatureVersion, String owner,
    boolean remove)
  {
    _logger.entering(CLAZZ_NAME, "propagateChangesToUser");
    String rcpData = null;
    String manifest = null;
    File manifestFile = null;
    URL manifestURL = null;
    
    rcpData = System.getProperty("rcp.data");
    manifestFile = new File(rcpData, "user.xml");
    manifest = manifestFile.getAbsolutePath();
    
    _logger.logp(Level.FINE, CLAZZ_NAME, "propagateChangesToUser",
      "manifest is " + manifest);
    
    try
    {
      manifestURL = manifestFile.toURL();
    }
    catch (MalformedURLException e)
    {
      _logger.logp(Level.FINE, CLAZZ_NAME, "propagateChangesToUser",
      "Problem creating manifest URL");
      return new Status(IStatus.ERROR, "com.ibm.rcp.provisioning", 0, e.getMessage(), e);
    }

    // nothing to take out of a user manifest that was never written
    if (remove && !manifestFile.exists())
      return Status.OK_STATUS;

    try
    {
      if (!manifestFile.exists() && !remove)
        ProvisioningManifestUtils.createManifest(manifestURL, requests, featureID, installFeatureVersion, owner);
      else if (!remove)
        ProvisioningManifestUtils.merge(manifestURL, requests, featureID, installFeatureVersion, owner);
      else 
        ProvisioningManifestUtils.unMerge(manifestURL, requests, featureID, installFeatureVersion, owner);
    }
    catch (CoreException e)
    {
      String errMsg = NLS.bind(Messages.MergeManifests_FileFailure, manifest);
      _logger.logp(Level.SEVERE, CLAZZ_NAME, "propagateChangesToUser", errMsg, e);
      return e.getStatus();
    }
    
    // update the manifest version in the rcpinstall.properties file
    long newTimeVal = System.currentTimeMillis();
    String newManifestVer = (new Long(newTimeVal)).toString();
    File installFile = new File(rcpData, ".config/rcpinstall.properties");
    Properties installProps = loadPropertiesFile(installFile);
    installProps.setProperty("provisioning.manifest.version", newManifestVer);
    _logger.logp(Level.FINE, CLAZZ_NAME, "propagateChangesToUser",
      "Updating manifest version in rcpinstall.properties: " +
        newManifestVer);
    savePropertiesFile(installFile, installProps);
    
    //remember where the user manifest is stored
    PreferenceManager.setPreference("userManifest",manifestURL.toString());
    
    _logger.exiting(CLAZZ_NAME, "propagateChangesToUser");
    return Status.OK_STATUS;
  }
  
  /**
   * Utility to convert the XML manifest into a list of ProvisioningRequest objects.
   *
   */
  public static List manifestToProvisioningRequests(InputSource in, IProgressMonitor monitor)
    throws Exception
  {
    InstallManifestParser parser =
      new InstallManifestParser(monitor);

    // Use the default (non-validating) parser, without external entities
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

    SAXParser saxParser = factory.newSAXParser();
    saxParser.parse(in, parser);
    
    return parser.getProvisioningRequests();
  }
  
  /**
   * Determine if a feature with the same id and an equal or greater version
   * is installed on the system.
   * 
   * @param targetVId
   * @return
   */
  public static boolean isFeatureInstalled(VersionedIdentifier targetVId)
  {
    String METHOD_NAME = "isFeatureInstalled";
    boolean isInstalled = false;

    //use all locales while computing the features
    String tempLocale = SiteManager.getNL();
    SiteManager.setNL("**");
    try
    {
        //use computeFeatures because it finds all the installed features
        //whether the currently selected configuration site is chosen or not
      ArrayList existingFeatures = ProvisioningUtils.computeFeatures(false);
  
      for (int j = 0; j < existingFeatures.size(); j++)
      {
        //convert the IFeature to a VersionedIdentifier to facilitate comparing
        //with the supplied target id
        VersionedIdentifier existingVId = ((IFeature)existingFeatures.get(j)).getVersionedIdentifier();
        if (MatchRule.GREATER_OR_EQUAL.test(existingVId, targetVId))
        {
          isInstalled = true;
          break;
        }
      }
    }
    catch (CoreException e)
    {
      _logger.logp(Level.FINE, CLAZZ_NAME, METHOD_NAME, 
          "The attempt to locate feature "+
          targetVId+" on the platform failed.", e);
    }
    finally
    {
      SiteManager.setNL(tempLocale);
    }
    return isInstalled;
  }
 	
 /**
   * Locates the features that is associated with a ProvisioningRequest in order to
   * examine it's containing plugins.
   * 
   * @param request
   * @return the installed feature with the exact id and version, or null
   */
  public static IFeature getFeatureForProvisioningRequest(
      ProvisioningRequest request)
  {
    if (request != null)
    {
      VersionedIdentifier vid = 
        new VersionedIdentifier(request.getId(), request.getVersion());
      IFeature[] features = UpdateUtils.getInstalledFeatures(vid, false);
      for (int j = 0; j < features.length; j++)
      {
        IFeature installedFeature = features[j];
        VersionedIdentifier fid = installedFeature.getVersionedIdentifier();
        if (fid.equals(vid))
        {
          return installedFeature;
        }
      }
    }
    return null;
  }
  
  /**
   * This method check base platform.xml
   * @param xml
   */
  public static void processBasePlatformXML(String xml) {
    _logger.entering(CLAZZ_NAME, "processBasePlatformXML(String)");

    List provReqList = null;
    InputSource in = new InputSource(xml);
    try {
      provReqList = manifestToProvisioningRequests(in, new NullProgressMonitor());
    }
    catch (SAXParseException spe) {
      String message = NLS.bind(Messages.manifest_parsing_error, new Object[] {String.valueOf(spe.getLineNumber()), String.valueOf(spe.getColumnNumber())} );
      _logger.logp(Level.SEVERE, CLAZZ_NAME, "processBasePlatformXML(String)", message, spe);
      return;
    }
    catch (Throwable t) {
      _logger.logp(Level.SEVERE, CLAZZ_NAME, "processBasePlatformXML(String)", Messages.invalid_manifest_error, t);
      return;
    }
    
    processBasePlatformXML(provReqList);
  }

  /**
   * This method check base platform.xml
   * @param xml2
   */
  public static void processBasePlatformXML2(String xml2) {
    _logger.entering(CLAZZ_NAME, "processBasePlatformXML2(String)");

    List provReqList = null;
    InputSource in = new InputSource(xml2);
    try {
      provReqList = manifestToProvisioningRequests(in, new NullProgressMonitor());
    }
    catch (SAXParseException spe) {
      String message = NLS.bind(Messages.manifest_parsing_error, new Object[] {String.valueOf(spe.getLineNumber()), String.valueOf(spe.getColumnNumber())} );
      _logger.logp(Level.SEVERE, CLAZZ_NAME, "processBasePlatformXML2(String)", message, spe);
      return;
    }
    catch (Throwable t) {
      _logger.logp(Level.SEVERE, CLAZZ_NAME, "processBasePlatformXML2(String)", Messages.invalid_manifest_error, t);
      return;
    }
    
    processBasePlatformXML2(provReqList);
  }

  /**
   * This method check base platform.xml
   * @param provReqList
   */
  public static void processBasePlatformXML(List provReqList) {
    _logger.entering(CLAZZ_NAME, "processBasePlatformXML(List)");
    
      //--- See if the current request is for a platform feature patch
    boolean platfeaturepatch = false;
    ProvisioningRequest provReq = null;
    if (provReqList != null)
    {
      for (int k = 0; k < provReqList.size(); k ++)
      {
        provReq = (ProvisioningRequest)provReqList.get(k);
        if (provReq.getId().startsWith("com.ibm.rcp.platform.feature.patch"))
        {
          platfeaturepatch = true;
          break;
        }
      }
    }
    if (!platfeaturepatch)
    {
      _logger.exiting(CLAZZ_NAME, "processBasePlatformXML(List)", "No com.ibm.rcp.platform.feature patch was specified in the requests");
      return;
    }
    
      //--- get the feature material on the system so that it can be scanned for the 
      //--- base plugin.
    IFeature correspondingFeature = 
      ProvisioningUtils.getFeatureForProvisioningRequest(provReq);
    if (correspondingFeature == null)
    {
      _logger.exiting(CLAZZ_NAME, "processBasePlatformXML(List)", "The com.ibm.rcp.platform.feature.patch feature was not found for the request");
      return;
    }
    
      //--- We got here because there is a platform.feature.patch being installed
      //--- Scan through the plugins and find the base plugin
    ArrayList plugins = computePluginsForFeature(correspondingFeature);
    IPluginEntry basePlugin = null;
    boolean foundPlugin = false;
    for (int j = 0; j < plugins.size(); j ++)
    {
      basePlugin = (IPluginEntry)plugins.get(j);
      if (basePlugin.getVersionedIdentifier().getIdentifier().equals("com.ibm.rcp.base"))
      {
        foundPlugin = true;
        break;
      }
    }    
    if (!foundPlugin)
    {
        //--- The patch didn't come with a base plugin, so we need to figure 
        //--- out here if there is an existing base plugin to update
      IFeature origFeature = UpdateUtils.getPatchedFeature(correspondingFeature);
      
      if (origFeature == null)
      {
        _logger.exiting(CLAZZ_NAME, "processBasePlatformXML(List)", "The main feature was not found for the patch!");
        return;
      }
      
      plugins = computePluginsForFeature(origFeature);
      basePlugin = null;
      foundPlugin = false;
      for (int j = 0; j < plugins.size(); j ++) 
      {
        basePlugin = (IPluginEntry)plugins.get(j);
        if (basePlugin.getVersionedIdentifier().getIdentifier().equals("com.ibm.rcp.base"))
        {
          foundPlugin = true;
          break;
        }
      }
      
        // couldn't find the base plugin in the original feature either
      if (!foundPlugin)
      {
        _logger.exiting(CLAZZ_NAME, "processBasePlatformXML(List)", "The com.ibm.rcp.base plugin was not found in the main feature");
        return;
      }
      
       // we must have found the base plugin in the original feature
      correspondingFeature = origFeature;
    }
    else
    {
        //--- the platform.xml is located through the feature being patched
      correspondingFeature = UpdateUtils.getPatchedFeature(correspondingFeature);
      if (correspondingFeature == null)
      {
        _logger.exiting(CLAZZ_NAME, "processBasePlatformXML(List)", "The main feature was not found for the patch!");
        return;
      }
    }
      //--- Formulate the path to the platform.xml file of the base plugin so
      //--- that it can be reviewed for potential updating.
    String tmpPath = correspondingFeature.getSite().getURL().getFile();
    tmpPath += File.separator + "plugins" + File.separator + 
      basePlugin.getVersionedIdentifier().toString();
    File basePlat = new File(tmpPath, "platform.xml");
    
    if ( !basePlat.exists() ) 
    {
      _logger.exiting(CLAZZ_NAME, "processBasePlatformXML(List)", "A base platform.xml does not exist in plugin "+tmpPath);
      return;
    }
    
    processBasePlatformXmlFromRequest(basePlat, provReq, 
        correspondingFeature.getVersionedIdentifier());
    
    _logger.exiting(CLAZZ_NAME, "processBasePlatformXML(List)");
  }
  
  /**
   * This method check base platform.xml
   * @param provReqList
   */
  public static void processBasePlatformXML2(List provReqList) {
    _logger.entering(CLAZZ_NAME, "processBasePlatformXML2(List)");

    boolean platfeaturefound = false;
    boolean provfeaturefound = false;
    ProvisioningRequest provReq = null, platFeatureReq = null, provFeatureReq = null;
    IFeature correspondingFeature = null, platfeature = null, provfeature = null;
    if (provReqList != null)
    {
      for (int k = 0; k < provReqList.size(); k ++)
      {
        provReq = (ProvisioningRequest)provReqList.get(k);
        String id = provReq.getId();
        if (id.startsWith("com.ibm.rcp.platform.feature"))
        {
          platFeatureReq = provReq;
        }
        else if (id.startsWith("com.ibm.rcp.provisioning.feature"))
        {
          provFeatureReq = provReq;
        }
      }
    }
    if (platFeatureReq != null && provFeatureReq != null)
    {
      platfeaturefound = true;
      provfeaturefound = true;
    }
    if (!platfeaturefound || !provfeaturefound)
    {
      _logger.exiting(CLAZZ_NAME, "processBasePlatformXML2(List)", "No platform and prov feature was specified in the requests");
      return;
    }
    
    platfeature = 
      ProvisioningUtils.getFeatureForProvisioningRequest(platFeatureReq);
    provfeature = 
        ProvisioningUtils.getFeatureForProvisioningRequest(provFeatureReq);
    if (platfeature == null || provfeature == null)
    {
      _logger.exiting(CLAZZ_NAME, "processBasePlatformXML2(List)", "The platform and prov features were not found for the requests");
      return;
    }
    else
    {
      correspondingFeature = platfeature;
    }
    
    ArrayList plugins = computePluginsForFeature(correspondingFeature);
    IPluginEntry basePlugin = null;
    boolean foundPlugin = false;
    for (int j = 0; j < plugins.size(); j ++)
    {
      basePlugin = (IPluginEntry)plugins.get(j);
      if (basePlugin.getVersionedIdentifier().getIdentifier().equals("com.ibm.rcp.base"))
      {
        foundPlugin = true;
        break;
      }
    }    

    if (!foundPlugin)
    {
      _logger.exiting(CLAZZ_NAME, "processBasePlatformXML2(List)", "The com.ibm.rcp.base plugin was not found in the platform feature");
      return;
    }

    String tmpPath = correspondingFeature.getSite().getURL().getFile();
    tmpPath += File.separator + "plugins" + File.separator + 
      basePlugin.getVersionedIdentifier().toString();
    File basePlat = new File(tmpPath, "platform.xml");
    
    if ( !basePlat.exists() ) 
    {
      _logger.exiting(CLAZZ_NAME, "processBasePlatformXML2(List)", "A platform.xml does not exist in base plugin "+tmpPath);
      return;
    }
    
    processBasePlatformXmlFromRequest2(basePlat, provFeatureReq, 
        provfeature.getVersionedIdentifier());
    
    _logger.exiting(CLAZZ_NAME, "processBasePlatformXML2(List)");
  }
  
  /**
   * For each platform.xml element containing an encoded jvm arg feature id 
   * fix it so that it is actually valid and not have the &#xd; appended to the end.
   * 
   * @param basePlatFile
   */
  private static void fixupBasePlatformXml(File basePlatFile)
  {
    List strList = new ArrayList();
    String METHOD_NAME = "fixupBasePlatformXml";
    _logger.logp(Level.FINEST, CLAZZ_NAME, METHOD_NAME, "Reading base platform.xml...");
  
    BufferedReader br = null;
    try
    {
      String line = null;
      br = new BufferedReader(new FileReader(basePlatFile.getPath()));
      while ((line = br.readLine()) != null) 
      {
        strList.add(line);
      } 
    } 
    catch (FileNotFoundException e) 
    {
      _logger.logp(Level.SEVERE, CLAZZ_NAME, METHOD_NAME, Messages.file_notFound, 
              basePlatFile.getAbsolutePath());
    } 
    catch (IOException e) 
    {
      _logger.logp(Level.SEVERE, CLAZZ_NAME, METHOD_NAME, Messages.file_ioError, 
        basePlatFile.getAbsolutePath());
    } 
    finally 
    {
      try 
      {
        if (br != null) 
        {
          br.close();
        }
      } 
      catch(IOException e1) 
      {
        _logger.logp(Level.SEVERE, CLAZZ_NAME, METHOD_NAME, Messages.file_ioError, 
              basePlatFile.getAbsolutePath());
      }
    }

    if (!strList.isEmpty())
    {
      _logger.logp(Level.FINEST, CLAZZ_NAME, METHOD_NAME, "Fixing the base platform.xml JVM section");
      BufferedWriter bw = null;
      try 
      {
         bw = new BufferedWriter(new FileWriter(basePlatFile.getPath()));
         for (int i = 0, n = strList.size(); i < n; i++)
         {
           String line = ((String)strList.get(i)).trim();
           if (line.indexOf("${jvm.parent.feature.id}") > -1 || line.indexOf("${jvm.feature.id}") > -1)
           {
             _logger.logp(Level.FINEST, CLAZZ_NAME, METHOD_NAME, "Found JVM string: "+line);
             int index = line.lastIndexOf("&#xd;");
             if (index > -1)
             {
              line = line.substring(0, index);
              _logger.logp(Level.FINEST, CLAZZ_NAME, METHOD_NAME, "Fixed JVM string: "+line);             
             }
             bw.write(line);
             bw.newLine();
           }
           else if (line.equals("&#xd;"))
           {
             _logger.logp(Level.FINEST, CLAZZ_NAME, METHOD_NAME, "Removed JVM string: "+line);
           }
           else
           {
             bw.write(line);
             bw.newLine();
           }
         }
        } 
      catch (FileNotFoundException e) 
        {
          _logger.logp(Level.SEVERE, CLAZZ_NAME, METHOD_NAME, Messages.file_notFound, 
            basePlatFile.getAbsolutePath());
        } 
      catch (IOException e) 
        {
        _logger.logp(Level.SEVERE, CLAZZ_NAME, METHOD_NAME, Messages.file_ioError, 
            basePlatFile.getAbsolutePath());
        } 
      finally 
        {
          try 
          {
            if (bw != null) 
            {
              bw.flush();
              bw.close();
            }
          } 
          catch(IOException e1) 
          {
            _logger.logp(Level.SEVERE, CLAZZ_NAME, METHOD_NAME, Messages.file_ioError, 
              basePlatFile.getAbsolutePath());
          }
        }
      }
    }
  
  /**
   * Check to see owner of a feature to be installed is different from what we
   * have in the manifest.  If it is different, return an error IStatus.
   *
   * @param featureID
   * @param owner
   */
  public static IStatus checkInstallFeatureOwner(String featureID, String owner)
  {
    _logger.entering(CLAZZ_NAME, "checkInstallFeatureOwner");
    String rcpHome = null;
    String manifest = null;
    File launchFile = null;
 
    IStatus retVal = Status.OK_STATUS;
    
    // only need to do if not on a device
    if (isDevice())
    {
      _logger.logp(Level.FINE, CLAZZ_NAME, "checkInstallFeatureOwner",
      "The user is on a device, so return.");
      return Status.OK_STATUS;
    }

    rcpHome = System.getProperty("rcp.home");
    launchFile = new File(rcpHome, "rcp/rcplauncher.properties");
    Properties launchProps = ProvisioningUtils.loadPropertiesFile(launchFile);
    _logger.logp(Level.FINE, CLAZZ_NAME, "checkInstallFeatureOwner",
      "Loaded rcplauncher.properties file.");
    manifest = launchProps.getProperty("provisioning.manifest");
    _logger.logp(Level.FINE, CLAZZ_NAME, "checkInstallFeatureOwner",
      "manifest is " + manifest);

    rcpHome = rcpHome.replace('\\', '/');
    if (rcpHome.startsWith("/"))
    {
      rcpHome = rcpHome.substring(1);
    }
    int index = -1;
    if (manifest != null)
    {
      while ((index=manifest.indexOf("${rcp.home}")) != -1) 
      {
        manifest = manifest.substring(0, index) + rcpHome +
                                  manifest.substring(index + 11);
      }
    }
    _logger.logp(Level.FINE, CLAZZ_NAME, "checkInstallFeatureOwner",
      "resolved manifest is " + manifest);

    try
    {
      URL manifestURL = new URL(manifest);
      retVal = ProvisioningManifestUtils.checkInstallFeatureOwner(manifestURL, featureID, owner);
    }
    catch (Exception e)
    {
      String errMsg = NLS.bind(Messages.MergeManifests_FileFailure, manifest);
      _logger.logp(Level.SEVERE, CLAZZ_NAME, "checkInstallFeatureOwner", errMsg, e);
      return new Status(IStatus.ERROR, "com.ibm.rcp.provisioning", 0, e.getMessage(), e);
    }

    _logger.exiting(CLAZZ_NAME, "checkInstallFeatureOwner");
    return retVal;
  }
  
  /*
   * Method used to return the URL to the provisioning manifest 
   */
  public static URL getProvisioningManifestUrl() throws MalformedURLException {
    _logger.entering(CLAZZ_NAME, "getProvisioningManifestUrl");
    String rcpHome = null;
    String manifest = null;
    File launchFile = null;
    
    boolean effectiveAdmin = isEffectiveAdmin();
    boolean isDevice = isDevice();
    
    // Return null for non-admins since they don't use the manifest
    if (!effectiveAdmin) 
    {
      _logger.logp(Level.FINE, CLAZZ_NAME, "getProvisioningManifestUrl", "The user is not an admin, so return.");
      return null;
    }
    
    // skip the rest if this is a device
    if (isDevice) 
    {
      _logger.logp(Level.FINE, CLAZZ_NAME, "getProvisioningManifestUrl", "The user is on a device, so return.");
      return null;
    }

    rcpHome = System.getProperty("rcp.home");
    launchFile = new File(rcpHome, "rcp/rcplauncher.properties");
    Properties launchProps = ProvisioningUtils.loadPropertiesFile(launchFile);
    _logger.logp(Level.FINE, CLAZZ_NAME, "getProvisioningManifestUrl", "Loaded rcplauncher.properties file.");
    manifest = launchProps.getProperty("provisioning.manifest");
    _logger.logp(Level.FINE, CLAZZ_NAME, "getProvisioningManifestUrl", "manifest is " + manifest);

    rcpHome = rcpHome.replace('\\', '/');
    if (rcpHome.startsWith("/")) 
    {
      rcpHome = rcpHome.substring(1);
    }
    int index = -1;
    if (manifest != null) 
    {
      while ((index=manifest.indexOf("${rcp.home}")) != -1) 
      {
        manifest = manifest.substring(0, index) + rcpHome + manifest.substring(index + 11);
      }
    }
    _logger.logp(Level.FINE, CLAZZ_NAME, "getProvisioningManifestUrl", "resolved manifest is " + manifest);
    _logger.exiting(CLAZZ_NAME, "getProvisioningManifestUrl");
    return new URL(manifest);
  }
  
  /**
   * Removes the requests whose install or uninstall action did not take effect.
   * 
   * @param failedAction the action that was performed
   * @param requests
   * @return the remaining requests
   */
  public static List removeFailedProvisioningRequests(String failedAction, List requests) {
    List failedRequests = new ArrayList();
    for (int i = 0; i < requests.size(); i++) {
      ProvisioningRequest curProv = (ProvisioningRequest)requests.get(i);
      VersionedIdentifier vid = new VersionedIdentifier(curProv.getId(), curProv.getVersion());
      boolean matchFound = true;
      if (failedAction.equals("install")) {
        matchFound = ProvisioningUtils.isFeatureInstalled(vid);
      }
      else if (failedAction.equals("uninstall")) {
        matchFound = ProvisioningUtils.isFeatureInUninstallList(vid);
      }
      if (!matchFound) {
        failedRequests.add(curProv);
      }
    }
    if (!failedRequests.isEmpty()) {
      requests.removeAll(failedRequests);
    }  
    return requests;
  }
  
  /**
   * Match 'filter' against 'search' to see if either contains a comma separated list. If they do, search through them looking for a match. If there is a match
   * return true otherwise false.
   *
   */
  public static boolean isMatching(String filter, String search) {
    if (search == null)
      return false;

    // If the filter is a "*", then consider it a match
    if ("*".equals(filter))
      return true;
    
    // If the filter is a "", then accept everything and consider it a match
    if ("".equals(filter))
      return true;
    
    StringTokenizer st = new StringTokenizer(search, ",");
    while (st.hasMoreTokens()) {
      StringTokenizer list = new StringTokenizer(filter, ",");
      String nextFilter = st.nextToken();
      while (list.hasMoreTokens()) {
        if (nextFilter.equalsIgnoreCase(list.nextToken()))
            return true;
      }
    }
     
    return false;
  }
  
  
  //---------------------------------------------------------------------
  // Protected and private methods that really make sense to sit in this
  // class follow...
  //---------------------------------------------------------------------

  /**
   * Check to see if the platform.xml for the base plugin needs to be updated
   * based on the feature install.  If an update is needed, the changes will
   * be included and the file will be saved back onto the file system.
   * 
   * @param basePlatFile the base platform.xml
   * @param provReq the request being processed
   * @param vid the feature written in place of the platform feature entry
   */
   private static void processBasePlatformXmlFromRequest(File basePlatFile,
                                                  ProvisioningRequest provReq,
                                                  VersionedIdentifier vid)
   {
    _logger.entering(CLAZZ_NAME, "processBasePlatformXmlFromRequest");
    boolean modified     = false;
    
    DocumentBuilder bld = null;
    InputStream in = null;
    Document doc = null;
    
    try
    {
      DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
      fact.setFeature("http://xml.org/sax/features/external-general-entities", false);
      fact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      bld = fact.newDocumentBuilder();
      MergeErrorHandler handler = new MergeErrorHandler();
      handler.setSourceInfo(basePlatFile.getAbsolutePath());
      bld.setErrorHandler(handler);
    }
    catch (ParserConfigurationException ex)
    {
    }
    
    try
    {
      in = basePlatFile.toURL().openStream();
      doc = bld.parse(in);
    }
    catch (SAXParseException e)
    {
      String errMsg = NLS.bind(Messages.PlatformXML_ParseFailure,
                               new Object[] { basePlatFile.getAbsolutePath(),
                                              new Integer(e.getLineNumber()),
                                              new Integer(e.getColumnNumber())});
      _logger.logp(Level.WARNING, CLAZZ_NAME, "processBasePlatformXmlFromRequest", errMsg, e);
      _logger.exiting(CLAZZ_NAME, "processBasePlatformXmlFromRequest", "The base platform.xml SAX parsing failed");
      return;
    }
    catch (Throwable t)
    {
      String errMsg = NLS.bind(Messages.PlatformXML_GenericFailure,
          new Object[] { basePlatFile.getAbsolutePath() });
      _logger.logp(Level.WARNING, CLAZZ_NAME, "processBasePlatformXmlFromRequest", errMsg, t);
      _logger.exiting(CLAZZ_NAME, "processBasePlatformXmlFromRequest", "The base platform.xml parsing failed");
      return;
    }
    
    String action = provReq.getAction();
    NodeList siteList = doc.getElementsByTagName("site");

    for (int i=0, n=siteList.getLength();i < n ;i++) 
    {
      Node aSite = siteList.item(i);
      if (aSite.getNodeType() == Node.ELEMENT_NODE) 
      {
        List featureList = 
          ProvisioningManifestUtils.getModifiableList((Element)aSite,"feature");
        for (int i2=0,nf=featureList.size();i2<nf;i2++) 
        {
          Element feature = (Element)featureList.get(i2);
          String id = feature.getAttribute("id");
          // For installs, replace the platform feature entry with the given feature
          // and append an entry for the requested feature.
          if (action.equals("install") && 
              (id.equals("com.ibm.rcp.platform.feature")))
          {
            _logger.logp(Level.FINEST, CLAZZ_NAME, "processBasePlatformXmlFromRequest", 
                        "Adding "+provReq.getId()+" version "+provReq.getVersion()+" to the base platform.xml");
              //--- Setup the new element which is going to be the current feature being installed.
            Element newElement = doc.createElement("feature");
            newElement.setAttribute("id", vid.getIdentifier());
            newElement.setAttribute("version", vid.getVersion().toString());
            newElement.setAttribute("url", "features/"+vid+"/");
            aSite.replaceChild(newElement, feature);
              //--- Create a new element which has the place holder values from
              //--- the provisioning request that triggered this feature install.
            Element placeholder = doc.createElement("feature");
            placeholder.setAttribute("id", provReq.getId());
            placeholder.setAttribute("version", provReq.getVersion());
            placeholder.setAttribute("url", "features/"+provReq.getId()+"_"+provReq.getVersion()+"/");
            aSite.appendChild(placeholder);
            modified = true;
          }
          // For uninstalls, remove the platform feature patch entries
          else if (action.equals("uninstall") && id.startsWith("com.ibm.rcp.platform.feature.patch"))
          {
            _logger.logp(Level.FINEST, CLAZZ_NAME, "processBasePlatformXmlFromRequest", 
                "Removing "+provReq.getId()+" version "+provReq.getVersion()+" from the base platform.xml");
            aSite.removeChild(feature);
            modified = true;
          }
          // JVM feature entries get a line separator, cleaned up afterwards by fixupBasePlatformXml
          else if (id.equals("${jvm.parent.feature.id}") || id.equals("${jvm.feature.id}"))
          {
            feature.appendChild(doc.createTextNode(System.getProperty("line.separator","\n")));
            modified = true;
          }
        }
      }
    }
    if (modified)
    { 
      try
      {
        ProvisioningManifestUtils.save(basePlatFile.toURL(), doc, false);
      }
      catch (MalformedURLException ex)
      {
        _logger.logp(Level.FINEST, CLAZZ_NAME, "processBasePlatformXmlFromRequest", "Problem trying to save with the base platform.xml URL");
      }
      catch (CoreException ce)
      {
        _logger.logp(Level.FINEST, CLAZZ_NAME, "processBasePlatformXmlFromRequest", "Problem trying to save the base platform.xml", ce);
      }
      finally
      {
        fixupBasePlatformXml(basePlatFile);
      }
    }
    _logger.exiting(CLAZZ_NAME, "processBasePlatformXmlFromRequest");
  }
   
  /**
   * Check to see if the platform.xml for the base plugin needs to be updated
   * for the provisioning feature.  If an update is needed, the changes will
   * be included and the file will be saved back onto the file system.
   * 
   * @param basePlatFile the base platform.xml
   * @param provReq the provisioning feature request
   * @param vid the installed provisioning feature
   */
   private static void processBasePlatformXmlFromRequest2(File basePlatFile,
                                                  ProvisioningRequest provReq,
                                                  VersionedIdentifier vid)
   {
    _logger.entering(CLAZZ_NAME, "processBasePlatformXmlFromRequest2");
    boolean modified     = false;
    
    DocumentBuilder bld = null;
    InputStream in = null;
    Document doc = null;
    
    try
    {
      DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
      fact.setFeature("http://xml.org/sax/features/external-general-entities", false);
      fact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      bld = fact.newDocumentBuilder();
      MergeErrorHandler handler = new MergeErrorHandler();
      handler.setSourceInfo(basePlatFile.getAbsolutePath());
      bld.setErrorHandler(handler);
    }
    catch (ParserConfigurationException ex)
    {
    }
    
    try
    {
      in = basePlatFile.toURL().openStream();
      doc = bld.parse(in);
    }
    catch (SAXParseException e)
    {
      String errMsg = NLS.bind(Messages.PlatformXML_ParseFailure,
                               new Object[] { basePlatFile.getAbsolutePath(),
                                              new Integer(e.getLineNumber()),
                                              new Integer(e.getColumnNumber())});
      _logger.logp(Level.WARNING, CLAZZ_NAME, "processBasePlatformXmlFromRequest2", errMsg, e);
      _logger.exiting(CLAZZ_NAME, "processBasePlatformXmlFromRequest2", "The base platform.xml SAX parsing failed");
      return;
    }
    catch (Throwable t)
    {
      String errMsg = NLS.bind(Messages.PlatformXML_GenericFailure,
          new Object[] { basePlatFile.getAbsolutePath() });
      _logger.logp(Level.WARNING, CLAZZ_NAME, "processBasePlatformXmlFromRequest2", errMsg, t);
      _logger.exiting(CLAZZ_NAME, "processBasePlatformXmlFromRequest2", "The base platform.xml parsing failed");
      return;
    }
    
    String action = provReq.getAction();
    NodeList siteList = doc.getElementsByTagName("site");

    for (int i=0, n=siteList.getLength();i < n ;i++) 
    {
      Node aSite = siteList.item(i);
      if (aSite.getNodeType() == Node.ELEMENT_NODE) 
      {
        Element asitelement = (Element)aSite;
       	List featureList = 
          ProvisioningManifestUtils.getModifiableList(asitelement,"feature");
       	if (action.equals("install"))
       	{
       		// for installs, keep only the first provisioning feature entry
       		boolean foundFirst = false;
       		for (int i2=0,nf=featureList.size();i2<nf;i2++) 
       		{
       		  Element feature = (Element)featureList.get(i2);
       		  String id = feature.getAttribute("id");
       			if (!foundFirst && id.equals("com.ibm.rcp.provisioning.feature")) {
       				foundFirst = true;
       			}
       			else if (foundFirst && id.equals("com.ibm.rcp.provisioning.feature")) {
       				asitelement.removeChild(feature);
       			}
       		}
       	}
       	
       	// repeat, this time if they were removed in install, they will no longer appear here, otherwise this is removal
       	featureList = 
          ProvisioningManifestUtils.getModifiableList(asitelement,"feature");
        for (int i2 = 0,nf = featureList.size();i2 < nf;i2++) 
        {
          Element feature = (Element)featureList.get(i2);
          String id = feature.getAttribute("id");
          // For installs, update the version and url of the provisioning feature entry
          if (action.equals("install") && id.equals("com.ibm.rcp.provisioning.feature"))
          {
            _logger.logp(Level.FINEST, CLAZZ_NAME, "processBasePlatformXmlFromRequest2", 
                        "Adding "+provReq.getId()+" version "+provReq.getVersion()+" to the base platform.xml");
            feature.setAttribute("version", provReq.getVersion());
            feature.setAttribute("url", "features/"+provReq.getId()+"_"+provReq.getVersion()+"/");
            
            modified = true;
          }
          // For uninstalls, remove the provisioning feature entry
          else if (action.equals("uninstall") && id.equals("com.ibm.rcp.provisioning.feature"))
          {
            _logger.logp(Level.FINEST, CLAZZ_NAME, "processBasePlatformXmlFromRequest2", 
                "Removing "+provReq.getId()+" version "+provReq.getVersion()+" from the base platform.xml");
            aSite.removeChild(feature);
            modified = true;
          }
        }
      }
    }
    if (modified)
    { 
      try
      {
        ProvisioningManifestUtils.save(basePlatFile.toURL(), doc, false);
      }
      catch (MalformedURLException ex)
      {
        _logger.logp(Level.FINEST, CLAZZ_NAME, "processBasePlatformXmlFromRequest2", "Problem trying to save with the base platform.xml URL");
      }
      catch (CoreException ce)
      {
        _logger.logp(Level.FINEST, CLAZZ_NAME, "processBasePlatformXmlFromRequest2", "Problem trying to save the base platform.xml", ce);
      }
    }
    _logger.exiting(CLAZZ_NAME, "processBasePlatformXmlFromRequest2");
  }
  
  /**
   * This can be used to uninstall a list of features.  This method
   * call uninstallFeatures which performs the actual uninstall requests.
   * 
   * @param teardownRequests
   * @return
   */
  public static List uninstallRequests(List teardownRequests,
                                       IProgressMonitor monitor) 
  {
    ArrayList features = getFeaturesFromRequestedFeatures(teardownRequests);
    return uninstallFeatures(features, monitor);
  }

  

  /**
   * Method that will uninstall all the features contained in the 
   * argument and remove them from the installation registry.  If any
   * exceptions are caught, they are added to a returned list, which
   * will be passed back to the calling command to do further 
   * processing.
   * 
   * @param features - List of Features to remove
   * @return
   */
  public static List uninstallFeatures(List features, 
                                             IProgressMonitor monitor) 
  {
    String METHOD_NAME = "uninstallFeatures";
    _logger.entering(CLAZZ_NAME, METHOD_NAME);
    List errorList = new ArrayList();
    
    // plugins to delete from the platform
    HashMap pluginsToDelete = new HashMap();
    
    // also queue the javax.xml plugin jar in the shared install dir for deletion
    File noExistsPlugin = null;
    String tempLocale = SiteManager.getNL();
    SiteManager.setNL("**");
    monitor.beginTask("", features.size());

    String sharedDir = PreferenceManager.getPreference("shared.app.install.dir");
    String noExistsPluginLoc = sharedDir + File.separator + "eclipse" + File.separator + "plugins";
    String noExistsPluginName = noExistsPluginLoc + File.separator + "javax.xml_1.3.4.v201005080400.jar";
    VersionedIdentifier currentNoExistsVid = new VersionedIdentifier("javax.xml", "1.3.4.v201005080400");
    noExistsPlugin = new File(noExistsPluginName);
    pluginsToDelete.put(noExistsPlugin, currentNoExistsVid);

    // grab a list of all plugins so we know as we go through the features that a plugin
    // can be removed
    List allPluginsOnPlatform = ProvisioningUtils.computePlugins(true);
    
    // we need all the plugins on the platform regardless of what is configured at this point,
    // this will be used to search for references to determine if a plugin can be deleted
    // it is possible to have the same plugins:version included in more than one feature that
    // is why counting the references is being done here
    List allPluginsOnPlatformRaw = ProvisioningUtils.computePlugins(false);
    
    // uninstall each feature and add each feature directory to list of features to be
    // deleted from the platform
    for (int i = 0, n = features.size(); i < n; i++) 
    {
      IFeature feature = null;
      ISiteFeatureReference sitereference;
      VersionedIdentifier currentvid = ((IFeature)features.get(i)).getVersionedIdentifier();
      
      // check if the current feature is currently installed, if it isn't just bail 
      feature = getInstalledFeature(currentvid);
      
      if (feature != null)
      {
        // included features are uninstalled first
        try 
        {
          // get all references to the current features included features
          IIncludedFeatureReference[] includedRefs = feature.getIncludedFeatureReferences();
          
          if (includedRefs != null) {
            // we need to get the IFeature object for each included feature reference
            // and call uninstallFeatures again
            List includedFeatures = new ArrayList();
            for (int j = 0, m = includedRefs.length; j < m; j++) {
              IFeature fromFeatureRef = null;
              fromFeatureRef = includedRefs[j].getFeature(monitor);
              
              if (fromFeatureRef != null)
                includedFeatures.add(fromFeatureRef);
            }
            
            // call this routine again with the list of features to uninstall
            if (!includedFeatures.isEmpty()) {
              _logger.logp(Level.FINEST, CLAZZ_NAME, METHOD_NAME, "Uninstalling included features...");
              uninstallFeatures(includedFeatures, monitor);
            }
          }
        }
        // if we catch an exception for some reason just report it, but don't bail
        catch (CoreException e) {
          String message = NLS.bind(Messages.UninstallCmd_FeatureUninstallFailure, 
              currentvid);
          _logger.logp(Level.WARNING, CLAZZ_NAME, METHOD_NAME, message, e);
          continue;
        }
        
        // Call the install handler first, then delete the files
        IStatus status = executeUninstallInstallHandler(feature, monitor);
        if (!status.isOK())
          errorList.add(status);
        
        // remove the feature reference from the installed site
        sitereference = feature.getSite().getFeatureReference(feature);
        ((Site)feature.getSite()).removeFeatureReferenceModel(
            (FeatureReferenceModel)sitereference);
        
        
        String sitedir = feature.getSite().getCurrentConfiguredSite().getSite().getURL().getFile();
        String featuredir = sitedir + File.separator + "features";
        String plugindir = sitedir + File.separator + "plugins";
        File featureFile = new File(featuredir);
        File pluginFile = new File(plugindir);
        
        // write test the directories
        boolean writeTest = ProvisioningUtils.performWriteTest((new File(sitedir)));
        
        if (writeTest && featureFile.exists()) 
        {
          writeTest = ProvisioningUtils.performWriteTest(featureFile);
        }
        if (writeTest && pluginFile.exists()) 
        {
          writeTest = ProvisioningUtils.performWriteTest(pluginFile);
        }
          
        // if write permissions fail at any place, report the failure
        if (!writeTest) 
        {
          Object[] failedWriteData = new Object[] {currentvid, 
              sitedir};
          String statusStr = NLS.bind(Messages.UninstallCmd_FeatureUninstallWriteFailure, failedWriteData);
          
          IStatus failedWriteStatus = new Status(IStatus.ERROR, sitedir,  0, statusStr, null);
          errorList.add(new CoreException(failedWriteStatus));
        }
                
        // otherwise, continue with removing the feature and plugins from the installation
        else
        {
                 
          // put the feature on the list to be deleted from the platform
          pluginsToDelete.put(new File(featureFile, 
              feature.getVersionedIdentifier().toString()), 
              feature.getVersionedIdentifier());
                          
          // remove the feature from the installation registry
          InstallRegistry.unregisterFeature(feature);
          
          // now go on to remove the plugins for this feature, but only if they are
          // not part of a different feature that will not be removed
          if (!allPluginsOnPlatform.isEmpty()) 
          {
            // now iterate over plugins and remove them
            ArrayList featurePluginList = ProvisioningUtils.computePluginsForFeature(feature);
            for (int l = 0; l < featurePluginList.size(); l++) 
            {
              IPluginEntry currentPlugin = (IPluginEntry)featurePluginList.get(l);
              
              // if the current plugin is not included in all the plugins that should
              // remain in the platform then remove it
              // if it is included, but there are more than 1 of the same plugins in the installation
              // then don't delete it, because it is referenced by another feature
              if (!allPluginsOnPlatform.contains(currentPlugin)) 
              {
                if (Collections.frequency(allPluginsOnPlatformRaw, currentPlugin) > 1) 
                {
                  _logger.logp(Level.FINE, CLAZZ_NAME, METHOD_NAME, "Will not delete plugin : " + 
                      currentPlugin.getVersionedIdentifier() + " because there are " + 
                      Collections.frequency(allPluginsOnPlatformRaw, currentPlugin) + 
                      " features providing the same plugin");
                }
                else 
                {
                
                  // queue the plugin directory or jar for deletion
                  if (((PluginEntryModel)currentPlugin).isUnpack()) 
                  {
                    pluginsToDelete.put(new File(plugindir, 
                        currentPlugin.getVersionedIdentifier().toString()), 
                        currentPlugin.getVersionedIdentifier());
                  }
                  else 
                  {
                    pluginsToDelete.put(new File(plugindir, 
                        currentPlugin.getVersionedIdentifier().toString() + ".jar"), 
                        currentPlugin.getVersionedIdentifier());
                  }
                
                  // remove the plugin from the site file object
                  removePluginEntry((SiteFile)feature.getSite(), currentPlugin);
                  // remove the plugin from the install registry
                  InstallRegistry.unregisterPlugin(currentPlugin);
                }
              }
            }
          }
        
        }
      }
    }
      
    // now delete the features and plugins from the platform
    int progress = 0;
    int total = pluginsToDelete.size();
    Object[] keys = pluginsToDelete.keySet().toArray();
    for (int i = 0; i < keys.length; i++) 
    {
      File tmpFile = (File)keys[i];
      if (!tmpFile.exists())
      {
        _logger.logp(Level.FINEST, CLAZZ_NAME, METHOD_NAME, "Ignoring the file " + tmpFile.getName() + " because it doesn't exist");
        progress++;
        continue;  
      }
      VersionedIdentifier vid = (VersionedIdentifier)pluginsToDelete.get(tmpFile);
      Object objs[] = new Object[] {vid};
      String msg = NLS.bind(Messages.str_uninstalling, objs);
      StatusLogger.logInstallStatus("null", progress++, total, 0, 0, 0, msg);
      if (!deleteDirNow(tmpFile)) {
    	  String failureMsg = NLS.bind(Messages.UninstallCmd_FeatureUninstallFailure, vid);
    	  _logger.logp(Level.WARNING, CLAZZ_NAME, METHOD_NAME, failureMsg);
      }
      else {
    	  _logger.logp(Level.FINEST, CLAZZ_NAME, METHOD_NAME, "Uninstalled "+vid);
      }
    }
    
    // save off the installation registry after removing all the plugins
    InstallRegistry.getInstance().save();

    monitor.done();
    SiteManager.setNL(tempLocale);
    _logger.exiting(CLAZZ_NAME, METHOD_NAME);
    return errorList;
  }
  
  private static boolean deleteDirNow(final File f) {
	  if (f.isDirectory()) {
	      String[] children = f.list();
	      for (int i=0; i<children.length; i++) 
	      {
	        if (!deleteDirNow(new File(f, children[i])))
	        {
	          _logger.logp(Level.FINEST, CLAZZ_NAME, "deleteDir", "Could not delete "+children[i]+" from "+f.getName());
	          return false;
	        }
          }
        }
      return f.delete();
}

/**
  * Marks a file or directory and everything below it for deletion when the VM exits.
  * 
  * @param f the file or directory to delete
  */
  public static void deleteDir(final File f) {
        //tell the system to delete the file on exit; registered before its children, because
        //files are deleted in the reverse order of registration
        f.deleteOnExit();
	  if (f.isDirectory()) {
	      String[] children = f.list();
	      for (int i=0; i<children.length; i++) 
	      {
	        deleteDir(new File(f, children[i]));
          }
        }
  }

  private static IFeature getInstalledFeature(VersionedIdentifier currentvid)
  {
    String METHOD_NAME = "getInstalledFeature";
    IFeature feature = null;
    boolean foundfeature = false;
    String tempLocale = SiteManager.getNL();
    SiteManager.setNL("**");
    try
    {
      //use computeFeatures because it finds all the installed features
      //whether the currently selected configuration site is chosen or not
      ArrayList existingfeatures = ProvisioningUtils.computeFeatures(false);
      for (int j = 0; j < existingfeatures.size(); j++)
      {
        //convert the IFeature to a VersionedIdentifier to facilitate comparing
        //with the supplied target id
        feature = (IFeature)existingfeatures.get(j);
        VersionedIdentifier existingvid = feature.getVersionedIdentifier();
        if (currentvid.equals(existingvid)) {
          foundfeature = true;
          break;
        }
      }
    }
    catch (CoreException e)
    {
      _logger.logp(Level.FINE, CLAZZ_NAME, METHOD_NAME, 
          "The attempt to locate feature "+
          currentvid+" on the platform failed.", e);
    }
    finally
    {
      SiteManager.setNL(tempLocale);
    }    
    // if the current feature was not found on the platform, return null
    if (!foundfeature)
    {
      feature = null;
    }
    return feature;
  }
    
  private static List computePlugins(boolean onlyConfiguredFeatures) {
    ArrayList pluginsOnPlatform = new ArrayList();
    try
    {
      // get a list of all the features that are on the platform or only the
      // configured features depending on the argument
      ArrayList existingFeatures = computeFeatures(onlyConfiguredFeatures);
      
      // go through the featurelist and collect the plugins of each feature
      for (int i = 0; i < existingFeatures.size(); i++)
      {
        ArrayList featurePluginList =
          ProvisioningUtils.computePluginsForFeature(
              (IFeature)existingFeatures.get(i));
        
        for (int l = 0; l < featurePluginList.size(); l++)
        {
          pluginsOnPlatform.add(featurePluginList.get(l));
        }
      }
    }
    catch (CoreException e) {
      _logger.logp(Level.FINE, CLAZZ_NAME, "computePlugins", 
          "The attempt to locate all the plugins failed.", e);
    }
    return pluginsOnPlatform;
  }
  
  public static IStatus createStatusFromResults(List status, int totalProv, boolean interrupted, boolean restartRequired) {
    MultiStatus mStatus = null;
    if (status.size() == 0) {
      return new Status(Status.OK, PKG, restartRequired ? ProvisioningService.ISTATUS_CODE_RESTART_REQUIRED : Status.OK, "", null);
    }
    else {
      String mainMsg = "";
      if (status.size() == totalProv && !interrupted) {
        mainMsg = Messages.provisioning_request_failure;
      }
      else {
        if (interrupted) {
          mainMsg = Messages.provisioning_request_cancelled;
        }
        else {
          mainMsg = Messages.provisioning_request_failure;
        }
      }
      mStatus =
          new MultiStatus(PKG, restartRequired ? ProvisioningService.ISTATUS_CODE_RESTART_REQUIRED : Status.OK, mainMsg, null);
      IStatus tempStatus = null;
      for (int i = 0; i < status.size(); i++) {
        Object temp = status.get(i);
        if (temp instanceof IStatus) {
          tempStatus = (IStatus)temp;
        }
        else if (temp instanceof CoreException) {
          tempStatus = ((CoreException)temp).getStatus();
        }
        else if (temp instanceof FeatureDownloadException) {
          FeatureDownloadException fde = (FeatureDownloadException)temp;
          tempStatus =
              new Status(IStatus.ERROR, PKG, 0, fde.getMessage(), fde);
        }
        else if (temp instanceof ProvisioningOperationException) {
          ProvisioningOperationException poe = (ProvisioningOperationException)temp;
          tempStatus =
              new Status(IStatus.ERROR, PKG, 0, poe.getMessage(), poe);
        }
        else if (temp instanceof InstallAbortedException) {
          InstallAbortedException iae = (InstallAbortedException)temp;
          tempStatus =
              new Status(IStatus.ERROR, PKG, 0, iae.getMessage(), iae);
        }
        else {
          Throwable t = (Throwable)temp;
          tempStatus =
              new Status(IStatus.ERROR, PKG, 0, t.getMessage(), t);
        }
        mStatus.add(tempStatus);
      }
    }
    return mStatus;
  }

  /**
   * If the feature contains the org.eclipse.update.configurator plugin, remove
   * and stop that plugin and request a clean start.
   * @param feature the feature being deleted
   */
  public static void handleUpdateConfigPlugin(IFeature feature)
  {
	    String METHOD_NAME = "handleUpdateConfigPlugin";
	    _logger.entering(CLAZZ_NAME, METHOD_NAME);

	    ArrayList featurePluginList = ProvisioningUtils.computePluginsForFeature(feature);
	    IPluginEntry currentPlugin = null;

	    for (int l = 0; l < featurePluginList.size(); l++)  {
	    	currentPlugin = (IPluginEntry)featurePluginList.get(l);
	    	String pluginID = currentPlugin.getVersionedIdentifier().getIdentifier();
	        if (pluginID.equals("org.eclipse.update.configurator")) {
                //remove the plugin from the site file object
	      	  	removePluginEntry((SiteFile)feature.getSite(), currentPlugin);
	      	  //remove the plugin from the install registry and save off the fact that the state has changed
	     	  InstallRegistry.unregisterPlugin(currentPlugin);
	     	  InstallRegistry.getInstance().save();
	     	  
	     	  //stop the plugin if possible!
	     	  Bundle b = Platform.getBundle(pluginID);
	     	  if (b != null) {
	     		  try {
					b.stop();
				} catch (BundleException e) {
					_logger.logp(Level.FINEST, CLAZZ_NAME, METHOD_NAME, "Problem getting bundle "+pluginID, e);
				}
	     	  }
	          String sitedir = feature.getSite().getCurrentConfiguredSite().getSite().getURL().getFile();
	          String plugindir = sitedir + File.separator + "plugins";
	          if (((PluginEntryModel)currentPlugin).isUnpack()) {

	              deleteDir(new File(plugindir, 
	            		  currentPlugin.getVersionedIdentifier().toString()));
	         }
	         else {
	              deleteDir(new File(plugindir, 
	           		   currentPlugin.getVersionedIdentifier().toString() + ".jar"));
	         }
	         
	         String rcpData = System.getProperty("rcp.data");
	         File installFile = new File(rcpData, ".config/rcpinstall.properties");
	         Properties installProps = ProvisioningUtils.loadPropertiesFile(installFile);
	         installProps.setProperty("-Dosgi.clean", "true");
	         ProvisioningUtils.savePropertiesFile(installFile, installProps);
	         break;
	        }
	    }//end for

        _logger.exiting(CLAZZ_NAME, METHOD_NAME);
	  }
     /**
    * Copy a file or directory to a destination
    * @throws IOException
    */
   public static void copyFile(File src, File dest) throws IOException {
       // Recursively navigate the feature directory structure so we can copy it
       if (src.isDirectory()) {
         if (!dest.exists()) {
           dest.mkdirs();
         }
         String files[] = src.list();
         for (int i = 0; i < files.length; i++) {
           copyFile(new File(src, files[i]), new File(dest, files[i]));
         }
       }
       else {
         if (!dest.exists()) {
           dest.createNewFile();
         }
         
         FileInputStream fileIn = null;
         FileOutputStream fileOut = null;
         FileChannel origFile = null;
         FileChannel destFile = null;
  
         try {
           fileIn = new FileInputStream(src);
           fileOut = new FileOutputStream(dest);
           origFile = fileIn.getChannel();
           destFile = fileOut.getChannel();
           destFile.transferFrom(origFile, 0, origFile.size());
         }
         catch (IOException ioe) {
           _logger.logp(Level.SEVERE, CLAZZ_NAME, "copyFile", NLS.bind(Messages.file_ioError, dest.getAbsolutePath()), ioe);
           throw ioe;
         }
         finally {
           if (origFile != null) {
             origFile.close();
           }
           if (destFile !=null) {
             destFile.close();
           }
         }
         
       }
     }

     /**
    * Extract the files from a zip archive and write them to the output destination
    * @param srcFile the archive
    * @param destFile output location
    * @throws Exception
    */
   public static void extractFiles(File srcFile, File destFile) throws Exception {
     ZipInputStream zis = new ZipInputStream(new FileInputStream(srcFile));
     // while we can still get entries keep processing 
     
     ZipEntry ze = zis.getNextEntry();
     File sharedPermissions = null;
     
     while (ze != null) {
       String entryName = ze.getName();
       File newFile = new File(destFile, entryName);
       if (!isWithinDirectory(destFile, newFile)) {
         zis.close();
         throw new IOException("Archive entry " + entryName + " is outside of " + destFile.getPath());
       }
       
       if (!ze.isDirectory()) {
         // make sure all the parent dir's have been created
         newFile.getParentFile().mkdirs();
         newFile.createNewFile();
         byte[] bytes = buffer.array();
         
         int size = 0;
         FileChannel fc = new FileOutputStream(newFile).getChannel();
       
         while (true) {
           buffer.clear();
           size = zis.read(bytes);
           if (size == -1) {
             // close input from zip file
             fc.close();
             zis.closeEntry();
             if (newFile.getName().equalsIgnoreCase("permissions.properties")) {
               sharedPermissions = newFile;
             }
             break;
           }
           buffer.flip();
           buffer.limit(size);
           fc.write(buffer);
           while (buffer.hasRemaining())
           {
             fc.write(buffer);    
           }

         }
       }
       else {
         newFile.mkdirs();
       }
       ze = zis.getNextEntry();
     }
     // close the zip
     zis.close();
     // set the permissions if there was a permissions.properties file
     if (sharedPermissions != null) {
       setPermissions(sharedPermissions);
     }
   }

   /**
    * Returns true if the file resolves to the directory itself or a location below it.
    */
   private static boolean isWithinDirectory(File dir, File file) throws IOException {
     String dirPath = dir.getCanonicalPath();
     String filePath = file.getCanonicalPath();
     if (filePath.equals(dirPath)) {
       return true;
     }
     if (!dirPath.endsWith(File.separator)) {
       dirPath += File.separator;
     }
     return filePath.startsWith(dirPath);
   }

   public static void installFeature(IFeature feature,
                                     IConfiguredSite site,
                                     InstallMonitor monitor)
                                     throws Exception
   {
     // Get all included feature and install them if they exist
     IIncludedFeatureReference[] includedFeatureReferences =
       feature.getIncludedFeatureReferences();
     for (int i = 0; i < includedFeatureReferences.length; i++) {
       IFeature includedFeature = null;
       try
       {
         includedFeature = includedFeatureReferences[i].getFeature(null);
       }
       catch (CoreException ce)
       {
         String errMsg = NLS.bind(Messages.UpdateChecker_warn_feature_download, includedFeatureReferences[i].getVersionedIdentifier());
         _logger.logp(Level.WARNING, CLAZZ_NAME, "installFeature", errMsg, ce);
         includedFeature = null;
       }
       if (includedFeature != null) {
         installFeature(includedFeature, site, monitor);
       }
     }
     
     // Get all plugins and extract them to the installation directory
     IFeatureContentProvider prov = feature.getFeatureContentProvider();
     String installDir = site.getSite().getURL().getPath();
     
     IPluginEntry[] plugins = feature.getPluginEntries();
     for (int i = 0; i < plugins.length; i++) {
       ContentReference archives[] = prov.getPluginEntryArchiveReferences(plugins[i], monitor);
       for (int x = 0; x < archives.length; x++) {
         // If the plugin is not unpacked, copy the archive instead of extracting it
         if (!(plugins[i] instanceof PluginEntryModel) || (((PluginEntryModel)plugins[i]).isUnpack())) {
           extractFiles(archives[x].asFile(),new File(installDir, "plugins/" + plugins[i].getVersionedIdentifier().toString()));
         }
         else {
           File dest = new File(installDir, archives[x].getIdentifier());
           
           if (!dest.exists()) {
             InputStream in = archives[x].getInputStream();
             // Open the destination file
             dest.getParentFile().mkdirs();
             copyStream(in, dest);
             in.close();
           } //end if
         } //end if-else
       }//end for
       // Register the plugin and continue
       InstallRegistry.registerPlugin(plugins[i]);
     }//end for
       
     // Get each file in the template and copy it to the installation directory
     ContentReference refs[] = prov.getFeatureEntryContentReferences(monitor);
     File destFeatureFile = new File(installDir, "features/" + feature.getVersionedIdentifier().toString());
     // Create the main feature directory
     destFeatureFile.mkdir();
     
     for (int i = 0; i < refs.length; i++) {
       // Use the same structure / layout in the destination feature directory
       File destFile = new File(destFeatureFile, refs[i].getIdentifier());
       
       if (!destFile.exists()) {
         File srcFile = refs[i].asFile();
         // If the File type is a directory, then create it in the target so that we can copy the files
         if (srcFile.getParentFile().isDirectory()) {
           destFile.getParentFile().mkdirs();
         }
         copyFile(srcFile, destFile);
       }
     }
     
     // Register the installed feature
     InstallRegistry.registerFeature(feature);
     // Add a feature reference to the site so it is installed
     SiteFeatureReference updatedFeature = new SiteFeatureReference();
     updatedFeature.setSite(site.getSite());
     updatedFeature.setURL(destFeatureFile.toURL());
     ((SiteFile)site.getSite()).addFeatureReferenceModel(
         updatedFeature);
   }
   
   /**
    * Copies the contents of the stream into the destination file
    * @param in
    * @param dest
    * @throws IOException
    */
   private static void copyStream(InputStream in, File dest) throws IOException {
     ReadableByteChannel rbc = null;
     WritableByteChannel wbc = null;
     try {
       
       FileOutputStream fos = new FileOutputStream(dest);
       rbc = Channels.newChannel(in);
       wbc = Channels.newChannel(fos);
       
       while (rbc.read(buffer) != -1) {
         buffer.flip();
         wbc.write(buffer);
         buffer.clear();
       }
       // Flip the buffer so we can write any remaining bytes out
       buffer.flip();
       while (buffer.hasRemaining()) {
         wbc.write(buffer);
       }
     }
     finally {
       if (wbc != null) {
         wbc.close();
       }
       if (rbc != null) {
         rbc.close();
       }
     }
     
   }

   /**
    * Set the permissions on the UNIX OS's per the contents of the file
    * @param file
    */   
   private static void setPermissions(File file) {
     // Don't set permissions if we are running on anything other then UNIX
     if (!Constants.OS_UNIX) {
       return;
     }
     Properties props = new Properties();
     InputStream in = null;
     try {
       try {
         in = file.toURL().openStream();
         props.load(in);
       } finally {
         if ( in != null ) {
           in.close();
         }
       }
     } catch (IOException ioe) {
       _logger.logp(Level.FINEST, CLAZZ_NAME, "setPermissions", "Problem trying read: "+file.toString(), ioe);
       return;
     }
     String executableString = props.getProperty("permissions.executable");
     if (executableString == null) {
       _logger.logp(Level.FINEST, CLAZZ_NAME, "setPermissions", "No permissions.executable property found, no permissions to set");
       return;
     }
     StringTokenizer st = new StringTokenizer(executableString,",");
     while (st.hasMoreTokens()) {
       String cur = st.nextToken();
       String longFileName = file.getParent() + File.separator + cur;
       String[] execCmd = new String[] {"chmod", "a+x", longFileName};
       execute(execCmd);
     }
   }
   
   private static int execute(String[] command)
   {
     Process process = null;
     try
     {
       process = Runtime.getRuntime().exec(command);
       UpdateManagerUtils.StreamConsumer t1 = new UpdateManagerUtils.StreamConsumer(process.getInputStream());
       t1.setName("execute output reader");
       t1.start();
       UpdateManagerUtils.StreamConsumer t2 = new UpdateManagerUtils.StreamConsumer(process.getErrorStream());
       t2.setName("execute error reader");
       t2.start();
     }
     catch (Exception ex)
     {
       _logger.logp(Level.FINEST, CLAZZ_NAME, "execute", "Problem executing cmd: "+command, ex);
     }
     if (process == null)
     {
       return -1;
     }
     try
     {
       process.waitFor();
     }
     catch (InterruptedException ex)
     {
       _logger.logp(Level.FINEST, CLAZZ_NAME, "execute", "Problem waiting for process: "+command, ex);
       return -1;
     }
     
     return process.exitValue();
   }

   /**
    * utility method used to verify content
    * 
    * @param feature
    * @param verifier
    * @param refs
    * @param monitor
    * @param listener
    * @param anonymousVerification
    * @throws CoreException
    */
   public static void verifyReferences(IFeature feature, IVerifier verifier,
                                       ContentReference[] refs,
                                       InstallMonitor monitor,
                                       IVerificationListener listener,
                                       boolean anonymousVerification)
                                       throws CoreException
   {
     TrustEngine trustEngine = null;
     IVerificationResult result = null;
     if (verifier != null)  // base the JAR verification
     {
       for (int i = 0; i < refs.length; i++) 
       {
         result = verifier.verify(feature, refs[i], anonymousVerification, monitor);
         if (result != null) // something went wrong
         {
           if (listener == null)
           {
             return;
           }
           int verificationDecision = listener.prompt(result); // who decides ?
           // the user chose to trust the certificates permanently
           if (verificationDecision == 4) 
           {
             BundleContext context = UpdateCore.getPlugin().getBundle().getBundleContext();
             trustEngine = (TrustEngine) context.getService(context.getServiceReference(TrustEngine.class.getName()));
             
             if (result instanceof IVerificationResult2) 
             {
               IVerificationResult2 result2 = (IVerificationResult2) result;
               // signing certificate
               if ((result2.getVerificationCodes() & 2) != 2)
               {
                 Certificate[] certs = result2.getSignerCertificates();
                 if (certs != null && certs.length > 0) 
                 {
                   addCertToTrustEngines(trustEngine, certs);
                 }
               }
               
               // time stamp certificate
               if ((result2.getVerificationCodes() & 0x200) != 0x200)
               {
                 Certificate[] certs = result2.getTSACertificates();
                 if (certs != null && certs.length > 0)
                 {
                   addCertToTrustEngines(trustEngine, certs);
                 }
               }
             }
             else 
             {                  
               CertificatePair[] pairs = ((JarVerificationResult) result).getRootCertificates();
               addCertToTrustEngines(trustEngine, new Certificate[] {pairs[0].getRoot()});
             }
           }
           if (verificationDecision == IVerificationListener.CHOICE_ABORT) 
           {
             String msg = org.eclipse.update.internal.core.Messages.JarVerificationService_CancelInstall;
             Exception ex = result.getVerificationException();
             throw new InstallAbortedException(msg, ex);
           }
           if (verificationDecision == IVerificationListener.CHOICE_ERROR) 
           {
             throw Utilities.newCoreException(
                             org.eclipse.update.internal.core.Messages.JarVerificationService_UnsucessfulVerification, // ERROR MSG
                             result.getVerificationException());
           }
         }        
       }
     }
     
   }
   
   /**
    * Runs the uninstall steps of the feature's install handler, if it has one.
    * 
    * @param feature 
    * @param monitor
    * @return the status of the install handler calls
    */
   
   public static IStatus executeUninstallInstallHandler(IFeature feature, IProgressMonitor monitor)
   {
     IStatus retValue = Status.OK_STATUS;
     String methodName = "executeUninstallInstallHandler";
     InstallHandlerProxy installHandler = null;
     VersionedIdentifier featureID = feature.getVersionedIdentifier();
     // check to see if the feature being uninstalled has an install handler. If so,
     // then call this handler for the uninstall.
    if (feature.getInstallHandlerEntry() != null) {
      try {
      installHandler =  new InstallHandlerProxy(IInstallHandler.HANDLER_ACTION_UNINSTALL, feature,
              feature.getInstallHandlerEntry(),  new InstallMonitor(monitor));
      _logger.logp(Level.FINEST, CLAZZ_NAME, methodName, 
        "Found uninstall install handler for feature " + featureID);
      }
      catch (CoreException ce)
      {
        String errMsg = NLS.bind(Messages.str_install_handler_create_exception, new String[] {featureID.toString()});
        _logger.logp(Level.WARNING, CLAZZ_NAME, methodName, errMsg, ce);
        return ce.getStatus();
      }
      boolean proxysuccess = false;
      Throwable proxyerror = null;
      Throwable completeerror = null;
      try {
      if (installHandler != null) {
        _logger.logp(Level.FINEST, CLAZZ_NAME, methodName, 
                      "Calling uninstall initiated on feature "+featureID);
        installHandler.uninstallInitiated();
      }
      if (installHandler != null) {
        _logger.logp(Level.FINEST, CLAZZ_NAME, methodName, 
                "Calling complete uninstall on feature " + featureID);
        installHandler.completeUninstall();
      }
      proxysuccess = true;
      }
      catch (Throwable t)
      {
        proxyerror = t;
      }
      try
      {
        if (installHandler != null) {
          _logger.logp(Level.FINEST, CLAZZ_NAME, 
              methodName, "Calling uninstall completed on feature "+featureID);
        }
        installHandler.uninstallCompleted(proxysuccess);
      }
      catch (Throwable t)
      {
        completeerror = t;
      }
      if (proxyerror != null)
      {
        String errMsg = NLS.bind(Messages.str_install_handler_error, 
            new String[] {feature.getLabel()});
        return new Status(IStatus.ERROR, "com.ibm.rcp.provisioning", 0, errMsg, proxyerror);
      }
      if (completeerror != null)
      {
        String errMsg = NLS.bind(Messages.str_install_handler_error, 
            new String[] {feature.getLabel()});
        return new Status(IStatus.ERROR, "com.ibm.rcp.provisioning", 0, errMsg, completeerror);
      }
      if (!proxysuccess)
      {
        String errMsg = NLS.bind(Messages.str_install_handler_execute_uninstall_error,
           new String[] {feature.getVersionedIdentifier().toString()});
        _logger.logp(Level.WARNING, CLAZZ_NAME, methodName, errMsg);
        retValue = new Status(IStatus.WARNING, PKG, 0, errMsg, null);
      }
    }
    return retValue;
  }
   
  // ---------------------------------------------------------------------
  // Private methods.
  // ---------------------------------------------------------------------

  private static void addCertToTrustEngines(TrustEngine trustEngine, Certificate[] certs)  
  { 
    try
    {
      trustEngine.addTrustAnchor(certs[0], null);
    } 
    catch (IOException e)
    {
      e.printStackTrace();
    }
    catch (GeneralSecurityException e)
    {
      e.printStackTrace();
    }
    
  }


  /**
   * Takes the plugin entry out of the site file's own list of plugin entries.
   */
  private static void removePluginEntry(SiteFile site, IPluginEntry entry)
  {
    try
    {
      Field entries = SiteFile.class.getDeclaredField("pluginEntries");
      entries.setAccessible(true);
      ((List) entries.get(site)).remove(entry);
    }
    catch (ReflectiveOperationException e)
    {
      throw new IllegalStateException(e);
    }
  }
  
  private static List getFiles(File parentDir) {
    List result = new ArrayList();    
    if (!parentDir.isDirectory()) {
       _logger.logp(Level.FINEST, CLAZZ_NAME, "getFiles", "The directory"+parentDir.getPath()+" is not a valid directory");
      return result;
    }
    File[] files = parentDir.listFiles();
    if (files != null) {
      for (int i=0; i<files.length; i++) {
        result.add(files[i]);
      }
    }
    else {
      return result;
    }
    return result;  
  }


/**
 * When a site is being installed from setup, it is possible to uninstall a whole module, before
 * all of its dependencies have been pulled in, this logic will clean up the left over plugin
 * bundles that were left behind when the dependency was finally pulled in (old module only contained 
 * that dependency and nothing else)
 * 
 */
  public static void cleanupOrphanedPlugins() {
    _logger.entering(CLAZZ_NAME, "cleanupOrphanedPlugins");
    
    // get a list of all features
    List allfeatures = null;
    try
    {
      // get a list of all the features that are on the platform
      allfeatures = ProvisioningUtils.computeFeatures(false, true);
    }
    catch (CoreException e)
    {
      allfeatures = new ArrayList();
    }
    
    _logger.logp(Level.FINEST, CLAZZ_NAME, "cleanupOrphanedPlugins", "Found " + allfeatures.size() + " features to process...");
    
    // get a list of all plugins from all features
    List allplugins = null;
    allplugins = new ArrayList();
    for (int i = 0; i < allfeatures.size(); i++) 
    {
      allplugins.addAll( Arrays.asList( ( (IFeature) allfeatures.get(i)).getPluginEntries()));
    }
    
    _logger.logp(Level.FINEST, CLAZZ_NAME, "cleanupOrphanedPlugins", "Found " + allplugins.size() + " plugins to process...");
    
    // construct directory/site reference tables
    List sitedirs = new ArrayList();
    List sitePluginList = new ArrayList();
    Object configList[] = null;
    configList = getLocalConfiguration().getConfiguredSites();
    for (int i = 0; i < configList.length; i++) 
    {
      String sitedir = ((IConfiguredSite)configList[i]).getSite().getURL().getPath();
      boolean writetest = ProvisioningUtils.performWriteTest(new File(sitedir));
      String plugindir = sitedir + File.separator + "plugins";
      File plugindirfile = new File(plugindir);
      if (writetest && plugindirfile.exists()) 
      {
        writetest = ProvisioningUtils.performWriteTest(plugindirfile);
      }
      if (writetest) 
      {
        sitedirs.add(plugindirfile);
        sitePluginList.addAll( Arrays.asList( ((IConfiguredSite)configList[i]).getSite().getPluginEntries()) );
      }
    }
    
    for (int i = 0; i < allplugins.size(); i++) 
    {
      IPluginEntry currentPlugin = (IPluginEntry)allplugins.get(i);
      if (sitePluginList.contains(currentPlugin)) 
      {
        sitePluginList.remove(currentPlugin);
      }
    }
    
    if (sitePluginList.size() != 0) {
      _logger.logp(Level.FINEST, CLAZZ_NAME, "cleanupOrphanedPlugins", "Found " + sitePluginList.size() + " orphan plugins to process...");
      List candidateFiles = new ArrayList();
      for (int i = 0; i < sitedirs.size(); i++) 
      {
        candidateFiles.addAll( getFiles( (File) sitedirs.get(i)) );
      }
      
      for (int i = 0; i < sitePluginList.size(); i++) 
      {
        IPluginEntry pluginEntry = (IPluginEntry)sitePluginList.get(i);
        for (int j = 0; j < candidateFiles.size(); j++)
        {
          String tagId = pluginEntry.getVersionedIdentifier().toString();
          File checkfile = (File)candidateFiles.get(j);
          if (!checkfile.isDirectory()) 
          {
            tagId += ".jar";
          }
          if (checkfile.getName().matches(tagId)) 
          {
            _logger.logp(Level.FINEST, CLAZZ_NAME, "cleanupOrphanedPlugins", "Cleaning up the orphan plugin " + checkfile);
            deleteDirNow(checkfile);
            break;            
          }
        }    
      }
    } 
    else {
       _logger.logp(Level.FINEST, CLAZZ_NAME, "cleanupOrphanedPlugins", "There are no orphan plugins to process...");
    }
    
    _logger.exiting(CLAZZ_NAME, "cleanupOrphanedPlugins");
  }

}
