// Stand-in for the moqi answer-sheet recogniser (com.github.moqi.scanlib), proprietary: creates a scanner for a work folder.
package com.github.moqi.scanlib.factory;

import com.github.moqi.scanlib.EkScanner;

public class EkScannerFactory {

    public static EkScanner createScanner(String workDir) {
        return new EkScanner(workDir);
    }
}
