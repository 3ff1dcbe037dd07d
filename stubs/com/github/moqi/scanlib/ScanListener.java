// Stand-in for the moqi answer-sheet recogniser (com.github.moqi.scanlib), proprietary: the recognition stage callbacks.
package com.github.moqi.scanlib;

public interface ScanListener {
    boolean onLaplacianStddevCheck(double laplacianStddev);

    boolean onLocateCheck(int leftTopX, int leftTopY, int rightTopX, int rightTopY,
                          int leftBottomX, int leftBottomY, int rightBottomX, int rightBottomY);

    boolean onSampleCheck(int left, int top, int right, int bottom);

    boolean onABCheck(String ab);

    boolean onUidCheck(String uid);

    void onResult(String scanResult);

    void onError(int errno, String errString);
}
