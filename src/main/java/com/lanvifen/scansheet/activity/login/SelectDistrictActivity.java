/*
 * Lets the user choose a county, then opens the school list for it. On create, and on each
 * "filter_location_changed" broadcast until a location has been handled, it reads a saved location
 * JSON from shared preferences. If one is found, it shows the province and city and posts the
 * coordinates to fetch nearby counties, which fill a three-column grid. Otherwise it shows a
 * failure layout with a link to the app settings. The city text, change-city and manual-selection
 * views load the full area list if it is not yet held, then build a three-level picker. Tapping a
 * grid cell or confirming the picker starts SelectSchoolActivity with a county id, a city id and a
 * zone string, then finishes this screen.
 */
package com.lanvifen.scansheet.activity.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.a.a.d.d;
import com.a.a.f.b;
import com.baidu.location.BDLocation;
import com.lanvifen.scansheet.MyApplication;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.base.BaseNetActivity;
import com.lanvifen.scansheet.b.ResultListener;
import com.lanvifen.scansheet.entity.LoginCountyEntity;
import com.lanvifen.scansheet.entity.ProvinceEntity;
import com.lanvifen.scansheet.entity.SelectItemEntity;
import com.lanvifen.scansheet.utils.ButtonScaleUtils;
import com.lanvifen.scansheet.utils.JsonUtils;
import com.lanvifen.scansheet.utils.SpUtils;
import com.gyf.immersionbar.ImmersionBar;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择区县
 */
public class SelectDistrictActivity extends BaseNetActivity implements View.OnClickListener, ResultListener {

    /**
     * Registered in onCreate and unregistered in onDestroy. It only acts while locationSaved is
     * false.
     */
    private BroadcastReceiver locationReceiver; //定位数据更新广播
    /**
     * Parsed in onLocationReceived. The grid click handler reads province and city from it; the
     * grid only gets counties from the request sent right after parsing, so it is set before any
     * cell can be tapped.
     */
    private BDLocation location;
    private b<SelectItemEntity> pickerView;
    /**
     * provinceItems, cityItems and countyItems are parallel: index i of each belongs to the same
     * province, and cityItems.get(i).get(j) matches countyItems.get(i).get(j). A province with two
     * cities gives cityItems.get(i) and countyItems.get(i) two entries each.
     */
    private List<SelectItemEntity> provinceItems = new ArrayList<>();//省级列表
    private List<List<SelectItemEntity>> cityItems = new ArrayList<>();//地市列表
    private List<List<List<SelectItemEntity>>> countyItems = new ArrayList<>();//县城列表
    /**
     * Stays null until the area-list request succeeds. While it is null, showDistrictPicker sends
     * the request again.
     */
    private List<ProvinceEntity> provinces;//区域数据列表
    /**
     * Replaced on each successful local-borough response. The grid click handler indexes it by
     * adapter position.
     */
    private List<LoginCountyEntity> counties;//当前地区区县
    private CommonAdapter<LoginCountyEntity> districtAdapter;//区县adapter
    /**
     * Set by the first onLocationReceived. After that, broadcasts are ignored, so the location is
     * not parsed again and the county request is not resent.
     */
    private boolean locationSaved;
    private ImageView imageTopbarLeft;
    private RelativeLayout searchSchoolLayout;
    private TextView locationCityText;
    private TextView changeCityText;
    private RecyclerView districtList;
    private RelativeLayout locationSuccessLayout;
    private TextView manualSelectionText;
    private TextView openLocationText;
    private RelativeLayout locationFailureLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_district);
        ImmersionBar.with(this).statusBarDarkFont(true).init();
        initViews();
        // Runs before the receiver is registered. If a location is already saved, locationSaved
        // becomes true here and later broadcasts change nothing.
        refreshLocationView();
        locationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!locationSaved) {
                    refreshLocationView();
                }
            }
        };
        IntentFilter filter = new IntentFilter("filter_location_changed");
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(locationReceiver, filter);
    }

    private void refreshLocationView() {
        // The empty default means no location has been stored yet, which selects the failure
        // layout.
        String json = SpUtils.getString("sp_login_account_bdlocation", "");
        if (TextUtils.isEmpty(json)) {
            // INVISIBLE rather than GONE keeps the hidden layout's space, so the two layouts can
            // swap without the screen shifting.
            locationSuccessLayout.setVisibility(View.INVISIBLE);
            locationFailureLayout.setVisibility(View.VISIBLE);
        } else {
            locationSuccessLayout.setVisibility(View.VISIBLE);
            locationFailureLayout.setVisibility(View.INVISIBLE);
            onLocationReceived(json);
        }
    }

    private void initViews() {
        imageTopbarLeft = findViewById(R.id.image_topbar_left);
        searchSchoolLayout = findViewById(R.id.rl_search_school);
        locationCityText = findViewById(R.id.tv_location_city);
        changeCityText = findViewById(R.id.tv_change_city);
        districtList = findViewById(R.id.rv_district_list);
        locationSuccessLayout = findViewById(R.id.rl_location_success);
        manualSelectionText = findViewById(R.id.tv_manual_selection_school);
        openLocationText = findViewById(R.id.tv_open_location);
        locationFailureLayout = findViewById(R.id.rl_location_failure);

        ButtonScaleUtils.setScaleOnTouch(manualSelectionText);
        ButtonScaleUtils.setScaleOnTouch(openLocationText);

        // All six views share onClick, which dispatches by view id.
        imageTopbarLeft.setOnClickListener(this);
        searchSchoolLayout.setOnClickListener(this);
        locationCityText.setOnClickListener(this);
        changeCityText.setOnClickListener(this);
        manualSelectionText.setOnClickListener(this);
        openLocationText.setOnClickListener(this);

        //区县列表
        districtList.setLayoutManager(new GridLayoutManager(mContext, 3));
        // The same spacing goes on all four sides, so with spacing s two neighbouring cells end up
        // 2s apart and edge cells sit s from the list border.
        districtList.addItemDecoration(new RecyclerView.ItemDecoration() {

            // getDimension returns pixels as a float; the cast truncates it.
            int spacing = (int) getResources().getDimension(R.dimen.m7dp);

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.left = spacing;
                outRect.right = spacing;
                outRect.bottom = spacing;
                outRect.top = spacing;
            }
        });
        districtAdapter = new CommonAdapter<LoginCountyEntity>(this, R.layout.item_district_list) {
            @Override
            protected void convert(ViewHolder holder, LoginCountyEntity loginCountyEntity, int position) {
                holder.setText(R.id.tv_district_name, loginCountyEntity.getName());
            }
        };
        districtAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int i) {
                // Builds the zone as "province-city-county", with province and city from the
                // parsed location and the county from the tapped entry.
                String cityDesc = String.format("%s-%s-%s", location.getProvince(), location.getCity(), counties.get(i).getName());
                locationCityText.setText(cityDesc);
                //跳转
                Intent intent = new Intent(mContext, SelectSchoolActivity.class);
                // These are the same extra keys openSchoolList uses, so SelectSchoolActivity gets
                // the same shape from either path.
                intent.putExtra("countyId", counties.get(i).getCounty_id());
                intent.putExtra("cityId", counties.get(i).getCity_id());
                intent.putExtra("zone", cityDesc);
                startActivity(intent);
                // Finishing removes this screen, so Back from the school list skips it.
                finish();
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder viewHolder, int i) {
                // Returning false leaves long presses unconsumed.
                return false;
            }
        });
        districtList.setAdapter(districtAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_topbar_left:
                finish();
                break;
            case R.id.rl_search_school:
                openSearchSchool();
                break;
            // All three views lead to the same area picker.
            case R.id.tv_location_city:
            case R.id.tv_change_city:
            case R.id.tv_manual_selection_school:
                //手动选择选校，切换城市，修改当前地区信息
                showDistrictPicker();
                break;
            case R.id.tv_open_location:
                //跳转应用设置，开启定位权限
                openAppSettings(this);
                break;
        }
    }

    /**
     * 收到定位信息
     *
     * @param json 定位json
     */
    private void onLocationReceived(String json) {
        // Marked before parsing, so any broadcast that arrives afterwards is ignored.
        locationSaved = true;
        //解析json
        location = JsonUtils.fromJson(json, BDLocation.class);
        // Shows "province-city"; a later grid or picker choice overwrites it with the full zone.
        // The request below sends longitude, latitude, province, city and cityCode as parallel key
        // and value arrays, and passes the path again as the tag that onSuccess switches on.
        locationCityText.setText(String.format("%s-%s", location.getProvince(), location.getCity()));
        //获取当前地区信息
        postWithProgress("https://capi.service.example/he/teacher/crm/getlocalborough", new String[]{"longitude", "latitude", "province", "city", "cityCode"}, new String[]{String.valueOf(location.getLongitude()), String.valueOf(location.getLatitude()), location.getProvince(), location.getCity(), location.getCityCode()}, "https://capi.service.example/he/teacher/crm/getlocalborough", this, true);
    }

    /**
     * 展示区域选择面板
     */
    protected void showDistrictPicker() {
        // A non-null but empty list still goes to buildPicker, which then builds a picker with no
        // data.
        if (provinces != null) {//有数据-生成选择面板
            buildPicker();
        } else {//无数据-获取区域数据
            // On success, onSuccess stores provinces and calls buildPicker, so the picker appears
            // once the data loads. If the request fails, provinces stays null and the next tap
            // retries.
            postWithProgress("https://capi.service.example/he/teacher/crm/getarealist", null, null, "https://capi.service.example/he/teacher/crm/getarealist", this, true);
        }
    }

    /**
     * 构建区域面板
     */
    private void buildPicker() {
        // The picker and the three lists are built only once per activity. Later calls skip to the
        // last line, so reopening adds no duplicate entries.
        if (pickerView == null) {
            if (provinces != null && provinces.size() > 0) {//需要获取全部数据
                for (ProvinceEntity provinceEntity : provinces) {//省级市县

                    // Every province is added even when it has no cities. The matching cityItems
                    // and countyItems entries added below keep the indices aligned.
                    SelectItemEntity provinceItem = new SelectItemEntity();
                    provinceItem.provinceId = provinceEntity.getId();
                    provinceItem.name = provinceEntity.getName();
                    provinceItems.add(provinceItem);

                    List<ProvinceEntity.CityEntity> cities = provinceEntity.getCity();//地市
                    List<SelectItemEntity> cityList = new ArrayList<>();//地市数据
                    List<List<SelectItemEntity>> countyList = new ArrayList<>();//县城数据
                    if (cities != null && cities.size() > 0) {
                        for (ProvinceEntity.CityEntity cityEntity : cities) {

                            SelectItemEntity cityItem = new SelectItemEntity();
                            // The city item takes its province id from the city record, while
                            // county items take it from the enclosing province.
                            cityItem.provinceId = cityEntity.getProvince_id();
                            cityItem.cityId = cityEntity.getId();
                            cityItem.name = cityEntity.getName();
                            cityList.add(cityItem);

                            List<ProvinceEntity.CityEntity.CountyEntity> counties = cityEntity.getCounty();//县城
                            List<SelectItemEntity> itemCountyList = new ArrayList<>();
                            if (counties != null && counties.size() > 0) {

                                for (ProvinceEntity.CityEntity.CountyEntity county : counties) {

                                    SelectItemEntity countyItem = new SelectItemEntity();
                                    countyItem.provinceId = provinceEntity.getId();
                                    countyItem.cityId = cityEntity.getId();
                                    countyItem.countyId = county.getId();
                                    countyItem.name = county.getName();
                                    itemCountyList.add(countyItem);

                                }
                            }
                            // One county list is added per city, even an empty one, so the county
                            // index keeps matching the city index.
                            countyList.add(itemCountyList);
                        }
                    }
                    cityItems.add(cityList);
                    countyItems.add(countyList);
                }
            }
            //构建选择面板
            pickerView = new com.a.a.b.a_2(this, new d() {
                @Override
                public void a(int options1, int options2, int options3, View v) {
                    //返回的分别是三个级别的选中位置
                    try {
                        // options1, options2 and options3 index the province, city and county
                        // levels of the parallel lists. The city id always comes from the city
                        // level.
                        String cityId = cityItems.get(options1).get(options2).getCityId();
                        // Stays empty when no county level is selected.
                        String countyId = "";
                        // A province "A", city "B" and county "C" give "A-B-C" with C's county id.
                        // If options3 is negative, the result is "A-B" with countyId "".
                        StringBuilder zone = new StringBuilder(provinceItems.get(options1).getName() + "-" + cityItems.get(options1).get(options2).getName());
                        if (options3 >= 0) {
                            zone.append("-").append(countyItems.get(options1).get(options2).get(options3).getName());
                            countyId = countyItems.get(options1).get(options2).get(options3).getCountyId();
                        }
                        locationCityText.setText(zone);
                        openSchoolList(countyId, cityId, zone.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).a(R.layout.layout_pickerview, new com.a.a.d.a_2() {
                @Override
                public void a(View v) {
                    // R.layout.layout_pickerview must contain btnSubmit and btnCancel; if either
                    // is missing, findViewById returns null and setting its listener throws.
                    final TextView btnSubmit = (TextView) v.findViewById(R.id.btnSubmit);
                    TextView btnCancel = (TextView) v.findViewById(R.id.btnCancel);
                    btnSubmit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pickerView.k();
                            pickerView.f();
                        }
                    });
                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pickerView.f();
                        }
                    });
                }
            }).a(15)
                    .a(30, 0, -30)
                    .a(2.5f)
                    .b(mContext.getResources().getColor(R.color.line_color))
                    .c(mContext.getResources().getColor(R.color.text_black_color_1))
                    .d(mContext.getResources().getColor(R.color.text_black_color_3))
                    .a();
            //设置数据
            pickerView.a(provinceItems, cityItems, countyItems);
        }
        pickerView.d();
    }

    /**
     * 打开地区学校列表界面
     *
     * @param countyId 区县
     * @param cityId   地市
     * @param zone     地市描述
     */
    private void openSchoolList(String countyId, String cityId, String zone) {
        // countyId may be an empty string when the picker had no county level.
        Intent intent = new Intent(mContext, SelectSchoolActivity.class);
        intent.putExtra("countyId", countyId);
        intent.putExtra("cityId", cityId);
        intent.putExtra("zone", zone);
        startActivity(intent);
        // Finishing here matches the grid path, so Back from the school list does not return to
        // this screen.
        finish();
    }

    /**
     * 打开搜索学校面板
     */
    private void openSearchSchool() {
        // This path does not finish the activity, so Back from the search screen returns here.
        startActivity(new Intent(mContext, SearchSchoolActivity.class));
    }

    private void openAppSettings(Context context) {
        // The "package:" URI names this app, so the settings page opens on its own details.
        Uri packageURI = Uri.parse("package:" + context.getPackageName());
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
        context.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The application may not hold a location client, hence the null check. This runs on every
        // resume, including the return from app settings.
        com.baidu.location.e mLocationClient = MyApplication.getInstance().getLocationClient();
        if (mLocationClient != null) {
            mLocationClient.a();
        }
    }

    @Override
    public void onSuccess(String data, String path) {
        // Each case string must match exactly the tag passed to postWithProgress, or the response
        // is dropped.
        switch (path) {
            case "https://capi.service.example/he/teacher/crm/getarealist":
                // Once stored, later picker taps skip the request and go straight to buildPicker.
                provinces = JsonUtils.fromJsonArray(data, ProvinceEntity.class);
                buildPicker();
                break;
            case "https://capi.service.example/he/teacher/crm/getlocalborough":
                // The same list is handed to the adapter, and the click handler indexes counties
                // by position, so the two must stay the same list.
                counties = JsonUtils.fromJsonArray(data, LoginCountyEntity.class);
                districtAdapter.a(counties);
                break;
        }
    }

    @Override
    public void onFailure2(String data, String path, String toastMsg) {
        // Failures change no state. The local-borough case does nothing, and an area-list failure
        // leaves provinces null so the next tap retries.
        switch (path) {
            case "https://capi.service.example/he/teacher/crm/getlocalborough":
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate, so the receiver does not outlive the
        // activity.
        if (locationReceiver != null) {
            unregisterReceiver(locationReceiver);
        }
    }
}
