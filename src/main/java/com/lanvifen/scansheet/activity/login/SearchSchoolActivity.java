/*
 * Lets the user choose a school in three ways: by typing a name, from a saved list of earlier
 * picks, or through a province/city/county picker when the school is not found. Typed text goes
 * from the TextWatcher to searchSchools, which switches between the history view and the result
 * view and posts a search; the reply reaches onSuccess by its tag and fills searchAdapter. Picking
 * a result or history row stores county id, city id and a hyphenated zone in SpUtils, broadcasts
 * "filter_school" with the school name and id, and asks MyApplication to finish the district,
 * school-select and search screens. History is read from preferences in onCreate and written back
 * as JSON in onDestroy.
 */
package com.lanvifen.scansheet.activity.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.a.a.f.b;
import com.lanvifen.scansheet.MyApplication;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.base.BaseNetActivity;
import com.lanvifen.scansheet.b.ResultListener;
import com.lanvifen.scansheet.entity.ProvinceEntity;
import com.lanvifen.scansheet.entity.SearchSchoolEntity;
import com.lanvifen.scansheet.entity.SelectItemEntity;
import com.lanvifen.scansheet.helper.InputBinder;
import com.lanvifen.scansheet.utils.ButtonScaleUtils;
import com.lanvifen.scansheet.utils.HighlightUtils;
import com.lanvifen.scansheet.utils.JsonUtils;
import com.lanvifen.scansheet.utils.SpUtils;
import com.lanvifen.scansheet.utils.ToastUtils;
import com.gyf.immersionbar.ImmersionBar;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 注释：搜索学校
 */
public class SearchSchoolActivity extends BaseNetActivity implements View.OnClickListener, ResultListener {
    /**
     * Replaced wholesale by loadHistory when saved JSON exists, appended to on new search picks,
     * shrunk by the row delete icon, and saved again in onDestroy.
     */
    private List<SearchSchoolEntity> historyItems = new ArrayList<>();       //搜索历史
    /**
     * Area tree from the area-list request; it stays null until the first successful reply, and
     * showPicker uses that null to decide whether to fetch.
     */
    private List<ProvinceEntity> provinces;
    /**
     * Parallel picker data, indexed by the picker's wheel positions: provinceItems[i],
     * cityItems[i][j] and countyItems[i][j][k] must line up, which buildPicker guarantees by
     * adding one entry per province and per city even when empty.
     */
    private List<SelectItemEntity> provinceItems = new ArrayList<>();
    private List<List<SelectItemEntity>> cityItems = new ArrayList<>();
    private List<List<List<SelectItemEntity>>> countyItems = new ArrayList<>();     //非二级联动
    /**
     * Created once inside buildPicker; while it is null the three nested lists have not been
     * filled, so they are never filled twice.
     */
    private b<SelectItemEntity> pickerView;


    private ImageView closeImage;
    private ImageView searchEndImage;
    private RecyclerView history_list;
    private EditText schoolNameEdit;
    private ImageView imageTopbarLeft;
    private RelativeLayout searchSchoolLayout;
    private RelativeLayout searchResultLayout;
    private RelativeLayout historyLayout;
    private RecyclerView searchResultList;
    private CommonAdapter<SearchSchoolEntity> historyAdapter;
    private LinearLayout phoneLayout;
    private CommonAdapter<SearchSchoolEntity> searchAdapter;
    private RelativeLayout schoolNotFoundLayout;
    /**
     * Latest search reply; result clicks read it by adapter position, so it must be the same list
     * handed to searchAdapter.
     */
    private List<SearchSchoolEntity> searchResults;
    /**
     * Trimmed current field text, read at bind time by the result highlighter.
     */
    private String keyword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_school);
        ImmersionBar.with(this).statusBarDarkFont(true).init();

        // initViews must come first because loadHistory uses historyAdapter, which is only created
        // in initViews.
        initViews();
        loadHistory();
    }

    private void loadHistory() {
        // The empty default makes a first run keep the initial empty ArrayList.
        String json = SpUtils.getString2("sp_login_search_history", "");
        if (!TextUtils.isEmpty(json)) {
            historyItems = JsonUtils.fromJsonArray(json, SearchSchoolEntity.class);
        }
        historyAdapter.a(historyItems);
    }

    private void initViews() {
        imageTopbarLeft = findViewById(R.id.image_topbar_left);
        imageTopbarLeft.setOnClickListener(this);
        schoolNotFoundLayout = findViewById(R.id.rl_school_not_found);
        schoolNotFoundLayout.setOnClickListener(this);
        searchResultList = findViewById(R.id.rv_search_school_list);
        schoolNameEdit = findViewById(R.id.et_search_school);
        closeImage = findViewById(R.id.image_del_phone);
        searchEndImage = findViewById(R.id.iv_start_search);

        searchSchoolLayout = findViewById(R.id.rl_search_school);
        searchResultLayout = findViewById(R.id.rl_search_layout);
        history_list = findViewById(R.id.rv_search_history_list);
        historyLayout = findViewById(R.id.rl_history_layout);
        phoneLayout = findViewById(R.id.ll_yikew_phone);

        InputBinder.bindClearIcon(schoolNameEdit, closeImage);
        InputBinder.bindClearClick(schoolNameEdit, closeImage);

        phoneLayout.setOnClickListener(this);
        ButtonScaleUtils.setScaleOnTouch(phoneLayout);
        schoolNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimming makes whitespace-only input count as empty, so "  " shows history
                // instead of sending a request.
                keyword = s.toString().trim();
                // Runs on each text change; each non-empty change sends its own request.
                searchSchools(keyword);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        searchAdapter = new CommonAdapter<SearchSchoolEntity>(activity, R.layout.item_search_school) {
            @Override
            protected void convert(ViewHolder holder, final SearchSchoolEntity entity, int position) {
                // Highlights using the keyword field at bind time, which is the latest typed text
                // rather than the text the results were fetched for.
                SpannableString style = HighlightUtils.highlightMatches(
                        mContext.getResources().getColor(R.color.text_black_color_1), entity.getSchool_name(), keyword);
                TextView name = holder.getView(R.id.tv_school);
                name.setText(style);
                // Shows the location as "(province city county)" with spaces, while the stored
                // zone below uses hyphens.
                holder.setText(R.id.tv_location,
                                String.format("(%s %s %s)", entity.getProvince_name(), entity.getCity_name(), entity.getCounty_name()));
            }
        };
        searchAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                boolean exist = false;
                String name = searchResults.get(position).getSchool_name();
                String school_id = searchResults.get(position).getSchool_id();
                // With province "P", city "C" and county "D" this gives "P-C-D", the same format
                // the history branch stores.
                String location = String.format("%s-%s-%s", searchResults.get(position).getProvince_name(), searchResults.get(position).getCity_name(), searchResults.get(position).getCounty_name());
                SpUtils.putString("sp_login_account_countyid", searchResults.get(position).getCounty_id());
                SpUtils.putString("sp_login_account_cityid", searchResults.get(position).getCity_id());
                SpUtils.putString("sp_login_account_zone", location);

                // Duplicates are judged by school name only, so two schools with the same name
                // keep a single history entry.
                for (int i = 0; i < historyItems.size(); i++) {
                    if (TextUtils.equals(name, historyItems.get(i).getSchool_name())) {
                        exist = true;
                    }
                }
                if (!exist) {
                    // New picks go to the end of the list, so the newest entry is shown last.
                    historyItems.add(searchResults.get(position));
                }
                historyAdapter.a(historyItems);
                // Carries the chosen school to whichever receiver listens for the "filter_school"
                // action.
                Intent intent = new Intent("filter_school");
                intent.putExtra("filter_school_name", name);
                intent.putExtra("filter_school_id", school_id);
                activity.sendBroadcast(intent);
                // Closes the district and school-select screens and then this one, returning past
                // all of them.
                MyApplication.getInstance().finishActivity(SelectDistrictActivity.class);
                MyApplication.getInstance().finishActivity(SelectSchoolActivity.class);
                MyApplication.getInstance().finishActivity(SearchSchoolActivity.class);

            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        searchResultList.setLayoutManager(new LinearLayoutManager(activity));
        searchResultList.setAdapter(searchAdapter);


        historyAdapter = new CommonAdapter<SearchSchoolEntity>(activity, R.layout.item_search_history_list) {
            @Override
            protected void convert(ViewHolder holder, SearchSchoolEntity entity, final int position) {
                holder.setText(R.id.tv_history_name, entity.getSchool_name());
                // The delete handler removes by the position captured when the row was bound.
                holder.setOnClickListener(R.id.iv_history_delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //删除该学校
                        historyItems.remove(position);
                        historyAdapter.a(historyItems);
                    }
                });
            }
        };
        historyAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Stops a click from reaching get(position) when the list is empty or null.
                if (historyItems == null || historyItems.size() <= 0) {
                    return;
                }
                SearchSchoolEntity entity = historyItems.get(position);
                String name = entity.getSchool_name();
                String schoolId = entity.getSchool_id();
                String location = String.format("%s-%s-%s", entity.getProvince_name(), entity.getCity_name(), entity.getCounty_name());
                // Same preference writes and broadcast as a search pick, but the history list is
                // left unchanged.
                SpUtils.putString("sp_login_account_countyid", entity.getCounty_id());
                SpUtils.putString("sp_login_account_cityid", entity.getCity_id());
                SpUtils.putString("sp_login_account_zone", location);

                Intent intent = new Intent("filter_school");
                intent.putExtra("filter_school_name", name);
                intent.putExtra("filter_school_id", schoolId);
                activity.sendBroadcast(intent);
                MyApplication.getInstance().finishActivity(SelectDistrictActivity.class);
                MyApplication.getInstance().finishActivity(SelectSchoolActivity.class);
                MyApplication.getInstance().finishActivity(SearchSchoolActivity.class);
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        history_list.setLayoutManager(new LinearLayoutManager(activity));
        history_list.setAdapter(historyAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // History persists only here, so picks made in this session are saved only when onDestroy
        // runs.
        SpUtils.putString("sp_login_search_history", JsonUtils.toJson2(historyItems));
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_topbar_left:
                finish();
                break;

            case R.id.ll_yikew_phone:
                // Opens the dialer with a fixed service number.
                callPhone("4001234567");
                break;
            case R.id.rl_school_not_found:
                showPicker();
                break;

            default:
                break;
        }
    }

    private void callPhone(String phone) {
        try {
            // ACTION_DIAL only fills in the number in the dialer, so no call permission is needed
            // to start it.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
            // NEW_TASK lets the dialer start in its own task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            // Any exception from starting the dialer, for example when no app handles ACTION_DIAL,
            // ends in a toast instead of a crash.
            ToastUtils.showToastRes(R.string.authority_call_str);
        }
    }

    private void searchSchools(String key) {
        // Empty or trimmed-empty text brings back the history view and hides the results.
        if (!TextUtils.isEmpty(key)) {
            // The tag equals the path, so onSuccess and onFailure2 can route the reply by the same
            // string.
            postWithProgressAndError("crm/getschoolbysearch", new String[]{"key"}, new String[]{key}, "crm/getschoolbysearch", this, false, false);
            historyLayout.setVisibility(View.GONE);
            searchResultLayout.setVisibility(View.VISIBLE);
            // The "not found" row is shown whenever a search is active, whatever the number of
            // results.
            schoolNotFoundLayout.setVisibility(View.VISIBLE);
        } else {
            searchAdapter.a();
            historyLayout.setVisibility(View.VISIBLE);
            searchResultLayout.setVisibility(View.GONE);
            schoolNotFoundLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSuccess(String result, String tag) {
        // Routes replies by the tag given when the request was posted.
        switch (tag) {
            case "crm/getschoolbysearch":
                // Replaces searchResults, so item clicks index into the newest reply.
                searchResults = JsonUtils.fromJsonArray(result, SearchSchoolEntity.class);
                searchAdapter.a(searchResults);
                break;
            case "https://api.school-service.example/he/teacher/crm/getarealist":
                provinces = JsonUtils.fromJsonArray(result, ProvinceEntity.class);
                // The area list arrived because showPicker found provinces null; building now also
                // shows the picker.
                buildPicker();
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailure2(String result, String tag, String errorcode) {
        // Only search failures are handled; other tags are ignored.
        switch (tag) {
            case "crm/getschoolbysearch":
                searchAdapter.a();
            default:
                break;
        }
    }

    /**
     * Picker outputs; countyId keeps its earlier value when the chosen city has no county column
     * selected.
     */
    private String zone;
    private String countyId;
    private String cityId;

    /*
     * 省市区选择器
     * */
    protected void showPicker() {
        // Reuses the already loaded area tree, so the area list is fetched at most once per
        // successful load.
        if (provinces != null) {
            buildPicker();
        } else {
            // Fetches the area list; the success reply goes through onSuccess to buildPicker.
            postWithProgress("https://api.school-service.example/he/teacher/crm/getarealist", null, null,
                    "https://api.school-service.example/he/teacher/crm/getarealist", this, true);
        }
    }

    /**
     * 构建省市区三级选择器并显示
     */
    private void buildPicker() {
        // The nested lists are filled only on the first call; later calls just show the existing
        // picker.
        if (pickerView == null) {
            if (provinces != null && provinces.size() > 0) {
                for (ProvinceEntity province : provinces) {
                    SelectItemEntity provinceItem = new SelectItemEntity();
                    provinceItem.provinceId = province.getId();
                    provinceItem.name = province.getName();
                    provinceItems.add(provinceItem);

                    // Each province adds exactly one city list and one county list-of-lists, even
                    // when empty, so a province with no cities still keeps cityItems.get(i) valid.
                    List<ProvinceEntity.CityEntity> citys = province.getCity();
                    List<SelectItemEntity> cityItem = new ArrayList<>();
                    List<List<SelectItemEntity>> countyOld = new ArrayList<>();
                    if (citys != null && citys.size() > 0) {
                        for (ProvinceEntity.CityEntity city : citys) {
                            // Despite its name, countyItem here holds a city row: the city's own
                            // provinceId, its id and its name.
                            SelectItemEntity countyItem = new SelectItemEntity();
                            countyItem.provinceId = city.getProvince_id();
                            countyItem.cityId = city.getId();
                            countyItem.name = city.getName();
                            cityItem.add(countyItem);

                            List<ProvinceEntity.CityEntity.CountyEntity> countys = city.getCounty();
                            List<SelectItemEntity> countyItem2 = new ArrayList<>();
                            if (countys != null && countys.size() > 0) {
                                for (ProvinceEntity.CityEntity.CountyEntity county : countys) {
                                    SelectItemEntity county2 = new SelectItemEntity();
                                    // County rows take provinceId from the province loop, not from
                                    // the city entry.
                                    county2.provinceId = province.getId();
                                    county2.cityId = city.getId();
                                    county2.countyId = county.getId();
                                    county2.name = county.getName();
                                    countyItem2.add(county2);
                                }
                            }
                            // One county list per city, empty if the city has none, so
                            // countyItems.get(i).get(j) lines up with cityItems.get(i).get(j).
                            countyOld.add(countyItem2);
                        }
                    }
                    cityItems.add(cityItem);
                    countyItems.add(countyOld);
                }
            }

            // The callback receives the selected wheel indices and turns them into zone, cityId
            // and countyId before reopening school selection.
            pickerView = new com.a.a.b.a_2(this, new com.a.a.d.d() {
                @Override
                public void a(int options1, int options2, int options3, View v) {
                    try {
                        // For province "P" and city "C" this starts the zone as "P-C".
                        StringBuilder tx = new StringBuilder(provinceItems.get(options1).getName() + "-" + cityItems.get(options1).get(options2).getName());
                        // A county name and id are added only when options3 is not negative; for
                        // county "D" the zone becomes "P-C-D".
                        if (options3 >= 0) {
                            tx.append("-").append(countyItems.get(options1).get(options2).get(options3).getName());
                            countyId = countyItems.get(options1).get(options2).get(options3).getCountyId();
                        }
                        zone = tx.toString();
                        cityId = cityItems.get(options1).get(options2).getCityId();
                        MyApplication.getInstance().finishActivity(SelectDistrictActivity.class);
                        MyApplication.getInstance().finishActivity(SelectSchoolActivity.class);
                        // Starts a fresh SelectSchoolActivity with the chosen zone and ids, after
                        // the old district and school screens were asked to finish, then closes
                        // this screen.
                        Intent intent = new Intent(activity, SelectSchoolActivity.class);
                        intent.putExtra("zone", zone);
                        intent.putExtra("countyId", countyId);
                        intent.putExtra("cityId", cityId);
                        startActivity(intent);
                        finish();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }).a(R.layout.layout_pickerview, new com.a.a.d.a_2() {
                @Override
                public void a(View v) {
                    // Both buttons come from the custom picker layout passed alongside this
                    // listener.
                    final TextView btnSubmit = (TextView) v.findViewById(R.id.btnSubmit);
                    final TextView btnCancel = (TextView) v.findViewById(R.id.btnCancel);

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
                    .a(2.5f).b(activity.getResources().getColor(R.color.line_color))
                    .c(activity.getResources().getColor(R.color.text_black_color_1))
                    .d(activity.getResources().getColor(R.color.text_black_color_3))
                    .a();
            pickerView.a(provinceItems, cityItems, countyItems);//非三级联动 需要填null
        }
        pickerView.d();
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Checks only on ACTION_DOWN, so one tap is tested once and not on every move.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            // A null focus view is safe here because isTouchOutside returns false for null, so
            // hideKeyboard never gets a token from a null view.
            if (isTouchOutside(v, event)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        // The event is always passed on, so a tap that hides the keyboard still reaches the view
        // under it.
        return super.dispatchTouchEvent(event);
    }

    /**
     * 根据触摸的坐标，判断是否触摸到外部
     */
    private boolean isTouchOutside(View v, MotionEvent event) {
        // Only a focused EditText counts; any other focus, or none, never hides the keyboard.
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            // Bounds are taken in window coordinates to compare with the touch position; for left
            // 40 and width 200, right is 240.
            int left = l[0],
                    top = l[1],
                    bottom = top + v.getHeight(),
                    right = left + v.getWidth();
            // The checks are strict, so with left 40 and right 240 a touch at x 40 or x 240 counts
            // as outside, and x 100 counts as inside.
            return !(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    /**
     * 隐藏键盘
     */
    private void hideKeyboard(IBinder token) {
        // A view that is not attached may give a null token, and this check skips the hide call
        // then.
        if (token != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves a keyboard that was shown with SHOW_FORCED on screen.
            manager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
