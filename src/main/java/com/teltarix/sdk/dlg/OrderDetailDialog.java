/*
 * Shows an order summary with a single-choice list of payment methods and, when the pay button is
 * tapped, runs checks before passing the chosen method and order parameters to a listener. mPay
 * holds the chosen method and the list's checked position controls which row shows its select
 * mark. Both start from the default given to the constructor and change together on each item
 * click. Pay type 10002 needs an installed plugin whose signature matches a fixed digest, and pay
 * type 10004 needs another app to be installed. Once the age and monthly-spending limits pass, the
 * dialog locks itself and schedules a runnable that can make it cancelable again after ten
 * seconds; dismissal removes that runnable.
 */
package com.teltarix.sdk.dlg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltarix.sdk.params.PayParams;
import com.teltarix.sdk.pay.IPay;
import com.teltarix.sdk.utils.Log;
import com.teltarix.sdk.utils.Utils;

import java.io.File;
import java.util.List;

public class OrderDetailDialog extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener,
        AdapterView.OnItemClickListener {
    /**
     * Package name used to read the plugin's signature, to build the uninstall intent and to match
     * its removal broadcast.
     */
    private static final String WXPAY_PLUGIN_PKGNAME = "com.teltarix.wxpay";
    /**
     * Compared case-insensitively with the signature string that Utils.getSign returns for the
     * plugin package.
     */
    private static final String PLUGIN_MD5 = "afd361020737c27e3805141b720e41ec";
    /**
     * Set by casting the constructor's context, so the dialog must be created with an Activity;
     * createDialog builds its alerts on it.
     */
    private Activity mActivity;
    /**
     * Created in the constructor, so it posts to the thread that built the dialog; it runs both
     * the alert posts and the delayed cancelable runnable.
     */
    private Handler mHandler;
    private OnConfirmPayListener mOnConfirmPayListener;

    /**
     * Called only after every check in onClick passes; if no listener is set, the pay button does
     * nothing after the checks.
     */
    public interface OnConfirmPayListener {
        void onConfirmPay(IPay iPay, PayParams payParams);
    }

    /**
     * Binds each IPay to a row with its icon, name and description, and shows the select mark only
     * on the row the ListView reports as checked.
     */
    public class PayAdapter extends ArrayAdapter<IPay> {
        public PayAdapter(Context context, List<IPay> objects) {
            super(context, 0, objects);
        }

        /**
         * Kept in the row's tag so a recycled row skips the findViewById lookups.
         */
        class ViewHolder {
            public ImageView payIcon;
            public TextView payName;
            public TextView payDesc;
            public ImageView paySelect;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // inflate with a root and no attach flag attaches to that root, so convertView is
                // a new RelativeLayout wrapping the item layout.
                convertView = LayoutInflater.from(getContext()).inflate(Utils.getLayoutId(getContext(), "jy_pay_item_layout"), new RelativeLayout(getContext()));

                holder = new ViewHolder();
                holder.payIcon = (ImageView) convertView.findViewById(Utils.getId(getContext(), "pay_icon"));
                holder.payName = (TextView) convertView.findViewById(Utils.getId(getContext(), "pay_name"));
                holder.payDesc = (TextView) convertView.findViewById(Utils.getId(getContext(), "pay_desc"));
                holder.paySelect = (ImageView) convertView.findViewById(Utils.getId(getContext(), "select_pay"));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            IPay ipay = getItem(position);
            holder.payIcon.setImageResource(ipay.getPayIcon());
            holder.payName.setText(ipay.getPayName());
            holder.payDesc.setText(ipay.getPayDesc());

            // The checked state comes from the ListView, not the adapter, so the mark moves only
            // when notifyDataSetChanged redraws the rows after a click.
            if (mListView.isItemChecked(position)) {
                holder.paySelect.setVisibility(View.VISIBLE);
            } else {
                holder.paySelect.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Restores cancelability only if the dialog is still showing and its window has focus; if it
     * runs without focus, the dialog stays non-cancelable because the runnable does not post
     * itself again.
     */
    private Runnable mCancelableRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if(isShowing() && mHasFocus) {
                    Log.d("examplesdk", "Set dialog cancelable true");
                    setCancelable(true);
                }
            } catch (Exception e) {
                // ignore
            }
        }
    };

    private PayParams mPayParams;
    private IPay mDefaultPay;
    private IPay mPay;
    private List<IPay> mPayList;
    private PayAdapter mPayAdapter;

    private ListView mListView;
    private TextView mProductName;
    private TextView mPayAmount;
    private TextView mPayAmountTip;
    private View mProgressBar;
    /**
     * Written by onWindowFocusChanged and read by mCancelableRunnable.
     */
    private boolean mHasFocus;

    /**
     * defaultPay may be null, in which case nothing is selected until a row is clicked; the dialog
     * registers itself as its own dismiss listener so pending callbacks are removed on close.
     */
    public OrderDetailDialog(Context context, PayParams payParams, IPay defaultPay, List<IPay> payList, int theme) {
        super(context, theme);
        mActivity = (Activity) context;
        mPayParams = payParams;
        mDefaultPay = defaultPay;
        mPay = defaultPay;
        mPayList = payList;
        setCanceledOnTouchOutside(false);
        mHandler = new Handler();
        setOnDismissListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView looks up views, and initView must run before
        // initData uses them.
        setContentView(Utils.getLayoutId(getContext(), "jy_dialog_orderdetail"));
        initView();
        initData();
    }

    private void initView() {
        mProgressBar = findViewById(Utils.getId(getContext(), "progressbar"));
        mProgressBar.setVisibility(View.GONE);
        mListView = (ListView) findViewById(Utils.getId(getContext(), "pay_list"));

        View back = findViewById(Utils.getId(getContext(), "back_btn"));
        back.setOnClickListener(this);

        mProductName = (TextView) findViewById(Utils.getId(getContext(), "product_name"));
        mPayAmount = (TextView) findViewById(Utils.getId(getContext(), "pay_amount"));
        mPayAmountTip = (TextView) findViewById(Utils.getId(getContext(), "pay_amount_tip"));

        Button payButton = (Button) findViewById(Utils.getId(getContext(), "order_detail_pay"));
        payButton.setOnClickListener(this);
    }

    private void initData() {
        mPayList.size();

        // In single-choice mode, setItemChecked clears the previous row, and the adapter's single
        // select mark depends on that.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(this);
        mPayAdapter = new PayAdapter(getContext(), mPayList);
        mListView.setAdapter(mPayAdapter);

        // With no default, no row is checked and mPay stays null, so both pay-type checks pass and
        // the listener would receive null.
        if (mDefaultPay != null) {
            mListView.setItemChecked(findDefaultPosition(), true);
        }

        mProductName.setText(mPayParams.getSubject());
        // The price is stored in fen and converted to yuan before it is formatted into the amount
        // string.
        String priceAmount = getContext().getString(Utils.getStringId(getContext(), "jy_payamount"),
                Utils.convertFenToYuan(mPayParams.getPrice()));
        mPayAmount.setText(priceAmount);
        updatePayAmountTip();
    }

    /**
     * Formats the converted price into the tip string and highlights the price inside it; the text
     * depends only on the price, not on the selected method.
     */
    private void updatePayAmountTip() {
        String priceAmount = Utils.convertFenToYuan(mPayParams.getPrice());
        String payTip = getContext().getString(
                Utils.getStringId(getContext(), "jy_payamount_tip"),
                priceAmount);
        Utils.highLightText(mPayAmountTip, payTip, priceAmount);
    }

    /**
     * Matches on pay type rather than object identity and returns the first match, or -1 if none.
     * For example, if the second entry shares the default's type, it returns 1.
     */
    private int findDefaultPosition() {
        int len = mPayList.size();
        for (int i = 0; i < len; i++) {
            if (mDefaultPay.getPayType() == mPayList.get(i).getPayType()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Shows a toast, copies the bundled APK from assets into the cache directory, makes it
     * readable by every user so the installer app can open it, then opens the install screen.
     */
    private void installWxPayPlugin() {
        Toast.makeText(getContext(), Utils.getStringId(getContext(), "jy_miss_wxpay_plugin_tip"), Toast.LENGTH_SHORT).show();
        File file = new File(getContext().getCacheDir(), "wxpay-plugin.apk");
        Utils.copyAssets(getContext(), "wxpay-plugin.apk", file.getAbsolutePath());
        if (file.exists()) {
            file.setReadable(true, false);
        }
        Utils.showInstallActivity(getContext(), file.getAbsolutePath());
    }

    /**
     * Registers a one-shot receiver before opening the uninstall prompt, so that once the plugin
     * package is removed the bundled plugin is installed again.
     */
    private void uninstallWxPayPlugin() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addDataScheme("package");
        getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregisters on the first package-removed broadcast of any package, so removing
                // some other package first ends the wait without a reinstall.
                getContext().unregisterReceiver(this);
                if (intent != null) {
                    // getData may be null, so the lookup is wrapped in a try block; pkgName then
                    // stays null and the match below fails.
                    String pkgName = null;
                    try {
                        // For data "package:com.teltarix.wxpay" this gives "com.teltarix.wxpay".
                        pkgName = intent.getData().getSchemeSpecificPart();
                    } catch (Exception e) {
                    }
                    // Reinstall wxpay plugin
                    if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()) &&
                            WXPAY_PLUGIN_PKGNAME.equals(pkgName)) {
                        installWxPayPlugin();
                    }
                }
            }
        }, intentFilter);

        // ACTION_DELETE with a package: URI opens the system uninstall prompt for the plugin.
        Intent uninstall_intent = new Intent();
        uninstall_intent.setAction(Intent.ACTION_DELETE);
        uninstall_intent.setData(Uri.parse("package:" + WXPAY_PLUGIN_PKGNAME));
        getContext().startActivity(uninstall_intent);
    }

    /**
     * Passes for a null selection or any pay type other than 10002. A non-empty signature that
     * differs from PLUGIN_MD5 shows a long toast and starts the uninstall-then-reinstall path.
     */
    private boolean checkWechatPay() {
        boolean result = true;
        if (mPay != null && mPay.getPayType() == 10002) {
            String sign = Utils.getSign(getContext(), WXPAY_PLUGIN_PKGNAME);
            if (TextUtils.isEmpty(sign)) {
                installWxPayPlugin();
                result = false;
            } else if (!PLUGIN_MD5.equalsIgnoreCase(sign)) {
                Toast.makeText(getContext(), Utils.getStringId(getContext(), "jy_wxpay_plugin_crack"), Toast.LENGTH_LONG).show();
                uninstallWxPayPlugin();
                result = false;
            }
        }
        return result;
    }

    /**
     * Fails with a toast only when pay type 10004 is selected and the package checked by
     * Utils.isInstalled is missing; no install is started.
     */
    private boolean checkSwiftPay() {
        boolean result = true;
        if (mPay != null && mPay.getPayType() == 10004) {
            if (!Utils.isInstalled(getContext(), "com.tencent.mm")) {
                Toast.makeText(getContext(), Utils.getStringId(getContext(), "jy_wechat_not_install"), Toast.LENGTH_LONG).show();
                result = false;
            }
        }
        return result;
    }

    /**
     * For pay type 10002, a missing plugin stops the payment and starts the install instead, and
     * a plugin with another signature is uninstalled for a reinstall (checkWechatPay).
     */
    @Override
    public void onClick(View v) {
        // Resource ids are resolved by name at runtime, so they are compared with if/else because
        // a switch needs constant labels.
        if (v.getId() == Utils.getId(getContext(), "back_btn")) {
            cancel();
        } else if (v.getId() == Utils.getId(getContext(), "order_detail_pay")) {
            if (mPay != null && mPay.getPayType() == 10002) {
                String sign = Utils.getSign(getContext(), WXPAY_PLUGIN_PKGNAME);
                if (TextUtils.isEmpty(sign)) {
                    installWxPayPlugin();
                    return;
                }

            }

            if (checkWechatPay() && checkSwiftPay()) {
                // Both values come from Utils.getInt. The tier checks apply only to ages 8 to 17;
                // an age of 18 or over goes straight to the listener.
                int age = Utils.getInt(getContext(), "age");
                int monMoney = Utils.getInt(getContext(), "month_amount");
                // The price is in fen, rounded up to whole yuan, so "5001" becomes 51 and fails
                // the "> 50" limit. A non-numeric price throws NumberFormatException.
                int price = (Integer.parseInt(mPayParams.getPrice()) + 99) / 100;
                // Under 8, the alert is the only result and the listener is never called.
                if (age < 8) {
                    String message = getContext().getResources().getString(Utils.getStringId(getContext(), "jy_nonage_pay_no1"));
                    createDialog(message);
                } else {
                    // For ages 8 to 15, the checks run in order: a zero or negative monthly
                    // amount, then a price above 50 yuan, then a price above the monthly amount;
                    // each shows an alert and returns. For example, 3000 fen rounds to 30, so with
                    // monMoney 20 the third branch fires.
                    if (8 <= age && age < 16) {
                        if (monMoney <= 0) {
                            String message = getContext().getResources().getString(Utils.getStringId(getContext(), "jy_nonage_pay_no4"));
                            createDialog(message);
                            return;
                        } else if (price > 50) {
                            String message = getContext().getResources().getString(Utils.getStringId(getContext(), "jy_nonage_pay_no2"));
                            createDialog(message);
                            return;
                        } else if (monMoney < price) {
                            // The format string receives the monthly amount, not the price.
                            String message = String.format(getContext().getResources().getString(Utils.getStringId(getContext(), "jy_nonage_pay_no5")), monMoney);
                            createDialog(message);
                            return;
                        }
                    }
                    // Ages 16 to 17 run the same checks in the same order with a 200 limit. For
                    // example, 15000 fen becomes 150, which is within the limit but still needs a
                    // monMoney of at least 150.
                    if (16 <= age && age < 18) {
                        if (monMoney <= 0) {
                            String message = getContext().getResources().getString(Utils.getStringId(getContext(), "jy_nonage_pay_no4"));
                            createDialog(message);
                            return;
                        } else if (price > 200) {
                            String message = getContext().getResources().getString(Utils.getStringId(getContext(), "jy_nonage_pay_no3"));
                            createDialog(message);
                            return;
                        } else if (monMoney < price) {
                            String message = String.format(getContext().getResources().getString(Utils.getStringId(getContext(), "jy_nonage_pay_no5")), monMoney);
                            createDialog(message);
                            return;
                        }
                    }
                    // The button is disabled and the dialog made non-cancelable before the
                    // listener runs, so a second tap or back press cannot start another payment;
                    // the button is not re-enabled here.
                    if (mOnConfirmPayListener != null) {
                        v.setEnabled(false);
                        setCancelable(false);
                        mProgressBar.setVisibility(View.VISIBLE);
                        mProgressBar.requestFocus();
                        mOnConfirmPayListener.onConfirmPay(mPay, mPayParams);
                        //如果10秒内没有请求到支付页面，就设置取消按钮可用
                        setOrderDetailDialogCancelableOnTimeout();
                    }
                }
            }
        }
    }

    /**
     * Posts to mHandler, so the alert is built after the current click handler returns; it is
     * attached to mActivity and can be closed only with its button.
     */
    private void createDialog(String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final String title = getContext().getResources().getString(Utils.getStringId(getContext(), "jy_warm_prompt"));
                final String close = getContext().getResources().getString(Utils.getStringId(getContext(), "jy_app_confirm"));
                new AlertDialog.Builder(mActivity).setTitle(title)
                        .setMessage(message).setPositiveButton(close,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).setCancelable(false).show();
            }
        });
    }

    public void setOnConfirmPayListener(OnConfirmPayListener listener) {
        mOnConfirmPayListener = listener;
    }

    /**
     * Runs on both cancel and dismiss, so a pending cancelable runnable is removed whenever the
     * dialog closes.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        removeCancelableRunnable();
    }

    /**
     * The ListView has already moved its checked position before this callback, so this updates
     * mPay to the same row and redraws the select marks to match.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mPayAdapter != null) {
            mPay = mPayAdapter.getItem(position);
            mPayAdapter.notifyDataSetChanged();
        }
        updatePayAmountTip();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mHasFocus = hasFocus;
    }

    /**
     * Delay of 10*1000 ms, which is 10 seconds; onDismiss removes it if the dialog closes first.
     */
    private void setOrderDetailDialogCancelableOnTimeout() {
        Log.d("examplesdk", "");
        mHandler.postDelayed(mCancelableRunnable, 10*1000);
    }
    /**
     * removeCallbacks removes every pending post of this runnable from mHandler.
     */
    private void removeCancelableRunnable() {
        Log.d("examplesdk", "");
        try {
            mHandler.removeCallbacks(mCancelableRunnable);
        } catch (Exception e) {
            // ignore
        }
    }
}
