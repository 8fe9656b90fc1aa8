/*
 * Gathers device, telephony and app identity into the inherited DeviceInfo fields of one
 * process-wide instance. get lazily creates that instance, and init must then be called with the
 * app id and channel to fill the fields; until then only the field defaults are set. Telephony
 * values come from TelephonyManager, and all five are cleared to empty strings if any of those
 * reads throws. Hardware, OS, network and screen values come from Build, Utils and the display
 * metrics.
 */
package com.teltarix.sdk.model;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.teltarix.sdk.utils.Utils;

public class SdkInfo extends DeviceInfo {

	private long loginExpireTime = 1039228928;

	private Context mContext;

	private SdkInfo(Context context) {
		// The static instance keeps only the application context, so an Activity passed to get is
		// not retained.
		mContext = context.getApplicationContext();
	}

	public void init(String appId, String channel) {
		setDeviceInfo(appId, channel);
	}

	private static SdkInfo sSdkInfo;
	/**
	 * The first context passed wins; later calls return the same instance whatever their argument.
	 */
	public static SdkInfo get(Context context) {
		if (sSdkInfo == null) {
			sSdkInfo = new SdkInfo(context);
		}
		return sSdkInfo;
	}

	private void setDeviceInfo(String appId, String channel) {
		setAppId(appId);
		setChannel(channel);
		// get telephonyManager
		try {
			TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			// get providers name
			String imsi                  = tm.getSubscriberId();
			String phoneNumber           = tm.getLine1Number();
			setImei(tm.getDeviceId());
			setIccid(tm.getSimSerialNumber());
			setImsi(imsi);

			if (imsi != null) {
				String providersName = "";
				// The IMSI prefix selects a provider name. An unmatched prefix stores an empty
				// string, and a null IMSI leaves the provider name unset.
				if (imsi.startsWith("46000") || imsi.startsWith("46002")) {
					//中国移动
					providersName = "中国移动";
				} else if (imsi.startsWith("46001")) {
					//中国联通
					providersName = "中国联通";
				} else if (imsi.startsWith("46003")) {
					//中国电信
					providersName = "中国电信";
				}
				setProvidersName(providersName);
			}
			// For example, +8613800000000 becomes 13800000000: the first three characters are
			// dropped whenever +86 appears anywhere in the number.
			if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.contains("+86")) {
				phoneNumber = phoneNumber.substring(3);
			}
			setPhoneNum(phoneNumber);
		} catch (Exception e) {
			setImei("");
			setIccid("");
			setImsi("");
			setProvidersName("");
			setPhoneNum("");
		}

        setModel(Build.MODEL);
        setOs(Build.VERSION.RELEASE);
		setCpu(Utils.getCpuName());
		setHz(Utils.getMaxCpuFreq());
        setRam(Utils.formatSize(Utils.getTotalMemory()));
        setRom(Utils.formatSize(Utils.getTotalInternalMemorySize()));
        setNetType(Utils.getNetworkType(mContext));
        setMade(Build.MANUFACTURER);
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		// Stored as width,height in pixels, for example 1080,1920.
		setDisplay(width + "," + height);
	}

	public long getLoginExpireTime() {
		return loginExpireTime;
	}

	private String game;

	public String getGame() {
		return game;
	}
}
