package com.lanvifen.scansheet;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): launches the app as the launcher would against the backend stand-in and prints each
 * screen it reaches. -Dapp.prefs=key=value,... sets preferences first (e.g. sp_should_show_privacy=false).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        AppDriver driver = new AppDriver(true);
        try {
            driver.setPrefs(System.getProperty("app.prefs", ""));
            driver.launch();
            while (driver.nextAny() != null && driver.screens.size() < 10) {
                // follow the screens the app opens by itself
            }
            assertTrue(driver.screens.size() > 1);
        } finally {
            driver.stop();
        }
    }
}
