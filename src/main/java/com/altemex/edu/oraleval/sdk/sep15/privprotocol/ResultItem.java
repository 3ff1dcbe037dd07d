/*
 * Holds one typed text entry. A length-only instance lets Response size a payload before its text
 * exists, and getEncodedBytes applies the XOR 0x40 that Response reverses.
 */
package com.altemex.edu.oraleval.sdk.sep15.privprotocol;

public class ResultItem {
	public int type;
	public String text;
	
	private int declaredLength = 0;
	public ResultItem(int type, String text) {
		this.type = type;
		this.text = text;
	}
	
	public ResultItem(int length) {
		this.declaredLength = length;
	}
	
	public int getLength() {
		return (null != text) ? text.length() : declaredLength;
	}
	
	@Override
	public Object clone() {
		// Copies type and text only, so declaredLength becomes 0.
		return new ResultItem(this.type, this.text);
	}

	public byte[] getEncodedBytes() {
		byte[] ba = text.getBytes();
		for (int i = 0; i < ba.length; ++i) {
			ba[i] ^= 0x40;
		}
		return ba;
	}
}
