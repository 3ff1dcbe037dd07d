/*
 * Abstract BaseActivity subclass that adds no members of its own.
 */
package com.lanvifen.scansheet.activity.base;

public abstract class BaseTopBarActivity extends BaseActivity {
}
