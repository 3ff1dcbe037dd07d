/*
 * Drives the app end to end under Robolectric to check identity certification from the home
 * screen, with AppDriver starting screens, tapping views and waiting for asynchronous results.
 * Each test calls certify first, which signs in a freshly registered user who is not certified,
 * can store a location fix, launches the app and walks to the teacher or student form. From there,
 * tests pick a school through the district, school and search screens, fill the form and submit.
 * They then assert on dialogs, toasts, started activities, the identity and the values SpUtils
 * stored. Some tests first create a teacher's class through AppDriver.post, and the student types
 * that class's code.
 */
package com.lanvifen.scansheet.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvifen.scansheet.AppDriver;
import com.lanvifen.scansheet.MyApplication;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.exam.ExamMainActivity;
import com.lanvifen.scansheet.activity.exam.ExamMainNewActivity;
import com.lanvifen.scansheet.helper.UserIdentityHelper;
import com.lanvifen.scansheet.utils.SpUtils;
import com.lanvifen.scansheet.view.dialog.InviteCodeHelpDialog;
import com.lanvifen.scansheet.view.dialog.PerfectInfoDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Identity certification (teacher, student) and choose region and school; each from the launcher icon. */
@RunWith(RobolectricTestRunner.class)
public class CertifyJobsTest {
    /**
     * certify stores this JSON under sp_login_account_bdlocation before launch, so the district
     * screen opens on 浙江省-杭州市 with that city's three districts; passing null leaves it unset.
     */
    private static final String HANGZHOU = // the location fix the app keeps (杭州: 西湖区, 滨江区, 余杭区 without schools)
            "{\"province\":\"浙江省\",\"city\":\"杭州市\",\"cityCode\":\"330100\",\"longitude\":120.13,\"latitude\":30.27}";
    private AppDriver driver;

    @Before
    public void setUp() {
        driver = new AppDriver(false);
    }

    @After
    public void tearDown() {
        // Runs in @After, so the driver is stopped even when an assertion has already failed the
        // test.
        driver.stop();
    }

    @Test
    public void teacherCertifiesWithASchoolOfTheLocatedDistrict() {
        // tapItem waits until exactly three district rows exist, then taps index 0, which the next
        // assertion shows is 西湖区.
        Activity form = certify(R.id.rl_teacher_identity, HANGZHOU);
        AppDriver.tap(form.findViewById(R.id.tv_select_school));
        SelectDistrictActivity district = driver.next(SelectDistrictActivity.class);
        assertEquals("浙江省-杭州市", text(district, R.id.tv_location_city));
        tapItem(district, R.id.rv_district_list, 0, 3);
        SelectSchoolActivity school = driver.next(SelectSchoolActivity.class);
        assertEquals("浙江省-杭州市-西湖区", text(school, R.id.tv_location_city));
        // Rows follow the order in the comment, so index 1 of the three is 文澜中学.
        tapItem(school, R.id.rv_district_list, 1, 3); // B 保俶塔实验学校, W 文澜中学, X 西湖实验学校
        // The form's school text changes only after both pickers close, so it is polled rather
        // than read once.
        assertTrue(driver.waitFor(() -> "文澜中学".equals(text(form, R.id.tv_select_school))));
        assertTrue(district.isFinishing() && school.isFinishing());
        AppDriver.tap(form.findViewById(R.id.tv_code_help));
        // Opens the invitation-code help and closes it through its own confirm button, finding
        // that button among the shown dialogs.
        AppDriver.tap(dialogView(InviteCodeHelpDialog.class, R.id.tv_confirm));
        type(form, R.id.et_name, "李老师");
        type(form, R.id.et_code, "SY2024B2");
        AppDriver.tap(form.findViewById(R.id.tv_next));
        // Submitting shows a details dialog, which must name both the region and the school before
        // it is confirmed.
        assertTrue(driver.waitFor(() -> AppDriver.inDialog("浙江省-杭州市-西湖区") != null && AppDriver.inDialog("文澜中学") != null));
        AppDriver.tap(dialogView(PerfectInfoDialog.class, R.id.tv_confirm));
        // Confirming leads through the same two main screens that launch passes through, and the
        // form finishes.
        driver.next(ExamMainActivity.class);
        driver.next(ExamMainNewActivity.class);
        assertTrue(UserIdentityHelper.isTeacher() && form.isFinishing());
        assertEquals("李老师", SpUtils.getString2("sp_user_real_name", ""));
        assertEquals("文澜中学", SpUtils.getString2("sp_user_school", ""));
    }

    @Test
    public void studentJoinsTheClassOfTheCodeFromTheTeacher() throws JSONException {
        // Creates a teacher and, through classCode, a class with gradeId 7 named 1班, keeping its
        // code for the student.
        String code = classCode(AppDriver.teacher("13900000002", "张老师"));
        Activity form = certify(R.id.rl_student_identity, null);
        type(form, R.id.et_name, "小明");
        type(form, R.id.et_class_code, code);
        AppDriver.tap(form.findViewById(R.id.tv_next));
        // The class made with gradeId 7 and name 1班 appears in the dialog as 七年级1班 beside the
        // teacher's name.
        assertTrue(driver.waitFor(() -> AppDriver.inDialog("张老师") != null && AppDriver.inDialog("七年级1班") != null));
        AppDriver.tap(dialogView(PerfectInfoDialog.class, R.id.tv_confirm));
        driver.next(ExamMainActivity.class);
        assertTrue(UserIdentityHelper.isStudent() && form.isFinishing());
        // Only the class name is stored, without the grade.
        assertEquals("1班", SpUtils.getString2("sp_user_class_name", ""));
    }

    @Test
    public void schoolFromTheRegionPickerOrTheSearchIsRemembered() {
        Activity form = certify(R.id.rl_teacher_identity, null);
        AppDriver.tap(form.findViewById(R.id.tv_select_school));
        AppDriver.tap(driver.next(SelectDistrictActivity.class).findViewById(R.id.tv_manual_selection_school));
        // The region picker dialog comes up asynchronously, so the test waits for its submit
        // button before tapping it.
        assertTrue(driver.waitFor(() -> dialogView(Dialog.class, R.id.btnSubmit) != null));
        AppDriver.tap(dialogView(Dialog.class, R.id.btnSubmit)); // the region picker's wheels as they open: 浙江省 杭州市 西湖区
        SelectSchoolActivity school = driver.next(SelectSchoolActivity.class);
        assertEquals("浙江省-杭州市-西湖区", text(school, R.id.tv_location_city));
        AppDriver.tap(school.findViewById(R.id.rl_search_school));
        SearchSchoolActivity search = driver.next(SearchSchoolActivity.class);
        type(search, R.id.et_search_school, "滨江");
        // Searching 滨江 yields exactly one row, and that school lies in another district than the
        // picker chose.
        tapItem(search, R.id.rv_search_school_list, 0, 1);
        assertTrue(driver.waitFor(() -> "滨江第一中学".equals(text(form, R.id.tv_select_school))));
        assertTrue(school.isFinishing() && search.isFinishing());
        // The stored zone follows the chosen school's district, 滨江区, not the 西湖区 the picker had
        // shown.
        assertEquals("浙江省-杭州市-滨江区", SpUtils.getString2("sp_login_account_zone", ""));
        AppDriver.tap(form.findViewById(R.id.tv_select_school)); // the region is known now: straight to its schools
        SelectSchoolActivity again = driver.next(SelectSchoolActivity.class);
        // The remembered region 滨江区 lists one school.
        tapItem(again, R.id.rv_district_list, 0, 1);
        assertTrue(again.isFinishing());
    }

    @Test
    public void regionPickersKeepEachProvinceWithItsCities() { // 香港特别行政区, between 浙江省 and 江苏省, has no cities
        Activity form = certify(R.id.rl_teacher_identity, null);
        AppDriver.tap(form.findViewById(R.id.tv_select_school));
        AppDriver.tap(driver.next(SelectDistrictActivity.class).findViewById(R.id.tv_manual_selection_school));
        // The picker must pair 江苏省 with its own cities even though 香港特别行政区 sits before it with
        // none.
        pickThirdProvince();
        SelectSchoolActivity school = driver.next(SelectSchoolActivity.class);
        assertEquals("江苏省-南京市-玄武区", text(school, R.id.tv_location_city));
        AppDriver.tap(school.findViewById(R.id.rl_search_school));
        SearchSchoolActivity search = driver.next(SearchSchoolActivity.class);
        type(search, R.id.et_search_school, "外国语");
        // The "not found" row opens the region picker again, and after confirming, a new school
        // list opens on the picked region.
        AppDriver.tap(search.findViewById(R.id.rl_school_not_found));
        pickThirdProvince();
        assertEquals("江苏省-南京市-玄武区", text(driver.next(SelectSchoolActivity.class), R.id.tv_location_city));
    }

    /** In the region picker as it opens: a tap on the second row below the province wheel's centre, then 确定. */
    private void pickThirdProvince() {
        assertTrue(driver.waitFor(() -> dialogView(Dialog.class, R.id.btnSubmit) != null));
        // find walks the tree depth first and returns the first view whose class simple name is
        // Wheel, taken here as the province wheel.
        View wheel = find(dialogView(Dialog.class, R.id.btnSubmit).getRootView(), "Wheel");
        // With five rows each 0.2 of the height, the centre row spans 0.4 to 0.6 and 0.9 falls in
        // the fifth row, two below centre: from 浙江省 past 香港特别行政区 to 江苏省.
        float y = wheel.getHeight() * 0.9f; // five rows: the centre one is chosen
        // A down and an up at the same point, 50 ms apart with no move between, form a tap rather
        // than a drag.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, wheel.getWidth() / 2f, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, wheel.getWidth() / 2f, y, 0));
        AppDriver.tap(dialogView(Dialog.class, R.id.btnSubmit));
    }

    /**
     * Searches children before the view itself, so the deepest first match wins; returns null when
     * nothing matches.
     */
    private static View find(View view, String type) {
        // The instanceof test in the condition keeps leaf views out of the loop, so they only
        // check their own class.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return view.getClass().getSimpleName().equals(type) ? view : null;
    }

    @Test
    public void wrongClassCodeOrATakenNameStopsTheStudent() throws JSONException {
        String code = classCode(AppDriver.teacher("13900000002", "张老师"));
        // A second user joins the same class as 小明, so that name is already taken when the test's
        // student submits.
        AppDriver.post(AppDriver.register("13900000003"), "crm/dostudentinformation", "nameInChinese", "小明", "classCode", code);
        Activity form = certify(R.id.rl_student_identity, null);
        type(form, R.id.et_name, "小明");
        type(form, R.id.et_class_code, "12345");
        AppDriver.tap(form.findViewById(R.id.tv_next));
        // A code that matches no class gives a toast and leaves the student on the form.
        assertTrue(driver.waitFor(() -> "班级码不存在，请向老师确认".equals(ShadowToast.getTextOfLatestToast())));
        type(form, R.id.et_class_code, code);
        AppDriver.tap(form.findViewById(R.id.tv_next));
        // With the right code the name clash shows in a dialog instead of a toast.
        assertTrue(driver.waitFor(() -> AppDriver.inDialog("班级中已有同名学生小明，请联系老师确认") != null));
        // No screen was started and the form stays open, so the user is still not certified.
        assertNull(shadowOf(driver.app).getNextStartedActivity());
        assertTrue(UserIdentityHelper.isUncertified() && !form.isFinishing());
    }

    @Test
    public void districtWithoutSchoolsSaysNothingAndAWrongInvitationCodeStopsTheTeacher() {
        Activity form = certify(R.id.rl_teacher_identity, HANGZHOU);
        AppDriver.tap(form.findViewById(R.id.tv_select_school));
        // Index 2 of the three Hangzhou districts is the one without schools, 余杭区.
        tapItem(driver.next(SelectDistrictActivity.class), R.id.rv_district_list, 2, 3);
        SelectSchoolActivity school = driver.next(SelectSchoolActivity.class);
        // The loading indicator turning INVISIBLE marks the end of loading, after which an empty
        // list can be asserted.
        assertTrue(driver.waitFor(() -> school.findViewById(R.id.tv_recycler_indicator).getVisibility() == View.INVISIBLE));
        assertEquals(0, ShadowToast.shownToastCount()); // intend 120062: the list is just empty
        assertEquals(0, ((RecyclerView) school.findViewById(R.id.rv_district_list)).getChildCount());
        AppDriver.tap(school.findViewById(R.id.rl_search_school));
        SearchSchoolActivity search = driver.next(SearchSchoolActivity.class);
        // Search finds schools outside the chosen district, so the test can still pick 文澜中学.
        type(search, R.id.et_search_school, "文澜");
        tapItem(search, R.id.rv_search_school_list, 0, 1);
        assertTrue(driver.waitFor(() -> "文澜中学".equals(text(form, R.id.tv_select_school))));
        type(form, R.id.et_name, "李老师");
        type(form, R.id.et_code, "SY2024Z9");
        AppDriver.tap(form.findViewById(R.id.tv_next));
        // A wrong invitation code only toasts; the details dialog never comes up.
        assertTrue(driver.waitFor(() -> "邀请码不存在".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(dialogView(PerfectInfoDialog.class, R.id.tv_confirm)); // no confirmation of the details
        assertNull(shadowOf(driver.app).getNextStartedActivity());
        assertTrue(UserIdentityHelper.isUncertified() && !form.isFinishing());
    }

    @Test
    public void districtGridOfTheDeviceLocationLeadsToItsSchools() throws ReflectiveOperationException {
        // No fix is stored this time, so the district screen must rely on the device's last known
        // GPS location and the geocoder.
        Location fix = new Location(LocationManager.GPS_PROVIDER); // the device in 杭州市西湖区
        fix.setLatitude(30.26);
        fix.setLongitude(120.13);
        shadowOf((LocationManager) driver.app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Address place = new Address(Locale.CHINA);
        place.setAdminArea("浙江省");
        place.setLocality("杭州市");
        place.setSubLocality("西湖区");
        // Reads the private geocoder field by reflection from the object that getLocationClient
        // returns, so its shadow can be primed.
        Field geocoder = com.baidu.location.e.class.getDeclaredField("geocoder"); // the one the location client asks
        geocoder.setAccessible(true);
        // The shadowed Geocoder then answers every lookup with this one address.
        shadowOf((Geocoder) geocoder.get(((MyApplication) driver.app).getLocationClient())).setFromLocation(Collections.singletonList(place));
        Activity form = certify(R.id.rl_teacher_identity, null);
        AppDriver.tap(form.findViewById(R.id.tv_select_school));
        SelectDistrictActivity district = driver.next(SelectDistrictActivity.class);
        // The screen must show the city heading and all three districts.
        assertTrue(driver.waitFor(() -> AppDriver.texts(district).containsAll(Arrays.asList("浙江省-杭州市", "西湖区", "滨江区", "余杭区"))));
        RecyclerView grid = district.findViewById(R.id.rv_district_list);
        // The first grid cell is 西湖区, as the next screen's heading confirms.
        AppDriver.tap(grid.getChildAt(0));
        SelectSchoolActivity school = driver.next(SelectSchoolActivity.class);
        assertEquals("浙江省-杭州市-西湖区", text(school, R.id.tv_location_city));
        assertTrue(driver.waitFor(() -> AppDriver.texts(school).containsAll(Arrays.asList("文澜中学", "西湖实验学校", "保俶塔实验学校"))));
    }

    /** A registered user, not certified yet, signed in: home → "certify" → the identity → its form. */
    private Activity certify(int identity, String location) {
        // Registers and signs in with the same phone number, giving a user who has not certified
        // yet.
        driver.signedIn(AppDriver.register("13900000001"), "13900000001");
        if (location != null) {
            // Stored before launch so the app finds the fix from its first screen.
            SpUtils.putString("sp_login_account_bdlocation", location);
        }
        driver.launch();
        driver.next(ExamMainActivity.class);
        AppDriver.tap(driver.next(ExamMainNewActivity.class).findViewById(R.id.btn_certify));
        AppDriver.tap(driver.next(SelectRegisterIdentityActivity.class).findViewById(identity));
        // nextAny is used because the teacher and student forms are different activity classes.
        return driver.nextAny();
    }

    /** The view of a shown dialog of the type (not just the latest: a progress dialog may come up after it). */
    private static View dialogView(Class<? extends Dialog> type, int id) {
        // Checks dialogs in the order they were shown and returns the first match; isShowing skips
        // ones already dismissed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog) && dialog.isShowing() && dialog.findViewById(id) != null) {
                return dialog.findViewById(id);
            }
        }
        // Returning null lets callers use it both in assertNull and as a waitFor condition.
        return null;
    }

    private static String classCode(JSONObject teacher) throws JSONException {
        // Casts the post result to a JSON object and reads its classCode, throwing JSONException
        // when that key is absent.
        return ((JSONObject) AppDriver.post(teacher, "crm/addclass", "gradeId", "7", "name", "1班")).getString("classCode");
    }

    private void tapItem(Activity screen, int list, int index, int count) {
        RecyclerView view = screen.findViewById(list);
        // The count must match exactly, so more or fewer rows than expected fail the assertion.
        assertTrue(driver.waitFor(() -> view.getChildCount() == count));
        AppDriver.tap(view.getChildAt(index));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Replaces the whole text at once, so a field can be typed into again, as the wrong-code test
     * does.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }
}
