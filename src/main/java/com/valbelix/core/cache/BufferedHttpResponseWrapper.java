/*
 * Captures everything a servlet writes, through either the writer or the output stream, into one
 * in-memory byte buffer instead of the wrapped response, so the text can be read back with
 * getOutput. The writer and the stream are each created on first request and both feed the same
 * buffer. The writer encodes characters with the response's character encoding as it stands when
 * getWriter is first called. flushBuffer pushes pending writer characters into the buffer, so
 * resetBuffer and getOutput call it before they clear or read the buffer.
 */
package com.valbelix.core.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Réponse qui garde tout ce qui lui est écrit (writer ou stream) pour le mettre en cache.
 */
public class BufferedHttpResponseWrapper extends HttpServletResponseWrapper {
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private PrintWriter writer = null;
	private ServletOutputStream stream = null;

	public BufferedHttpResponseWrapper(HttpServletResponse resp) {
		super(resp);
	}

	@Override
	public PrintWriter getWriter() throws UnsupportedEncodingException {
		if (writer == null) {
			// The encoding is taken once, here; a later change of the response encoding does not
			// re-encode text already written, though getOutput decodes with the encoding current
			// when it is called.
			writer = new PrintWriter(new OutputStreamWriter(buffer, getCharacterEncoding()));
		}
		return writer;
	}

	@Override
	public ServletOutputStream getOutputStream() {
		if (stream == null) {
			stream = new ServletOutputStream() {
				// Each byte goes only into the local buffer, so nothing written this way reaches
				// the wrapped response.
				public void write(int b) {
					buffer.write(b);
				}
				// Writes into memory never block, so the stream always reports itself ready and
				// ignores any write listener.
				public boolean isReady() {
					return true;
				}
				public void setWriteListener(WriteListener listener) {
				}
			};
		}
		return stream;
	}

	@Override
	public void flushBuffer() {
		// Flushes only the writer into the local buffer; the wrapped response is neither flushed
		// nor committed.
		if (writer != null) {
			writer.flush();
		}
	}

	@Override
	public void resetBuffer() {
		flushBuffer();
		buffer.reset();
	}

	/**
	 * Le contenu écrit jusqu'ici, dans l'encodage de la réponse.
	 */
	public String getOutput() throws IOException {
		flushBuffer();
		return buffer.toString(getCharacterEncoding());
	}
}
