package com.dortevan.et.bootstrap.downloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.bind.DatatypeConverter;

import com.dortevan.et.bootstrap.ProgressPanel;
import com.dortevan.et.bootstrap.TargetConfig;
import com.dortevan.et.bootstrap.logging.BootstrapLogger;

/**
 * Reads the index file into a TargetConfig, downloads the files it lists that are missing or
 * changed in the cache, and moves them into place once all of them have arrived.
 */
public class ResourceDownloader {

	private static final String KEY_MAIN = "main";
	private static final String KEY_CLASSPATH = "classpath";
	private static final String KEY_JVMARGS = "jvmargs";
	private static final String KEY_LOGGING = "logging";
	private static final String KEY_RESOURCES = "resources";

	// One context per launch, so a client certificate is chosen at most once.
	private BootstrapSSLContext sslContext = null;

	// Downloaded file -> the cached file it replaces, in download order.
	private Map<File, File> downloads = new LinkedHashMap<File, File>();

	public boolean downloadIndex(TargetConfig config) {
		Properties index = new Properties();
		try {
			InputStream is = openStream(config.getUrl());
			try {
				index.load(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			BootstrapLogger.error("Failed to download the index " + config.getUrl());
			BootstrapLogger.logException(e);
			return false;
		}

		for (String key : index.stringPropertyNames()) {
			String value = index.getProperty(key).trim();
			if (key.equals(KEY_MAIN)) {
				config.setAppArgs(value);
			} else if (key.equals(KEY_CLASSPATH)) {
				StringBuilder classPath = new StringBuilder();
				for (String path : value.split(",")) {
					if (classPath.length() > 0) {
						classPath.append(File.pathSeparator);
					}
					classPath.append(new File(config.getCacheDir(), path.trim()).getAbsolutePath());
				}
				config.setRole(classPath.toString());
			} else if (key.equals(KEY_JVMARGS)) {
				config.setExtraArgs(value);
			} else if (key.equals(KEY_LOGGING)) {
				config.setSessionId(value);
			} else if (key.equals(KEY_RESOURCES)) {
				config.setCacheTemplate(value);
			} else {
				config.getEntries().put(key, value);
				continue;
			}
			config.getProperties().put(key, value);
		}

		return true;
	}

	/**
	 * Downloads each entry whose cached copy is missing or has another digest (every entry when
	 * force is set) next to that copy. The cache itself changes only in applyDownloads.
	 */
	public boolean downloadResources(TargetConfig config, boolean force) {
		for (Map.Entry<String, String> entry : config.getEntries().entrySet()) {
			String path = entry.getKey();
			String digest = entry.getValue();
			File cached = new File(config.getCacheDir(), path);
			File download = new File(cached.getPath() + ".download");

			try {
				if (!force && cached.isFile() && digest.equals(sha256(new FileInputStream(cached), null))) {
					continue;
				}

				cached.getParentFile().mkdirs();
				downloads.put(download, cached);
				String received = sha256(openStream(config.getBaseUrl() + "/" + path), download);
				if (!digest.equals(received)) {
					BootstrapLogger.error("Digest mismatch for " + path + ": expected " + digest + ", received " + received);
					return discardDownloads();
				}
			} catch (IOException e) {
				BootstrapLogger.error("Failed to download " + path);
				BootstrapLogger.logException(e);
				return discardDownloads();
			}

			BootstrapLogger.info("Downloaded " + path);
			config.addDownloadedBytes(download.length());
		}

		return true;
	}

	public boolean applyDownloads(TargetConfig config, boolean silent, ProgressPanel progress) {
		if (!silent) {
			progress.showWindow();
		}
		progress.setTotalBytes(config.getDownloadedBytes());

		for (Map.Entry<File, File> entry : downloads.entrySet()) {
			long size = entry.getKey().length();
			try {
				Files.move(entry.getKey().toPath(), entry.getValue().toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				BootstrapLogger.error("Failed to move " + entry.getKey() + " into the cache");
				BootstrapLogger.logException(e);
				return false;
			}
			progress.addDownloadedBytes(size);
		}
		downloads.clear();

		progress.showLaunching();
		return true;
	}

	// Deletes the files downloaded so far, so a failed download leaves the cache as it was.
	private boolean discardDownloads() {
		for (File download : downloads.keySet()) {
			download.delete();
		}
		downloads.clear();
		return false;
	}

	private InputStream openStream(String url) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		if (connection instanceof HttpsURLConnection) {
			if (sslContext == null) {
				sslContext = new BootstrapSSLContext();
			}
			((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSSLSocketFactory());
		}
		return connection.getInputStream();
	}

	/**
	 * Reads the stream to its end and closes it, copying it to target when target is not null;
	 * returns its SHA-256 in lower-case hex.
	 */
	private static String sha256(InputStream stream, File target) throws IOException {
		MessageDigest sha;
		try {
			sha = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}

		InputStream is = new DigestInputStream(stream, sha);
		OutputStream os = target == null ? null : new FileOutputStream(target);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = is.read(buffer)) != -1) {
				if (os != null) {
					os.write(buffer, 0, count);
				}
			}
		} finally {
			is.close();
			if (os != null) {
				os.close();
			}
		}

		return DatatypeConverter.printHexBinary(sha.digest()).toLowerCase();
	}
}
