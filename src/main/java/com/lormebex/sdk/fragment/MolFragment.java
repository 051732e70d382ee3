/*
 * Collects a prepaid card payment through one of four channels and submits it to the payment
 * endpoint for the logged-in user. The radio group picks the channel: changing it toggles the
 * serial-number field and sets the intro text from the MolPayment argument, and the submit handler
 * maps the same checked id to a channel name. Product, amount and extra info come from a nested
 * args bundle, so the arguments must hold both payment and args. A success code finishes the
 * hosting activity with RESULT_OK and the order details; any other reply shows an error toast.
 */
package com.lormebex.sdk.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.ProgressAsyncTask;
import com.lormebex.sdk.json.JsonObject;
import com.lormebex.sdk.bean.MolPayment;
import com.lormebex.sdk.net.api.ApiRequest;
import com.lormebex.sdk.net.api.ApiResponse;
import com.lormebex.sdk.device.ResourceHelper;

public class MolFragment extends Fragment {
    private RadioGroup paymentTypeGroup;
    private EditText serialNoInput;
    private EditText passwordInput;
    private TextView introText;
    private Button submitButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are found by resource name, so the fragment_mol layout must define these ids along
        // with the radio ids radio12call, molpoint, zest and truemoney.
        View root = inflater.inflate(ResourceHelper.getLayout(getActivity(), "fragment_mol"), container, false);

        paymentTypeGroup = (RadioGroup) root.findViewById(ResourceHelper.getId(getActivity(), "cardGroup"));
        introText = (TextView) root.findViewById(ResourceHelper.getId(getActivity(), "intro"));
        serialNoInput = (EditText) root.findViewById(ResourceHelper.getId(getActivity(), "serial_no"));
        passwordInput = (EditText) root.findViewById(ResourceHelper.getId(getActivity(), "passwd"));
        submitButton = (Button) root.findViewById(ResourceHelper.getId(getActivity(), "submit"));
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Neither bundle is null-checked: missing arguments or a missing args bundle throw
        // NullPointerException here, while missing keys inside args give null strings or an amount
        // of 0.
        final Bundle arguments = getArguments();
        final MolPayment molPayment = arguments.getParcelable("payment");
        Bundle args = arguments.getBundle("args");
        final String product = args.getString("product");
        final float amount = args.getFloat("amount");
        final String extraInfo = args.getString("extraInfo");
        // Only 12call and truemoney hide the serial-number field; molpoint and zest take a serial
        // number as well as the PIN.
        paymentTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == ResourceHelper.getId(getActivity(), "radio12call")) {
                    serialNoInput.setVisibility(View.GONE);
                    introText.setText(molPayment.getTwelveCallIntro());
                } else if (checkedId == ResourceHelper.getId(getActivity(), "molpoint")) {
                    serialNoInput.setVisibility(View.VISIBLE);
                    introText.setText(molPayment.getMolPointIntro());
                } else if (checkedId == ResourceHelper.getId(getActivity(), "zest")) {
                    serialNoInput.setVisibility(View.VISIBLE);
                    introText.setText(molPayment.getZestIntro());
                } else if (checkedId == ResourceHelper.getId(getActivity(), "truemoney")) {
                    serialNoInput.setVisibility(View.GONE);
                    introText.setText(molPayment.getTrueMoneyIntro());
                }
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String passwd = passwordInput.getText().toString();
                // Defaults sent when a field does not apply: serialNo stays empty for 12call and
                // truemoney, and if no known radio is checked both serialNo and channel stay empty
                // and are submitted that way.
                String serialNo = "";
                String channel = "";
                if (paymentTypeGroup.getCheckedRadioButtonId() == ResourceHelper.getId(getActivity(), "radio12call")) {
                    channel = "12call";
                } else if (paymentTypeGroup.getCheckedRadioButtonId() == ResourceHelper.getId(getActivity(), "molpoint")) {
                    serialNo = serialNoInput.getText().toString();
                    channel = "molpoint";
                } else if (paymentTypeGroup.getCheckedRadioButtonId() == ResourceHelper.getId(getActivity(), "zest")) {
                    serialNo = serialNoInput.getText().toString();
                    channel = "zest";
                } else if (paymentTypeGroup.getCheckedRadioButtonId() == ResourceHelper.getId(getActivity(), "truemoney")) {
                    channel = "truemoney";
                }
                submitMolPayment(product, amount, extraInfo, channel, serialNo, passwd);
            }
        });
        // The initial intro is always the 12call text, whichever radio is checked; it changes only
        // when the checked option changes.
        introText.setText(molPayment.getTwelveCallIntro());
        super.onActivityCreated(savedInstanceState);
    }
    
    /**
     * Sends the payment for GumpSDK.userId, which a completed login sets; the password field is
     * sent as pinNo, and serverId and roleId come from GumpSDK.extraConfigOne and extraConfigTwo.
     */
    private void submitMolPayment(final String product, 
                                  final float amount,
                                  final String extraInfo,
    		                      final String channel, 
    		                      final String serialNo,
    		                      final String password) {
		new ProgressAsyncTask<Void, Void, ApiResponse>(getActivity()) {
			
			@Override
			protected ApiResponse doInBackground(Void... params) {
				// With no network the handler gets null and shows nothing, because the error toast
				// needs a non-null response.
				if (!checkNetwork()) {
					return null;
				}
				
				return ApiRequest.create(getActivity())
						.path("/v1/pay/mol.do")
						.param("appId", GumpSDK.appId)
						.param("appkey", GumpSDK.appKey)
						.param("userId", GumpSDK.userId)
						.param("product", product)
						.param("amount", amount)
						.param("extraInfo", extraInfo)
						.param("serialNo", serialNo)
						.param("pinNo", password)
						.param("channel", channel)
						.param("serverId", GumpSDK.extraConfigOne)
						.param("roleId", GumpSDK.extraConfigTwo)
						.param("channelId", GumpSDK.channelId)
						.execute();
			}
			
			// Here the superclass onPostExecute runs after the response is handled, including
			// after the activity has been told to finish.
			protected void onRequestResult(ApiResponse response) {
				if (response != null) {
					Log.d("MolFragment", "" + response.getBody());
					JsonObject obj = response.getData();
					// Only code 100000 counts as paid; code, msg, orderId (read as an int) and
					// extraInfo are copied from the reply into the result extras, and a null body
					// takes the toast branch.
					if (obj != null && obj.getInt("code") == 100000) {
						Intent data = new Intent();
						data.putExtra("code", obj.getInt("code"));
						data.putExtra("msg", obj.getString("msg"));
						data.putExtra("orderId", obj.getInt("orderId"));
						data.putExtra("extraInfo", obj.getString("extraInfo"));
						
						getActivity().setResult(Activity.RESULT_OK, data);
						getActivity().finish();
					} else {
                        Toast.makeText(getActivity(), ResourceHelper.getString(getActivity(), "pay_error"), Toast.LENGTH_SHORT).show();
					}
				} 
				
				super.onPostExecute(response);
			}

			@Override
			protected void onPostExecute(ApiResponse result) {
				onRequestResult(result);
			}
		}.execute();
	}
}
