package com.teltarix.sdk.wrapper;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.teltarix.sdk.framework.PayResult;
import com.teltarix.sdk.utils.Log;
import com.teltarix.sdk.utils.Utils;

/**
 * Hosts a JubaoPay order (price in yuan) in JyouActivity. The app ships no Jubao gateway, so a
 * complete order is answered as unimplemented, like YeePayWrapper.
 */
public class JubaoPayWrapper extends ActivityWrapper {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i = getActivity().getIntent();
		String order = i.getStringExtra("order");
		String price = i.getStringExtra("price");
		Log.d("moyoisdk", "order : " + order + " , price : " + price + " , subject : "
				+ i.getStringExtra("subject"));

		String name = TextUtils.isEmpty(order) || TextUtils.isEmpty(price)
				? "jy_null_payparams" : "jy_unimplemention";
		String info = getActivity().getString(Utils.getStringId(getActivity(), name));
		Utils.sendPayResult(getActivity(), PayResult.PAY_FAILURE, info, getCallbackAction());
		getActivity().finish();
	}
}
