/*
 * Runs U8 payment through ChinaMainActivity.pay with the ORDER JSON against a local GameServer,
 * after registering one account and awaiting init. The success test logs in, installs a package
 * named com.tencent.mm, picks pay type 10007 in the OrderDetailDialog, marks ORD-1 paid on the
 * server, and sends the WXPAYRESULT broadcast that WXPayEntryActivity sends, expecting OnPaySuc.
 * The failure test expects Pay Fail when logged out, Pay Unknown for a second order while one is
 * open, and Pay Cancel from the dialog's back button.
 */
package com.dalritra.hwal2.gl.cn.u8sdkhelper;

import static com.torrarel.zjtx.AppTestSupport.awaitUnity;
import static com.torrarel.zjtx.AppTestSupport.awaitUnityText;
import static com.torrarel.zjtx.AppTestSupport.idleUntil;
import static com.torrarel.zjtx.AppTestSupport.loginInDialog;
import static com.torrarel.zjtx.AppTestSupport.showing;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dalritra.hwal2.gl.cn.chinamain.ChinaMainActivity;
import com.teltarix.sdk.dlg.OrderDetailDialog;
import com.teltarix.sdk.pay.IPay;
import com.teltarix.sdk.utils.Utils;
import com.teltarix.server.GameServer;
import com.torrarel.zjtx.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class U8PayTest {
    private static final String U8 = "(u8sdk_callback)|";
    /**
     * The order as the game sends it. Price 6 shows as 6.00元, orderID ORD-1 is what the server
     * marks paid, and productId, productName and extension come back in OnPaySuc.
     */
    private static final String ORDER = "{\"productId\":\"gem6\",\"productName\":\"Gem pack\",\"productDesc\":\"60 gems\","
            + "\"price\":6,\"buyNum\":1,\"coinNum\":60,\"serverId\":\"s7\",\"serverName\":\"S7\",\"roleId\":\"r1\","
            + "\"roleName\":\"Hero\",\"roleLevel\":12,\"vip\":\"0\",\"orderID\":\"ORD-1\",\"extension\":\"ext-1\","
            + "\"notifyUrl\":\"http://n/pay\"}";
    private GameServer server;
    private ChinaMainActivity activity;

    @Before
    public void setUp() {
        AppTestSupport.resetStatics();
        server = AppTestSupport.startServer();
        AppTestSupport.registerAdult(server, "payer001", "secret1", "13800000003");
        activity = Robolectric.buildActivity(ChinaMainActivity.class).setup().get();
        awaitUnity(U8 + "OnInitSuc|");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Logs in through the dialog and waits until Unity has heard of it.
     */
    private void login() {
        activity.login();
        loginInDialog("payer001", "secret1");
        awaitUnityText(U8 + "OnLoginSuc|");
    }

    /**
     * Looks up a dialog view by resource name and returns its text.
     */
    private String text(OrderDetailDialog dialog, String id) {
        return ((TextView) dialog.findViewById(Utils.getId(activity, id))).getText().toString();
    }

    @Test
    public void paidWechatOrderGivesUnityOnPaySuc() {
        login();
        // A package named com.tencent.mm, with application info and a signature, is installed in
        // the package manager shadow.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = wechat.packageName;
        wechat.signatures = new Signature[]{new Signature("0badc0de")};
        shadowOf(activity.getPackageManager()).installPackage(wechat);

        activity.pay(ORDER);
        OrderDetailDialog dialog = showing(OrderDetailDialog.class);
        assertEquals("Gem pack", text(dialog, "product_name"));
        // The price is shown with two decimals, so 6 becomes 6.00.
        assertEquals("6.00元", text(dialog, "pay_amount"));
        ListView list = (ListView) dialog.findViewById(Utils.getId(activity, "pay_list"));
        // Clicks each row whose pay type is 10007; the click is what selects the method.
        for (int i = 0; i < list.getCount(); i++) {
            if (((IPay) list.getItemAtPosition(i)).getPayType() == 10007) list.performItemClick(null, i, i);
        }
        // Starts payment with the selected method.
        dialog.findViewById(Utils.getId(activity, "order_detail_pay")).performClick();

        // The test plays WeChat: the order the game numbered is paid, and WeChat tells the app so.
        idleUntil(() -> AppTestSupport.setPaid(server, "ORD-1"), 5000);
        // RESULT_CODE 0 is what WXPayEntryActivity passes on for WeChat's ERR_OK.
        activity.sendBroadcast(new Intent(activity.getPackageName() + ".action.WXPAYRESULT")
                .setPackage(activity.getPackageName()).putExtra("RESULT_CODE", 0));
        // Gives the main looper one second of time to handle the result before OnPaySuc is
        // awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        awaitUnity(U8 + "OnPaySuc|{\"productId\":\"gem6\",\"productName\":\"Gem pack\",\"extension\":\"ext-1\"}");
    }

    @Test
    public void unpaidOrdersReachUnityAsFailCancelOrUnknown() {
        activity.pay(ORDER); // nobody logged in
        // With no one logged in, pay fails at once without a dialog.
        awaitUnity(U8 + "OnPayFail|{\"resultMsg\":\"Pay Fail\"}");

        login();
        activity.pay(ORDER);
        activity.pay(ORDER); // while the first order is open
        // The second order is refused as Pay Unknown while the first dialog stays open.
        awaitUnity(U8 + "OnPayFail|{\"resultMsg\":\"Pay Unknown\"}");

        // Backing out of the open order reports Pay Cancel.
        showing(OrderDetailDialog.class).findViewById(Utils.getId(activity, "back_btn")).performClick();
        awaitUnity(U8 + "OnPayFail|{\"resultMsg\":\"Pay Cancel\"}");
    }
}
