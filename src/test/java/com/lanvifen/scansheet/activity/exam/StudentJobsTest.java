/*
 * Runs the student's jobs end to end against the backend. In setUp the teacher unlocks issue QK101
 * and creates the student, who is then signed in. Exam list tests create an exam through the
 * teacher's posts, then open its score sheet or tap it after the teacher has deleted it. Practice
 * tests go from the 智能听说 tab through the camera and a QR scan to an H5 page, and have that page
 * open the practice screen through openView. A synthetic microphone is then fed in through
 * ShadowAudioRecord. Results are read from the javascript: URLs the app loads into the practice
 * WebView.
 */
package com.lanvifen.scansheet.activity.exam;

import static com.lanvifen.scansheet.AppDriver.fromPage;
import static com.lanvifen.scansheet.AppDriver.pageLoaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.lanvifen.backend.BackendServer;
import com.lanvifen.scansheet.AppDriver;
import com.lanvifen.scansheet.MyApplication;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.QRScanActivity;
import com.lanvifen.scansheet.activity.base.BaseH5Activity;
import com.lanvifen.scansheet.activity.questiontype.QuestionTypeH5Activity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Student exam list and score sheet, listening & speaking practice with oral evaluation. */
@RunWith(RobolectricTestRunner.class)
public class StudentJobsTest {
    private AppDriver driver;
    private JSONObject teacher, student;
    /**
     * Set by practice() and read afterwards to pull the examId out of the practice page's query.
     */
    private String practicePage;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(false);
        // Gives every media source a 200 ms length with no preparation delay, so the scanner's
        // sound can be prepared under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0)); // the scanner's beep
        teacher = AppDriver.teacher("13900000001", "李老师");
        // The unlock is posted before the student is created, so the student's class already has
        // QK101 available.
        AppDriver.post(teacher, "paper/scancodeunlock", "code", "QK101");
        student = AppDriver.student(teacher, "13900000002", "韩梅梅");
        driver.signedIn(student, "13900000002");
    }

    @After
    public void tearDown() {
        driver.stop();
        // The audio source is held statically by ShadowAudioRecord, so it is cleared here to keep
        // one test's microphone out of the next.
        ShadowAudioRecord.clearSource();
    }

    private ExamMainActivity start() {
        driver.launch();
        ExamMainActivity home = driver.next(ExamMainActivity.class);
        // the tab titles are white on a transparent bar: the student's header picture lies behind that bar
        assertEquals(home.findViewById(R.id.rl_main_layout), home.findViewById(R.id.rl_title_bar).getParent());
        return home;
    }

    /** The teacher's exam for the student's class; returns its testId. */
    private String exam() throws Exception {
        // Takes the first class in the teacher's list, which is the student's class, and sends its
        // id as a one-element JSON array.
        JSONObject classes = (JSONObject) AppDriver.post(teacher, "crm/getClassList");
        String classId = classes.getJSONArray("classList").getJSONObject(0).getString("id");
        return ((JSONObject) AppDriver.post(teacher, "wr/createtest", "code", "QK101", "classId", "[" + classId + "]")).getString("testId");
    }

    @Test
    public void studentOpensTheScoreSheetOfAnExam() throws Exception {
        String testId = exam();
        ExamMainActivity main = start();
        // The list is filled asynchronously; waitFor's boolean result turns a timeout into a
        // failed assertion.
        assertTrue(driver.waitFor(() -> main.findViewById(R.id.rl_exam_item_click) != null));
        assertTrue(AppDriver.texts(main).contains("第1期测试"));
        AppDriver.tap(main.findViewById(R.id.rl_exam_item_click));
        ScoreStudentH5Activity sheet = driver.next(ScoreStudentH5Activity.class);
        String url = pageLoaded(sheet);
        assertTrue(url, url.startsWith(BackendServer.origin() + "/he/student/wr/getpertestinfo?"));
        // paperId 101 is what the backend pairs with the issue code QK101.
        assertTrue(url, url.contains("testId=" + testId + "&paperId=101&uid=" + student.getString("uid")));
        assertTrue(AppDriver.texts(sheet).contains("第1期测试"));
    }

    @Test
    public void anExamTheTeacherDeletedStaysInTheList() throws Exception {
        String testId = exam();
        ExamMainActivity main = start();
        assertTrue(driver.waitFor(() -> main.findViewById(R.id.rl_exam_item_click) != null));
        // The exam is deleted only after the list shows it, so the tap hits an item that is out of
        // date and must be refused with a toast, not opened.
        AppDriver.post(teacher, "wr/deltest", "testId", testId);
        AppDriver.tap(main.findViewById(R.id.rl_exam_item_click));
        assertTrue(driver.waitFor(() -> "该考试已被老师删除".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(driver.app).getNextStartedActivity());
    }

    /** ExamMainActivity, tab 智能听说, camera → the practice page of the scanned issue (as the page's practice screen). */
    private QuestionTypeH5Activity practice(ExamMainActivity main, String code) throws Exception {
        AppDriver.tap(AppDriver.withText(main.getWindow().getDecorView(), "智能听说"));
        View camera = main.findViewById(R.id.iv_camera_icon);
        assertTrue(driver.waitFor(camera::isShown));
        AppDriver.tap(camera);
        QRScanActivity scan = driver.next(QRScanActivity.class);
        // A code from the scan host is accepted here; the same code from another host is refused
        // in the failing-microphone test.
        scan.barcodeResult(new BarcodeResult(new Result("https://api.scan.example/q?code=" + code, null, null, BarcodeFormat.QR_CODE), null));
        String page = pageLoaded(driver.next(BaseH5Activity.class));
        // The page's own URL, cut at its first '&', is sent back through openView with
        // className_android naming the practice activity, which is how the page opens its practice
        // screen.
        fromPage(driver.screens.get(driver.screens.size() - 1), "openView", "{\"url\":\"" + page.substring(0, page.indexOf('&'))
                + "\",\"intentData\":{\"className_android\":\"" + QuestionTypeH5Activity.class.getName() + "\"}}");
        QuestionTypeH5Activity question = driver.next(QuestionTypeH5Activity.class);
        practicePage = pageLoaded(question);
        // startRecord asks for engine_type 0, so the test waits until the recorder wrapper has
        // built engine 0.
        assertTrue(driver.waitFor(() -> MyApplication.getInstance().getRecorderWrapper().getEngineInstance(0) != null));
        return question;
    }

    /**
     * The app answers the page by loading javascript: URLs, so the last loaded URL is the latest
     * callback.
     */
    private String lastToPage(QuestionTypeH5Activity question) {
        return shadowOf(AppDriver.webView(question)).getLastLoadedUrl();
    }

    @Test
    public void studentPractisesSpeakingAndTheScoreComesBack() throws Exception {
        ExamMainActivity main = start();
        QuestionTypeH5Activity question = practice(main, "QK101");
        Mic mic = new Mic(speech());
        ShadowAudioRecord.setSource(mic);
        fromPage(question, "startRecord", "{\"id\":\"q1\",\"text\":\"Nice to meet you.\",\"engine_type\":0,\"answer_time\":6}");
        // The wait ends once the app has read the whole clip, about 3 s of audio delivered at ten
        // times real speed.
        assertTrue(driver.waitFor(() -> mic.pos >= mic.clip.length));
        assertEquals("javascript:bridgeClass.toJsEvent('startRecordCb',{id:q1 ,answer_time: 6});", lastToPage(question));
        fromPage(question, "endRecord", "{}");
        String head = "javascript:bridgeClass.toJsEvent('endRecordCb', ";
        assertTrue(driver.waitFor(() -> lastToPage(question).startsWith(head)));
        String answer = lastToPage(question);
        // Strips the fixed prefix and the closing two characters, ");", leaving the JSON payload,
        // whose data object holds the evaluation.
        JSONObject data = new JSONObject(answer.substring(head.length(), answer.length() - 2)).getJSONObject("data");
        assertEquals("q1", data.getString("model_id"));
        assertTrue(answer, data.getInt("score") > 60);

        // Keeps only the digits after examId=; if the page URL has no examId, replaceAll returns
        // the URL unchanged.
        String examId = practicePage.replaceAll(".*examId=(\\d+).*", "$1");
        AppDriver.post(student, "ls/submit", "examId", examId, "score", data.getString("score"));
        // The score is submitted first, so the list the home reloads after uploadRecordingSuccess
        // already contains it.
        fromPage(question, "uploadRecordingSuccess", "{}");
        assertTrue(driver.waitFor(() -> AppDriver.texts(main).contains(data.getString("score"))));
        assertTrue(AppDriver.texts(main).contains("第1期 听说练习"));
    }

    @Test
    public void aFailingMicrophoneIsReportedToThePageAndAForeignCodeIsRefused() throws Exception {
        ExamMainActivity main = start();
        QuestionTypeH5Activity question = practice(main, "QK101");
        // Every read fails with ERROR_INVALID_OPERATION, so recording fails at once and the page
        // must get recordErrorCb.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        fromPage(question, "startRecord", "{\"id\":\"q2\",\"text\":\"Good morning.\",\"engine_type\":0,\"answer_time\":5}");
        assertTrue(driver.waitFor(() -> lastToPage(question).contains("recordErrorCb")));
        // Removes everything before the first '{' and a trailing ");" so that only the JSON
        // argument is parsed.
        JSONObject error = new JSONObject(lastToPage(question).replaceAll("^[^{]*|\\);$", ""));
        assertEquals("q2", error.getString("id"));
        assertTrue(error.getString("param"), error.getString("param").startsWith("录音失败"));

        // Closing the practice screen brings the home back; the camera must be shown again before
        // it can be tapped.
        question.finish();
        assertTrue(driver.waitFor(() -> main.findViewById(R.id.iv_camera_icon).isShown()));
        AppDriver.tap(main.findViewById(R.id.iv_camera_icon));
        QRScanActivity scan = driver.next(QRScanActivity.class);
        // The issue code is valid but the host is not the scan host, so the scanner shows the
        // mismatch text and starts nothing.
        scan.barcodeResult(new BarcodeResult(new Result("https://example.org/?code=QK101", null, null, BarcodeFormat.QR_CODE), null));
        assertEquals(main.getString(R.string.scan_qr_mismatch), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(driver.app).getNextStartedActivity());
    }

    /** The microphone: the clip (100 ms of sound every 10 ms of real time), then quiet. */
    static class Mic implements ShadowAudioRecord.AudioRecordSource {
        /**
         * PCM that is played first, in 16-bit little-endian samples.
         */
        final byte[] clip;
        /**
         * Written on the app's recording thread and polled by the test thread, so it is volatile.
         */
        volatile int pos;

        Mic(byte[] clip) {
            this.clip = clip;
        }

        @Override
        public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
            try {
                // At the 16 kHz of speech(), 320 bytes are 10 ms of audio and one millisecond is
                // slept for each; e.g. len 3200 (100 ms of sound) sleeps 10 ms. The minimum of 1
                // ms keeps small reads paced.
                Thread.sleep(Math.max(1, len / 320));
            } catch (InterruptedException e) {
                // An interrupted read reports zero bytes, and pos does not move.
                return 0;
            }
            // Fills whole 16-bit samples only; with an odd len the last byte is left as it was,
            // though len is still returned.
            for (int i = 0; i + 1 < len; i += 2, pos += 2) {
                // Reads the clip little-endian, with the low byte unsigned and the high byte
                // signed. Past the clip it yields a faint ripple of -3..3 repeating every 7
                // samples, e.g. pos 0 gives -3 and pos 12 gives 3.
                int s = pos + 1 < clip.length ? (clip[pos] & 0xFF) | (clip[pos + 1] << 8) : (pos / 2 % 7) - 3;
                buf[off + i] = (byte) s;
                buf[off + i + 1] = (byte) (s >> 8);
            }
            return len;
        }
    }

    /** "Nice to meet you": 5 syllables of a 150-250 Hz voice with a syllable envelope, between quiet stretches. */
    static byte[] speech() {
        // Three seconds of 16 kHz 16-bit mono, 96000 bytes, zero (quiet) unless written.
        byte[] pcm = new byte[16000 * 2 * 3];
        // Sound starts after 0.4 s, 6400 samples, of quiet.
        int n = (int) (0.4 * 16000);
        double phase = 0;
        // Word sizes in syllables: 2+1+1+1 = 5, so the sound ends at 6400 + 5·(3520+960) + 4·1600
        // = 35200 samples, 2.2 s, inside the buffer.
        for (int word : new int[]{2, 1, 1, 1}) {
            // Each syllable is followed by a 60 ms gap (960 samples), added by this loop's step.
            for (int k = 0; k < word; k++, n += 16000 * 6 / 100) {
                int len = (int) (0.22 * 16000);
                for (int i = 0; i < len; i++, n++) {
                    // A half-sine envelope rises and falls over each 3520-sample syllable; the
                    // pitch swings 200 ± 50 Hz.
                    double env = Math.sin(Math.PI * i / len), f0 = 200 + 50 * Math.sin(Math.PI * (i + n) / 16000.0);
                    // Phase carries over between samples and syllables, so the pitch changes
                    // without jumps.
                    phase += 2 * Math.PI * f0 / 16000;
                    // The three harmonics peak at 1+0.5+0.25 = 1.75 at most, so dividing by 1.75
                    // keeps |v| ≤ 8000, well within 16 bits.
                    int v = (int) (8000 * env * (Math.sin(phase) + 0.5 * Math.sin(2 * phase) + 0.25 * Math.sin(3 * phase)) / 1.75);
                    pcm[2 * n] = (byte) v;
                    pcm[2 * n + 1] = (byte) (v >> 8);
                }
            }
            // 100 ms (1600 samples) of extra quiet after each word.
            n += 16000 / 10;
        }
        return pcm;
    }
}
