/*
 * Mutable holder for one launch: the index URL split into base URL and file name, plus cache, log
 * and home folders, role, arguments, session id and a running count of downloaded bytes. String
 * fields start empty except the cache template. The two maps are handed out by reference, so
 * callers fill them in place.
 */
package com.dortevan.et.bootstrap;

import java.util.HashMap;
import java.util.Map;

public class TargetConfig {

	private String url;
	private String fileName;
	private String baseUrl;

	private String extraArgs = "";

	private String role = "";

	private String home = "";

	private String appArgs = "";

	private String sessionId = "";

	private String cacheDir = "";

	private String cacheTemplate = "${cache}";

	private long downloadedBytes = 0;

	private String logDir = "";
	private String appName = "";
	
	Map<String, String> properties = new HashMap<String, String>();

	Map<String, String> entries = new HashMap<String, String>();

	public TargetConfig(String url) {
		this.url = url;
		this.fileName = url.substring(url.lastIndexOf("/") + 1);
		this.baseUrl = url.substring(0, url.lastIndexOf("/"));
	}

	public String getUrl() {
		return this.url;
	}

	public String getFileName() {
		return this.fileName;
	}

	public String getBaseUrl() {
		return this.baseUrl;
	}

	public String getExtraArgs() {
		return extraArgs;
	}

	public void setExtraArgs(String extraArgs) {
		this.extraArgs = extraArgs;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getHome() {
		return home;
	}

	public void setHome(String home) {
		this.home = home;
	}

	public String getAppArgs() {
		return appArgs;
	}

	public void setAppArgs(String appArgs) {
		this.appArgs = appArgs;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getCacheDir() {
		return cacheDir;
	}

	public void setCacheDir(String cacheDir) {
		this.cacheDir = cacheDir;
	}

	public String getCacheTemplate() {
		return cacheTemplate;
	}

	public void setCacheTemplate(String cacheTemplate) {
		this.cacheTemplate = cacheTemplate;
	}

	public long getDownloadedBytes() {
		return this.downloadedBytes;
	}

	/**
	 * Adds to the running total; nothing in this class resets it.
	 */
	public void addDownloadedBytes(long bytes) {
		this.downloadedBytes += bytes;
	}

	public Map<String, String> getProperties() {
		return this.properties;
	}

	public Map<String, String> getEntries() {
		return this.entries;
	}

	public String getLogDir() {
		return logDir;
	}

	public void setLogDir(String logDir) {
		this.logDir = logDir;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}
	
}
