/*
 * Page-load notifications a web view gives a host, each with the ViewGroup showing the page;
 * attached through EkwWebViewBase.setWebViewListener.
 */
package com.lanvifen.ekwplugins.jsbridge;

import android.view.ViewGroup;

public interface EkwWebViewListener {
	void onProgressChanged(ViewGroup view, int newProgress);
	void onReceiveTitle(ViewGroup view, String title);
	void onLoadStart(ViewGroup view, String url);
	
	void onPageStarted(ViewGroup view, String url);
	void onPageFinished(ViewGroup view, String url);
	void onReceivedError(ViewGroup view, int errorCode,String description, String failingUrl);
}
