/*
 * Hosts the Unity game for the CN build, starting the Xigncode client and a U8UnityHelper and
 * relaying lifecycle events and game calls to them. onCreate records the static instance, runs the
 * base setup with "CN" and initializes Xigncode. Unless the package name matches one of the two
 * Huawei names, onCreate also creates the helper at once; for those packages the helper is created
 * only when InitailizeU8SDK is called. Login, payment and account methods forward straight to the
 * helper, and Xigncode detections travel from OnHackDetected through the UI thread to Unity's
 * GameManager object.
 */
package com.dalritra.hwal2.gl.cn.chinamain;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.dalritra.hwal2.AndroidHelper.Hwal2Activity;
import com.dalritra.hwal2.gl.cn.u8sdkhelper.U8UnityHelper;
import com.unity3d.player.UnityPlayer;
import com.wellbia.xigncode.XigncodeClient;
import com.wellbia.xigncode.XigncodeClientSystem;

import java.io.UnsupportedEncodingException;

public class ChinaMainActivity extends Hwal2Activity implements XigncodeClientSystem.Callback
{
	/**
	 * Holds the latest activity created; each new instance replaces it, and initSDK receives this
	 * one.
	 */
	private static ChinaMainActivity instance = null;
	public static final String CALLBACK_GAMEMANAGER_NAME = "GameManager";
	
	public static final boolean UseLog = false;
	private U8UnityHelper u8helper;
	
	public String huawei1 = "com.appmarket.zjtx.huawei";
	public String huawei2 = "com.huawei.appmarket.zjtx";
	
	
	
	
	
	/**
	 * MultiDex.install must follow super.attachBaseContext, since it needs the base context, and
	 * must run before classes from secondary dex files are loaded.
	 */
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);
		MultiDex.install(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The helper can still be null here, because for Huawei package names it exists only after
		// InitailizeU8SDK has been called, so each lifecycle forwarder checks it first.
		if (u8helper != null){
			u8helper.onActivityResult(requestCode, resultCode, data);
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so that the helper setup later in this method, which
		// passes instance to initSDK, sees this activity.
		instance = this;
		
        super.onCreate(savedInstanceState);
		onCreateCustom(savedInstanceState, "CN");
		InitailizeXigncode();
		
		if(notHuawei()){
			InitailizeU8SDKForOnCreate();
		}

    }

	@Override
	public void onStart() {
		super.onStart();
		
		// No null check here: for non-Huawei packages onCreate has already created the helper, and
		// for Huawei ones this branch is skipped.
		if(notHuawei()){
			u8helper.onStart();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (u8helper != null){
			u8helper.onResume();
		}
		runOnUiThread(new Runnable() { public void run() { XigncodeClient.getInstance().onResume(); } });
	}

	@Override
	public void onRestart() {
		super.onRestart();
		if (u8helper != null){
			u8helper.onRestart();
		}
	}
  
	@Override
	public void onStop() {
		super.onStop();
		if (u8helper != null){
			u8helper.onStop();
		}
	}
  
	@Override
	public void onPause() {
		super.onPause();
		if (u8helper != null){
			u8helper.onPause();
		}
		runOnUiThread(new Runnable() { public void run() { XigncodeClient.getInstance().onPause(); } });
	}
  
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (u8helper != null){
			u8helper.onDestroy();
		}
		runOnUiThread(new Runnable() { public void run() { XigncodeClient.getInstance().cleanup(); } });
	}
  
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (u8helper != null){
			u8helper.onNewIntent(intent);
		}
	}
	
    /**
     * Counterpart of InitailizeU8SDKForOnCreate for Huawei packages: it returns at once when
     * notHuawei() is true, because onCreate has already set up the helper in that case. An
     * existing helper is reused, but initSDK runs again on every call.
     */
    public void InitailizeU8SDK() {
		if(instance == null) return;
		if(notHuawei()) return;
		Log("Start InitailizeU8SDK");
		if (u8helper == null) {
			u8helper = new U8UnityHelper();
		}
		u8helper.initSDK(instance);
    }
    

	public void InitailizeU8SDKForOnCreate() {
		if (instance == null) return;
		Log("Start InitailizeU8SDK");
		if (u8helper == null) {
			u8helper = new U8UnityHelper();
		}
		u8helper.initSDK(instance);
	}
    
	/**
	 * This and the following forwarders dereference u8helper directly, so they must not be called
	 * before one of the two initializers has created it.
	 */
	public void submitExtraData(String data) {
		Log("Call submitExtraData : " + data);
		u8helper.submitExtraData(data);
	}
	
	public void login() {
		Log("Call login");
		u8helper.login();
	}
	
	public void loginCustom(String data) {
		Log("Call loginCustom : " + data);
		u8helper.loginCustom(data);
	}
	
	public void logout() {
		Log("Call logout");
		u8helper.logout();
	}
	
	public void switchLogin() {
		Log("Call switchLogin");
		u8helper.switchLogin();
	}
	
	public void showAccountCenter() {
		Log("Call showAccountCenter");
		u8helper.showAccountCenter();
	}
	
	public boolean isSupportAccountCenter() {
		Log("Call isSupportAccountCenter");
		return u8helper.isSupportAccountCenter();
	}
	
	public boolean isSupportExit() {
		Log("Call isSupportExit");
		return u8helper.isSupportExit();
	}
	
	public void exit() {
		Log("Call exit");
		u8helper.exit();
	}
	
	public boolean isSupportLogout() {
		Log("Call isSupportLogout");
		return u8helper.isSupportLogout();
	}
	
	public void pay(String data) {
		Log("Call pay : " + data);
		u8helper.pay(data);
	}
	
	public String getGenerateSign(String userId, String data) throws UnsupportedEncodingException {
		Log("Call getGenerateSign : " + data);
		return u8helper.getGenerateSign(userId, data);
	}
	
	/**
	 * Exact, case-sensitive match of the package name against the two Huawei names:
	 * "com.huawei.appmarket.zjtx" gives false, and any other name gives true.
	 */
	public boolean notHuawei(){
		String bundleId = GetBundleId();
		if (bundleId.equals(huawei1) || bundleId.equals(huawei2)){
			return false;
		}else{
			return true;			
		}
	}
	
	private void InitailizeXigncode() {
		// Any nonzero result from initialize goes to OnHackDetected with the message "InitFail",
		// so Unity receives it through the same warning path as a detection.
		int ret = XigncodeClient.getInstance().initialize(this, "YOUR_XIGNCODE_LICENSE", "", this);
		if (ret != 0)
			OnHackDetected(ret, "InitFail");
	}
	
	public void OnHackDetected(int code, String msg) {
		Log.d("Hwal2Xigncode", code + " : " + msg);
		// Report to Unity on the UI thread
		new Thread() {
			// The worker thread only posts to the UI thread, so the caller returns without
			// waiting, and an exception thrown while posting is swallowed.
			public void run() {
				try {
					runOnUiThread(new Runnable() {
						public void run() {
							sendXigncodeMessageToUnity(code);
						}
					});
				} catch(Exception e) { }
			}
		}.start();
	}
	
	public int SendPacket(byte[] packet) {
		return 0;
	}
	
	public void OnLog(String logMsg) {
	}
	
	public void SetXigncodeUserInfo(String userInfo) {
		XigncodeClient.getInstance().setUserInfo(userInfo);
	}
	
	public String GetXigncodeCookie(String fail) {
		return XigncodeClient.getInstance().getCookie3(fail);
	}
	
	private void sendXigncodeMessageToUnity(int ErrorCode){
		// Unity receives the code as a decimal string, so 5 becomes "5", passed to the
		// ShowXigncodeWarningPopup method of the GameManager object.
		String ErrorCodeString = Integer.toString(ErrorCode);
		UnityPlayer.UnitySendMessage(CALLBACK_GAMEMANAGER_NAME, "ShowXigncodeWarningPopup", ErrorCodeString);
	}
	
	public String GetBundleId(){
		String pkName = getPackageName();
		Log.d("Unity", "[ChinaMainActivity] PackageName : "+pkName);
		return pkName;
	}

    public static void Log(String content) {
    }
    public static void Log(String tag, String content) {
    }

}
