/*
 * Shows the page named by a Params title and URL in a full-screen, action-bar-less WebView with
 * JavaScript enabled. onCreate inflates the layout, wires the views in initView and then applies
 * Params in initData, so the title view and WebView exist before they are filled. A
 * WebChromeClient drives a 0–100 progress bar. Back presses step through WebView history first,
 * while the title-bar back button dismisses the dialog outright.
 */
package com.teltarix.sdk.dlg;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltarix.sdk.utils.Utils;

/**
 * Describe: 用于展示协议的webView
 */
public class WebViewDialog extends Dialog implements View.OnClickListener {
    /**
     * 用于设置相关参数
     */
    private Params mParams;

    private ProgressBar mProgressBar;
    private TextView mTitleView;
    private WebView   mWebView;

    public WebViewDialog(Context context, Params params) {
        // 将主题设置为无标题栏
        super(context, android.R.style.Theme_DeviceDefault_NoActionBar);
        // Params may be null; initData then skips the title and URL and only sets the progress
        // maximum.
        mParams = params;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置布局
        setContentView(Utils.getLayoutId(getContext(), "jy_dialog_webview"));

        // 初始化view
        initView();
        // 初始化数据
        initData();
    }

    private void initView() {
        View back = findViewById(Utils.getId(getContext(), "btn_title_back"));
        back.setOnClickListener(this);

        this.mProgressBar = (ProgressBar) findViewById(Utils.getId(getContext(), "progressbar"));
        this.mTitleView = (TextView) findViewById(Utils.getId(getContext(), "text_title"));
        this.mWebView = (WebView) findViewById(Utils.getId(getContext(), "web_agreement"));

        // Both client fields are initialised when the object is constructed, before onCreate runs,
        // so they are non-null when attached here.
        this.mWebView.setWebChromeClient(mWebChromeClient);
        this.mWebView.setWebViewClient(mWebViewClient);
        this.mWebView.getSettings().setJavaScriptEnabled(true);
    }

    private void initData() {
        if (mParams != null) {
            // 设置标题
            String title = mParams.getTitle();
            // An empty or null title leaves whatever text the layout declares.
            if (!TextUtils.isEmpty(title)) {
                mTitleView.setText(title);
            }

            // 设置链接
            String url = mParams.getUrl();
            mWebView.loadUrl(url);
        }

        // 设置最大进度
        mProgressBar.setMax(100);
    }

    @Override public void onBackPressed() {
        // Back first steps through pages visited inside the WebView. Only when there is no history
        // does it fall back to the dialog's default back handling.
        if (this.mWebView.canGoBack()) {
            this.mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override public void onClick(View v) {
        // The only view registered for clicks is the title back button, so any click closes the
        // dialog regardless of WebView history.
        dismiss();
    }

    private WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override public void onProgressChanged(WebView view, int newProgress) {
            // Progress strictly between 0 and 100 shows the bar, and 0 or 100 hides it. For
            // example, 45 shows the bar at 45, and 100 hides it once loading completes.
            if ((newProgress > 0) && (newProgress < 100)) {
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(newProgress);
            } else {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    };

    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returns the default result, so followed links keep loading inside this WebView.
            return super.shouldOverrideUrlLoading(view, url);
        }
    };

    /**
     * <pre>
     * 用于设置相关参数
     * @see {@link #getTitle()}
     * @see {@link #setTitle(String)}
     * @see {@link #getUrl()}
     * @see {@link #setUrl(String)}
     * </pre>
     */
    public static class Params {
        /**
         * 标题
         */
        private String title;

        /**
         * 链接
         */
        private String url;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
