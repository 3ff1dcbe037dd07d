// Stand-in for CameraView 1.x (com.otaliastudios.cameraview), not served: receives preview frames on a worker thread.
package com.otaliastudios.cameraview;

public interface FrameProcessor {
    void process(Frame frame);
}
