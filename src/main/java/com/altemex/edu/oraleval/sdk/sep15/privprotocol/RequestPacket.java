/*
 * Builds outgoing request packets. toBytes assembles a header, a table of item descriptors, the
 * XOR-encoded item texts, the raw body and a footer into one byte array. The static helpers write
 * a fixed header and footer into a ByteBuffer and patch in a length afterwards. Item payloads come
 * from ResultItem.getEncodedBytes, and Response.parseBody reads the same descriptor-then-payload
 * layout back.
 */
package com.altemex.edu.oraleval.sdk.sep15.privprotocol;

import com.altemex.edu.oraleval.sdk.sep15.utils.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RequestPacket {
	public int messageType ;
	Set<ResultItem> items;
	byte[] body;
	
	public RequestPacket(int messageTpyp, Set<ResultItem> items) {
		this(messageTpyp,items, new byte[0], 0, 0);
	}
	
	/**
	 * Copies body[offset, offset+length) and the item set, so later changes to the caller's array
	 * or set do not reach this packet. ResultItem does not override equals, so only the same
	 * instance given twice is merged.
	 */
	public RequestPacket(int messageTpyp, Set<ResultItem> items, byte[] body, int offset, int length) {
		this.messageType = messageTpyp;
		this.body= new byte[length];
		System.arraycopy(body, offset, this.body, 0, length);
		this.items = new HashSet<ResultItem>(items);
	}

	public static void writeHeader(ByteBuffer bb) {
		byte[] bs = new byte[]{
				'M', '@', (byte) 0x02, (byte) 0x01, (byte)0x11,
				0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00
		};
		bb.put(bs);
	}
	
	public static void writeFooter(ByteBuffer bb) {
		byte[] bs = new byte[]{
				0x21, '@'
		};
		bb.put(bs);
	}
	
	/**
	 * Must run after the content is written. It saves the position, writes the length into bytes 8
	 * to 11, then restores the position so later puts continue at the end. For example, at
	 * position 40 it writes 40 - 18 + 4 + 2 = 28.
	 */
	public static void writeTotalLength(ByteBuffer bb) {
		int endpos = bb.position();
		bb.position(8);
		int totalLength = endpos - 18 + 4 + 2;
		ByteUtils.putInt(totalLength, bb);
		bb.position(endpos);
	}
	
	public byte[] toBytes() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream(1500);
			// Header
			bos.write('M');
			bos.write('@');
			bos.write(0x02);
			bos.write(0x01);
			bos.write(messageType);
			bos.write(0x01);
			bos.write(0x00);
			bos.write(0x00);
			
			// The length starts as the body plus the 4-byte item count, and each item adds an
			// 8-byte descriptor and its payload. For example, one 3-byte item and an empty body
			// give 0 + 4 + 8 + 3 = 15, which is written as 15 + 2 = 17.
			int totalLength = body.length + 4;
			List<byte[]> list = new ArrayList<byte[]>(items.size());
			byte[] types = new byte[items.size()];
			int i = 0;
			
			
			// Payloads and types are collected in the same pass, so index i in list and in types
			// refers to the same item, whatever order the HashSet yields.
			for (ResultItem item : items) {
				totalLength += 8;
				byte[] ba = item.getEncodedBytes();
				list.add(ba);
				types[i] = (byte) item.type;
				totalLength += ba.length;
				i++;
			}
			
			ByteUtils.writeInt(totalLength + 2, bos);
			ByteUtils.writeInt(items.size(), bos);
			// Each descriptor is the type byte, three zero bytes and the payload length. The
			// payloads follow all descriptors, in the same order.
			for (i = 0; i < list.size(); ++i) {
				byte[] ba = list.get(i);
				bos.write(types[i]);
				bos.write(0);
				bos.write(0);
				bos.write(0);
				ByteUtils.writeInt(ba.length, bos);
			}
			for (byte[] ba : list) {
				bos.write(ba, 0, ba.length);
			}
			
			bos.write(body, 0, body.length);
			
			bos.write(0x21);
			bos.write('@');			
			bos.flush();
			byte[] r = bos.toByteArray();
			return r;
		} catch (IOException ex) {
			return null;
		}
	}
}
