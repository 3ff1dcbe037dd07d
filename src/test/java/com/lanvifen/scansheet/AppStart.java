package com.lanvifen.scansheet;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): launches the app as the launcher would against the backend stand-in and prints each
 * screen it reaches. -Dapp.prefs=key=value,... sets preferences first (e.g. sp_should_show_privacy=false);
 * -Dapp.account=teacher or student starts signed in with such an account, made on the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppDriver driver = new AppDriver(true);
        try {
            // An empty property means no account: the app starts signed out.
            String account = System.getProperty("app.account", "");
            if (!account.isEmpty()) {
                org.json.JSONObject teacher = AppDriver.teacher("13900000001", "李老师");
                driver.signedIn("student".equals(account) ? AppDriver.student(teacher, "13900000002", "韩梅梅") : teacher,
                        "student".equals(account) ? "13900000002" : "13900000001");
            }
            driver.setPrefs(System.getProperty("app.prefs", ""));
            driver.launch();
            // Stops after ten screens so a screen chain that never settles cannot loop forever;
            // nextAny returns null once no new screen opens.
            while (driver.nextAny() != null && driver.screens.size() < 10) {
                // follow the screens the app opens by itself
            }
            // At least one screen beyond the first must have opened by itself.
            assertTrue(driver.screens.size() > 1);
        } finally {
            driver.stop();
        }
    }
}
