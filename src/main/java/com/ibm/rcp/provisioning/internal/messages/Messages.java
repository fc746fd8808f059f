/*
 * Declares the localized text used across provisioning as public static String fields, one per
 * message key, and fills them from a resource bundle when the class loads. The static initializer
 * calls NLS.initializeMessages with the bundle base name and this class, and NLS assigns each
 * field the text whose key equals the field name. Because this happens during class
 * initialization, every field holds its text before any other code can read it. Callers read a
 * field directly, or pass it with arguments to NLS.bind, as the requirement listeners do.
 */
package com.ibm.rcp.provisioning.internal.messages;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
  /**
   * Base name of the bundle, without the .properties extension: NLS resolves it to
   * messages.properties in the package directory, plus locale variants such as
   * messages_fr.properties, and picks the best match for the current locale. The NON-NLS marker
   * keeps Eclipse tooling from flagging this literal for translation.
   */
  private static final String BUNDLE_NAME = "com.ibm.rcp.provisioning.internal.messages.messages"; //$NON-NLS-1$

  /**
   * Every field below must stay public, static and non-final, because NLS sets the values by
   * reflection after declaration and cannot assign a final field. Field names are the bundle keys,
   * matched exactly and case-sensitively, so renaming a field without renaming its key leaves the
   * field without its message. A field with no key in the bundle receives a placeholder text from
   * NLS, not null.
   */
  public static String MergeManifests_ParseFailure;
  public static String MergeManifests_FileFailure;
  public static String MergeManifests_GenericFailure;
  public static String MergeManifests_MergeFailure;
  public static String MergeManifests_WriteFailure;
  public static String MergeManifests_OutputFailure;
  public static String MergeManifests_XMLParserWarning;
  public static String MergeManifests_XMLParserError;
  public static String MergeManifests_XMLParserFatalError;
  public static String MergeManifests_SourceParamNull;
  public static String MergeManifests_UpgradeParamNull;
  public static String MergeManifests_DestParamNull;

  public static String error_provisioning_features;
  public static String info_provisioned_features;
  public static String info_disabled_features;

  public static String Utils_configuration_not_disabled;
  public static String Utils_configuration_not_enabled;
  public static String Utils_configuration_failure_status;
  public static String Utils_configuration_failure_reason;
  public static String Utils_policy_URL_removed;

  public static String str_details_dialog_descr;
  public static String str_preparing_to_install;
  public static String str_provisioning_message_setupcomplete_exit;
  public static String str_msg_error_final_page;
  public static String str_msg_error_final_page_partial;
  public static String str_preparing_to_disable;
  /**
   * Used through NLS.bind by the disable listener with one argument, the feature's versioned
   * identifier string, so the bundle text refers to it as {0}.
   */
  public static String str_disabling;
  /**
   * Used the same way by the enable listener, with the versioned identifier as {0}; changing the
   * number of placeholders means changing the argument arrays in that listener too.
   */
  public static String str_enabling;
  public static String str_provisioning_message_disablecomplete_restart;
  public static String str_provisioning_message_disablecomplete_restart_with_errors;
  public static String str_uninstalling;

  public static String job_provisioning_operation;
  public static String job_shutdown_operation;
  public static String job_restart_operation;
  public static String job_alert_operation;
  public static String job_license_operation;

  public static String feature_not_found_in_install_registry;
  public static String create_site_error;
  public static String permissions_error;
  public static String invalid_manifest_error;
  public static String manifest_parsing_error;
  public static String prefs_save_error;
  public static String prefs_clean_error;
  public static String prefs_remove_error;
  public static String file_notFound;
  public static String file_ioError;

  public static String ProvisioningApplication_MergeFailed;
  public static String ProvisioningApplication_Results;
  public static String ProvisioningApplication_ExitCode;
  public static String ProvisioningApplication_ThreadStart;
  public static String ProvisioningApplication_BadOverride;
  public static String ProvisioningApplication_OldXmlEnabled;
  public static String ProvisioningApplication_OldXmlEnableFailures;

  public static String feature_not_found;

  public static String provisioning_request_partial_results;
  public static String provisioning_request_failure;
  public static String provisioning_request_cancelled;
  public static String provisioning_request_unexpected_failure;

  public static String ProvisioningRequestValidator_invalid_action;
  public static String ProvisioningRequestValidator_invalid_match;
  public static String ProvisioningRequestValidator_invalid_target_site_url;
  public static String ProvisioningRequestValidator_missing_action;
  public static String ProvisioningRequestValidator_missing_feature;
  public static String ProvisioningRequestValidator_service_request_failure;
  public static String ProvisioningRequestValidator_null_request;
  public static String ProvisioningRequestValidator_missing_version;
  public static String ProvisioningRequestValidator_invalid_version;
  public static String ProvisioningRequestValidator_invalid_install_site_protocol;
  public static String ProvisioningRequestValidator_invalid_update_site_protocol;
  /**
   * This field and the next are two distinct keys; each needs its own entry in the bundle.
   */
  public static String ProvisioningRequestValidator_conflicting_requests;
  public static String ProvisioningRequestValidator_conficting_request;

  public static String ProvisioningServiceImpl_missing_monitor;
  public static String ProvisioningServiceImpl_missing_request;
  public static String ProvisioningServiceImpl_missing_source;
  public static String ProvisioningServiceImpl_missing_name;

  public static String UpdateChecker_str_missing_feature;
  public static String UpdateChecker_str_disk_access_error;
  public static String UpdateChecker_str_installing;
  public static String UpdateChecker_str_validating;
  public static String UpdateChecker_str_preparing_to_enable;
  public static String UpdateChecker_str_diskspace_error;
  public static String UpdateChecker_str_updatechecker_wizard_access_error;
  public static String UpdateChecker_str_locating;
  public static String UpdateChecker_str_update_canceled_by_user;

  public static String UpdateChecker_warn_site_access;
  public static String UpdateChecker_warn_disk_access;
  public static String UpdateChecker_warn_feature_download;
  public static String UpdateChecker_warn_lost_conn_to_update_site;
  public static String UpdateChecker_warn_file_not_found;
  public static String UpdateChecker_warn_general_error;
  public static String UpdateChecker_warn_diskspace;
  public static String UpdateChecker_warn_feature_failed_to_install_noname;
  public static String UpdateChecker_warn_feature_failed_to_install;

  public static String UpdateChecker_InternalSiteManager_UnableToAccessURL;
  public static String UpdateChecker_SiteURLFactory_UnableToAccessSiteStream;

  public static String UpdateChecker_info_no_update_found;
  public static String UpdateChecker_info_installing_update;
  public static String UpdateChecker_info_canceled_update;
  public static String UpdateChecker_info_canceled_install;
  public static String UpdateChecker_configuration_operation_failed;
  public static String UpdateChecker_unconfiguration_operation_failed;
  public static String UpdateChecker_configuration_operation_failed_retry;
  public static String UpdateChecker_unconfiguration_operation_failed_retry;
  public static String UpdateChecker_configuration_not_enabled;
  public static String UpdateChecker_configuration_not_disabled;

  public static String UpdateChecker_remove_old_features_failure;
  public static String UpdateChecker_search_setup_failure;
  public static String UpdateChecker_search_failure;
  public static String UpdateChecker_get_full_feature_ref_failure;
  public static String UpdateChecker_full_feature_not_found;
  public static String UpdateChecker_update_site_not_approved;

  public static String str_configuration_operation_failed;
  public static String str_unconfiguration_operation_failed;

  public static String str_install_handler_error;
  public static String str_install_handler_create_exception;
  public static String str_install_handler_execute_configure_error;
  public static String str_install_handler_execute_unconfigure_error;
  public static String str_install_handler_execute_uninstall_error;
  public static String UpdateChecker_configuration_save_error;

  public static String RequirementsPlugin_info_verifying_signatures;
  public static String RequirementsPlugin_verification_class_failure;
  public static String UninstallCmd_FeatureUninstallFailure;
  public static String UninstallCmd_FeatureUninstallWriteFailure;

  public static String ProvisioningUtils_target_url_invalid;
  public static String ProvisioningUtils_decode_failure;
  public static String ProvisioningUtils_affinity_site_failure;
  public static String ProvisioningUtils_locate_site_failure;

  public static String PlatformXML_ParseFailure;
  /**
   * To add a message, declare another field here and add the matching key to every bundle file; no
   * other registration is needed, since the static initializer picks up all such fields.
   */
  public static String PlatformXML_GenericFailure;
  
  static {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  /**
   * All state is static, so the class is never instantiated.
   */
  private Messages() {
  }
}
