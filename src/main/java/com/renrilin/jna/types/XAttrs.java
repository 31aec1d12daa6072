/*
 * Ordered list of XAttr entries with a length-prefixed binary form. For each entry, toBytes writes
 * a 4-byte big-endian name length, the name bytes, a 4-byte value length and then the value bytes.
 * The byte[] constructor parses that same layout back. No entry count is written, so parsing runs
 * to the end of the array.
 */
package com.renrilin.jna.types;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class XAttrs {

	private static final Logger log = LoggerFactory.getLogger(XAttrs.class);

	private final ArrayList<XAttr> attrs = new ArrayList<>();

	public XAttrs(){}

	public XAttrs(byte[] bytes) {
		fromBytes(bytes);
	}

	public void add(XAttr x) {
		attrs.add(x);
	}

	/**
	 * Returns the live list, so changes made through it show up in later toBytes output.
	 */
	public ArrayList<XAttr> getAttrs() {
		return attrs;
	}

	public int size() {
		return attrs.size();
	}

	public byte[] toBytes() {
		// size will be attrSize + attrSize * nameLenSize + attrSize*valueLenSize + sum(names length) + sum(values length)
		int nameLenSize = 4;
		int valueLenSize = 4;
    	int len = 0;
    	for(XAttr x : attrs) {
    		// Example: a 3-byte name and a 5-byte value add 4+3+4+5 = 16 bytes.
    		len += nameLenSize + x.getName().length + valueLenSize + x.getValue().length;
    	}
    	ByteBuffer buf = ByteBuffer.allocate(len);
    	for(XAttr x : attrs) {
    		byte[] name = x.getName();
    		byte[] value = x.getValue();
    		buf.putInt(name.length);
    		buf.put(name);
    		buf.putInt(value.length);
    		buf.put(value);
    	}
    	return buf.array();
	}

	private void fromBytes(byte[] bytes) {
		ByteBuffer buf = ByteBuffer.wrap(bytes);
		while(buf.hasRemaining()) {
			try {
    			int nameLen = buf.getInt();
    			byte[] name = new byte[nameLen];
    			buf.get(name);
    			int valueLen = buf.getInt();
    			byte[] value = new byte[valueLen];
    			buf.get(value);
    			attrs.add(new XAttr(name, value));
			} catch(Exception e) {
    			// A truncated tail or a negative length ends up here; the warning is logged and
    			// parsing stops, keeping the entries already read.
    			DebugException d = new DebugException("Problem build XAttrs " + e, e);
				log.warn(d.getMessage(), d);
    			return;
			}
		}
	}

	public String toString() {
		return "XAttrs [" + attrs + "]";
	}
}
