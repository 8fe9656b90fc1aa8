/*
 * Shows the signed-in user's account center: the name, the phone binding state, and entries for
 * changing the password, binding a phone, the privacy policy and switching account. The base
 * onCreate calls initView, which inflates the layout, wires the clicks and fills the screen
 * through initData. initData reads the current user and the matching saved user record. It sets
 * hasBinded, which onClick then reads to decide whether the bind entry opens a dialog; after a
 * bind, the child dialog's update callback reruns initData on the UI thread.
 */
package com.teltarix.sdk.dlg;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltarix.sdk.TeltarixSdk;
import com.teltarix.sdk.framework.IUserFunction;
import com.teltarix.sdk.listener.OnUserInfoUpdataListener;
import com.teltarix.sdk.params.User;
import com.teltarix.sdk.user.UserManager;
import com.teltarix.sdk.utils.Log;
import com.teltarix.sdk.utils.Utils;

import java.util.List;

public class UserCenterDialog extends UserBaseDialog implements View.OnClickListener {

	private TextView mDialogTitle;
	private Button mBackButton;
	private TextView mUserName;
	private RelativeLayout mModifyPasswordLayout; // the edit password
	private RelativeLayout mAttachPhoneLayout; // the attach phone entry
	private RelativeLayout mPolicyLayout; // the privacy policy entry
	private TextView mUserBindedIndicator; // text view that indicate the user
											// whether binded the phone
	private ImageView mModifyPasswordArrow; // right arrow for modify-pwd
	private ImageView mAttachPhoneArrow; // right arrow for attach-phone
	private ImageView mLogoutUser; // switch account button
	/**
	 * Set only when a saved user matches the current display name. It stays false otherwise, so
	 * the bind entry opens the bind dialog.
	 */
	private boolean hasBinded = false;
	
	public UserCenterDialog(Context context, IUserFunction func) {
		super(context, func);
	}
	
	/**
	 * Runs from the base onCreate; every view is bound before initData reads it.
	 */
	public void initView() {
		setContentView(Utils.getLayoutId(getContext(), "jy_dialog_user_center"));
		
		mDialogTitle = (TextView) findViewById(Utils.getId(getContext(),
				"text_title"));
		mBackButton = (Button) findViewById(Utils.getId(getContext(),
				"btn_title_back"));
		mUserName = (TextView) findViewById(Utils.getId(getContext(),
				"tv_username"));
		mModifyPasswordLayout = (RelativeLayout) findViewById(Utils.getId(
				getContext(), "rl_modify_password"));
		mAttachPhoneLayout = (RelativeLayout) findViewById(Utils.getId(
				getContext(), "rl_attach_phone"));
		mPolicyLayout = (RelativeLayout) findViewById(Utils.getId(
				getContext(), "rl_policy"));
		mUserBindedIndicator = (TextView) findViewById(Utils.getId(
				getContext(), "user_center_attach_tv"));
		mModifyPasswordArrow = (ImageView) findViewById(Utils.getId(getContext(),
				"user_center_modify_password_img"));
		mAttachPhoneArrow = (ImageView) findViewById(Utils.getId(getContext(),
				"user_center_attach_img"));
		mLogoutUser = (ImageView) findViewById(Utils.getId(getContext(),
				"iv_exchange"));
		
		mBackButton.setOnClickListener(this);
		mLogoutUser.setOnClickListener(this);
		mModifyPasswordLayout.setOnClickListener(this);
		mAttachPhoneLayout.setOnClickListener(this);
		mPolicyLayout.setOnClickListener(this);
		
		initData();
	}

	/**
	 * Same sizing rule as the register dialog: a 1080x1920 portrait screen gives a 972x960 window.
	 */
	public void updateWindow() {
		Window window = getWindow();
		android.view.WindowManager.LayoutParams wAttrs = window.getAttributes();
		int orientation = getContext().getResources().getConfiguration().orientation;
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			wAttrs.width = (int) (dm.widthPixels * 0.65f);
			wAttrs.height = (int) (dm.heightPixels * 0.85f);
		} else {
			wAttrs.width = (int) (dm.widthPixels * 0.9f);
			wAttrs.height = (int) (dm.heightPixels * 0.5f);
		}
		window.setAttributes(wAttrs);
	}
	
	private void setDialogTitle() {
		mDialogTitle.setText(Utils.getStringId(getContext(),
				"jy_dialog_title_user_center"));
	}

	/**
	 * The title is always set. If a user function exists, the current user's display name is
	 * shown, empty when there is no user or no name. An empty name hides the switch-account icon
	 * but keeps its space. Otherwise each saved user with the same display name updates the name
	 * text, the binding indicator and the password entry. With no match or a null list, the
	 * layout's defaults stay.
	 */
	private void initData() {
		setDialogTitle();
		if (getUserFunction() != null) {
			User user = UserManager.get(getBaseActivity()).loadCurrentUser();
			String username = user == null ? "" : user.getUsernameDisplay();
			username = username == null ? "" : username;
			// The prefix means "Username:". A matching saved user later replaces the display name
			// with getUsername.
			mUserName.setText("用户名:" + username);

			// update data
			if (TextUtils.isEmpty(username)) {
				mLogoutUser.setVisibility(View.INVISIBLE);
			} else {
				List<User> list = getUserFunction().loadUsers();
				// An account logged in without "remember" is not in the saved list.
				if (list == null) {
					return;
				}
				for (User find_user : list) {
					if (TextUtils.isEmpty(find_user.getUsernameDisplay())) {
						continue;
					}
					if (find_user.getUsernameDisplay().equals(username)) {
						mUserName.setText("用户名:" + find_user.getUsername());
						// A bind flag of 0 means not bound; any other value counts as bound.
						int bindFlag = find_user.getBindFlag();
						if (bindFlag == 0) {
							hasBinded = false;
						} else {
							hasBinded = true;
						}
						if (hasBinded) {
							// When bound, the indicator shows the number in light grey and the
							// arrow is hidden, since tapping the entry then opens nothing.
							mUserBindedIndicator.setText("已绑定手机号："
									+ find_user.getPhoneNumber());
							mUserBindedIndicator.setTextColor(Color
									.parseColor("#cecece"));
							mAttachPhoneArrow.setVisibility(View.GONE);
						} else {
							mUserBindedIndicator.setText("绑定手机号");
							mUserBindedIndicator.setTextColor(Color
									.parseColor("#3497e0"));
						}
						
						// do not show change password for user types 20, 30 and 40
						String userType = find_user.getUserType();
						Log.d("moyoisdk", "type is " + userType);
						// Any other type, including null, shows the entry, so a rerun of initData
						// resets it.
						if ("20".equals(userType)
								|| "30".equals(userType)
								|| "40".equals(userType)) {
							mModifyPasswordLayout.setVisibility(View.GONE);
						} else {
							mModifyPasswordLayout.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Uses the same test as initData: a user counts as logged in when the current user has a
	 * non-empty display name.
	 */
	private boolean isLogined() {
		User user = UserManager.get(getBaseActivity()).loadCurrentUser();
		String username = user == null ? "" : user.getUsernameDisplay();
		username = username == null ? "" : username;
		return !TextUtils.isEmpty(username);
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		final int close_user_center = Utils.getId(getContext(),
				"btn_title_back");
		final int change_user = Utils.getId(getContext(), "iv_exchange");
		final int modify_password = Utils.getId(getContext(),
				"rl_modify_password");
		final int attach_cellphone = Utils.getId(getContext(),
				"rl_attach_phone");
		final int policy = Utils.getId(getContext(),
				"rl_policy");
		
		if (id == close_user_center) {
			// cancel the user center.
			dismiss();
			TeltarixSdk.showUserCenter();
		} else if (id == change_user) {
			// showUserCenter is called only after logout has returned.
			dismiss();
			TeltarixSdk.logout(getBaseActivity());
			TeltarixSdk.showUserCenter();
		} else if (id == modify_password) {
			// The password and binding entries do nothing when nobody is logged in.
			if (!isLogined()) {
				return;
			}
			// jump to modify password.
			ChangePasswordDialog changePasswordDialog = new ChangePasswordDialog(
					getBaseActivity(), getUserFunction());
			changePasswordDialog.show();
		} else if (id == attach_cellphone) {
			if (!isLogined()) {
				return;
			}
			// user can jump to this step only if he is not attached before.
			int typeId;
			// When the phone is already bound, only the unbinding string id is looked up and no
			// dialog opens.
			if (hasBinded) {
				typeId = Utils.getStringId(getContext(),
						"jy_attach_cellphone_unbinding");
			} else {
				typeId = Utils.getStringId(getContext(),
						"jy_attach_cellphone_binding");
				AttachCellphoneDialog attachCellphoneDialog = new AttachCellphoneDialog(
						getBaseActivity(), getUserFunction(), typeId);
				// The listener lets the bind dialog refresh this screen. initData rewrites the
				// name, the indicator and the password entry from the reloaded saved users.
				attachCellphoneDialog
						.setUpdateListener(new OnUserInfoUpdataListener() {

							@Override
							public void update() {
								// The refresh is posted to the UI thread, so it runs after the
								// dialog has saved the binding that update announces.
								getBaseHandler().post(new Runnable() {

									@Override
									public void run() {
										Log.d("moyoisdk",
												"go here llllll");
										initData();
									}
								});

							}
						});
				attachCellphoneDialog.show();
			}
		} else if(id == policy) {
			// The policy entry opens whatever the login state.
			PrivacyPolicyDialog policyDialog = new PrivacyPolicyDialog(getBaseActivity());
			policyDialog.show();
		}
	}
	
}
