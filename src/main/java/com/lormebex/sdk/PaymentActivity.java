/*
 * Builds a payment screen that shows the player's nick in the header. It then fetches the pay
 * gateways for the app and channel and adds one tab per supported gateway. TabPagerAdapter keeps
 * the TabHost and ViewPager in step. Each tab fragment receives the caller's payInfo bundle under
 * "args" and its Payment under "payment". Activity results are forwarded to whatever is registered
 * in ActivityResultDispatcher.current, so a tab fragment can receive results of activities
 * launched from this screen.
 */
package com.lormebex.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.lormebex.sdk.bean.Payment;
import com.lormebex.sdk.net.api.ApiRequest;
import com.lormebex.sdk.net.api.ApiResponse;
import com.lormebex.sdk.device.ResourceHelper;
import com.lormebex.sdk.fragment.ActivityResultDispatcher;
import com.lormebex.sdk.parser.ResponseParser;

import java.util.List;

public class PaymentActivity extends FragmentActivity {

    private TabHost tabHost;
    private TabPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private TextView titleText;
    private Bundle payInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceHelper.getLayout(getApplicationContext(), "pay_container"));
        // Reuses the shared header layout: cancel is hidden but keeps its space, "log" is removed,
        // and back closes the screen.
        findViewById(ResourceHelper.getId(getApplicationContext(), "btn_cancel")).setVisibility(View.INVISIBLE);
        findViewById(ResourceHelper.getId(getApplicationContext(), "log")).setVisibility(View.GONE);
        findViewById(ResourceHelper.getId(getApplicationContext(), "btn_back")).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                finish();
            }
        });
        titleText = (TextView) findViewById(ResourceHelper.getId(getApplicationContext(), "up_txt"));
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        viewPager = (ViewPager) findViewById(ResourceHelper.getId(getApplicationContext(), "pager"));

        // setup must run before any tab is added, because this TabHost was found by id rather than
        // provided by a TabActivity.
        tabHost.setup();

        // Keeps two pages on each side of the current one, so up to five gateway fragments stay
        // created while swiping.
        viewPager.setOffscreenPageLimit(2);

        // The adapter attaches itself to the pager and the tab host, and tabs are added later once
        // the gateway list arrives.
        pagerAdapter = new TabPagerAdapter(this, tabHost, viewPager);

        // payInfo must be present, because its "nick" is read directly and the whole bundle is
        // handed to every tab.
        payInfo = getIntent().getBundleExtra("payInfo");
        String nick = payInfo.getString("nick");
        // The title keeps its layout state unless a non-empty nick is given. The nick fills the
        // "useranme_pattern" format string.
        if (!TextUtils.isEmpty(nick)) {
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(getString(ResourceHelper.getStringId(this, "useranme_pattern"), nick));
        }
        loadPayments();
    }

    private void loadPayments() {

        new ProgressAsyncTask<Void, Void, ApiResponse>(this) {

            protected ApiResponse requestBaseData(Void... params) {
                return ApiRequest.create(context).path("/v1/pay/baseData.do").param("appId", GumpSDK.appId)
                        .param("channelId", GumpSDK.channelId).execute();
            }

            protected void handleBaseData(ApiResponse response) {
                // Dismisses the progress dialog first. A null response leaves the screen with no
                // tabs.
                super.onPostExecute(response);
                if (response == null)
                    return;
                Log.d("PaymentActivity", "response:" + response.getBody());
                List<Payment> payments = ResponseParser.parsePayments(response.getData());
                if (payments != null) {
                    for (Payment payment : payments) {
                        // Gateways that Payment.isSupported rejects get no tab. The remaining ones
                        // keep their order from the response.
                        if (Payment.isSupported(payment.payGateId)) {
                            Bundle b = new Bundle();
                            b.putBundle("args", payInfo);
                            b.putParcelable("payment", payment);
                            // The gateway name is the tab name and also becomes the tab's tag.
                            pagerAdapter.addTab(payment.payGateName, payment.getFragmentClass(), b, payment.getIconRes(PaymentActivity.this));
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                handleBaseData(result);
            }

            @Override
            protected ApiResponse doInBackground(Void... params) {
                return requestBaseData(params);
            }
        }.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded before the default handling. With no registered dispatcher, only the default
        // handling runs.
        if (ActivityResultDispatcher.current != null) {
            ActivityResultDispatcher.current.dispatch(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
