/*
 * Reads and throws away each line of the given stream on its own thread until end of stream, so
 * the writer is not held up by an unread stream; failures are logged.
 */
package com.dortevan.et.bootstrap;

import com.dortevan.et.bootstrap.logging.BootstrapLogger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamDrainer extends Thread {

	private InputStream stream;

	public StreamDrainer(InputStream stream) {
		this.stream = stream;
	}
	
	public void run() {
		
		InputStreamReader isr = new InputStreamReader(stream);
		BufferedReader br = new BufferedReader(isr);
		
		try {
			while (br.readLine() != null);
		} catch (Throwable e) {
			BootstrapLogger.logException(e);
		}
		
	}
}
