/*
 * Wraps a three-level option picker, so callers deal only with province, city and county indices.
 * The constructor passes two anonymous callbacks. One forwards its three int arguments to the
 * listener. The other wires the submit and cancel buttons of layout_pickerview. setPicker converts
 * the nested ArrayLists into the List types the picker takes.
 */
package com.lanvifen.scansheet.view.dialog;

import android.content.Context;
import android.view.View;

import com.a.a.f.b;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.entity.SelectItemEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 省-市-区三级地区选择弹窗，基于选项选择器（com.a.a = Android-PickerView）和 layout_pickerview 布局。
 */
public class CityPickerDialog {

    public interface OnCityPickedListener {
        void onCityPicked(int provinceIndex, int cityIndex, int countyIndex);
    }

    private b<SelectItemEntity> pickerView;
    private OnCityPickedListener listener;

    public CityPickerDialog(Context context) {
        pickerView = new com.a.a.b.a_2(context, new com.a.a.d.d() {
            @Override
            public void a(int options1, int options2, int options3, View v) {
                // The listener is read when this callback runs, so it may be set after
                // construction. When none is set, the three indices are dropped.
                if (listener != null) {
                    listener.onCityPicked(options1, options2, options3);
                }
            }
        }).a(R.layout.layout_pickerview, new com.a.a.d.a_2() {
            @Override
            public void a(View v) {
                // Both ids are looked up on the view v passed to this callback. If either id is
                // missing from layout_pickerview, findViewById returns null and setOnClickListener
                // throws a NullPointerException.
                v.findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pickerView.k();
                        pickerView.f();
                    }
                });
                v.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pickerView.f();
                    }
                });
            }
        }).a();
    }

    public void setOnCityPickedListener(OnCityPickedListener listener) {
        this.listener = listener;
    }

    /**
     * 设置三级数据；linkage 表示各级联动，选择器总是按省-市-区联动显示。
     */
    public void setPicker(ArrayList<SelectItemEntity> provinces, ArrayList<ArrayList<SelectItemEntity>> cities,
                          ArrayList<ArrayList<ArrayList<SelectItemEntity>>> counties, boolean linkage) {
        // Each county level is copied into a new ArrayList so the nesting matches
        // List<List<List<…>>>. Java generics do not accept ArrayList<ArrayList<X>> as
        // List<List<X>>.
        List<List<List<SelectItemEntity>>> third = new ArrayList<>();
        for (ArrayList<ArrayList<SelectItemEntity>> list : counties) {
            third.add(new ArrayList<List<SelectItemEntity>>(list));
        }
        // provinces is passed as it is, and cities gets a shallow copy for the same type reason.
        pickerView.a(provinces, new ArrayList<List<SelectItemEntity>>(cities), third);
    }

    public void setSelectOptions(int province, int city, int county) {
        pickerView.a(province, city, county);
    }

    public void show() {
        pickerView.d();
    }
}
