/*
 * Stand-in for the monitoring agent that hosts the NetFlow collector: the agent tells its plug-ins
 * where it is installed. Here the folder comes from the system property eg.install.dir.
 */
package com.eg;

public class EgInstallInfo {

	public static final String INSTALL_DIR_PROPERTY = "eg.install.dir";

	public static String getInstallDir() {
		return System.getProperty(INSTALL_DIR_PROPERTY);
	}
}
