/*
 * Replacement for the outside utility library com.activeidea.utils, which no registry serves.
 * Only the members that the project calls, written from its callers; the parsing is handed on to
 * commons-fileupload.
 */
package com.activeidea.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/** Multipart request: the form fields answer as parameters, the files are kept under uploadDir. */
public class NewMultipartWrapper extends HttpServletRequestWrapper {

	private final Map<String, String[]> parameters = new HashMap<String, String[]>();
	private final Map<String, File> files = new HashMap<String, File>();

	public NewMultipartWrapper(HttpServletRequest request, String uploadDir, int maxBytes) throws IOException {
		super(request);
		parameters.putAll(request.getParameterMap());
		File dir = new File(uploadDir);
		dir.mkdirs();
		ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory(DiskFileItemFactory.DEFAULT_SIZE_THRESHOLD, dir));
		upload.setSizeMax(maxBytes);
		try {
			for (FileItem item : upload.parseRequest(request)) {
				if (item.isFormField()) {
					addParameter(item.getFieldName(), item.getString(request.getCharacterEncoding() == null ? "UTF-8" : request.getCharacterEncoding()));
				} else if (item.getName() != null && item.getName().length() > 0) {
					String name = new File(item.getName()).getName();
					int dot = name.lastIndexOf('.');
					File file = File.createTempFile("upload", dot > -1 ? name.substring(dot) : "", dir);
					item.write(file);
					files.put(item.getFieldName(), file);
				}
			}
		} catch (FileUploadException e) {
			throw new IOException(e);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private void addParameter(String name, String value) {
		List<String> values = new ArrayList<String>();
		if (parameters.get(name) != null) {
			Collections.addAll(values, parameters.get(name));
		}
		values.add(value);
		parameters.put(name, values.toArray(new String[values.size()]));
	}

	/** The uploaded file of the field, or null. */
	public File getFile(String fieldName) {
		return files.get(fieldName);
	}

	@Override
	public String getParameter(String name) {
		String[] values = parameters.get(name);
		return values == null ? null : values[0];
	}

	@Override
	public String[] getParameterValues(String name) {
		return parameters.get(name);
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		return Collections.unmodifiableMap(parameters);
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(parameters.keySet());
	}
}
