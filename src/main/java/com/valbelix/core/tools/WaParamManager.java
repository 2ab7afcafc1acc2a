/*
 * Holds request parameters as arrays of values keyed by name, with single-value and typed
 * accessors that read the first value. The typed accessors pass that value and the caller's
 * default to the Format parsers. A separate table stores a per-key extern flag.
 */
package com.valbelix.core.tools;

import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class WaParamManager extends Hashtable<String, String[]> {
	/**
	 * Holds the Boolean flags stored by setIsExtern, which isExtern casts back.
	 */
	protected Hashtable extern = new Hashtable();
	
	public String get(String key) {
		String[] values = super.get(key);
		// Gives null both for a missing key and for an empty array, so the typed getters receive
		// null in either case.
		return (values == null || values.length == 0) ? null : values[0];
	}
	
	public String get(String key, String dflt) {
		String value = this.get(key);
		return value == null ? dflt : value;
	}
	
	public List<String> getM(String key) {
		String[] values = super.get(key);
		// Arrays.asList gives a fixed-size view backed by the stored array, and a missing key
		// gives null rather than an empty list.
		return values == null ? null : Arrays.asList(values);
	}
	
	/**
	 * Like the typed getters below, reads only the first value and leaves the parsing and the use
	 * of the default to Format.
	 */
	public boolean getBoolean(String key, boolean dflt) {
		String value = this.get(key);
		
		return Format.parseBoolean(value, dflt);				
	}
	
	public byte getByte(String key, byte dflt) {
		String value = this.get(key);
		
		return Format.parseByte(value, dflt);
	}
	
	public int getInt(String key, int dflt) {
		String value = this.get(key);
		
		return Format.parseInt(value, dflt);
	}
	
	public long getLong(String key, long dflt) {
		String value = this.get(key);
		
		return Format.parseLong(value, dflt);
	}
	
	public float getFloat(String key, float dflt) {
		String value = this.get(key);
		
		return Format.parseFloat(value, dflt);
	}
	
	public double getDouble(String key, double dflt) {
		String value = this.get(key);
		
		return Format.parseDouble(value, dflt);
	}
	
	public Date getDate(String key, String mask, String dflt) {
		String value = this.get(key);
		
		// The default here is a string, handed to Format.parseDate together with the mask.
		return Format.parseDate(value, mask, dflt);
	}
	
	public boolean isExtern(String key) {
		return (Boolean)extern.get(key);
	}
	
	public void setIsExtern(String key, boolean val) {
		extern.put(key, val);
	}
}
