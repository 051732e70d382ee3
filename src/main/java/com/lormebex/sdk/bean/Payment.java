/*
 * Describes one payment gate as the server sends it and picks the SDK screen and icon that go with
 * it. It is Parcelable by writing itself as one Serializable object, so subclass fields and the
 * product list travel with it and the same subclass comes back.
 */
package com.lormebex.sdk.bean;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.lormebex.sdk.device.ResourceHelper;
import com.lormebex.sdk.fragment.MolFragment;
import com.lormebex.sdk.fragment.PaypalFragment;

import java.io.Serializable;
import java.util.List;

/**
 * A payment gate offered by the server. Parcelled through serialization, so a MolPayment comes
 * back as a MolPayment.
 */
public class Payment implements Parcelable, Serializable {

    public static final int MOL = 1;
    public static final int PAYPAL = 2;

    public int payGateId;
    public String payGateName;
    public String currency;
    public int maxMoney;
    public int rate;
    public int minAmount;
    public String itemName;
    public List<Product> products;
    public String object;

    /**
     * True for the gates that have a screen in this SDK.
     */
    public static boolean isSupported(int payGateId) {
        return payGateId == MOL || payGateId == PAYPAL;
    }

    public Class<?> getFragmentClass() {
        // Any id other than MOL, including unsupported ones, maps to PaypalFragment.
        return payGateId == MOL ? MolFragment.class : PaypalFragment.class;
    }

    public int getIconRes(Context context) {
        // Gate 2 looks up the drawable pay_gate_2; a missing drawable gives 0.
        return ResourceHelper.getDrawable(context, "pay_gate_" + payGateId);
    }

    /**
     * What an amount of money buys at this gate's rate.
     */
    public String describeAmount(int amount) {
        // With rate 20 and itemName gold, an amount of 5 gives "100 gold".
        return amount * rate + " " + itemName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Serializing the whole object needs every field value, the products list included, to be
        // Serializable.
        dest.writeSerializable(this);
    }

    public static final Creator<Payment> CREATOR = new Creator<Payment>() {
        @Override
        public Payment createFromParcel(Parcel source) {
            return (Payment) source.readSerializable();
        }

        @Override
        public Payment[] newArray(int size) {
            return new Payment[size];
        }
    };
}
