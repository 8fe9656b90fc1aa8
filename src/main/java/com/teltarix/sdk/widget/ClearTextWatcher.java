package com.teltarix.sdk.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Shows the clear button while the edit text holds text and hides it when it is empty.
 */
public class ClearTextWatcher implements TextWatcher {

    private View mClearView;

    public ClearTextWatcher(View clearView) {
        mClearView = clearView;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mClearView != null) {
            mClearView.setVisibility(s == null || s.length() == 0 ? View.GONE : View.VISIBLE);
        }
    }
}
