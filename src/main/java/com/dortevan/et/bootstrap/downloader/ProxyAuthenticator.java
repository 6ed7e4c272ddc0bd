package com.dortevan.et.bootstrap.downloader;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import com.dortevan.et.bootstrap.ProxyDetail;

/**
 * Answers only a proxy's request for credentials, so they never go to the download server. The
 * ProxyDetail form reads the user name and password when asked, so later changes to it apply.
 */
public class ProxyAuthenticator extends Authenticator {

	private ProxyDetail proxyDetail = null;
	private String username;
	private String password;

	public ProxyAuthenticator(ProxyDetail proxyDetail) {
		this.proxyDetail = proxyDetail;
	}

	public ProxyAuthenticator(String username, String password) {
		this.username = username;
		this.password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		if (getRequestorType() != RequestorType.PROXY) {
			return null;
		}

		if (proxyDetail != null) {
			return new PasswordAuthentication(proxyDetail.getUsername(), proxyDetail.getPassword().toCharArray());
		}

		return new PasswordAuthentication(username, password.toCharArray());
	}
}
