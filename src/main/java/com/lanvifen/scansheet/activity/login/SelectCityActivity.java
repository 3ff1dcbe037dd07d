package com.lanvifen.scansheet.activity.login;

import com.lanvifen.scansheet.activity.base.BaseNetActivity;

/**
 * 注释：选择城市
 */
public class SelectCityActivity extends BaseNetActivity {
}
