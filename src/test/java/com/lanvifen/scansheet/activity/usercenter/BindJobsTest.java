/*
 * Drives the app end to end under Robolectric through AppDriver, against BackendServer, to bind or
 * change a teacher's email and to bind a student's phone. Each test signs an account in, walks
 * from the launch screen to a profile screen, opens CodeVerifyActivity, requests a code and types
 * the code BackendServer recorded for that address. Results are checked three ways: the latest
 * toast, the values SpUtils stored, and whether the new address works as a login name on the
 * server. A fresh AppDriver is made before every test and stopped after it.
 */
package com.lanvifen.scansheet.activity.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.lanvifen.backend.BackendServer;
import com.lanvifen.scansheet.AppDriver;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.exam.ExamMainActivity;
import com.lanvifen.scansheet.activity.exam.ExamMainNewActivity;
import com.lanvifen.scansheet.activity.login.CodeVerifyActivity;
import com.lanvifen.scansheet.utils.Md5Utils;
import com.lanvifen.scansheet.utils.SpUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Teacher binds / changes the e-mail, student binds a phone; each from the launcher icon. */
@RunWith(RobolectricTestRunner.class)
public class BindJobsTest {
    /**
     * TEACHER is the signed-in teacher's account and, in the phone test, also a number that
     * another account already owns.
     */
    private static final String TEACHER = "13900000011", MAIL = "li@school.cn", PHONE = "13900000013";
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
    public void teacherBindsAnEmail() {
        // A new teacher has no email yet, so the email row shows its add prompt instead of an
        // address.
        UserInformationActivity info = teacherInfo(AppDriver.teacher(TEACHER, "李老师"));
        assertTrue(AppDriver.texts(info).contains("去添加"));
        CodeVerifyActivity verify = email(info);
        sendCode(verify, MAIL);
        // Requesting the code already stores the address under a temporary key, before any binding
        // happens.
        assertEquals(MAIL, SpUtils.getString2("sp_user_temp_email", ""));
        // lastCode gives the code the backend issued for that address, so no message has to be
        // read.
        type(verify, R.id.et_capture, BackendServer.lastCode(MAIL));
        AppDriver.tap(verify.findViewById(R.id.tv_next));
        // The activity finishes only after the server accepts the code.
        assertTrue(driver.waitFor(verify::isFinishing));
        assertEquals("邮箱绑定成功", ShadowToast.getTextOfLatestToast());
        // Hands the verify screen's result back to the profile screen, which is how that screen
        // comes to show the new address.
        AppDriver.returnResult(verify, info);
        assertTrue(AppDriver.texts(info).contains(MAIL));
        assertEquals(MAIL, SpUtils.getString2("sp_user_email", ""));
        // post throws when the server refuses, so this login passing proves the email now works as
        // a username with the default password.
        AppDriver.post(null, "account/login", "username", MAIL, "password", Md5Utils.md5("123456"));
    }

    @Test
    public void emailChangeRefusesABadAddressATakenOneOrAWrongCode() {
        // A second account binds this address first, so it counts as taken when the teacher tries
        // it.
        bindEmail(AppDriver.register("13900000012"), "wang@school.cn");
        // The teacher's current email is bound through the API, so the screen opens in change
        // mode.
        UserInformationActivity info = teacherInfo(bindEmail(AppDriver.teacher(TEACHER, "李老师"), MAIL));
        assertTrue(driver.waitFor(() -> AppDriver.texts(info).contains(MAIL)));
        CodeVerifyActivity verify = email(info);
        // With an email already bound, the screen is opened with target 6; the password change in
        // the phone test gets 3.
        assertEquals(6, verify.getIntent().getIntExtra("target", -1));
        assertEquals(MAIL, ((EditText) verify.findViewById(R.id.et_phone)).getText().toString());
        // The format check is local: the toast is there at once, with no wait for the server.
        type(verify, R.id.et_phone, "li.school.cn");
        AppDriver.tap(verify.findViewById(R.id.tv_capture));
        assertEquals(verify.getString(R.string.email_wrong_format), ShadowToast.getTextOfLatestToast());
        type(verify, R.id.et_phone, "wang@school.cn");
        AppDriver.tap(verify.findViewById(R.id.tv_capture));
        // Only the server knows the address is taken, so this toast has to be awaited.
        assertTrue(driver.waitFor(() -> "该邮箱已被其他账号绑定".equals(ShadowToast.getTextOfLatestToast())));
        // A free address is accepted and a real code is issued, so the next refusal can only come
        // from the code.
        sendCode(verify, "li@home.cn");
        type(verify, R.id.et_capture, "ABCD"); // the codes sent have 6 characters
        AppDriver.tap(verify.findViewById(R.id.tv_next));
        assertTrue(driver.waitFor(() -> "验证码错误或已失效".equals(ShadowToast.getTextOfLatestToast())));
        // A refused code keeps the screen open and leaves the stored email as it was.
        assertFalse(verify.isFinishing());
        assertEquals(MAIL, SpUtils.getString2("sp_user_email", ""));
    }

    @Test
    public void studentBindsAPhoneAndIsOfferedAPasswordChange() throws JSONException {
        StudentInfoActivity info = studentInfo();
        assertEquals(View.VISIBLE, info.findViewById(R.id.view_red_point).getVisibility());
        AppDriver.tap(info.findViewById(R.id.rl_item_phone));
        // Tapping the phone row hides the red point at once, before the verify screen is used.
        assertEquals(View.GONE, info.findViewById(R.id.view_red_point).getVisibility());
        CodeVerifyActivity verify = driver.next(CodeVerifyActivity.class);
        sendCode(verify, PHONE);
        type(verify, R.id.et_capture, BackendServer.lastCode(PHONE));
        AppDriver.tap(verify.findViewById(R.id.tv_next));
        assertTrue(driver.waitFor(verify::isFinishing));
        AppDriver.returnResult(verify, info);
        assertTrue(AppDriver.texts(info).contains(PHONE));
        assertEquals(PHONE, SpUtils.getString2("sp_user_phone", ""));
        // After binding, a dialog offers a password change, and its button opens a second verify
        // screen.
        AppDriver.tap(AppDriver.inDialog("去修改")); // "bound; better change the default password"
        CodeVerifyActivity change = driver.next(CodeVerifyActivity.class);
        assertEquals(3, change.getIntent().getIntExtra("target", -1));
        // The password change is opened with target 3 and the newly bound phone.
        assertEquals(PHONE, change.getIntent().getStringExtra("phone"));
        AppDriver.post(null, "account/login", "username", PHONE, "password", Md5Utils.md5("123456"));
    }

    @Test
    public void phoneOfAnotherAccountOrAWrongCodeIsRefused() throws JSONException {
        StudentInfoActivity info = studentInfo();
        AppDriver.tap(info.findViewById(R.id.rl_item_phone));
        CodeVerifyActivity verify = driver.next(CodeVerifyActivity.class);
        type(verify, R.id.et_phone, TEACHER);
        AppDriver.tap(verify.findViewById(R.id.tv_capture));
        assertTrue(driver.waitFor(() -> "该手机号已被其他账号绑定".equals(ShadowToast.getTextOfLatestToast())));
        // No code is issued for a number that another account owns.
        assertNull(BackendServer.lastCode(TEACHER));
        sendCode(verify, PHONE);
        // Picks a code that cannot match: "111111" if the issued one is "000000", else "000000".
        type(verify, R.id.et_capture, "000000".equals(BackendServer.lastCode(PHONE)) ? "111111" : "000000");
        AppDriver.tap(verify.findViewById(R.id.tv_next));
        assertTrue(driver.waitFor(() -> "验证码错误或已失效".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(verify.isFinishing());
        // Nothing was bound, so the stored phone is still empty.
        assertEquals("", SpUtils.getString2("sp_user_phone", ""));
    }

    /** The teacher signed in: home → tab "my" → avatar → personal information. */
    private UserInformationActivity teacherInfo(JSONObject teacher) {
        driver.signedIn(teacher, TEACHER);
        driver.launch();
        // A teacher's launch passes through ExamMainActivity before ExamMainNewActivity, and both
        // are taken in that order.
        driver.next(ExamMainActivity.class);
        ExamMainNewActivity home = driver.next(ExamMainNewActivity.class);
        AppDriver.tap(home.findViewById(R.id.rb_my));
        AppDriver.tap(home.findViewById(R.id.iv_icon));
        return driver.next(UserInformationActivity.class);
    }

    private CodeVerifyActivity email(UserInformationActivity info) {
        AppDriver.tap(info.findViewById(R.id.rl_email));
        return driver.next(CodeVerifyActivity.class);
    }

    /**
     * Binds an email through the API alone, with no screens, and returns the same account object
     * so calls can be chained.
     */
    private static JSONObject bindEmail(JSONObject teacher, String mail) {
        AppDriver.post(teacher, "resource/sendemail", "type", "1", "email", mail);
        AppDriver.post(teacher, "account/doupdateemail", "email", mail, "emailcode", BackendServer.lastCode(mail));
        return teacher;
    }

    /**
     * A student the teacher added by name, signed in with the exam number and the default password (no phone yet):
     * home → menu "edit info" → personal information.
     */
    private StudentInfoActivity studentInfo() throws JSONException {
        JSONObject teacher = AppDriver.teacher(TEACHER, "李老师");
        // The class gets grade id 7, and its server id is needed to add the student.
        String classId = ((JSONObject) AppDriver.post(teacher, "crm/addclass", "gradeId", "7", "name", "1班")).getString("classId");
        AppDriver.post(teacher, "crm/doaddstudentonlynames", "classId", classId, "studentList", "[\"小红\"]");
        // The server makes up the student's uname, so it is read back from the first student of
        // the first class.
        String uname = ((JSONObject) AppDriver.post(teacher, "crm/getClassList")).getJSONArray("classList").getJSONObject(0)
                .getJSONArray("studentList").getJSONObject(0).getString("uname");
        // Signs the student in with that uname and the default password, then gives the session to
        // the driver.
        driver.signedIn((JSONObject) AppDriver.post(null, "account/login", "username", uname, "password", Md5Utils.md5("123456")), uname);
        driver.launch();
        ExamMainActivity main = driver.next(ExamMainActivity.class);
        AppDriver.tap(main.findViewById(R.id.iv_user_info)); // opens the menu
        AppDriver.tap(main.findViewById(R.id.ll_edit_info_stu));
        return driver.next(StudentInfoActivity.class);
    }

    private void sendCode(CodeVerifyActivity verify, String to) {
        // Counting toasts first lets the wait below tell a new toast from an older one.
        int toasts = ShadowToast.shownToastCount();
        type(verify, R.id.et_phone, to);
        AppDriver.tap(verify.findViewById(R.id.tv_capture));
        // Waits both for a code to be issued and for a new toast, so the code exists before the
        // caller types it.
        assertTrue(driver.waitFor(() -> BackendServer.lastCode(to) != null && ShadowToast.shownToastCount() > toasts)); // "sent"
    }

    /**
     * Sets the text directly; no key events are sent.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }
}
