/*
 * Walks a signed-in launch through to the home screen and checks the work started there: the
 * update dialog, the speech settings saved to preferences and, for a student, the class row saved
 * locally. The first test confirms the offered update. It then runs DownService by hand from the
 * intent the app started, and reads the downloaded file once the service's notification shows its
 * final text. The second test dismisses the dialog and checks that today's check was recorded. It
 * then launches again and expects no update dialog, using the speech reply as the sign that the
 * launch's requests have come back.
 */
package com.lanvifen.scansheet.activity.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.lanvifen.scansheet.AppDriver;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.common.StoragePaths;
import com.lanvifen.scansheet.greendao.manager.StudentManager;
import com.lanvifen.scansheet.utils.DownService;
import com.lanvifen.scansheet.utils.SpUtils;
import com.lanvifen.scansheet.view.dialog.UpdateDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Home bootstrap of a signed-in start: update check once a day, speech configuration, the student's class. */
@RunWith(RobolectricTestRunner.class)
public class HomeBootstrapJobsTest {
    private AppDriver driver;

    @Before
    public void setUp() {
        // A new driver per test, stopped in tearDown, so preferences and screens do not carry over
        // between tests.
        driver = new AppDriver(false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the SD card DownService saves to
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void teacherHomeDownloadsTheOfferedUpdateAndTakesTheSpeechConfig() throws Exception {
        driver.signedIn(AppDriver.teacher("13900000001", "李老师"), "13900000001");
        driver.launch();
        // The teacher's start passes through ExamMainActivity before ExamMainNewActivity, and next
        // is called in that order.
        driver.next(ExamMainActivity.class);
        driver.next(ExamMainNewActivity.class);
        Dialog update = updateDialog();
        AppDriver.tap(update.findViewById(R.id.tv_confirm));
        // Robolectric only records the service start and does not run the service, so the recorded
        // intent is taken here and replayed into a service built on the next line.
        Intent download = shadowOf(driver.app).getNextStartedService();
        assertEquals(DownService.class.getName(), download.getComponent().getClassName());
        Robolectric.buildService(DownService.class, download).create().startCommand(0, 1);

        File apk = new File(StoragePaths.packageDir, "shuangyu.apk");
        NotificationManager notes = (NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The test waits for the first notification's text to reach "下载失败" before opening the
        // file, so the service has stopped writing it.
        driver.waitFor(() -> "下载失败".equals(shadowOf(notes).getAllNotifications().get(0).extras.getString("android.text")));
        try (ZipFile zip = new ZipFile(apk)) { // the backend's 2.6.0 package; not signed like this app, so not installed
            assertEquals("2 2.6.0", new Scanner(zip.getInputStream(zip.getEntry("version.txt")), "UTF-8").nextLine());
        }
        // No screen was started after the download, so no installer was opened for the package.
        assertNull(shadowOf(driver.app).getNextStartedActivity());
        // The speech settings arrive as JSON; 3000 is the backend's vadBeforeMs, saved untouched.
        assertEquals(3000, new JSONObject(SpUtils.getString2("sp_user_speech", "")).getInt("vadBeforeMs"));
    }

    @Test
    public void studentHomeSavesTheClassAndChecksForUpdatesOnceADay() throws Exception {
        JSONObject student = AppDriver.student(AppDriver.teacher("13900000001", "李老师"), "13900000002", "王小明");
        driver.signedIn(student, "13900000002");
        driver.launch();
        driver.next(ExamMainActivity.class);
        AppDriver.tap(updateDialog().findViewById(R.id.tv_cancel));
        // The class is saved off the main thread, so the test polls until the row for the
        // student's userName exists.
        driver.waitFor(() -> StudentManager.getInstance().getStudentByUid(student.getString("userName")) != null);
        assertEquals("王小明", StudentManager.getInstance().getStudentByUid(student.getString("userName")).getName());
        // Today's date in the yyyy-MM-dd form is compared with the value saved under
        // sp_update_latest_check.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date()), SpUtils.getString2("sp_update_latest_check", ""));

        // Clears the dialogs recorded during the first launch, so the check at the end sees only
        // the second launch.
        ShadowDialog.reset();
        // Emptying the speech settings turns their return into a marker that the second launch's
        // replies have arrived.
        SpUtils.putString("sp_user_speech", "");
        driver.launch();
        driver.next(ExamMainActivity.class);
        driver.waitFor(() -> !SpUtils.getString2("sp_user_speech", "").isEmpty()); // answered after the update check would be
        long answered = System.currentTimeMillis();
        // Gives an update dialog a further 500 ms in which to appear before asserting that none
        // did.
        driver.waitFor(() -> System.currentTimeMillis() - answered > 500);
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof UpdateDialog));
    }

    /**
     * Waits until an UpdateDialog is showing, then returns the first UpdateDialog that
     * ShadowDialog recorded.
     */
    private Dialog updateDialog() {
        driver.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof UpdateDialog && d.isShowing()));
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof UpdateDialog).findFirst().get();
    }
}
