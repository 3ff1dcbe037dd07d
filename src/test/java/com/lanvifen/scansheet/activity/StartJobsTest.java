/*
 * Drives the app from a cold launch through the test driver and checks which screen comes next. On
 * a first start it expects privacy consent and then the guide pages; when the backend has a banner
 * it expects the splash screen; otherwise it expects the sign-in choice. Each test gets a fresh
 * driver in setUp and stops it in tearDown. Tests that skip consent set the stored preferences
 * before calling launch.
 */
package com.lanvifen.scansheet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.lanvifen.backend.BackendServer;
import com.lanvifen.scansheet.AppDriver;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.login.LoginSelectActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Privacy consent and launch: splash banner, guide pages or sign-in. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    private AppDriver driver;

    @Before
    public void setUp() {
        driver = new AppDriver(false);
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void firstStartAsksForConsentThenShowsTheGuidePages() {
        driver.launch();
        PrivacyHintAct privacy = driver.next(PrivacyHintAct.class);
        // Tapping start before the policy box is ticked must leave the privacy screen open, with
        // two screens still recorded.
        AppDriver.tap(privacy.findViewById(R.id.tv_start));
        assertTrue(driver.screens.size() == 2 && !privacy.isFinishing());
        AppDriver.tap(privacy.findViewById(R.id.view_cb_read_policy));
        AppDriver.tap(privacy.findViewById(R.id.tv_start));
        driver.next(StartActivity.class);
        NavigateActivity guide = driver.next(NavigateActivity.class);
        assertEquals(View.GONE, guide.findViewById(R.id.image_experience).getVisibility()); // on the last page only
        ((ViewPager) guide.findViewById(R.id.view_pager_navigate)).setCurrentItem(3);
        AppDriver.tap(guide.findViewById(R.id.image_experience));
        driver.next(LoginSelectActivity.class);
    }

    @Test
    public void bannerFromTheBackendLeadsToTheSplashScreen() {
        // Marks consent as given and the first launch as past, so launch skips both the privacy
        // screen and the guide pages.
        driver.setPrefs("sp_should_show_privacy=false,sp_is_first_launch=false");
        BackendServer.setBanner("开学季", "", 3);
        driver.launch();
        driver.next(FlushActivity.class);
    }

    @Test
    public void withoutBannerALaterStartGoesToSignIn() {
        driver.setPrefs("sp_should_show_privacy=false,sp_is_first_launch=false");
        driver.launch();
        driver.next(LoginSelectActivity.class);
    }
}
