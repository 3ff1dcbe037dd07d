package com.lanvifen.scansheet.activity.login;

import com.lanvifen.scansheet.activity.base.BaseNetActivity;

/**
 * 注释：选择区
 */
public class SelectCountyActivity extends BaseNetActivity {
}
