/*
 * Decodes a server reply in two calls. parseHeader reads a status and a body length from the first
 * eight header bytes. parseBody depends on that length and splits the body into ResultItem entries
 * and an optional footer string. getAudioUrl and getResultUrl turn the text of the first type-28
 * item into a URL. parsed becomes true only after parseBody finishes.
 */
package com.altemex.edu.oraleval.sdk.sep15.privprotocol;

import com.altemex.edu.oraleval.sdk.sep15.utils.ByteUtils;
import com.altemex.edu.oraleval.sdk.sep15.utils.LogBuffer;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**自定义协议返回的结果，解析并维护之，生成默认的URL*/
public class Response {
	/**
	 * Splits on ':' and appends the parts in reverse order as path segments, so "a:b:c" ends in
	 * "/c/b/a". A null input, or one with fewer than three parts, is caught and yields null, and
	 * parts beyond the third are ignored.
	 */
	public static String buildAudioUrl(String s) {
		try {
			String[] parts = s.split(":");
			return "http://edu.speech-service.example:9088/WebAudio-1.0-SNAPSHOT/audio/play/"+ parts[2] + "/" + parts[1] + "/" + parts[0];
		} catch (Exception e) {
			return null;
		}
	}

	public static String buildResultUrl(String s) {
		try {
			String[] parts = s.split(":");
			return "http://edu.speech-service.example:9088/WebAudio-1.0-SNAPSHOT/result/"+ parts[2] + "/" + parts[1] + "/" + parts[0];
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Only the first item of type 28 is used; if its text is null, the result is null even when
	 * later type-28 items exist. Before parseBody has run, items is null and the result is null.
	 */
	public String getAudioUrl() {
		String url = null;
		if (items != null) {
			for (ResultItem item : items) {
				if (item.type == 28) {
					if (item.text != null) {
						url = buildAudioUrl(item.text);
					}
					break;
				}
			}
		}
		return url;
	}

	public String getResultUrl() {
		String url = null;
		if (items != null) {
			for (ResultItem item : items) {
				if (item.type == 28) {
					if (item.text != null) {
						url = buildResultUrl(item.text);
					}
					break;
				}
			}
		}
		return url;
	}
	
	public boolean parsed = false;
	
	public int status;
	public int bodyLength;
	List<ResultItem> items;
	public String footer;
	
	/**
	 * Carries the header bytes packed into a long, first byte lowest, so toString shows the
	 * rejected header.
	 */
	public static class NetworkHajackException extends IOException {
		private long _head;
		public NetworkHajackException(long head) {
			_head = head;
		}
		
		@Override
		public String toString() {
			return super.toString() + "-unexpected length" + _head;
		}
	}
	
	//status + length
	public void parseHeader(byte[] header) throws NetworkHajackException {
		// Both integers are big-endian. A length of zero, or of at least 10 * 1024 * 1024 =
		// 10485760 bytes, makes this throw with the raw header.
		status = ByteUtils.readIntAt(header, 0);
		bodyLength = ByteUtils.readIntAt(header, 4);
		if (bodyLength == 0 || bodyLength >= 10 * 1024 * 1024) {
			long head = 0;
			for (int i = 0; i < header.length; ++i) {
				head += (header[i] & 0xFFL) << (i*8);
			}
			throw new NetworkHajackException(head);
		}
	}
	
	/**
	 * Requires parseHeader first, because remaining starts at bodyLength and tracks how many body
	 * bytes are still unread.
	 */
	@SuppressWarnings("unchecked")
	public void parseBody(byte[] body) {
		int remaining = bodyLength;
		ByteBuffer bb = ByteBuffer.wrap(body);
		LogBuffer.ONE.i("Server Response", "to read " + remaining + " bytes for result");
		int n = ByteUtils.readInt(bb);
		// Each descriptor takes 8 bytes, so a count larger than remaining/8 cannot fit and is
		// rejected before the list is allocated.
		if (n < 0 || n > bb.remaining() / 8) {
			throw new BufferUnderflowException();
		}
		this.items = new ArrayList(n);
		remaining -= 4;
		for (int i = 0; i < n; ++i) {
			byte type = bb.get();
			bb.get(); bb.get(); bb.get();
			int length = ByteUtils.readInt(bb);
			remaining -= 8;
			// Text is still null here, so getLength returns this declared length in the next loop.
			ResultItem item = new ResultItem(length);
			item.type = type;
			items.add(item);
		}
		for (ResultItem item : items) {
			int itemLength = item.getLength();
			if (itemLength < 0 || itemLength > bb.remaining()) {
				throw new BufferUnderflowException();
			}
			byte[] ba = new byte[itemLength];
			bb.get(ba, 0, ba.length);
			remaining -= ba.length;
			for (int i = 0; i < ba.length; ++i) {
				// XOR with 0x40 undoes ResultItem.getEncodedBytes. The String is built with the
				// platform default charset.
				ba[i] ^= 0x40;
			}
			item.text = new String(ba);
		}
		
		// Bytes left within bodyLength form the footer: each is XORed with 1 up to the first raw 0
		// or 1 byte, so 0x69 0x68 0x00 gives "hi". If fewer bytes remain in the buffer, get throws
		// BufferUnderflowException and parsed stays false.
		if (remaining > 0) {
			byte[] ba = new byte[remaining];
			bb.get(ba, 0, ba.length);
			int i = 0;
			int count = 0;
			for (i = 0; i < ba.length; ++i) {
				if (ba[i] == 0 || ba[i] == 1) {
					break;
				} else {
					ba[i] ^= 1;
					count++;
				}
			}
			footer = new String(ba, 0, count);
		}		
		parsed = true;
	}
}
