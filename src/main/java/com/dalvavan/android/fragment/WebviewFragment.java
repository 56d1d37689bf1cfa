/*
 * Shows in an AdvancedWebView the web page whose address is read from the fragment's bundle under
 * URL_KEY, with a loading dialog until progress passes 90. An empty address shows an OK dialog
 * instead, and onCreateView returns no view. Lifecycle calls are passed on to the web view, and
 * the page title goes to the listener when a page finishes loading.
 */
package com.dalvavan.android.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dalvavan.android.R;
import com.dalvavan.android.util.DialogManager;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.Strings;

import im.delight.android.webview.AdvancedWebView;

public class WebviewFragment extends BaseFragment implements AdvancedWebView.Listener {
    public static final String URL_KEY = "com.dalvavan.android.fragment.webviewfragment.urlkey";
    protected AdvancedWebView webView;
    protected String url;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The address is checked before anything is inflated, so an empty address returns early
        // with webView still null.
        url = bundle.getString(URL_KEY);
        if (Strings.isEmpty(url)) {
            // Other dialogs are cleared first so that only this error dialog is left showing.
            DialogManager.removeAllDialogs();
            DialogManager.showOkDialogAndClose(getActivity(), R.string.webform_unable_to_open, false, true);
            return null;
        } else {
            DialogManager.showLoadingDialog(getContext(), false);
        }
        L.p("Webform url is " + url);

        webView = (AdvancedWebView) inflater.inflate(R.layout.fragment_webview, container, false);
        webView.setListener(getActivity(), this);
        // A scale of 0 leaves the initial zoom to the WebView default.
        webView.setInitialScale(0);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);


        WebSettings webViewSettings = webView.getSettings();
        webViewSettings.setDefaultFontSize(16);
        // JavaScript, DOM storage and database storage are all enabled so that pages can run
        // scripts and keep data.
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setDatabaseEnabled(true);
        webViewSettings.setDomStorageEnabled(true);
        webViewSettings.setAppCacheEnabled(true);
        // With LOAD_NO_CACHE, the page is fetched from the network each time rather than from the
        // cache.
        webViewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webViewSettings.setBuiltInZoomControls(true);
        webViewSettings.setLoadWithOverviewMode(false);

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                L.p("WebView console: " + consoleMessage.message());
                // Returning the superclass result keeps the default console handling after
                // logging.
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                L.p("WebView Progress: " + newProgress);
                // The loading dialog shown in onCreateView is removed once progress passes 90, for
                // example at 91, rather than waiting for 100. This call clears every dialog
                // DialogManager tracks, not only the loading one.
                if (newProgress > 90) {
                    DialogManager.removeAllDialogs();
                }
            }

        });

        webView.loadUrl(url);
        return webView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Activity results are passed on so the web view receives the results of activities it
        // started.
        webView.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (webView != null) {
            // The web view is paused before the fragment itself, and it is destroyed before the
            // fragment in onDestroy.
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {

    }

    @Override
    public void onPageFinished(String url) {
        // The finished page's title goes to the listener under code 1.
        if (mListener != null) {
            // 1: set the action bar title
            mListener.onFragmentInteraction(1, webView.getTitle());
        }
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
    }

    @Override
    public void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {

    }

    @Override
    public void onExternalPageRequest(String url) {

    }

    @Override
    public boolean shouldHideToolbar() {
        // The toolbar stays visible for web pages.
        return false;
    }
}
