/*
 * Drives the teacher's exam work end to end under Robolectric: the exam lists, an exam's class
 * page and its menu, scanning answer sheets, score reports with sharing, and correcting subjective
 * answers. Each test starts from a teacher with issue QK101 unlocked and one class of two students
 * added by name, with the listed guide flags preset to false. Exams are created on the backend as
 * the H5 page would create them, and launch waits for the home to show one exam card. H5 screens
 * are driven by calling their jscomm bridge from a thread named JavaBridge and reading what their
 * WebView last loaded. The scan screen is fed sheets through the recogniser's listener, taken by
 * reflection.
 */
package com.lanvifen.scansheet.activity.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.github.moqi.scanlib.EkScanner;
import com.github.moqi.scanlib.ScanListener;
import com.lanvifen.backend.BackendServer;
import com.lanvifen.ekwplugins.EkwWebBaseAct;
import com.lanvifen.ekwplugins.jsbridge.x5.EkwJsInterface;
import com.lanvifen.ekwplugins.jsbridge.x5.EkwX5WebView;
import com.lanvifen.scansheet.AppDriver;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.QRScanActivity;
import com.lanvifen.scansheet.activity.usercenter.InvitationCodeSettingH5Activity;
import com.lanvifen.scansheet.greendao.manager.PicCommitTipsManager;
import com.lanvifen.scansheet.helper.ScanHelper;
import com.lanvifen.scansheet.view.dialog.CommonDialog;
import com.lanvifen.scansheet.view.dialog.ScoreScreenshotDialog;
import com.lanvifen.scansheet.view.dialog.ShareDialog2;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** All exams, an exam's class list, scanning sheets, score reports, correcting subjective answers. */
@RunWith(RobolectricTestRunner.class)
public class ExamJobsTest {
    private static final String PHONE = "13900000001";
    private static final String KEY = "[\"A\",\"B\",\"C\",\"D\",\"A\",\"B\",\"C\",\"D\",\"A\",\"B\"]"; // issue 101's key, 2 points each
    private AppDriver driver;
    private JSONObject teacher;
    /**
     * The class id the backend returned for the one class.
     */
    private String classId;
    /**
     * The test id of the exam created last by exams, the one for its first code.
     */
    private String testId;
    /**
     * The class's student list as the backend returns it; uname(i) reads each student's exam
     * number from it.
     */
    private JSONArray students;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(false);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0)); // the scan screen's beep
        teacher = AppDriver.teacher(PHONE, "李老师");
        AppDriver.post(teacher, "paper/scancodeunlock", "code", "QK101");
        classId = ((JSONObject) AppDriver.post(teacher, "crm/addclass", "gradeId", "7", "name", "七年级1班")).getString("classId");
        AppDriver.post(teacher, "crm/doaddstudentonlynames", "classId", classId, "studentList", "[\"张三\",\"李四\"]");
        students = ((JSONObject) AppDriver.post(teacher, "crm/getClassList")).getJSONArray("classList").getJSONObject(0).getJSONArray("studentList");
        // Every guide flag named here is preset to false for all tests in this class.
        driver.setPrefs("sp_guide_exam_mul_fun=false,sp_guide_class_list=false,sp_guide_pic_corrections_1=false,sp_guide_pic_corrections_2=false,"
                + "sp_guide_usercenter_score=false,sp_guide_select_exam_class_1=false,sp_guide_select_exam_class_2=false");
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    /** The H5 exam page created the exams of these issues for the class (the first, the unlocked one, is the home's). */
    private void exams(String... codes) throws Exception {
        // Runs from the last code to the first, so testId ends as the first code's test:
        // exams("QK101", "QK102") creates QK102's and then QK101's.
        for (int i = codes.length - 1; i >= 0; i--) {
            // classId goes as a one-element JSON array.
            testId = ((JSONObject) AppDriver.post(teacher, "wr/createtest", "code", codes[i], "classId", "[" + classId + "]")).getString("testId");
        }
    }

    private ExamMainNewActivity home(String... codes) throws Exception {
        exams(codes);
        return launch();
    }

    private ExamMainNewActivity launch() {
        driver.signedIn(teacher, PHONE);
        driver.launch();
        driver.next(ExamMainActivity.class);
        ExamMainNewActivity home = driver.next(ExamMainNewActivity.class);
        // Ready once the exam list shows exactly one card, even when more exams exist; tests take
        // that card as child 0.
        assertTrue(driver.waitFor(() -> home.findViewById(R.id.rv_exam_list) != null
                && ((RecyclerView) home.findViewById(R.id.rv_exam_list)).getChildCount() == 1));
        return home;
    }

    private String uname(int i) throws Exception {
        return students.getJSONObject(i).getString("uname");
    }

    /** A sheet as the recogniser reports it; its images are written to the recogniser's work folder. */
    private static String sheet(String uid, String side, String choice, String scores, int images) throws Exception {
        JSONArray pics = new JSONArray();
        for (int i = 0; i < images; i++) {
            // Each image is a blank 60×40 JPEG in the app's external "sheet" files folder, named
            // by uid, side and index, e.g. uid, "A" and 0 give <uid>A0.jpg.
            File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("sheet"), uid + side + i + ".jpg");
            ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", file);
            pics.put(file.getPath());
        }
        // choice holds the marked options joined by |, and score holds the subjective scores as a
        // JSON array.
        return new JSONObject().put("uid", uid).put("side", side).put("choice", choice).put("score", new JSONArray(scores))
                .put("images", pics).toString();
    }

    /** The listener the scan screen gave the recogniser. */
    private static ScanListener recogniser(ScanSheetNewActivity scan) throws Exception {
        // Reflection reaches the screen's private scanner and that scanner's private listener, the
        // object the recogniser reports to.
        Field scanner = ScanSheetNewActivity.class.getDeclaredField("scanner");
        scanner.setAccessible(true);
        Field listener = EkScanner.class.getDeclaredField("listener");
        listener.setAccessible(true);
        return (ScanListener) listener.get(scanner.get(scan));
    }

    /** Another device of the teacher uploads a sheet (the app's studentList format). */
    private void uploaded(String uname, String side, String xz, String scores) throws Exception {
        // One student's side in one upload, with skip 0: xzAnswer holds the choices, and score
        // holds the subjective items with their pictures.
        AppDriver.post(teacher, "wr/scandtk", "testId", testId, "paperId", "101", "classId", classId, "skip", "0", "studentList",
                new JSONArray().put(new JSONObject().put("uname", uname).put("side", side).put("xzAnswer", new JSONArray(xz))
                        .put("score", new JSONArray(scores))).toString());
    }

    private static WebView web(Activity page) {
        // getView is cast to the platform WebView so its shadow can report loads and bridges.
        return (WebView) ((EkwX5WebView) page.findViewById(R.id.common_wv)).getView();
    }

    private static String url(Activity page) {
        // javascript: URLs count as loads too, so this also shows the app's calls into the page.
        return shadowOf(web(page)).getLastLoadedUrl();
    }

    /** What the H5 page sends through window.jscomm (on the WebView's bridge thread). */
    private static void fromPage(Activity page, String event, String json) throws InterruptedException {
        EkwJsInterface js = (EkwJsInterface) shadowOf(web(page)).getJavascriptInterface("jscomm");
        // The call runs on its own JavaBridge thread, as a page's call would, and is joined before
        // the main looper is idled, so anything it posted has run.
        Thread bridge = new Thread(() -> js.toLocalEvent(event, json), "JavaBridge");
        bridge.start();
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the button with this text in a dialog on screen. */
    private static boolean inDialog(String text) {
        // Returns whether a button was found, so it can serve as a waitFor condition.
        View button = AppDriver.inDialog(text);
        if (button != null) {
            AppDriver.tap(button);
        }
        return button != null;
    }

    private static View menu(ExamClassListH5Activity page) {
        // The top-right icon opens the menu as a popup window, whose content is taken from the
        // latest one.
        AppDriver.tap(page.findViewById(R.id.image_top_right_first));
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void allExamsLoadMoreDeleteAndOpenAnExam() throws Exception {
        AppDriver.tap(home("QK101", "QK102").findViewById(R.id.tv_all_exam));
        AllExamActivity all = driver.next(AllExamActivity.class);
        RecyclerView list = all.findViewById(R.id.swipe_target);
        assertTrue(driver.waitFor(() -> list.getChildCount() == 2));
        // texts gives every shown text in order: the header, then for each card its name, its
        // edition and issue, its state and its delete label.
        assertEquals("[全部考试, 第1期测试, 七年级人教版 第1期, 考试中, 删除, 第2期测试, 七年级人教版 第2期, 考试中, 删除]", AppDriver.texts(all).toString());
        // pushing up at the end of the list (as a gesture it needs drawn frames for the rows' scrollers to settle): no page 2
        ((SwipeToLoadLayout) all.findViewById(R.id.swipeToLoadLayout)).setLoadingMore(true);
        assertTrue(driver.waitFor(() -> list.getAdapter().getItemCount() == 3));

        // Swiping the second card open reveals its delete button.
        AppDriver.tap(AppDriver.swipeOpen(list.getChildAt(1)).findViewById(R.id.btn_exam_delete));
        inDialog("删除");
        assertTrue(driver.waitFor(() -> "删除成功".equals(toast())));
        assertEquals(1, ((JSONObject) AppDriver.post(teacher, "wr/testlist", "currentPage", "1")).getJSONArray("list").length());
        assertTrue(driver.waitFor(() -> list.getAdapter().getItemCount() == 1)); // the list reloads after the change

        AppDriver.tap(list.getChildAt(0).findViewById(R.id.rl_exam_item_click));
        ExamClassListH5Activity page = driver.next(ExamClassListH5Activity.class);
        // testId and paperId may come in either order, so both orders are accepted, followed by
        // uid and an author_id of any value.
        assertTrue(url(page), url(page).matches(BackendServer.origin() + "/he/teacher/wr/gettestinfo\\?(testId=" + testId
                + "&paperId=101|paperId=101&testId=" + testId + ")&uid=" + teacher.getString("uid") + "&author_id=.*"));
    }

    @Test
    public void withoutExamsCreatingOneFirstVerifiesTheEmail() throws Exception {
        AppDriver.tap(home("QK101").findViewById(R.id.tv_all_exam));
        AllExamActivity all = driver.next(AllExamActivity.class);
        assertTrue(driver.waitFor(() -> ((RecyclerView) all.findViewById(R.id.swipe_target)).getChildCount() == 1));
        AppDriver.tap(AppDriver.swipeOpen(((RecyclerView) all.findViewById(R.id.swipe_target)).getChildAt(0)).findViewById(R.id.btn_exam_delete));
        inDialog("删除");
        // Deleting the only exam shows the empty state with its create button.
        assertTrue(driver.waitFor(() -> all.findViewById(R.id.rl_no_exam).getVisibility() == View.VISIBLE));

        AppDriver.tap(all.findViewById(R.id.btn_create_exam));
        InvitationCodeSettingH5Activity email = driver.next(InvitationCodeSettingH5Activity.class);
        // With no bound email, creating an exam first opens the add-mail page.
        assertTrue(url(email), url(email).startsWith(BackendServer.origin() + "/he/teacher/account/addmail?uid="));
        // The email is bound on the backend directly, as the page would do, before the page
        // reports it is done.
        AppDriver.post(teacher, "resource/sendemail", "email", "li@school.example");
        AppDriver.post(teacher, "account/doupdateemail", "email", "li@school.example", "emailcode", BackendServer.lastCode("li@school.example"));
        fromPage(email, "closeEmailTit", "");
        assertTrue(email.isFinishing());
        // The result is handed back by hand, as the list's started-for-result intent and the email
        // screen's result code, after which the list opens the scanner.
        shadowOf(all).receiveResult(shadowOf(all).getNextStartedActivityForResult().intent, shadowOf(email).getResultCode(), null);
        assertEquals(0, driver.next(QRScanActivity.class).getIntent().getIntExtra("scan_type", -1));
    }

    @Test
    public void examClassListReportsAndMenu() throws Exception {
        AppDriver.tap(home("QK101").findViewById(R.id.tv_all_exam));
        AllExamActivity all = driver.next(AllExamActivity.class);
        assertTrue(driver.waitFor(() -> ((RecyclerView) all.findViewById(R.id.swipe_target)).getChildCount() == 1));
        AppDriver.tap(((RecyclerView) all.findViewById(R.id.swipe_target)).getChildAt(0).findViewById(R.id.rl_exam_item_click));
        ExamClassListH5Activity page = driver.next(ExamClassListH5Activity.class);

        // isAllSelected 1 makes add-class refuse with a toast, while 0 opens the add screen with
        // this test id.
        fromPage(page, "isAllSelected", "1");
        AppDriver.tap(menu(page).findViewById(R.id.tv_menu_add_class));
        assertEquals("请先添加班级", toast());
        fromPage(page, "isAllSelected", "0");
        AppDriver.tap(menu(page).findViewById(R.id.tv_menu_add_class));
        ExamAddClassH5Activity add = driver.next(ExamAddClassH5Activity.class);
        assertEquals(testId, add.getIntent().getStringExtra("testId"));

        // With hasEnded 0 the comparison entry only shows a dialog, and confirming just closes it;
        // with 2 it opens the comparison page.
        fromPage(page, "hasEnded", "0");
        AppDriver.tap(menu(page).findViewById(R.id.tv_menu_score_compare));
        assertTrue(ShadowDialog.getLatestDialog() instanceof CommonDialog);
        assertTrue(AppDriver.inDialog(page.getString(R.string.dialog_msg_cla_compare)) != null); // the exam must end first
        assertTrue(inDialog(page.getString(R.string.dialog_confirm_cla_compare)));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        fromPage(page, "hasEnded", "2");
        AppDriver.tap(menu(page).findViewById(R.id.tv_menu_score_compare));
        ScoreCompareH5Activity compare = driver.next(ScoreCompareH5Activity.class);
        assertTrue(url(compare), url(compare).startsWith(BackendServer.origin() + "/he/teacher/wr/scoreCompare?") && url(compare).contains("&testId=" + testId));

        AppDriver.tap(menu(page).findViewById(R.id.tv_menu_audio));
        ExamAudioActivity audio = driver.next(ExamAudioActivity.class);
        // The menu's audio entry hands the exam's paper, 101, to the player.
        assertEquals(101, new JSONObject(audio.getIntent().getStringExtra("audioData")).getInt("paperId"));

        // A scan memo saved for this test and class is cleared to the empty string when the page
        // deletes the exam.
        ScanHelper.saveValue(testId, classId, "张三A面");
        fromPage(page, "exam_delete", "{\"data\":{\"testId\":\"" + testId + "\",\"classId\":\"" + classId + "\"}}");
        assertEquals("", ScanHelper.getValue(testId, classId));
        // scanSheet from the class page opens the scanner tagged as coming from the class list.
        fromPage(page, "scanSheet", "{\"url\":\"" + BackendServer.origin() + "/he/teacher/wr/getscorerank\",\"classId\":\"" + classId
                + "\",\"className\":\"七年级1班\",\"testId\":\"" + testId + "\",\"paperId\":\"101\",\"finish\":\"0\",\"total\":\"2\","
                + "\"isCorrect\":\"1\",\"dotData\":{\"countATop\":3}}");
        assertEquals("jump_from_class_list", driver.next(ScanSheetNewActivity.class).getIntent().getStringExtra("jump_tag"));
    }

    @Test
    public void scanSheetsUploadsThemAndShowsProgress() throws Exception {
        ExamMainNewActivity home = home("QK101");
        View card = ((RecyclerView) home.findViewById(R.id.rv_exam_list)).getChildAt(0);
        assertFalse(((ProgressBar) card.findViewById(R.id.pb_progress)).isIndeterminate()); // 录入进度 is a bar, not a spinner
        AppDriver.tap(card.findViewById(R.id.tv_entry));
        ScanSheetNewActivity scan = driver.next(ScanSheetNewActivity.class);
        Dialog guide = ShadowDialog.getLatestDialog(); // the scanning guide, the first time: swiped to its last page
        View pages = guide.findViewById(R.id.vp_scan_guide);
        // The width is in pixels, so 200 dp is scaled by the screen density.
        assertTrue(pages.getWidth() > 200 * pages.getResources().getDisplayMetrics().density); // wide enough for its pictures
        ((ViewPager) pages).setCurrentItem(2);
        AppDriver.tap(guide.findViewById(R.id.btn_scan_guide_finish));
        assertFalse(guide.isShowing());
        assertTrue(inDialog("我知道了")); // photos will be uploaded
        // Acknowledging stores a checked tip record for this test id.
        assertTrue(PicCommitTipsManager.getInstance().findByExamCode(testId).getIsChecked());
        // Nothing is entered yet out of the class's two students.
        assertEquals("已录入:0/2", ((TextView) scan.findViewById(R.id.tv_progress)).getText().toString());

        ScanListener recogniser = recogniser(scan);
        // All four pre-checks pass here; in the error test the sample check gets 6 instead of 8 as
        // its third value and fails as another issue's sheet.
        assertTrue(recogniser.onLaplacianStddevCheck(80) && recogniser.onSampleCheck(8, 6, 8, 40) && recogniser.onABCheck("A")
                && recogniser.onUidCheck(uname(0)));
        // Nine choices match the key, the last being A not B, for 18 points, plus 3 subjective
        // points.
        recogniser.onResult(sheet(uname(0), "A", "A|B|C|D|A|B|C|D|A|A", "[3]", 1));
        assertTrue(driver.waitFor(() -> "已录入:1/2".equals(((TextView) scan.findViewById(R.id.tv_progress)).getText().toString())));
        assertEquals("上一份:张三A面", ((TextView) scan.findViewById(R.id.tv_last)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the screen takes the next sheet after 1.5 s
        // Side B with no choices and two images completes the same student.
        recogniser.onResult(sheet(uname(0), "B", "", "[]", 2));
        assertTrue(driver.waitFor(() -> "上一份:张三B面".equals(((TextView) scan.findViewById(R.id.tv_last)).getText().toString())));

        JSONObject rank = ((JSONObject) AppDriver.post(teacher, "wr/getscorerank", "testId", testId, "classId", classId)).getJSONArray("list").getJSONObject(0);
        // 9 × 2 + 3 = 21, and sides lists both scanned sides, AB.
        assertEquals("张三 AB 21", rank.getString("name") + " " + rank.getString("sides") + " " + rank.getString("score"));
        assertEquals(2, ((JSONObject) AppDriver.post(teacher, "wr/getcorrectlist", "testId", testId, "classId", classId)).getJSONArray("list").length());
        AppDriver.tap(scan.findViewById(R.id.tv_see_score));
        ScoreClassH5Activity score = driver.next(ScoreClassH5Activity.class);
        assertTrue(url(score), url(score).startsWith(BackendServer.origin() + "/he/teacher/wr/getscorerank?"));
    }

    @Test
    public void scanErrorsAndReenteringAMarkedSheet() throws Exception {
        exams("QK101");
        // Another device uploaded the first student's side B with two subjective items scored 0.
        uploaded(uname(0), "B", "[]", "[{\"subScore\":\"0\",\"answerPic\":\"\"},{\"subScore\":\"0\",\"answerPic\":\"\"}]");
        String item = ((JSONObject) AppDriver.post(teacher, "wr/getcorrectlist", "testId", testId, "classId", classId)).getJSONArray("list")
                .getJSONObject(0).getString("id");
        // The first item is then marked 12 by hand, so the sheet counts as hand-marked.
        AppDriver.post(teacher, "wr/submitcorrect", "id", item, "subScore", "12", "answerPic", "");
        // The other scan test walks through this guide; here it is preset to false.
        driver.setPrefs("sp_guide_first_scan=false");
        AppDriver.tap(((RecyclerView) launch().findViewById(R.id.rv_exam_list)).getChildAt(0).findViewById(R.id.tv_entry));
        ScanSheetNewActivity scan = driver.next(ScanSheetNewActivity.class);
        ScanListener recogniser = recogniser(scan);

        assertTrue(!recogniser.onSampleCheck(8, 6, 6, 40) && "请确认答题卡与考试是否对应".equals(toast())); // another issue's sheet
        assertTrue(!recogniser.onUidCheck("12"));
        // The rejected number's toast is posted, so the looper is idled before reading it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请检查填涂双语考号是否正确", toast());
        // A number outside the class passes the checks, but the sheet is refused with a toast
        // naming the number and the class.
        recogniser.onResult(sheet("999999", "A", "A", "[]", 0));
        assertTrue(driver.waitFor(() -> ("考号999999不在七年级1班").equals(toast())));

        // Waits past the screen's gap before it takes the next sheet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        recogniser.onResult(sheet(uname(0), "B", "", "[]", 1));
        assertTrue(driver.waitFor(() -> inDialog("是"))); // 张三同学该次考试成绩已经进行了人工批阅，请选择是否重新录入答题卡并更新成绩信息
        assertTrue(driver.waitFor(() -> "上一份:张三B面".equals(((TextView) scan.findViewById(R.id.tv_last)).getText().toString())));
        JSONObject again = ((JSONObject) AppDriver.post(teacher, "wr/getcorrectlist", "testId", testId, "classId", classId)).getJSONArray("list").getJSONObject(0);
        // Entering the sheet again cleared the hand-given 12, leaving subScore empty.
        assertEquals("", again.getString("subScore"));
    }

    @Test
    public void scoreReportPageShareAndStudentSheet() throws Exception {
        exams("QK101");
        // The full key gives 10 × 2 = 20 points, plus 3 subjective points, the 23 checked below.
        uploaded(uname(0), "A", KEY, "[{\"subScore\":\"3\",\"answerPic\":\"\"}]");
        // Tapping the card itself, not its entry button, opens the class score report.
        AppDriver.tap(((RecyclerView) launch().findViewById(R.id.rv_exam_list)).getChildAt(0));
        ScoreClassH5Activity page = driver.next(ScoreClassH5Activity.class);
        assertTrue(url(page), url(page).startsWith(BackendServer.origin() + "/he/teacher/wr/getscorerank?"));
        assertTrue(url(page).contains("testId=" + testId) && url(page).contains("classId=" + classId) && url(page).contains("paperId=101"));
        JSONObject rank = (JSONObject) AppDriver.post(teacher, "wr/getscorerank", "testId", testId, "classId", classId, "paperId", "101");
        assertEquals("23", rank.getJSONArray("list").getJSONObject(0).getString("score"));

        AppDriver.pageLoaded(page); // the page draws its own title now: the local title bar goes
        assertEquals(View.GONE, page.findViewById(R.id.title_bg).getVisibility());
        fromPage(page, "showShare", "");
        fromPage(page, "moveIndex", "{\"indNum\":1}"); // the page's tab with the help icon
        AppDriver.tap(page.findViewById(R.id.image_top_right_second));
        // The help icon calls popLvlExp in the page through a javascript: URL.
        assertTrue(url(page), url(page).startsWith("javascript:bridgeClass.toJsEvent('popLvlExp'"));
        fromPage(page, "moveIndex", "{\"indNum\":0}"); // the tab with the share icon
        AppDriver.tap(page.findViewById(R.id.image_top_right_first));
        // A package of this name is installed so the dialog's share target can start; the share
        // goes out as a chooser whose EXTRA_INTENT holds the intent checked here.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pkg("com.tencent.mm"));
        AppDriver.tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_share_wx));
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("前方高能！七年级1班的英语考试成绩单出炉！", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The link ends with the test and class ids and v=2.5.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                BackendServer.origin() + "/he/teacher/wr/sharescorelevel?testId=" + testId + "&classId=" + classId + "&v=2.5"));

        // openView with retain and intentData naming a screen class opens that screen, here with
        // isNeedShowShare.
        fromPage(page, "openView", openView("wr/studentscore?id=7", ScoreStudentH5Activity.class, ",\"isNeedShowShare\":\"true\""));
        ScoreStudentH5Activity student = driver.next(ScoreStudentH5Activity.class);
        assertTrue(url(student), url(student).contains("&token=")); // the app's own page gets the session
        // a link to another site opens in the browser, not in the view that carries jscomm
        shadowOf(web(student)).getWebViewClient().shouldOverrideUrlLoading(web(student), "https://www.example.org/guide.html");
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Joined into one string, a missing intent fails the comparison as null instead of
        // throwing.
        assertEquals(Intent.ACTION_VIEW + " https://www.example.org/guide.html", browser == null ? null : browser.getAction() + " " + browser.getData());
        fromPage(student, "openView", "{\"url\":\"https://www.example.org/guide.html\",\"retain\":true}"); // and a page of it
        EkwWebBaseAct other = driver.next(EkwWebBaseAct.class);
        assertEquals("https://www.example.org/guide.html", url(other)); // without the user's id and token
        // A student-level shareEvent opens ShareDialog2, whose hint is built from the share title.
        fromPage(student, "shareEvent", "{\"data\":{\"shareTitle\":\"张三的成绩单\",\"shareSubTitle\":\"23分\",\"stuName\":\"张三\",\"pageid\":7}}");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog2);
        assertEquals("将张三的成绩单分享到", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_share_hint)).getText().toString());
    }

    @Test
    public void classDetailSharesAndSpotsScreenshotsAndScoreEditsReloadTheReport() throws Exception {
        ExamMainNewActivity home = home("QK101");
        AppDriver.tap(((RecyclerView) home.findViewById(R.id.rv_exam_list)).getChildAt(0));
        ScoreClassH5Activity page = driver.next(ScoreClassH5Activity.class);
        fromPage(page, "openView", openView("wr/scoredetail", ScoreClassDetailH5Activity.class, ""));
        ScoreClassDetailH5Activity detail = driver.next(ScoreClassDetailH5Activity.class);
        // The test's media store provider is registered under MediaStore's authority so the
        // screenshot insert reaches the screen's observer.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ContentValues shot = new ContentValues();
        shot.put(MediaStore.Images.ImageColumns.DATA, "/sdcard/Pictures/Screenshots/Screenshot_20261210.png");
        // DATE_ADDED is in seconds, hence the division; the row is a file in a Screenshots folder
        // dated now.
        shot.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        // The provider notifies observers of the images URI, and the screenshot dialog follows.
        detail.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shot);
        assertTrue(driver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ScoreScreenshotDialog));

        // A class-level share carries orderF, order and tcId, which are appended after v=2.5 in
        // that order.
        fromPage(detail, "shareEvent", "{\"data\":{\"classId\":\"" + classId + "\",\"testId\":\"" + testId + "\",\"shareTitle\":\"七年级1班成绩分布\","
                + "\"shareSubTitle\":\"A等3人\",\"orderF\":\"score\",\"order\":\"desc\",\"tcId\":\"5\"}}");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pkg("com.tencent.mm"));
        AppDriver.tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_share_wx));
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("七年级1班成绩分布", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/he/teacher/wr/sharescorelevel?testId=" + testId + "&classId=" + classId
                + "&v=2.5&orderF=score&order=desc&tcId=5"));

        fromPage(page, "openView", openView("wr/changescore", ScoreStudentChangeH5Activity.class, ",\"isTive\":\"0\""));
        ScoreStudentChangeH5Activity change = driver.next(ScoreStudentChangeH5Activity.class);
        // The title bar's right button asks the page to save through a saveScore call.
        AppDriver.tap(change.findViewById(R.id.title_tv_rigth));
        assertTrue(url(change).startsWith("javascript:bridgeClass.toJsEvent('saveScore'"));
        // The count is read before saveScoreSuccess, so the +1 below means the report page
        // reloaded exactly once.
        int reloads = shadowOf(web(page)).getReloadInvocations();
        fromPage(change, "saveScoreSuccess", "");
        assertTrue(change.isFinishing());
        assertEquals(reloads + 1, shadowOf(web(page)).getReloadInvocations());
    }

    @Test
    public void correctSubjectiveAnswersOneAfterAnother() throws Exception {
        exams("QK101");
        for (int i = 0; i < 2; i++) {
            // Each student's side A matches the key in full, and side B has one unmarked
            // subjective answer with a picture.
            uploaded(uname(i), "A", KEY, "[]");
            uploaded(uname(i), "B", "[]", "[{\"subScore\":\"0\",\"answerPic\":\"" + jpeg() + "\"}]");
        }
        TextView entry = ((RecyclerView) launch().findViewById(R.id.rv_exam_list)).getChildAt(0).findViewById(R.id.tv_entry);
        // With answers waiting for correction, the card's entry button reads 批改.
        assertEquals("批改", entry.getText().toString());
        AppDriver.tap(entry);
        CorrectH5Activity page = driver.next(CorrectH5Activity.class);
        assertTrue(url(page), url(page).startsWith(BackendServer.origin() + "/he/teacher/wr/getcorrectlist?"));

        JSONObject first = ((JSONObject) AppDriver.post(teacher, "wr/getcorrectlist", "testId", testId, "classId", classId, "paperId", "101"))
                .getJSONArray("list").getJSONObject(0);
        // className_android names the screen that openView starts, and the first correction item
        // is its data.
        first.put("className_android", PicCorrectionsActivity.class.getName());
        fromPage(page, "openView", new JSONObject().put("url", url(page)).put("intentData", first).toString());
        PicCorrectionsActivity pic = driver.next(PicCorrectionsActivity.class);
        assertEquals("张三", ((TextView) pic.findViewById(R.id.tv_student_name)).getText().toString());
        // The answer picture is set as the correction view's background once loaded.
        assertTrue(driver.waitFor(() -> pic.findViewById(R.id.correction_child_view).getBackground() != null));

        // Score buttons append digits: 1 then 2 enters 12, which the final ranking confirms.
        AppDriver.tap(pic.findViewById(R.id.tv_score_1));
        AppDriver.tap(pic.findViewById(R.id.tv_score_2));
        AppDriver.tap(pic.findViewById(R.id.tv_score_commit));
        assertTrue(driver.waitFor(() -> "李四".equals(((TextView) pic.findViewById(R.id.tv_student_name)).getText().toString())));
        // After the commit the next student is shown with progress 1/2.
        assertEquals("批改进度: 1/2", ((TextView) pic.findViewById(R.id.tv_corrections_progress)).getText().toString());
        AppDriver.tap(pic.findViewById(R.id.tv_score_9));
        AppDriver.tap(pic.findViewById(R.id.tv_score_commit));
        // After the last student the screen finishes with the all-done toast.
        assertTrue(driver.waitFor(pic::isFinishing));
        assertEquals("本班已全部批改完成", toast());

        JSONArray list = ((JSONObject) AppDriver.post(teacher, "wr/getscorerank", "testId", testId, "classId", classId)).getJSONArray("list");
        // 20 from side A plus the corrected 12 and 9 gives 32 and 29.
        assertEquals("张三 32, 李四 29", list.getJSONObject(0).getString("name") + " " + list.getJSONObject(0).getString("score") + ", "
                + list.getJSONObject(1).getString("name") + " " + list.getJSONObject(1).getString("score"));
    }

    /**
     * Builds the openView JSON: a backend URL under /he/teacher/, retain true and intentData
     * naming the screen class; extra is spliced in after the name, so it must be empty or begin
     * with a comma.
     */
    private static String openView(String path, Class<?> screen, String extra) {
        return "{\"url\":\"" + BackendServer.origin() + "/he/teacher/" + path + "\",\"retain\":true,\"intentData\":{\"className_android\":\""
                + screen.getName() + "\"" + extra + "}}";
    }

    /**
     * A blank 60×40 JPEG, Base64 encoded for the answerPic field.
     */
    private static String jpeg() throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return java.util.Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /**
     * A PackageInfo with only its name, enough for the shadow package manager to install it.
     */
    private static PackageInfo pkg(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        return info;
    }

    /** The system's media store, where a screenshot lands: keeps what is inserted and tells the observers. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Only the latest inserted row is kept; query returns it as one row, or an empty cursor
         * before any insert.
         */
        private ContentValues last;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(projection);
            if (last != null) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) {
                    // Values follow the requested columns by name; a column not in the row gives
                    // null.
                    row[i] = last.get(projection[i]);
                }
                rows.addRow(row);
            }
            return rows;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            last = values;
            // Notifying on the insert URI is what lets the screen's observer see the screenshot.
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
