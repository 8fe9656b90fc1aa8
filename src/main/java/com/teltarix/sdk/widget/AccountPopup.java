/*
 * Shows a drop-down list of saved User accounts under an EditText and passes row taps to an
 * IUserFunction. showPopup refills the one PopAdapter and anchors the window to the field's
 * parent. Each row stores its list position as a view tag. PopAdapter.onClick closes the popup
 * first, then asks the function to fill in or remove the user at that position.
 */
package com.teltarix.sdk.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.teltarix.sdk.framework.IUserFunction;
import com.teltarix.sdk.params.User;
import com.teltarix.sdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class AccountPopup extends PopupWindow {

	private final Context mContext;
	
	private PopAdapter mPopAdapter;
	
	private IUserFunction mUserFunction;

	/**
	 * function may be null; removeUser and fillUser then do nothing, so taps only close the popup.
	 */
	public AccountPopup(Context context, IUserFunction function) {
		mContext = context;
		mUserFunction = function;
		init();
	}

	private void init() {

		ListView listview = new ListView(mContext);

		mPopAdapter = new PopAdapter(mContext);
		listview.setAdapter(mPopAdapter);
		listview.setFocusable(true);
		
		// A background drawable together with outside-touchable lets a tap outside the window
		// dismiss it.
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		setFocusable(true);
		setOutsideTouchable(true);

		setContentView(listview);
	}

	public void showPopup(EditText editText, List<User> items) {

		// For null or empty items nothing is shown and the adapter keeps its old rows.
		if (items != null && items.size() > 0) {
			mPopAdapter.clear();
			mPopAdapter.addAll(items);

			int width = editText.getWidth();
			View view = editText;
			int padding = 0;
			// When the parent is not a ViewGroup the cast throws before the assignment. The popup
			// then anchors to the EditText itself, with the field's own width and no inset.
			try {
				view = (ViewGroup) editText.getParent();
				padding = ((ViewGroup) view).getPaddingLeft();
				width = view.getWidth();
			} catch (Exception e) {
			}

			// Example: a parent 600 wide with left padding 40 gives a popup 580 wide, shifted
			// right 10 and up 10. Integer division drops remainders, so padding 3 gives width 597
			// and no shift.
			setWidth(width - padding / 2);
			setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

			showAsDropDown(view, padding / 4, -padding / 4);
		}
	}

	private void removeUser(User user){
		if(mUserFunction != null){
			mUserFunction.removeUser(user);
		}
	}
	
	private void fillUser(User user){
		if(mUserFunction != null){
			mUserFunction.fillUser(user);
		}
	}
	
	class ViewHolder {
		TextView textView;
		ImageView imageView;
	}

	class PopAdapter extends ArrayAdapter<User> implements
			View.OnClickListener {

		/**
		 * Fixed 48dp row height, applied in every getView because a row inflated with a null root
		 * has no layout params of its own.
		 */
		private AbsListView.LayoutParams mParams = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				Utils.dp2px(mContext, 48.0F));

		public PopAdapter(Context context) {
			// Resource 0 is never used because getView builds the rows itself. The backing list is
			// a mutable ArrayList, so the clear and addAll calls in showPopup work on it.
			super(context, 0, new ArrayList<User>());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder = null;
			if (null == convertView) {
				viewHolder = new ViewHolder();
				int resId = Utils.getLayoutId(mContext,
						"jy_item_accounts");
				convertView = LayoutInflater.from(mContext).inflate(resId,
						null);

				viewHolder.textView = (TextView) convertView
						.findViewById(Utils.getId(mContext, "text_account"));
				viewHolder.textView.setOnClickListener(this);
				viewHolder.imageView = (ImageView) convertView
						.findViewById(Utils.getId(mContext, "button_delete"));
				viewHolder.imageView.setOnClickListener(this);

				// The holder is kept in the row's tag, so recycled rows skip the id lookups.
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			convertView.setLayoutParams(mParams);

			// Positions are reset on every bind, because a recycled row still carries the tag of
			// the position it showed before.
			viewHolder.textView.setTag(position);
			viewHolder.imageView.setTag(position);

			User user = getItem(position);
			if (user != null) {
				viewHolder.textView.setText(user.getUsernameDisplay());
			}

			return convertView;
		}

		@Override
		public void onClick(View v) {

			// The popup closes first, for both the account text and the delete button.
			dismiss();
			
			if (v.getId() == Utils.getId(mContext, "button_delete")) {

				// pos stays -1 if the tag is missing or not an Integer, and then no user action
				// runs.
				int pos = -1;
				try {
					pos = (Integer) v.getTag();
				} catch (Exception e) {
				}

				if (pos > -1) {
					User user = getItem(pos);
					removeUser(user);
				}
				
			} else if (v.getId() == Utils.getId(mContext, "text_account")) {

				int pos = -1;
				try {
					pos = (Integer) v.getTag();
				} catch (Exception e) {
				}

				if (pos > -1) {
					User user = getItem(pos);
					fillUser(user);
				}

			}
		}
	}
}
