/*
 * Lets a user bind an email and password to the device, then signs in with them. onCreateView
 * wires the view fields, and onActivityCreated, which runs after it, may prefill the username from
 * an email account on the device. The bind button checks the input with checkFields and posts a
 * bind request on a ProgressAsyncTask. A successful bind stores the credentials in GumpPreference
 * and starts a second task that posts a login request. That task either hands the session to
 * LoginFragment.finishLogin or, on failure, returns to or opens LoginFragment.
 */
package com.lormebex.sdk.fragment;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lormebex.sdk.ContainerActivity;
import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.ProgressAsyncTask;
import com.lormebex.sdk.json.JsonObject;
import com.lormebex.sdk.bean.LoginInfo;
import com.lormebex.sdk.net.api.ApiRequest;
import com.lormebex.sdk.net.api.ApiResponse;
import com.lormebex.sdk.device.DeviceUtils;
import com.lormebex.sdk.device.ResourceHelper;
import com.lormebex.sdk.parser.ResponseParser;

import java.util.List;

public class BindFragment extends Fragment {
	private EditText usernameInput,passwordInput;
	private Button bindButton;
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout and view ids are looked up by name through ResourceHelper, so the layout must
		// define username, pwd and bind.
		View view = inflater.inflate(
				ResourceHelper.getLayout(getActivity(), "fragment_bind"), container, false);
		
		usernameInput = (EditText)view.findViewById(ResourceHelper.getId(getActivity(), "username"));
		passwordInput = (EditText)view.findViewById(ResourceHelper.getId(getActivity(), "pwd"));
		bindButton = (Button)view.findViewById(ResourceHelper.getId(getActivity(), "bind"));
		bindButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bindAccount();
			}
		});
		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The host must be a ContainerActivity or this cast throws; chooseAccount runs here
		// because it needs the usernameInput set in onCreateView.
		ContainerActivity containerActivity = (ContainerActivity)getActivity();
		containerActivity.setBackVisibility(View.INVISIBLE);
		containerActivity.setCancelVisibility(View.VISIBLE);
		chooseAccount();
		super.onActivityCreated(savedInstanceState);
	}
	private void chooseAccount(){
		final List<Account> accounts = DeviceUtils.getEmailAccounts(getActivity());
		// With no accounts, the username field stays empty for typing.
		if(accounts == null || accounts.isEmpty()) return;
		// A single account is filled without asking; several open a chooser whose item index maps
		// back into the same list.
		if(accounts.size() == 1){
			fillUsername(accounts.get(0));
		}else{
			String[] accountsName = new String[accounts.size()];
			for(int i=0;i<accounts.size();i++){
				accountsName[i] = accounts.get(i).name;
			}
			 AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			 builder.setItems(accountsName, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						fillUsername(accounts.get(which));
					}
				});
			 AlertDialog dialog = builder.create();
			 // Touches outside do not dismiss the chooser.
			 dialog.setCanceledOnTouchOutside(false);
			 dialog.show();
		}
	}
	private void fillUsername(Account account){
		usernameInput.setText(account.name);
		// Focus moves to the password so the user types it next.
		passwordInput.requestFocus();
	}
	private void bindAccount(){
		final String username = usernameInput.getText().toString();
		final String password = passwordInput.getText().toString();
		// Invalid input stops here, and checkFields has already shown its toast.
		if(!checkFields(getActivity(), username, password)) return;
		new ProgressAsyncTask<Void, Void, ApiResponse>(getActivity()){
			@Override
			protected ApiResponse doInBackground(Void... params) {
				// A null result, such as when there is no network, is ignored by handleResponse.
				if(!checkNetwork()) return null;
				ApiRequest apiRequest = ApiRequest.create(getActivity());
				return apiRequest.path("/v1/user/bind.do")
						.param("deviceId",DeviceUtils.getDeviceId(getActivity()))
						.param("appId",GumpSDK.appId)
						.param("appkey",GumpSDK.appKey)
						.param("email", username)
						.param("passwd", password)
						.param("platformId", "1")
						.execute();
			}
			protected void handleResponse(ApiResponse response) {
				super.onPostExecute(response);
				// A null response or an unparsable body ends quietly and leaves the form as it
				// was.
				if(response==null) return;
				Log.d("BindFragment", "response:"+response.getBody());
				JsonObject jsonObject = response.getData();
				if(jsonObject == null) return;
				int code = jsonObject.getInt("code");
				// Code 100000 with a parsed session stores platform 1 and the typed credentials,
				// then logs in with them; 100011 and any other code only show a toast.
				if(code == 100000){
					LoginInfo loginInfo = ResponseParser.parseLoginSession(jsonObject);
					if(loginInfo != null){
						GumpPreference.getInstance(getActivity()).setPlatformId(1);
						GumpPreference.getInstance(getActivity()).setAccount(username);
						GumpPreference.getInstance(getActivity()).setPassword(password);
						login(username, password);
						
					}
				}else if(code == 100011){
					Toast.makeText(getActivity(), ResourceHelper.getString(getActivity(), "illegal_user_exist"),
	        				Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getActivity(), ResourceHelper.getString(getActivity(), "bind_fail"),
	        				Toast.LENGTH_SHORT).show();
				}
			}
			@Override
			protected void onPostExecute(ApiResponse result) {
				handleResponse(result);
			}
		}.execute();
	}
	
	/** The mail and password checks, a toast for the first that fails; RegisterFragment uses them too. */
	static boolean checkFields(Context context, String username, String password){
		// Example: "abc" fails here; "abcd" passes the length check but must still be a valid
		// email.
		if(TextUtils.isEmpty(username) || username.length() < 4){
			Toast.makeText(context, ResourceHelper.getString(context, "illegal_uname_tip"),
    	        		 Toast.LENGTH_SHORT).show();
			return false;
		}
		if(!DeviceUtils.isValidEmail(username)){
			Toast.makeText(context, ResourceHelper.getString(context, "invalid_email"),
    	        		 Toast.LENGTH_SHORT).show();
			return false;
		}
		// Length bounds are inclusive: 6 and 20 characters pass, 5 or 21 fail.
		if(TextUtils.isEmpty(password) || (password.length() < 6 || password.length() > 20)){
			Toast.makeText(context, ResourceHelper.getString(context, "illegal_pwd_tip"),
	        		 Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
	
	/**
	 * Called only after a successful bind, with the same credentials and platformId 1.
	 */
	private void login(final String username,final String password){
		new ProgressAsyncTask<Void, Void, ApiResponse>(getActivity()){
			@Override
			protected ApiResponse doInBackground(Void... params) {
				if(!checkNetwork()) return null;
				ApiRequest apiRequest = ApiRequest.create(getActivity());
				return apiRequest.path("/v1/user/login.do")
						.param("deviceId",DeviceUtils.getDeviceId(getActivity()))
						.param("appId",GumpSDK.appId)
						.param("appkey",GumpSDK.appKey)
						.param("email", username)
						.param("passwd", password)
						.param("platformId", "1")
						.execute();
			}
			protected void handleResponse(ApiResponse response) {
				super.onPostExecute(response);
				if(response==null) return;
				Log.d("BindFragment", "response:"+response.getBody());
				JsonObject jsonObject = response.getData();
				if(jsonObject == null) return;
				int code = jsonObject.getInt("code");
				if (code == 100000) {
					LoginInfo loginInfo = ResponseParser.parseLoginSession(jsonObject);
					if(loginInfo != null){
						// Platform 1 matches what bindAccount stored in GumpPreference.
						LoginFragment.finishLogin(getActivity(), 1, username, password, loginInfo);
					}
				}else{
					// On failure, a fragment below this one on the back stack is shown again; with
					// none, a new LoginFragment replaces the container, prefilled with the
					// username through its arguments.
					if(getFragmentManager().getBackStackEntryCount() >0){
						getFragmentManager().popBackStack();
					}else{
						Fragment loginFragment = new LoginFragment();
						//传递参数
						Bundle args = new Bundle();
						args.putString("username", username);
						loginFragment.setArguments(args);
						
						FragmentTransaction transaction = getFragmentManager().beginTransaction();
						transaction.replace(ResourceHelper.getId(getActivity(), "container"), loginFragment);
						transaction.commit();
					}
					
				}
				
			}
			@Override
			protected void onPostExecute(ApiResponse result) {
				handleResponse(result);
			}
		}.execute();
	}
	
}
