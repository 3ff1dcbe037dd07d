// Stand-in for CameraView 1.x (com.otaliastudios.cameraview), not served: a preview of the back camera through android.hardware.Camera
// on a SurfaceView; NV21 preview frames go to the frame processors on a worker thread (frames arriving while it is busy are dropped);
// with a lifecycle owner it starts on resume (when the camera permission is granted) and stops on pause.
package com.otaliastudios.cameraview;

import android.Manifest;
import android.app.Activity;
import android.arch.lifecycle.GenericLifecycleObserver;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

public class CameraView extends FrameLayout implements SurfaceHolder.Callback {
    private final SurfaceView mSurface;
    private final List<FrameProcessor> mProcessors = new CopyOnWriteArrayList<>();
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "CameraView-frames");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final AtomicBoolean mBusy = new AtomicBoolean();
    private Camera mCamera;
    private Size mPreviewSize;
    private boolean mPlaySounds = true, mSurfaceReady;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurface = new SurfaceView(context);
        mSurface.getHolder().addCallback(this);
        addView(mSurface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setLifecycleOwner(LifecycleOwner owner) {
        owner.getLifecycle().addObserver(new GenericLifecycleObserver() {
            @Override
            public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                // Without the camera permission nothing starts and no permission is requested; the
                // library's start asks the activity for the missing permissions.
                if (event == Lifecycle.Event.ON_RESUME && getContext().checkSelfPermission(Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    try {
                        start();
                    } catch (RuntimeException e) {
                        Log.w("CameraView", "camera not available", e);
                    }
                } else if (event == Lifecycle.Event.ON_PAUSE) {
                    stop();
                }
            }
        });
    }

    public void setPlaySounds(boolean playSounds) {
        mPlaySounds = playSounds;
        if (mCamera != null) mCamera.enableShutterSound(playSounds);
    }

    public void addFrameProcessor(FrameProcessor processor) {
        if (processor != null) mProcessors.add(processor);
    }

    public boolean isStarted() {
        return mCamera != null;
    }

    public Size getPreviewSize() {
        return mPreviewSize;
    }

    /** Opens the back camera and starts the preview; throws RuntimeException if there is no camera to open. */
    public void start() {
        if (mCamera != null) return;
        Camera.CameraInfo info = new Camera.CameraInfo();
        int id = 0;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                id = i;
                break;
            }
        }
        Camera.getCameraInfo(id, info);
        // The camera opens synchronously on the calling thread, and a failure is thrown to the
        // caller; the library opens it on its own camera thread and reports errors to its camera
        // listeners.
        mCamera = Camera.open(id);
        mCamera.enableShutterSound(mPlaySounds);
        int rotation = getContext() instanceof Activity ? ((Activity) getContext()).getWindowManager().getDefaultDisplay().getRotation() : 0;
        int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180 : rotation == Surface.ROTATION_270 ? 270 : 0;
        mCamera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        mPreviewSize = new Size(size.width, size.height);
        mCamera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                if (data == null || mProcessors.isEmpty() || !mBusy.compareAndSet(false, true)) return;
                final Frame frame = new Frame(data, mPreviewSize);
                mWorker.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            for (FrameProcessor processor : mProcessors) processor.process(frame);
                        } finally {
                            mBusy.set(false);
                        }
                    }
                });
            }
        });
        if (mSurfaceReady) startPreview();
    }

    public void stop() {
        if (mCamera == null) return;
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mSurface.getHolder());
            mCamera.startPreview();
        } catch (IOException e) {
            Log.w("CameraView", "preview failed", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        if (mCamera != null) startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        if (mCamera != null) mCamera.stopPreview();
    }
}
