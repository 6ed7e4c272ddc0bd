/*
 * Holds proxy settings, all defaulting to false or empty strings, and renders them through
 * toString(key) as JVM -D arguments for another process. Each argument starts with a space and
 * wraps its value in quotes. When useProxy is false, only -Det.use.proxy is emitted.
 */
package com.dortevan.et.bootstrap;

public class ProxyDetail {

	private boolean useProxy = false;
	private boolean useSystemProxy = false;
	
	private String username = "";
	private String password = "";
	private String host = "";
	private String port = "";
	private String domain = "";

	public boolean isUseProxy() {
		return useProxy;
	}

	public void setUseProxy(boolean useProxy) {
		this.useProxy = useProxy;
	}

	public boolean isUseSystemProxy() {
		return useSystemProxy;
	}

	public void setUseSystemProxy(boolean useSystemProxy) {
		this.useSystemProxy = useSystemProxy;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}
	
	public String toString(byte[] key) {
		
		String arg = " -Det.use.proxy=\"" + this.useProxy + "\"";
		
		if (this.useProxy) {
			
			if (this.useSystemProxy) {
				arg += " -Det.use.system.proxy=\"" + this.useSystemProxy + "\"";
			}
			
			// Host, port, username and domain are only Base64 encoded, and empty ones are left
			// out: host "h" with useProxy true yields -Det.proxy.host="aA==". None may be null,
			// since isEmpty is called on each.
			if (!this.host.isEmpty()) {
				String encoded = EncodingUtil.base64EncodeString(this.host);
				arg += " -Det.proxy.host=\"" + encoded + "\"";
			}

			if (!this.port.isEmpty()) {
				String encoded = EncodingUtil.base64EncodeString(this.port);
				arg += " -Det.proxy.port=\"" + encoded + "\"";
			}
			
			if (!this.username.isEmpty()) {
				String encoded = EncodingUtil.base64EncodeString(this.username);
				arg += " -Det.proxy.username=\"" + encoded + "\"";
			}
			
			if (!this.password.isEmpty()) {
				// The password is Base64 encoded and then DPAPI-encrypted with key, so the reader
				// must decrypt it with the same key under the same Windows user and then decode
				// it.
				String encoded = EncodingUtil.encryptWithDpapi(EncodingUtil.base64EncodeString(this.password), key);
				arg += " -Det.proxy.password=\"" + encoded + "\"";
			}
			
			if (!this.domain.isEmpty()) {
				String encoded = EncodingUtil.base64EncodeString(this.domain);
				arg += " -Det.proxy.domain=\"" + encoded + "\"";
			}
			
		}
		
		return arg;
	}
	
}
