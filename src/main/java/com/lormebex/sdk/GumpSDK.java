/*
 * Static entry points a game calls. init stores the app credentials and ids in static fields;
 * start, logout, boundMail and pay launch the SDK activities. start checks the stored login state.
 * A logged-in user first gets a promotion fetch, which opens ExchangeWindow if an offer comes back
 * and the account container otherwise. A logged-out user goes straight to the container with the
 * stored login type. init should run first, because the requests read appId, appKey and channelId
 * from these fields.
 */
package com.lormebex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.Session;
import com.gump.lib.client.image.ImageFetcher;
import com.lormebex.sdk.json.JsonObject;
import com.lormebex.sdk.net.api.ApiRequest;
import com.lormebex.sdk.net.api.ApiResponse;

import java.io.File;

public class GumpSDK {

    public static final String VERSION = "1.6";
    /**
     * Every launch through launchContainer uses this code, including the one after logout.
     * boundMail uses BOUND_REQUEST_CODE instead.
     */
    public static final int LOGIN_REQUEST_CODE = 5001;
    public static final int LOGOUT_REQUEST_CODE = 5002;
    public static final int BOUND_REQUEST_CODE = 5003;
    public static final int PAY_REQUEST_CODE = 9000;
    public static String appId;
    public static String appKey;
    public static String appSecret;
    /**
     * The game's Facebook application id, set before start; the Facebook login uses it.
     */
    public static String facebookAppId;
    public static String channelId = "";
    public static String extraConfigOne;
    public static String extraConfigTwo;
    /**
     * ContainerActivity sets this after a successful automatic login.
     */
    public static int userId;

    public static void init(final String appId, String appKey, String appSecret, String channelId,
                            String serverId, String roleId) {
        GumpSDK.appId = appId;
        GumpSDK.appKey = appKey;
        GumpSDK.appSecret = appSecret;
        GumpSDK.channelId = channelId;
        // The server and role ids are kept in these two generic fields.
        GumpSDK.extraConfigOne = serverId;
        GumpSDK.extraConfigTwo = roleId;
    }

    public static void init(final String appId, String appKey, String appSecret) {
        // Channel, server and role ids become empty strings, not null.
        init(appId, appKey, appSecret, "", "", "");
    }

    /**
     * Passes the type as "action_type". ContainerActivity maps 0 to binding, 1 and 4 to automatic
     * login, and anything else to the login form.
     */
    private static void launchContainer(Activity activity, int type) {
        Intent i = new Intent(activity, ContainerActivity.class);
        i.putExtra("action_type", type);
        activity.startActivityForResult(i, LOGIN_REQUEST_CODE);
    }

    public static void start(Activity activity) {

        // Logged-in users see the promotion check first, and ExchangeWindow calls start again for
        // this activity when it closes.
        if (GumpPreference.getInstance(activity).isLoggedIn()) {
            startExchange(activity);
        } else {
            launchContainer(activity, GumpPreference.getInstance(activity).getLoginType());
        }
    }

    private static void startExchange(final Activity activity) {

        new ProgressAsyncTask<Void, Void, String[]>(activity) {
            protected String[] requestDownload(Void... params) {
                // Without a connection this returns null, so handleResult opens the container
                // instead.
                if (!checkNetwork()) {
                    return null;
                }
                ApiResponse response = ApiRequest.create(activity).path("/v1/pay/appExchange.do")
                        .param("appId", GumpSDK.appId).execute();

                try {
                    Log.d("Exchange", response.getBody() + "");
                    JsonObject json = response.getData();
                    if (json != null) {
                        int code = json.getInt("code");
                        // Only this response code yields an offer. Any other code, a null body, or
                        // an exception while reading the fields gives null.
                        if (code == 100000) {
                            String downUrl = json.getJsonObject("data").getJsonObject("app").getString("downloadUrl");
                            String bitmapUrl = json.getJsonObject("data").getJsonObject("app").getString("picUrl");
                            File pic = ImageFetcher.downloadBitmap(activity, bitmapUrl);
                            // Index 0 is the downloaded picture's file path and index 1 the
                            // download URL, matching the extras that ExchangeWindow reads.
                            return new String[]{pic.getAbsolutePath(), downUrl};
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            protected void handleResult(String[] r) {
                if (r != null) {
                    // Stored before the window starts so that its onDestroy can resume start for
                    // this activity.
                    ExchangeWindow.pendingActivity = activity;
                    Intent in = new Intent(activity, ExchangeWindow.class);
                    in.putExtra("bitmap", r[0]);
                    in.putExtra("downUrl", r[1]);
                    activity.startActivity(in);
                } else {
                    int loginType = GumpPreference.getInstance(activity).getLoginType();
                    launchContainer(activity, loginType);
                }
                // The base call dismisses the progress dialog after the next activity has been
                // started.
                super.onPostExecute(r);
            }

            @Override
            protected void onPostExecute(String[] result) {
                handleResult(result);
            }

            @Override
            protected String[] doInBackground(Void... params) {
                return requestDownload(params);
            }
        }.execute();
    }

    /**
     * Clears the stored preferences and any open Facebook session, notifies the callback if one is
     * given, then shows the login form with type -1.
     */
    public static void logout(Activity activity, Callback callback) {
        GumpPreference.getInstance(activity).clear();
        Session session = Session.getActiveSession();
        if (session != null && !session.isClosed()) {
            session.closeAndClearTokenInformation();
        }
        if (callback != null)
            callback.onLogout();
        // show login dialog
        launchContainer(activity, -1);
    }

    public static void boundMail(Activity activity) {
        int loginType = GumpPreference.getInstance(activity).getLoginType();
        // Only login type 4 accounts reach the bind screen; for any other type this just logs a
        // warning.
        if (loginType != 4) {
            Log.w("GumpSDK", "This account needn't bound to Mail.");
            return;
        }
        Intent i = new Intent(activity, ContainerActivity.class);
        i.putExtra("action_type", 0);
        activity.startActivityForResult(i, BOUND_REQUEST_CODE);
    }

    public static void pay(Activity activity, Bundle payInfo) {
        int loginType = GumpPreference.getInstance(activity).getLoginType();
        // Type 4 accounts are sent to binding instead of payment.
        if (loginType == 4) {
            boundMail(activity);
        } else {
            Intent i = new Intent(activity, PaymentActivity.class);
            i.putExtra("payInfo", payInfo);
            activity.startActivityForResult(i, PAY_REQUEST_CODE);
        }
    }

    public interface Callback {
        void onLogout();
    }
}
