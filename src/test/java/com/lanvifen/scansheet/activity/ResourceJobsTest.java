/*
 * Drives the teacher app end to end under Robolectric, through AppDriver and a backend, for issue
 * audio, sample resources, PDF papers and listening records. Each test starts from a teacher with
 * issue QK101 unlocked, a connected Wi-Fi network and media that reports ten minutes of playable
 * length, then signs in through home and walks the screens by tapping views found by their text.
 * The tap helpers wait until the screen's own progress dialog is gone, then climb from the
 * matching text to the nearest clickable ancestor, so rows are tapped as a finger would tap them.
 * Audio is checked under StoragePaths.audioDir, where a paper's file is named by paper id and
 * speed, e.g. 101_normal.mp3.
 */
package com.lanvifen.scansheet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.lanvifen.backend.BackendServer;
import com.lanvifen.ekwplugins.jsbridge.x5.EkwX5WebView;
import com.lanvifen.scansheet.AppDriver;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.base.BaseH5Activity;
import com.lanvifen.scansheet.activity.exam.ExamAudioActivity;
import com.lanvifen.scansheet.activity.exam.ExamMainActivity;
import com.lanvifen.scansheet.activity.exam.ExamMainNewActivity;
import com.lanvifen.scansheet.activity.login.CodeVerifyActivity;
import com.lanvifen.scansheet.activity.pdfshow.PaperResourcesActivity;
import com.lanvifen.scansheet.activity.pdfshow.PdfLIstActivity;
import com.lanvifen.scansheet.activity.pdfshow.PdfShowActivity;
import com.lanvifen.scansheet.common.StoragePaths;
import com.lanvifen.scansheet.greendao.manager.DownAudioManager;
import com.lanvifen.scansheet.utils.Md5Utils;
import com.lanvifen.scansheet.view.dialog.CommonDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Listening audio, sample-paper resources, PDF papers, listening & speaking records (teacher). */
@RunWith(RobolectricTestRunner.class)
public class ResourceJobsTest {
    /**
     * The teacher's phone number, used to create the account, sign in and log in again.
     */
    private static final String PHONE = "13900001919";
    private AppDriver driver;
    /**
     * The teacher account as the backend returned it; home(true) replaces it with the answer of a
     * new login after an email is bound.
     */
    private JSONObject teacher;

    @Before
    public void setUp() {
        driver = new AppDriver(false);
        teacher = AppDriver.teacher(PHONE, "王老师");
        // Unlocks issue QK101, whose audio, answer PDF and listening records these tests open.
        AppDriver.post(teacher, "paper/scancodeunlock", "code", "QK101");
        driver.setPrefs("sp_guide_exam_mul_fun=false");
        ConnectivityManager cm = driver.app.getSystemService(ConnectivityManager.class);
        // Connected Wi-Fi is the default; the mobile-data test swaps in TYPE_MOBILE so the player
        // asks before downloading.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Every media source reports 600 000 ms of length and no preparation delay, so any
        // downloaded file can start playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void scannedIssueAudioIsDownloadedPlayedAndListed() throws Exception {
        ExamMainNewActivity home = home(false);
        ((RadioButton) home.findViewById(R.id.rb_my)).setChecked(true);
        // Checking rb_my switches the home to the tab holding the download-audio entry.
        AppDriver.tap(home.findViewById(R.id.fi_center_download_audio));
        DownloadActivity downloads = driver.next(DownloadActivity.class);
        AppDriver.tap(downloads.findViewById(R.id.tv_scan_audio));
        QRScanActivity scan = driver.next(QRScanActivity.class);
        // The code QK101 on the expected scan host; the rejection test shows the same code on
        // another host is refused.
        scan.barcodeResult(qr("https://api.scan.example/qr?code=QK101"));
        ExamAudioActivity audio = driver.next(ExamAudioActivity.class);
        // The wait passes only once 101_normal.mp3 exists and the play box is checked.
        assertTrue(driver.waitFor(() -> new File(StoragePaths.audioDir + "101_normal.mp3").exists() && playing(audio)));
        AppDriver.tap(audio.findViewById(R.id.tv_audio_speed));
        ListView speeds = (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof ListView);
        // Dialog rows have no size before layout, so the wait requires row 1 to be shown with a
        // height before its text is read.
        assertTrue(driver.waitFor(() -> speeds.getChildCount() > 1 && speeds.getChildAt(1).isShown() && speeds.getChildAt(1).getHeight() > 0));
        assertEquals("较慢", ((TextView) speeds.getChildAt(1).findViewById(R.id.tv_name)).getText().toString());
        shadowOf(speeds).performItemClick(1); // a ListView row takes the tap through its list: the row has no click listener
        // Choosing the slower speed fetches a second file, 101_slow.mp3, and playback resumes with
        // it.
        assertTrue(driver.waitFor(() -> new File(StoragePaths.audioDir + "101_slow.mp3").exists() && playing(audio)));
        assertEquals("较慢", ((TextView) audio.findViewById(R.id.tv_audio_speed)).getText().toString());
        AppDriver.tap(audio.findViewById(R.id.radio_text)); // 原文: pick the second item, its text shows centred on the pager
        ListView items = (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof ListView);
        assertTrue(driver.waitFor(() -> items.getChildCount() > 1 && items.getChildAt(1).isShown() && items.getChildAt(1).getHeight() > 0));
        assertEquals("Section B", ((TextView) items.getChildAt(1).findViewById(R.id.tv_name)).getText().toString());
        shadowOf(items).performItemClick(1);
        ViewPager pager = audio.findViewById(R.id.fancy_cover_flow);
        // The pager must have moved to index 1 and been laid out before its page is looked up.
        assertTrue(driver.waitFor(() -> pager.getCurrentItem() == 1 && pager.isShown() && pager.getWidth() > 0));
        // Each pager page is tagged with its position, so tag 1 is the chosen second item.
        TextView text = pager.findViewWithTag(1).findViewById(R.id.tv_content);
        assertEquals("My name is Li Lei. I get up at six every morning and go to school by bike.", text.getText().toString());
        assertTrue(text.isShown() && text.getWidth() > 0);
        // The finished download is also recorded under paper id 101, which the later delete
        // removes.
        assertTrue(driver.waitFor(() -> DownAudioManager.getInstance().findByPaperId(101L) != null));
        audio.finish();
        scan.finish();
        File other = new File(StoragePaths.audioDir + "1101_normal.mp3"); // paper 1101's audio, downloaded before
        assertTrue(other.createNewFile());
        // Resumes the downloads screen directly so it reads what is stored now before its row is
        // tapped.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(downloads);
        tap(downloads, "第1期 听力");
        ExamAudioActivity again = driver.next(ExamAudioActivity.class);
        assertTrue(driver.waitFor(() -> playing(again)));
        again.finish();
        // the row's delete control is its swipe menu, past the screen's edge until the row is swiped
        View row = find(downloads.getWindow().getDecorView(), v -> v instanceof com.lanvifen.scansheet.view.SlidingButtonView);
        View delete = row.findViewById(R.id.tv_down_audio_delete);
        // Before any swipe the delete control is laid out but starts at or beyond the row's right
        // edge, out of view.
        assertTrue(delete.getWidth() > 0 && delete.getLeft() >= row.getWidth());
        AppDriver.tap(AppDriver.swipeOpen(row).findViewById(R.id.tv_down_audio_delete));
        // Only paper 101's file goes: 1101_normal.mp3 also ends with 101_normal.mp3, yet it must
        // survive the delete.
        assertFalse(new File(StoragePaths.audioDir + "101_normal.mp3").exists());
        assertTrue(other.exists());
        assertNull(DownAudioManager.getInstance().findByPaperId(101L));
        // With the only row gone, the no-audio view shows.
        assertEquals(View.VISIBLE, downloads.findViewById(R.id.tv_no_audio).getVisibility());
    }

    @Test
    public void sampleResourcesOpenTheListeningAndTheAnswerPdf() throws Exception {
        // true binds an email first; the mobile-data test shows that without one the same icon
        // opens code verification instead.
        ExamMainNewActivity home = home(true);
        // The resource icon only exists once the home has loaded, so it is awaited before the tap.
        assertTrue(driver.waitFor(() -> home.findViewById(R.id.iv_sample_resource) != null));
        AppDriver.tap(home.findViewById(R.id.iv_sample_resource));
        PaperResourcesActivity resources = driver.next(PaperResourcesActivity.class);
        tap(resources, "第1期 听力");
        ExamAudioActivity audio = driver.next(ExamAudioActivity.class);
        assertTrue(driver.waitFor(() -> new File(StoragePaths.audioDir + "101_normal.mp3").exists() && playing(audio)));
        tap(resources, "第1期答案");
        assertPdfShown(driver.next(PdfShowActivity.class), "Answers of paper 101", 1);
    }

    @Test
    public void samplePapersAndEditPlansOpenAsPdf() throws Exception {
        ExamMainNewActivity home = home(false);
        ((RadioButton) home.findViewById(R.id.rb_my)).setChecked(true);
        AppDriver.tap(home.findViewById(R.id.fi_center_sample_news));
        PdfLIstActivity papers = driver.next(PdfLIstActivity.class);
        // Each filter row opens a chooser whose option is then tapped by its text: paper, then
        // grade, then edition.
        AppDriver.tap(papers.findViewById(R.id.rl_newspager));
        tap(papers, "双语学习报");
        AppDriver.tap(papers.findViewById(R.id.rl_grade));
        tap(papers, "七年级");
        AppDriver.tap(papers.findViewById(R.id.rl_edition));
        tap(papers, "人教版");
        tap(papers, "七年级人教版第2期样报");
        assertPdfShown(driver.next(PdfShowActivity.class), "Sample paper 2", 4); // saved by PDFBox: its pages in an object stream
        // The edit-plan tab has filters of its own, period and book, before its plan is picked.
        tap(papers, "编辑计划");
        AppDriver.tap(papers.findViewById(R.id.rl_period));
        tap(papers, "初中");
        AppDriver.tap(papers.findViewById(R.id.rl_book));
        tap(papers, "八年级上册");
        tap(papers, "八年级上册编辑计划");
        assertPdfShown(driver.next(PdfShowActivity.class), "Edit plan 2", 1);
        papers.finish();
        AppDriver.tap(home.findViewById(R.id.fi_center_sample_news));
        tap(driver.next(PdfLIstActivity.class), "七年级人教版第2期样报"); // reopened: the saved filters' list shows
        assertPdfShown(driver.next(PdfShowActivity.class), "Sample paper 2", 4);
    }

    @Test
    public void listeningAndSpeakingRecordsShowNewPracticeAndOpenTheRecordPage() throws Exception {
        JSONObject student = AppDriver.student(teacher, "13900002424", "李雷");
        String page = ((JSONObject) AppDriver.post(student, "ls/scan", "code", "QK101")).getString("url");
        // The exam id is everything after examId= in the returned page URL; the 7 skipped
        // characters are examId= itself.
        AppDriver.post(student, "ls/submit", "examId", page.substring(page.indexOf("examId=") + 7), "score", "86");
        ExamMainNewActivity home = home(false);
        // The red point may not exist until the home has loaded, so it is checked for null before
        // its visibility.
        assertTrue(driver.waitFor(() -> home.findViewById(R.id.item_red_point) != null
                && home.findViewById(R.id.item_red_point).getVisibility() == View.VISIBLE));
        AppDriver.tap(home.findViewById(R.id.iv_heard_training));
        BaseH5Activity records = driver.next(BaseH5Activity.class);
        WebView web = (WebView) ((EkwX5WebView) records.findViewById(R.id.common_wv)).getView();
        String url = shadowOf(web).getLastLoadedUrl();
        // The records page is the backend's student list for code QK101, rendered as the
        // student-answer page.
        assertTrue(url, url.startsWith(BackendServer.origin() + "/he/teacher/ls/stuintellilist?code=QK101&")
                && url.contains("renderpage=ResView-index-student_answer"));
        assertEquals(View.GONE, home.findViewById(R.id.item_red_point).getVisibility());
    }

    @Test
    public void scanRejectsForeignCodesAndIssuesWithoutAudio() {
        ExamMainNewActivity home = home(false);
        ((RadioButton) home.findViewById(R.id.rb_my)).setChecked(true);
        AppDriver.tap(home.findViewById(R.id.fi_center_download_audio));
        DownloadActivity downloads = driver.next(DownloadActivity.class);
        AppDriver.tap(downloads.findViewById(R.id.tv_scan_audio));
        QRScanActivity scan = driver.next(QRScanActivity.class);
        // Same code, other host: the screen refuses it with the mismatch toast.
        scan.barcodeResult(qr("https://other.example/qr?code=QK101"));
        assertEquals(scan.getString(R.string.scan_qr_mismatch), ShadowToast.getTextOfLatestToast());
        scan.finish();
        AppDriver.tap(downloads.findViewById(R.id.tv_scan_audio));
        QRScanActivity again = driver.next(QRScanActivity.class);
        // A well-formed code for an issue that has no audio.
        again.barcodeResult(qr("https://api.scan.example/qr?code=QK103"));
        assertTrue(driver.waitFor(() -> again.getString(R.string.audio_no_resource).equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(driver.app).getNextStartedActivity());
        assertFalse(again.isFinishing());
    }

    @Test
    public void homeResourcesNeedABoundEmailAndConsentToDownloadOnMobileData() {
        ConnectivityManager cm = driver.app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        ExamMainNewActivity home = home(false);
        assertTrue(driver.waitFor(() -> home.findViewById(R.id.iv_sample_resource) != null));
        AppDriver.tap(home.findViewById(R.id.iv_sample_resource));
        // Without a bound email the sample-resource icon opens code verification, with target
        // extra 5, not the resources.
        assertEquals(5, driver.next(CodeVerifyActivity.class).getIntent().getIntExtra("target", 0));
        AppDriver.tap(home.findViewById(R.id.iv_sample_audio));
        ExamAudioActivity audio = driver.next(ExamAudioActivity.class);
        File normal = new File(StoragePaths.audioDir + "101_normal.mp3");
        assertTrue(driver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog && ShadowDialog.getLatestDialog().isShowing()));
        // The confirm dialog is up and nothing has been downloaded before it is accepted.
        assertFalse(normal.exists());
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), audio.getString(R.string.audio_down_confirm));
        assertTrue(driver.waitFor(() -> normal.exists() && playing(audio)));
    }

    @Test
    public void leavingTheAudioWhileItDownloadsLeavesNothingToPlay() throws Exception {
        driver.signedIn(teacher, PHONE);
        // A local server on a free loopback port (port 0 picks one, backlog 1) answers the audio
        // URL.
        try (ServerSocket audioHost = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // asked opens when the app has connected; left opens once the screen is gone, and only
            // then is the response written.
            CountDownLatch asked = new CountDownLatch(1);
            CountDownLatch left = new CountDownLatch(1);
            Thread answer = new Thread(() -> { // the audio comes only after the user has left the screen
                try (Socket call = audioHost.accept()) {
                    asked.countDown();
                    left.await();
                    call.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 4\r\n\r\nID3\0".getBytes(StandardCharsets.US_ASCII));
                } catch (Exception e) {
                    // Also released on failure, so the wait on asked can end.
                    asked.countDown();
                }
            });
            // A daemon thread cannot keep the test JVM alive if accept never returns.
            answer.setDaemon(true);
            answer.start();
            // The player screen reads this JSON from its intent: paper 7, its title and a
            // normal-speed URL on the local server.
            String audioData = new JSONObject().put("paperId", 7).put("title", "第7期 听力")
                    .put("normalUrl", "http://127.0.0.1:" + audioHost.getLocalPort() + "/7.mp3").toString();
            ActivityController<ExamAudioActivity> screen =
                    Robolectric.buildActivity(ExamAudioActivity.class, new Intent().putExtra("audioData", audioData)).setup();
            assertTrue(driver.waitFor(() -> asked.getCount() == 0));
            // Back in the top bar and then the rest of the lifecycle remove the screen while its
            // download still waits for data.
            AppDriver.tap(screen.get().findViewById(R.id.image_topbar_left));
            screen.pause().stop().destroy();
            List<MediaPlayer> players = new ArrayList<>();
            // The listener is set only now, so players created before leaving are not counted.
            ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
            left.countDown();
            answer.join();
            // Up to 20 rounds of 100 ms, two seconds in all, each running the main looper, give a
            // late post from the download time to create a player.
            for (int i = 0; i < 20 && players.isEmpty(); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(players.isEmpty()); // no player plays after the screen is gone
            assertFalse(new File(StoragePaths.audioDir + "7_normal.mp3").exists());
        } finally {
            // The listener is static, so it is cleared for later tests.
            ShadowMediaPlayer.setCreateListener(null);
        }
    }

    /** Signs the teacher in (after binding an e-mail on the backend if asked) and launches the app to the home. */
    private ExamMainNewActivity home(boolean email) {
        if (email) {
            // The backend sends a code to the address; lastCode reads it back to bind the email,
            // and a new login returns the updated account.
            AppDriver.post(teacher, "resource/sendemail", "type", "1", "email", "wang@school.example");
            AppDriver.post(teacher, "account/doupdateemail", "email", "wang@school.example", "emailcode",
                    BackendServer.lastCode("wang@school.example"));
            teacher = (JSONObject) AppDriver.post(null, "account/login", "username", PHONE, "password", Md5Utils.md5("123456"));
        }
        driver.signedIn(teacher, PHONE);
        driver.launch();
        // Launch passes through ExamMainActivity before the new home, and both are awaited in that
        // order.
        driver.next(ExamMainActivity.class);
        return driver.next(ExamMainNewActivity.class);
    }

    /** The downloaded PDF holds the text, and the indicator shows its first page of all its pages. */
    private void assertPdfShown(PdfShowActivity pdf, String text, int pages) throws Exception {
        // The viewer keeps the downloaded PDF in its cache folder under this fixed name, which the
        // test reads back.
        File file = new File(pdf.getCacheDir(), "5e8ff9bf55ba3508199d22e984129be6");
        TextView pageNumber = pdf.findViewById(R.id.tv_pdf_page_number);
        // Loading has ended once the progress dialog is hidden and the page indicator is visible.
        assertTrue(driver.waitFor(() -> !pdf.getProgressDialog().isShowing() && pageNumber.getVisibility() == View.VISIBLE));
        try (PDDocument document = Loader.loadPDF(file)) {
            assertTrue(new PDFTextStripper().getText(document).contains(text));
        }
        // The indicator reads current/total, e.g. 1/4 for the four-page sample paper.
        assertEquals("1/" + pages, pageNumber.getText().toString());
        pdf.finish();
    }

    /**
     * A scanner result carrying only the text and the QR format; raw bytes, result points and
     * source data are null.
     */
    private static BarcodeResult qr(String text) {
        return new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null);
    }

    private static boolean playing(ExamAudioActivity audio) {
        return ((CheckBox) audio.findViewById(R.id.check_play)).isChecked();
    }

    /** Taps the view showing the text (the nearest clickable one holding it), once the screen shows it and is not loading. */
    private void tap(Activity screen, String text) {
        assertTrue(text + ": still loading", driver.waitFor(() -> !loading(screen)));
        tap(screen.getWindow().getDecorView(), text);
    }

    /** A progress dialog of the screen shows (it covers the screen: a finger waits until it goes). */
    private static boolean loading(Activity screen) {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            android.content.Context context = dialog.getContext();
            // A dialog's context may wrap the screen, so base contexts are unwrapped until the
            // screen or a non-wrapper is reached.
            while (context != screen && context instanceof android.content.ContextWrapper) {
                context = ((android.content.ContextWrapper) context).getBaseContext();
            }
            // Only a showing ProgressDialog of this screen counts; other dialogs, or another
            // screen's progress, do not hold the tap.
            if (context == screen && dialog.isShowing() && dialog instanceof com.lanvifen.scansheet.view.dialog.ProgressDialog) {
                return true;
            }
        }
        return false;
    }

    private void tap(View root, String text) {
        // Matches the whole text exactly, on any TextView, buttons included since Button extends
        // TextView.
        Predicate<View> showing = v -> v instanceof TextView && text.equals(((TextView) v).getText().toString());
        assertTrue("no view shows " + text, driver.waitFor(() -> find(root, showing) != null));
        View v = find(root, showing);
        // The text usually sits in a child of a clickable row, so parents are climbed until one is
        // clickable; if none is, the topmost view is tapped.
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        AppDriver.tap(v);
    }

    /**
     * Depth-first: the root is tested before its children, children in index order, and the first
     * match is returned, or null.
     */
    private static View find(View root, Predicate<View> wanted) {
        if (wanted.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = find(((ViewGroup) root).getChildAt(i), wanted);
            if (v != null) {
                return v;
            }
        }
        return null;
    }
}
