/*
 * Builds a TargetConfig from JVM system properties read through Bootstrap: the target URL and
 * cache folder are required, and the log folder is optional. When either required value is
 * missing, the verbose usage text goes to standard output and null is returned, so callers must
 * check for null before using the result.
 */
package com.dortevan.et.bootstrap;

import com.dortevan.et.Bootstrap;

public class ConfigLoader {

	
	/**
	 * Prints one of two help texts: with isVerbose true it lists the -D system property forms,
	 * otherwise a shorter list of dash-prefixed arguments with tab-aligned descriptions;
	 * loadConfig only passes true.
	 */
	private void printUsage(boolean isVerbose) {
		
		if (isVerbose) {
			
			System.out.println("\nAvailable arguments are: ");
			System.out.println("\n-Det.dir.cache=\"<cache-path>\" is a mandatory argument to specify the local folder to store downloaded files");
			System.out.println("\n-Det.target.url=\"<application-URL>\" is a mandatory argument to specify the base URL of an index file");
			System.out.println("\n-Det.dir.log=\"<log-path>\" is an optional argument to specify the log folder of the client application");
			System.out.println("\n-Det.use.proxy=\"<true|false>\" is an optional argument to specify application to use proxy");
			System.out.println("\n-Det.use.system.proxy=\"<true|false>\" is an optional argument to specify application to use system proxy");
			System.out.println("\n-Det.proxy.host=\"<proxy-host>\" is an optional argument to specify application to set proxy host");
			System.out.println("\n-Det.proxy.port=\"<proxy-port>\" is an optional argument to specify application to set proxy port");
			System.out.println("\n-Det.proxy.username=\"<proxy-username>\" is an optional argument to specify application to set proxy username");
			System.out.println("\n-Det.proxy.password=\"<proxy-password>\" is an optional argument to specify application to set proxy password");
			System.out.println("\nwhen proxy's password is base-64 encoded");
			System.out.println("\n-Det.proxy.domain=\"<proxy-domain>\" is an optional argument to specify application to set proxy domain");
			
		} else {
		
			System.out.println("\nAvailable arguments are: ");
			System.out.println("\n-cache<cache-path>\t\tis a mandatory argument to specify the local folder to store downloaded files");
			System.out.println("\n-url<appplication-URL>\t\tis a mandatory argument to specify the base URL of an index file");
			System.out.println("\n-role<user-role>\t\tis an optional argument to specify the user role");
			System.out.println("\n-proxy<proxy-host,proxy-port,username,password,domain>\tis an optional argument to specify the proxy detail");
			System.out.println("\nwhen proxy's password is base-64 encoded");
			System.out.println("\n-home<home-path>\t\tis an optional argument to specify the working directory of the client application");
			System.out.println("\n-log<log-path>\t\tis an optional argument to specify the log folder of the client application");
		}
	}
	
	public TargetConfig loadConfig() {
		
		String url = Bootstrap.getSystemProperty(Bootstrap.ET_TARGET_URL);
		String cacheDir = Bootstrap.getSystemProperty(Bootstrap.ET_DIR_CACHE);
		String logDir = Bootstrap.getSystemProperty(Bootstrap.ET_DIR_LOG);
		
		// Both required values are checked before anything is built, so no partly filled config is
		// ever returned.
		if (url == null || cacheDir == null) {
			printUsage(true);
			return null;
		}
		
		// The URL must contain a '/', since TargetConfig splits it at the last slash into base URL
		// and file name.
		TargetConfig config = new TargetConfig(url);
		
		// set the folder to store the downloaded application
		config.setCacheDir(cacheDir);
		
		// Without a log property the config keeps its default empty log folder.
		if (logDir != null) {
			// set the client application's log folder
			config.setLogDir(logDir);
		}
		
		return config;
	}

	
}
