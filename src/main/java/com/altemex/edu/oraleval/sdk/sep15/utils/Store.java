/*
 * Keeps a session's recorded audio twice over: PcmStore holds the raw chunks, and OpusStore
 * encodes them frame by frame, passing each encoded frame to the session callback as it is made.
 * The constructor publishes itself as the static instance, so the latest Store replaces any
 * earlier one. After release every field is null, and further use fails.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils;

import cn.yunzhisheng.oraleval.sdk.OpusEncoder;

import com.altemex.edu.oraleval.sdk.sep15.context.AudioSession;
import com.altemex.edu.oraleval.sdk.sep15.handlers.VoiceSource;

import java.util.LinkedList;

public class Store {
	public static Store instance;
	public PcmStore pcmStore;
	public OpusStore opusStore;
	
	/**
	 * The encoder is destroyed before its reference is dropped. The stores must not be used after
	 * this call.
	 */
	public void release() {
		opusStore.encoder.destory();
		opusStore.encoder = null;
		pcmStore.chunks = null;
		opusStore.chunks = null;
		pcmStore = null;
		opusStore = null;
	}
	public static class PcmStore {
		LinkedList<byte[]> chunks = new LinkedList<byte[]>();
		
		public void storePcm(byte[] data) {
			assert (data.length == VoiceSource.chunkBytes);
			LogBuffer.ONE.i("Store", "store "+data.length +"pcm");
			chunks.add(data);
		}
		
		public int getChunkCount() {
			return chunks.size();
		}
		
		/**
		 * The offline consumer empties the slot after taking it. This frees the chunk while
		 * keeping the count and later indices unchanged, and a second read of that index returns
		 * null.
		 */
		public byte[] getChunk(int n, Consumer consumer) {
			byte[] ba = chunks.get(n);
			if(consumer.equals(Consumer.offline)){
				chunks.set(n, null);
			}
			return ba;
		}
	}
	
	public static class OpusStore {
		OpusEncoder encoder;
		public LinkedList<byte[]> chunks = new LinkedList<byte[]>();
		int totalBytes = 0;
		
		public OpusStore() {
			encoder = new OpusEncoder();
		}
		
		public void storeOpus(byte[] data, AudioSession session) {
			// Data must be whole 640-byte frames. The assert only runs with assertions enabled,
			// and a trailing partial frame makes arraycopy throw.
			assert(data.length % 640 == 0);
			byte[] pcmfrm = new byte[640];
			byte[] opfrm = new byte[1024];
			int total = 0;
			for (int i = 0; i < data.length; i+= 640) {
				System.arraycopy(data, i, pcmfrm, 0 , pcmfrm.length);
				int nbyte = encoder.encode(pcmfrm, opfrm);
				// two-byte little-endian length prefix followed by the encoded frame
				byte[] tbytes = new byte[nbyte + 2];
				total += tbytes.length;
				if (tbytes.length>0) {
					// For example, nbyte 300 = 0x012C gives prefix bytes 0x2C 0x01 and a 302-byte
					// chunk.
					tbytes[0] = (byte) (nbyte & 0xFF);
				}
				if (tbytes.length>1) {
					tbytes[1] = (byte) ((nbyte & 0xFF00) >> 8);
				}
				System.arraycopy(opfrm, 0, tbytes, 2, nbyte);
				chunks.add(tbytes);
				session.getCallback().onOpusData(session, tbytes, 0, tbytes.length);
				// totalBytes accumulates over all calls, while total counts only this call for the
				// log line.
				totalBytes += tbytes.length;
			}
			LogBuffer.ONE.i("Store", "store " + total + " opus");
		}
		
		public int getTotalBytes() {
			return totalBytes;
		}
		
		public int getChunkCount() {
			return chunks.size();
		}
		
		/**
		 * The consumer is ignored here, so reading never clears opus chunks.
		 */
		public byte[] getChunk(int n,  Consumer consumer) {
			return chunks.get(n);
		}
	}
	
	public Store() {
		instance = this;
		pcmStore = new PcmStore();
		opusStore = new OpusStore();
	}
	
	public enum Consumer{
		onlinePriv, onlineHttp, offline
	}
}
