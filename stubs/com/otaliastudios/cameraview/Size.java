// Stand-in for CameraView 1.x (com.otaliastudios.cameraview), not served: a width x height in pixels.
package com.otaliastudios.cameraview;

public class Size {
    private final int mWidth, mHeight;

    Size(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
