/*
 * Replacement for the com.sun.image.codec.jpeg API, gone from today's JDK; encodes through
 * javax.imageio. Only the members that the project calls.
 */
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {
	private float quality = 0.75f;

	/** Quality from 0 to 1; the baseline flag has no effect with javax.imageio. */
	public void setQuality(float quality, boolean forceBaseline) {
		this.quality = Math.max(0f, Math.min(1f, quality));
	}

	public float getQuality() {
		return quality;
	}
}
