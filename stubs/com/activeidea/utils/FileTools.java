/*
 * Replacement for the outside utility library com.activeidea.utils, which no registry serves.
 * Only the members that the project calls, written from its callers.
 */
package com.activeidea.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

public class FileTools {

	/** Appends the text at the end of the file, creating the file and its folder if needed. */
	public static void appendStringInFile(String text, String fileName) throws IOException {
		File file = new File(fileName);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
			out.write(text);
		}
	}

	/** Deletes the files of the folder that are older than maxAge milliseconds. */
	public static void cleanAllFiles(String dir, Logger logger, long maxAge) {
		File[] files = dir == null ? null : new File(dir).listFiles();
		if (files == null) {
			return;
		}
		long limit = System.currentTimeMillis() - maxAge;
		for (File file : files) {
			if (file.isFile() && file.lastModified() < limit && file.delete() && logger != null) {
				logger.debug("Deleted expired file " + file);
			}
		}
	}
}
