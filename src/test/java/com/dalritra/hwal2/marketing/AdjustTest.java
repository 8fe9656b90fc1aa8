/*
 * Tests that activity start-up configures Adjust from the app's "433_service_type" meta-data and
 * forwards new intents to it as opened URLs. The configured tokens are placeholders, so the tests
 * read Adjust's own log lines to see which token it was given and what it refused. Adjust only
 * writes these lines in sandbox mode, which any type other than "Live" selects, while production
 * mode stays silent.
 */
package com.dalritra.hwal2.marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.dalritra.hwal2.gl.cn.chinamain.ChinaMainActivity;
import com.torrarel.zjtx.AppTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdjustTest {
    @Before
    public void setUp() {
        AppTestSupport.resetStatics();
        // The log is cleared so adjustLog() sees only the lines from this test.
        ShadowLog.clear();
    }

    @Test
    public void startHandsConfigAndNewIntentsToAdjust() {
        // The type is set before setup() so that the start-up reads it.
        setServiceType("QA"); // not "Live": sandbox, where Adjust's own log speaks
        ActivityController<ChinaMainActivity> c = Robolectric.buildActivity(ChinaMainActivity.class).setup();
        // The placeholder token is rejected, which leaves Adjust uninitialised for the rest of
        // this test.
        assertTrue(adjustLog().contains("Malformed App Token 'YOUR_APP_TOKEN'"));
        assertTrue(adjustLog().contains("AdjustConfig not initialized correctly"));

        ShadowLog.clear();
        // A VIEW intent reaches appWillOpenUrl; because init failed, Adjust refuses it, and that
        // refusal proves the URL was passed on.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zjtx://open?a=1")));
        assertEquals(List.of("Adjust not initialized, can't perform appWillOpenUrl"), adjustLog());
    }

    @Test
    public void liveIsProductionAndGlobalPicksTheGlobalToken() {
        ChinaMainActivity a = Robolectric.buildActivity(ChinaMainActivity.class).setup().get();
        // With the meta-data left as the manifest sets it, Adjust runs in production and logs
        // nothing.
        assertEquals("production keeps Adjust quiet", List.of(), adjustLog());

        setServiceType("QA");
        // The "global" argument selects the global token, as the rejected placeholder in the log
        // shows.
        AdjustAppSecretController.Init(a, "global");
        assertTrue(adjustLog().contains("Malformed App Token 'YOUR_GLOBAL_APP_TOKEN'"));
    }

    private static void setServiceType(String type) {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // The package info is changed in place, so later meta-data reads by the app see the new
        // type.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg)
                .applicationInfo.metaData.putString("433_service_type", type);
    }

    /** What the Adjust SDK itself logged (the plug-in's own "[AdjustAppSecret]" line left out). */
    private static List<String> adjustLog() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Adjust")) {
            if (!item.msg.startsWith("[AdjustAppSecret]")) out.add(item.msg);
        }
        return out;
    }
}
