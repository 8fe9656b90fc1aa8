/*
 * Checks ChinaMainActivity's Xigncode hooks. OnHackDetected forwards its code to Unity's warning
 * popup, and SetXigncodeUserInfo changes the cookie returned for the same seed.
 */
package com.dalritra.hwal2.gl.cn.chinamain;

import static com.torrarel.zjtx.AppTestSupport.awaitUnity;
import static org.junit.Assert.assertNotEquals;

import com.torrarel.zjtx.AppTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XigncodeTest {
    @Before
    public void setUp() {
        AppTestSupport.resetStatics();
    }

    @Test
    public void detectionReachesUnityAndUserInfoReachesTheClient() {
        ChinaMainActivity a = Robolectric.buildActivity(ChinaMainActivity.class).setup().get();

        a.OnHackDetected(1337, "SpeedHack");
        // The detected code, 1337, appears unchanged as the popup argument.
        awaitUnity("GameManager|ShowXigncodeWarningPopup|1337");

        a.SetXigncodeUserInfo("player-1");
        String first = a.GetXigncodeCookie("seed");
        a.SetXigncodeUserInfo("player-2");
        // The seed stays the same and only the user changes, so the cookie must depend on the user
        // info.
        assertNotEquals(first, a.GetXigncodeCookie("seed"));
    }
}
