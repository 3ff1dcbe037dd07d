/*
 * Lets the user choose a school for an area and hands the choice back by broadcast. On creation it
 * reads the area from the intent, or from the last saved choice, and requests that area's school
 * list. It also listens for a "filter_search_goschool" broadcast that replaces the area and
 * reloads. The area picker is built once, after the area list has been fetched, from three
 * index-aligned lists; a confirmed selection updates the area text and reloads schools. The school
 * response fills the adapter, the floating section header and the letter index. Tapping a school
 * saves the area, broadcasts the school's name and id, and finishes the selection screens.
 */
package com.lanvifen.scansheet.activity.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.a.a.d.d;
import com.a.a.f.b;
import com.lanvifen.scansheet.MyApplication;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.base.BaseNetActivity;
import com.lanvifen.scansheet.b.ResultListener;
import com.lanvifen.scansheet.entity.ProvinceEntity;
import com.lanvifen.scansheet.entity.SchoolListEntity;
import com.lanvifen.scansheet.entity.SelectItemEntity;
import com.lanvifen.scansheet.utils.ButtonScaleUtils;
import com.lanvifen.scansheet.utils.JsonUtils;
import com.lanvifen.scansheet.utils.SpUtils;
import com.lanvifen.scansheet.utils.ToastUtils;
import com.lanvifen.scansheet.view.LetterSortView;
import com.gyf.immersionbar.ImmersionBar;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Network results arrive through ResultListener; each request carries a key string, and onSuccess
 * and onFailure2 switch on that key.
 */
public class SelectSchoolActivity extends BaseNetActivity implements View.OnClickListener, ResultListener {
    private ImageView backButton; //返回
    private SelectSchoolActivity.SchoolListAdapter schoolAdapter;
    private TextView changeCityText; //切换城市
    private RelativeLayout searchLayout; //搜索
    private TextView indicatorText; //列表头悬浮文字
    private RecyclerView districtList; //学校列表
    /**
     * Holds the last school list from the server; item clicks index into it by adapter position,
     * so it must be the same list given to schoolAdapter.
     */
    private List<SchoolListEntity.SchoolListBean> schoolList;
    private LetterSortView letterSortView; //右边索引view
    private float indicatorY; //列表头文字原始y
    private TextView alphaDialogText;
    private LinearLayout phoneLayout;
    private LinearLayout noSchoolLayout;//没有更多学校
    /*左上角选择的区域*/
    private TextView locationText;
    private BroadcastReceiver receiver;

    private List<ProvinceEntity> provinceList; // 获取服务器数据
    private b<SelectItemEntity> pickerView; // 地区选择器
    /**
     * The three lists are parallel: cityItems.get(p) holds the cities of provinceItems.get(p), and
     * countyItems.get(p).get(c) holds the counties of that city, so one set of picker positions
     * indexes all three.
     */
    private List<SelectItemEntity> provinceItems = new ArrayList<>();// 一级选项数据
    private List<List<SelectItemEntity>> cityItems = new ArrayList<>(); // 二级选项数据
    private List<List<List<SelectItemEntity>>> countyItems = new ArrayList<>();// 三级选项数据
    /**
     * Set to an empty string when only a province and a city are picked; it is sent as boroughId.
     */
    private String countyId; //选中的城区code
    private String cityId; //选中的城市code
    private String zone; //选中的区域名

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_school);
        ImmersionBar.with(this).statusBarDarkFont(true).init();
        // initViews must run first, because initData5 writes locationText and starts the request
        // whose result fills the list views.
        initViews();
        initData5();
    }

    /**
     * 获取传递参数，控制状态
     */
    private void initData5() {
        Intent intent = getIntent();
        countyId = intent.getStringExtra("countyId");
        cityId = intent.getStringExtra("cityId");
        zone = intent.getStringExtra("zone");

        // Only when both ids are missing from the intent does it fall back to the area saved by
        // the last school pick; if just one is present, the other stays null from getStringExtra.
        if (TextUtils.isEmpty(countyId) && TextUtils.isEmpty(cityId)) {
            countyId = SpUtils.getString2("sp_login_account_countyid", "");
            cityId = SpUtils.getString2("sp_login_account_cityid", "");
            zone = SpUtils.getString2("sp_login_account_zone", "");
        }
        locationText.setText(zone);

        // The request key equals the path, so the callbacks match it as "crm/getschoollist"; the
        // county id goes out as boroughId.
        postWithProgressAndCode("crm/getschoollist", new String[]{"boroughId", "cityId"},
                new String[]{countyId, cityId},
                "crm/getschoollist", this, true, "120062");

        //广播监听器
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast carries the new area in the extras mTx, mCountyId and mCityId,
                // which replace the current ones before the reload.
                zone = intent.getStringExtra("mTx");
                countyId = intent.getStringExtra("mCountyId");
                cityId = intent.getStringExtra("mCityId");
                locationText.setText(zone);
                //获取参数，成功调用
                postWithProgressAndCode("crm/getschoollist", new String[]{"boroughId", "cityId"},
                        new String[]{countyId, cityId},
                        "crm/getschoollist", SelectSchoolActivity.this, true, "120062");
                // Must run after setText, because it reads the selection back from locationText;
                // it does nothing until the picker exists.
                syncPickerSelection();
            }
        };
        IntentFilter filter = new IntentFilter("filter_search_goschool");
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(receiver, filter);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Relies on initData5 having run in onCreate, since that is where receiver is assigned.
        unregisterReceiver(receiver);
    }

    private void initViews() {
        /*返回*/
        backButton = findViewById(R.id.image_topbar_left);
        backButton.setOnClickListener(this);

        /*搜索*/
        searchLayout = findViewById(R.id.rl_search_school);

        /*切换城市*/
        locationText = findViewById(R.id.tv_location_city);
        locationText.setOnClickListener(this);
        changeCityText = findViewById(R.id.tv_change_city);
        changeCityText.setOnClickListener(this);
        /*列表*/
        districtList = findViewById(R.id.rv_district_list);
        indicatorText = findViewById(R.id.tv_recycler_indicator);

        letterSortView = findViewById(R.id.letter_view);
        alphaDialogText = findViewById(R.id.tv_alpha_dialog);
        phoneLayout = findViewById(R.id.ll_yikew_phone);
        phoneLayout.setOnClickListener(this);
        searchLayout.setOnClickListener(this);
        ButtonScaleUtils.setScaleOnTouch(phoneLayout);

        // Created empty; onSuccess supplies the data after each school-list response.
        schoolAdapter = new SelectSchoolActivity.SchoolListAdapter(activity, R.layout.item_school_list);
        schoolAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // The position is valid for schoolList because onSuccess hands that same list to
                // the adapter.
                SchoolListEntity.SchoolListBean initialEntity = schoolList.get(position);
                String schoolname = initialEntity.getName();
                String schoolid = initialEntity.getId();
                // The current area is saved so that a later visit without intent extras reopens on
                // it (see initData5).
                SpUtils.putString("sp_login_account_countyid", countyId);
                SpUtils.putString("sp_login_account_cityid", cityId);
                SpUtils.putString("sp_login_account_zone", zone);

                // The school name and id leave this screen only through the "filter_school"
                // broadcast.
                Intent mIntent = new Intent("filter_school");
                mIntent.putExtra("filter_school_name", schoolname);
                mIntent.putExtra("filter_school_id", schoolid);
                activity.sendBroadcast(mIntent);
                MyApplication.getInstance().finishActivity(SelectDistrictActivity.class);
                MyApplication.getInstance().finishActivity(SelectSchoolActivity.class);
                MyApplication.getInstance().finishActivity(SearchSchoolActivity.class);
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });

        districtList.setLayoutManager(new LinearLayoutManager(activity));
        districtList.setAdapter(schoolAdapter);

        indicatorText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself, so the y position is read only once, after the
                // first layout pass, when getY reflects the laid-out view.
                indicatorText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                indicatorY = indicatorText.getY();
            }
        });

        // 滚动时把第一个可见项的分组字母显示在列表头
        districtList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int lastPosition = -1;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
                // Only a change in the first visible position updates the header; scrolling while
                // row 4 stays first returns early, and when row 5 becomes first the header shows
                // row 5's key.
                if (lastPosition != ((LinearLayoutManager) manager).findFirstVisibleItemPosition()) {
                    lastPosition = ((LinearLayoutManager) manager).findFirstVisibleItemPosition();
                } else {
                    return;
                }

                // With no data, getSectionKey returns an empty string before indexing, so a
                // position of -1 on an empty list is never used.
                String key = schoolAdapter.getSectionKey(lastPosition);

                indicatorText.setText(key);
            }
        });

        letterSortView.setTextView(alphaDialogText);
        letterSortView.setOnTouchingLetterChangedListener(new LetterSortView.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Only the touched letter's first character is compared; -1 means no school key
                // starts with it, and the list stays where it is.
                int position = schoolAdapter.findSectionPosition(s.charAt(0));
                if (position != -1) {
                    districtList.smoothScrollToPosition(position);
                }
            }
        });
        /*没有更多学校*/
        noSchoolLayout = findViewById(R.id.iv_nohave_school);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_topbar_left: //返回
                finish();
                break;
            case R.id.tv_change_city: // 切换城市
            // Both the location text and the change-city text open the same picker.
            case R.id.tv_location_city: // 切换城市
                showCityPicker();
                break;
            case R.id.rl_search_school: // 搜索
                openSearch();
                break;
            case R.id.ll_yikew_phone: // 拨打电话
                callPhone("4001234567");
                break;
        }
    }

    protected void showCityPicker() {
        // Area data is fetched only until one response succeeds; after that provinceList is kept
        // and the picker is built or shown directly, while the first time onSuccess calls
        // initPickerData.
        if(provinceList != null){
            initPickerData();
        }else {
            postWithProgress("https://capi.example/he/teacher/crm/getarealist", null, null,
                    "https://capi.example/he/teacher/crm/getarealist", this, true);
        }
    }

    /**
     * 初始化地址数据
     */
    private void initPickerData() {
        // The picker and its three lists are built only once; without this guard every opening
        // would append another copy of all provinces. With an empty provinceList the picker is
        // still built, with empty lists.
        if (pickerView == null) {
            if (provinceList != null && provinceList.size() > 0) { // 校验
                for (ProvinceEntity middleItemEntity : provinceList) {
                    SelectItemEntity firstItemEntity = new SelectItemEntity();
                    firstItemEntity.provinceId = middleItemEntity.getId();
                    firstItemEntity.name = middleItemEntity.getName();

                    // 一级添加
                    provinceItems.add(firstItemEntity);

                    // 二级选项
                    List<ProvinceEntity.CityEntity> cityEntities = middleItemEntity.getCity();
                    List<SelectItemEntity> secondItems = new ArrayList<>();
                    // Collects one county list per city, in the same order as secondItems, so city
                    // and county indexes line up.
                    List<List<SelectItemEntity>> secondItemList = new ArrayList<>();
                    if (cityEntities != null && cityEntities.size() > 0) { // 校验
                        for (ProvinceEntity.CityEntity leafEntity : cityEntities) {
                            SelectItemEntity finalItemEntity = new SelectItemEntity();
                            finalItemEntity.provinceId = leafEntity.getProvince_id();
                            finalItemEntity.cityId = leafEntity.getId();
                            finalItemEntity.name = leafEntity.getName();
                            secondItems.add(finalItemEntity);

                            // 三级选项
                            List<ProvinceEntity.CityEntity.CountyEntity> countyEntities = leafEntity.getCounty();
                            List<SelectItemEntity> thirdItemList = new ArrayList<>();
                            if (countyEntities != null && countyEntities.size() > 0) {
                                for (ProvinceEntity.CityEntity.CountyEntity leafEntity2 : countyEntities) {
                                    SelectItemEntity finalItemEntity2 = new SelectItemEntity();
                                    // A county entry takes provinceId from its province and cityId
                                    // from its city, so it can later supply both ids on its own.
                                    finalItemEntity2.provinceId = middleItemEntity.getId();
                                    finalItemEntity2.cityId = leafEntity.getId();
                                    finalItemEntity2.countyId = leafEntity2.getId();
                                    finalItemEntity2.name = leafEntity2.getName();
                                    thirdItemList.add(finalItemEntity2);
                                }
                            }
                            // An empty list is still added for a city without counties, keeping
                            // later county lists at the right city index.
                            secondItemList.add(thirdItemList);
                        }
                    }
                    cityItems.add(secondItems);

                    countyItems.add(secondItemList);
                }
            }

            // 选项选择器初始化
            pickerView = new com.a.a.b.a_2(this, new d() {

                @Override
                public void a(int options1, int options2, int options3, View v) {
                    //返回的分别是三个级别的选中位置
                    try {
                        // A county position of -1 means only a province and a city were picked;
                        // countyId is cleared so schools are filtered by city alone. For example,
                        // positions (0, 2, -1) give zone "<province 0>-<city 2>".
                        if (options3 == -1) {
                            //只选择了省、市
                            zone = provinceItems.get(options1).getName()
                                    + "-"
                                    + cityItems.get(options1).get(options2).getName();
                            countyId = "";
                            cityId = cityItems.get(options1).get(options2).getCityId();
                            locationText.setText(zone);

                            postWithProgressAndCode("crm/getschoollist", new String[]{"boroughId", "cityId"},
                                    new String[]{countyId, cityId},
                                    "crm/getschoollist", SelectSchoolActivity.this, true, "120062");
                            return;
                        }
                        //选择了三级  例如"北京市-北京市-东城区"
                        zone = provinceItems.get(options1).getName()
                                + "-"
                                + cityItems.get(options1).get(options2).getName()
                                + "-"
                                + countyItems.get(options1).get(options2).get(options3).getName();
                        //保存选中的区、市id
                        countyId = countyItems.get(options1).get(options2).get(options3).getCountyId();
                        // Both ids come from the county entry, whose cityId was copied from its
                        // parent city in initPickerData.
                        cityId = countyItems.get(options1).get(options2).get(options3).getCityId();

                        locationText.setText(zone);

                        postWithProgressAndCode("crm/getschoollist", new String[]{"boroughId", "cityId"},
                                new String[]{countyId, cityId},
                                "crm/getschoollist", SelectSchoolActivity.this, true, "120062");

                    } catch (Exception e) {
                        // Any indexing error clears the list and shows the no-school state, the
                        // same as an empty server response.
                        schoolAdapter.a();
                        indicatorText.setVisibility(View.INVISIBLE);
                        noSchoolLayout.setVisibility(View.VISIBLE);
                        letterSortView.setLetters(new String[]{});
                        e.printStackTrace();
                    }

                }
            }).a(R.layout.layout_pickerview, new com.a.a.d.a_2() {
                @Override
                public void a(View v) {
                    final TextView tvSubmit = v.findViewById(R.id.btnSubmit);
                    final TextView ivCancel = v.findViewById(R.id.btnCancel);

                    tvSubmit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pickerView.k();
                            pickerView.f();
                        }
                    });

                    ivCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pickerView.f();
                        }
                    });

                }
            }).a(15)
                    .a(30, 0, -30)
                    .a(2.5f)
                    .b(activity.getResources().getColor(R.color.line_color))
                    .c(activity.getResources().getColor(R.color.text_black_color_1))
                    .d(activity.getResources().getColor(R.color.text_black_color_3))
                    .a();
            // The data must be set before syncPickerSelection, which turns the locationText names
            // into positions in these lists.
            pickerView.a(provinceItems, cityItems, countyItems); // 添加数据源
            syncPickerSelection();
        }
        pickerView.d();
    }

    private void syncPickerSelection() {
        // Also called from the broadcast receiver, where the picker may not exist yet;
        // initPickerData syncs it once it is built.
        if (locationText == null) return;
        if (pickerView == null) return;
        String str = locationText.getText().toString();
        // The zone text is split on '-': "A-B-C" gives province A, city B and county C; a missing
        // or unmatched part falls back to index 0.
        String strings[] = str.split("-");
        int pIndex = findProvinceIndex(strings[0]);
        int cIndex = 0;
        if (strings.length > 1) {
            cIndex = findCityIndex(strings[1], pIndex);
        }
        int coIndex = 0;
        if (strings.length > 2) {
            coIndex = findCountyIndex(strings[2], pIndex, cIndex);
        }
        pickerView.a(pIndex, cIndex, coIndex);
    }

    private int findProvinceIndex(String pName) {
        for (int i = 0; i < provinceItems.size(); i++) {
            if (TextUtils.equals(provinceItems.get(i).getName(), pName)) {
                return i;
            }
        }
        // An unmatched name selects the first province.
        return 0;
    }

    private int findCityIndex(String cName, int pIndex) {
        for (int i = 0; i < cityItems.get(pIndex).size(); i++) {
            if (TextUtils.equals(cityItems.get(pIndex).get(i).getName(), cName)) {
                return i;
            }
        }
        return 0;
    }

    private int findCountyIndex(String coName, int pIndex, int cIndex) {
        // Any exception while indexing the county lists is logged, and the first county is
        // selected.
        try {
            for (int i = 0; i < countyItems.get(pIndex).get(cIndex).size(); i++) {
                if (TextUtils.equals(countyItems.get(pIndex).get(cIndex).get(i).getName(), coName)) {
                    return i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 跳转搜索页
     */
    private void openSearch() {
        startActivity(new Intent(activity, SearchSchoolActivity.class));
    }

    @Override
    public void onSuccess(String mData, final String url) {
        switch (url) {
            case "https://capi.example/he/teacher/crm/getarealist":
                // The area list is stored so that later picker openings skip the request; the
                // picker is then built and shown.
                provinceList = JsonUtils.fromJsonArray(mData, ProvinceEntity.class);
                initPickerData();
                break;
            case "crm/getschoollist":
                try {
                    SchoolListEntity schoolListEntity = JsonUtils.fromJson(mData, SchoolListEntity.class);
                    schoolList = schoolListEntity.getSchoolList();
                    // A null or empty list shows the no-school state and clears the index letters.
                    if (schoolList != null && schoolList.size() > 0) {
                        indicatorText.setVisibility(View.VISIBLE);
                        // The header starts on the first school's key before any scroll event.
                        indicatorText.setText(schoolList.get(0).getKey());
                        noSchoolLayout.setVisibility(View.GONE);
                        schoolAdapter.a(schoolList);
                        // TreeSet drops duplicate keys and sorts the rest, so keys B, A, B give
                        // the side index the letters [A, B].
                        TreeSet<String> schoollistsort = new TreeSet<>();
                        for (int i = 0; i < schoolList.size(); i++) {
                            schoollistsort.add(schoolList.get(i).getKey());
                        }
                        String[] letters = schoollistsort.toArray(new String[schoollistsort.size()]);
                        letterSortView.setLetters(letters);
                    } else {
                        schoolAdapter.a();
                        indicatorText.setVisibility(View.INVISIBLE);
                        noSchoolLayout.setVisibility(View.VISIBLE);
                        letterSortView.setLetters(new String[]{});
                    }
                } catch (Exception e) {
                    // A parse failure is only logged; the previous list and views stay as they
                    // were.
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onFailure2(String code, final String url, String result) {
        // Only a failed school-list request changes the screen; a failed area-list request leaves
        // everything as it is.
        switch (url) {
            case "crm/getschoollist":
                schoolAdapter.a();
                indicatorText.setVisibility(View.INVISIBLE);
                noSchoolLayout.setVisibility(View.VISIBLE);
                letterSortView.setLetters(new String[]{});
                break;
            default:
                break;
        }
    }

    class SchoolListAdapter extends CommonAdapter<SchoolListEntity.SchoolListBean> {

        public SchoolListAdapter(Context context, int layoutResId) {
            super(context, layoutResId);
        }

        @Override
        protected void convert(ViewHolder holder, SchoolListEntity.SchoolListBean initialEntity, int position) {
            // A row shows its section header only if it is the first row whose key starts with the
            // same character; keys A, A, B show headers on rows 0 and 2.
            if (position == findSectionPosition(getSectionChar(position))) {
                holder.setVisible(R.id.tv_item_indicator, true);
                holder.setText(R.id.tv_item_indicator, initialEntity.getKey());
            } else {
                holder.setVisible(R.id.tv_item_indicator, false);
            }
            holder.setText(R.id.tv_item_school_name, initialEntity.getName());
        }

        public int getSectionChar(int position) {
            // Returns the first character of the key as an int, so it can be compared with
            // findSectionPosition's result.
            return mDatas.get(position).getKey().charAt(0);
        }

        public String getSectionKey(int position) {
            if (mDatas == null || mDatas.size() == 0) {
                return "";
            } else {
                return mDatas.get(position).getKey();
            }
        }

        /**
         * A linear scan that returns the first row whose upper-cased key starts with sectionChar,
         * or -1 when no row does.
         */
        public int findSectionPosition(int sectionChar) {
            for (int i = 0; i < mDatas.size(); i++) {
                int c = mDatas.get(i).getKey().toUpperCase().charAt(0);
                if (c == sectionChar) {
                    return i;
                }
            }
            return -1;
        }
    }

    private void callPhone(String phone) {
        Intent intent;
        try {
            // ACTION_DIAL opens the dialer with the number already filled in; no call is placed by
            // this code.
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            // Shown if starting the dial activity throws.
            ToastUtils.showToastRes(R.string.authority_call_str);
        }
    }

}
