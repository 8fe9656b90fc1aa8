/*
 * Runs a web payment page in a WebView, reports one pay result to the host's callback action and
 * then finishes the activity. The page URL, app id and channel come from Intent extras. This
 * object is exposed to page scripts as "swiftpay", and after every page load a doCallback function
 * is injected that reports through notifyWebPayResult. A "weixin:" link is handed to another app,
 * while a "whalepay:" link blanks the page and starts polling the server for the order state, with
 * growing delays on a main-thread handler. A back press asks for confirmation before reporting a
 * cancel.
 */
package com.teltarix.sdk.wrapper;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teltarix.sdk.dlg.CancelPayDialog;
import com.teltarix.sdk.framework.PayResult;
import com.teltarix.sdk.http.Response;
import com.teltarix.sdk.http.ResponseCallback;
import com.teltarix.sdk.request.IPayRequest;
import com.teltarix.sdk.request.PayRequestImpl;
import com.teltarix.sdk.utils.Log;
import com.teltarix.sdk.utils.Utils;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SwiftPayWrapper extends ActivityWrapper {
	
	/**
	 * Script injected after each page load. It only defines doCallback, which the page must call
	 * itself, and it swallows errors when the bridge is absent.
	 */
	private static final String JS_PAY_CANCEL = "function doCallback() {     try {         swiftpay.notifyWebPayResult(2, '\u652f\u4ed8\u53d6\u6d88');     } catch(e) {     }}";

	private ProgressDialog mProgressDialog;

	private String appId;

	private String channel;
	
	private WebView mWebView;
	
	private IPayRequest mPayRequest = null;
	
	private Handler mHandler = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String url = getPayUrl();
		Log.d("moyoisdk", "url : " + url);
		if(TextUtils.isEmpty(url)){
			// With a missing URL no handler, request or WebView is created. notifyPayResult then
			// skips the progress dialog, and onDestroy finds no WebView.
			notifyPayResult(PayResult.PAY_FAILURE, getActivity().getString(Utils.getStringId(getActivity(), "jy_url_not_found")));
		}else{
			
			fetchParams();  //get some params
			
			// Main-looper handler, so dialog work and queries run on the UI thread, whatever
			// thread the query callback or the script bridge calls from.
			mHandler = new Handler(Looper.getMainLooper());
			mPayRequest = new PayRequestImpl(getActivity());
			mWebView = new WebView(getActivity());
			
			getActivity().setContentView(mWebView);
			mWebView.addJavascriptInterface(this, "swiftpay");
			
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.setWebViewClient(new WebViewClient(){

				@Override
				public boolean shouldOverrideUrlLoading(WebView webView, String url) {
					// Returning true keeps the WebView from loading the URL itself. Both custom
					// schemes return true even when launching the external app fails.
					boolean result = true;
					
					Log.d("moyoisdk", "url : " + url);
					
					if(url.startsWith("weixin:")){

	                    Intent intent = new Intent();  
	                    intent.setAction(Intent.ACTION_VIEW);  
	                    intent.setData(Uri.parse(url));  
	                    
	                    try {
	                        getActivity().startActivity(intent); 
	                    } catch (Exception e) {
	                    	super.shouldOverrideUrlLoading(webView, url);
	                    }   
					}else if(url.startsWith("whalepay:")){
					    querySwiftPayResult(url, parseQuery(url));
					 }else {
						 result = super.shouldOverrideUrlLoading(webView, url);
					 }
					
					return result;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					Log.d("moyoisdk", "url : " + url);
					// Runs for every finished page, including about:blank after polling starts.
					mWebView.loadUrl("javascript:" + JS_PAY_CANCEL );
				}
				
			});
			
			mWebView.loadUrl(url);
			
		}
		
	}
	
	private String getPayUrl(){
		
		String url = null;
		try {
			url = getActivity().getIntent().getStringExtra("pay_url");
		} catch (Exception e) {
		}
		
		return url;
	}
	
	private void fetchParams(){
		
		try {
			
			// Both stay null if the extras are absent, and they are passed unchanged to the server
			// query.
			appId = getActivity().getIntent().getStringExtra("appid");
			channel = getActivity().getIntent().getStringExtra("channel");
			
		} catch (Exception e) {
		}
		
	}
	
	/**
	 * The page may only end the payment unpaid (JS_PAY_CANCEL); a success is reported only from
	 * the server's answer to querySwiftPayResult, so a page's success code is ignored.
	 */
	@JavascriptInterface
	public void notifyWebPayResult(int payResult, String payDesc) {
		
		if (payResult != 0) {
			notifyPayResult(payResult, payDesc);
		}
	}
	
	private void notifyPayResult(int payResult, String payDesc){
		
		// Shared exit path for cancel, failure and success. The result goes to the callback action
		// from the host's Intent, then the progress dialog is closed and the activity finished.
		Utils.sendPayResult(getActivity(), payResult, payDesc, getCallbackAction());
		dismissProgress();
		getActivity().finish();
	}

	private void showProgress(final String info) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Not cancelable, so the user cannot leave while the order is being queried.
				mProgressDialog = ProgressDialog.show(getActivity(), null,
						info);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);
			}
		});
	}

	private void dismissProgress() {
		
		// no handler exists when the pay url was missing
		if (mHandler == null) {
			return;
		}
		
		mHandler.post(new Runnable() {

			@Override
			public void run() {

				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}

			}
		});
	}
	
	/**
	 * Splits the decoded query into key/value pairs; for example "a=1&b=2" gives {a=1, b=2}.
	 * Pieces without exactly one '=', such as "x" or "a=b=c", are skipped. Returns null if the URL
	 * does not parse or has no query, since the split then throws.
	 */
	private Map<String, String> parseQuery(String url){
		
		Map<String, String> map = null;
		
		try {
			URI uri = new URI(url);
			
			String query = uri.getQuery();
			
			String[] args = query.split("&");
			
			map = new HashMap<String, String>();
			
			for (String arg : args) {
				
				if(arg != null){
					String[] tmp = arg.split("=");
					if (tmp != null && tmp.length == 2) {
						map.put(tmp[0], tmp[1]);
					}
				}
			}
			
            
        } catch (Exception e) {
        }
		
		return map;
		
	}
	
	private void querySwiftPayResult(String url, Map<String, String> params){
		
		showProgress(getActivity().getString(Utils.getStringId(getActivity(), "jy_querying_pay_result")));
		
		//取消webview加载url  
		mWebView.loadUrl("about:blank");
		
		String orderId = null;
		if(params != null && params.containsKey("order_id")){
			orderId = params.get("order_id");
		}
		
		Log.d("moyoisdk", "orderId : " + orderId);
		
		if(TextUtils.isEmpty(orderId)){
			notifyPayResult(PayResult.PAY_FAILURE, "无法获取订单号");
		}else{
			// The first query runs at once, with retry count 0.
			retryQueryPayResultDelay(orderId, 0, 0);
		}
			
	}

	/**
	 * Posting to the main handler starts each query on the UI thread after delay milliseconds.
	 */
	private void retryQueryPayResultDelay(final String orderId, final int times, long delay){
			
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
				queryOrderResultRetry(orderId, times);
				
			}
		}, delay);
	}
	
	private void queryOrderResultRetry(final String orderId, final int times){
		
		Log.d("moyoisdk", "times : " + times);
		
		// Queries run for times 0 to 3, and each "-1" or null answer schedules the next one
		// (times+1) seconds later. After delays of 1, 2, 3 and 4 seconds, the fifth run lands here
		// and reports failure code 1.
		if(times > 3){

			int intCode = 1;
			String strCode = getActivity().getString(Utils.getStringId(getActivity(), "jy_unicon_activity_pay_fail"));
			
			notifyPayResult(intCode, strCode);
			
		}else{
			
			mPayRequest.querySwiftPayResult(appId, channel, orderId, new ResponseCallback<JSONObject>() {
				
				@Override
				public void onCallback(Response<JSONObject> response) {
					
					Log.d("moyoisdk", "response : " + response);
					
					// Only a null response or code "-1" is retried. "SUCCESS" reports 0, and any
					// other code ends at once with failure 1.
					if(response == null || "-1".equals(response.getCode())){
						retryQueryPayResultDelay(orderId, times + 1, (times + 1) * 1000);
					}else if("SUCCESS".equals(response.getCode())){
						
						int intCode = 0;
						String strCode = getActivity().getString(Utils.getStringId(getActivity(), "jy_unicon_activity_pay_success"));
						
						notifyPayResult(intCode, strCode);
						
					}else{
						
						int intCode = 1;
						String strCode = getActivity().getString(Utils.getStringId(getActivity(), "jy_unicon_activity_pay_fail"));
						
						notifyPayResult(intCode, strCode);
					}
				}
			});
		}
	}
	
	@Override
	public void onDestroy() {
		// removeAllViews and then destroy release the WebView. The field is nulled so later calls
		// see it is gone.
		if (mWebView != null) {
			mWebView.removeAllViews();
			mWebView.destroy();
			mWebView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onBackPressed() {
		
		// Consuming the back press keeps the activity open until the dialog's OK button reports
		// PAY_CANCEL.
		showCancelPayDialog();
		
		return true;
	}
	
	private void showCancelPayDialog(){
		
		final CancelPayDialog cancelPayDialog = new CancelPayDialog(getActivity());
		
		cancelPayDialog.setOnOkClickListener(new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				String tips = getActivity().getString(Utils.getStringId(getActivity(), "jy_cancel_pay"));
				notifyPayResult(PayResult.PAY_CANCEL, tips);
				
			}
		});
		
		cancelPayDialog.show();
		
	}
}
