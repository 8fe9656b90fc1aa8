package com.torrarel.zjtx;

import static com.torrarel.zjtx.AppTestSupport.awaitUnity;

import android.app.Dialog;

import com.dalritra.hwal2.AndroidHelper.Hwal2Activity;
import com.dalritra.hwal2.gl.cn.chinamain.ChinaMainActivity;
import com.teltarix.server.GameServer;
import com.teltarix.sdk.utils.Utils;
import com.unity3d.player.UnityPlayer;
import com.wellbia.xigncode.XigncodeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start, as README shows it: Robolectric plays Android and launches ChinaMainActivity
 * from the manifest; this class plays Unity's C# side, calling what it calls and printing what
 * comes back. The game's server stand-in listens where the manifest's moyou_server_url points.
 * Run with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        GameServer server = new GameServer();
        server.start(18601);
        try {
            ChinaMainActivity activity = Robolectric.buildActivity(ChinaMainActivity.class).setup().get();
            awaitUnity("(u8sdk_callback)|OnInitSuc|");
            awaitUnity("GameManager|ShowXigncodeWarningPopup|" + XigncodeClient.E_LICENSE_REFUSED);

            Hwal2Activity.Initialize();
            System.out.println("Initialize() done, current activity: " + UnityPlayer.currentActivity.getClass().getSimpleName());
            System.out.println("GetPhoneLanguage() = " + Hwal2Activity.GetPhoneLanguage());
            System.out.println("GetPhoneLocale() = " + Hwal2Activity.GetPhoneLocale());
            Hwal2Activity.SetOption("Push", 0);
            System.out.println("SetOption(\"Push\", 0) done");

            activity.login();
            AppTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 5000);
            Dialog dialog = ShadowDialog.getLatestDialog();
            boolean fields = dialog.findViewById(Utils.getId(activity, "edit_account")) != null
                    && dialog.findViewById(Utils.getId(activity, "edit_password")) != null;
            System.out.println("login(): the SDK's login dialog shows: " + dialog.isShowing()
                    + ", with account and password fields: " + fields);
        } finally {
            server.stop();
        }
    }
}
