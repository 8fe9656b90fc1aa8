/*
 * Checks the payment rules through TeltarixSdk.pay after a real login against a local GameServer.
 * Invalid PayParams fields are refused before any order dialog opens. A minor's age band and
 * remaining monthly amount decide whether confirming an order goes on. The stored last channel
 * picks the dialog's checked row. Each test starts from reset statics, a fresh server with one
 * adult account and a logged-in ChinaMainActivity, and reads outcomes through the shared PayTest
 * helpers, which queue each callback as "code|message|order".
 */
package com.teltarix.sdk.framework;

import static com.teltarix.sdk.framework.PayTest.list;
import static com.teltarix.sdk.framework.PayTest.params;
import static com.teltarix.sdk.framework.PayTest.tap;
import static com.torrarel.zjtx.AppTestSupport.showing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dalritra.hwal2.gl.cn.chinamain.ChinaMainActivity;
import com.teltarix.sdk.TeltarixSdk;
import com.teltarix.sdk.dlg.OrderDetailDialog;
import com.teltarix.sdk.params.PayParams;
import com.teltarix.sdk.utils.Utils;
import com.teltarix.server.GameServer;
import com.torrarel.zjtx.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.Consumer;

/** The rules that paying rests on: PayModule's parameter checks, the minors' limits, the channel chosen first. */
@RunWith(RobolectricTestRunner.class)
public class PayRulesTest {
    /**
     * The result an order gets once it passes the limit checks and reaches the Alipay channel,
     * which here reports a cancel midway.
     */
    private static final String PASSED = "2|支付宝 : 用户中途取消|ORD";
    private GameServer server;
    private Activity activity;
    private final PayTest.Results results = new PayTest.Results();

    @Before
    public void setUp() {
        AppTestSupport.resetStatics();
        server = AppTestSupport.startServer();
        AppTestSupport.registerAdult(server, "payer001", "secret1", "13800000003");
        activity = Robolectric.buildActivity(ChinaMainActivity.class).setup().get();
        PayTest.login(activity, "payer001");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String times(int n) {
        // new char[n] holds n NUL characters and each is replaced by 'x', so times(3) is "xxx";
        // the tests use it to build strings at or just past a field's length limit.
        return new String(new char[n]).replace('\0', 'x');
    }

    /** The result of paying with one parameter changed; no order dialog may open for it. */
    private String refusal(Consumer<PayParams> change) {
        // Starts from an order that passes every check, so the caller's single change is the only
        // cause of the refusal.
        PayParams p = params("ORD", "600");
        change.accept(p);
        TeltarixSdk.pay(activity, p, results);
        String result = results.await();
        assertNull(showing(OrderDetailDialog.class));
        return result;
    }

    @Test
    public void eachBadParameterIsRefusedWithItsOwnMessage() {
        assertEquals("1|商品名称错误|ORD", refusal(p -> p.setSubject(times(101))));
        assertEquals("1|支付金额错误|ORD", refusal(p -> p.setPrice("1.5")));
        assertEquals("1|支付金额错误|ORD", refusal(p -> p.setPrice("0")));
        // The order number is the bad field here, so the result echoes the 33-character order
        // instead of "ORD".
        assertEquals("1|订单号错误|" + times(33), refusal(p -> p.setOrder(times(33))));
        assertEquals("1|商品描述过长|ORD", refusal(p -> p.setBody(times(129))));
        assertEquals("1|区服名过长|ORD", refusal(p -> p.setServer(times(21))));
        assertEquals("1|自定义数据过长|ORD", refusal(p -> p.setAttach(times(201))));
        assertEquals("1|商品ID错误|ORD", refusal(p -> p.setItemid("")));

        // Every field is at its largest accepted length, one below each refused length above
        // (32-character order, 100 subject, 128 body, 20 server, 200 attach), plus a 30-character
        // item id, and the order must reach the dialog.
        PayParams longest = params(times(32), "600");
        longest.setSubject(times(100));
        longest.setBody(times(128));
        longest.setServer(times(20));
        longest.setAttach(times(200));
        longest.setItemid(times(30));
        TeltarixSdk.pay(activity, longest, results);
        assertNotNull(showing(OrderDetailDialog.class));
    }

    /** What confirming an order of price fen gives a user of this age with this much left this month. */
    private String confirm(int age, int monthAmount, String price) {
        Utils.putInt(activity, "age", age);
        Utils.putInt(activity, "month_amount", monthAmount);
        TeltarixSdk.pay(activity, params("ORD", price), results);
        OrderDetailDialog dialog = showing(OrderDetailDialog.class);
        // The latest alert is taken before confirming so that a new alert can be told apart from
        // one left by an earlier call.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tap(dialog, "order_detail_pay");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // No new alert means the limits let the order through, so the channel's result is returned
        // instead of a message.
        if (alert == before) return results.await();
        alert.dismiss();
        // Closing the order dialog after a refusal ends the payment with the cancel result, so the
        // next call can pay again.
        tap(dialog, "back_btn");
        assertEquals("2|支付宝 : 支付已取消|ORD", results.await());
        return shadowOf(alert).getMessage().toString();
    }

    @Test
    public void minorsArePaidOnlyWithinTheirAgeBandsLimitAndTheMonthsAmountLeft() {
        assertEquals("未满8周岁的用户不能充值", confirm(7, 500, "100"));
        assertEquals("本月充值额度已用完", confirm(8, 0, "100"));
        // Prices are in fen and month amounts in yuan: 5100 fen is 51 yuan, over the 50-yuan
        // single limit for ages 8 to 15.
        assertEquals("8至15周岁的用户单次充值不能超过50元", confirm(15, 200, "5100"));
        // 4000 fen is 40 yuan, within the single limit but more than the 30 yuan left this month.
        assertEquals("本月剩余充值额度为30元", confirm(12, 30, "4000"));
        // 5000 fen equals both the single limit and the amount left, so the bound itself passes.
        assertEquals(PASSED, confirm(15, 50, "5000"));
        assertEquals("本月充值额度已用完", confirm(16, 0, "100"));
        assertEquals("16至17周岁的用户单次充值不能超过200元", confirm(17, 400, "20100"));
        assertEquals("本月剩余充值额度为100元", confirm(16, 100, "15000"));
        assertEquals(PASSED, confirm(17, 200, "20000"));
        // At 18 neither limit applies, so 1000 yuan passes with nothing left this month.
        assertEquals(PASSED, confirm(18, 0, "100000"));
    }

    @Test
    public void theChannelUsedLastIsChosenWhileItIsOffered() {
        // 10007 is the pay type stored after a WeChat payment, and WeChat is the second row of the
        // list.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("last_pay_type", 10007).commit();
        TeltarixSdk.pay(activity, params("ORD", "600"), results);
        OrderDetailDialog dialog = showing(OrderDetailDialog.class);
        assertEquals(1, list(dialog).getCheckedItemPosition());
        tap(dialog, "order_detail_pay");
        // With WeChat checked but not installed, confirming gives WeChat's not-installed result,
        // which shows the stored channel was used.
        assertEquals("1|微信支付 : 微信未安装|ORD", results.await());

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("last_pay_type", 10003).commit();
        TeltarixSdk.pay(activity, params("ORD", "600"), results);
        // With 10003 stored, the first row, Alipay, is checked instead.
        assertEquals(0, list(showing(OrderDetailDialog.class)).getCheckedItemPosition());
    }
}
