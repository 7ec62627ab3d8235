/*
 * Shows a web music page in a ProgressWebView and picks the Chinese or English page from the
 * boolean resource inChina. initData turns on JavaScript and DOM storage and keeps clicked links
 * inside the view. Both the client and a key listener turn the back key into web-history
 * navigation while there is history to go back to. The page is reloaded whenever the fragment
 * becomes hidden, and the view is destroyed together with the fragment's view.
 */
package com.fenvezo.light.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenvezo.light.R;
import com.fenvezo.light.app.BottomFragment;
import com.fenvezo.light.widget.ProgressWebView;

public class CloudMusicFragment extends BottomFragment {
    ProgressWebView mProgressWebView;

    final String url_cn = "http://vendor.example/musicModule/ch/zhuye_android.html";
    final String url_en = "http://vendor.example/musicModule/en/zhuye_android.html";


    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        mProgressWebView = (ProgressWebView) view.findViewById(R.id.webview);

    }

    @Override
    protected void initData() {

        mProgressWebView.getSettings().setJavaScriptEnabled(true);
        mProgressWebView.getSettings().setBuiltInZoomControls(false);
        mProgressWebView.getSettings().setDomStorageEnabled(true);
        mProgressWebView.setWebViewClient(new WebViewClient() {
            // Returning false lets the WebView load the clicked link itself instead of passing it
            // to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //当点击页面中的超链接时执行
                return false;
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                //监听按键
                boolean flag = false;
                //返回键退回
                if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && view.canGoBack()) {
                    view.goBack();
                    flag = true;
                }
                return flag;
            }


        });


        mProgressWebView.setTitleReceivedListener(new ProgressWebView.OnTitleReceivedListener() {
            @Override
            public void onReceivedTitle(WebView view, String title) {

            }
        });

        mProgressWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean flag = false;
                // Only ACTION_DOWN is handled, so a single press, which delivers both a down and
                // an up event, goes back only once.
                if (event.getAction() == KeyEvent.ACTION_DOWN) { // 覆盖默认的后退键功能
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK: // 点击返回键后的操作
                            if (mProgressWebView.canGoBack()) {
                                mProgressWebView.goBack();
                                flag = true;
                            }
                            break;
                    }
                }
                return flag;
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            // The reload happens when the fragment is hidden, not when it is shown again.
            mProgressWebView.reload();
        }


    }

    @Override
    protected void initEvent() {

        boolean isInchina = getResources().getBoolean(R.bool.inChina);
        if (isInchina) {
            // Loading starts in initEvent, after initData has installed the client and settings,
            // so the first page already uses them.
            mProgressWebView.loadUrl(url_cn);
        } else {
            mProgressWebView.loadUrl(url_en);
        }
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_cloud_music;
    }

    @Override
    public String setPageTitle() {
        return null;
    }

    @Override
    public void onDestroyView() {
        // The null check covers a view that was never bound; destroy() runs before the superclass
        // tears down the view.
        if (mProgressWebView != null) {
            mProgressWebView.destroy();
        }
        super.onDestroyView();
    }
}
