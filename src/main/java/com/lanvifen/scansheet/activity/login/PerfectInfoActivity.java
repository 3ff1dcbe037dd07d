/*
 * Collects a teacher's name, email, region and school, then submits them and signs in. Region data
 * is fetched and turned into a three-level province, city and county picker; the picked city or
 * county id selects the school list, which a separate screen shows and whose result fills
 * schoolId. Submitting shows a confirm dialog, posts the profile, and on success logs in with the
 * stored account, saves the returned user data and opens the exam screen. Each request is sent
 * with its URL as the tag, and onSuccess and onFailure dispatch on that tag.
 */
package com.lanvifen.scansheet.activity.login;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvifen.scansheet.MyApplication;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.common.ThreadUtils;
import com.lanvifen.scansheet.activity.base.BaseNetActivity;
import com.lanvifen.scansheet.activity.exam.ExamMainActivity;
import com.lanvifen.scansheet.callback.BaseWebCallback;
import com.lanvifen.scansheet.entity.CityEntity;
import com.lanvifen.scansheet.entity.ProvinceEntity;
import com.lanvifen.scansheet.entity.SchoolListEntity;
import com.lanvifen.scansheet.entity.SelectItemEntity;
import com.lanvifen.scansheet.helper.InputBinder;
import com.lanvifen.scansheet.helper.LoginHelper;
import com.lanvifen.scansheet.utils.DeviceInfo;
import com.lanvifen.scansheet.utils.JsonUtils;
import com.lanvifen.scansheet.utils.StringUtils;
import com.lanvifen.scansheet.utils.KeyboardUtils;
import com.lanvifen.scansheet.utils.NetworkUtils2;
import com.lanvifen.scansheet.utils.Md5Utils;
import com.lanvifen.scansheet.utils.SpUtils;
import com.lanvifen.scansheet.utils.ToastUtils;
import com.lanvifen.scansheet.view.dialog.CityPickerDialog;
import com.lanvifen.scansheet.view.dialog.ConfirmDialog;
import com.lanvifen.scansheet.view.dialog.ProgressDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PerfectInfoActivity extends BaseNetActivity implements View.OnClickListener, BaseWebCallback {

    private View rootView;
    private TextView titleText;

    private EditText nameEdit;
    private ImageView nameClearIcon;
    private EditText emailEdit;
    private ImageView emailClearIcon;
    private TextView cityText;
    private TextView schoolText;
    private TextView nextButton;

    /**
     * Raw region tree parsed from the area-list response; the picker is built from it once it is
     * non-empty.
     */
    private List<ProvinceEntity> provinceList;

    /**
     * The three lists stay index-aligned for the picker: provinceItems[p], cityItems[p][c] and
     * countyItems[p][c][k], with empty inner lists where a province has no cities or a city has no
     * counties.
     */
    private ArrayList<SelectItemEntity> provinceItems = new ArrayList<>();
    private ArrayList<ArrayList<SelectItemEntity>> cityItems = new ArrayList<>();
    private ArrayList<ArrayList<ArrayList<SelectItemEntity>>> countyItems = new ArrayList<>();

    /**
     * Both set by the picker callback; countyId stays empty when the picked city has no counties.
     */
    private String cityId;
    private String countyId;
    /**
     * Set from the school selection screen's result and sent with the profile.
     */
    private String schoolId;

    /**
     * One progress dialog, created lazily and reused by every request that shows a wait message.
     */
    private ProgressDialog loadingDialog;
    private CityPickerDialog cityPicker;
    private ConfirmDialog cityDialog;

    /**
     * Blocks another school-list request while one is in flight; cleared on both success and
     * failure.
     */
    private boolean schoolLoading = false;
    /**
     * Set when the city field is tapped before region data exists, so the area-list response opens
     * the picker as soon as it arrives.
     */
    private boolean pendingCityPick = false;

    private long lastBackTime;

    @Override
    public int getLayoutId() {
        return R.layout.activity_perfect_info;
    }

    @Override
    public void initView() {
        super.initView();
        rootView = findViewById(R.id.activity_perfect_info);
        ImageView backIcon = findViewById(R.id.image_topbar_left);

        titleText = findViewById(R.id.tv_topbar_title);
        titleText.setText(getResources().getString(R.string.top_title_complete_info));
        // INVISIBLE hides the back icon but keeps its space in the top bar.
        backIcon.setVisibility(View.INVISIBLE);

        nameEdit = findViewById(R.id.et_name);
        nameClearIcon = findViewById(R.id.image_del_name);
        emailEdit = findViewById(R.id.et_email);
        emailClearIcon = findViewById(R.id.image_del_email);
        cityText = findViewById(R.id.tv_select_city);
        schoolText = findViewById(R.id.tv_select_school);
        nextButton = findViewById(R.id.tv_next);
    }

    @Override
    public void initListener() {
        super.initListener();
        rootView.setOnClickListener(this);
        cityText.setOnClickListener(this);
        schoolText.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        // Edits in either field rerun updateNextButton through InputChangeWatcher.
        InputBinder.bindChangeCallback(nameEdit, nameClearIcon, new InputChangeWatcher());
        InputBinder.bindChangeCallback(emailEdit, emailClearIcon, new InputChangeWatcher());
        InputBinder.bindClearIcon(nameEdit, nameClearIcon);
        InputBinder.bindClearIcon(emailEdit, emailClearIcon);
        InputBinder.bindFocusIcons(nameEdit, nameClearIcon, (CheckBox) null);
        InputBinder.bindFocusIcons(emailEdit, emailClearIcon, (CheckBox) null);
    }

    @Override
    public void clearUserToken() {
        super.clearUserToken();
        // After the base class clears its state, the region list is fetched without a wait dialog,
        // so a later city tap can build the picker directly.
        requestAreaList(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_next:
                submitInfo();
                break;

            case R.id.activity_perfect_info:
                TextView textView = (TextView) nextButton;
                // Tapping the page background passes the next button to KeyboardUtils.hideKeyboard
                // to close the keyboard.
                KeyboardUtils.hideKeyboard(textView);
                break;

            case R.id.tv_select_city:
                // Three cases: reuse an existing picker, build one from already loaded data, or
                // fetch the data first and let the response build and show it.
                if (cityPicker != null) {
                    if (!isFinishing()) {
                        cityPicker.show();
                    }
                } else {
                    if (StringUtils.isNotEmpty(provinceList)) {
                        buildCityPicker();
                    } else {
                        pendingCityPick = true;
                        requestAreaList(true);
                    }
                }
                break;

            case R.id.tv_select_school:
                if (!schoolLoading) {
                    requestSchoolList();
                }
                break;
        }
    }

    private void requestSchoolList() {
        String cityName = cityText.getText().toString();
        // A region must be picked first; the city text is only filled by the picker callback.
        if (StringUtils.isEmpty(cityName)) {
            ToastUtils.show(getResources().getString(R.string.tv_hint_city_register));
            return;
        }

        schoolLoading = true;
        String key = "cityId";
        String value = cityId;
        // A county id, when present, narrows the lookup: key boroughId with countyId, otherwise
        // key cityId with cityId.
        if (!StringUtils.isEmpty(countyId)) {
            key = "boroughId";
            value = countyId;
        }
        String url = "getschoollist";
        postData(url, new String[]{key}, new String[]{value}, url, this);
    }

    private void submitInfo() {
        final String name = StringUtils.getText(nameEdit);
        final String email = StringUtils.getText(emailEdit);
        final String city = StringUtils.getText(cityText);
        final String school = StringUtils.getText(schoolText);

        // Region and school are not checked here; updateNextButton enables the next button only
        // when all four fields are filled.
        if (!StringUtils.isValidName(name)) {
            ToastUtils.show(getResources().getString(R.string.complete_invalid_name));
            return;
        }

        if (StringUtils.isEmpty(email) || !StringUtils.isValidEmail(email)) {
            ToastUtils.show(getResources().getString(R.string.complete_invalid_email));
            return;
        }

        // Recreated each time so the request sends the values currently shown
        cityDialog = new ConfirmDialog(context, new ConfirmDialog.DialogClickListener() {
            @Override
            public void onCancelClick(ConfirmDialog dialog, View view) {
                if (cityDialog != null) {
                    cityDialog.dismiss();
                }
            }

            @Override
            public void onConfirmClick(ConfirmDialog dialog, View view) {
                if (cityDialog != null) {
                    cityDialog.dismiss();
                }
                showLoading(getResources().getString(R.string.dialog_msg_wait));
                String url = "teacher/doperpectinformation";
                postData(url, new String[]{"nameInChinese", "email", "schoolName", "schoolId"}, new String[]{name, email, school, schoolId}, url, PerfectInfoActivity.this);
            }
        });
        if (cityDialog != null && !isFinishing()) {
            StringBuilder sb = new StringBuilder();
            // The summary lists name, email, region and school on separate lines for the user to
            // check before sending.
            sb.append("姓名: ").append(name).append("\n").append("邮箱: ").append(email).append("\n").append("地区: ").append(city).append("\n").append("学校: ").append(school);
            cityDialog.setMessage(sb.toString());
            cityDialog.show();
        }
    }

    /**
     * show controls only whether the wait dialog appears; the request carries no parameters.
     */
    private void requestAreaList(Boolean show) {
        if (show) {
            showLoading(getResources().getString(R.string.dialog_msg_wait));
        }
        String url = "getarealist";
        postData(url, new String[]{}, new String[]{}, url, this);
    }

    private void login() {
        // Reuses the account and password value stored under sp_login_account and sp_login_psw;
        // the password sent is the MD5 of that stored value, with device token, type, OS version
        // and IP address alongside.
        String account = SpUtils.getString("sp_login_account", "");
        String pswMd5 = SpUtils.getString("sp_login_psw", "");
        String url = "login";
        postData(url, new String[]{"deviceToken", "driverType", "osv", "ip", "username", "password"}, new String[]{DeviceInfo.getDeviceToken(), DeviceInfo.getDriverType(), DeviceInfo.getOsVersion(), DeviceInfo.getIpAddress(), account, Md5Utils.md5(pswMd5)}, url, this);
    }

    @Override
    public void onSuccess(final String response, String requestTag) {
        switch (requestTag) {
            case "getarealist":
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }

                // The picker is opened here only if a city tap is waiting for this data; otherwise
                // the list is kept for later.
                provinceList = JsonUtils.fromJsonArray(response, ProvinceEntity.class);
                if (StringUtils.isNotEmpty(provinceList)) {
                    if (pendingCityPick) {
                        buildCityPicker();
                    }
                }
                break;
            case "getschoollist":
                // The flag is cleared before parsing so a further tap can request again.
                schoolLoading = false;
                SchoolListEntity school = JsonUtils.fromJson(response, SchoolListEntity.class);
                openSchoolSelect(school);
                break;
            case "teacher/doperpectinformation":
                // A saved profile leads straight into login, so the dialog shown at confirm is
                // dismissed only by the login result.
                login();
                break;
            case "login":
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // User info is saved off the main thread; goToExam then posts the navigation back
                // to the main thread.
                ThreadUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        LoginHelper.saveUserInfo(response);
                        goToExam();
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailure(final String err, String requestTag) {
        switch (requestTag) {
            case "getarealist":
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                NetworkUtils2.showError(err);
                break;
            case "getschoollist":
                schoolLoading = false;
                // A failed school lookup still opens the selection screen, only without a
                // preloaded list.
                openSchoolSelect(null);
                break;
            case "login":
            case "teacher/doperpectinformation":
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                NetworkUtils2.showErrorWithContext(context, err);
                break;
        }
    }

    private void goToExam() {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, ExamMainActivity.class);
                startActivity(intent);
                // The exam screen is started first, then the application is asked to finish the
                // other activities.
                MyApplication.getInstance().finishOtherActivities();
            }
        });
    }

    protected void showLoading(String msg) {
        // Created on first use and reused, so later calls only change the message.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(context);
        }
        if (loadingDialog != null) {
            loadingDialog.setMessage(msg);
            loadingDialog.show();
        }
    }

    private void buildCityPicker() {
        // Example: a province with two cities, the second having three counties, adds one province
        // item, two city items and the county lists [] and [three items], keeping all indices
        // aligned.
        for (ProvinceEntity tempProvince : provinceList) {
            SelectItemEntity item = new SelectItemEntity();
            String provinceId = tempProvince.getId();
            item.provinceId = provinceId;
            item.name = tempProvince.getName();
            provinceItems.add(item);

            List<ProvinceEntity.CityEntity> cityList = tempProvince.getCity();
            ArrayList<SelectItemEntity> temp1 = new ArrayList<>();
            ArrayList<ArrayList<SelectItemEntity>> temp2 = new ArrayList<>();
            if (StringUtils.isNotEmpty(cityList)) {
                for (ProvinceEntity.CityEntity tempCity : cityList) {
                    SelectItemEntity item1 = new SelectItemEntity();
                    item1.provinceId = provinceId;
                    String tempCityId = tempCity.getId();
                    item1.cityId = tempCityId;
                    item1.name = tempCity.getName();
                    temp1.add(item1);

                    List<ProvinceEntity.CityEntity.CountyEntity> countyList = tempCity.getCounty();
                    ArrayList<SelectItemEntity> temp3 = new ArrayList<>();
                    if (countyList != null && countyList.size() > 0) {
                        for (ProvinceEntity.CityEntity.CountyEntity tempCounty : countyList) {
                            SelectItemEntity item2 = new SelectItemEntity();
                            item2.provinceId = provinceId;
                            item2.cityId = tempCityId;
                            item2.countyId = tempCounty.getId();
                            item2.name = tempCounty.getName();
                            temp3.add(item2);
                        }
                    }
                    temp2.add(temp3);
                }
            }
            cityItems.add(temp1);
            countyItems.add(temp2);
        }

        // The dialog is reused across builds, and its selection is reset to the first province,
        // city and county.
        if (cityPicker == null) {
            cityPicker = new CityPickerDialog(context);
        }
        cityPicker.setPicker(provinceItems, cityItems, countyItems, true);
        cityPicker.setSelectOptions(0, 0, 0);
        cityPicker.setOnCityPickedListener(new CityPickerDialog.OnCityPickedListener() {
            @Override
            public void onCityPicked(final int provinceIndex, final int cityIndex, final int countyIndex) {
                ThreadUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        StringBuilder info = new StringBuilder();
                        // Both ids are reset first so a previous county cannot carry over to a
                        // city without counties; requestSchoolList then falls back to cityId.
                        cityId = "";
                        countyId = "";

                        // Each index is range-checked, so a missing level just leaves its part out
                        // of the text; e.g. indices (1, 0, 2) give "Province-City-County" when
                        // counties exist and only "Province-City" when they do not.
                        if (provinceItems.size() > provinceIndex) {
                            SelectItemEntity itemEntity1 = provinceItems.get(provinceIndex);
                            if (itemEntity1 != null) {
                                info.append(itemEntity1.getName());
                            }
                        }

                        if (cityItems.size() > provinceIndex) {
                            ArrayList<SelectItemEntity> cityEntities = cityItems.get(provinceIndex);
                            if (StringUtils.isNotEmpty(cityEntities) && cityEntities.size() > cityIndex) {
                                SelectItemEntity itemEntity2 = cityEntities.get(cityIndex);
                                if (itemEntity2 != null) {
                                    info.append("-").append(itemEntity2.getName());
                                    cityId = itemEntity2.getCityId();
                                }
                            }
                        }

                        if (countyItems.size() > provinceIndex) {
                            ArrayList<ArrayList<SelectItemEntity>> counties = countyItems.get(provinceIndex);
                            if (StringUtils.isNotEmpty(counties) && counties.size() > cityIndex) {
                                ArrayList<SelectItemEntity> countyEntities = counties.get(cityIndex);
                                if (StringUtils.isNotEmpty(countyEntities) && countyEntities.size() > countyIndex) {
                                    SelectItemEntity itemEntity3 = countyEntities.get(countyIndex);
                                    if (itemEntity3 != null) {
                                        info.append("-").append(itemEntity3.getName());
                                        countyId = itemEntity3.getCountyId();
                                    }
                                }
                            }
                        }

                        // Widget updates are posted back to the main thread because this work runs
                        // in the background.
                        ThreadUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                cityText.setText(info.toString());
                                // A new region clears the shown school, and the next button is
                                // rechecked.
                                schoolText.setText("");
                                updateNextButton();
                            }
                        });
                    }
                });
            }
        });
        if (!isFinishing()) {
            cityPicker.show();
        }
    }

    private void openSchoolSelect(SchoolListEntity entity) {
        // jump_tag tells the selection screen it was opened from this form; the school list is
        // attached only when non-empty.
        Intent intent = new Intent(context, SelectSchoolActivity.class);
        intent.putExtra("jump_tag", "jump_from_complete");
        if (entity != null && StringUtils.isNotEmpty(entity.getSchoolList())) {
            intent.putExtra("extra_response_data", (Serializable) entity.getSchoolList());
        }
        // Request code 1000 is the one onActivityResult checks for.
        startActivityForResult(intent, 1000);
        overridePendingTransition(R.anim.push_bottom_in, R.anim.alpha_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request 1000 with data counts; the picked entry arrives as a
        // CityEntity under cityEntity, and its id becomes schoolId.
        if (resultCode == RESULT_OK && requestCode == 1000 && data != null) {
            CityEntity entity = (CityEntity) data.getSerializableExtra("cityEntity");
            if (entity != null) {
                schoolId = entity.getId();
                schoolText.setText(entity.getName());
                updateNextButton();
            }
        }
    }

    private void updateNextButton() {
        if (InputBinder.allNotEmpty(nameEdit, emailEdit, cityText, schoolText)) {
            nextButton.setEnabled(true);
        } else {
            nextButton.setEnabled(false);
        }
    }

    /**
     * Same double-press exit as the entry screen: a press more than 2000 ms after the last hint
     * shows the hint again, an earlier one exits, and the key is always consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retValue;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((System.currentTimeMillis() - lastBackTime) > 2000) {
                ToastUtils.show(getResources().getString(R.string.exit_double_click));
                lastBackTime = System.currentTimeMillis();
            } else {
                MyApplication.getInstance().exitApp(true);
            }
            retValue = true;
        } else {
            retValue = super.onKeyDown(keyCode, event);
        }
        return retValue;
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the activity goes away so it is not left attached to a
        // destroyed window.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Registered for both text fields; each change reruns updateNextButton.
     */
    class InputChangeWatcher implements InputBinder.TextChangeCallback {

        @Override
        public void onChanged() {
            updateNextButton();
        }
    }
}
