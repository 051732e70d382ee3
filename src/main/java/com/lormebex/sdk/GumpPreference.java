/*
 * Keeps the SDK's login state in the private SharedPreferences file gump_sdk: the login type,
 * account and password a later start can reuse, and when the promotion was last shown. Each setter
 * writes one key with commit, so the value is on disk when the call returns.
 */
package com.lormebex.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored login: its type (1 mail, 4 quick account), account and password, and when the
 * promotion was last shown.
 */
public class GumpPreference {

    private static final String LOGIN_TYPE = "login_type";
    private static final String ACCOUNT = "account";
    private static final String PASSWORD = "password";
    private static final String LAST_SHOW_TIME = "last_show_time";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    private static final long PROMOTION_INTERVAL = 24 * 60 * 60 * 1000L;

    private final SharedPreferences preferences;

    private GumpPreference(Context context) {
        preferences = context.getSharedPreferences("gump_sdk", Context.MODE_PRIVATE);
    }

    /**
     * Each call makes a new wrapper, but all of them read the same file; the application context
     * is used so no wrapper keeps an activity.
     */
    public static GumpPreference getInstance(Context context) {
        return new GumpPreference(context.getApplicationContext());
    }

    /**
     * -1 when no login is stored.
     */
    public int getLoginType() {
        return preferences.getInt(LOGIN_TYPE, -1);
    }

    public void setPlatformId(int platformId) {
        preferences.edit().putInt(LOGIN_TYPE, platformId).commit();
    }

    public String getAccount() {
        return preferences.getString(ACCOUNT, null);
    }

    public void setAccount(String account) {
        preferences.edit().putString(ACCOUNT, account).commit();
    }

    public String getPassword() {
        return preferences.getString(PASSWORD, null);
    }

    public void setPassword(String password) {
        preferences.edit().putString(PASSWORD, password).commit();
    }

    public void setLastShowTime(long time) {
        preferences.edit().putLong(LAST_SHOW_TIME, time).commit();
    }

    /**
     * An account and password are stored and the promotion was not shown in the last 24 hours.
     */
    public boolean isLoggedIn() {
        // With LAST_SHOW_TIME never written, the default 0 makes the difference the whole clock
        // value, so only account and password matter; a time set one hour ago gives 3,600,000 <
        // 86,400,000 and false.
        return getAccount() != null && getPassword() != null
                && System.currentTimeMillis() - preferences.getLong(LAST_SHOW_TIME, 0) >= PROMOTION_INTERVAL;
    }

    public void clearAccount() {
        // LAST_SHOW_TIME is left in place, so promotion timing survives a logout; getLoginType
        // returns -1 again afterwards.
        preferences.edit().remove(ACCOUNT).remove(PASSWORD).remove(LOGIN_TYPE).commit();
    }

    public void clear() {
        preferences.edit().clear().commit();
    }
}
