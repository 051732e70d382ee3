/*
 * Shows the SDK login screen and turns three sign-in routes into one result for the hosting
 * activity: email and password, a device-based quick registration, and Facebook. Quick
 * registration stores a server-issued password and then runs the same login request as the email
 * form, with platform id 4 instead of 1. Both routes end in finishLogin, which saves the
 * credentials, sets GumpSDK.userId and finishes the activity with RESULT_OK and the session
 * extras. Facebook state reaches onSessionStateChanged through the status callback and through
 * onResume, and an opened session starts a FacebookRegisterTask that exchanges the access token
 * for the same kind of session. Every lifecycle callback is forwarded to UiLifecycleHelper so the
 * Facebook session follows the fragment.
 */
package com.lormebex.sdk.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;
import com.lormebex.sdk.ContainerActivity;
import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.ProgressAsyncTask;
import com.lormebex.sdk.bean.LoginInfo;
import com.lormebex.sdk.json.JsonObject;
import com.lormebex.sdk.net.api.ApiResponse;
import com.lormebex.sdk.net.api.ApiRequest;
import com.lormebex.sdk.parser.ResponseParser;
import com.lormebex.sdk.device.DeviceUtils;
import com.lormebex.sdk.device.ResourceHelper;

public class LoginFragment extends Fragment {
    // facebook
    private UiLifecycleHelper uiLifecycleHelper;
    private LoginButton fbLoginButton;
    private Button quickButton;
    private Button loginButton;
    private EditText usernameField;
    private EditText passwordField;
    /**
     * Relays every Facebook session change to onSessionStateChanged; it is handed to
     * UiLifecycleHelper in onCreate, which invokes it on state changes.
     */
    private Session.StatusCallback statusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState sessionState, Exception e) {
            onSessionStateChanged(session, sessionState, e);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new active session is built with the SDK's Facebook app id on every create, before the
        // helper is made, so the helper and the login button act on a session bound to that app
        // id.
        Session.setActiveSession(new Session.Builder(getActivity()).setApplicationId(GumpSDK.facebookAppId).build());
        uiLifecycleHelper = new UiLifecycleHelper(getActivity(), statusCallback);
        uiLifecycleHelper.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout and view ids are looked up by name through ResourceHelper, so the layout must
        // define views named quick, login, username, password, fb_login, sign_up and a container
        // view in the activity.
        View root = inflater.inflate(ResourceHelper.getLayout(getActivity(),"fragment_login"), container, false);
        quickButton = (Button) root.findViewById(ResourceHelper.getId(getActivity(), "quick"));
        loginButton = (Button) root.findViewById(ResourceHelper.getId(getActivity(), "login"));
        usernameField = (EditText) root.findViewById(ResourceHelper.getId(getActivity(), "username"));
        passwordField = (EditText) root.findViewById(ResourceHelper.getId(getActivity(), "password"));
        fbLoginButton = (LoginButton) root.findViewById(ResourceHelper.getId(getActivity(), "fb_login"));
        fbLoginButton.setApplicationId(GumpSDK.facebookAppId);
        // Binding the button to this fragment makes its Facebook login activity report back
        // through this fragment's onActivityResult, which passes the result on to
        // uiLifecycleHelper.
        fbLoginButton.setFragment(this);
        root.findViewById(ResourceHelper.getId(getActivity(),"sign_up")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registration replaces this fragment inside the container view and is pushed on
                // the back stack under the name login, so Back returns to this screen.
                getFragmentManager().beginTransaction().addToBackStack("login").replace(ResourceHelper.getId(getActivity(), "container"), new RegisterFragment()).commit();
            }
        });

        // An optional username argument pre-fills the field; a missing bundle or an empty value
        // leaves it blank.
        Bundle arguments = getArguments();
        if (arguments != null) {
            String username = arguments.getString("username");
            if (!TextUtils.isEmpty(username)) {
                usernameField.setText(username);
            }
        }
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        ((ContainerActivity) getActivity()).setBackVisibility(View.INVISIBLE);
        ((ContainerActivity) getActivity()).setCancelVisibility(View.VISIBLE);
        // The casts above require the host to be a ContainerActivity and throw ClassCastException
        // otherwise; the button listeners are attached here, after the views exist.
        quickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quickRegister();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // If the session opened or closed while the fragment was not resumed, its current state is
        // replayed here; the running-task check in onSessionStateChanged keeps this replay and the
        // callback from starting two registrations at once.
        Session session = Session.getActiveSession();
        if (session != null && (session.isOpened() || session.isClosed())) {
            onSessionStateChanged(session, session.getState(), null);
        }

        // onPause, onDestroy, onSaveInstanceState and onActivityResult below forward to the helper
        // the same way, so it can track, save and restore the Facebook session alongside the
        // fragment.
        uiLifecycleHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        uiLifecycleHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiLifecycleHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiLifecycleHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        uiLifecycleHelper.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Registers an account tied to this device's id with no user input, then logs in with it; a
     * null response or a body that does not parse into a LoginInfo does nothing further.
     */
    private void quickRegister() {
		new ProgressAsyncTask<Void, Void, ApiResponse>(getActivity()) {

			@Override
			protected ApiResponse doInBackground(Void... params) {
				
				// checkNetwork belongs to ProgressAsyncTask; returning null makes the result
				// handler skip all work.
				if (!checkNetwork()) {
					return null;
				}

				return ApiRequest
						.create(getActivity())
						.path("/v1/user/quick_reg.do")
						.param("deviceId",
								DeviceUtils.getDeviceId(getActivity()))
						.param("appId", GumpSDK.appId)
						.param("appkey", GumpSDK.appKey)
						.execute();
			}
			
			// Called from onPostExecute below; the superclass onPostExecute runs first with the
			// same response before the result is examined.
			protected void onRequestResult(ApiResponse response) {
				super.onPostExecute(response);
				
				if (response != null) {

					Log.d("LoginFragment", "response received");

					LoginInfo loginInfo = ResponseParser.parseLoginSession(response.getData());
					
					if (loginInfo != null) {
						
						// do auto login
		                GumpPreference.getInstance(getActivity()).setPlatformId(4);
		                // The device id becomes the account and the server's passwd its password,
		                // both stored under platform id 4 before the login request, so they are
		                // saved even if that login then fails.
		                GumpPreference.getInstance(getActivity()).setAccount(DeviceUtils.getDeviceId(getActivity()));
		                GumpPreference.getInstance(getActivity()).setPassword(loginInfo.passwd);
		                // Uses the same login endpoint as the email form, sending the device id in
		                // the email parameter.
		                loginWithCredentials(4, DeviceUtils.getDeviceId(getActivity()), loginInfo.passwd);
					}
				}
			}

			@Override
			protected void onPostExecute(ApiResponse result) {
				onRequestResult(result);
			}
		}.execute();
	}
	
    /**
     * Validates locally and shows one toast for the first rule that fails: for example "abc" fails
     * the length check (3 < 4) before email format is tested, and a valid email with a 5-character
     * password fails the 6 to 20 range. Only input passing all three rules is sent, as platform id
     * 1.
     */
    private void attemptLogin() {
		String email = usernameField.getText().toString();
		String password = passwordField.getText().toString();
		
		if (TextUtils.isEmpty(email) || email.length() < 4) {
			Toast.makeText(getActivity(), ResourceHelper.getString(getActivity(), "illegal_uname_tip"), Toast.LENGTH_SHORT).show();
		} else if (!DeviceUtils.isValidEmail(email)) {
			Toast.makeText(getActivity(), ResourceHelper.getString(getActivity(), "invalid_email"), Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(password) || password.length() < 6 || password.length() > 20) {
			Toast.makeText(getActivity(), ResourceHelper.getString(getActivity(), "illegal_pwd_tip"), Toast.LENGTH_SHORT).show();
		} else {
			loginWithCredentials(1, email, password);
		}
	}

	/**
	 * Posts credentials to the login endpoint with the device id and app keys; platformId sets
	 * both the request's platform and how a failure is reported.
	 */
	private void loginWithCredentials(final int platformId, final String email, final String password) {
		new ProgressAsyncTask<Void, Void, ApiResponse>(getActivity()) {

			@Override
			protected ApiResponse doInBackground(Void... params) {
				if (!checkNetwork()) {
					return null;
				}

				return ApiRequest.create(getActivity())
						.path("/v1/user/login.do")
						.param("deviceId", DeviceUtils.getDeviceId(getActivity()))
						.param("appId", GumpSDK.appId)
						.param("appkey", GumpSDK.appKey)
						.param("email", email)
						.param("passwd", password)
						.param("platformId", platformId)
						.execute();
			}
			
			protected void onRequestResult(ApiResponse response) {
				// A null response or null data shows no message at all.
				super.onPostExecute(response);
				if (response != null) {
					
					Log.d("LoginFragment", "response received");

					JsonObject obj = response.getData();
					if (obj != null) {
						int code = obj.getInt("code");
						// Only code 100000 leads to finishLogin; if parsing then yields null, no
						// message is shown.
						if (code == 100000) {
							LoginInfo loginInfo = ResponseParser.parseLoginSession(obj);
							if (loginInfo != null) {
		                        finishLogin(getActivity(), platformId, email, password, loginInfo);
							}
						} else {

            				// Email logins (platform 1) get specific messages for codes 100010 and
            				// 100012 and a generic one otherwise; other platforms get the generic
            				// message and clearAccount is called on their stored credentials.
            				if (platformId == 1) {
                				if (code == 100010) {
                					Toast.makeText(getActivity(), ResourceHelper.getString(getActivity(), "illegal_pwd_invalid"), Toast.LENGTH_SHORT).show();
                				} else if (code == 100012) {
                					Toast.makeText(getActivity(), ResourceHelper.getString(getActivity(), "illegal_user_not_exist"), Toast.LENGTH_SHORT).show();
                				} else {
			                        Toast.makeText(getActivity(), ResourceHelper.getString(getActivity(), "login_fail"), Toast.LENGTH_SHORT).show();
                				}
            				} else {
		                        Toast.makeText(getActivity(), ResourceHelper.getString(getActivity(), "login_fail"), Toast.LENGTH_SHORT).show();
		                        GumpPreference.getInstance(getActivity()).clearAccount();
            				}
						}
					}
				} 
			}

			@Override
			protected void onPostExecute(ApiResponse result) {
				onRequestResult(result);
			}
		}.execute();
	}

	/** Stores the login, keeps its user id and returns the session to the game. */
	static void finishLogin(Activity activity, int platformId, String account, String password, LoginInfo loginInfo) {
		// Static and taking the activity explicitly, it depends on no fragment state; preferences
		// are written before the result is returned.
		GumpPreference.getInstance(activity).setPlatformId(platformId);
		GumpPreference.getInstance(activity).setAccount(account);
		GumpPreference.getInstance(activity).setPassword(password);

		// Set before finishing so later SDK requests in the same process, such as MolFragment's
		// payment, send this user id.
		GumpSDK.userId = loginInfo.userId;

		// return ok result to developer
		Intent data = new Intent();
		data.putExtra("userId", loginInfo.userId);
		data.putExtra("accountType", loginInfo.accountType);
		data.putExtra("sessionKey", loginInfo.sessionKey);

		// The extras reach whoever started this activity through its onActivityResult; finish
		// closes the SDK screen right after.
		activity.setResult(Activity.RESULT_OK, data);
		activity.finish();
	}

    /**
     * Kept so a repeated opened-session report does not start a second registration while one is
     * running; any task not in the RUNNING state is replaced.
     */
    FacebookRegisterTask registerTask = null;
    /**
     * Decides only from the session's own opened or closed state, ignoring the passed state and
     * exception: an opened session sends its access token to the server, a closed one is only
     * logged.
     */
    private void onSessionStateChanged(final Session session, SessionState state, Exception exception) {
        if (session.isOpened()) {
            if (registerTask != null && registerTask.getStatus() == AsyncTask.Status.RUNNING) {
                Log.d("LoginFragment", "reg task is  running");
            } else {
                registerTask = new FacebookRegisterTask(session.getAccessToken());
                registerTask.execute();
            }
        } else if (session.isClosed()) {
            // log fb session close event
            Log.d("LoginFragment", "facebook session is closed");
        }
    }

    /**
     * Exchanges a Facebook access token for an SDK session. It shows its own ProgressDialog
     * instead of extending ProgressAsyncTask, runs no network check, and on success finishes the
     * activity with the same extras as finishLogin but stores no account or password.
     */
    class FacebookRegisterTask extends AsyncTask<Void, Void, ApiResponse> {

        private String accessToken;
        ProgressDialog progressDialog;

        public FacebookRegisterTask(String accessToken) {
            this.accessToken = accessToken;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before the request; onRegisterResult cancels it whether or
            // not the request succeeds.
            progressDialog = ProgressDialog.show(getActivity(), "", ResourceHelper.getString(getActivity(), "loading"));
        }

        @Override
        protected ApiResponse doInBackground(Void... params) {
            return doRegister();
        }

        protected ApiResponse doRegister() {
            return ApiRequest.create(getActivity()).path("/v1/user/facebook.do")
                    .param("deviceId", DeviceUtils.getDeviceId(getActivity()))
                    .param("appId", GumpSDK.appId)
                    .param("appkey", GumpSDK.appKey)
                    .param("token", accessToken)
                    .execute();
        }

        @Override
        protected void onPostExecute(ApiResponse result) {
            onRegisterResult(result);
        }

        protected void onRegisterResult(ApiResponse response) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }

            if (response != null) {

                Log.d("LoginFragment", "response received");

                LoginInfo loginInfo = ResponseParser.parseLoginSession(response.getData());

                if (loginInfo != null) {

                    // Sets the user id the same way finishLogin does, so later SDK requests use
                    // it.
                    GumpSDK.userId = loginInfo.userId;

                    // return ok result to developer
                    Intent data = new Intent();
                    data.putExtra("userId", loginInfo.userId);
                    data.putExtra("accountType", loginInfo.accountType);
                    data.putExtra("sessionKey", loginInfo.sessionKey);
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();

                    return;
                }
            }

            // if fb login failed then we should reset the fb login state
            Session session = Session.getActiveSession();
            // Reached on a null response or an unparsable session: closing the session and
            // clearing its token information resets the Facebook login state so the user can try
            // again.
            if (session !=null && !session.isClosed()) {
                session.closeAndClearTokenInformation();
            }

            super.onPostExecute(response);
        }
    }
}
