/*
 * Shows an untitled prompt with two buttons and a checkbox: one button just closes it, the other
 * opens an AttachCellphoneDialog for phone binding. The checkbox state is saved as "1" or "0"
 * under "visitor_notice_no_show". The constructor sets up the window before onCreate inflates the
 * layout, finds the views by resource name through Utils and sizes the window from the screen's
 * orientation and density. initView registers this dialog as the listener on all three views, and
 * onClick and onCheckedChanged tell them apart by comparing view ids looked up again when each
 * event arrives.
 */
package com.teltarix.sdk.dlg;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.teltarix.sdk.framework.IUserFunction;
import com.teltarix.sdk.utils.Utils;

public class VisitorConfirmDialog extends Dialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    TextView mAttachButton;
    TextView mContinueButton;
    CheckBox mRememberChecker;
    private Activity mActivity;
    private IUserFunction mUserFunction;

    public VisitorConfirmDialog(Context context, IUserFunction userFunction) {
        super(context);
        // The cast requires the caller to pass an Activity as the context; any other Context
        // throws ClassCastException here. The stored Activity is later handed to
        // AttachCellphoneDialog and to Utils.putString.
        mActivity = (Activity) context;
        mUserFunction = userFunction;
        this.setCanceledOnTouchOutside(false);

        Window window = getWindow();
        // requestFeature has to run before any content is set, which is why it is called in the
        // constructor, ahead of setContentView in onCreate.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setWindowAnimations(android.R.style.Animation_Dialog);
        // A transparent window background lets the layout's own drawable give the dialog its
        // visible shape instead of the default dialog frame.
        window.setBackgroundDrawable(getContext().getResources().getDrawable(android.R.color.transparent));
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.onCreate(savedInstanceState);
        setContentView(Utils.getLayoutId(getContext(), "jy_dialog_visitor_notice"));
        initView();
        updateWindow();
    }

    /**
     * Sizes the window as fractions of the current screen. In landscape it uses 0.62 by 0.623
     * below density 2 and 0.52 by 0.423 at density 2 or above. In portrait the width stays at 0.72
     * and the height is 0.38 or 0.28. Example: a 1920×1080 landscape screen at density 3 gives
     * 998×456 pixels after int truncation.
     */
    private void updateWindow() {

        Window window = getWindow();
        WindowManager.LayoutParams wAttrs = window.getAttributes();

        int orientation = getContext().getResources().getConfiguration().orientation;
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

            if (dm.density < 2.0f) {
                wAttrs.width = (int) (dm.widthPixels * 0.62f);
                wAttrs.height = (int) (dm.heightPixels * 0.623f);
            } else {
                wAttrs.width = (int) (dm.widthPixels * 0.52f);
                wAttrs.height = (int) (dm.heightPixels * 0.423f);
            }

        } else {

            if (dm.density < 2.0f) {
                wAttrs.width = (int) (dm.widthPixels * 0.72f);
                wAttrs.height = (int) (dm.heightPixels * 0.38f);
            } else {
                wAttrs.width = (int) (dm.widthPixels * 0.72f);
                wAttrs.height = (int) (dm.heightPixels * 0.28f);
            }
        }

        window.setAttributes(wAttrs);
    }

    private void initView() {

        mRememberChecker = (CheckBox) findViewById(Utils.getId(getContext(), "jy_visitor_confirm_checkbox"));
        mContinueButton = (TextView) findViewById(Utils.getId(getContext(), "jy_visitor_confirm_button_continue"));
        mAttachButton = (TextView) findViewById(Utils.getId(getContext(), "jy_visitor_confirm_button_attach"));

        // binds the listeners
        mRememberChecker.setOnCheckedChangeListener(this);
        mContinueButton.setOnClickListener(this);
        mAttachButton.setOnClickListener(this);
    }

    @Override public void onClick(View v) {

        int id = v.getId();

        // Each id is looked up by resource name on every click, so the comparison works without
        // any cached ids.
        if (id == Utils.getId(getContext(), "jy_visitor_confirm_button_continue")){

            this.cancel();

        } else if (id == Utils.getId(getContext(), "jy_visitor_confirm_button_attach")){

            int typeId = Utils.getStringId(getContext(), "jy_attach_cellphone_binding");
            // The phone-binding dialog is built with the stored Activity and shown before this
            // dialog is cancelled. typeId is a string resource id passed through to it.
            AttachCellphoneDialog dialog = new AttachCellphoneDialog(mActivity, mUserFunction, typeId);
            dialog.show();
            this.cancel();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        int checkboxId = Utils.getId(getContext(), "jy_visitor_confirm_checkbox");

        if (buttonView.getId() == checkboxId) {

            // The choice is stored as the string "1" when checked and "0" when unchecked. It
            // overwrites the earlier value on every toggle.
            if (isChecked) {

                // save the choice
                Utils.putString(mActivity, "visitor_notice_no_show", "1");

            } else {

                Utils.putString(mActivity, "visitor_notice_no_show", "0");
            }
        }
    }
}
