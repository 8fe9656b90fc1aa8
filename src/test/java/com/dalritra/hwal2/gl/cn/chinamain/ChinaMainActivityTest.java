/*
 * Starts ChinaMainActivity with statics reset and checks what reaches Unity and U8. Start-up must
 * report U8 init success and a Xigncode warning carrying E_LICENSE_REFUSED. An activity built
 * after the first is destroyed must become U8SDK's context.
 */
package com.dalritra.hwal2.gl.cn.chinamain;

import static com.torrarel.zjtx.AppTestSupport.awaitUnity;
import static org.junit.Assert.assertSame;

import com.torrarel.zjtx.AppTestSupport;
import com.u8.sdk.U8SDK;
import com.wellbia.xigncode.XigncodeClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChinaMainActivityTest {
    @Before
    public void setUp() {
        AppTestSupport.resetStatics();
    }

    @Test
    public void startTellsUnityOfInitAndOfTheRefusedLicence() {
        Robolectric.buildActivity(ChinaMainActivity.class).setup();

        // awaitUnity blocks until this exact message has been sent to Unity.
        awaitUnity("(u8sdk_callback)|OnInitSuc|");
        awaitUnity("GameManager|ShowXigncodeWarningPopup|" + XigncodeClient.E_LICENSE_REFUSED);
    }

    @Test
    public void relaunchHandsTheNewActivityToU8() {
        // The first activity is taken all the way through destroy, so the check shows U8 moves to
        // the new activity instead of keeping the old one.
        Robolectric.buildActivity(ChinaMainActivity.class).setup().pause().stop().destroy();
        ChinaMainActivity second = Robolectric.buildActivity(ChinaMainActivity.class).setup().get();
        assertSame(second, U8SDK.getInstance().getContext());
    }
}
