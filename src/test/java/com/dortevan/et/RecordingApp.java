package com.dortevan.et;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The application the tests publish: writes 10000 lines to its standard output, then records its
 * system properties and arguments in <et.dir.res>/record.properties.
 */
public class RecordingApp {

	public static void main(String[] args) throws IOException {
		for (int i = 0; i < 10000; i++) {
			System.out.println("line " + i + " of the app's output");
		}
		Properties record = new Properties();
		record.putAll(System.getProperties());
		record.setProperty("args", String.join(" ", args));

		File folder = new File(System.getProperty("et.dir.res"));
		folder.mkdirs();
		File written = new File(folder, "record.tmp");
		try (OutputStream os = new FileOutputStream(written)) {
			record.store(os, null);
		}
		written.renameTo(new File(folder, "record.properties"));
	}
}
