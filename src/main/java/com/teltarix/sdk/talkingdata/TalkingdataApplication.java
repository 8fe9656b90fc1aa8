/*
 * Starts the TalkingData game analytics SDK once with the given context, app name and channel
 * name.
 */
package com.teltarix.sdk.talkingdata;

import android.content.Context;

import com.tendcloud.tenddata.TalkingDataGA;

public class TalkingdataApplication {

	public static void init(Context context, String appName, String channelName)
	{
		TalkingDataGA.init(context,appName , channelName);
	}
	
}
