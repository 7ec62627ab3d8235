/*
 * Puts a horizontal ProgressBar 3 dp high at the top of the web view, and installs its own
 * WebChromeClient that moves the bar and passes page titles to an optional listener.
 */
package com.fenvezo.light.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * A WebView with a thin bar on top that shows how far the page has loaded.
 */
public class ProgressWebView extends WebView {

    public interface OnTitleReceivedListener {
        void onReceivedTitle(WebView view, String title);
    }

    private final ProgressBar mProgressBar;
    private OnTitleReceivedListener mTitleReceivedListener;

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        addView(mProgressBar, new LayoutParams(LayoutParams.MATCH_PARENT,
                (int) (3 * context.getResources().getDisplayMetrics().density), 0, 0));
        // Installed in the constructor; a later setWebChromeClient call would replace this client,
        // and the bar and the title listener would stop updating.
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressBar.setProgress(newProgress);
                // Visible while a page loads and hidden at 100, so it shows again for each new
                // load.
                mProgressBar.setVisibility(newProgress < 100 ? VISIBLE : GONE);
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (mTitleReceivedListener != null) {
                    mTitleReceivedListener.onReceivedTitle(view, title);
                }
            }
        });
    }

    public void setTitleReceivedListener(OnTitleReceivedListener listener) {
        mTitleReceivedListener = listener;
    }
}
