/*
 * Drives the app's sign-in screens under Robolectric from launch: password login, login with an
 * SMS code, registering with a code and a new password, and resetting a password. start() presets
 * the privacy and first-launch flags and launches straight to LoginSelectActivity. recover() and
 * register() reach the code screen, and sendCode() waits until BackendServer has recorded a code
 * for the phone, which later steps type back in. Outcomes are read from toasts, dialogs, the next
 * started activity and stored preferences.
 */
package com.lanvifen.scansheet.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.lanvifen.backend.BackendServer;
import com.lanvifen.scansheet.AppDriver;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.exam.ExamMainActivity;
import com.lanvifen.scansheet.utils.Md5Utils;
import com.lanvifen.scansheet.utils.SpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Password login, SMS-code login, register, reset password; each from the launcher icon. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    /**
     * Tests that need an existing account call AppDriver.register on this number first; the others
     * rely on it being unknown to the server.
     */
    private static final String PHONE = "13912340001";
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
    public void passwordLoginOpensTheHome() {
        AppDriver.register(PHONE);
        passwordLogin(start(), PHONE, "123456");
        driver.next(ExamMainActivity.class);
        assertEquals(PHONE, SpUtils.getString2("sp_login_account", ""));
        // A non-empty stored token is the sign that the login reply was saved.
        assertFalse(SpUtils.getString2("sp_user_token", "").isEmpty());
    }

    @Test
    public void wrongPasswordOrCodeShowsTheServersMessageAndStays() {
        AppDriver.register(PHONE);
        LoginSelectActivity login = start();
        passwordLogin(login, PHONE, "654321");
        assertTrue(driver.waitFor(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast())));
        // Nothing new was started, so after the failed login the user stays on this screen.
        assertNull(shadowOf(driver.app).getNextStartedActivity());
        assertFalse(login.isFinishing());

        CodeVerifyActivity verify = recover(login, "验证码登录");
        sendCode(verify, PHONE);
        // Types whichever of 000000 and 111111 differs from the code the server issued: if it sent
        // 000000 the test types 111111, otherwise it types 000000, so the code is wrong in either
        // case.
        type(verify, R.id.et_capture, "000000".equals(BackendServer.lastCode(PHONE)) ? "111111" : "000000");
        AppDriver.tap(verify.findViewById(R.id.tv_next));
        assertTrue(driver.waitFor(() -> "验证码错误或已失效".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(driver.app).getNextStartedActivity());
        assertFalse(verify.isFinishing());
    }

    @Test
    public void invalidInputIsRejectedBeforeAnyRequest() {
        LoginSelectActivity login = start();
        // The app itself rejects 12 34 with register_invalid_psw before anything is sent.
        passwordLogin(login, PHONE, "12 34");
        assertEquals(login.getString(R.string.register_invalid_psw), ShadowToast.getTextOfLatestToast());
        CodeVerifyActivity verify = register(login);
        // A ten-digit number starting with 2 should fail the app's phone check.
        type(verify, R.id.et_phone, "2391234000");
        AppDriver.tap(verify.findViewById(R.id.tv_capture));
        assertEquals(login.getString(R.string.register_invalid_phone), ShadowToast.getTextOfLatestToast());
        type(verify, R.id.et_phone, PHONE);
        type(verify, R.id.et_capture, "12");
        AppDriver.tap(verify.findViewById(R.id.tv_next));
        assertEquals(login.getString(R.string.register_invalid_capture), ShadowToast.getTextOfLatestToast());
        long settled = System.currentTimeMillis() + 500; // time for an answer, had anything been sent
        driver.waitFor(() -> System.currentTimeMillis() > settled);
        // Exactly three toasts, all from validation, and no code recorded for the phone show that
        // no request went out.
        assertEquals(3, ShadowToast.shownToastCount());
        assertNull(BackendServer.lastCode(PHONE));
        assertNull(shadowOf(driver.app).getNextStartedActivity());
    }

    @Test
    public void codeLoginOpensTheHome() {
        AppDriver.register(PHONE);
        CodeVerifyActivity verify = recover(start(), "验证码登录");
        sendCode(verify, PHONE);
        // The code the server just issued is typed back in, so the login goes through.
        type(verify, R.id.et_capture, BackendServer.lastCode(PHONE));
        AppDriver.tap(verify.findViewById(R.id.tv_next));
        driver.next(ExamMainActivity.class);
        assertFalse(SpUtils.getString2("sp_user_token", "").isEmpty());
    }

    @Test
    public void codeLoginOfAnUnknownPhoneOffersToRegister() {
        CodeVerifyActivity verify = recover(start(), "验证码登录");
        type(verify, R.id.et_phone, PHONE);
        AppDriver.tap(verify.findViewById(R.id.tv_capture));
        assertTrue(driver.waitFor(() -> AppDriver.inDialog("手机号未进行注册，注册后才能登录使用哦") != null));
        AppDriver.tap(AppDriver.inDialog("去注册"));
        CodeVerifyActivity register = driver.next(CodeVerifyActivity.class);
        // The screen opened from the dialog carries target 0 in its intent; -1 is only the
        // fallback if the extra is missing.
        assertEquals(0, register.getIntent().getIntExtra("target", -1));
    }

    @Test
    public void registerSetsThePasswordAndOpensTheHome() {
        CodeVerifyActivity verify = register(start());
        sendCode(verify, PHONE);
        type(verify, R.id.et_capture, BackendServer.lastCode(PHONE));
        AppDriver.tap(verify.findViewById(R.id.tv_next));
        SettingPwdActivity setting = driver.next(SettingPwdActivity.class);
        twoPasswords(setting, "abc123");
        driver.next(ExamMainActivity.class);
        // A direct login call with the MD5 of abc123, the form the login call takes here, checks
        // the password that registration just set.
        AppDriver.post(null, "account/login", "username", PHONE, "password", Md5Utils.md5("abc123"));
    }

    @Test
    public void registeringAKnownPhoneLeadsToLogin() {
        AppDriver.register(PHONE);
        CodeVerifyActivity verify = register(start());
        type(verify, R.id.et_phone, PHONE);
        AppDriver.tap(verify.findViewById(R.id.tv_capture));
        assertTrue(driver.waitFor(() -> AppDriver.inDialog("该手机号已注册，可直接登录") != null));
        AppDriver.tap(AppDriver.inDialog("去登录"));
        driver.next(LoginSelectActivity.class);
    }

    @Test
    public void resetPasswordThenLoginWithTheNewOne() {
        AppDriver.register(PHONE);
        CodeVerifyActivity verify = recover(start(), "找回密码");
        sendCode(verify, PHONE);
        type(verify, R.id.et_capture, BackendServer.lastCode(PHONE));
        AppDriver.tap(verify.findViewById(R.id.tv_next));
        // Both fields get the same new password; the reset then returns to the login screen, where
        // the new password is used.
        twoPasswords(driver.next(ResetPswActivity.class), "new2024");
        LoginSelectActivity login = driver.next(LoginSelectActivity.class);
        passwordLogin(login, PHONE, "new2024");
        driver.next(ExamMainActivity.class);
    }

    private LoginSelectActivity start() {
        // Presetting these flags skips the privacy and first-launch screens, so launch() lands on
        // LoginSelectActivity.
        driver.setPrefs("sp_should_show_privacy=false,sp_is_first_launch=false");
        driver.launch();
        return driver.next(LoginSelectActivity.class);
    }

    private void passwordLogin(LoginSelectActivity login, String account, String psw) {
        type(login, R.id.et_phone, account);
        type(login, R.id.et_psw, psw);
        AppDriver.tap(login.findViewById(R.id.tv_login));
    }

    /** "forgot password" → the bottom dialog's item → the code screen. */
    private CodeVerifyActivity recover(LoginSelectActivity login, String item) {
        AppDriver.tap(login.findViewById(R.id.tv_forget_psw));
        AppDriver.tap(AppDriver.inDialog(item));
        return driver.next(CodeVerifyActivity.class);
    }

    private CodeVerifyActivity register(LoginSelectActivity login) {
        AppDriver.tap(login.findViewById(R.id.tv_goto_register));
        return driver.next(CodeVerifyActivity.class);
    }

    private void sendCode(CodeVerifyActivity verify, String phone) {
        type(verify, R.id.et_phone, phone);
        AppDriver.tap(verify.findViewById(R.id.tv_capture));
        // Waits on the server's record of a sent code rather than on the UI, so later steps can
        // read BackendServer.lastCode.
        assertTrue(driver.waitFor(() -> BackendServer.lastCode(phone) != null));
    }

    /**
     * Both fields share the et_psw id inside two included layouts, so each one is found through
     * its include first.
     */
    private void twoPasswords(Activity screen, String psw) {
        ((EditText) screen.findViewById(R.id.include_psw_first).findViewById(R.id.et_psw)).setText(psw);
        ((EditText) screen.findViewById(R.id.include_psw_second).findViewById(R.id.et_psw)).setText(psw);
        AppDriver.tap(screen.findViewById(R.id.tv_next));
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }
}
