/*
 * Runs a thread that reads newline-terminated lines from a connected socket, decrypts each with
 * DPAPI using the current key, and passes the plain messages to a BootstrapListener. Keepalive
 * lines are dropped, and a key message replaces the key for later lines. The key and session id
 * are masked in the log. When the stream ends or a read fails, the socket is closed and the
 * listener is told whether a timeout caused it. Call setListener before start, since lines read
 * while no listener is set are discarded.
 */
package com.dortevan.et.bootstrap;

import com.dortevan.et.Bootstrap;
import com.dortevan.et.bootstrap.logging.BootstrapLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class AppCommandReader extends Thread {

	private Socket socket = null;

	BootstrapListener listener = null;

	byte[] key = null;

	public AppCommandReader(Socket socket, byte[] key) {
		
		super("AppCmdReaderThread");
		
		this.socket = socket;
		this.key = key;
		
		try {
			// A read that blocks longer than 30 seconds throws SocketTimeoutException, so the peer
			// must send something, at least a keepalive, within each 30-second window.
			this.socket.setSoTimeout(30*1000);
		} catch (SocketException e) {
			System.err.println("AppCmdReaderThread: Failed to set the socket timeout value");
		}
		
	}

	public void setListener(BootstrapListener l) {
		this.listener = l;
	}
	
	@Override
	public void run() {
		BootstrapLogger.info("AppCmdReaderThread: AppCmdReaderThread created for a connection");
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			String encodedMsg;
			while ((encodedMsg = br.readLine()) != null) {
				if (this.listener != null) {
					try {
						// A line that fails to decrypt comes back as null, so the startsWith below
						// throws; the inner catch logs it and reading goes on.
						String msg = EncodingUtil.decryptWithDpapi(encodedMsg, this.key);
						if (msg.startsWith(Bootstrap.MESSAGE_KEEPALIVE)) {
							// suppress the KEEPALIVE message
							continue;
						}
						if (msg.startsWith(Bootstrap.MESSAGE_KEY)) {
							BootstrapLogger.info("AppCmdReaderThread: Receives: " + msg.substring(0, Bootstrap.MESSAGE_KEY.length()) + "<Key>");
							// Only lines read after this one are decrypted with the new key.
							this.key = EncodingUtil.base64DecodeBytes(msg.substring(Bootstrap.MESSAGE_KEY.length()));
						} else {
							if (msg.startsWith(Bootstrap.MESSAGE_SESSIONID)) {
								BootstrapLogger.info("AppCmdReaderThread: Receives: " + msg.substring(0, Bootstrap.MESSAGE_SESSIONID.length()) + "<SID>");
							} else {
								BootstrapLogger.info("AppCmdReaderThread: Receives: " + msg);
							}
							this.listener.onAppMessage(msg);
						}
					} catch (Exception e) {
						BootstrapLogger.logException(e);
					}
				}
			}
			// End of stream: the peer closed the connection.
			this.socket.close();
			if (this.listener != null) {
				this.listener.onAppDisconnected(false);
			}
		} catch (IOException e) {
			BootstrapLogger.error("AppCmdReaderThread: Read failed - closing socket");
			try {
				this.socket.close();
			} catch (IOException e1) {
				BootstrapLogger.error("AppCmdReaderThread: Error closing socket");
			}
			if (e instanceof SocketException) {
				BootstrapLogger.error("AppCmdReaderThread: SocketException");
				if (this.listener != null) {
					this.listener.onAppDisconnected(false);
				}
			}
			// SocketTimeoutException is not a SocketException, so at most one of these two
			// branches runs.
			if (e instanceof SocketTimeoutException) {
				BootstrapLogger.info("AppCmdReaderThread: Timeout");
				if (this.listener != null) {
					this.listener.onAppDisconnected(true);
				}
			}
		}
	}
}
