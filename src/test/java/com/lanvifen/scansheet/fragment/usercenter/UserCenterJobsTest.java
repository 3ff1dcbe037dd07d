/*
 * Drives the user-center jobs of the app end to end under Robolectric. Each test signs an account
 * in through AppDriver, launches the app and walks from screen to screen with driver.next in the
 * order the activities start. It then checks the screens and also the server's state, by posting
 * to the backend as the same account. Calls that a loaded web page would make into the app are
 * delivered with fromPage, with the bridge method's name and its JSON. A new AppDriver is built
 * before each test and stopped after it.
 */
package com.lanvifen.scansheet.fragment.usercenter;

import static com.lanvifen.scansheet.AppDriver.fromPage;
import static com.lanvifen.scansheet.AppDriver.pageLoaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lanvifen.backend.BackendServer;
import com.lanvifen.scansheet.AppDriver;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.CommonWebH5Activity;
import com.lanvifen.scansheet.activity.exam.AddClassH5Activity;
import com.lanvifen.scansheet.activity.exam.ExamMainActivity;
import com.lanvifen.scansheet.activity.exam.ExamMainNewActivity;
import com.lanvifen.scansheet.activity.login.LoginSelectActivity;
import com.lanvifen.scansheet.activity.usercenter.AddStudentActivity;
import com.lanvifen.scansheet.activity.usercenter.ClassManageH5Activity;
import com.lanvifen.scansheet.activity.usercenter.LogoutActivity;
import com.lanvifen.scansheet.activity.usercenter.SettingActivity;
import com.lanvifen.scansheet.activity.usercenter.SettingNameActivity;
import com.lanvifen.scansheet.activity.usercenter.StudentInfoActivity;
import com.lanvifen.scansheet.activity.usercenter.UserInformationActivity;
import com.lanvifen.scansheet.common.StoragePaths;
import com.lanvifen.scansheet.utils.Md5Utils;
import com.lanvifen.scansheet.utils.SpUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Class management, profile, settings, cache and logout, invitation codes: the jobs of the user center. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterJobsTest {
    /**
     * Every test reaches the app and the backend through this driver; it is replaced in setUp
     * before each test.
     */
    private AppDriver driver;

    @Before
    public void setUp() {
        driver = new AppDriver(false);
    }

    @After
    public void tearDown() {
        // JUnit runs @After even when the test throws, so the driver is stopped after failed tests
        // too.
        driver.stop();
    }

    /** Signed in with the account, the app started: the teacher's main screen on the tab 我的 (UserCenterFragment). */
    private ExamMainNewActivity userCenter(JSONObject account, String phone) {
        // The account is registered with the driver before launch, so the app starts already
        // signed in.
        driver.signedIn(account, phone);
        driver.launch();
        // A teacher passes through ExamMainActivity before ExamMainNewActivity, and the two next
        // calls follow that order.
        driver.next(ExamMainActivity.class);
        ExamMainNewActivity main = driver.next(ExamMainNewActivity.class);
        // rb_my is the tab that shows the user center; the fi_center_* items the tests tap live on
        // it.
        AppDriver.tap(main.findViewById(R.id.rb_my));
        return main;
    }

    /** Taps the button of the showing dialog that reads text. */
    private static void tap(Dialog dialog, String text) {
        // The search starts at the decor view, so buttons outside the content frame are found as
        // well; the assertion message names the text that was missing.
        View button = find(dialog.getWindow().getDecorView(), text);
        assertTrue(text, button != null);
        AppDriver.tap(button);
    }

    /**
     * Depth-first in child order, this returns the first TextView whose whole text equals text, or
     * null. EditTexts are skipped so a typed value equal to a label is never taken for the button.
     * Buttons extend TextView, so they match too.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && !(view instanceof EditText) && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // With the instanceof test in the loop condition, a leaf view runs the loop zero times and
        // is never cast to ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static EditText input(Dialog dialog) {
        // This assumes the content frame holds one root layout whose direct children include the
        // input. An EditText nested deeper is not found and gives the AssertionError below, and a
        // root that is not a ViewGroup gives a ClassCastException.
        ViewGroup panel = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < panel.getChildCount(); i++) {
            if (panel.getChildAt(i) instanceof EditText) {
                return (EditText) panel.getChildAt(i);
            }
        }
        throw new AssertionError("no input in the dialog");
    }

    @Test
    public void teacherAddsAClassAndItsStudents() throws Exception {
        JSONObject teacher = AppDriver.teacher("13900000001", "李老师");
        ExamMainNewActivity main = userCenter(teacher, "13900000001");
        assertEquals(View.GONE, main.findViewById(R.id.fi_center_invite).getVisibility()); // station masters only
        AppDriver.tap(main.findViewById(R.id.fi_center_class_manage));
        ClassManageH5Activity classes = driver.next(ClassManageH5Activity.class);
        // Only the part before the query is compared, so the parameters the app appends don't
        // matter.
        assertTrue(pageLoaded(classes).startsWith(BackendServer.origin() + "/he/teacher/crm/classlist?"));

        fromPage(classes, "showAddClass", "{}"); // the page shows its "+"
        // This top-right button is the "+" that the showAddClass call made visible.
        AppDriver.tap(classes.findViewById(R.id.image_top_right_first));
        AddClassH5Activity add = driver.next(AddClassH5Activity.class);
        assertTrue(pageLoaded(add).startsWith(BackendServer.origin() + "/he/teacher/crm/addclass?"));
        // Two grades are offered and the picker's submit is tapped without scrolling, so the first
        // entry, id 7 七年级, is the one sent back, as the expected URL shows.
        fromPage(add, "selectGrade", "{\"gradeList\":[{\"id\":7,\"name\":\"七年级\"},{\"id\":8,\"name\":\"八年级\"}]}");
        AppDriver.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnSubmit));
        // The grade returns to the page as a javascript: URL. The whole string is compared, so any
        // change in quoting, key order or handler name breaks this assertion.
        assertEquals("javascript:bridgeClass.toJsEvent('selectGradeHanlde',{gradeId:7,gradeName:\"七年级\"});",
                shadowOf(AppDriver.webView(add)).getLastLoadedUrl());
        // The page's own form submit does not run here, so the class is created by posting
        // crm/addclass as the teacher. Its classId is needed later for addStu.
        String classId = ((JSONObject) AppDriver.post(teacher, "crm/addclass", "gradeId", "7", "name", "七年级3班")).getString("classId");
        fromPage(add, "add_class_suc", "{}");
        // After add_class_suc, a gobackConfirm with canGoback true must finish the activity.
        fromPage(add, "gobackConfirm", "{\"canGoback\":true,\"popString\":\"\"}");
        assertTrue(add.isFinishing());
        // Resuming the class list by hand plays the return from the add page. Exactly one reload
        // of its web view is expected on that resume.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(classes);
        assertEquals(1, shadowOf(AppDriver.webView(classes)).getReloadInvocations());

        // The classId is the class created above, so the students are added to that class.
        fromPage(classes, "addStu", "{\"data\":{\"classId\":\"" + classId + "\"}}");
        AddStudentActivity students = driver.next(AddStudentActivity.class);
        assertFalse(students.findViewById(R.id.tv_save).isEnabled()); // nothing to save before a name is typed
        EditText names = students.findViewById(R.id.et_stu);
        names.setText("张三，李四，王五"); // past ten bytes a line breaks before the character that would pass them
        // The expected text breaks after five characters, so 张三，李四 fills the ten bytes and the
        // second ， would pass them.
        assertEquals("张三，李四\n，王五", names.getText().toString());
        names.setText("张三\n李四");
        // Names on separate lines count one each, so two lines show 2人.
        assertTrue(AppDriver.texts(students).contains("2人"));
        AppDriver.tap(students.findViewById(R.id.tv_save));
        // The toast comes only after the server answers, so it is polled with waitFor.
        assertTrue(driver.waitFor(() -> "添加成功~".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(students.isFinishing());
        // The class list is read back from the server to prove the students were stored and not
        // only shown.
        JSONObject added = ((JSONObject) AppDriver.post(teacher, "crm/getClassList")).getJSONArray("classList").getJSONObject(0);
        assertEquals("七年级3班", added.getString("name"));
        // The regex turns each student object into its quoted name, so
        // {"id":"100004","name":"张三",...} becomes "张三". It needs id before name in each object and
        // names of exactly two characters.
        assertEquals("[\"张三\",\"李四\"]", added.getJSONArray("studentList").toString().replaceAll("\\{\"id\":\"\\d+\",\"name\":(\"..\"),[^}]*}", "$1"));
    }

    @Test
    public void classAndStudentNamesChangeOnTheirPagesWithTwoToTenCharacters() throws Exception {
        JSONObject teacher = AppDriver.teacher("13900000001", "李老师");
        JSONObject student = AppDriver.student(teacher, "13900000002", "韩梅梅");
        // This is the teacher's first class; its id goes into both rename calls below.
        JSONObject clazz = ((JSONObject) AppDriver.post(teacher, "crm/getClassList")).getJSONArray("classList").getJSONObject(0);
        ExamMainNewActivity main = userCenter(teacher, "13900000001");
        AppDriver.tap(main.findViewById(R.id.fi_center_class_manage));
        ClassManageH5Activity classes = driver.next(ClassManageH5Activity.class);
        pageLoaded(classes);
        String base = BackendServer.origin() + "/he/teacher/";
        // changeStuName carries the endpoint url, the key/value data to send with the typed name,
        // and the callback names. The rename dialog that opens posts to that url.
        fromPage(classes, "changeStuName", "{\"url\":\"" + base + "crm/updateclassname\",\"data\":[{\"key\":\"classId\",\"val\":\""
                + clazz.getString("id") + "\"}],\"succb\":\"renameOk\",\"failcb\":\"renameFail\"}"); // the class page's rename
        Dialog renameClass = ShadowDialog.getLatestDialog();
        input(renameClass).setText("七年级一班");
        tap(renameClass, "确定");
        // The new class name is read from the server and polled until the rename has gone through.
        assertTrue(driver.waitFor(() -> "七年级一班".equals(((JSONObject) AppDriver.post(teacher, "crm/getClassList"))
                .getJSONArray("classList").getJSONObject(0).getString("name"))));
        // openView with className_android opens the student list of the class in a second
        // ClassManageH5Activity.
        fromPage(classes, "openView", "{\"url\":\"" + base + "crm/studentlist\",\"data\":{\"classId\":\"" + clazz.getString("id")
                + "\"},\"localTitleBar\":true,\"title\":\"七年级1班\",\"intentData\":{\"className_android\":\"" + ClassManageH5Activity.class.getName() + "\"}}");
        ClassManageH5Activity roster = driver.next(ClassManageH5Activity.class);
        pageLoaded(roster);
        fromPage(roster, "changeStuName", "{\"url\":\"" + base + "crm/updatestudentname\",\"data\":[{\"key\":\"studentId\",\"val\":\""
                + student.getString("userName") + "\"}],\"succb\":\"renameOk\",\"failcb\":\"renameFail\"}");
        Dialog rename = ShadowDialog.getLatestDialog();
        // One character is under the two-character minimum, so an error dialog opens over the
        // rename dialog.
        input(rename).setText("梅");
        tap(rename, "确定");
        Dialog invalid = ShadowDialog.getLatestDialog();
        assertTrue(find(invalid.getWindow().getDecorView(), "学生姓名不合法") != null);
        tap(invalid, "确定");
        // Closing the error must leave the rename dialog open for another try.
        assertTrue(rename.isShowing());
        input(rename).setText("韩梅");
        tap(rename, "确定");
        // A rename that succeeds reloads the roster's web view.
        assertTrue(driver.waitFor(() -> shadowOf(AppDriver.webView(roster)).getReloadInvocations() > 0));
        // The student's own account shows the new name, so the rename also reaches the linked
        // user.
        assertEquals("韩梅", ((JSONObject) AppDriver.post(student, "account/getuserinfo")).getString("real_name"));
    }

    @Test
    public void teacherRenamesThemselvesInTheProfile() throws Exception {
        JSONObject teacher = AppDriver.teacher("13900000001", "李老师");
        ExamMainNewActivity main = userCenter(teacher, "13900000001");
        AppDriver.tap(main.findViewById(R.id.iv_icon));
        UserInformationActivity info = driver.next(UserInformationActivity.class);
        // The region line comes from the server, so it is awaited before the other texts are
        // checked at once.
        assertTrue(driver.waitFor(() -> AppDriver.texts(info).contains("浙江省-杭州市-西湖区")));
        assertTrue(AppDriver.texts(info).containsAll(Arrays.asList("李老师", "文澜中学", "13900000001", "去添加")));

        AppDriver.tap(info.findViewById(R.id.rl_name));
        SettingNameActivity name = driver.next(SettingNameActivity.class);
        EditText edit = name.findViewById(R.id.et_name);
        edit.setText("李2");
        AppDriver.tap(name.findViewById(R.id.tv_topbar_right));
        // 李2 is refused with a toast and the screen stays open.
        assertEquals(name.getString(R.string.complete_invalid_name), ShadowToast.getTextOfLatestToast());
        assertFalse(name.isFinishing());
        edit.setText("李明华");
        AppDriver.tap(name.findViewById(R.id.tv_topbar_right));
        assertTrue(driver.waitFor(name::isFinishing));
        // Robolectric does not route activity results by itself, so the name screen's result is
        // handed to the profile with receiveResult. The main screen's update is then awaited.
        shadowOf(info).receiveResult(name.getIntent(), shadowOf(name).getResultCode(), shadowOf(name).getResultIntent());
        assertTrue(driver.waitFor(() -> AppDriver.texts(main).contains("李明华")));
        assertTrue(AppDriver.texts(info).contains("李明华"));
        assertEquals("李明华", ((JSONObject) AppDriver.post(teacher, "account/getuserinfo")).getString("real_name"));
    }

    @Test
    public void studentSeesClassAndTeacherInTheProfile() throws Exception {
        JSONObject student = AppDriver.student(AppDriver.teacher("13900000001", "李老师"), "13900000002", "韩梅梅");
        driver.signedIn(student, "13900000002");
        driver.launch();
        ExamMainActivity main = driver.next(ExamMainActivity.class);
        AppDriver.tap(main.findViewById(R.id.iv_user_info)); // opens the menu
        AppDriver.tap(main.findViewById(R.id.ll_edit_info_stu));
        StudentInfoActivity info = driver.next(StudentInfoActivity.class);
        // The teacher's name comes from the server, so it is awaited before the rest.
        assertTrue(driver.waitFor(() -> AppDriver.texts(info).contains("李老师")));
        assertTrue(AppDriver.texts(info).containsAll(Arrays.asList("韩梅梅", "13900000002", "文澜中学", "七年级1班")));
    }

    @Test
    public void settingsShowHelpClearTheCacheAndSignOut() throws Exception {
        JSONObject teacher = AppDriver.teacher("13900000001", "李老师");
        ExamMainNewActivity main = userCenter(teacher, "13900000001");
        AppDriver.tap(main.findViewById(R.id.fi_center_setting));
        SettingActivity settings = driver.next(SettingActivity.class);
        AppDriver.tap(settings.findViewById(R.id.fi_setting_help));
        assertTrue(pageLoaded(driver.next(CommonWebH5Activity.class)).startsWith(BackendServer.origin() + "/he/teacher/static/help?"));

        AppDriver.tap(settings.findViewById(R.id.fi_setting_clear));
        // With no cache files, clearing shows this toast straight away.
        assertEquals("没有可清除的缓存", ShadowToast.getTextOfLatestToast());
        File audio = new File(StoragePaths.audioDir, "audio_101_normal.mp3");
        // mkdirs returns false when the folder already exists, so this assertion also requires
        // that the audio folder was absent.
        assertTrue(audio.getParentFile().mkdirs());
        // The 4096 zero bytes are only there so the clear finds something to delete.
        Files.write(audio.toPath(), new byte[4096]);
        AppDriver.tap(settings.findViewById(R.id.fi_setting_clear));
        tap(ShadowDialog.getLatestDialog(), "确定");
        // Clearing runs after the confirm and reports by toast, so both the toast and the file's
        // absence are checked.
        assertTrue(driver.waitFor(() -> "缓存已清除".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(audio.exists());

        AppDriver.tap(settings.findViewById(R.id.tv_login_out));
        tap(ShadowDialog.getLatestDialog(), "确定");
        driver.next(LoginSelectActivity.class);
        try {
            // After sign-out the teacher's old token must be refused. The post throws
            // IllegalStateException carrying the server's expiry message.
            AppDriver.post(teacher, "wr/getscantestnum");
            // This is reached only if the post succeeded, which fails the test.
            throw new AssertionError("still signed in on the server");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("登录已过期"));
        }
    }

    @Test
    public void teacherDeletesTheAccountFromTheAboutPage() throws Exception {
        ExamMainNewActivity main = userCenter(AppDriver.teacher("13900000001", "李老师"), "13900000001");
        AppDriver.tap(main.findViewById(R.id.fi_center_setting));
        AppDriver.tap(driver.next(SettingActivity.class).findViewById(R.id.fi_setting_about));
        CommonWebH5Activity about = driver.next(CommonWebH5Activity.class);
        assertTrue(pageLoaded(about).startsWith(BackendServer.origin() + "/he/teacher/static/about?"));
        // An empty url with className_android opens LogoutActivity as a native screen.
        fromPage(about, "openView", "{\"url\":\"\",\"intentData\":{\"className_android\":\"" + LogoutActivity.class.getName() + "\"}}");
        LogoutActivity logout = driver.next(LogoutActivity.class);
        // Deletion stays disabled until the privacy checkbox is ticked.
        assertFalse(logout.findViewById(R.id.tv_logout).isEnabled());
        AppDriver.tap(logout.findViewById(R.id.checkbox_pri));
        AppDriver.tap(logout.findViewById(R.id.tv_logout));
        // The success panel appears after the server answers, and the same button is then tapped
        // again to leave for the login choice.
        assertTrue(driver.waitFor(() -> logout.findViewById(R.id.ll_logout_suc).getVisibility() == View.VISIBLE));
        AppDriver.tap(logout.findViewById(R.id.tv_logout));
        driver.next(LoginSelectActivity.class);
        try {
            // Signing in again with the phone and the password the test assumes must fail, showing
            // the account is gone on the server.
            AppDriver.post(null, "account/login", "username", "13900000001", "password", Md5Utils.md5("123456"));
            throw new AssertionError("the account still signs in");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("账号或密码错误"));
        }
    }

    @Test
    public void stationMasterSeesAndCopiesTheInvitationCodes() throws Exception {
        // The station master signs in with account/login directly, and the returned JSON is the
        // account that userCenter signs in with.
        JSONObject master = (JSONObject) AppDriver.post(null, "account/login", "username", "13800000000", "password", Md5Utils.md5("123456"));
        ExamMainNewActivity main = userCenter(master, "13800000000");
        AppDriver.tap(main.findViewById(R.id.fi_center_invite));
        CommonWebH5Activity codes = driver.next(CommonWebH5Activity.class);
        assertTrue(pageLoaded(codes).startsWith(BackendServer.origin() + "/he/teacher/sm/invitationcodelist?"));
        // copyCode must put strCode on the system clipboard as the first item of the primary clip.
        fromPage(codes, "copyCode", "{\"strCode\":\"SY2024B2\"}");
        ClipboardManager clipboard = (ClipboardManager) codes.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("SY2024B2", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // On the code list, the top-right button opens the instructions page.
        AppDriver.tap(codes.findViewById(R.id.image_top_right_first));
        CommonWebH5Activity help = driver.next(CommonWebH5Activity.class);
        assertTrue(pageLoaded(help).startsWith(BackendServer.origin() + "/he/teacher/static/invitationcodeinstructions?"));
    }

    @Test
    public void aStudentSignsOutAlsoWhenTheServerCannotBeReached() throws Exception {
        JSONObject student = AppDriver.student(AppDriver.teacher("13900000001", "李老师"), "13900000002", "韩梅梅");
        driver.signedIn(student, "13900000002");
        driver.launch();
        ExamMainActivity main = driver.next(ExamMainActivity.class);
        // The driver is stopped while the activity stays open, so the sign-out below gets no
        // answer from the server and must still finish locally.
        driver.stop(); // no network
        AppDriver.tap(main.findViewById(R.id.iv_user_info));
        AppDriver.tap(main.findViewById(R.id.tv_exit));
        AppDriver.tap(AppDriver.inDialog("确定"));
        driver.next(LoginSelectActivity.class);
        // The default of true means a missing key would also fail the check, so the flag must have
        // been written as false.
        assertFalse(SpUtils.getBoolean2("sp_is_logined", true));
    }
}
