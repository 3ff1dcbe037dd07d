// Stand-in for CameraView 1.x (com.otaliastudios.cameraview), not served: one preview frame (NV21 bytes) and its size.
package com.otaliastudios.cameraview;

public class Frame {
    private final byte[] mData;
    private final Size mSize;

    Frame(byte[] data, Size size) {
        mData = data;
        mSize = size;
    }

    public byte[] getData() {
        return mData;
    }

    public Size getSize() {
        return mSize;
    }
}
