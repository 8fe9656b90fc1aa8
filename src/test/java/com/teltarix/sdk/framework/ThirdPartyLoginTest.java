/*
 * Tests WeChat and QQ login from the login dialog against a local GameServer. Apps are faked by
 * installing packages in Robolectric's package manager, and each app's answer is replayed the way
 * its SDK delivers it: a SendAuth answer into WXEntryActivity, or an activity result through the
 * QQ SDK's AuthActivity. Login-listener calls are recorded as "ok user", so a success shows the
 * account type and user name the server gave. A failure shows as a toast, with the dialog still up
 * and no listener call.
 */
package com.teltarix.sdk.framework;

import static com.torrarel.zjtx.AppTestSupport.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import com.dalritra.hwal2.gl.cn.chinamain.ChinaMainActivity;
import com.teltarix.sdk.TeltarixSdk;
import com.teltarix.sdk.utils.Utils;
import com.teltarix.server.GameServer;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.AuthActivity;
import com.torrarel.zjtx.AppTestSupport;
import com.torrarel.zjtx.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** WeChat and QQ login from the login dialog's buttons, without and with the app. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyLoginTest {
    private GameServer server;
    private Activity activity;
    private Dialog login;
    private final List<String> logins = new ArrayList<>();

    @Before
    public void setUp() {
        AppTestSupport.resetStatics();
        // Clearing both sInstance fields makes each test build its login helpers again instead of
        // reusing one from an earlier test.
        AppTestSupport.setStatic("com.teltarix.sdk.loginassit.WexinLogin", "sInstance", null);
        AppTestSupport.setStatic("com.teltarix.sdk.loginassit.QQLogin", "sInstance", null);
        server = AppTestSupport.startServer();
        activity = Robolectric.buildActivity(ChinaMainActivity.class).setup().get();
        TeltarixSdk.setLoginAccountListener((ok, user) -> logins.add(ok + " " + user));
        TeltarixSdk.login(activity);
        idleUntil(() -> ShadowDialog.getLatestDialog() != null, 5000);
        login = ShadowDialog.getLatestDialog();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // The signature is arbitrary, not Tencent's, so the WeChat SDK sends no request to this
        // package and the tests replay its answer directly.
        info.signatures = new Signature[]{new Signature("0102")};
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private void tap(String id) {
        login.findViewById(Utils.getId(activity, id)).performClick();
        // Idling runs what the click posted, so toasts and started activities can be checked at
        // once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** WeChat answers the login request: it opens WXEntryActivity with a SendAuth answer, as its SDK sends it. */
    private void wechatAnswers(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = activity.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        // The answer must look like it comes from WeChat, so it is sent from a context reporting
        // WeChat's package name.
        Context wechat = new ContextWrapper(activity) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        };
        MMessageActV2.send(wechat, args);
        // send only starts an activity; that intent, with the token key added, is used to build
        // WXEntryActivity, which passes the answer on.
        Intent answer = shadowOf(activity.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(WXEntryActivity.class,
                answer.putExtra("wx_token_key", "com.tencent.mm.openapi.token")).setup();
    }

    /** The QQ app answers through the QQ SDK's AuthActivity, which QQLogin's Tencent.login started. */
    private void qqAnswers(int resultCode, String response) {
        Intent auth = shadowOf(activity).getNextStartedActivity();
        // Tapping the QQ button must have started the QQ SDK's AuthActivity.
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
        AuthActivity authActivity = Robolectric.buildActivity(AuthActivity.class, auth).setup().get();
        // AuthActivity forwards the request to the QQ package, and the result handed to it here
        // stands for QQ's reply.
        Intent toQQ = shadowOf(authActivity).getNextStartedActivity();
        assertEquals("com.tencent.mobileqq", toQQ.getPackage());
        shadowOf(authActivity).receiveResult(toQQ, resultCode, new Intent().putExtra("key_response", response));
    }

    private JSONObject loggedIn() throws Exception {
        idleUntil(() -> !logins.isEmpty(), 5000);
        assertTrue(logins.get(0), logins.get(0).startsWith("true "));
        assertFalse(login.isShowing());
        // The five-character "true " prefix is dropped, leaving the user JSON.
        return new JSONObject(logins.get(0).substring(5));
    }

    @Test
    public void withoutTheAppsTheButtonsOnlySayTheAppIsMissing() {
        tap("jy_login_wx");
        assertEquals("微信未安装，请先安装微信", ShadowToast.getTextOfLatestToast());
        tap("jy_login_qq");
        assertEquals("QQ未安装，请先安装QQ", ShadowToast.getTextOfLatestToast());
        // Neither button started any activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(login.isShowing());
        assertTrue(logins.isEmpty());
    }

    @Test
    public void wechatAuthCodeIsExchangedWithTheServerAndLogsIn() throws Exception {
        install("com.tencent.mm");
        tap("jy_login_wx");
        wechatAnswers(0, "wx-auth-code-1");

        JSONObject user = loggedIn();
        // The server makes a WeChat account of type 30 with a user name starting "wx".
        assertEquals("30", user.getString("type"));
        assertTrue(user.getString("username").startsWith("wx"));
    }

    @Test
    public void qqAnswerIsExchangedWithTheServerAndLogsIn() throws Exception {
        install("com.tencent.mobileqq");
        tap("jy_login_qq");
        qqAnswers(Activity.RESULT_OK, "{\"ret\":0,\"openid\":\"qq-open-1\",\"access_token\":\"tok\"}");

        JSONObject user = loggedIn();
        // QQ accounts come back as type 40 with names starting "qq".
        assertEquals("40", user.getString("type"));
        assertTrue(user.getString("username").startsWith("qq"));
    }

    /** WeChat cancelled; QQ cancelled; QQ's answer without a token, which the server refuses. */
    @Test
    public void cancelledOrRefusedAnswersToastTheFailureAndLeaveTheDialogUp() {
        install("com.tencent.mm");
        install("com.tencent.mobileqq");
        tap("jy_login_wx");
        ShadowToast.reset(); // the SDK sends nothing to a WeChat without Tencent's signature, and says so
        // Error code -2, the WeChat SDK's user-cancel code, with no auth code.
        wechatAnswers(-2, null);
        idleUntil(() -> "微信登录失败".equals(ShadowToast.getTextOfLatestToast()), 5000);
        ShadowToast.reset();
        tap("jy_login_qq");
        // A cancelled activity result carries no response.
        qqAnswers(Activity.RESULT_CANCELED, null);
        idleUntil(() -> "QQ登录失败".equals(ShadowToast.getTextOfLatestToast()), 5000);
        ShadowToast.reset();
        tap("jy_login_qq");
        // This answer has an openid but no access_token; the server refuses it, so the same
        // failure toast appears.
        qqAnswers(Activity.RESULT_OK, "{\"ret\":0,\"openid\":\"qq-open-2\"}");
        idleUntil(() -> "QQ登录失败".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertTrue(login.isShowing());
        assertTrue(logins.isEmpty());
    }
}
