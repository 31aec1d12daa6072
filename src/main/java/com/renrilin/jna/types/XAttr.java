package com.renrilin.jna.types;

import com.renrilin.utils.Utf8;

/** An extended attribute name and value.
 * Use XAttrs.toBytes() and the XAttrs(byte[]) constructor for serialization
 */
public class XAttr {
	/**
	 * The caller's arrays are stored and returned as given, so later changes to them show through.
	 */
	private final byte[] name;
	private final byte[] value;
	
	public XAttr(byte[] name, byte[] value) {
		this.name = name;
		this.value = value;
	}
	
	public XAttr(String name, byte[] value) {
		// The name is kept as UTF-8 bytes, and getNameAsString decodes it back.
		this.name = Utf8.getBytes(name);
		this.value = value;
	}
	
	public byte[] getName() {
		return name;
	}
	
	public String getNameAsString() {
		return Utf8.newString(name);
	}
	
	public byte[] getValue() {
		return value;
	}
	
	public String toString() {
		// value may be null here, but XAttrs.toBytes requires a non-null name and value.
		return "XAttr [name=" + getNameAsString() + ", value.len=" + (value != null ? value.length : "na") + "]";
	}
}
