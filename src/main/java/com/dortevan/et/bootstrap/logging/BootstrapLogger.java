/*
 * Wraps one java.util.logging Logger behind static info, error and logException calls. Calling
 * setLogDirectory with a non-empty path attaches a rotating file handler, configured from
 * LogManager properties. Before that, records only reach whatever handlers the logging
 * configuration gives.
 */
package com.dortevan.et.bootstrap.logging;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class BootstrapLogger {
	private final static Logger logger = Logger.getLogger(BootstrapLogger.class.getName());
	/**
	 * Empty until setLogDirectory receives a non-empty path.
	 */
	private static String logDirectory = "";
	private static Integer fileCount = 10;
	/**
	 * Defaults of 10 files of 5,120,000 bytes each, replaced by the limit and count properties
	 * when they are set.
	 */
	private static Integer fileLimit = 5120000;
	private static Handler fileHandler = null;

	public static void setLogDirectory(String logDirectory) {

		if (null != logDirectory && !logDirectory.isEmpty()) {

			// One trailing separator is stripped, so "logs/" becomes "logs" before File.separator
			// is added.
			if (logDirectory.endsWith("\\") || logDirectory.endsWith("/")) {
				logDirectory = logDirectory.substring(0, logDirectory.length() - 1);
			}

			BootstrapLogger.logDirectory = logDirectory;

			// The earlier handler is closed before a new one is built for the new directory.
			if (null != fileHandler)
				fileHandler.close();

			installFileHandler();
		}
	}

	private static void installFileHandler() {
		if (null != LogManager.getLogManager().getProperty("com.dortevan.et.bootstrap.logger.FileHandler.limit")) {
			// A non-numeric property throws NumberFormatException, which is outside the try and
			// reaches the caller of setLogDirectory.
			fileLimit = Integer.parseInt(
					LogManager.getLogManager().getProperty("com.dortevan.et.bootstrap.logger.FileHandler.limit"));
		}

		if (null != LogManager.getLogManager().getProperty("com.dortevan.et.bootstrap.logger.FileHandler.count")) {
			fileCount = Integer.parseInt(
					LogManager.getLogManager().getProperty("com.dortevan.et.bootstrap.logger.FileHandler.count"));
		}

		Boolean append = true;
		if (null != LogManager.getLogManager()
				.getProperty("com.dortevan.et.bootstrap.logger.FileHandler.append")) {
			append = Boolean.parseBoolean(LogManager.getLogManager()
					.getProperty("com.dortevan.et.bootstrap.logger.FileHandler.append"));
		}

		File file = new File(logDirectory);

		if (!file.exists() || !file.isDirectory()) {
			// A failed mkdirs is only reported; the FileHandler constructor then fails into the
			// catch below.
			if (!file.mkdirs()) {
				System.err.println("Failed to create the log folder");
			}
		}

		try {
			// %g is the rotation number, giving files ETBootstrap0.log up to
			// ETBootstrap(count-1).log.
			fileHandler = new FileHandler(logDirectory + File.separator + "ETBootstrap" + "%g" + ".log", fileLimit,
					fileCount, append);
			fileHandler.setFormatter(new LogFormatter());
			logger.addHandler(fileHandler);

			// Only the exact value "OFF" turns the file output off; any other value, or none,
			// gives INFO.
			if (null != LogManager.getLogManager()
					.getProperty("com.dortevan.et.bootstrap.logger.FileHandler.level")
					&& LogManager.getLogManager().getProperty("com.dortevan.et.bootstrap.logger.FileHandler.level")
							.equals("OFF")) {
				fileHandler.setLevel(Level.OFF);
			} else {
				fileHandler.setLevel(Level.INFO);
			}

		} catch (Exception ex) {
			System.err.println("Failed to instantiate FileHandler in JavaUtilLogger");
			ex.printStackTrace();

		}
	}

	public static void info(String message) {
		logger.info(message);
	}

	public static void error(String message) {
		logger.severe(message);
	}

	public static void logException(Throwable throwable) {
		logger.log(Level.SEVERE, throwable.getMessage(), throwable);
	}
}
