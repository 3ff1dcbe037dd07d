/*
 * Runs the teacher home's jobs end to end against the backend. teacher() builds each account: it
 * unlocks the named issues, optionally binds an e-mail, signs in, and presets preferences that
 * switch off the guides and today's update check. home() then launches through ExamMainActivity
 * into ExamMainNewActivity. Backend state such as classes, exams and scanned sheets is posted
 * directly with AppDriver.post. The screens are driven by taps. Activity results are handed back
 * by hand through returnResult or callOnActivityResult. H5 page events go through the page's
 * jscomm interface on a separate thread.
 */
package com.lanvifen.scansheet.activity.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.lanvifen.backend.BackendServer;
import com.lanvifen.ekwplugins.jsbridge.x5.EkwJsInterface;
import com.lanvifen.ekwplugins.jsbridge.x5.EkwX5WebView;
import com.lanvifen.scansheet.AppDriver;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.QRScanActivity;
import com.lanvifen.scansheet.activity.login.CodeVerifyActivity;
import com.lanvifen.scansheet.activity.usercenter.ClassManageH5Activity;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Teacher dashboard, unlock an issue by QR, create an exam, end an exam: all from the teacher home. */
@RunWith(RobolectricTestRunner.class)
public class TeacherHomeJobsTest {
    /**
     * The phone both creates the teacher and signs in; EMAIL is the address that bindEmail binds.
     */
    private static final String PHONE = "13900000001", EMAIL = "li@school.example";
    private AppDriver driver;

    @Before
    public void setUp() {
        driver = new AppDriver(false);
        // A 200 ms media length with no preparation delay, so the scanner's sound can be prepared
        // under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0)); // the scan beep
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void titleSwitchesTheHomeToAnotherUnlockedIssueWithItsExams() throws Exception {
        JSONObject teacher = teacher(EMAIL, "QK101", "QK102");
        // The exam belongs to QK101 only, so the home, opening on the later issue QK102, shows its
        // empty page.
        AppDriver.post(teacher, "wr/createtest", "code", "QK101", "classId", "[" + addClass(teacher) + "]");
        ExamMainNewActivity home = home();
        assertEquals("2024-2025学年 第2期", text(home, R.id.tv_term));
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_empty_page).getVisibility());

        AppDriver.tap(home.findViewById(R.id.tv_term));
        SelectTermActivity issues = driver.next(SelectTermActivity.class);
        click(issues, R.id.rv_term, "第1期");
        // SelectTermActivity finishes itself once an unlocked issue is picked.
        driver.waitFor(issues::isFinishing);
        // Robolectric does not pass the finished screen's result back by itself, so it is handed
        // to the home here.
        returnResult(issues, home);
        driver.waitFor(() -> "2024-2025学年 第1期".equals(text(home, R.id.tv_term)));
        View exam = exam(home);
        assertEquals("七年级1班", text(exam, R.id.tv_class));
        assertEquals("第1期测试", text(exam, R.id.tv_exam_name));
        assertEquals("录入", text(exam, R.id.tv_entry));

        Bundle state = new Bundle(); // turned: the home is made again from its saved state and shows one page
        // Saves the home's state as the system would before recreating it.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(home, state);
        ExamMainNewActivity turned = Robolectric.buildActivity(ExamMainNewActivity.class, home.getIntent()).setup(state).get();
        List<Fragment> pages = turned.getSupportFragmentManager().getFragments();
        // Two pages are restored into the container; the next line checks that only one of them is
        // visible.
        assertEquals(2, pages.stream().filter(page -> page.getId() == R.id.fl_container).count());
        assertEquals(1, pages.stream().filter(page -> page.getId() == R.id.fl_container && !page.isHidden()).count());
    }

    @Test
    public void anIssueNotYetUnlockedCannotBeChosen() throws Exception {
        teacher(EMAIL, "QK101");
        ExamMainNewActivity home = home();
        AppDriver.tap(home.findViewById(R.id.tv_term));
        SelectTermActivity issues = driver.next(SelectTermActivity.class);
        click(issues, R.id.rv_term, "第2期");
        // Runs the main looper a second ahead so the toast posted by the tap is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("该期报纸还未扫描解锁哦~", ShadowToast.getTextOfLatestToast());
        // A locked issue leaves the picker open and returns nothing.
        assertFalse(issues.isFinishing());
    }

    @Test
    public void scanningAnIssueCodeUnlocksItOnTheHome() throws Exception {
        teacher(EMAIL);
        ExamMainNewActivity home = home();
        AppDriver.tap(home.findViewById(R.id.tvScan));
        QRScanActivity scan = driver.next(QRScanActivity.class);
        scan(scan, "https://api.scan.example/qr?code=QK101");
        // After a successful unlock the app starts the home again through ExamMainActivity.
        driver.next(ExamMainActivity.class);
        ExamMainNewActivity unlocked = driver.next(ExamMainNewActivity.class);
        driver.waitFor(() -> unlocked.findViewById(R.id.tv_term) != null);
        assertEquals("2024-2025学年 第1期", text(unlocked, R.id.tv_term));
    }

    @Test
    public void aWrongOrForeignCodeKeepsTheScannerOpen() throws Exception {
        teacher(EMAIL);
        AppDriver.tap(home().findViewById(R.id.tvScan));
        QRScanActivity scan = driver.next(QRScanActivity.class);
        scan(scan, "https://api.scan.example/qr?code=QK999");
        driver.waitFor(() -> "二维码无效".equals(ShadowToast.getTextOfLatestToast()));
        long scanned = System.currentTimeMillis();
        driver.waitFor(() -> System.currentTimeMillis() - scanned > 2000); // the scanner ignores codes for 2 s
        // This code has a valid issue but a foreign host; after the 2 s pause it is read and
        // refused with the mismatch text.
        scan(scan, "https://www.example.com/?code=QK101");
        assertEquals(scan.getString(R.string.scan_qr_mismatch), ShadowToast.getTextOfLatestToast());
        // Neither code opened a screen.
        assertNull(shadowOf(driver.app).getNextStartedActivity());
    }

    @Test
    public void createdOnThePageTheExamShowsOnTheHome() throws Exception {
        JSONObject teacher = teacher(EMAIL, "QK101");
        String classId = addClass(teacher);
        ExamMainNewActivity home = home();
        AppDriver.tap(home.findViewById(R.id.tv_create_exam));
        ExamAddClassH5Activity page = driver.next(ExamAddClassH5Activity.class);
        // The class picker page is asked for the issue currently chosen on the home.
        assertTrue(pageUrl(page).matches(".*/he/teacher/wr/gettestclasslist\\?.*&code=QK101"));
        AppDriver.post(teacher, "wr/createtest", "code", "QK101", "classId", "[" + classId + "]"); // the page's submit
        // The page's exam_page_changed event makes the home reload its exam list, which now holds
        // the exam just posted.
        fromPage(page, "exam_page_changed", "{}");
        assertEquals("七年级1班", text(exam(home), R.id.tv_class));
    }

    @Test
    public void scanningThePaperOnAnEmptyExamListOpensTheClassPicker() throws Exception {
        JSONObject teacher = teacher(EMAIL, "QK101");
        AppDriver.post(teacher, "wr/createtest", "code", "QK101", "classId", "[" + addClass(teacher) + "]");
        AppDriver.tap(home().findViewById(R.id.tv_all_exam));
        AllExamActivity all = driver.next(AllExamActivity.class);
        RecyclerView list = all.findViewById(R.id.swipe_target);
        driver.waitFor(() -> list.findViewById(R.id.btn_exam_delete) != null);
        // The card's delete button is only reachable once the card has been swiped open.
        AppDriver.tap(AppDriver.swipeOpen(list.getChildAt(0)).findViewById(R.id.btn_exam_delete)); // the only exam goes
        AppDriver.tap(AppDriver.inDialog("删除"));
        driver.waitFor(() -> all.findViewById(R.id.rl_no_exam).getVisibility() == View.VISIBLE);
        // With the list empty, create-exam goes through the scanner, and the scanned issue opens
        // the class picker.
        AppDriver.tap(all.findViewById(R.id.btn_create_exam));
        scan(driver.next(QRScanActivity.class), "https://api.scan.example/qr?code=QK101");
        assertTrue(pageUrl(driver.next(ExamAddClassH5Activity.class)).matches(".*/he/teacher/wr/gettestclasslist\\?.*&code=QK101"));
    }

    @Test
    public void createExamNeedsAnEmailAndAClassAndOpensTheExamAllClassesSit() throws Exception {
        JSONObject teacher = teacher(null, "QK101");
        ExamMainNewActivity home = home();
        AppDriver.tap(home.findViewById(R.id.tv_create_exam));
        // Without a bound e-mail, create-exam opens the code verification screen with target 5.
        assertEquals(5, driver.next(CodeVerifyActivity.class).getIntent().getIntExtra("target", 0));

        bindEmail(teacher, EMAIL); // bound there
        // Binding on the backend alone is not enough: the app reads the e-mail from its
        // preferences, so it is set there too.
        driver.setPrefs("sp_user_email=" + EMAIL);
        // The second tap on the same button must come more than 1 s after the first, or it is
        // ignored.
        pauseClicks();
        AppDriver.tap(home.findViewById(R.id.tv_create_exam));
        // With an e-mail but no class, create-exam opens the class page titled 创建班级.
        assertEquals("创建班级", new JSONObject(driver.next(ClassManageH5Activity.class).getIntent().getStringExtra("openViewJson")).get("title"));

        AppDriver.post(teacher, "wr/createtest", "code", "QK101", "classId", "[" + addClass(teacher) + "]");
        pauseClicks();
        AppDriver.tap(home.findViewById(R.id.iv_sample_exam));
        // Once an exam exists, the sample-exam icon opens the exam's class list page.
        assertTrue(pageUrl(driver.next(ExamClassListH5Activity.class)).contains("/he/teacher/wr/gettestinfo?"));
    }

    @Test
    public void endingAnExamWithAllSheetsInMarksItEnded() throws Exception {
        JSONObject teacher = teacher(EMAIL, "QK101");
        String classId = addClass(teacher);
        AppDriver.post(teacher, "crm/doaddstudentonlynames", "classId", classId, "studentList", "[\"王小明\"]");
        // The backend assigns each pupil an uname, which the scanned sheets must carry.
        String uname = ((JSONObject) AppDriver.post(teacher, "crm/getClassList")).getJSONArray("classList").getJSONObject(0)
                .getJSONArray("studentList").getJSONObject(0).getString("uname");
        String testId = ((JSONObject) AppDriver.post(teacher, "wr/createtest", "code", "QK101", "classId", "[" + classId + "]")).getString("testId");
        // Sheets for sides A and B of the one pupil are posted, so every sheet of the class is in
        // and the card offers 结束.
        AppDriver.post(teacher, "wr/scandtk", "testId", testId, "paperId", "101", "classId", classId, "studentList", "[{\"uname\":\"" + uname
                + "\",\"side\":\"A\",\"xzAnswer\":[\"A\"]},{\"uname\":\"" + uname + "\",\"side\":\"B\"}]");
        ExamMainNewActivity home = home();
        assertEquals("结束", text(exam(home), R.id.tv_entry));
        AppDriver.tap(exam(home).findViewById(R.id.tv_entry));
        // Ending asks for confirmation; after it the card's entry turns to 已结束.
        AppDriver.tap(AppDriver.inDialog("确认"));
        assertTrue(driver.waitFor(() -> "已结束".equals(text(exam(home), R.id.tv_entry))));
    }

    @Test
    public void twoClassesExamsEndOneAfterTheOtherEachFromItsOwnCard() throws Exception {
        JSONObject teacher = teacher(EMAIL, "QK101");
        // Two classes, 七年级1班 then 七年级2班, both sitting the one exam.
        String[] classIds = {addClass(teacher), ((JSONObject) AppDriver.post(teacher, "crm/addclass", "gradeId", "7", "name", "七年级2班")).getString("classId")};
        String testId = ((JSONObject) AppDriver.post(teacher, "wr/createtest", "code", "QK101", "classId", "[" + classIds[0] + "," + classIds[1] + "]")).getString("testId");
        for (int i = 0; i < 2; i++) { // one pupil a class, both sides of the sheet in
            AppDriver.post(teacher, "crm/doaddstudentonlynames", "classId", classIds[i], "studentList", "[\"王小" + i + "\"]");
            // The i-th class in the list is taken as the i-th class created; this order also
            // decides which card holds which class.
            String uname = ((JSONObject) AppDriver.post(teacher, "crm/getClassList")).getJSONArray("classList").getJSONObject(i)
                    .getJSONArray("studentList").getJSONObject(0).getString("uname");
            AppDriver.post(teacher, "wr/scandtk", "testId", testId, "paperId", "101", "classId", classIds[i], "studentList", "[{\"uname\":\"" + uname
                    + "\",\"side\":\"A\",\"xzAnswer\":[\"A\"]},{\"uname\":\"" + uname + "\",\"side\":\"B\"}]");
        }
        ExamMainNewActivity home = home();
        RecyclerView exams = home.findViewById(R.id.rv_exam_list);
        // One card per class, so the home must show two cards.
        driver.waitFor(() -> exams.getChildCount() == 2);
        for (int i = 0; i < 2; i++) {
            View card = exams.getChildAt(i);
            assertEquals("七年级" + (i + 1) + "班", text(card, R.id.tv_class));
            AppDriver.tap(card.findViewById(R.id.tv_entry));
            AppDriver.tap(AppDriver.inDialog("确认"));
            // A final copy of i for the lambda.
            int ended = i;
            assertTrue(driver.waitFor(() -> "已结束".equals(text(exams.getChildAt(ended), R.id.tv_entry))));
            // Keeps the next card's tap more than 1 s after this one.
            pauseClicks();
        }
    }

    @Test
    public void anIssueOfAnotherYearWithAnotherLayoutStaysChosenOnTheHome() throws Exception {
        teacher(EMAIL, "QK091", "QK102");
        ExamMainNewActivity home = home();
        assertEquals("2024-2025学年 第2期", text(home, R.id.tv_term));
        AppDriver.tap(home.findViewById(R.id.tv_term));
        SelectTermActivity issues = driver.next(SelectTermActivity.class);
        // Both SelectTermActivity screens are started with intents that look the same, so the
        // home's request code is taken now, while its pending start is the issues page.
        int issuesRequest = shadowOf(home).getNextStartedActivityForResult().requestCode; // the years page's intent looks the same
        AppDriver.tap(issues.findViewById(R.id.tv_term));
        SelectTermActivity years = driver.next(SelectTermActivity.class);
        click(years, R.id.rv_term, "2023-2024学年");
        driver.waitFor(years::isFinishing);
        // The chosen year goes back to the issues page, which is then resumed by hand so it lists
        // that year's issues.
        returnResult(years, issues);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(issues);
        driver.waitFor(() -> AppDriver.texts(issues).contains("第36期"));
        click(issues, R.id.rv_term, "第36期");
        driver.waitFor(issues::isFinishing);
        // The issue's result goes to the home under the request code recorded earlier.
        shadowOf(home).callOnActivityResult(issuesRequest, shadowOf(issues).getResultCode(), shadowOf(issues).getResultIntent());
        assertTrue(driver.waitFor(() -> "2023-2024学年 第36期".equals(text(home, R.id.tv_term)))); // the home of its layout, rebuilt
    }

    /**
     * A certified teacher with the e-mail bound (null: none) who unlocked the issues, signed in, having seen the guides
     * and checked for updates today.
     */
    private JSONObject teacher(String email, String... issues) throws Exception {
        JSONObject teacher = AppDriver.teacher(PHONE, "李老师");
        for (String code : issues) {
            AppDriver.post(teacher, "paper/scancodeunlock", "code", code);
        }
        if (email != null) {
            bindEmail(teacher, email);
        }
        driver.signedIn(teacher, PHONE);
        // Comma-separated key=value pairs: the guides and the unlock tip are marked as seen, and
        // today's date is stored as the last update check, so no dialog covers the home.
        driver.setPrefs("sp_guide_exam_mul_fun=false,sp_guide_exam_default_fun=false,sp_tip_unlock_fun=false,"
                + "sp_guide_select_exam_class_1=false,sp_guide_select_exam_class_2=false,sp_update_latest_check="
                + new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date()));
        return teacher;
    }

    private static void bindEmail(JSONObject teacher, String email) throws Exception {
        AppDriver.post(teacher, "resource/sendemail", "type", "1", "email", email);
        // The verification code is the last one the backend sent to that address; the JSON is
        // updated too, so later posts carry the e-mail.
        AppDriver.post(teacher, "account/doupdateemail", "email", email, "emailcode", BackendServer.lastCode(email));
        teacher.put("email", email);
    }

    private static String addClass(JSONObject teacher) throws Exception {
        // Adds a grade-7 class named 七年级1班 and returns the backend's classId.
        return ((JSONObject) AppDriver.post(teacher, "crm/addclass", "gradeId", "7", "name", "七年级1班")).getString("classId");
    }

    private ExamMainNewActivity home() {
        driver.launch();
        driver.next(ExamMainActivity.class);
        ExamMainNewActivity home = driver.next(ExamMainNewActivity.class);
        // The home shows tv_term once an issue is unlocked and tvScan when none is, so either view
        // marks it as ready.
        driver.waitFor(() -> home.findViewById(R.id.tv_term) != null || home.findViewById(R.id.tvScan) != null);
        return home;
    }

    /**
     * Waits until the exam list shows at least one card and returns the first.
     */
    private View exam(Activity home) {
        RecyclerView exams = home.findViewById(R.id.rv_exam_list);
        driver.waitFor(() -> exams != null && exams.getChildCount() > 0);
        return exams.getChildAt(0);
    }

    private void pauseClicks() {
        long clicked = System.currentTimeMillis();
        // Waits on the real clock, not on Robolectric's clock.
        driver.waitFor(() -> System.currentTimeMillis() - clicked > 1000); // the app ignores taps closer than 1 s
    }

    private static String pageUrl(Activity page) {
        // EkwX5WebView wraps a platform WebView; the shadow of that WebView records the last
        // loaded URL.
        return shadowOf((WebView) ((EkwX5WebView) page.findViewById(R.id.common_wv)).getView()).getLastLoadedUrl();
    }

    /** What the H5 page sends through window.jscomm (on the WebView's bridge thread). */
    private static void fromPage(Activity page, String event, String json) throws InterruptedException {
        WebView web = (WebView) ((EkwX5WebView) page.findViewById(R.id.common_wv)).getView();
        EkwJsInterface js = (EkwJsInterface) shadowOf(web).getJavascriptInterface("jscomm");
        // The call is made off the main thread, as a JavaScript interface call is; join makes it
        // return before the test goes on.
        Thread bridge = new Thread(() -> js.toLocalEvent(event, json), "JavaBridge");
        bridge.start();
        bridge.join();
    }

    private static void scan(QRScanActivity scan, String text) {
        // Only the text matters to the scanner here, so the raw bytes, points and source image are
        // null.
        scan.barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
    }

    /**
     * Finds the list item whose tv_num text matches and taps its rl_container; only items
     * currently laid out are searched. If none matches, the failure lists the screen's texts.
     */
    private void click(Activity activity, int listId, String text) {
        RecyclerView list = activity.findViewById(listId);
        driver.waitFor(() -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (text.equals(text(item, R.id.tv_num))) {
                AppDriver.tap(item.findViewById(R.id.rl_container));
                return;
            }
        }
        throw new AssertionError(text + " not in " + AppDriver.texts(activity));
    }

    /** The finished screen's result handed back to the screen that started it, as the system does. */
    private static void returnResult(Activity from, Activity to) {
        // The finished screen's own intent is passed as the request, so the shadow matches it to
        // the start it recorded from the target.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // null when the view is absent, so the polling lambdas can compare without failing.
        return view == null ? null : view.getText().toString();
    }
}
