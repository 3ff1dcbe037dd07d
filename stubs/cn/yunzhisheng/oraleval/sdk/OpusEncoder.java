// Stand-in for Unisound's Opus encoder (cn.yunzhisheng.oraleval.sdk.OpusEncoder), proprietary JNI: no codec here, so a
// frame is passed on as its raw PCM bytes.
package cn.yunzhisheng.oraleval.sdk;

public class OpusEncoder {

    /** Encodes one 20 ms PCM frame into out; returns the bytes written. */
    public int encode(byte[] pcm, byte[] out) {
        int n = Math.min(pcm.length, out.length);
        System.arraycopy(pcm, 0, out, 0, n);
        return n;
    }

    public void destory() {
    }
}
