/*
 * An empty activity class; all of its behaviour is inherited from BaseNetActivity.
 */
package com.lanvifen.scansheet.activity.login;

import com.lanvifen.scansheet.activity.base.BaseNetActivity;

public class SelectUserActivity extends BaseNetActivity {
}
