/*
 * Fills each public static String field, at class load, with the text stored under the same-named
 * key in the messages bundle.
 */
package com.sap.ext.libs.xpi;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.sap.ext.libs.xpi.messages";
	
	public static String XpiInitializer_XPI_mapping_libs;
	public static String XpiInitializer_XPI_adapter_libs;
	public static String XpiInitializer_XPI_unconfigured;
	public static String XpiWizardPage_description;
	public static String XpiWizardPage_title;
	public static String XpiWizardPage_dropDown_mapping;
	public static String XpiWizardPage_dropDown_adapter;
	public static String XpiWizardPage_libTypeLabel;
	public static String XpiWizardPage_libPathLabel;
	
	static {
		// Runs at class load, so fields hold texts before getDescription or other callers read
		// them.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
