/*
 * Feature flag whose isSupported always returns true.
 */
package com.lanvifen.scansheet.utils;

public class FeatureSwitch {
    private static final boolean ON = true;

    public static boolean isSupported(){
        return ON;
    }

}
