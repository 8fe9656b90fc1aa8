/*
 * Shows one fixed web page in a WebView inside an untitled, non-cancelable dialog sized to a
 * fraction of the screen. Both the close image and the back key dismiss the dialog and then call
 * TeltarixSdk.showUserCenter. The no-title feature is requested in the constructor because it must
 * come before setContentView in onCreate, and the window size is applied only after the content is
 * set.
 */
package com.teltarix.sdk.dlg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.teltarix.sdk.TeltarixSdk;
import com.teltarix.sdk.utils.Utils;

public class PrivacyPolicyDialog extends Dialog implements View.OnClickListener{

    /**
     * Loaded on start and loaded again in place of any link the page opens.
     */
    private String policyUrl = "https://static.example/privacypolicy.html";
    private WebView policyWeb;
    private ImageView closeImage;
    private Activity mActivity;

    public PrivacyPolicyDialog(Context context) {
        super(context);
        // The cast requires the dialog to be created with an Activity context.
        mActivity = (Activity) context;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setWindowAnimations(android.R.style.Animation_Dialog);
        window.setBackgroundDrawable(getContext().getResources().getDrawable(android.R.color.transparent));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Utils.getLayoutId(getContext(), "jy_dialog_policy"));
        initView();
        initData();
        updateWindow();
    }

    /**
     * Width and height are fractions of the display's pixel size, chosen by current orientation.
     * For example, a 1080×1920 portrait display gives a 1004×1344 window.
     */
    private void updateWindow() {
        Window window = getWindow();
        WindowManager.LayoutParams wAttrs = window.getAttributes();

        int orientation = getContext().getResources().getConfiguration().orientation;
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            wAttrs.width = (int) (dm.widthPixels * 0.9f);
            wAttrs.height = (int) (dm.heightPixels * 0.85f);
        } else {
            wAttrs.width = (int) (dm.widthPixels * 0.93f);
            wAttrs.height = (int) (dm.heightPixels * 0.7f);
        }
        window.setAttributes(wAttrs);
    }

    private void initView(){
        policyWeb = (WebView)findViewById(Utils.getId(getContext(), "privacy_policy"));
        closeImage = (ImageView)findViewById(Utils.getId(getContext(), "policy_close"));
        closeImage.setOnClickListener(this);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initData(){
        policyWeb.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                view.loadUrl(policyUrl);
                return true;
            }
        });
        policyWeb.loadUrl(policyUrl);
        WebSettings policySet = policyWeb.getSettings();
        policySet.setJavaScriptEnabled(true);
        policySet.setCacheMode(WebSettings.LOAD_NO_CACHE); // 不从缓存
        // Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
        policySet.setSupportZoom(true);
        policySet.setBuiltInZoomControls(true);
        policySet.setDisplayZoomControls(false);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == Utils.getId(getContext(), "policy_close")){
            dismiss();
            TeltarixSdk.showUserCenter();
        }
    }

    /**
     * Back cannot cancel this dialog because it is non-cancelable, so this override dismisses it
     * and returns to the user center, as the close image does.
     */
    @Override
    public void onBackPressed() {
        dismiss();
        TeltarixSdk.showUserCenter();
    }
}
