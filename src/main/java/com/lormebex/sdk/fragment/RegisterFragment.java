/*
 * Builds the sign-up form from resources looked up by name and checks the typed mail and password
 * with BindFragment.checkFields. It then posts them, with the device id and app credentials, to
 * /v1/user/register.do from a ProgressAsyncTask. On success the parsed session goes to
 * LoginFragment.finishLogin as login type 1; otherwise a toast names the failure and the form
 * stays.
 */
package com.lormebex.sdk.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.lormebex.sdk.ContainerActivity;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.ProgressAsyncTask;
import com.lormebex.sdk.json.JsonObject;
import com.lormebex.sdk.net.api.ApiRequest;
import com.lormebex.sdk.net.api.ApiResponse;
import com.lormebex.sdk.device.DeviceUtils;
import com.lormebex.sdk.device.ResourceHelper;
import com.lormebex.sdk.parser.ResponseParser;

/**
 * Signs a new player up with mail and password, then returns the session as LoginFragment does.
 */
public class RegisterFragment extends Fragment {
	private EditText usernameInput,passwordInput;
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				ResourceHelper.getLayout(getActivity(), "fragment_register"), container, false);
		usernameInput = (EditText)view.findViewById(ResourceHelper.getId(getActivity(), "username"));
		passwordInput = (EditText)view.findViewById(ResourceHelper.getId(getActivity(), "pwd"));
		view.findViewById(ResourceHelper.getId(getActivity(), "register")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				register();
			}
		});
		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The cast needs the host to be ContainerActivity; back and cancel are made visible here,
		// whereas LoginTest expects back hidden on the login form.
		ContainerActivity containerActivity = (ContainerActivity)getActivity();
		containerActivity.setBackVisibility(View.VISIBLE);
		containerActivity.setCancelVisibility(View.VISIBLE);
		super.onActivityCreated(savedInstanceState);
	}
	private void register(){
		// Both fields are read on the UI thread before the task starts; these final copies are
		// what the request and finishLogin use.
		final String username = usernameInput.getText().toString();
		final String password = passwordInput.getText().toString();
		// Invalid input stops here, before any request is made.
		if(!BindFragment.checkFields(getActivity(), username, password)) return;
		new ProgressAsyncTask<Void, Void, ApiResponse>(getActivity()){
			@Override
			protected ApiResponse doInBackground(Void... params) {
				// A false checkNetwork gives a null response, which handleResponse then ignores.
				if(!checkNetwork()) return null;
				return ApiRequest.create(getActivity()).path("/v1/user/register.do")
						.param("deviceId",DeviceUtils.getDeviceId(getActivity()))
						.param("appId",GumpSDK.appId)
						.param("appkey",GumpSDK.appKey)
						.param("email", username)
						.param("passwd", password)
						.execute();
			}
			protected void handleResponse(ApiResponse response) {
				super.onPostExecute(response);
				if(response==null) return;
				Log.d("RegisterFragment", "response:"+response.getBody());
				JsonObject jsonObject = response.getData();
				if(jsonObject == null) return;
				// getInt gives 0 when code is missing, so such a body falls to the register_fail
				// branch; 100000 finishes the login and 100011 shows illegal_user_exist.
				int code = jsonObject.getInt("code");
				if(code == 100000){
					LoginFragment.finishLogin(getActivity(), 1, username, password,
							ResponseParser.parseLoginSession(jsonObject));
				}else if(code == 100011){
					Toast.makeText(getActivity(), ResourceHelper.getString(getActivity(), "illegal_user_exist"),
	        				Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getActivity(), ResourceHelper.getString(getActivity(), "register_fail"),
	        				Toast.LENGTH_SHORT).show();
				}
			}
			@Override
			protected void onPostExecute(ApiResponse result) {
				// Routes the result to handleResponse, which therefore runs on the UI thread like
				// any onPostExecute.
				handleResponse(result);
			}
		}.execute();
	}
}
