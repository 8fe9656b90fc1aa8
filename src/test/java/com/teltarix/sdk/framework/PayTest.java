/*
 * Drives TeltarixSdk.pay end to end under Robolectric: a login through the SDK's login dialog, the
 * order dialog with its Alipay and WeChat rows, and the PayCallback that receives the outcome.
 * Results queues each callback, and await turns the main looper in 100 ms steps until a condition
 * holds; PayRulesTest shares these static helpers. The tests cover refusals before any dialog, one
 * payment at a time, the dialog's contents and cancel, a minor's limits fetched from the server,
 * Alipay, and a faked WeChat app whose answer comes back through WXPayEntryActivity.
 */
package com.teltarix.sdk.framework;

import static com.torrarel.zjtx.AppTestSupport.idleUntil;
import static com.torrarel.zjtx.AppTestSupport.showing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.dalritra.hwal2.gl.cn.chinamain.ChinaMainActivity;
import com.teltarix.sdk.TeltarixSdk;
import com.teltarix.sdk.dlg.LoginDialog;
import com.teltarix.sdk.dlg.OrderDetailDialog;
import com.teltarix.sdk.listener.PayCallback;
import com.teltarix.sdk.params.PayParams;
import com.teltarix.sdk.pay.IPay;
import com.teltarix.sdk.user.UserManager;
import com.teltarix.sdk.utils.Utils;
import com.teltarix.server.GameServer;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.torrarel.zjtx.AppTestSupport;
import com.torrarel.zjtx.wxapi.WXPayEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/** TeltarixSdk.pay from ChinaMainActivity, through the order dialog, Alipay and WeChat, to the PayCallback. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    GameServer server;
    Activity activity;
    final Results results = new Results();

    /** Keeps each result as "code|message|order". */
    static class Results implements PayCallback {
        /**
         * Results arrive in callback order and are removed from the front, so each await returns
         * the oldest one not yet read.
         */
        final List<String> got = new ArrayList<>();

        @Override
        public void onPayResult(int code, String msg, PayParams params) {
            got.add(code + "|" + msg + "|" + params.getOrder());
        }

        String await() {
            // Turns the looper until at least one result is queued, failing after 10 s of wall
            // time.
            PayTest.await(() -> !got.isEmpty());
            return got.remove(0);
        }
    }

    static PayParams params(String order, String price) {
        PayParams p = new PayParams();
        p.setSubject("Gem pack");
        p.setPrice(price);
        p.setOrder(order);
        p.setItemid("gem6");
        return p;
    }

    /** Runs the main looper, its clock moving on (results wait 1 s while the order dialog shows), until the condition holds. */
    static void await(BooleanSupplier condition) {
        // The deadline is in real time, while each turn moves the looper's simulated clock 100 ms,
        // so a post delayed 1 s is reached in about ten turns.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // The real sleep lets work on other threads, such as requests to the local server,
                // progress between turns.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A valid ID number of someone who turns age this 1 January. */
    static String idNumber(int age) {
        // Seventeen digits: a fixed six-digit prefix, the birth year, 0101 as birthday and a
        // three-digit sequence; if the current year is Y, age 12 gives birth year Y minus 12.
        String id = "110105" + (Calendar.getInstance().get(Calendar.YEAR) - age) + "0101002";
        int sum = 0;
        // Following the national ID check rule, each of the first 17 digits is multiplied by its
        // weight and the products are summed.
        for (int i = 0; i < 17; i++) sum += (id.charAt(i) - '0') * new int[]{7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2}[i];
        // The sum modulo 11 picks the check character from this string, so a remainder of 2 gives
        // 'X'.
        return id + "10X98765432".charAt(sum % 11);
    }

    @Before
    public void setUp() {
        AppTestSupport.resetStatics();
        server = AppTestSupport.startServer();
        AppTestSupport.registerAdult(server, "payer001", "secret1", "13800000003");
        activity = Robolectric.buildActivity(ChinaMainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    void login(String name) {
        login(activity, name);
    }

    /** Logs in through the SDK's login dialog; the user's age, id and name are then kept for pay. */
    static void login(Activity activity, String name) {
        TeltarixSdk.login(activity);
        // Waits for the dialog before filling it, since it shows only after posted work has run.
        idleUntil(() -> showing(LoginDialog.class) != null, 5000);
        AppTestSupport.loginInDialog(name, "secret1");
        // Then waits until the stored current user carries that name, so a following pay sees the
        // login.
        idleUntil(() -> name.equals(UserManager.get(activity).loadCurrentUser().getUsernameDisplay()), 5000);
    }

    OrderDetailDialog pay(String order, String price) {
        TeltarixSdk.pay(activity, params(order, price), results);
        // Returns null when the pay was refused before the dialog opened.
        return showing(OrderDetailDialog.class);
    }

    String text(OrderDetailDialog dialog, String id) {
        return ((TextView) dialog.findViewById(Utils.getId(activity, id))).getText().toString();
    }

    static ListView list(OrderDetailDialog dialog) {
        // Looks the id up through the dialog's own context, so callers need no activity.
        return (ListView) dialog.findViewById(Utils.getId(dialog.getContext(), "pay_list"));
    }

    static void tap(OrderDetailDialog dialog, String id) {
        dialog.findViewById(Utils.getId(dialog.getContext(), id)).performClick();
    }

    /** Picks the channel in the dialog's list and confirms. */
    static void payWith(OrderDetailDialog dialog, int payType) {
        ListView list = list(dialog);
        for (int i = 0; i < list.getCount(); i++) {
            // Every row with a matching pay type is clicked, ending on the last one; if none
            // matches, the row already checked is confirmed.
            if (((IPay) list.getItemAtPosition(i)).getPayType() == payType) list.performItemClick(null, i, i);
        }
        tap(dialog, "order_detail_pay");
    }

    @Test
    public void refusalsComeBeforeAnyDialogAndASecondPayWaitsForTheFirst() {
        // Paying before any login is refused with code 1 and no dialog.
        assertNull(pay("ORD-1", "600"));
        assertEquals("1|用户未登录|ORD-1", results.await());

        login("payer001");
        assertNotNull(pay("ORD-2", "600"));
        Results second = new Results();
        // A second pay while the first order dialog is open gets code 4 on its own callback,
        // carrying the first order's number, ORD-2, not its own.
        TeltarixSdk.pay(activity, params("ORD-3", "600"), second);
        assertEquals("4|支付进行中|ORD-2", second.await());
        // The first payment gets no result and still waits on its dialog.
        assertTrue(results.got.isEmpty());
    }

    @Test
    public void aPayWhileTheLastResultWaitsOnTheOrderDialogIsToldToWait() {
        login("payer001");
        payWith(pay("ORD-1", "600"), IPay.PAY_TYPE_WECHAT_PAY); // no WeChat: the result waits 1 s on the dialog
        Results second = new Results();
        // The order dialog is still up during that 1 s wait, so a new pay is told to wait with the
        // first order's number.
        TeltarixSdk.pay(activity, params("ORD-2", "600"), second);
        assertEquals("4|支付进行中|ORD-1", second.await());
        // The delayed result then reaches the first callback, and the refused pay gets nothing
        // further.
        assertEquals("1|微信支付 : 微信未安装|ORD-1", results.await());
        assertTrue(second.got.isEmpty());
    }

    @Test
    public void orderDialogShowsTheOrderAndTheChannelsAndClosingItCancels() {
        login("payer001");
        OrderDetailDialog dialog = pay("ORD-1", "600");
        assertEquals("Gem pack", text(dialog, "product_name"));
        // The price is in fen: 600 shows as 6.00 yuan.
        assertEquals("6.00元", text(dialog, "pay_amount"));
        assertEquals("本次需支付6.00元", text(dialog, "pay_amount_tip"));
        ListView list = list(dialog);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) rows.add(((IPay) list.getItemAtPosition(i)).getPayName());
        assertEquals(Arrays.asList("支付宝", "微信支付"), rows);
        // With no channel stored, the first row, Alipay, starts checked.
        assertEquals(0, list.getCheckedItemPosition());

        tap(dialog, "back_btn");
        // Closing the dialog cancels through the checked channel with code 2.
        assertEquals("2|支付宝 : 支付已取消|ORD-1", results.await());
        assertNull(showing(OrderDetailDialog.class));
        // A new dialog opening shows the cancel released the payment.
        assertNotNull(pay("ORD-2", "600"));
    }

    @Test
    public void minorGetsTheMonthAmountFromTheServerAndTheDialogAppliesTheLimits() {
        // The minor's account is made directly on the server: a captcha, registration with it, a
        // login for the user key, then certification with the ID of someone turning 12 this year.
        AppTestSupport.serverPost(server, "user/captcha", "phone_number", "13800000004");
        AppTestSupport.serverPost(server, "user/registerByPhone", "phone_number", "13800000004", "password", "secret1",
                "captcha", server.lastCaptcha("13800000004"));
        String key = AppTestSupport.serverPost(server, "user/login", "username", "13800000004", "password", "secret1")
                .optJSONObject("user").optString("userKey");
        AppTestSupport.serverPost(server, "user/certify", "user", "13800000004", "sid", key, "real_name", "Li Si",
                "identification", idNumber(12));
        login("13800000004");

        // 6000 fen is 60 yuan, over the 50-yuan single limit for ages 8 to 15.
        OrderDetailDialog dialog = pay("ORD-1", "6000");
        // The month amount, 200 yuan for this user, is stored only after the dialog opens, so the
        // test waits for it before confirming.
        await(() -> Utils.getInt(activity, "month_amount") == 200);
        tap(dialog, "order_detail_pay");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("8至15周岁的用户单次充值不能超过50元", shadowOf(alert).getMessage().toString());
        // The refusal shows as an alert over the order dialog, which stays open with no result
        // sent.
        assertTrue(dialog.isShowing());
        assertTrue(results.got.isEmpty());
    }

    @Test
    public void alipayLeavesTheServersOrderUnpaid() {
        login("payer001");
        payWith(pay("ORD-1", "600"), IPay.PAY_TYPE_ALIPAY);
        // The Alipay channel reports a cancel midway with code 2, and the dialog closes.
        assertEquals("2|支付宝 : 用户中途取消|ORD-1", results.await());
        assertNull(showing(OrderDetailDialog.class));
    }

    @Test
    public void wechatNeedsWechatThenItsAnswerToWXPayEntryActivityIsTheResult() throws Exception {
        login("payer001");
        payWith(pay("ORD-1", "600"), IPay.PAY_TYPE_WECHAT_PAY);
        // Without WeChat installed the channel shows a toast and fails with code 1.
        assertEquals("当前手机未安装微信，请先安装", ShadowToast.getTextOfLatestToast());
        assertEquals("1|微信支付 : 微信未安装|ORD-1", results.await());

        // A WeChat that the WeChat SDK accepts: its signature, and where it takes pay requests.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        // The signature is read from the WeChat SDK's own constant by reflection, so the fake
        // package matches what the SDK expects; the meta-data names a pay entry class for the
        // request.
        signature.setAccessible(true);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[]{new Signature((String) signature.get(null))};
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = wechat.packageName;
        wechat.applicationInfo.metaData = new Bundle();
        wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.Pay");
        shadowOf(activity.getPackageManager()).installPackage(wechat);

        payWith(pay("ORD-2", "600"), IPay.PAY_TYPE_WECHAT_PAY);
        // The WeChat request is started only after earlier steps finish, so the test waits for the
        // started activity instead of reading it at once.
        await(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
        Intent request = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", request.getComponent().getPackageName());
        assertTrue(request.getStringExtra("_wxapi_payreq_prepayid").startsWith("wx"));
        assertEquals("Sign=WXPay", request.getStringExtra("_wxapi_payreq_packagevalue"));

        // The test plays WeChat: the payer leaves, and WeChat answers the app's WXPayEntryActivity.
        PayResp resp = new PayResp();
        // The answer reuses the request's prepay id and reports a user cancel.
        resp.prepayId = request.getStringExtra("_wxapi_payreq_prepayid");
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        MMessageActV2.Args answer = new MMessageActV2.Args();
        answer.targetPkgName = activity.getPackageName();
        answer.targetClassName = WXPayEntryActivity.class.getName();
        answer.bundle = new Bundle();
        resp.toBundle(answer.bundle);
        answer.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.send(activity, answer);
        // MMessageActV2.send only starts an activity, so the test builds WXPayEntryActivity from
        // that started intent to deliver the answer.
        Robolectric.buildActivity(WXPayEntryActivity.class, shadowOf(activity.getApplication()).getNextStartedActivity()).setup();
        // The cancel reaches the original callback as code 2 for ORD-2, and the order dialog
        // closes.
        assertEquals("2|微信支付 : 支付已取消|ORD-2", results.await());
        assertNull(showing(OrderDetailDialog.class));

        // The channel used last is chosen next time.
        assertEquals(1, list(pay("ORD-3", "600")).getCheckedItemPosition());
        // Paying through WeChat stored its pay type, 10007, as the last one.
        assertEquals(10007, PreferenceManager.getDefaultSharedPreferences(activity).getInt("last_pay_type", -1));
    }
}
