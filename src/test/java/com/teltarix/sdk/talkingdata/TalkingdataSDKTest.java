/*
 * Tests that TalkingdataSDK passes calls on only after init, by reading the messages logged under
 * the TalkingData tag through ShadowLog. setUp clears the singleton so that each test gets a fresh
 * one, and sets ANDROID_ID to dev-1. The expected log shows profile calls prefixed with the
 * current profile id. That id is the device id after init(app) and the account after init(app,
 * account). Amounts passed as whole numbers come out as doubles, for example 60 as 60.0.
 */
package com.teltarix.sdk.talkingdata;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.provider.Settings;

import com.torrarel.zjtx.AppTestSupport;
import com.tendcloud.tenddata.TDGAProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TalkingdataSDKTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppTestSupport.resetStatics();
        // Without this, the singleton would keep the previous test's init state.
        AppTestSupport.setStatic(TalkingdataSDK.class.getName(), "mInstance", null);
        // Fixes the device id that init(app) sets as the profile before any account is given.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-1");
    }

    @Test
    public void reportsReachTalkingDataAfterInit() {
        // Must run before the instance's init. Its log line is "init" followed by both strings.
        TalkingdataApplication.init(app, "zjtx-app", "zjtx");
        TalkingdataSDK td = TalkingdataSDK.getInstance();
        td.init(app);
        td.setProfileType(TDGAProfile.ProfileType.REGISTERED);
        td.setGender(TDGAProfile.Gender.MALE);
        td.setAge(30);
        td.setLevel(5);
        td.setGameServer("s1");
        td.setProfileName("hero");
        td.onChargeRequest("o1", "iap1", 6.0, "CNY", 60, "alipay");
        td.onChargeSuccess("o1");
        td.onReward(10, "m1");
        td.onPurchase("sword", 1, 60);
        td.onUse("sword", 1);
        td.onBegin("m1");
        td.onCompleted("m1");
        td.onFailed("m2", "boss");
        td.onEvent("login", Collections.<String, Object>singletonMap("server", "s1"));
        // Re-initialising with an account switches the profile, so the later setLevel line is
        // prefixed with acc-7.
        td.init(app, "acc-7");
        td.setLevel(6);

        assertEquals(Arrays.asList("init zjtx-app zjtx", "setProfile dev-1", "dev-1 setProfileType REGISTERED",
                "dev-1 setGender MALE", "dev-1 setAge 30", "dev-1 setLevel 5", "dev-1 setGameServer s1",
                "dev-1 setProfileName hero", "onChargeRequest o1 iap1 6.0 CNY 60.0 alipay", "onChargeSuccess o1",
                "onReward 10.0 m1", "onPurchase sword 1 60.0", "onUse sword 1", "onBegin m1", "onCompleted m1",
                "onFailed m2 boss", "onEvent login {server=s1}", "setProfile acc-7", "acc-7 setLevel 6"),
                logs("TalkingData"));
    }

    @Test
    public void nothingIsReportedBeforeInit() {
        TalkingdataSDK td = TalkingdataSDK.getInstance();
        td.setLevel(5);
        td.onBegin("m1");

        assertEquals(Collections.emptyList(), logs("TalkingData"));
        // Before init nothing reaches the TalkingData tag, and the two calls leave exactly two
        // lines under moyoisdk.
        assertEquals(2, logs("moyoisdk").size());
    }

    private static List<String> logs(String tag) {
        List<String> out = new ArrayList<>();
        // Keeps only each message's text, in the order it was logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) out.add(item.msg);
        return out;
    }
}
