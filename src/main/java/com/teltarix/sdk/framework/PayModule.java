/*
 * Runs one payment at a time for an Activity: pay checks the busy flag, the logged-in user and the
 * parameters, then opens an order-detail dialog, and the IPay chosen there has its pay run on
 * confirm. The IPay modules are built and probed on a background thread at construction, and only
 * available ones join payList, so an early pay call can see a short or empty list. Each IPay gets
 * this module in init, so it can report back through notifyPayResult. Every result, from a failed
 * check to a cancel, is posted to the main-looper Handler, which closes the dialog, clears the
 * busy flag and calls the stored PayCallback. The last confirmed pay type is kept in default
 * shared preferences and chosen first next time.
 */
package com.teltarix.sdk.framework;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.teltarix.sdk.dlg.OrderDetailDialog;
import com.teltarix.sdk.dlg.PayListShow;
import com.teltarix.sdk.http.Response;
import com.teltarix.sdk.http.ResponseCallback;
import com.teltarix.sdk.listener.PayCallback;
import com.teltarix.sdk.params.PayParams;
import com.teltarix.sdk.params.User;
import com.teltarix.sdk.pay.Alipay;
import com.teltarix.sdk.pay.IPay;
import com.teltarix.sdk.pay.JubaoPay;
import com.teltarix.sdk.pay.ShenzhouPay;
import com.teltarix.sdk.pay.SwiftPay;
import com.teltarix.sdk.pay.WechatPay;
import com.teltarix.sdk.pay.WechatPluginPay;
import com.teltarix.sdk.pay.YeePay;
import com.teltarix.sdk.request.IPayRequest;
import com.teltarix.sdk.request.PayRequestImpl;
import com.teltarix.sdk.user.UserManager;
import com.teltarix.sdk.utils.Log;
import com.teltarix.sdk.utils.Utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 实现支付模块的功能
 */
public class PayModule implements IPayFunction, IUserPay {

    /**
     * The Activity the constructor checks; it supplies strings, preferences, dialogs and the main
     * looper.
     */
    private final Context mContext;
    /**
     * Bound to the main looper, so every result and the busy notice reach callbacks on the UI
     * thread.
     */
    private Handler mHandler;
    private IPayRequest mPayRequest;

    /**
     * The parameters and callback of the payment that set mPaying; the posted result runnable
     * reads them when it runs, so they must not change until that payment's result is delivered.
     */
    private PayParams mPayParams;
    private PayCallback mPayCallback;

    /**
     * A copy-on-write list, because the init thread adds to it while pay reads it on the caller's
     * thread; its order is the order modules are probed, and the first entry is the fallback
     * default.
     */
    private List<IPay> payList = new CopyOnWriteArrayList<>();

    /**
     * Busy flag for a single payment at a time. checkPaying sets it and the result that
     * notifyPayResult posts clears it. It is volatile so a value written on one thread is seen on
     * the others.
     */
    private volatile boolean mPaying = false;
    /**
     * Non-null only while an order dialog exists; the result path uses it to pick a 1000 ms or 0
     * ms delay, and cancel and dismissal reset it to null.
     */
    private OrderDetailDialog mOrderDetailDialog;// 支付订单详细信息界面

    /**
     * Needs an Activity because the dialogs opened later must be attached to one.
     */
    public PayModule(Context context) {
        if (!(context instanceof Activity)) {
            throw new IllegalArgumentException("Context must be an Activity");
        }
        mContext = context;
        // Results are posted here from any thread, so callbacks always run on the UI thread.
        mHandler = new Handler(context.getMainLooper());
        mPayRequest = new PayRequestImpl(context);
        // Returns at once; payList fills in the background.
        initPayList();
    }

    /**
     * Probes each module in a fixed order on a new thread. For example, if only Alipay and
     * WechatPay report available, payList becomes [Alipay, WechatPay] and Alipay is the default
     * unless last_pay_type names WechatPay.
     */
    private void initPayList() {
        new Thread() {
            @Override
            public void run() {
                //支付宝
                IPay alipay = new Alipay();
                alipay.init(mContext, PayModule.this);
                // A module is listed only when checkPayAvailable says so; the others are dropped
                // after init.
                if (alipay.checkPayAvailable()) {
                    payList.add(alipay);
                }
                IPay wechatPlugin = new WechatPluginPay();
                wechatPlugin.init(mContext, PayModule.this);
                if (wechatPlugin.checkPayAvailable()){
                    payList.add(wechatPlugin);
                }
                //微信支付
                IPay wechatPay = new WechatPay();
                wechatPay.init(mContext, PayModule.this);
                if (wechatPay.checkPayAvailable()) {
                    payList.add(wechatPay);
                }
                IPay shenzhoupay = new ShenzhouPay();
                shenzhoupay.init(mContext, PayModule.this);
                if(shenzhoupay.checkPayAvailable()) {
                    payList.add(shenzhoupay);
                }
                IPay swiftpass = new SwiftPay();
                swiftpass.init(mContext, PayModule.this);
                if (swiftpass.checkPayAvailable()) {
                    payList.add(swiftpass);
                }
                IPay yeepay = new YeePay();
                yeepay.init(mContext, PayModule.this);
                if (yeepay.checkPayAvailable()){
                    payList.add(yeepay);
                }
                //聚宝支付
                IPay jubaopay = new JubaoPay();
                jubaopay.init(mContext, PayModule.this);
                if (jubaopay.checkPayAvailable()) {
                    payList.add(jubaopay);
                }
            }
        }.start();

    }

    /**
     * Checks the fields in a fixed order and reports only the first failure, as PAY_FAILURE with a
     * null pay so the message has no name prefix. Required: subject 1 to 100 chars, price digits
     * only and above zero, order 1 to 32 chars, itemid 1 to 30 chars; optional but bounded: body
     * 128, server 20, attach 200. For example, price "0" passes the digit test but parses to 0 and
     * fails, while "12.5" and "-5" fail the digit test.
     */
    private boolean checkPayParams(PayParams payParams) {
        // 支付主题
        if (TextUtils.isEmpty(payParams.getSubject()) ||
                (payParams.getSubject().length() > 100)) {
            String msg = mContext.getString(Utils.getStringId(mContext, "jy_pay_error_subject"));
            // The failure notice also clears mPaying, since pay set it before calling here.
            notifyPayResult(PayResult.PAY_FAILURE, msg, null);
            return false;
        }
        // 支付金额
        if (TextUtils.isEmpty(payParams.getPrice()) ||
                !TextUtils.isDigitsOnly(payParams.getPrice()) ||
                Utils.parseStringToInt(payParams.getPrice()) <= 0) {
            String msg = mContext.getString(Utils.getStringId(mContext, "jy_pay_error_price"));
            notifyPayResult(PayResult.PAY_FAILURE, msg, null);
            return false;
        }
        // 商户订单号
        if (TextUtils.isEmpty(payParams.getOrder()) ||
                payParams.getOrder().length() > 32) {
            String msg = mContext.getString(Utils.getStringId(mContext, "jy_pay_error_order"));
            notifyPayResult(PayResult.PAY_FAILURE, msg, null);
            return false;
        }
        // 商品描述（可选）
        if (!TextUtils.isEmpty(payParams.getBody()) &&
                payParams.getBody().length() > 128) {
            String msg = mContext.getString(Utils.getStringId(mContext, "jy_pay_error_body"));
            notifyPayResult(PayResult.PAY_FAILURE, msg, null);
            return false;
        }
        // 区服名（可选）
        if (!TextUtils.isEmpty(payParams.getServer()) &&
                payParams.getServer().length() > 20) {
            String msg = mContext.getString(Utils.getStringId(mContext, "jy_pay_error_server"));
            notifyPayResult(PayResult.PAY_FAILURE, msg, null);
            return false;
        }
        // 开发者自定义数据
        if (!TextUtils.isEmpty(payParams.getAttach()) &&
                payParams.getAttach().length() > 200) {
            String msg = mContext.getString(Utils.getStringId(mContext, "jy_pay_error_attach"));
            notifyPayResult(PayResult.PAY_FAILURE, msg, null);
            return false;
        }
        // 商品 ID
        if (TextUtils.isEmpty(payParams.getItemid()) ||
                payParams.getItemid().length() > 30) {
            String msg = mContext.getString(Utils.getStringId(mContext, "jy_pay_error_itemid"));
            notifyPayResult(PayResult.PAY_FAILURE, msg, null);
            return false;
        }
        return true;
    }

    /**
     * Order matters: null arguments throw, then the busy check, then the params and callback are
     * stored, so every later failure reaches this caller's callback and releases the busy flag.
     */
    @Override
    public void pay(PayParams payParams, PayCallback cb) {
        if (payParams == null) {
            throw new IllegalArgumentException("PayParams must be not null");
        }
        if (cb == null) {
            throw new IllegalArgumentException("PayCallback must be not null");
        }
        // A payment already running gets PAY_ONGOING on cb, and the stored params and callback of
        // the running payment stay untouched.
        if (checkPaying(cb)) {
            return;
        }
        mPayParams = payParams;
        mPayCallback = cb;
        // A missing user, or one with an empty display name, ends the payment with PAY_FAILURE.
        boolean isLoginUser = checkLoginUser();
        if (!isLoginUser) {
            String msg = mContext.getString(Utils.getStringId(mContext, "jy_unlogin_user"));
            notifyPayResult(PayResult.PAY_FAILURE, msg, null);
            return;
        }
        boolean paramsOK = checkPayParams(payParams);
        if (!paramsOK) {
            return;
        }
        //年龄小于18周岁的用户 需要先查询剩余充值限额
        if(Utils.getInt(mContext,"age")<18&&mPayRequest!=null){
            String uid = Utils.getString(mContext, "uid");
            String username = Utils.getString(mContext, "uname");
            mPayRequest.queryGameAmount(uid, username, new ResponseCallback<Integer>() {
                @Override
                public void onCallback(Response<Integer> response) {
                    // Only code "00" updates the saved amount; any other reply leaves the old
                    // value.
                    if(response!=null&&"00".equals(response.getCode())){
                        int monMoney=response.getObj().intValue();
                        Log.i("moyoisdk","月充值剩余："+monMoney);
                        Utils.putInt(mContext,"month_amount",monMoney);
                     }
                }
            });
        }
        // The list can still be filling on the init thread; an empty list ends with the
        // missing-module failure.
        List<IPay> iPayList = getPayList();
        if (iPayList != null && iPayList.size() > 0) {
            if (iPayList.size() != 1) {
            }
            // The default module is only preselected; the order dialog still lets the user confirm
            // or pick another.
            IPay defaultPay = getDefaultPay(iPayList);
            payInternal(payParams, defaultPay, iPayList);
        } else {
            String msg = mContext.getString(Utils.getStringId(mContext, "jy_miss_paymodule"));
            notifyPayResult(PayResult.PAY_FAILURE, msg, null);
        }
    }

    /**
     * Starts from the first entry and switches to the entry whose getPayType equals the saved
     * last_pay_type. For example, types [a, b] with b saved give b; with nothing saved (-1) or a
     * type no longer listed, a is kept. An empty or null list gives null.
     */
    private IPay getDefaultPay(List<IPay> iPayList) {
        IPay defaultPay = null;
        if (iPayList != null && !iPayList.isEmpty()) {
            defaultPay = iPayList.get(0);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            int lastPayType = prefs.getInt("last_pay_type", -1);
            if (lastPayType > -1) {
                for (IPay iPay : iPayList) {
                    if (lastPayType == iPay.getPayType()) {
                        defaultPay = iPay;
                        break;
                    }
                }
            }
        }
        return defaultPay;
    }

    private boolean checkLoginUser() {
        UserManager userManager = UserManager.get(mContext);
        // The user counts as logged in only when loaded and its display name is non-empty.
        User user = userManager.loadCurrentUser();
        return user != null && !TextUtils.isEmpty(user.getUsernameDisplay());
    }

    /**
     * Returns true while a payment is busy, after posting PAY_ONGOING to the new cb with the
     * params of the running payment; otherwise it marks the module busy and returns false.
     */
    private boolean checkPaying(PayCallback cb) {
        final PayCallback callback = cb;
        Log.d("moyoisdk", "mPaying : " + mPaying);
        if (mPaying) {
            final String msg = mContext.getString(Utils.getStringId(mContext, "jy_pay_ongoing"));
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onPayResult(PayResult.PAY_ONGOING, msg, mPayParams);
                    }
                }
            });
            return true;
        }
        mPaying = true;
        return false;
    }

    /**
     * 支付结果回调
     * @param resultCode 支付结果标识
     * @param resultMsg 支付结果描述
     */
    @Override
    public void notifyPayResult(int resultCode, String resultMsg, IPay pay) {
        // A non-null pay prefixes its name, giving "<name> : <msg>".
        notifyPayResultAndDismissOrderDetailDialog(resultCode, (pay != null ? pay.getPayName() + " : " : "") + resultMsg, pay);
    }

    private void notifyPayResultAndDismissOrderDetailDialog(final int resultCode, final String resultMsg, final IPay pay) {
        // While the order dialog is showing, the result is delayed 1000 ms before the dialog
        // closes; otherwise it is posted at once. The payment stays busy until then, so a new
        // pay() cannot replace mPayParams and mPayCallback before this result reaches them.
        final boolean paying = mOrderDetailDialog != null && mOrderDetailDialog.isShowing();
        // The runnable reads mPayCallback and mPayParams when it runs, not when it is posted.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The dialog closes before the flag is cleared and the caller hears the result.
                dismissOrderDetail();
                mPaying = false;
                if (mPayCallback != null) {
                    mPayCallback.onPayResult(resultCode, resultMsg, mPayParams);
                }
            }
        }, paying ? 1000 : 0);
    }

    @Override
    public IPayRequest getPayRequest() {
        // The request helper built in the constructor, never null after construction.
        return mPayRequest;
    }

    /**
     * 显示支付的类型
     * @param payParams 支付的参数
     * @param iPayList 支付的类型集合
     */
    private void showPayList(final PayParams payParams, final List<IPay> iPayList){
        // Offers every listed module; choosing one opens the order dialog for it, and closing the
        // list ends the payment with PAY_CANCEL and no name prefix.
        PayListShow payListShow = new PayListShow(mContext);
        payListShow.setOnPayShowListener(new PayListShow.OnPayListListener() {
            @Override
            public void onPaySelected(IPay ipay) {
                payInternal(payParams, ipay, iPayList);
            }

            @Override
            public void onCancel() {
                String msg = mContext.getString(Utils.getStringId(mContext, "jy_cancel_pay"));
                notifyPayResult(PayResult.PAY_CANCEL, msg, null);
            }
        });
        payListShow.showPayList(iPayList);
    }

    /**
     * 调用对应的支付方式
     */
    private void payInternal(final PayParams payParams, final IPay pay, final List<IPay> iPayList){
        // Only opens the order dialog; the IPay's pay runs later, when the user confirms.
        showOrderDetail(payParams, pay, iPayList);
    }

    private void showOrderDetail(final PayParams payParams, final IPay pay, final List<IPay> iPayList) {
        // The dialog follows the host's full-screen state so it does not bring back a title or
        // status bar.
        int theme = Utils.isFullScreen(mContext) ? android.R.style.Theme_NoTitleBar_Fullscreen : android.R.style.Theme_NoTitleBar;
        mOrderDetailDialog = new OrderDetailDialog(mContext, payParams, pay, iPayList, theme);
        // The field is cleared before notifying, so the result is posted with no delay and
        // dismissOrderDetail finds nothing to close.
        mOrderDetailDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mOrderDetailDialog = null;
                String msg = mContext.getString(Utils.getStringId(mContext, "jy_cancel_pay"));
                notifyPayResult(PayResult.PAY_CANCEL, msg, pay);
            }
        });
        // iPay is the module confirmed in the dialog, which can differ from pay if the user
        // switched there.
        mOrderDetailDialog.setOnConfirmPayListener(new OrderDetailDialog.OnConfirmPayListener() {
            @Override
            public void onConfirmPay(IPay iPay, PayParams params) {
                if (iPay != null) {
                    // 10007：微信支付，需要已安装微信客户端
                    if(iPay.getPayType()==IPay.PAY_TYPE_WECHAT_PAY&&!Utils.isInstalled(mContext,"com.tencent.mm")){
                        Toast.makeText(mContext,"当前手机未安装微信，请先安装",Toast.LENGTH_LONG).show();
                        notifyPayResult(PayResult.PAY_FAILURE,"微信未安装",iPay);
                        return;
                    }
                    // No result is posted on this path; the payment stays busy until
                    // notifyPayResult is called, and the type is saved only after pay was started.
                    iPay.pay(params);
                    saveLastPayType(iPay);
                } else {
                    String msg = mContext.getString(Utils.getStringId(mContext, "jy_unknown"));
                    notifyPayResult(PayResult.PAY_FAILURE, msg, iPay);
                }
            }
        });
        mOrderDetailDialog.show();
    }

    /**
     * commit writes synchronously, so the stored type is in place before this call returns.
     */
    private void saveLastPayType(IPay pay) {
        if (pay != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            int payType = pay.getPayType();
            prefs.edit().putInt("last_pay_type", payType).commit();
        }
    }

    /**
     * Closes the dialog only while it is showing, and only then drops the reference.
     */
    private void dismissOrderDetail() {
        if (mOrderDetailDialog != null && mOrderDetailDialog.isShowing()) {
            mOrderDetailDialog.dismiss();
            mOrderDetailDialog = null;
        }
    }

    @Override
    public List<IPay> getPayList() {
        // Returns the live shared list, not a copy, so callers see modules added later by the init
        // thread.
        return payList;
    }

}
