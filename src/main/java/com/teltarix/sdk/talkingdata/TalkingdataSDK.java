package com.teltarix.sdk.talkingdata;

import android.content.Context;

import com.teltarix.sdk.utils.Log;
import com.tendcloud.tenddata.TDGAItem;
import com.tendcloud.tenddata.TDGAMission;
import com.tendcloud.tenddata.TDGAProfile;
import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.tendcloud.tenddata.TalkingDataGA;

import java.util.Map;

/**
 * the talkingdata SDK class
 * 
 */
public class TalkingdataSDK {

	/**
	 * Null until one of the init methods runs. While it is null, every reporting method skips its
	 * call through hasInit.
	 */
	private TDGAProfile mProfile = null;

	private Context mContext;

	private static TalkingdataSDK mInstance;

	public static TalkingdataSDK getInstance() {
		if (mInstance == null) {
			mInstance = new TalkingdataSDK();
		}
		return mInstance;
	}

	/**
	 * Binds analytics to the given account ID. Calling init again replaces the profile.
	 */
	public void init(Context context, String accountID) {
		mContext = context;
		
		mProfile = TDGAProfile.setProfile(accountID);
	}

	/**
	 * Uses the TalkingData device ID as the account ID. mContext must be set first because the
	 * lookup reads it.
	 */
	public void init(Context context) {
		mContext = context;
		
		mProfile = TDGAProfile.setProfile(TalkingDataGA.getDeviceId(mContext));
	}

	/**
	 * Logs an error and returns false before init, so callers drop the event quietly instead of
	 * failing.
	 */
	private boolean hasInit() {
		if (mProfile == null) {
			Log.e("moyoisdk",
					"+++++++++++++++++please init account first ++++++++++++++");
			return false;
		}

		return true;
	}

	public void setProfileType(TDGAProfile.ProfileType profileType) {
		if (hasInit()) {
			mProfile.setProfileType(profileType);
		}
	}

	public void setGender(TDGAProfile.Gender gender) {
		if (hasInit()) {
			mProfile.setGender(gender);
		}
	}

	public void setAge(int age) {
		if (hasInit()) {
			mProfile.setAge(age);
		}
	}

	public void setLevel(int level) {
		if (hasInit()) {
			mProfile.setLevel(level);
		}
	}

	public void setGameServer(String gameServer) {
		if (hasInit()) {
			mProfile.setGameServer(gameServer);
		}
	}

	/**
	 * set app Profile dateName
	 * 
	 * @param name
	 *            Profile dateName 账号名
	 */
	public void setProfileName(String name) {
		if (hasInit()) {
			mProfile.setProfileName(name);
		}
	}

	/**
	 * Report charge request order information.
	 * 
	 * @param orderID
	 *            order ID 游戏订单ID
	 * 
	 * @param iapID
	 *            paymentType 游戏支付方式ID
	 * 
	 * @param currencyAmount
	 *            the amount of charge 本次充值的货币数量
	 * 
	 * @param currencyType
	 *            the type of currency 本次充值的货币的类型
	 * 
	 * @param virtualCurrencyAmount
	 *            the amount of virtual currency 本次游戏内中虚拟货币个数
	 * 
	 * @param paymentType
	 *            the name of taken the payment way(WeChat pay or Alipay)游戏支付方式名
	 */
	public void onChargeRequest(String orderID, String iapID,
			double currencyAmount, String currencyType,
			double virtualCurrencyAmount, String paymentType) {
		// onChargeSuccess later reports the same order by this orderID.
		if (hasInit()) {
			TDGAVirtualCurrency.onChargeRequest(orderID, iapID, currencyAmount,
					currencyType, virtualCurrencyAmount, paymentType);
		}
	}

	/**
	 * Report buy success infomation.
	 * 
	 * @param orderID
	 *            order ID 游戏订单ID
	 */
	public void onChargeSuccess(String orderID) {
		if (hasInit()) {
			TDGAVirtualCurrency.onChargeSuccess(orderID);
		}

	}

	/**
	 * Report player's reward infomation.
	 * 
	 * @param virtualCurrencyAmount
	 *            amount of reward 玩家得到虚拟币个数
	 * 
	 * @param reason
	 *            reason:game task (missionID)主线任务 ID 或支线任务
	 */
	public void onReward(double virtualCurrencyAmount, String reason) {
		if (hasInit()) {
			TDGAVirtualCurrency.onReward(virtualCurrencyAmount, reason);
		}
	}

	/**
	 * The report when the player get the props for players buy or shopping
	 * 
	 * @param item
	 *            prop ID 游戏内道具ID
	 * 
	 * @param itemNumber
	 *            Prop number on this purchase 本次购买道具个数
	 * 
	 * @param priceInVirtualCurrency
	 *            Price on this purchase in-game currency 本次购买道具总价值
	 */
	public void onPurchase(String item, int itemNumber,
			double priceInVirtualCurrency) {
		if (hasInit()) {
			TDGAItem.onPurchase(item, itemNumber, priceInVirtualCurrency);
		}
	}

	/**
	 * Report props use information.
	 * 
	 * @param item
	 *            prop ID 游戏内道具ID
	 * 
	 * @param itemNumber
	 *            number of props used 本次使用道具个数
	 */
	public void onUse(String item, int itemNumber) {
		if (hasInit()) {
			TDGAItem.onUse(item, itemNumber);
		}
	}

	/**
	 * Report start task.
	 * 
	 * @param missionID
	 *            missionID ability to develop team Settings 能力开发团队自己设定
	 */
	public void onBegin(String missionID) {
		if (hasInit()) {
			TDGAMission.onBegin(missionID);
		}
	}

	/**
	 * Report complete task.
	 * 
	 * @param missionID
	 *            missionID ability to develop team Settings 能力开发团队自己设定
	 */
	public void onCompleted(String missionID) {
		if (hasInit()) {
			TDGAMission.onCompleted(missionID);
		}
	}

	/**
	 * Report failure task.
	 * 
	 * @param missionID
	 *            missionID ability to develop team Settings 能力开发团队自己设定
	 * 
	 * @param cause
	 *            cause:Task failure caused by 任务失败所掉原因
	 */
	public void onFailed(String missionID, String cause) {
		if (hasInit()) {
			TDGAMission.onFailed(missionID, cause);
		}
	}

	/**
	 * Report a custom event.
	 * 
	 * @param event
	 *            event ID
	 * 
	 * @param eventData
	 *            event parameters
	 */
	public void onEvent(final String event,
			Map<String, Object> eventData) {
		// The event map is handed to TalkingDataGA as is.
		if (hasInit()) {
			TalkingDataGA.onEvent(event, eventData);
		}
	}

}
