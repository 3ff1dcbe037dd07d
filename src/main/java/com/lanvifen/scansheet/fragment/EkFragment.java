/*
 * Base fragment that remembers its Context on attach and offers sendRequest, which posts through
 * the HttpRequestManager singleton.
 */
package com.lanvifen.scansheet.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.lanvifen.scansheet.b.HttpRequestManager;
import com.lanvifen.scansheet.b.ResultListener;

/**
 * Fragment 基类：上下文与不带加载框的请求
 */
public abstract class EkFragment extends Fragment {
    protected Context mContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mContext is assigned here, so it stays null until the fragment is attached.
        mContext = context;
    }

    protected void sendRequest(String url, String[] keys, String[] values, String tag,
                               ResultListener resultListener, boolean showErrorToast) {
        // With no listener the request is not sent at all, so even a caller that ignores the
        // result must pass one.
        if (null == resultListener) {
            return;
        }
        HttpRequestManager.getInstance(getActivity()).post(url, keys, values, tag,
                resultListener, null, false, showErrorToast);
    }
}
