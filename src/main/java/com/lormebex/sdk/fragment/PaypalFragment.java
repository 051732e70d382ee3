/*
 * Lets the user pay through PayPal for either a preset product or a typed whole amount. The
 * caller's arguments supply a Payment, whose products fill up to six radio choices. They also
 * supply an args bundle with a preselected amount, a product name and extraInfo. Paying first
 * posts an order request on a ProgressAsyncTask, and the returned orderId is kept in a field and
 * used to launch PayPal's PaymentActivity. A confirmed payment ends the host activity with a
 * result carrying that orderId and extraInfo; PayPalService runs from onCreate until onDestroy.
 */
package com.lormebex.sdk.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.ProgressAsyncTask;
import com.lormebex.sdk.json.JsonObject;
import com.lormebex.sdk.bean.Payment;
import com.lormebex.sdk.bean.Product;
import com.lormebex.sdk.net.api.ApiRequest;
import com.lormebex.sdk.net.api.ApiResponse;
import com.lormebex.sdk.device.ResourceHelper;
import com.lormebex.sdk.view.RadioGroup;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalItem;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.math.BigDecimal;

import org.json.JSONException;

public class PaypalFragment extends Fragment  {
	/**
	 * Index i in these buttons, in choiceIds and in payment.products refers to the same choice, so
	 * only the first six products can be offered.
	 */
	private RadioButton[] choiceButtons = new RadioButton[6];
	private RadioGroup choiceGroup;
	private EditText amountInput;
	private TextView introView;
	private Button payButton;
	private String[] choiceIds = new String[]{
			"choice1","choice2","choice3",
			"choice4","choice5","choice6"
	};
	/**
	 * Formatted with payment.minAmount in onActivityCreated and reused as the toast for any
	 * rejected typed amount.
	 */
	private String amountHint = "";
	private Payment payment;
	/**
	 * Shared by all instances and passed to PayPalService each time the service is started.
	 */
	private static PayPalConfiguration paypalConfig = new PayPalConfiguration()
	    .environment("live")
	    .clientId("YOUR_PAYPAL_CLIENT_ID");
	/**
	 * Set from the order response in generateOrder and read back in onActivityResult after PayPal
	 * returns.
	 */
	private int orderId;
	private String extraInfo;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				ResourceHelper.getLayout(getActivity(), "fragment_paypal"), container, false);
		choiceGroup = (RadioGroup)view.findViewById(ResourceHelper.getId(getActivity(), "choices"));
		amountInput = (EditText)view.findViewById(ResourceHelper.getId(getActivity(), "amount"));
		introView = (TextView)view.findViewById(ResourceHelper.getId(getActivity(), "intro"));
		payButton = (Button)view.findViewById(ResourceHelper.getId(getActivity(), "pay"));
		// Each button is found by its name in choiceIds, so the layout must define all six.
		for(int i=0;i<choiceButtons.length;i++){
			choiceButtons[i] = (RadioButton)view.findViewById(ResourceHelper.getId(getActivity(), choiceIds[i]));
		}
		return view;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        // The service is started here, before any payment can be launched, and stopped in
        // onDestroy.
        Intent intent = new Intent(getActivity(), PayPalService.class);
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, paypalConfig);
        getActivity().startService(intent);
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        Bundle arguments = getArguments();
        // Precondition: the arguments hold a payment parcelable and an args bundle, because the
        // lines below dereference both.
        payment = arguments.getParcelable("payment");
        
        Bundle options = arguments.getBundle("args");
        float amount = options.getFloat("amount");
        final String productName = options.getString("product");
        extraInfo = options.getString("extraInfo");
        amountHint = getString(ResourceHelper.getStringId(getActivity(), "paypal_amount_hint"),payment.minAmount);
        if(payment.products==null || payment.products.isEmpty()){
        	choiceGroup.setVisibility(View.GONE);
        }else{
        	// Buttons past the product count become invisible but keep their space. The button
        	// whose price equals the passed amount is checked and described; for example, an
        	// amount of 10 checks the product priced 10.
        	for(int i = 0;i<choiceButtons.length;i++){
        		if(i<payment.products.size()){
        			Product product = payment.products.get(i);
        			choiceButtons[i].setText(product.price+" "+payment.currency);
        			if(product.price == amount){
        				introView.setText(product.exchangePrice+" "+product.itemName);
            			choiceGroup.check(choiceButtons[i].getId());
        			}
        		}else{
        			choiceButtons[i].setVisibility(View.INVISIBLE);
        		}
        	}
        }
        amountInput.setHint(amountHint);
        // Registered after the preselection above, so that initial check does not run this
        // listener.
        choiceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				Product product = null;
				if(checkedId == ResourceHelper.getId(getActivity(), "choice1")){
					product = payment.products.get(0);
				}else if(checkedId ==ResourceHelper.getId(getActivity(), "choice2") ){
					product = payment.products.get(1);
				}else if(checkedId == ResourceHelper.getId(getActivity(), "choice3")){
					product = payment.products.get(2);
				}else if(checkedId == ResourceHelper.getId(getActivity(), "choice4")){
					product = payment.products.get(3);
				}else if(checkedId == ResourceHelper.getId(getActivity(), "choice5")){
					product = payment.products.get(4);
				}else if(checkedId == ResourceHelper.getId(getActivity(), "choice6")){
					product = payment.products.get(5);
				}
				// clearCheck also reports the button it unchecks; only a checked one is a choice
				if(product != null && ((RadioButton) group.findViewById(checkedId)).isChecked()){
					introView.setText(product.exchangePrice+" "+product.itemName);
					// Clearing the typed amount reports empty text to the watcher, which then
					// leaves the check alone.
					amountInput.setText("");
				}
			}
		});
        amountInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Empty text is skipped, so the setText("") calls here and in the check listener
				// do not loop back into clearCheck.
				if(s.length()>0){
					choiceGroup.clearCheck();
					try {
						// Only whole numbers parse: "12" is described through describeAmount,
						// while "12.5" or a value past int range lands in the catch, which clears
						// both views and shows the hint.
						int typedAmount = Integer.parseInt(s.toString());
						introView.setText(payment.describeAmount(typedAmount));
					} catch (NumberFormatException e) {
						amountInput.setText("");
						introView.setText("");
						e.printStackTrace();
						Toast.makeText(getActivity(), amountHint, Toast.LENGTH_SHORT).show();
					}
					
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
        payButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String amount = amountInput.getText().toString();
				if(amount.isEmpty()){//输入框为空
					Log.d("PaypalFragment", "checkedid ="+choiceGroup.getCheckedRadioButtonId());
					// With no typed amount, the index of the checked button picks the product
					// whose price is ordered; if nothing is checked, the choice tip is shown.
					for(int i=0;i<choiceIds.length;i++){
						if(choiceGroup.getCheckedRadioButtonId() == ResourceHelper.getId(getActivity(), choiceIds[i])){
							Product product = payment.products.get(i);
							Log.d("PaypalFragment", "product "+product.itemName+",price:"+product.price);
							generateOrder(productName, extraInfo, product.price);
							return;
						}
					}
					Toast.makeText(getActivity(), ResourceHelper.getString(getActivity(), "paypal_choice_tip"),
							Toast.LENGTH_SHORT).show();
				}else{//输入框不为空
					try {
						int typedAmount = Integer.parseInt(amount);
						// The minimum is inclusive: with minAmount 5, typing 5 places an order and
						// typing 4 shows the hint.
						if(typedAmount >= payment.minAmount){
							generateOrder(productName, extraInfo, typedAmount);
						}else{
							Toast.makeText(getActivity(), amountHint, Toast.LENGTH_SHORT).show();
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
						Toast.makeText(getActivity(), amountHint, Toast.LENGTH_SHORT).show();
					}
					
				}
			}
		});
    }
    //生成订单
	private void generateOrder(final String product,final String extraInfo,final float amount){
		Log.d("PaypalFragment", "amount:"+amount);
		// Posts the order using the user, server, role and channel values held in GumpSDK, plus
		// the chosen amount.
		new ProgressAsyncTask<Void, Void, ApiResponse>(getActivity()){
			@Override
			protected ApiResponse doInBackground(Void... params) {
				if(!checkNetwork()) return null;
				ApiRequest apiRequest = ApiRequest.create(getActivity());
				return apiRequest.path("/v1/order/generate.do")
						.param("appId", GumpSDK.appId)
						.param("appKey", GumpSDK.appKey)
						.param("product", product)
						.param("extraInfo", extraInfo)
						.param("payType", "paypal")
						.param("userId",GumpSDK.userId)
						.param("amount", amount)
						.param("serverId", GumpSDK.extraConfigOne)
						.param("roleId", GumpSDK.extraConfigTwo)
						.param("channelId", GumpSDK.channelId)
						.execute();
			}
			protected void handleResponse(ApiResponse response) {
				if(response != null){
					Log.d("PaypalFragment", response.getBody()+"");
					JsonObject jsonObject = response.getData();
					if(jsonObject!=null){
						int code = jsonObject.getInt("code");
						// Only code 100000 starts the payment; other codes and null responses end
						// without a message.
						if(code==100000){
							JsonObject dataJson = jsonObject.getJsonObject("data");
							orderId = dataJson.getInt("orderId");
							startPayment(orderId, product, amount);
						}
					}
				}
				super.onPostExecute(response);
			}
			@Override
			protected void onPostExecute(ApiResponse result) {
				handleResponse(result);
			}
		}.execute();
	}
    private void startPayment(int orderId,String product,float amount){
		// A single item of quantity 1. Its price goes through Float.toString so BigDecimal gets
		// the short decimal text: 4.99f becomes 4.99 rather than its binary expansion.
		PayPalItem[] items = {
				new PayPalItem(product, 1, new BigDecimal(Float.toString(amount)), payment.currency,
						orderId + "")
		};
		// The payment total therefore equals that one item's price.
		BigDecimal subtotal = PayPalItem.getItemTotal(items);
		PayPalPayment paypalPayment = new PayPalPayment(subtotal,payment.currency, product, "sale");
		paypalPayment.items(items);

		Intent intent = new Intent(getActivity(), PaymentActivity.class);
		intent.putExtra(PaymentActivity.EXTRA_PAYMENT, paypalPayment);
		// Request code 1 is the code onActivityResult checks for.
		startActivityForResult(intent, 1);
	}
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        if(requestCode==1) {
            if (resultCode == Activity.RESULT_OK) {
                PaymentConfirmation confirm =
                    intent.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                if (confirm != null) {
                    try {
                        Log.i("PaypalFragment", confirm.toJSONObject().toString(4));
                        Log.i("PaypalFragment", confirm.getPayment().toJSONObject().toString(4));
                        Intent retIntent = new Intent();
                        // The host activity receives code 100000, an empty msg, the orderId from
                        // generateOrder and the extraInfo from the arguments, and is then
                        // finished.
                        retIntent.putExtra("code", 100000);
                        retIntent.putExtra("msg", "");
                        retIntent.putExtra("orderId", orderId);
                        retIntent.putExtra("extraInfo", extraInfo);
                        getActivity().setResult(Activity.RESULT_OK,retIntent);
                        getActivity().finish();

                    } catch (JSONException e) {
                        Log.e("PaypalFragment", "an extremely unlikely failure occurred: ", e);
                    }
                }
            }
            else if (resultCode == Activity.RESULT_CANCELED) {
                // Cancel and invalid results only log, and the screen stays open for another try.
                Log.i("PaypalFragment", "The user canceled.");
            }
            else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
                Log.i("PaypalFragment", "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
            }
        }
    }
    
    @Override
	public void onDestroy() {
    	// Stops the service started in onCreate.
    	getActivity().stopService(new Intent(getActivity(), PayPalService.class));
		super.onDestroy();
	}

	
}
