/*
 * Holds the starter's localized message templates: each public static String field is filled by
 * Eclipse NLS from the com.ibm.esa.starter.messages resource bundle, matched by field name, when
 * the class is first loaded. reloadMessages repeats that fill. Callers format the templates with
 * NLS.bind, which puts arguments into placeholders such as {0}.
 */
package com.ibm.esa.starter;

import org.eclipse.osgi.util.NLS;

/**
 * Message strings for core ESA utilities.
 */
public class Messages extends NLS {

	/**
	 * Base name of the properties bundle; NLS finds messages.properties and its locale variants in
	 * package com.ibm.esa.starter.
	 */
	private static final String BUNDLE_NAME = "com.ibm.esa.starter.messages";

	// Plug-in activation/deactivation
	public static String plugin_starting;
	public static String plugin_started;
	public static String plugin_stopping;
	public static String plugin_stopped;
	public static String plugin_stop_error;

	// Starter
	public static String starter_starting_bundle;
	public static String starter_error_starting_bundle;
	public static String starter_platform_filter_no_match;
	public static String starter_invalid_platform_filter;
	public static String starter_invalid_esa_start_level;
	public static String starter_set_bundle_start_level;
	public static String starter_bundle_changed;
	public static String starter_framework_event;
	public static String starter_error_acquiring_start_level;
	public static String starter_starting;
	public static String starter_type_installed;
	public static String starter_type_started;
	public static String starter_type_stopped;
	public static String starter_type_updated;
	public static String starter_type_uninstalled;
	public static String starter_type_resolved;
	public static String starter_type_unresolved;
	public static String starter_type_starting;
	public static String starter_type_stopping;
	public static String starter_type_lazy_activation;
	public static String starter_type_unknown;
	public static String starter_fw_started;
	public static String starter_fw_error;
	public static String starter_fw_refreshed;
	public static String starter_fw_startlevel;
	public static String starter_fw_warning;
	public static String starter_fw_info;
	public static String starter_state_uninstalled;
	public static String starter_state_installed;
	public static String starter_state_resolved;
	public static String starter_state_starting;
	public static String starter_state_stopping;
	public static String starter_state_active;
	public static String starter_state_unknown;


	/**
	 * Re-reads the bundle and reassigns the message fields; a field whose key is absent from the
	 * bundle gets a generated missing-message text instead of staying null.
	 */
	public static void reloadMessages() {
	    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	static {
		// initialize resource bundles
	    reloadMessages();
	}

    private static final String COPYRIGHT = Copyright.IBM_COPYRIGHT_SHORT;

    static final long serialVersionUID = 10000L; //force the serialVersionUID not to change between releases
}
