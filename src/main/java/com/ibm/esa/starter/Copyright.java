package com.ibm.esa.starter;

/**
 * Constains the common copyright message to be embedded into the plugin.
 */
public class Copyright {

	// copyright
	public static final String IBM_COPYRIGHT = "Licensed Materials - Property of Example Vendor\n" +
	        "\n" +
	        "(C) Copyright Example Vendor 2006. All Rights Reserved.\n" +
	        "\n" +
	        "US Government Users Restricted Rights - Use, duplication or\n" +
	        "disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";

    /**
     * Short notice; static final, so its text is inlined into every class that references it.
     */
    public static final String IBM_COPYRIGHT_SHORT = "(C) Copyright Example Vendor 2006.";
}
