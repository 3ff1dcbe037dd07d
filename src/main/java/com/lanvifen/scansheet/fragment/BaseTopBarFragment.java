/*
 * Abstract subclass of BaseFragment that adds no members of its own.
 */
package com.lanvifen.scansheet.fragment;

public abstract class BaseTopBarFragment extends BaseFragment {
}
