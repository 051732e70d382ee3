/*
 * current is one static slot shared by the whole process; assigning it replaces the previous
 * dispatcher, and null means none is set.
 */
package com.lormebex.sdk.fragment;

import android.content.Intent;

/**
 * Receives the results PaymentActivity gets, when one is set as current.
 */
public abstract class ActivityResultDispatcher {

    public static ActivityResultDispatcher current;

    public abstract void dispatch(int requestCode, int resultCode, Intent data);
}
