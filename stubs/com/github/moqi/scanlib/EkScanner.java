// Stand-in for the moqi answer-sheet recogniser (com.github.moqi.scanlib), proprietary: measures the frame's sharpness
// (stddev of the Laplacian of its luma) and asks the listener about it; locating and reading the sheet is the vendor's,
// so a sharp frame ends in "not recognised".
package com.github.moqi.scanlib;

public class EkScanner {
    public static final int ERR_BLURRED = 1;
    public static final int ERR_NOT_RECOGNISED = 2;
    private final String workDir;
    private ScanListener listener;

    public EkScanner(String workDir) {
        this.workDir = workDir;
    }

    public void setListener(ScanListener listener) {
        this.listener = listener;
    }

    /** Scans one NV21 camera frame. */
    public void scanForResult(byte[] nv21, int width, int height) {
        if (listener == null) return;
        if (nv21 == null || width < 3 || height < 3 || nv21.length < width * height) {
            listener.onError(ERR_NOT_RECOGNISED, "invalid frame");
        } else if (!listener.onLaplacianStddevCheck(laplacianStddev(nv21, width, height))) {
            listener.onError(ERR_BLURRED, "frame too blurred");
        } else {
            listener.onError(ERR_NOT_RECOGNISED, "answer sheet not recognised");
        }
    }

    private static double laplacianStddev(byte[] y, int w, int h) {
        double sum = 0, sq = 0;
        long n = 0;
        for (int r = 1; r < h - 1; r++) {
            for (int c = 1; c < w - 1; c++) {
                int i = r * w + c;
                int v = (y[i - 1] & 0xff) + (y[i + 1] & 0xff) + (y[i - w] & 0xff) + (y[i + w] & 0xff) - 4 * (y[i] & 0xff);
                sum += v;
                sq += (double) v * v;
                n++;
            }
        }
        double mean = sum / n;
        return Math.sqrt(Math.max(0, sq / n - mean * mean));
    }
}
