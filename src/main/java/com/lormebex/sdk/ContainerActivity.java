/*
 * Hosts the SDK's account screens in one activity and uses the "action_type" extra to choose
 * between the bind fragment, a silent login with stored credentials, or the login fragment. Each
 * screen is a fragment added into the "container" layout. The back and cancel header images either
 * pop the fragment back stack or finish the activity. The automatic login runs its request in a
 * ProgressAsyncTask. On success it sets RESULT_OK with the user id, account type and session key,
 * then either finishes or moves on to binding; on failure it falls back to the login form.
 */
package com.lormebex.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.lormebex.sdk.bean.LoginInfo;
import com.lormebex.sdk.net.api.ApiRequest;
import com.lormebex.sdk.net.api.ApiResponse;
import com.lormebex.sdk.device.DeviceUtils;
import com.lormebex.sdk.device.ResourceHelper;
import com.lormebex.sdk.fragment.BindFragment;
import com.lormebex.sdk.fragment.LoginFragment;
import com.lormebex.sdk.parser.ResponseParser;

public class ContainerActivity extends FragmentActivity {

    private ImageView backButton;
    private ImageView cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default is -1 when the extra is absent, and that lands in the default branch.
        // Example: GumpSDK.logout passes -1, so the login form is shown.
        int actionType = getIntent().getIntExtra("action_type", -1);
        // Type 0 opens binding, types 1 and 4 try an automatic login, and every other value,
        // including a missing extra, shows the login form.
        switch (actionType) {
            case 0:
                showBoundMail();
                break;
            case 1:
            case 4:
                autoLogin();
                break;
            default:
                showLogin();
                break;
        }
    }

    /**
     * Back pops one fragment while the back stack has entries. With an empty stack the default
     * handling runs and the activity closes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Intercept BACK key
        if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Fragments call these two methods to toggle the header buttons. initViews must have run
     * first, because the button fields stay null until then, and that is the case while
     * autoLogin's request is still pending.
     */
    public void setBackVisibility(int visibility) {
        backButton.setVisibility(visibility);
    }

    public void setCancelVisibility(int visibility) {
        cancelButton.setVisibility(visibility);
    }

    private void showBoundMail() {
        initViews();
        getSupportFragmentManager().beginTransaction()
                .add(ResourceHelper.getId(this, "container"), new BindFragment()).commit();
    }

    private void showLogin() {
        initViews();
        getSupportFragmentManager().beginTransaction()
                .add(ResourceHelper.getId(this, "container"), new LoginFragment()).commit();
    }

    /**
     * Sets the content view and wires the header: back pops the fragment back stack, and cancel
     * finishes the activity without setting a result here.
     */
    private void initViews() {
        setContentView(ResourceHelper.getLayout(this, "container"));
        backButton = (ImageView) findViewById(ResourceHelper.getId(this, "btn_back"));
        cancelButton = (ImageView) findViewById(ResourceHelper.getId(this, "btn_cancel"));
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getSupportFragmentManager().popBackStack();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void autoLogin() {

        final int loginType = GumpPreference.getInstance(this).getLoginType();
        final String email = GumpPreference.getInstance(this).getAccount();
        final String password = GumpPreference.getInstance(this).getPassword();

        // If either stored string is empty, no request is made and the login form is shown at
        // once.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            showLogin();
            return;
        }

        // The task shows a progress dialog before starting, runs the request in doInBackground,
        // and handles the response on the main thread in onPostExecute.
        new ProgressAsyncTask<Void, Void, ApiResponse>(this) {

            protected ApiResponse requestLogin(Void... params) {
                return ApiRequest.create(context).path("/v1/user/login.do")
                        .param("deviceId", DeviceUtils.getDeviceId(context)).param("appId", GumpSDK.appId)
                        .param("appkey", GumpSDK.appKey).param("email", email).param("passwd", password)
                        .param("platformId", loginType + "").execute();
            }

            protected void handleLoginResponse(ApiResponse response) {
                // Calls the base onPostExecute directly so the progress dialog is dismissed before
                // any screen change.
                super.onPostExecute(response);
                // A null response drops back to the login form.
                if (response == null) {
                    showLogin();
                    return;
                }
                Log.d("ContainerActivity", "login response received");
                // A null LoginInfo means the response held no session, so the login form is shown.
                LoginInfo info = ResponseParser.parseLoginSession(response.getData());
                // login success
                if (info != null) {
                    // This intent carries userId, accountType and sessionKey back to the activity
                    // that started this one with startActivityForResult.
                    Intent rsData = new Intent();
                    rsData.putExtra("userId", info.userId);
                    rsData.putExtra("accountType", info.accountType);
                    rsData.putExtra("sessionKey", info.sessionKey);
                    setResult(RESULT_OK, rsData);
                    // Also stores the user id in the shared static field for later SDK calls.
                    GumpSDK.userId = info.userId;
                    // bound in need
                    if (loginType == 4) {
                        showLogin();
                        getSupportFragmentManager().beginTransaction()
                                .replace(ResourceHelper.getId(ContainerActivity.this, "container"), new BindFragment())
                                .commit();
                    } else {
                        // Any other login type finishes here and delivers the RESULT_OK intent.
                        finish();
                    }
                } else {
                    showLogin();
                }
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                handleLoginResponse(result);
            }

            @Override
            protected ApiResponse doInBackground(Void... params) {
                return requestLogin(params);
            }
        }.execute();
    }
}
