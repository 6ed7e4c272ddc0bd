/*
 * Builds a TLS client context that routes every key and trust decision through this one object.
 * Construction gathers trust managers from the Windows root store (on Windows) and from whichever
 * JRE and per-user deployment trust stores exist. It then initialises an SSLContext with this
 * object as its only key manager and trust manager. A server certificate is accepted as soon as
 * any gathered X.509 trust manager accepts it. Client certificates are loaded only when a server
 * first asks for one: keystores are read, possibly after a password prompt, and the user picks an
 * alias, which is kept for later handshakes.
 */
package com.dortevan.et.bootstrap.downloader;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Array;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;

import com.dortevan.et.bootstrap.logging.BootstrapLogger;

public class BootstrapSSLContext implements X509KeyManager, X509TrustManager {
	private static final String javaHome = System.getProperty("java.home");
	private static final String userHome = System.getProperty("user.home");
	private static final String securityDir = javaHome + File.separator + "lib" + File.separator + "security";
	/**
	 * The path uses Windows folder names; where it does not exist, the File.exists checks skip
	 * every store under it.
	 */
	private static final String userSecurityDir = userHome + File.separator + "AppData" + File.separator + "LocalLow"
			+ File.separator + "Sun" + File.separator + "Java" + File.separator + "Deployment" + File.separator
			+ "security";

	/**
	 * Only for these providers is the keystore type requested from the named provider; any other
	 * provider, such as SunJSSE, gets the default provider lookup in loadKeyStore.
	 */
	private static final Set<String> exclusiveProviders = new HashSet<String>(Arrays.asList("SC", "JCP", "BC"));
	/**
	 * These types are read from a file with a password; any other type, such as Windows-MY, is
	 * loaded with a null stream and no password.
	 */
	private static final Set<String> fileStoreTypes = new HashSet<String>(Arrays.asList("JKS", "PKCS12"));

	/**
	 * Parent of every dialog; it is set always-on-top so prompts are not hidden behind other
	 * windows.
	 */
	private Frame frame;

	/**
	 * Starts empty and grows by concatenation in loadTrustStores; that order decides which store
	 * checkServerTrusted tries first.
	 */
	private TrustManager[] trustManagers;
	/**
	 * Keyed by KeyAlias.describe(), so the selection dialog lists entries sorted by that text, and
	 * an entry with the same description replaces the earlier one.
	 */
	private TreeMap<String, KeyAlias> clientAliases;
	private SSLContext sslContext = null;
	/**
	 * Stays null if init fails, so getSSLSocketFactory can return null.
	 */
	private SSLSocketFactory socketFactory = null;
	/**
	 * Stays null until chooseClientAlias gets a choice; after that the same certificate serves
	 * every later handshake on this context.
	 */
	private KeyAlias selectedAlias = null;

	public BootstrapSSLContext() {
		frame = new JFrame();
		frame.setAlwaysOnTop(true);
		trustManagers = new TrustManager[] {};
		clientAliases = new TreeMap<String, KeyAlias>();
		init();
	}

	/**
	 * Each call appends the trust stores again to trustManagers and replaces the context and
	 * socket factory.
	 */
	public void init() {
		loadTrustStores();

		try {
			sslContext = SSLContext.getInstance("TLS");
			// With this object as the sole key and trust manager, every handshake calls back into
			// chooseClientAlias and checkServerTrusted below.
			sslContext.init(new KeyManager[] { this }, new TrustManager[] { this }, new SecureRandom());
			socketFactory = sslContext.getSocketFactory();
		} catch (NoSuchAlgorithmException err) {
			BootstrapLogger.info("NoSuchAlgorithmException creating SSL context exception error= " + err.toString());
		} catch (KeyManagementException err) {
			BootstrapLogger.info("KeyManagementException creating SSL context exception error= " + err.toString());
		}
	}

	/*************************************
	 * X509KeyManager
	 */

	@Override
	public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {

		// Loading and choosing happen on the first certificate request; if nothing was chosen, the
		// next request loads the stores again and asks again.
		if (selectedAlias == null) {
			loadClientCertificates();

			selectClientAlias();
		}

		// Returning null means no client certificate is sent on this handshake.
		if (selectedAlias == null) {
			showErrorDialog("Client X.509 certificate required and none selected.");
			return null;
		}

		// JSSE passes this alias back to getCertificateChain and getPrivateKey, which ask the key
		// manager of the store it came from.
		return selectedAlias.alias;
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {

		// This object only acts on the client side of a connection.
		BootstrapLogger.info("***Error chooseServerAlias should not be called");
		return null;
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		// Depends on chooseClientAlias having set selectedAlias first.
		return selectedAlias.keyManager.getCertificateChain(alias);
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return selectedAlias.keyManager.getClientAliases(keyType, issuers);
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		return selectedAlias.keyManager.getPrivateKey(alias);
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		BootstrapLogger.info("***Error getServerAliases should not be called");
		return null;
	}

	/*************************************
	 * X509TrustManager
	 */

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

		// Always rejects, because this context never acts as a server.
		throw new CertificateException("Bootstrap TrustManager does not support client certificate checks.");
	}

	// Loop through all the trust stores until a certificate trusts OK.
	// An invalid certificate will throw a CertificateException with a CertPathBuilderException.
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		boolean trusted = false;
		String errorMessage = "";

		// Stores are tried in loading order: Windows-ROOT, JRE cacerts, JRE jssecacerts, user
		// trusted.cacerts, then user trusted.jssecacerts. A certificate anchored only in a user
		// store fails each earlier store and passes at that store.
		for (TrustManager tm : trustManagers) {
			try {
				if (tm instanceof X509TrustManager) {
					((X509TrustManager) tm).checkServerTrusted(chain, authType);
					trusted = true;
					break;
				}
			} catch (CertificateException ex) {
				Throwable cause = ex.getCause();
				errorMessage = cause.getMessage();
				// A CertPathBuilderException means this store holds no anchor for the chain, so
				// the loop goes on to the next store.
				if (cause instanceof CertPathBuilderException) {
					// when cert can't be validated
					errorMessage = "Server X.509 certificate is not trusted.";
				} else if (cause instanceof CertPathValidatorException) {
					// Stop checking the remaining stores, keeping the cause's message
					BootstrapLogger.info("Certificate Exception cause " + cause.getMessage());
					break;
				} else {
					BootstrapLogger.info("Certificate Exception cause " + cause.getMessage());
					errorMessage = "Server X.509 certificate is not trusted.";
				}
			}
		}

		// Also fails when no X.509 trust manager was loaded, because the loop then tries nothing.
		if (trusted == false) {
			throw new CertificateException(errorMessage);
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// The zero-length X509Certificate array gives concatArrays the element type for the
		// result.
		X509Certificate[] certs = new X509Certificate[0];

		for (TrustManager tm : trustManagers) {
			if (tm instanceof X509TrustManager) {
				// Issuers that appear in several stores are kept once per store, since the arrays
				// are simply joined.
				certs = concatArrays(certs, ((X509TrustManager) tm).getAcceptedIssuers());
			}
		}

		return certs;
	}

	/*************************************
	 * Private Methods
	 */

	private void loadTrustStores() {

		// Load Windows certificate store
		String osName = System.getProperty("os.name");
		// The Windows root store needs no file or password, so a null path and password are
		// passed.
		if (osName != null && osName.contains("Windows")) {
			TrustManager[] windowsTrustManagers = loadTrustManagers(null, "Windows-ROOT", null);
			if (windowsTrustManagers != null) {
				BootstrapLogger.info("Adding Windows-ROOT truststore");
				trustManagers = concatArrays(trustManagers, windowsTrustManagers);
			}
		}

		// Default JRE truststore
		String defaultTrustStore = securityDir + File.separator + "cacerts";
		// Each optional store is read only if its file exists; a store that fails to load comes
		// back null and is skipped.
		if (new File(defaultTrustStore).exists()) {
			BootstrapLogger.info("Get cacerts from default JRE - " + defaultTrustStore);
			TrustManager[] jreTrustManagers = loadTrustManagers(defaultTrustStore, "JKS", null);
			if (jreTrustManagers != null) {
				BootstrapLogger.info("Adding System JKS trust store at " + defaultTrustStore);
				trustManagers = concatArrays(trustManagers, jreTrustManagers);
			}
		}

		// custom JRE truststore
		defaultTrustStore = securityDir + File.separator + "jssecacerts";
		if (new File(defaultTrustStore).exists()) {
			BootstrapLogger.info("Get jssecacerts from default JRE - " + defaultTrustStore);
			TrustManager[] jreJssecacertsTrustManagers = loadTrustManagers(defaultTrustStore, "JKS", null);
			if (jreJssecacertsTrustManagers != null) {
				BootstrapLogger.info("Adding System JKS trust store at " + defaultTrustStore);
				trustManagers = concatArrays(trustManagers, jreJssecacertsTrustManagers);
			}
		}

		// poss default user/app trust store
		defaultTrustStore = userSecurityDir + File.separator + "trusted.cacerts";
		if (new File(defaultTrustStore).exists()) {
			BootstrapLogger.info("Get cacerts from default user deployment - " + defaultTrustStore);
			TrustManager[] userTrustManagers = loadTrustManagers(defaultTrustStore, "JKS", null);
			if (userTrustManagers != null) {
				BootstrapLogger.info("Adding User JKS trust store at " + defaultTrustStore);
				trustManagers = concatArrays(trustManagers, userTrustManagers);
			}
		}

		// poss default user/app trust store
		defaultTrustStore = userSecurityDir + File.separator + "trusted.jssecacerts";
		if (new File(defaultTrustStore).exists()) {
			BootstrapLogger.info("Get jssecacerts from default user deployment - " + defaultTrustStore);
			TrustManager[] userJssecacertsTrustManagers = loadTrustManagers(defaultTrustStore, "JKS", null);
			if (userJssecacertsTrustManagers != null) {
				BootstrapLogger.info("Adding User JKS trust store at " + defaultTrustStore);
				trustManagers = concatArrays(trustManagers, userJssecacertsTrustManagers);
			}
		}
	}

	/**
	 * Returns PKIX trust managers built from the store, or null when any caught exception occurs.
	 */
	private TrustManager[] loadTrustManagers(String storePath, String storeType, char[] password) {
		TrustManager[] trustManagers = null;
		FileInputStream is = null;
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			KeyStore trustStore = KeyStore.getInstance(storeType);
			if (storePath != null) {
				is = new FileInputStream(storePath);
			}
			// A null stream makes the keystore load from its own source (as for Windows-ROOT); a
			// null password skips the JKS integrity check.
			trustStore.load(is, password);

			// The criteria-free selector matches any target certificate, and every
			// trusted-certificate entry becomes an anchor. A store with no such entries throws
			// InvalidAlgorithmParameterException here and yields null.
			PKIXParameters pkixParams = new PKIXBuilderParameters(trustStore, new X509CertSelector());
			// CRL and OCSP checks are off, so revoked certificates are not detected by these trust
			// managers.
			pkixParams.setRevocationEnabled(false);

			tmf.init(new CertPathTrustManagerParameters(pkixParams));
			trustManagers = tmf.getTrustManagers();
		} catch (IOException e) {
			// nothing to do
		} catch (NoSuchAlgorithmException e) {
			BootstrapLogger.info("Loading TrustStore " + storePath + "failed With NoSuchAlgorithmException: " + e.getMessage());
		} catch (CertificateException e) {
			BootstrapLogger.info("Loading TrustStore " + storePath + "failed With CertificateException: " + e.getMessage());
		} catch (KeyStoreException e) {
			BootstrapLogger.info("Loading TrustStore " + storePath + "failed With KeyStoreException: " + e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			BootstrapLogger.info("Loading TrustStore " + storePath + "failed With InvalidAlgorithmParameterException: " + e.getMessage());
		} finally {
			// Closed in finally so the file is released on success and on every caught failure.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					BootstrapLogger.error(e.getMessage());
				}
			}
		}
		return trustManagers;
	}

	/**
	 * Returns a new array with the runtime element type of a, holding a's elements followed by
	 * b's. For example, lengths 2 and 3 give a length-5 array. Neither argument may be null.
	 */
	private static <T> T[] concatArrays(T[] a, T[] b) {
		int aLen = a.length;
		int bLen = b.length;

		@SuppressWarnings("unchecked")
		T[] c = (T[]) Array.newInstance(a.getClass().getComponentType(), aLen + bLen);
		System.arraycopy(a, 0, c, 0, aLen);
		System.arraycopy(b, 0, c, aLen, bLen);

		return c;
	}

	/**
	 * Pairs an alias with the key manager of the store it was read from, so the chosen
	 * certificate's chain and private key come from that store.
	 */
	private class KeyAlias {
		X509KeyManager keyManager;
		String storeType;
		String alias;

		private KeyAlias(X509KeyManager keyManager, KeyStore keyStore, String storeType, String alias) {
			this.keyManager = keyManager;
			this.storeType = storeType;
			this.alias = alias;
		}

		/**
		 * For alias "mycert" in a JKS store this gives "mycert from JKS store", which is both the
		 * map key and the dialog text.
		 */
		private String describe() {
			return alias + " from " + storeType + " store";
		}
	}

	/**
	 * Adds aliases from the Windows personal store, then from the per-user deployment client
	 * certificate file if that file exists.
	 */
	private void loadClientCertificates() {

		String osName = System.getProperty("os.name");
		if (osName != null && osName.contains("Windows")) {
			loadKeyStore("SunJSSE", "Windows-MY", null, null);
		}

		String clientCerts = userSecurityDir + File.separator + "trusted.clientcerts";
		if (new File(clientCerts).exists()) {
			BootstrapLogger.info("Get clientcerts from default user deployment - " + clientCerts);
			// A null password makes loadKeyStore prompt the user.
			loadKeyStore("SunJSSE", "JKS", clientCerts, null);
		}
	}

	// Don't pass a password in - let user select store/pwd/alias

	private void loadKeyStore(String provider, String keyStoreType, String keyStorePath, char[] keyStorePassword) {
		// Any failure is caught and logged at the end, so a bad store just adds no aliases.
		KeyStore keyStore = null;
		boolean loaded = false;

		try {
			// The key manager factory is always requested from the named provider using the
			// SunX509 algorithm.
			if (providerHasExclusiveStores(provider)) {
				keyStore = KeyStore.getInstance(keyStoreType, provider);
			} else {
				keyStore = KeyStore.getInstance(keyStoreType);
			}
			KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509", provider);
			if (isFileStoreType(keyStoreType)) {
				if (keyStorePath == null || keyStorePath.length() == 0) {
					// nothing to do
				} else {
					File f = new File(keyStorePath);
					// Missing paths, non-regular files and files of 10 bytes or less are skipped,
					// so loaded stays false.
					if (!f.exists() || !f.isFile() || f.length() <= 10) {
						//nothing to do
					} else if (keyStorePassword != null) {
						FileInputStream fis = new FileInputStream(keyStorePath);
						keyStore.load(fis, keyStorePassword);
						fis.close();
						factory.init(keyStore, keyStorePassword);
						loaded = true;
					} else {
						// User must provide the password - retry until the store loads or the user cancels
						boolean askingFirstTime = true;
						// Each IOException from a load attempt leads to another prompt, this time
						// with the "incorrect" message. A GeneralSecurityException, such as a
						// Cancel in promptPassword, is not caught here and ends the loop through
						// the outer handler.
						while (loaded == false) {
							char[] password = null;
							String msg = null;
							if (askingFirstTime) {
								msg = "<html>Password required for JKS store<br>" + keyStorePath;
							} else {
								msg = "<html>Password incorrect!<br>Password required for JKS store:<br>"
										+ keyStorePath;
							}
							askingFirstTime = false;
							password = promptPassword(msg);
							try {
								FileInputStream fis = new FileInputStream(keyStorePath);
								keyStore.load(fis, password);
								fis.close();
								factory.init(keyStore, password);
								loaded = true;
							} catch (IOException e) {
								BootstrapLogger.info("Loading KeyStore " + keyStorePath + "failed With IOException: " + e.getMessage());
							}
						}
					}
				}
			} else {
				// Non-file stores (e.g. Windows-MY) load without a stream or password
				keyStore.load(null, null);
				// Non-file stores get no password here; they are loaded with a null stream on the
				// line above.
				factory.init(keyStore, null);
				loaded = true;
			}
			if (loaded == true) {
				// Only the first key manager from the factory is used, and it covers every alias
				// in this store.
				X509KeyManager x509KeyManager = (X509KeyManager) factory.getKeyManagers()[0];
				// Every alias is listed, including entries that hold only a trusted certificate
				// and no private key.
				for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements();) {
					KeyAlias keyAlias = new KeyAlias(x509KeyManager, keyStore, keyStoreType, e.nextElement());
					clientAliases.put(keyAlias.describe(), keyAlias);
				}
			}
		} catch (FileNotFoundException e) {
			BootstrapLogger.info("Error opening KeyStore" + e.getMessage());
		} catch (IOException e) {
			BootstrapLogger.info("Error opening KeyStore" + e.getMessage());
		} catch (GeneralSecurityException e) {
			BootstrapLogger.info("Error opening KeyStore" + e.getMessage());
		}
	}

	public static boolean providerHasExclusiveStores(String provider) {
		return exclusiveProviders.contains(provider);
	}

	private boolean isFileStoreType(String storeType) {
		return fileStoreTypes.contains(storeType);
	}

	/**
	 * With no aliases nothing is chosen, and a single alias is taken without asking. With more
	 * than one, the user picks from the sorted descriptions. If the dialog is cancelled,
	 * showInputDialog returns null and TreeMap.get(null) throws NullPointerException. The generic
	 * catch then logs it and selectedAlias stays null.
	 */
	private void selectClientAlias() {
		String selectedAliasDescription;

		int aliasCount = clientAliases.size();
		if (aliasCount == 0) {
			return;
		} else if (aliasCount == 1) {
			selectedAlias = clientAliases.firstEntry().getValue();
		} else {
			try {
				String[] aliasArray = new String[clientAliases.size()];
				int i = 0;
				for (Map.Entry<String, KeyAlias> entry : clientAliases.entrySet()) {
					aliasArray[i++] = entry.getKey();
				}

				selectedAliasDescription = (String) JOptionPane.showInputDialog(frame,
						"<html>Site requires a client certficate for authentication<br>Select the certificate to use",
						"Select Alias", JOptionPane.QUESTION_MESSAGE, null, aliasArray, null);

				selectedAlias = clientAliases.get(selectedAliasDescription);
			} catch (SecurityException e) {
				showException(e);
				return;
			} catch (Exception e) {
				BootstrapLogger.info("Exception choosing client certificate " + e.getMessage());
			}
		}
	}

	/**************************
	 * Secure password entry
	 * 
	 * @return the entered password
	 * @throws GeneralSecurityException if the user cancels the dialog
	 */
	private char[] promptPassword(String message) throws GeneralSecurityException {
		final JLabel label = new JLabel(message);
		final JPanel labels = new JPanel(new GridLayout(0, 1, 2, 2));
		labels.add(new JLabel("Password:", SwingConstants.RIGHT));
		final JPanel controls = new JPanel(new GridLayout(0, 1, 2, 2));
		final JPasswordField pass = new JPasswordField(12);
		controls.add(pass);
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.add(label, BorderLayout.NORTH);
		panel.add(labels, BorderLayout.WEST);
		panel.add(controls, BorderLayout.CENTER);

		// Only Cancel throws. Closing the dialog returns CLOSED_OPTION and falls through, so
		// whatever was typed, possibly nothing, is returned.
		if (JOptionPane.showConfirmDialog(frame, panel, "Password:", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE) == JOptionPane.CANCEL_OPTION) {
			throw new GeneralSecurityException("Password required for this store");
		}

		return pass.getPassword();

	}

	private void showException(Exception e) {
		showErrorDialog(e.toString());
	}

	private void showErrorDialog(String message) {
		JOptionPane.showMessageDialog(frame, message, "Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Null if init could not create the context.
	 */
	public SSLSocketFactory getSSLSocketFactory() {
		return socketFactory;
	}
}
