/*
 * Replacement for the com.sun.image.codec.jpeg API, gone from today's JDK; encodes through
 * javax.imageio. Only the members that the project calls.
 */
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public class JPEGCodec {

	public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
		return new JPEGImageEncoder(out);
	}
}
