/*
 * Plain public fields with no checks; unset ints stay 0 and strings null.
 */
package com.lormebex.sdk.bean;

/**
 * The session the server returns for a login.
 */
public class LoginInfo {
    public String deviceId;
    public String passwd;
    public int userId;
    public int accountType;
    public String sessionKey;
}
